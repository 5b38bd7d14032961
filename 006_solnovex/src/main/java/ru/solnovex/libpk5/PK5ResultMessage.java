/*
 * Result message with a label and a success flag. One constructor takes the two values. The other
 * reads the label DWord and a flag byte from offset 3 of a received packet, where any nonzero byte
 * counts as success. compile writes word 8, a zero byte, the label, and then 1 or 0.
 */
package ru.solnovex.libpk5;

import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;

import smpo.common.toolbox.ByteArray;

public class PK5ResultMessage implements IPK4OutSubpacket
{

	public PK5ResultMessage(boolean result, long label)
	{
		this.result = result;
		this.label = label;
	}
	
	public PK5ResultMessage(byte[] packet)
	{
		ByteArray r = new ByteArray(packet);
		r.setPos(3); // пропускаем заголовок
		label = r.unpackDWord();
		result = r.unpackByte() != 0;
	}
	
	public boolean isResult()
	{
		return result;
	}
	
	public long getLabel()
	{
		return label;
	}
	
	@Override
	public byte[] compile()
	{
		ByteArray r = 
			new ByteArray().
				packWord(8).
				packByte(0).
				packDWord(label).
				packByte(result ? 1 : 0);
		
		return r.getBytes();
	}
	
	
	private final boolean result;
	private final long label;
}
