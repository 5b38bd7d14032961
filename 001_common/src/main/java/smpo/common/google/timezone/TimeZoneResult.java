/*
 * Read-only holder for a time zone response: offsets, status, zone id and name have getters only,
 * and TimeZoneService obtains instances from Toolbox.parseJsonPacket.
 */
package smpo.common.google.timezone;

public class TimeZoneResult {

  private long dstOffset;
  private long rawOffset;
  private TimeZoneStatus status;
  private String timeZoneId;
  private String timeZoneName;

  public long getDstOffset() {
    return dstOffset;
  }

  public long getRawOffset() {
    return rawOffset;
  }

  public TimeZoneStatus getStatus() {
    return status;
  }

  public String getTimeZoneId() {
    return timeZoneId;
  }

  public String getTimeZoneName() {
    return timeZoneName;
  }

}
