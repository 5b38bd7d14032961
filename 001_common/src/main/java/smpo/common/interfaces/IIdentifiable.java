/*
 * Generic identity contract holding an object id and a watcher id, each setter typed to return T.
 */
package smpo.common.interfaces;

public interface IIdentifiable<T>
{
    long getId();

    T setId(long id);
    
    long getWatcherId();

    T setWatcherId(long _id);
}
