/*
 * Drives the update window and also handles a headless command-line update. FXML loading calls
 * initialize, which loads settings, wires the buttons and the server-status listener, then queries
 * the server and local versions. Afterwards, Main passes the program arguments to parse_params.
 * With four or more arguments, parse_params writes them into the SettingsController singleton,
 * runs UpdateController.start_update and exits the process. The address and port fields, the
 * shared settings and the socket are kept in step by reconnect, which puts back the old values
 * when the connection fails.
 */
package updater.UI;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import update.update_controller.AvailableVersionChecker;
import update.update_controller.CurrentVersionChecker;
import update.update_controller.IO.OSResolver;
import update.update_controller.IO.PathCollection;
import update.update_controller.IO.PathResolver;
import update.update_controller.ServerStatusController;
import update.update_controller.SettingsController;
import update.update_controller.SocketController;

import updater.UpdateController;

public class Controller implements Initializable {

    public TextField addressField;

    public TextField portField;

    public Label labelServerStatus;

    public Label labelLastAvailableVersion;

    public Label labelCurrentVersion;

    public Button buttonUpdateARM;

    public Button buttonReconnect;

    /**
     * The only source of truth for server availability; the listener added in initServerStatus
     * turns each change into label text, label colour and the enabled state of the update button.
     */
    private SimpleBooleanProperty serverAliveProperty = new SimpleBooleanProperty(false);

    private void init_views()
    {
        buttonUpdateARM.setOnAction(event -> {
            FXMLInstallArmDialogController.showInstallArmDialog();
        });

        buttonReconnect.setOnAction(event -> reconnect());

        // Runs after the button handlers are set, so the fields are filled from settings before
        // update_status can change the property.
        initServerStatus();
    }

    private void showServerStatus(boolean status)
    {
        if(status)
        {
            labelServerStatus.setText("Активен");
            labelServerStatus.setStyle("-fx-background-color: green;");
            buttonUpdateARM.setDisable(false);
        }
        else {
            labelServerStatus.setText("Не доступен");
            labelServerStatus.setStyle("-fx-background-color: red;");
            buttonUpdateARM.setDisable(true);
        }
    }

    private void initServerStatus()
    {
        addressField.setText(SettingsController.getInstance().get_connection_address());
        portField.setText(String.valueOf(SettingsController.getInstance().get_connection_port()));

        // A JavaFX property listener fires only when the value changes, so setting false while the
        // value is already false leaves the label and button as they are.
        serverAliveProperty.addListener((observable, oldValue, newValue) -> showServerStatus(newValue));
    }

    private void reconnect()
    {

        // On invalid input checkParams has already shown a dialog, so nothing changes.
        if(checkParams())
        {
            // The current settings are saved first so they can be restored if the new endpoint
            // cannot be reached.
            String oldServerAddress = SettingsController.getInstance().get_connection_address();
            int oldPort = SettingsController.getInstance().get_connection_port();

            String serverAddress = addressField.getText();
            String serverPort = portField.getText();

            // This cannot throw, because checkParams has just confirmed the text is an integer
            // from 0 to 65535.
            int port = Integer.parseInt(serverPort);

            // The settings must be updated before reconnect, which presumably reads the endpoint
            // from the same singleton.
            SettingsController.getInstance().set_connection_address(serverAddress);
            SettingsController.getInstance().set_connection_port(port);

            try {
                SocketController.getInstance().reconnect();
                serverAliveProperty.setValue(true);

            } catch (IOException e) {

                e.printStackTrace();

                Notifications.showConnectionFailDialog(serverAddress, serverPort);

                // Rollback: settings and fields return to the last endpoint so the UI does not
                // show an address that failed.
                SettingsController.getInstance().set_connection_address(oldServerAddress);
                SettingsController.getInstance().set_connection_port(oldPort);

                addressField.setText(oldServerAddress);
                portField.setText(oldPort + "");

                serverAliveProperty.setValue(false);
            }
        }
    }

    private void update_status()
    {
        try {


            // Any exception in the steps below, including from the version lookups, marks the
            // server as unavailable.
            boolean server_alive = ServerStatusController.is_server_alive();

            serverAliveProperty.setValue(server_alive);

            String last_version = AvailableVersionChecker.get_last_version();

            // An empty version string leaves the label's previous text in place.
            if(last_version.length() > 0)
            {
                labelLastAvailableVersion.setText(last_version);
            }

            File arm_file = PathResolver.get_ARM_file();

            String current_version = CurrentVersionChecker.get_version(arm_file);

            labelCurrentVersion.setText(current_version);

        } catch (Exception e)
        {
            e.printStackTrace();

            serverAliveProperty.setValue(false);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // initialize runs inside loader.load in Main.start, so settings are loaded before
        // parse_params is called.
        SettingsController.getInstance().init();

        init_views();
        update_status();
    }

    public void parse_params(String[] args)
    {
        // Arguments are address, port, version, ARM file path and an optional download path; with
        // fewer than four the method does nothing and the window stays interactive. For example,
        // "host 9000 1.2 /opt/a.jar" downloads next to /opt/a.jar, because download_path defaults
        // to the ARM path.
        if(args.length >= 4)
        {
            String serverAddress = args[0];
            String serverPortText = args[1];
            String version = args[2];

            String arm_path_text = args[3];
            String download_path = arm_path_text;

            if(args.length >= 5)
            {
                download_path = args[4];
            }

            // On Linux, literal double quotes left around the arguments are removed so that File
            // receives a plain path.
            if(OSResolver.isOSLinux())
            {
                download_path = download_path.replace("\"","");
                arm_path_text = arm_path_text.replace("\"","");
            }

            int serverPort;

            try {
                serverPort = Integer.parseInt(serverPortText);
            } catch(Exception e)
            {
                // The original parse exception is replaced by one that carries a readable message.
                throw new NumberFormatException("incorrect port value. must be integer");
            }

            SettingsController.getInstance().init();

            SettingsController.getInstance().set_connection_address(serverAddress);
            SettingsController.getInstance().set_connection_port(serverPort);

            File arm_path = new File(arm_path_text);
            // The path is made absolute first, so a relative "app/a.jar" run from /home/u gives
            // the folder /home/u/app instead of a relative parent.
            File arm_folder = arm_path.getAbsoluteFile().getParentFile();

            SettingsController.getInstance().set_arm_folder(arm_folder.getPath());

            SettingsController.getInstance().set_arm_path(arm_path.getPath());

            PathCollection pathCollection = PathCollection
                    .generateCollection(version, arm_path, new File(download_path));

            boolean updated = UpdateController.start_update(pathCollection);

            // The exit code tells the caller the outcome: 0 if both download and unzip succeeded,
            // 1 otherwise. The window is never left open in this mode.
            System.exit(updated ? 0 : 1);
        }

    }

    /**
     * Validates the address and port fields in order and shows a dialog for the first failure; the
     * constants declared below are not read, because the same texts are passed inline.
     */
    private boolean checkParams()
    {
        final String NOT_SET_SERVER_ADDRESS = "Не задан сервер обновления";
        final String NOT_SET_SERVER_PORT = "Не задан порт сервера обновления";
        final String INCORRECT_PORT_VALUE = "Порт сервера имеет недопустимое значение. " +
                "Разрешенния значения  - числа от 0 до 65535";

        String serverAddress = addressField.getText();
        String serverPort = portField.getText();

        if(serverAddress.isEmpty())
        {
            Notifications.showFailDialog("Не задан сервер обновления");
            return false;
        }

        if(serverPort.isEmpty())
        {
            Notifications.showFailDialog("Не задан порт сервера обновления");
            return false;
        }

        try
        {
            int port = Integer.parseInt(serverPort);

            // Ports from 0 to 65535 inclusive are accepted; a non-numeric or overflowing value
            // such as "70000x" is handled by the catch below.
            if(port < 0 || port > 65535)
            {
                Notifications.showFailDialog("Порт сервера имеет недопустимое значение. " +
                        "Разрешенния значения  - числа от 0 до 65535");
                return false;
            }
        } catch(Exception e)
        {
            Notifications.showFailDialog("Порт сервера имеет недопустимое значение. " +
                    "Разрешенния значения  - числа от 0 до 65535");
            return false;
        }

        return true;
    }
}
