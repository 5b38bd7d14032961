/*
 * Describes a named, typed parameter under a parent id. Its value is reachable both as an Object
 * through get and set and as a String through getValue and setValue.
 */
package smpo.common.interfaces;

public interface IParameter extends IIdentifiable<IParameter>
{

    Object get();

    String getDescription();

    String getName();

    long getParentID();

    String getType();

    String getValue();

    IParameter set(Object value);

    IParameter setDescription(String description);

    IParameter setName(String name);

    IParameter setParentID(long parentID);

    IParameter setType(String type);

    IParameter setValue(String value);
}
