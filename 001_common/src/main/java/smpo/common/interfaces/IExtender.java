/*
 * Contract for a peripheral attached to a device, identified by its type and index. It is tied
 * back to its owners through device, object and section ids. It carries alarm, fault and guard
 * status times and flags for box-open, reserved power and link fault. It lists its sensors and
 * computes its own condition.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;
import java.util.List;

import smpo.common.enums.ExtenderType;
import smpo.common.primitives.Descriptor;

/**
 * Интерфейс периферии
 */
public interface IExtender extends IConditionSource,
								   IIdentifiable<IExtender>,
								   INested<IExtender>
{
	public Timestamp getAlarmStatusTime();
	public String getCustomName();
	public String getDescription();
	public long getDeviceID();
	public Timestamp getFaultStatusTime();
	public Timestamp getGuardStatusTime();
	public int getIndex();
	public long getObjectID();
	public List<ISensor> getSensors();
	public String getTimeZone();
	public ExtenderType getType();
	public boolean isEmpty();
	public void setAlarmStatusTime(Timestamp alarmStatusTime);
	public void setCustomName(String customName);
	public void setDescription(String description);
	public void setDeviceID(long deviceID);
	public void setFaultStatusTime(Timestamp faultStatusTime);
	public void setGuardStatusTime(Timestamp guardStatusTime);
	public void setIndex(int index);
	public void setObjectID(long objectID);
	public void setType(ExtenderType type);
	public void setSectionIndex(int part);
	public int getSectionIndex();
	public boolean isBoxOpened();
	public void setBoxOpened(boolean boxOpened);
	public boolean isReservedPower();
	public void setReservedPower(boolean reservedPower);
	public boolean isLinkFault();
	public void setLinkFault(boolean linkFault);
	/**
	 * Updates this extender from the given source and returns an IExtender.
	 */
	public IExtender actualize(IExtender source);

	/**
	 * Unlike IDevice.calcCondition, which yields a boolean, this yields a Descriptor.
	 */
	Descriptor calcCondition();
}
