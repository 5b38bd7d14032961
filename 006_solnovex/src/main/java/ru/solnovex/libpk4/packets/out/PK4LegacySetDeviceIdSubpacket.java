/*
 * IP command carrying "gi-" plus the id in hex.
 */
package ru.solnovex.libpk4.packets.out;

import ru.solnovex.libpk4.PK4Exception;

public class PK4LegacySetDeviceIdSubpacket extends PK4IpCommandOutSubpacket {
	private static final String COMMAND_NAME = "gi-";
	private final long id;

	public PK4LegacySetDeviceIdSubpacket(int marker, long id) {
		// For id 255 the text becomes "gi-0000000000FF", then "00000 " is prepended; ids needing
		// more than twelve digits print longer.
		super(marker, COMMAND_NAME + String.format("%012X", id));
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	public byte[] compile() throws PK4Exception {
		return super.compile();
	}
}
