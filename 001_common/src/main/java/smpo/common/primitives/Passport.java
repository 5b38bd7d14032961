/*
 * Holds an identity document's series, number, issue date and issuing source, and converts them
 * between objects and two binary layouts. The byte-array constructor and createPacket share a
 * layout that starts with a length header. In that layout the date is stored as whole seconds,
 * shifted through AtomTime when a TimeZone is given. pack and apply use an EPPSBuffer instead. The
 * same fields are exposed to ConfigDescriptor for configuration, and toString gives the readable
 * form used as the config title and as ident.
 */
package smpo.common.primitives;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;

public class Passport implements IPackable, IConfigurable, IEPPSObject {

	protected String seria = "";

	protected String number = "";

	protected Date date = new Date();

	protected String source = "";

	/**
	 * Bytes consumed by the unpacking constructor, taken from the length header; stays 0 for
	 * objects built any other way.
	 */
	private transient int packedSize = 0;

	/**
	 * Belongs to neither packet layout; stays -1 until setId is called.
	 */
	private transient long id = -1;

	public Passport() {
	}

	public Passport(String seria, String number, Date date, String source) {
		this.seria = seria;
		this.number = number;
		this.date = date;
		this.source = source;
	}

	public Passport(byte[] packet, int offset) {
		this(packet, offset, null);
	}

	/**
	 * Reads a length header, then the fields if the header says any were written. The header is a
	 * 2-byte word, or the word 0xFFFF followed by a 4-byte length, and the length counts the
	 * header itself. Example: a word of 12 gives sz 12 and packedSize 2, so the four fields are
	 * read.
	 */
	public Passport(byte[] packet, int offset, TimeZone tz) {
		int sz = Toolbox.unpackWord(packet, offset);
		packedSize = 2;

		if (sz == 0xFFFF) {
			sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
		}

		// A length no larger than the header means no fields were written, so the defaults remain.
		if (sz > packedSize) {
			seria = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			number = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
			// The date travels as whole seconds, so milliseconds are lost on the round trip.
			date = new Date(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);

			if (tz != null) {
				date = AtomTime.toUTC(tz, date);
			}
			packedSize += 4;
			source = Toolbox.unpackString(packet, offset + packedSize);
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
		}

		// The declared length wins over the bytes actually read, so a caller advancing by
		// getPackedSize skips any trailing bytes.
		if (packedSize != sz) {
			packedSize = sz;
		}
	}

	@Override
	public int getPackedSize() {
		return packedSize;
	}

	@Override
	public byte[] createPacket(TimeZone tz) {
		byte[] packet = Toolbox.packString(seria);
		packet = Toolbox.append(packet, Toolbox.packString(number));
		// A null date is written as 0 seconds.
		packet = Toolbox.append(packet,
				Toolbox.packDWord(date == null ? 0L : (tz == null ? date : AtomTime.toLocal(tz, date)).getTime() / 1000));
		packet = Toolbox.append(packet, Toolbox.packString(source));

		// If the payload plus the 2-byte header would reach 0xFFFF, the long header is used
		// instead, and its length includes all 6 header bytes; the constructor above decodes both
		// forms.
		if (packet.length + 2 >= 0xFFFF) {
			return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 2 + 4)),
					packet);
		} else {
			return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (!seria.isEmpty()) {
			builder.append("Серия ");
			builder.append(seria);
			builder.append(", ");
		}
		builder.append("Номер ");
		builder.append(number);
		builder.append(", Выдан ");
		builder.append(date == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(date));
		builder.append(", ");
		builder.append(source);

		return builder.toString();
	}

	@Override
	public Passport clone() {
		// The copy shares the same Date instance, and its id and packedSize start over at their
		// defaults.
		return new Passport(seria, number, date, source);
	}

	@Override
	public ConfigDescriptor getConfig() {
		try {
			return ConfigDescriptor.getConfig(this.toString(), "passport", this.getClass(), this,
					true);
		} catch (IllegalArgumentException | IOException | IllegalAccessException ex) {
			// Callers get null rather than an exception when the descriptor cannot be built.
			return null;
		}
	}

	@Override
	public void setConfig(ConfigDescriptor config) throws Exception {
		ConfigDescriptor.setConfig(config, this.getClass(), this);
	}

	/**
	 * @return the seria
	 */
	public String getSeria() {
		return seria;
	}

	/**
	 * @param seria the seria to set
	 */
	public void setSeria(String seria) {
		this.seria = seria;
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	public String getPassportNumber() {
		// Example: seria "" and number "123456" give " 123456", which is trimmed to "123456".
		return (seria + " " + number).trim().replace("  ", " ");
	}

	public void setPassportNumber(String n) {
		// Splits on single spaces after one pass of collapsing double spaces. With three or more
		// tokens only the first two are kept, so "45 10 123456" gives seria "45" and number "10".
		String[] split = n.trim().replace("  ", " ").split(" ");
		if (split.length > 1) {
			seria = split[0];
			number = split[1];
		} else {
			seria = "";
			// A single token keeps n as passed, without trimming.
			number = n;
		}
	}

	@Override
	public byte[] createPacket() {
		return createPacket(null);
	}

	@Override
	public Object createInstance(byte[] packet, int offset) {
		return new Passport(packet, offset);
	}

	@Override
	public EPPSBuffer pack(TimeZone tz) {
		// Unlike createPacket, the date seconds are written as stored, with no time-zone shift.
		return new EPPSBuffer()
				.putString(seria)
				.putString(number)
				.putDWord(date == null ? 0L : (date.getTime() / 1000))
				.putString(source).createMarked();
	}
	
	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
		try {
			// All four fields are read into locals first, so an OutOfBufferException partway
			// through leaves this object unchanged and returns false. The release in finally runs
			// on both outcomes.
			packet.mark();
			String newSeria = packet.getString();
			String newNumber = packet.getString();
			Date newDate = new Date(packet.getDWord() * 1000L);
			String newSource = packet.getString();
			
			// Zero seconds, which pack writes for a null date, restores a null date.
			if(newDate.getTime() == 0) {
				newDate = null;
			}
			seria = newSeria;
			number = newNumber;
			date = newDate;
			source = newSource;
		} catch (OutOfBufferException e) {
			return false;
		} finally {
			packet.release();
		}
		
		return true;
	}

	@Override
	public EPPSObjectType type() {
		return EPPSObjectType.UNDEFINED;
	}

	@Override
	public String ident() {
		return toString();
	}

	@Override
	public boolean apply(UUID remote, long originID, TimeZone tz) {
		return true;
	}

}
