/*
 * Identifiable, nestable report holding a description, an int type and a deleted flag; each setter
 * returns the report for chaining.
 */
package smpo.common.interfaces;

public interface IAlarmReport extends IIdentifiable<IAlarmReport>, INested<IAlarmReport> {

  public String getDescription();

  public int getType();

  public IAlarmReport setDescription(String description);

  public IAlarmReport setType(int type);

  public boolean isDeleted();

  public IAlarmReport setDeleted(boolean b);
}
