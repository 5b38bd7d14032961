/*
 * Mutable record of area, zone, event code, qualifier, imei, oid and timestamp. Redeclaring
 * toString does not force implementors to write one, since Object already supplies it.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;

public interface IContactIdRec {

  int getArea();

  int getEventCode();

  String getImei();

  long getOid();

  String getQualifier();

  Timestamp getTs();

  int getZone();

  void setArea(int area);

  void setEventCode(int eventCode);

  void setImei(String imei);

  void setOid(long oid);

  void setQualifier(String qualifier);

  void setTs(Timestamp ts);

  void setZone(int zone);

  @Override
  public String toString();
}
