/*
 * Describes a plan attached to a guarded object by object id, with a name, a description, raw byte
 * data and a deleted flag. Every setter is typed to return IObjectPlan.
 */
package smpo.common.interfaces;

public interface IObjectPlan extends IIdentifiable<IObjectPlan>, INested<IObjectPlan>
{

    boolean isDeleted();

    IObjectPlan setDeleted(boolean deleted);

    long getObjectID();

    IObjectPlan setObjectID(long objectID);

    String getName();

    IObjectPlan setName(String name);

    String getDescription();

    IObjectPlan setDescription(String description);

    byte[] getData();

    IObjectPlan setData(byte[] data);
}
