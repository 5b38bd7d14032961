/*
 * Holds one object picture: its stored index, owning object id, caption, file extension and raw
 * bytes. ObjectCardData shifts the index up by one when building the image element.
 */
package branora.reports.object_card_report;

public class ObjectImageInfo {
    private int imageIndex;
    private long objectID;
    private String description;
    private String extension;
    private byte[] imageData;

    public ObjectImageInfo(int imageIndex, long objectID, String description, String extension, byte[] imageData) {
        this.imageIndex = imageIndex;
        this.objectID = objectID;
        this.description = description;
        this.extension = extension;
        this.imageData = imageData;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public long getObjectID() {
        return objectID;
    }

    public String getDescription() {
        return description;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getImageData() {
        return imageData;
    }


}
