package smpo.server.toolbox;

import java.util.regex.Pattern;

/**
 * Checks of values entered in settings and forms.
 */
public class DataValidator {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    /** A TCP/UDP port: 1..65535. */
    public static boolean validatePort(long port) {
        return port >= 1 && port <= 65535;
    }

    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
