/*
 * Customer record holding identity, registration, bank and licence details, address, post address,
 * passport, phones, e-mail and flags. Setters return void except setTimeZone, which returns the
 * customer. actualize takes another customer and returns nothing.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import smpo.common.primitives.Address;
import smpo.common.primitives.Passport;

public interface ICustomer extends INested<ICustomer>, IIdentifiable<ICustomer> {

  public ICustomer setTimeZone(String tz);

  /**
   * Redeclared as public here, so clone can be called through the interface even though
   * Object.clone is protected.
   */
  public ICustomer clone();

  public String getAccount();

  public Address getAddress();

  public String getBik();

  /**
   * Birthday is typed java.util.Date while the licence dates are java.sql.Timestamp, a subclass of
   * Date.
   */
  public Date getBirthday();

  public String getBuchName();

  public String getChiefName();

  public int getFlags();

  public String getFullName();

  public String getInn();

  public String getKpp();

  public Timestamp getLicenseDate();

  public Timestamp getLicenseExpire();

  public String getLicenseNumber();

  public String getName();

  public String getOgrn();

  public String getOkpo();

  public Passport getPassport();

  public List<IPhone> getPhones();

  public Address getPostAddress();

  public String getRemark();

  public long getTypeID();

  public void setAccount(String account);

  public void setAddress(Address address);

  public void setBik(String bik);

  public void setBirthday(Date birthday);

  public void setBuchName(String buchName);

  public void setChiefName(String chiefName);

  public void setFlags(int flags);

  /**
   * Sets the full name although its parameter is called name; setName below is a separate setter
   * for getName.
   */
  public void setFullName(String name);

  public void setInn(String inn);

  public void setKpp(String kpp);

  public void setLicenseDate(Timestamp licenseDate);

  public void setLicenseExpire(Timestamp licenseExpire);

  public void setLicenseNumber(String licenseNumber);

  public void setName(String name);

  public void setOgrn(String ogrn);

  public void setOkpo(String okpo);

  public void setPassport(Passport passport);

  public void setPhones(List<IPhone> phones);

  public void setPostAddress(Address postAddress);

  public void setRemark(String remark);

  public void setTypeID(long typeID);

  public String getTimeZone();

  public void setEmail(String email);

  public String getEmail();

  public void setDeleted(boolean b);

  public boolean isDeleted();

  public void actualize(ICustomer customer);
}
