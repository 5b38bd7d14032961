/*
 * Contract for a guard group: a nested, hosted entity with a location that links guarded objects
 * by id. It carries a password, number, time zone, status, condition id, last packet and alarm
 * times, online and deleted flags, geozones and an activity.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import smpo.common.primitives.Location;

public interface IGuardGroup extends INested<IGuardGroup>,
									 IHosted<IGuardGroup>,
									 IIdentifiable<IGuardGroup>
{
	public Location getLocation();
	public void setLocation(Location location);
	public long getConditionID();
	public void setConditionID(long conditionID);
	public String getDescription();
	public void setDescription(String description);
	public void linkObject(long objectID);
	public void unlinkObject(long objectID);
	public Set<Long> getObjects();
	public String getPassword();
	public void setPassword(String password);
	public String getTimeZone();
	public void setTimeZone(String timeZone);
	public Timestamp getLastPacketTime();
	public void setLastPacketTime(Timestamp time);
	public Timestamp getLastAlarmTime();
	public void setLastAlarmTime(Timestamp time);
	public void setDeleted(boolean deleted);
	public boolean isDeleted();
	/**
	 * Setter and getter names differ here: setEntryControl pairs with isControlEntry, and
	 * setOutputControl pairs with isControlOutput.
	 */
	public void setEntryControl(boolean b);
	public boolean isControlEntry();
	public void setOutputControl(boolean b);
	public boolean isControlOutput();
	public String getNumber();
	public void setNumber(String digits);

	public List<IGeozone> getGeozone();
	/**
	 * Unlike most setters in this interface, this one returns the group, as setJustCreated does
	 * too.
	 */
	public IGuardGroup setGeozone(List<IGeozone> geozone);
	public int getStatus();
	public void setStatus(int status);

	public IActivity getActivity();

	public boolean isOnline();
    public void setOnline(boolean online);

    boolean isJustCreated();

    IGuardGroup setJustCreated(boolean justCreated);
}
