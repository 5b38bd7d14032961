/*
 * Passes "image not found:" plus the path to the superclass, so getMessage returns it.
 */
package smpo.common.exceptions;

public class ImageNotFoundException extends Exception {

    public ImageNotFoundException(String path) {
        super("image not found:" + path);
    }
}
