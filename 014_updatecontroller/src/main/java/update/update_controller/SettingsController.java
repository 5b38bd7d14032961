/*
 * Eager singleton that holds the connection address, port, ARM path and ARM folder in a map and
 * persists them to updater.properties in the working directory as key=value lines. init must run
 * first: it loads defaults and then overlays values from the file. Before init, the getters return
 * null, and get_connection_port throws a NullPointerException. Every setter rewrites the whole map
 * to the file straight away. IO errors are only printed, so the in-memory value stays set even
 * when saving fails.
 */
package update.update_controller;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import update.update_controller.IO.PathResolver;

public class SettingsController {

    private static SettingsController ourInstance = new SettingsController();

    public static SettingsController getInstance() {
        return ourInstance;
    }

    private SettingsController() {
    }

    /**
     * Values are stored as Object: the port is an Integer when it comes from the defaults or the
     * setter, but a String when it is read from the file.
     */
    private HashMap<String, Object> properties_map = new HashMap<>();
    private static final String SETTINGS_FILE_NAME = "updater.properties";

    private String SERVER_ADDRESS_KEY = "connection.address";
    private String SERVER_PORT_KEY = "connection.port";
    private String ARM_PATH_KEY = "arm.path";
    private String ARM_FOLDER_KEY = "arm.folder";

    /**
     * Must run before init_from_file so that values from the file replace these defaults rather
     * than the reverse.
     */
    private void init_properties() {
        properties_map.put(SERVER_ADDRESS_KEY, "update-server.example");
        properties_map.put(SERVER_PORT_KEY, 7009);
        properties_map.put(ARM_PATH_KEY, PathResolver.getDefaultArmPath());
        properties_map.put(ARM_FOLDER_KEY, PathResolver.getDefaultArmFolder());
    }

    public void print_settings() {
    }

    private void init_from_file() throws IOException {
        File file = new File(SETTINGS_FILE_NAME);
        if (file.exists()) {
            List<String> lines = Files.readAllLines(file.toPath());
            for (String line : lines) {
                // The limit of 2 keeps later '=' signs inside the value, so "arm.path=C:\a=b"
                // gives key "arm.path" and value "C:\a=b". Lines without '=' or with an empty
                // value are skipped and keep their default.
                String[] key_and_value = line.split("=", 2);
                if (key_and_value.length > 1 && !key_and_value[1].isEmpty()) {
                    String key = key_and_value[0];
                    String full_value = "";
                    for (int i = 1; i < key_and_value.length; i++) {
                        full_value += key_and_value[i];
                    }
                    properties_map.put(key, full_value);
                }
            }

        } else {
            // A missing file is created empty, and the defaults stay in effect.
            file.createNewFile();
        }
    }

    /**
     * Key order follows HashMap iteration, so the order of lines in the file is not fixed. Unknown
     * keys read from the file are written back as well.
     */
    private String generate_text() {
        String text = "";
        Set<String> keys = properties_map.keySet();
        for (String key : keys) {
            text += key + "=" + properties_map.get(key) + "\n";
        }
        return text;
    }

    private void save_to_file() throws IOException {
        // PrintWriter truncates the file, so every save replaces its whole content with the
        // current map.
        PrintWriter out = new PrintWriter(SETTINGS_FILE_NAME);
        out.print(generate_text());
        out.close();
    }

    public void init() {
        init_properties();
        try {
            init_from_file();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String get_connection_address() {
        return (String) properties_map.get(SERVER_ADDRESS_KEY);
    }

    public void set_connection_address(String connection_address) {
        properties_map.put(SERVER_ADDRESS_KEY, connection_address);
        try {
            save_to_file();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int get_connection_port() {
        // Going through toString handles both an Integer and a String value. A non-numeric value
        // from the file throws NumberFormatException.
        return Integer.parseInt(properties_map.get(SERVER_PORT_KEY).toString());
    }

    public void set_connection_port(int connection_port) {
        properties_map.put(SERVER_PORT_KEY, connection_port);
        try {
            save_to_file();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public String get_arm_path() {
        return (String) properties_map.get(ARM_PATH_KEY);
    }

    public void set_arm_path(String arm_path) {
        properties_map.put(ARM_PATH_KEY, arm_path);
        try {
            save_to_file();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String get_arm_folder() {
        return (String) properties_map.get(ARM_FOLDER_KEY);
    }

    public void set_arm_folder(String arm_folder) {
        properties_map.put(ARM_FOLDER_KEY, arm_folder);
        try {
            save_to_file();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
