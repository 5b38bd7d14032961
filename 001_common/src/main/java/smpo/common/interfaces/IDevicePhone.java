/*
 * Marker interface that adds no members to the phone contract.
 */
package smpo.common.interfaces;

public interface IDevicePhone extends IPhone
{
}
