/*
 * Every setter returns IBilling, so a record can be filled in one chained expression. The type,
 * the three times and the online, armed and guard counts can be read back; the certificate UUID,
 * start time, watcher id and UUID and the arms and disarms counts can only be set through this
 * interface.
 */
package kros.common.tariff.interfaces;

import java.sql.Timestamp;
import java.util.UUID;

import kros.common.tariff.primitives.BillingType;

/**
 * Usage of one watcher (or device, object, responsible) over a period: times in ms and counts.
 */
public interface IBilling {
	IBilling setCertUUID(UUID uuid);

	IBilling setTime(Timestamp time);

	IBilling setType(BillingType type);

	BillingType getType();

	IBilling setWatcherId(long id);

	IBilling setWatcherUUID(UUID uuid);

	IBilling setTimeOnline(long time);

	long getTimeOnline();

	IBilling setTimeArmed(long time);

	long getTimeArmed();

	IBilling setTimeGuard(long time);

	long getTimeGuard();

	IBilling setCountOnline(long count);

	long getCountOnline();

	IBilling setCountArmed(long count);

	long getCountArmed();

	IBilling setCountGuard(long count);

	long getCountGuard();

	IBilling setCountArms(long count);

	IBilling setCountDisarms(long count);
}
