/*
 * Holds the server settings in a single shared map. Defaults go in first, then the lines of
 * updater_server.properties in the working directory override them, and a missing file is created
 * holding the defaults. init must be called before the getters, because until then the map is
 * empty and get_connection_port fails on the missing key. The setters write the whole map back to
 * the file, including values that came from it.
 */
package updater;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class SettingsController {

    private static SettingsController ourInstance = new SettingsController();

    public static SettingsController getInstance() {
        return ourInstance;
    }

    private SettingsController() {
    }

    /**
     * Defaults are stored as Integer and anything read from the file as String, which is why the
     * port getters parse toString() instead of casting.
     */
    private HashMap<String, Object> properties_map = new HashMap<>();

    private static final String SETTINGS_FILE_NAME = "updater_server.properties";

    private String SERVER_PORT_KEY = "connection_port";
    public static final String ARM_PATH_KEY = "arm_path";

    public static final String DEFAULT_ARM_PATH = "/dist";

    /**
     * The master update server whose versions this server mirrors. The address has no default, so a
     * server whose file names no master mirrors nothing; the port defaults to 11002.
     */
    public static final String MASTER_ADDRESS_KEY = "master_address";
    public static final String MASTER_PORT_KEY = "master_port";

    private void init_properties() {
        properties_map.put(SERVER_PORT_KEY, 11002);
        properties_map.put(ARM_PATH_KEY, DEFAULT_ARM_PATH);
    }

    private void parse_settings_line(String line) {
        // A line without "=" or with nothing after it, such as "arm_path=", is ignored. The value
        // is everything after the first "=".
        String[] key_and_value = line.split("=", 2);

        if (key_and_value.length > 1 && !key_and_value[1].isEmpty()) {
            
            String key = key_and_value[0];
            StringBuilder builder = new StringBuilder();
            
            Arrays.stream(key_and_value).skip(1).forEach(it -> builder.append(it));
            properties_map.put(key, builder.toString());
        }
    }
    
    private void init_from_file() throws IOException {

        File file = new File(SETTINGS_FILE_NAME);
        if (file.exists()) {
            
            List<String> lines = Files.readAllLines(file.toPath());
            lines.stream().forEach(this::parse_settings_line);
        } else {
            // The new file is written with the defaults, so afterwards it lists connection_port
            // and arm_path.
            file.createNewFile();
            save_to_file();
        }
    }

    private String generate_text() {
        String text = properties_map.entrySet().stream().map((entry) -> {
            // HashMap order is not fixed, so the lines can come out in any order. Every line ends
            // with a newline, and the last one is added after the join.
            return entry.getKey() + "=" + entry.getValue();
        }).collect(Collectors.joining("\n"));
        return text + "\n";
    }

    private void save_to_file() throws IOException {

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

    public int get_connection_port() {
        return Integer.parseInt(properties_map.get(SERVER_PORT_KEY).toString());
    }

    public String get_arm_path() {
        return (String) properties_map.get(ARM_PATH_KEY);
    }

    public String get_master_address() {
        return (String) properties_map.get(MASTER_ADDRESS_KEY);
    }

    public int get_master_port() {
        // A master port read from the file is a String and the default is an Integer; toString
        // makes both parse the same way. A value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(properties_map.getOrDefault(MASTER_PORT_KEY, 11002).toString());
    }

    public void set_connection_port(int connection_port) {
        properties_map.put(SERVER_PORT_KEY, connection_port);
        try {
            save_to_file();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void set_arm_path(String arm_path) {
        properties_map.put(ARM_PATH_KEY, arm_path);
        try {
            save_to_file();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void print_properties() {
    }
}
