/*
 * Describes an image attached to a guarded object by object id, holding raw bytes with a name, a
 * description and a deleted flag.
 */
package smpo.common.interfaces;

import java.awt.image.BufferedImage;
import java.io.IOException;

import smpo.common.enums.ImageTransform;
import smpo.common.exceptions.InvalidIndexException;

public interface IObjectImage extends IIdentifiable<IObjectImage>, INested<IObjectImage>
{
    /**
     * Takes an output type string, an ImageTransform, and a target width and height, and returns
     * bytes. Both IOException and the checked InvalidIndexException must be handled by callers.
     */
    byte[] getImage(String type, ImageTransform transform, int width, int height) throws IOException, InvalidIndexException;

    boolean isDeleted();

    IObjectImage setDeleted(boolean deleted);

    long getObjectID();

    String getName();

    IObjectImage setName(String name);

    String getDescription();

    IObjectImage setDescription(String description);

    byte[] getData();

    IObjectImage setData(byte[] data);

    IObjectImage setObjectId(long objectId);

    /**
     * Returns the image as a BufferedImage, throwing IOException when it cannot be produced.
     */
    BufferedImage getImage() throws IOException;
}
