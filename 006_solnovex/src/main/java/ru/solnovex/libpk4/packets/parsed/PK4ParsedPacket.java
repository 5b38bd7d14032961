/*
 * Base parsed packet: it keeps the raw replacement-control packet it was built from, returns it
 * through getRaw and prints it in toString.
 */
package ru.solnovex.libpk4.packets.parsed;

import ru.solnovex.libpk4.packets.PK4ReplacementControlPacket;

public class PK4ParsedPacket
{

	public PK4ParsedPacket(PK4ReplacementControlPacket raw)
	{
		this.raw = raw;
	}
	
	public PK4ReplacementControlPacket getRaw()
	{
		return raw;
	}
	
	@Override
	public String toString()
	{
		return "raw: " + raw.toString();
	}
	
	
	private final PK4ReplacementControlPacket raw; 
}
