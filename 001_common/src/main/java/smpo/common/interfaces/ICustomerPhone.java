/*
 * Adds no members to IPhone; it only gives customer phones their own type.
 */
package smpo.common.interfaces;

public interface ICustomerPhone extends IPhone {

}
