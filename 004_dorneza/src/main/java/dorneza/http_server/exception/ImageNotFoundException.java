/*
 * Checked exception whose message is the image name prefixed with "image not found:".
 */
package dorneza.http_server.exception;

public class ImageNotFoundException extends Exception {
    public ImageNotFoundException(String imageName) {
        super("image not found:"+ imageName);
    }
}
