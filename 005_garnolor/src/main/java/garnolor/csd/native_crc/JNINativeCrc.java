/*
 * Loads the NativeCRC library when the class initialises and exposes a native CRC call over a byte
 * array.
 */
package garnolor.csd.native_crc;

public class JNINativeCrc {
    static {
        System.loadLibrary("NativeCRC");
    }

    public native int getCRC(byte[] data, int length);
}
