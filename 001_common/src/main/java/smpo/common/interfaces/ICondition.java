/*
 * A condition is itself a condition source, nestable and identifiable. getSubStatus returns
 * further conditions, so conditions can nest, and apply and getObject return untyped results.
 */
package smpo.common.interfaces;

import java.util.List;

import smpo.common.enums.BroadcastType;
import smpo.common.enums.SensorState;

public interface ICondition extends IConditionSource, INested<ICondition>, IIdentifiable<ICondition> {

  long getFlags();

  List<SensorState> getSensorsStatus();

  List<ICondition> getSubStatus();

  BroadcastType getType();

  ICondition setFlags(long flags);

  ICondition setType(BroadcastType type);

  Object apply();

  Object getObject();
}
