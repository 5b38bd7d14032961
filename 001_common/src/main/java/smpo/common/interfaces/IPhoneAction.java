/*
 * Pairs a phone number with a CsdAction value, both readable and settable.
 */
package smpo.common.interfaces;

import smpo.common.enums.CsdAction;

public interface IPhoneAction
{
    CsdAction getAction();

    String getPhone();

    void setAction(CsdAction action);

    void setPhone(String phone);
}
