/*
 * Maps numeric device codes to device entries, each with a category from PK4DeviceCategory and a
 * display name. Lookup goes by code or by constant name, and both lookups scan values() in
 * declaration order and return null when nothing matches. Each constant also holds version strings
 * set at run time. An enum constant is a single shared instance, so a version set through one
 * reference is seen everywhere that constant is used.
 */
package ru.solnovex.libpk4driver;

/**
 * Определяет тип прибора
 * 
 *
 */
public enum PK4DeviceType {
	J1439(1439, PK4DeviceCategory.PPKOP, "ППКОП 4 IP/GPRS"),
	J1839(1839, PK4DeviceCategory.PPKOP, "ППКОП 8 IP/GPRS"),
	J1939(1939, PK4DeviceCategory.PPKOP, "ППКОП 16 IP/GPRS"),
	
	J1431(1431, PK4DeviceCategory.PPKOP, "ППКОП 4 IP/GPRS"),
	J1831(1831, PK4DeviceCategory.PPKOP, "ППКОП 8 IP/GPRS"),
	J1931(1931, PK4DeviceCategory.PPKOP, "ППКОП 16 IP/GPRS"),
	
	J1433(1433, PK4DeviceCategory.PPKOP, "ППКОП 4 IP/GPRS"),
	J1833(1833, PK4DeviceCategory.PPKOP, "ППКОП 8 IP/GPRS"),
	J1933(1933, PK4DeviceCategory.PPKOP, "ППКОП 16 IP/GPRS"),
	
	J2084(2084, PK4DeviceCategory.PKR, "ПКР"),
	
	J2413(2413, PK4DeviceCategory.UOO, "УОО 4.01 IP/GPRS"),
	J2443(2443, PK4DeviceCategory.UOO, "УОО 4 IP/GPRS"),
	J2463(2463, PK4DeviceCategory.UOO, "УОО 4 IP/GPRS/Wi-Fi"),
	J2444(2444, PK4DeviceCategory.UOO, "УОО 4 IP/GPRS"),
	J2445(2445, PK4DeviceCategory.UOO, "УОО 4 IP/GPRS"),
	
	J1043(1043, PK4DeviceCategory.PPKOP_R, "ППКОП-Р IP/GPRS"),
	
	J2420(2420, PK4DeviceCategory.JUPITER, "ЮПИТЕР"),
	/**
	 * S2420 repeats code 2420 from J2420, and getValue(int) returns J2420 because it is declared
	 * first. The same holds for the other S entries that share a code (2426, 2443, 2444, 2463,
	 * 2413), so these S entries can be found only by name.
	 */
	S2420(2420, PK4DeviceCategory.SATURN, "САТУРН"),
	
	J2426(2426, PK4DeviceCategory.JUPITER, "ЮПИТЕР"),
	S2426(2426, PK4DeviceCategory.SATURN, "САТУРН"),
	
	S2443(2443, PK4DeviceCategory.SATURN, "САТУРН"),
	S2444(2444, PK4DeviceCategory.SATURN, "САТУРН"),
	S2463(2463, PK4DeviceCategory.SATURN, "САТУРН"),
	S2413(2413, PK4DeviceCategory.SATURN, "САТУРН"),
	S2415(2415, PK4DeviceCategory.SATURN, "САТУРН"),
	S2813(2813, PK4DeviceCategory.SATURN, "САТУРН"),
	S2814(2814, PK4DeviceCategory.SATURN, "САТУРН"),
	S2818(2818, PK4DeviceCategory.SATURN, "САТУРН"),
	S2819(2819, PK4DeviceCategory.SATURN, "САТУРН"),
	
	J6422(6422, PK4DeviceCategory.JUPITER, "ЮПИТЕР"),
	J6423(6423, PK4DeviceCategory.JUPITER, "ЮПИТЕР");
	
	
	
	private final PK4DeviceCategory category;
	private final int code;
	private final String description;
	/**
	 * Both version strings start empty and stay empty until their setter is called.
	 */
	private String version = "";
	private String versionSoprocessor = "";
	
	private PK4DeviceType(int code, PK4DeviceCategory category, String description){
		this.code = code;
		this.category = category;
		this.description = description;
	}
	
	public int getCode(){
		return this.code;
	}
	
	public PK4DeviceCategory getCategory(){
		return category;
	}
	
	public static PK4DeviceType getValue(final int code) {
		
		// Returns the first match in declaration order, so code 2443 yields J2443 and never S2443.
		for (PK4DeviceType m : PK4DeviceType.values()) {
			if (m.getCode() == code)
				return m;
		}
		
		return null;
	}
	
	public static PK4DeviceType getValue(String key) {
		
		for (PK4DeviceType m : PK4DeviceType.values()) {
			// Matches the exact constant name, such as "J1439". A null key throws
			// NullPointerException.
			if (key.equals(m.name()))
				return m;
		}
		
		return null;
}
	
	public String getVersion(){
		return version;
	} 
	
	public void setVersion(String version){
		this.version = version;
	}
	
	public String getDescription(){
		// For J1439 this gives "ППКОП 4 IP/GPRS (1439)". The appended code tells apart entries
		// that share a name.
		return this.description+" ("+this.code+")";
	} 
	
	public String getVersionSoprocessor(){
		return versionSoprocessor;
	} 
	
	public void setVersionSoprocessor(String versionSoprocessor){
		this.versionSoprocessor = versionSoprocessor;
	}
}
