/*
 * Describes a named sound whose data is a String, owned by an owner id plus an owner type string,
 * with a deleted flag. Every setter is typed to return ISound.
 */
package smpo.common.interfaces;

public interface ISound extends IIdentifiable<ISound>, INested<ISound>
{
    String getName();

    ISound setName(String name);

    String getData();

    ISound setData(String data);

    long getOwnerID();

    ISound setOwnerID(long ownerID);

    String getOwnerType();

    ISound setOwnerType(String ownerType);

    boolean isDeleted();

    ISound setDeleted(boolean deleted);
}
