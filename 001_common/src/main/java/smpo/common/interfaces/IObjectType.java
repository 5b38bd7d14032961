/*
 * Describes an object type with a description, an image string, a color string, an int priority, a
 * comment and a deleted flag. It takes nesting and identity from its parents, and every setter is
 * typed to return IObjectType.
 */
package smpo.common.interfaces;

public interface IObjectType extends INested<IObjectType>, IIdentifiable<IObjectType>
{

    String getDescription();

    IObjectType setDescription(String description);

    String getImage();
    
    IObjectType setImage(String image);

    String getColor();

    IObjectType setColor(String color);

    int getPriority();

    IObjectType setPriority(int priority);

    String getComment();

    IObjectType setComment(String comment);

    boolean isDeleted();

    IObjectType setDeleted(boolean deleted);

}
