/*
 * Provides an empty entry point; running this class does nothing.
 */
package updater;

public class UpdaterCommon {
    public static void main(String[] args) {
    }
}
