package kros.common.tariff.primitives;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kros.common.exceptions.OutOfBufferException;
import kros.common.tariff.interfaces.ITariff;
import kros.common.toolbox.ByteBuffer;

/**
 * A tariff as the licence side sends it. Packed form, one marked block: id dword, name, period
 * word, devices, watchers and arms dwords, cost (double bits as a long), flags dword, drivers
 * count word and the driver names.
 */
public class Tariff implements ITariff {
	/** Flag of a tariff that came from the licence side and may be stored. */
	protected static final int FLAG_ACTUALIZED = 0x01;

	protected long id = -1;
	protected String name = "";
	protected int period = 0;
	protected int devices = 0;
	protected int watchers = 0;
	protected int arms = 0;
	protected double cost = 0;
	protected int flags = 0;
	protected final List<String> drivers = new CopyOnWriteArrayList<>();

	@Override
	public long getId() {
		return id;
	}

	public Tariff setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public int getPeriod() {
		return period;
	}

	public Tariff setPeriod(int period) {
		this.period = period;
		return this;
	}

	@Override
	public int getDevices() {
		return devices;
	}

	@Override
	public int getArms() {
		return arms;
	}

	@Override
	public List<String> getDrivers() {
		return drivers;
	}

	public boolean isActualized() {
		return (flags & FLAG_ACTUALIZED) != 0;
	}

	/**
	 * Nothing to store here; kinds kept in a database override this.
	 */
	@Override
	public ITariff signalUpdate() throws Exception {
		return this;
	}

	public ByteBuffer pack() {
		ByteBuffer packet = new ByteBuffer()
				.putDWord(id)
				.putString(name)
				.putWord(period)
				.putDWord(devices)
				.putDWord(watchers)
				.putDWord(arms)
				.putLong(Double.doubleToLongBits(cost))
				.putDWord(flags)
				.putWord(drivers.size());
		for (String s : drivers)
			packet.putString(s);
		return packet.createMarked();
	}

	/**
	 * Reads the block pack writes, from the buffer's position; the position ends after the block.
	 */
	public Tariff apply(ByteBuffer packet) throws OutOfBufferException {
		packet.mark();
		try {
			id = packet.getDWord();
			name = packet.getString();
			period = packet.getWord();
			devices = (int) packet.getDWord();
			watchers = (int) packet.getDWord();
			arms = (int) packet.getDWord();
			cost = Double.longBitsToDouble(packet.getLong());
			flags = (int) packet.getDWord();
			drivers.clear();
			int count = packet.getWord();
			for (int i = 0; i < count; i++)
				drivers.add(packet.getString());
		} finally {
			packet.release();
		}
		return this;
	}

	@Override
	public String toString() {
		return name + " (" + id + ")" + (period > 0 ? ", дней: " + period : "") + (devices > 0 ? ", приборов: " + devices : "")
				+ (arms > 0 ? ", АРМ: " + arms : "") + ", драйверы: " + String.join(",", drivers);
	}
}
