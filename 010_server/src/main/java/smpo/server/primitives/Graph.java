/*
 * Holds one time bucket of event counts (alarms, arms, disarms and crashes) with its timestamp and
 * a short display label. Setting the timestamp rewrites the label, overwriting anything set
 * earlier by setTime. total does not follow the counts by itself, so calcTotal must run after they
 * change.
 */
package smpo.server.primitives;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class Graph
{
	private long id;
	private String time; // "16.08 12:25"
	private long total = 0, alarms = 0, arms = 0, disarms = 0, crashes = 0;
	private java.sql.Timestamp timeStamp = new java.sql.Timestamp(0);
	
	public Graph(){}
	
	public String getTime()
	{
		return time;
	}
	
	public void setTime(String time)
	{
		this.time = time;
	}
	
	public long getTotal()
	{
		return total;
	}
	
	public void setTotal(long total)
	{
		this.total = total;
	}
	
	public long getAlarms()
	{
		return alarms;
	}
	
	public void setAlarms(long alarms)
	{
		this.alarms = alarms;
	}
	
	public void calcTotal()
	{
		// Sums the four counts, e.g. 2 alarms, 3 arms, 1 disarm and 0 crashes give 6.
		total = alarms + arms + crashes + disarms;
	}
	
	public long getArms()
	{
		return arms;
	}
	
	public void setArms(long arms)
	{
		this.arms = arms;
	}
	
	public long getDisarms()
	{
		return disarms;
	}
	
	public void setDisarms(long disarms)
	{
		this.disarms = disarms;
	}
	
	public long getCrashes()
	{
		return crashes;
	}
	
	public void setCrashes(long crashes)
	{
		this.crashes = crashes;
	}
	
	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
	public java.sql.Timestamp getTimeStamp()
	{
		return timeStamp;
	}
	
	public void setTimeStamp(java.sql.Timestamp timeStamp)
	{
		this.timeStamp = timeStamp;
		// The pattern has no year or seconds.
		this.time = new SimpleDateFormat("dd.MM HH:mm").format(timeStamp);
	}
}
