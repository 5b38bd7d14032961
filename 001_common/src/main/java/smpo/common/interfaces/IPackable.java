/*
 * Contract for turning a value into a byte packet, optionally for a TimeZone. It also reports the
 * packed size and builds an instance from bytes at an offset.
 */
package smpo.common.interfaces;

import java.util.TimeZone;

public interface IPackable
{
	byte[] createPacket();
	byte[] createPacket(TimeZone tz);
	int getPackedSize();
	Object createInstance(byte[] data, int offset);
}
