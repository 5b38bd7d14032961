package kros.common.tariff.primitives;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kros.common.exceptions.OutOfBufferException;
import kros.common.tariff.interfaces.ITariffOption;
import kros.common.toolbox.ByteBuffer;

/**
 * An option of a tariff as the licence side sends it. Packed form, one marked block: id dword,
 * name, description, cost (double bits as a long), flags dword, parameter, drivers count word and
 * the driver names.
 */
public class TariffOption implements ITariffOption {
	protected long id = -1;
	protected String name = "";
	protected String description = "";
	protected double cost = 0;
	protected int flags = 0;
	protected String parameter = "";
	protected final List<String> drivers = new CopyOnWriteArrayList<>();

	@Override
	public long getId() {
		return id;
	}

	public TariffOption setId(long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public TariffOption setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public List<String> getDrivers() {
		return drivers;
	}

	@Override
	public String getParameter() {
		return parameter;
	}

	/**
	 * Null is kept as the empty text.
	 */
	@Override
	public ITariffOption setParameter(String parameter) {
		this.parameter = parameter == null ? "" : parameter;
		return this;
	}

	/**
	 * Nothing to store here; kinds kept in a database override this.
	 */
	@Override
	public ITariffOption signalUpdate() throws Exception {
		return this;
	}

	public ByteBuffer pack() {
		ByteBuffer packet = new ByteBuffer()
				.putDWord(id)
				.putString(name)
				.putString(description)
				.putLong(Double.doubleToLongBits(cost))
				.putDWord(flags)
				.putString(parameter)
				.putWord(drivers.size());
		for (String s : drivers)
			packet.putString(s);
		return packet.createMarked();
	}

	/**
	 * Reads the block pack writes, from the buffer's position; the position ends after the block.
	 */
	public TariffOption apply(ByteBuffer packet) throws OutOfBufferException {
		packet.mark();
		try {
			id = packet.getDWord();
			name = packet.getString();
			description = packet.getString();
			cost = Double.longBitsToDouble(packet.getLong());
			flags = (int) packet.getDWord();
			parameter = packet.getString();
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
		return name + " (" + id + ")" + (parameter.isEmpty() ? "" : ": " + parameter);
	}
}
