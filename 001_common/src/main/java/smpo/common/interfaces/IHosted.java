/*
 * Generic contract for objects tied to a host UUID, with a setter typed to return T.
 */
package smpo.common.interfaces;

import java.util.UUID;

public interface IHosted<T> {
    UUID getHost();

    T setHost(UUID host);

    boolean isForeign();
}
