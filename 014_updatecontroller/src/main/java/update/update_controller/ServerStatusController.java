/*
 * Checks that the server is reachable by sending a ping over the shared SocketController and
 * waiting up to TIMEOUT milliseconds for a pong. A failed send, a timeout, an unparsable reply or
 * any other answer gives false.
 */
package update.update_controller;

import com.google.gson.JsonObject;

import updater.AnswerParser;
import updater.RequestGenerator;

public class ServerStatusController {

    private static final int TIMEOUT = 500;


    public static boolean is_server_alive() {
        JsonObject jsonObject = RequestGenerator.request_ping();

        boolean send_data = SocketController.getInstance().send_data(jsonObject.toString());
        if (send_data) {
            try {
                // read_data(int) puts the socket's previous timeout back afterwards, so later
                // reads by other callers keep their usual blocking behaviour.
                String data = SocketController.getInstance().read_data(TIMEOUT);
                JsonObject answer_json = AnswerParser.convert_to_JSON(data);
                if (!AnswerParser.is_answer_pong(answer_json)) {
                    return false;
                }
            } catch (Exception e) {//Если ждали и не дождались
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
}
