/*
 * Wraps a raw replacement-control packet together with a list of message subpackets, and exposes
 * both through read-only getters.
 */
package ru.solnovex.libpk4.packets.parsed;

import java.util.List;

import ru.solnovex.libpk4.packets.PK4MessageSubpacket;
import ru.solnovex.libpk4.packets.PK4ReplacementControlPacket;

public class PK4DeviceMessagePacket extends PK4ParsedPacket
{
	
	public PK4DeviceMessagePacket(List<PK4MessageSubpacket> subpackets, PK4ReplacementControlPacket raw)
	{
		super(raw);
		this.subpackets = subpackets;
	}
	
	public List<PK4MessageSubpacket> getSubpackets()
	{
		return subpackets;
	}
	
	
	private final List<PK4MessageSubpacket> subpackets;
}
