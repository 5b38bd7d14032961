/*
 * Carries one image for a report as Base64 text, together with its description, file extension,
 * the Image type tag, and an image number kept separate from the element's position index.
 */
package branora.structure;

import java.util.Base64;

public class ImageElement extends ReportElement {

    private String base64Image;
    private String description;
    private int imageIndex;
    private String extension;

    public ImageElement(String description, int elementIndex, int imageIndex, byte[] imageBytes, String extension) {
        super(elementIndex, StructureElementType.Image);
        // The bytes are encoded here, so getBase64Image returns the same form whichever
        // constructor was used; the raw bytes are not kept.
        this.base64Image = Base64.getEncoder().encodeToString(imageBytes);
        this.description = description;
        this.imageIndex = imageIndex;
        this.extension = extension;
    }

    /**
     * Takes text already in Base64 and stores it unchanged.
     */
    public ImageElement(String description, int elementIndex, int imageIndex, String base64, String extension) {
        super(elementIndex, StructureElementType.Image);
        this.base64Image = base64;
        this.description = description;
        this.imageIndex = imageIndex;
        this.extension = extension;
    }


    public String getBase64Image() {
        return base64Image;
    }

    public String getDescription() {
        return description;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public String getExtension() {
        return extension;
    }
}
