/*
 * Builds an outgoing error ticket: word 8, a zero byte, the label as a DWord, then a zero byte.
 * These are the same bytes as a PK5ResultMessage with result false.
 */
package ru.solnovex.libpk5;

import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;

import smpo.common.toolbox.ByteArray;

public class PK5ErrorTicketOutSubpacket implements IPK4OutSubpacket
{

	public PK5ErrorTicketOutSubpacket(long label)
	{
		this.label = label;
	}
	
	@Override
	public byte[] compile()
	{
		ByteArray r = 
			new ByteArray().
				packWord(8).
				packByte(0).
				packDWord(label).
				packByte(0);
		return r.getBytes();
	}
	
	
	private final long label;
}
