/*
 * Holds an empty main entry point, so running it does nothing.
 */
package tableconverter;

public class TableConverter {

    public static void main(String[] args) {
    }
}
