/*
 * Compresses a day's sequence of watch records into runs of equal GuardType. Each appended record
 * either lengthens the last run or starts a new one, and toString prints "Day n" followed by
 * "length:type" pairs.
 */
package smpo.common.primitives;

import java.util.ArrayList;
import java.util.List;

import smpo.common.enums.GuardType;

public class WatchGraph
{

	protected int dayOfWeek = 0;

	protected List<WatchGraphElement> graph = new ArrayList<>();

	public WatchGraph(int wd)
	{
		dayOfWeek = wd;
	}

	public int getDayOfWeek()
	{
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek)
	{
		this.dayOfWeek = dayOfWeek;
	}

	public List<WatchGraphElement> getGraph()
	{
		return graph;
	}

	public void setGraph(List<WatchGraphElement> graph)
	{
		this.graph = graph;
	}

	/**
	 * A null record counts as GuardType.None. On the first call the new element matches its own
	 * type, so it is incremented to 1. For example, Day, Day, Night gives [2:Day, 1:Night].
	 */
	public void append(WatchRecord wr)
	{
		GuardType type = GuardType.None;
		if (wr != null)
		{
			type = wr.getType();
		}
		if (graph.isEmpty())
		{
			graph.add(new WatchGraphElement(type));
		}
		WatchGraphElement e = graph.get(graph.size() - 1);
		if (e.getType() == type)
		{
			e.increment();
		}
		else
		{
			e = new WatchGraphElement(type);
			e.increment();
			graph.add(e);
		}
	}

	@Override
	public String toString()
	{
		String s = "";
		for (WatchGraphElement w: graph)
		{
			if (!s.isEmpty())
			{
				s += ", ";
			}
			s += w.toString();
		}
		return "Day " + dayOfWeek + " " + s;
	}

	/**
	 * One run: a guard type and how many consecutive appends had that type.
	 */
	public static class WatchGraphElement
	{

		GuardType type = GuardType.None;

		long length = 0;

		public WatchGraphElement(GuardType type)
		{
			this.type = type;
		}

		public void increment()
		{
			++length;
		}

		public GuardType getType()
		{
			return type;
		}

		public void setType(GuardType type)
		{
			this.type = type;
		}

		public long getLength()
		{
			return length;
		}

		public void setLength(long length)
		{
			this.length = length;
		}

		@Override
		public String toString()
		{
			return length + ":" + type;
		}

	}

}
