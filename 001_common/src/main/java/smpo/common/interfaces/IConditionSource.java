/*
 * Exposes alarm, fault and guard statuses, a long status and the id of a linked condition. Both
 * update methods return the source and may throw SQLException, so callers must handle database
 * failure. getCondition returns the linked ICondition.
 */
package smpo.common.interfaces;

import java.sql.SQLException;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;

public interface IConditionSource {

  AlarmStatus getAlarmStatus();

  FaultStatus getFaultStatus();

  GuardStatus getGuardStatus();

  long getConditionID();

  long getStatus();

  void setAlarmStatus(AlarmStatus alarmStatus);

  void setFaultStatus(FaultStatus faultStatus);

  void setGuardStatus(GuardStatus guardStatus);

  void setStatus(long status);

  void setConditionID(long conditionID);

  IConditionSource updateCondition() throws SQLException;

  IConditionSource rawUpdateCondition() throws SQLException;

  ICondition getCondition();
}
