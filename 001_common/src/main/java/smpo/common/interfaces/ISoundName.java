/*
 * Exposes a sound's file name and a UUID, the latter as a String.
 */
package smpo.common.interfaces;

public interface ISoundName
{
    String getFileName();

    String getUUID();
}
