/*
 * Marks a parameter as a user's parameter, adding nothing to IParameter.
 */
package smpo.common.interfaces;

public interface IUserParameter extends smpo.common.interfaces.IParameter {
}
