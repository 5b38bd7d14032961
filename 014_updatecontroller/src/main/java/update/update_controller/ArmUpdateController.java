/*
 * Turns command-line arguments into stored settings and a PathCollection, then runs a full update.
 * createParams builds the argument string that main parses: address, port, version, quoted ARM
 * path and an optional quoted download folder. main needs at least four arguments. A fifth
 * argument sets the download folder; without it the ARM path text is used. Each SettingsController
 * setter rewrites the settings file before UpdateController.start_update begins.
 */
package update.update_controller;

import java.io.File;

import update.update_controller.IO.PathCollection;

public class ArmUpdateController {

    /**
     * Both paths are wrapped in double quotes so that a path containing spaces stays a single
     * argument when the string is used on a command line.
     */
    public static String createParams(String serverAddress, int serverPort, String version, File arm_path, File download_folder){
        return String.format("%s %s %s \"%s\" \"%s\"",serverAddress,String.valueOf(serverPort),version,arm_path.getPath(),download_folder.getPath());
    }

    public static void main (String[] args)
    {
        if (args.length < 4) {
            throw new IllegalArgumentException("incorrect arguments count. Must be 4 params");
        }
        String serverAddress = args[0];
        String serverPortText = args[1];
        String version = args[2];
        String arm_path_text = args[3];
        String download_path = arm_path_text;

        if (args.length > 4) {
            download_path = args[4];
        }

        int serverPort;
        try {
            serverPort = Integer.parseInt(serverPortText);
        } catch (Exception e) {
            // Any parse failure, for example "70a", is rethrown as NumberFormatException, and the
            // original exception is not kept as the cause.
            throw new NumberFormatException("incorrect port value. must be integer");
        }

        SettingsController.getInstance().set_connection_address(serverAddress);
        SettingsController.getInstance().set_connection_port(serverPort);
        File arm_path = new File(arm_path_text);
        // The absolute form is needed because a bare relative name such as "arm.jar" has no
        // parent, and getParentFile would return null here.
        File arm_folder = arm_path.getAbsoluteFile().getParentFile();
        SettingsController.getInstance().set_arm_folder(arm_folder.getPath());
        SettingsController.getInstance().set_arm_path(arm_path.getPath());
        PathCollection pathCollection = PathCollection.generateCollection(version, new File(download_path));
        UpdateController.start_update(pathCollection);
    }



}
