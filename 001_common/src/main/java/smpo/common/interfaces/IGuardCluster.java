/*
 * Contract for a map cluster of guarded object ids with a centre, bounds, zoom level and condition
 * id; containsObject tests membership by object id.
 */
package smpo.common.interfaces;

import java.util.Set;

import smpo.common.primitives.Bounds;
import smpo.common.primitives.Location;

/**
 * Кластер охранных объектов для показа на карте
 */
public interface IGuardCluster  extends IIdentifiable<IGuardCluster>
{
	public boolean containsObject(long objectID);
	public Set<Long> getObjects();
	public Location getCenter();
	public Bounds getBounds();
	public long getConditionID();
	public void setConditionID(long conditionID);
	public int getZoom();
	public void setZoom(int zoom);

}
