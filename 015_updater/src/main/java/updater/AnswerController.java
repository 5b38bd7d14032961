/*
 * Answers one JSON request from an update client on the given socket, serving from the
 * distribution folder at arm_path. The request is parsed once and then tested against each request
 * kind in a fixed order. The first kind that matches builds its answer, sends it as one line
 * through SocketListener.send_data and returns, and a request that matches none gets no answer.
 * Version lists come from the Upiter8*.zip archives that VersionsFileScanner finds. The answer
 * form depends on whether the request named both an app type and a release stage.
 */
package updater;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

import update.update_controller.IO.FileLoader;

public class AnswerController {

    /**
     * Canonical paths resolve ".." segments and symbolic links, so a name that resolves to a place
     * outside the folder returns false. The folder itself also returns false, because the name
     * must point to something inside it.
     */
    private static boolean is_inside_folder(File folder, String file_name) throws IOException {
        Path base = folder.getCanonicalFile().toPath();
        Path target = new File(folder, file_name).getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }

    public static void answer(String request, String arm_path, Socket socket) throws IOException {

        JsonObject request_json = RequestParser.convert_to_JSON(request);

        File files_folder = new File(arm_path);

        // V2 and V3 requests name the app type and release stage; V3 requests are answered with
        // the V3 forms, which echo them back.
        AppType app_type = RequestParser.parse_app_type(request_json);
        ReleaseStage release_stage = RequestParser.parse_release_stage(request_json);
        // V3 answers need both values; if either one is missing, the older AnswerGenerator forms
        // are used.
        boolean is_v3 = app_type != null && release_stage != null;

        if (RequestParser.is_request_last_version(request_json)) {
            // The folder is created so that the scan below lists a real directory, because listing
            // a missing folder gives null instead of an empty array.
            if (!files_folder.exists()) {
                files_folder.mkdirs();
            }

            EventLogger.getInstance().logEvent("files path: " + files_folder.getAbsolutePath());

            String[] files_names = VersionsFileScanner.get_all_version_files_names(files_folder);

            Stream.of(files_names).parallel().forEach((String it) -> it = it.replace("Upiter8", "").replace(".zip", ""));

            Stream<Version> versionStream = Stream.of(files_names).map(Version::new);

            // With no archives the Optional is empty, so the answer carries an empty version text.
            Optional<Version> max_version = versionStream.max(Version::compareTo);

            String max_version_text = "";

            if (max_version.isPresent()) {
                max_version_text = max_version.get().get_version_text();
            }

            JsonObject answer_json = is_v3
                    ? AnswerGeneratorV3.createAnswerLastVersion(app_type, release_stage, max_version_text)
                    : AnswerGenerator.answer_last_version_json(max_version_text);
            SocketListener.send_data(answer_json.toString(), socket);

            EventLogger.getInstance().logEvent("send answer with last version");

            return;
        }
        
        if (RequestParser.is_request_all_versions(request_json)) {
            if (!files_folder.exists()) {
                files_folder.mkdirs();
            }

            String[] files_names = VersionsFileScanner.get_all_version_files_names(files_folder);
            
            Stream.of(files_names).parallel().forEach((String it) -> it = it.replace("Upiter8", "").replace(".zip", ""));
            
            // sorted() uses the natural order of Version, so the list runs from lowest to highest
            // by Version.compareTo.
            Stream<Version> versionStream = Stream.of(files_names).map(Version::new).sorted();
            String[] versions = versionStream.map(Version::toString).toArray(String[]::new);

            JsonObject answer_json = is_v3
                    ? AnswerGeneratorV3.createAnswerAllVersions(app_type, release_stage, versions)
                    : AnswerGenerator.answer_all_versions_json(versions);
            SocketListener.send_data(answer_json.toString(), socket);

            EventLogger.getInstance().logEvent("send answer with all versions");
            return;
        }
        
        // A dist request (code 15) asks for the same archive as a download request (code 3).
        if (RequestParser.is_request_file(request_json) || RequestParser.is_request_dist(request_json)) {
            String file_version = RequestParser.parse_request_version_file(request_json);

            // For version 1.4 the archive requested is Upiter8.1.4.zip.
            String file_name = "Upiter8." + file_version + ".zip";

            // The check runs before loading, so only archives inside arm_path are read. The
            // IOException ends the connection in CommunicationThread, and no answer is sent.
            if (!is_inside_folder(files_folder, file_name)) {
                throw new IOException("requested file is outside the distribution folder");
            }

            byte[] bytes = FileLoader.load_file(arm_path, file_name);

            JsonObject answer_json;
            // A dist request always gets the V2 form, even when both the app type and the release
            // stage are present.
            if (RequestParser.is_request_dist(request_json)) {
                answer_json = AnswerGeneratorV2.answer_dist(bytes, app_type, release_stage, file_version);
            } else if (is_v3) {
                answer_json = AnswerGeneratorV3.createAnswerFile(app_type, release_stage, bytes);
            } else {
                answer_json = AnswerGenerator.answer_file_json(bytes);
            }
            SocketListener.send_data(answer_json.toString(), socket);

            EventLogger.getInstance().logEvent("send file with version:" + file_version);

            // The record holds the timestamp, the client address and the version, separated by
            // tabs. It is appended both in the distribution folder and in the working directory,
            // which is where StatisticController reads updateEvents.txt.
            String log_event = EventLogger.prepareLogEvent(EventLogger.getTimestamp(), socket.getInetAddress().toString(), file_version);

            EventLogger.getInstance().writeEventToFile(arm_path, log_event);

            Path currentRelativePath = Paths.get("");

            EventLogger.getInstance().writeEventToFile(currentRelativePath.toAbsolutePath().toString(), log_event);

            return;
        }
        
        if (RequestParser.is_request_ping(request_json)) {
            JsonObject answer_json = AnswerGenerator.answer_pong();
            SocketListener.send_data(answer_json.toString(), socket);
            EventLogger.getInstance().logEvent("send pong");
            return;
        }
        
        if (RequestParser.is_request_protocol(request_json)) {

            JsonObject answer_json = AnswerGenerator.answer_protocol(Constants.PROTOCOL_VERSION);
            SocketListener.send_data(answer_json.toString(), socket);

            EventLogger.getInstance().logEvent("send protocol version");
            return;
        }
        
        
        // Unlike the two version lists above, this branch does not create the folder; a missing
        // folder gives an empty array from get_all_version_files.
        if(RequestParser.is_request_all_version_with_date_protocol(request_json)){
            VersionFile[] all_version_files = VersionsFileScanner.get_all_version_files(files_folder);
            JsonObject answer_json = is_v3
                    ? AnswerGeneratorV3.createAnswerAllVersionsWithDates(app_type, release_stage, all_version_files)
                    : AnswerGenerator.answer_all_versions_with_dates_json(all_version_files);
            SocketListener.send_data(answer_json.toString(), socket);
            EventLogger.getInstance().logEvent("send answer with all versions and dates");
        }
    }
}
