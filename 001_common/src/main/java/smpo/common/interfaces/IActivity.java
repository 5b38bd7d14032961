/*
 * Identifiable record pairing a timestamp with a BroadcastType; both setters return the activity
 * for chaining.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;

import smpo.common.enums.BroadcastType;

public interface IActivity extends IIdentifiable<IActivity> {

  Timestamp getTime();

  BroadcastType getType();

  IActivity setTime(Timestamp time);

  IActivity setType(BroadcastType type);
}
