/*
 * Keeps a local dist folder in step with a main dist server reached through SocketController. Each
 * run pings the server, scans the local folder, asks the server for all versions with dates, and
 * downloads every version whose text is not already present locally, saving each archive under a
 * name built from its version. A failure in one download is logged and the rest continue; a
 * failure before downloading aborts that run, and run logs it so later scheduled runs still
 * happen.
 */
package updater.local_dist_update;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import update.update_controller.IO.FileSaver;
import update.update_controller.SocketController;
import update.update_controller.UpdateController;

import updater.AnswerParser;
import updater.RequestGenerator;
import updater.VersionFile;
import updater.VersionsFileScanner;

public class LocalDistUpdateTask extends TimerTask {
    private String mainDistServerAdress;
    private int mainDistServerPort;
    private File localDistFolder;

    public LocalDistUpdateTask(String serverAddress, int serverPort, File localDistFolder){
        this.mainDistServerAdress = serverAddress;
        this.mainDistServerPort = serverPort;
        this.localDistFolder = localDistFolder;
    }
    
    /**
     * Matching is by version text alone, dates are ignored, and server order is kept: server [1.0,
     * 1.1, 1.2] with local [1.1] yields [1.0, 1.2].
     */
    private VersionFile[] getRequiredVersions(VersionFile[] allVersions, VersionFile[] localVersions){
        List<VersionFile> requiredVersionsList = new ArrayList<>();
        List<VersionFile> allVersionList = Arrays.asList(allVersions);
        List<VersionFile> localVersionsList = Arrays.asList(localVersions);
        allVersionList.stream()
                .filter(serverVersionFile -> localVersionsList.stream().noneMatch(localVersionFile ->
                        localVersionFile.get_version().get_version_text().equals(serverVersionFile.get_version().get_version_text())))
                .forEachOrdered(serverVersionFile -> {
            System.out.println("download: " + serverVersionFile.get_version().get_version_text());
            requiredVersionsList.add(serverVersionFile);
        });
        
        return requiredVersionsList.toArray(new VersionFile[0]);
    }
    private void downloadRequiredVersions(VersionFile[] requiredVersions){
        Stream.of(requiredVersions).forEach((versionFile) -> 
        {
            try {
                // Each missing version is a separate request, and the whole archive arrives inside
                // one answer before it is saved.
                JsonObject downloanVersionRequestJson = RequestGenerator.download_version_json(versionFile.get_version().get_version_text());
                String versionAnswer = SocketController.sendCommand(mainDistServerAdress, mainDistServerPort, downloanVersionRequestJson.toString());
                JsonObject jsonObject = AnswerParser.convert_to_JSON(versionAnswer);

                
                // Answers that are not file answers are skipped without any log entry.
                if(AnswerParser.is_answer_file(jsonObject)){
                    // A version read from an answer has no file name, so the archive name is built
                    // from its version.
                    String fileName = UpdateController.get_full_zip_file_name(versionFile.get_version().get_version_text());
                    // The name is checked to resolve inside the dist folder before anything is
                    // written, so a name that climbs out with ".." is refused.
                    if(!isInsideFolder(localDistFolder, fileName)){
                        throw new IOException("invalid file name: " + fileName);
                    }
                    byte[] fileData = AnswerParser.get_file_from_answer(jsonObject);
                    FileSaver.save_file(fileName, localDistFolder, fileData);
                }
            } catch (Exception ex) {
                // Only this version is lost; the loop carries on with the next required version.
                Logger.getLogger(LocalDistUpdateTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }
    
    
    /**
     * Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole name
     * components, so "/dist2/x.zip" is not inside "/dist". With base /data/dist, "../x.zip"
     * becomes /data/x.zip and fails, and a name resolving to the folder itself is also rejected.
     */
    private static boolean isInsideFolder(File folder, String fileName) throws IOException{
        File base = folder.getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        return target.toPath().startsWith(base.toPath()) && !target.equals(base);
    }
    
    private boolean isServerAnswerOnPingRequest() throws Exception{
        JsonObject pingRequestJson = RequestGenerator.request_ping();
        String serverAnswerData = SocketController.sendCommand(mainDistServerAdress, mainDistServerPort, pingRequestJson.toString());
        JsonObject serverAnswerJson = AnswerParser.convert_to_JSON(serverAnswerData);
        return AnswerParser.is_answer_pong(serverAnswerJson);
    }
    
    @Override
    public void run() {
        // An exception escaping a TimerTask would stop the Timer's thread and cancel every later
        // run, so all errors are logged here instead.
        try {
            downloadDists();
        } catch (Exception ex) {
            Logger.getLogger(LocalDistUpdateTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    
    public void downloadDists() throws Exception{
        // Pinging first means an unreachable server aborts the run before the folder is scanned or
        // the version list requested.
        boolean serverAnswerOnPingRequest = isServerAnswerOnPingRequest();
        
        if(!serverAnswerOnPingRequest){
            throw new IOException("server doesn`t answer on ping request");
        }
          
        VersionFile[] localDistFiles = VersionsFileScanner.get_all_version_files(localDistFolder);
        
        JsonObject allVersionsJson = RequestGenerator.request_all_version_with_dates_json();
        String allVersionAnswer = SocketController.sendCommand(mainDistServerAdress, mainDistServerPort, allVersionsJson.toString());
        JsonObject jsonObjectAnswer = AnswerParser.convert_to_JSON(allVersionAnswer);

        // If the answer is not of the all-with-dates type, the run ends with nothing downloaded
        // and no error raised.
        if(AnswerParser.is_answer_request_all_with_date(jsonObjectAnswer)){
            VersionFile[] availableOnServerVersions = AnswerParser.get_all_version_and_date(jsonObjectAnswer);
            VersionFile[] requiredVersions = getRequiredVersions(availableOnServerVersions, localDistFiles);
            downloadRequiredVersions(requiredVersions);
        }
        
    }
}
