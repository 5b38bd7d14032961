/*
 * Command subpacket whose text gets "00000 " prepended.
 */
package ru.solnovex.libpk4.packets.out;

public class PK4IpCommandOutSubpacket extends PK4CommandOutSubpacket {
	public PK4IpCommandOutSubpacket(int marker, String text) {
		super(marker, "00000 " + text);
	}
}
