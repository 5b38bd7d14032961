/*
 * Link channel types, each with a display description; Unknown is first, at ordinal zero.
 */
package smpo.common.enums;

public enum LinkStatus
{
	Unknown("Неопределен"),
	Ethernet("Ethernet"),
	GPRS("GPRS"),
	CSD("CSD"),
	SMS("SMS"),
	Radiochannel("Радиоканал"),
    EPPS("ЕППС"),
	WIFI("WiFi");
	
	private final String description;
	
	LinkStatus(String description)
	{
		this.description = description;
	}
	
	public String getDescription()
	{
		return description;
	}
}
