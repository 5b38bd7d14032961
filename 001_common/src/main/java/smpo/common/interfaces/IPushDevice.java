/*
 * Describes a push device holding a token string for a responsible id, with an int status and
 * enabled and deleted flags. Every setter is typed to return IPushDevice.
 */
package smpo.common.interfaces;

public interface IPushDevice
{
    long getID();

    IPushDevice setID(long ID);

    String getToken();

    IPushDevice setToken(String token);

    long getResponsibleID();

    IPushDevice setResponsibleID(long responsibleID);

    int getStatus();

    IPushDevice setStatus(int status);

    boolean isEnabled();

    IPushDevice setEnabled(boolean enabled);

    boolean isDeleted();

    IPushDevice setDeleted(boolean deleted);
}
