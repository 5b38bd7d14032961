/*
 * Marker subtype of IPhone with no members of its own, so object phones get a distinct type.
 */
package smpo.common.interfaces;

public interface IObjectPhone extends IPhone
{

}
