/*
 * Reports the library version as major.minor.revision and prints it from main.
 */
package branora;

public class TableGenerator {

    private final static int MAJOR_VERSION = 1;
    private final static int MINOR_VERSION = 1;
    private final static int REVISION;

    static {
        // убираем разметку СВН, которая попадает в строку
        String revisionString = "$LastChangedRevision: 4608 $".replace("$LastChangedRevision:", "").replace("$", "").trim();
        // The two replace calls and trim leave only the digits, so getVersion() yields "1.1.4608";
        // a non-numeric remainder would make class loading fail with NumberFormatException.
        REVISION = Integer.parseInt(revisionString);
    }

    public static void main(String[] args) {
        System.out.println("version: " + getVersion());
    }

    public static String getVersion(){
        return MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION;
    }
}
