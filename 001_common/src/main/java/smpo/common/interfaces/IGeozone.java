package smpo.common.interfaces;

import smpo.common.primitives.Location;

/**
 * contains reports a position as an int rather than a boolean.
 */
public interface IGeozone 
{
	/**
	 * Возвращает положение по отношению к геозоне
	 * @param location
	 * @return
	 */
	int contains(Location location);
	void setName(String name);
	String getName();
}
