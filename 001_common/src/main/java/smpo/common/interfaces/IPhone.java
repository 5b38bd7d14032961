/*
 * Describes a phone entry with number, SIM number, type id, active flag, balance, balance limit,
 * CCID and phone id. Every setter is typed to return IPhone, and actualize takes another IPhone
 * and returns one.
 */
package smpo.common.interfaces;

public interface IPhone
{
    String getComment();

    String getPhone();

    int getSimNumber();

    long getTypeID();

    boolean isActive();

    double getBalance();

    double getBalanceLimit();

    IPhone setActive(boolean active);

    IPhone setComment(String comment);

    IPhone setPhone(String phone);

    IPhone setSimNumber(int simNumber);

    IPhone setTypeID(long typeID);

    IPhone setBalance(double balance);

    IPhone setBalanceLimit(double balanceLimit);

    IPhone actualize(IPhone user);

    String getCcid();

    IPhone setCcid(String m_ccid);

    IPhone setPhoneId(long id);

    long getPhoneId();
}
