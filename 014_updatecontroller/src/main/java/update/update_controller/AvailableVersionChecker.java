/*
 * Queries the update server for versions through the shared SocketController connection. Each
 * method sends one JSON request line, reads one reply line and has AnswerParser check that the
 * reply type matches the request before extracting data. The send must come before the read on the
 * same socket, because the reply is read from the connection the request went out on. Failures
 * give an empty string or an empty array, so callers cannot tell "no versions" apart from a
 * network error.
 */
package update.update_controller;

import com.google.gson.JsonObject;

import java.io.IOException;

import updater.AnswerParser;
import updater.RequestGenerator;
import updater.VersionFile;

public class AvailableVersionChecker {

    /**
     * Catches every Exception, including a NullPointerException from read_data when the stream
     * ends. A failed send, a reply of the wrong type or an error all give "".
     */
    public static String get_last_version() {
        try {
            String request_text = RequestGenerator.request_last_version_json().toString();
            boolean send_data = SocketController.getInstance().send_data(request_text);
            if (!send_data) {
                return "";
            }
            String data_answer = SocketController.getInstance().read_data();
            JsonObject jsonObject = AnswerParser.convert_to_JSON(data_answer);
            if (!AnswerParser.is_answer_request_last(jsonObject)) {
                return "";
            }
            return AnswerParser.get_last_version_form_answer(jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Only IOException is caught here, so a NullPointerException from read_data or a parser
     * runtime error reaches the caller. The empty array is returned when the send fails or the
     * reply is not an all-versions answer.
     */
    public static String[] get_all_available_versions() {
        try {
            boolean send_data = SocketController.getInstance().send_data(RequestGenerator.request_all_version_json().toString());
            if (send_data) {
                String data_answer = SocketController.getInstance().read_data();
                JsonObject jsonObject = AnswerParser.convert_to_JSON(data_answer);
                if (AnswerParser.is_answer_request_all(jsonObject)) {
                    return AnswerParser.get_all_versions_form_answer(jsonObject);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /**
     * Sends the versions-with-dates request and returns the parsed VersionFile entries, or an
     * empty array when the send fails, the reply has the wrong type or an IOException occurs.
     */
    public static VersionFile[] get_all_available_version_with_dates() {
        try {
            boolean send_data = SocketController.getInstance().send_data(RequestGenerator.request_all_version_with_dates_json().toString());
            if (send_data) {
                String data_answer = SocketController.getInstance().read_data();
                JsonObject jsonObject = AnswerParser.convert_to_JSON(data_answer);
                if (AnswerParser.is_answer_request_all_with_date(jsonObject)) {
                    return AnswerParser.get_all_version_and_date(jsonObject);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new VersionFile[0];
    }

    /**
     * Sends the same request and runs the same parsing and fallbacks as
     * get_all_available_version_with_dates.
     */
    public static VersionFile[] get_all_available_versions_with_date() {
        try {
            boolean send_data = SocketController.getInstance().send_data(RequestGenerator.request_all_version_with_dates_json().toString());
            if (send_data) {
                String data_answer = SocketController.getInstance().read_data();
                JsonObject jsonObject = AnswerParser.convert_to_JSON(data_answer);
                if (AnswerParser.is_answer_request_all_with_date(jsonObject)) {
                    return AnswerParser.get_all_version_and_date(jsonObject);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new VersionFile[0];
    }
}
