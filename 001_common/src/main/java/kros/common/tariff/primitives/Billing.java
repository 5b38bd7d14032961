/*
 * Holds one billing record and packs it: fields start at neutral values, chained setters fill
 * them, and pack writes them into a marked ByteBuffer block in a fixed order, turning millisecond
 * times into whole seconds. toString gives a readable line with the type, watcher, start and the
 * online, armed and guard figures.
 */
package kros.common.tariff.primitives;

import java.sql.Timestamp;
import java.util.UUID;

import kros.common.tariff.interfaces.IBilling;
import kros.common.toolbox.ByteBuffer;

/**
 * Usage over the period that starts at time; times in ms.
 */
public class Billing implements IBilling {
	/**
	 * Null until set; pack then writes empty text.
	 */
	private UUID certUUID = null;
	private Timestamp time = null;
	/**
	 * ALL until set; pack writes its ordinal, so reordering BillingType changes what a packed
	 * record means.
	 */
	private BillingType type = BillingType.ALL;
	/**
	 * -1 until a watcher id is set; pack writes it as it is.
	 */
	private long watcherId = -1;
	private UUID watcherUUID = null;
	private long timeOnline = 0;
	private long timeArmed = 0;
	private long timeGuard = 0;
	private long countOnline = 0;
	private long countArmed = 0;
	private long countGuard = 0;
	private long countArms = 0;
	private long countDisarms = 0;

	@Override
	public IBilling setCertUUID(UUID uuid) {
		certUUID = uuid;
		return this;
	}

	@Override
	public IBilling setTime(Timestamp time) {
		this.time = time;
		return this;
	}

	@Override
	public IBilling setType(BillingType type) {
		this.type = type;
		return this;
	}

	@Override
	public BillingType getType() {
		return type;
	}

	@Override
	public IBilling setWatcherId(long id) {
		watcherId = id;
		return this;
	}

	@Override
	public IBilling setWatcherUUID(UUID uuid) {
		watcherUUID = uuid;
		return this;
	}

	@Override
	public IBilling setTimeOnline(long time) {
		timeOnline = time;
		return this;
	}

	@Override
	public long getTimeOnline() {
		return timeOnline;
	}

	@Override
	public IBilling setTimeArmed(long time) {
		timeArmed = time;
		return this;
	}

	@Override
	public long getTimeArmed() {
		return timeArmed;
	}

	@Override
	public IBilling setTimeGuard(long time) {
		timeGuard = time;
		return this;
	}

	@Override
	public long getTimeGuard() {
		return timeGuard;
	}

	@Override
	public IBilling setCountOnline(long count) {
		countOnline = count;
		return this;
	}

	@Override
	public long getCountOnline() {
		return countOnline;
	}

	@Override
	public IBilling setCountArmed(long count) {
		countArmed = count;
		return this;
	}

	@Override
	public long getCountArmed() {
		return countArmed;
	}

	@Override
	public IBilling setCountGuard(long count) {
		countGuard = count;
		return this;
	}

	@Override
	public long getCountGuard() {
		return countGuard;
	}

	@Override
	public IBilling setCountArms(long count) {
		countArms = count;
		return this;
	}

	@Override
	public IBilling setCountDisarms(long count) {
		countDisarms = count;
		return this;
	}

	/**
	 * One marked block: certificate and watcher UUIDs (empty when unset), start time in seconds,
	 * type ordinal word, watcher id dword, the three times in seconds and the five counts, dwords.
	 */
	public ByteBuffer pack() {
		// Division by 1000 truncates: a timeOnline of 90500 ms goes out as 90 and anything under
		// 1000 ms as 0, and a start time of 5000500 ms becomes 5000. Null UUIDs and a null time go
		// out as empty text and 0, so pack never dereferences them.
		return new ByteBuffer()
				.putString(certUUID == null ? "" : certUUID.toString())
				.putDWord(time == null ? 0 : time.getTime() / 1000L)
				.putWord(type.ordinal())
				.putDWord(watcherId)
				.putString(watcherUUID == null ? "" : watcherUUID.toString())
				.putDWord(timeOnline / 1000L)
				.putDWord(timeArmed / 1000L)
				.putDWord(timeGuard / 1000L)
				.putDWord(countOnline)
				.putDWord(countArmed)
				.putDWord(countGuard)
				.putDWord(countArms)
				.putDWord(countDisarms)
				.createMarked();
	}

	@Override
	public String toString() {
		// Times print in milliseconds, unlike pack; the UUIDs and the arms and disarms counts are
		// left out.
		return "Billing " + type + " watcher " + watcherId + " from " + time + ": online " + timeOnline + " ms (" + countOnline
				+ "), armed " + timeArmed + " ms (" + countArmed + "), guard " + timeGuard + " ms (" + countGuard + ")";
	}
}
