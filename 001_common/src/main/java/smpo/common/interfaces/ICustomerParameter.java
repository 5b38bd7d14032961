/*
 * Adds no members to IParameter; it only gives customer parameters their own type.
 */
package smpo.common.interfaces;

public interface ICustomerParameter extends IParameter {

}
