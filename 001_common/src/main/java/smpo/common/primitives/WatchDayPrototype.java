/*
 * Holds one day of a guard schedule as a sorted set of WatchRecord entries plus an optional JSON
 * schedule, and serializes it in two formats. The byte[] constructor and createPacket share one
 * length-prefixed layout: week day, records, id, watch id, schedule. The pack and apply pair use
 * an EPPSBuffer layout with the order week day, schedule, records, and no ids. The record set and
 * the JSON schedule are kept in step: setSchedule and getRecord rebuild the records from the
 * "schedule" array, and setHours rebuilds the schedule from the records.
 */
package smpo.common.primitives;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.GuardType;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IWatchDay;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.StringSplitter;
import smpo.common.toolbox.Toolbox;

public class WatchDayPrototype implements IWatchDay, IPackable, Cloneable, IConfigurable, IEPPSObject
{

	protected int weekDay = 1;

	/**
	 * -1 means unset; it is written as a DWord, and the value 0xFFFFFFFF read back from a packet
	 * maps to -1 again.
	 */
	protected long id = -1;

	protected long watchID = -1;

	/**
	 * May be null; both serializers then write an empty JSON object in its place.
	 */
	protected JsonObject schedule;

	/**
	 * The default day is night from 00:00, day from 08:00 and night again from 22:00. There is no
	 * comparator, so WatchRecord's own ordering decides both the order and which entries count as
	 * duplicates.
	 */
	protected SortedSet<WatchRecord> record = new TreeSet<WatchRecord>()
	{{
		add(new WatchRecord(GuardType.Night, LocalTime.of(0, 0)));
		add(new WatchRecord(GuardType.Day, LocalTime.of(8, 0)));
		add(new WatchRecord(GuardType.Night, LocalTime.of(22, 0)));
	}};

	/**
	 * Only the byte[] constructor sets this; objects built any other way report 0.
	 */
	protected transient int packedSize = 0;

	public WatchDayPrototype() { }

	public WatchDayPrototype(byte[] packet, int offset)
	{
		this(packet, offset, null);
	}

	/**
	 * Each section is read only while the header size exceeds the bytes consumed so far, so a
	 * short packet keeps the defaults for the fields it lacks. For example, a header value of 2
	 * leaves the default records in place.
	 */
	public WatchDayPrototype(byte[] packet, int offset, TimeZone tz)
	{
		int sz = Toolbox.unpackWord(packet, offset);
		packedSize = 2;
		// 0xFFFF marks an extended 32-bit size field
		if (sz == 0xFFFF)
		{
			sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
		}
		if (sz > packedSize)
		{
			weekDay = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			int cnt = Toolbox.unpackWord(packet, offset + packedSize);
			packedSize += 2;
			// Clearing drops the three default records, so only the packet's records remain.
			record.clear();
			for (int i = 0; i < cnt; ++i)
			{
				WatchRecord r = new WatchRecord(packet, offset + packedSize, tz);
				packedSize += r.getPackedSize();
				record.add(r);
			}
		}
		if (sz > packedSize)
		{
			id = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			if (id == 0xFFFFFFFFL)
			{
				id = -1;
			}
			watchID = Toolbox.unpackDWord(packet, offset + packedSize);
			packedSize += 4;
			if (watchID == 0xFFFFFFFFL)
			{
				watchID = -1;
			}
			schedule = JsonParser.parseString(Toolbox.unpackString(packet, offset + packedSize)).getAsJsonObject();
			packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
		}
		// Forcing the size to the header value lets a caller advance by getPackedSize past this
		// object, even when it carries trailing bytes not read here.
		if (packedSize != sz)
		{
			packedSize = sz;
		}
	}

	public byte[] createPacket()
	{
		return createPacket(null);
	}

	/**
	 * The size word counts itself. A 100-byte body gives a header of 102. Once body plus 2 reaches
	 * 0xFFFF, the header becomes the 0xFFFF marker plus a DWord of body plus 6.
	 */
	public byte[] createPacket(TimeZone tz)
	{
		// Field order must match the byte[] constructor: week day, record count, records, id,
		// watch id, schedule. A null schedule is written as an empty object.
		byte[] packet = Toolbox.packWord(weekDay);
		packet = Toolbox.append(packet, Toolbox.packWord(record.size()));
		for (WatchRecord r : record)
		{
			packet = Toolbox.append(packet, r.createPacket(tz));
		}
		packet = Toolbox.append(packet, Toolbox.packDWord(id));
		packet = Toolbox.append(packet, Toolbox.packDWord(watchID));
		packet = Toolbox.append(packet, Toolbox.packString((schedule == null ? new JsonObject() : schedule).toString()));
		if ((packet.length + 2) >= 0xFFFF)
		{
			return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
		}
		else
		{
			return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
		}
	}

	@Override
	public int getPackedSize()
	{
		return packedSize;
	}

	@Override
	public SortedSet<WatchRecord> getRecord()
	{
		refreshRecordFromSchedule();
		return record;
	}

	@Override
	public IWatchDay setRecord(SortedSet<WatchRecord> record)
	{
		this.record = record;
		return this;
	}

	@Override
	public ConfigDescriptor getConfig()
	{
		try
		{
			return ConfigDescriptor.getConfig("График охраны (день)", "wactch_graph_day", this.getClass(), this, true);
		}
		catch (IllegalArgumentException | IOException | IllegalAccessException ex)
		{
		}

		return null;
	}

	@Override
	public void setConfig(ConfigDescriptor config) throws Exception
	{
		ConfigDescriptor.setConfig(config, this.getClass(), this);
	}

	@Override
	public JsonObject getSchedule()
	{
		return schedule;
	}

	@Override
	public long getWatchId()
	{
		return watchID;
	}

	@Override
	public IWatchDay setWatchId(long watchID)
	{
		this.watchID = watchID;
		return this;
	}

	@Override
	public int getWeekDay()
	{
		return weekDay;
	}

	@Override
	public IWatchDay setWeekDay(int weekDay)
	{
		this.weekDay = weekDay;
		return this;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public IWatchDay setSchedule(JsonObject schedule)
	{
		this.schedule = schedule;
		refreshRecordFromSchedule();
		return this;
	}

	/**
	 * Builds JSON from the current records without touching the schedule field. For example, a
	 * record starting at 480 gets the end time 1320.
	 */
	public JsonObject getScheduleDefault()
	{
		JsonObject result = new JsonObject();
		JsonArray array = new JsonArray();

		for (WatchRecord watchRecord : record)
		{
			JsonObject jsonObject = new JsonObject();
			// LocalTime.toString gives "HH:mm" or longer; getMinutes reads only the first two
			// parts.
			int startTime = WatchHelper.getMinutes(watchRecord.getStartTime().toString());
			jsonObject.addProperty("startTime", startTime);
			int endTime;
			// End minutes fit the three default records: 00:00 to 08:00, 08:00 to 22:00, anything
			// else to 23:59. Type is written as the ordinal, the index WatchHelper.TYPES reads.
			switch (startTime)
			{
				case 0 -> endTime = 60 * 8;
				case 60*8 -> endTime = 60 * 22;
				default -> endTime = 1439;
			}
			jsonObject.addProperty("endTime", endTime);
			jsonObject.addProperty("type", watchRecord.getType().ordinal());
			array.add(jsonObject);
		}
		result.add("schedule", array);
		return result;
	}

	public WatchDayPrototype setHours(String hours)
	{
		SortedSet<WatchRecord> list = new TreeSet<>();
		list.addAll(StringSplitter.toWatch(hours));
		setRecord(list);
		refreshScheduleFromRecord();
		return this;
	}

	/**
	 * The new set is filled completely before it is assigned. A malformed element is logged, and
	 * the previous records stay unchanged.
	 */
	private void refreshRecordFromSchedule()
	{
		try
		{
			if (schedule != null && schedule.has("schedule"))
			{
				SortedSet<WatchRecord> list = new TreeSet<>();
				for (JsonElement element : schedule.get("schedule").getAsJsonArray())
				{
					JsonObject json = element.getAsJsonObject();
					list.add(new WatchRecord(
						json.get("startTime").getAsInt(),
						json.get("type").getAsInt()
					));
				}
				this.record = list;
			}
		}
		catch (Exception ex)
		{
			Log.log("objectFactory", this.toString()).error(ex, ex);
		}
	}

	private void refreshScheduleFromRecord()
	{
		JsonObject result = new JsonObject();
		JsonArray jsonArray = new JsonArray();
		int count = 0;
		List<Integer> endTimes = new ArrayList<>();
		// Worked example for the default day: starts [0, 480, 1320] rotate left by one to [480,
		// 1320, 0], then the last becomes 1439, giving ends [480, 1320, 1439]. An empty record set
		// gives no ends.
		record.forEach(watchRecord -> endTimes.add(watchRecord.startTime.toSecondOfDay() / 60));
		int endListSize = endTimes.size();
		// each record ends where the next one starts; the last one ends at 23:59
		if (endListSize > 1)
		{
			Collections.rotate(endTimes, endTimes.size() - 1);
			endTimes.set(endTimes.size() - 1, 1439);
		}
		else if (endListSize == 1)
		{
			endTimes.set(0, 1439);
		}

		// Both loops walk the same sorted set, so count pairs each record with its own end time.
		for (WatchRecord watchRecord : record)
		{
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("type", watchRecord.type.ordinal());
			jsonObject.addProperty("startTime", watchRecord.startTime.toSecondOfDay() / 60);
			jsonObject.addProperty("endTime", endTimes.get(count));
			count++;
			jsonArray.add(jsonObject);
		}
		result.add("schedule", jsonArray);
		schedule = result;
	}

	@Override
	public String toString()
	{
		return "WatchDay{" + "weekDay=" + weekDay + ", id=" + id + ", watchID=" + watchID + '}';
	}

	@Override
	public IWatchDay clone()
	{
		IWatchDay watchDay = new WatchDayPrototype().setWatchId(watchID).setWeekDay(weekDay);
		watchDay.getRecord().clear();
		record.forEach((r) ->
		{
			watchDay.getRecord().add(r.clone());
		});
		return watchDay;
	}

	@Override
	public EPPSObjectType type()
	{
		return EPPSObjectType.UNDEFINED;
	}

	@Override
	public String ident()
	{
		return toString();
	}

	@Override
	public EPPSBuffer pack(TimeZone tz)
	{
		EPPSBuffer packet = new EPPSBuffer()
			.putWord(weekDay)
			.putString((schedule == null ? new JsonObject() : schedule).toString())
			.putWord(record.size());
		for (WatchRecord r : record)
		{
			packet.append(r.pack(tz));
		}
		return packet.createMarked();
	}

	@Override
	public boolean apply(UUID remote,
		long originID, TimeZone tz, EPPSBuffer packet)
	{
		try
		{
			packet.mark();
			weekDay = packet.getWord();
			schedule = JsonParser.parseString(packet.getString()).getAsJsonObject();
			int cnt = packet.getWord();
			record.clear();
			for (int i = 0; i < cnt; ++i)
			{
				WatchRecord r = new WatchRecord();
				r.apply(remote, originID, tz, packet);
				record.add(r);
			}
		}
		catch (OutOfBufferException e)
		{
			return true;
		}
		finally
		{
			packet.release();
		}
		return true;
	}

	@Override
	public boolean apply(UUID remote,
		long originID, TimeZone tz)
	{
		return true;
	}

	@Override
	public Object createInstance(byte[] packet, int offset)
	{
		return new WatchDayPrototype(packet, offset, null);
	}

}
