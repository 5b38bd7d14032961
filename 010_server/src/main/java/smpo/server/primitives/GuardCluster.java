/*
 * Groups the fixed, non-mobile guard objects of one watcher that lie inside a map rectangle at a
 * given zoom into a cluster. Each cluster is stored in the clusters table, and its member ids are
 * stored in clusters_links. A cluster is either built from live objects by the bounds constructor
 * or loaded from the database through construct, which the id constructor and both list methods
 * use. Member locations and conditions come from GuardFactory. The center is derived from them,
 * and the cluster's condition follows the member whose visual condition has the highest priority.
 */
package smpo.server.primitives;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import smpo.common.exceptions.ClusterNotFoundException;
import smpo.common.exceptions.EmptyClusterException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IGuardCluster;
import smpo.common.interfaces.IGuardObject;
import smpo.common.primitives.Bounds;
import smpo.common.primitives.Filters;
import smpo.common.primitives.Location;
import smpo.common.prototypes.GuardClusterPrototype;
import smpo.common.toolbox.Log;
import smpo.server.data.ObjectCondition;
import smpo.server.factory.GuardFactory;
import smpo.server.toolbox.DB;

public class GuardCluster extends GuardClusterPrototype implements IGuardCluster, IDBObject
{
	/**
	 * Resolved from conditionID through GuardFactory whenever conditionID is read from a packet or
	 * a row; being transient, it is skipped by Java serialization.
	 */
	private transient ObjectCondition condition = null;
	
	public GuardCluster(){}
	
	public GuardCluster(byte[] packet, int offset)
	{
		// The packet carries only the condition id, so the condition object is looked up right
		// after the prototype reads the fields.
		super(packet, offset);
		condition = GuardFactory.getInstance().getObjectCondition(conditionID);
	}
	
	/**
	 * Fills the fields from the current clusters row, then runs a second query that adds every
	 * linked object id to objects. The caller must already have moved rs onto a row; returns this
	 * so list can add it directly.
	 */
	public GuardCluster construct(ResultSet rs) throws SQLException
	{
		clusterID = rs.getLong("id");
		bounds = new Bounds(new Location(rs.getDouble("sw_lat"),rs.getDouble("sw_lon")),new Location(rs.getDouble("ne_lat"),rs.getDouble("ne_lon")));
		center = new Location(rs.getDouble("lat"),rs.getDouble("lon"));
		conditionID = rs.getLong("id_condition");
		condition = GuardFactory.getInstance().getObjectCondition(conditionID);
		zoom = rs.getInt("zoom");
		watcherID = rs.getInt("id_watcher");
		try (Statement st = DB.connect("data").createStatement())
		{
			try (ResultSet rss = st.executeQuery("SELECT id_object FROM clusters_links WHERE id_cluster = "+clusterID))
			{
				while(rss.next())
				{
					objects.add(rss.getLong("id_object"));
				}
			}
		}
		return this;
	}
	
	/**
	 * Loads one cluster by primary key and throws ClusterNotFoundException when no row matches.
	 */
	public GuardCluster(long id) throws SQLException, ClusterNotFoundException
	{
		try (Statement st = DB.connect("data").createStatement())
		{
			try(ResultSet rs = st.executeQuery("SELECT * FROM clusters WHERE id = "+id))
			{
				if(rs.next()) construct(rs);
				else throw new ClusterNotFoundException();
			}
		}
	}
	
	/**
	 * A non-negative clusterID means the row exists and is updated; otherwise a row is inserted
	 * and the generated id is read back through RETURNING. The links are then rewritten wholesale:
	 * every old row for the cluster is deleted and one row is inserted per member, so the table
	 * mirrors objects. Returns the possibly new clusterID.
	 */
	public Object update() throws SQLException
	{
		Connection db = DB.connect("data");
		PreparedStatement ps = null;
		try
		{
			if(clusterID >= 0)
			{
				ps = db.prepareStatement("UPDATE clusters SET zoom = ?, id_condition = ?, lat = ?, lon = ?, sw_lat = ?, sw_lon = ?, ne_lat = ?, ne_lon = ?,id_watcher = ? WHERE id = ?");
				ps.setInt(1, zoom);
				ps.setLong(2, conditionID);
				ps.setDouble(3, center.getLatitude());
				ps.setDouble(4, center.getLongitude());
				ps.setDouble(5, bounds.getSouthWest().getLatitude());
				ps.setDouble(6, bounds.getSouthWest().getLongitude());
				ps.setDouble(7, bounds.getNorthEast().getLatitude());
				ps.setDouble(8, bounds.getNorthEast().getLongitude());
				ps.setLong(9, watcherID);
				ps.setLong(10, clusterID);
				ps.executeUpdate();
			}
			else
			{
				ps = db.prepareStatement("INSERT INTO clusters (zoom, id_condition, lat, lon, sw_lat, sw_lon, ne_lat, ne_lon, id_watcher) VALUES (?,?,?,?,?,?,?,?,?) RETURNING id");
				ps.setInt(1, zoom);
				ps.setLong(2, conditionID);
				ps.setDouble(3, center.getLatitude());
				ps.setDouble(4, center.getLongitude());
				ps.setDouble(5, bounds.getSouthWest().getLatitude());
				ps.setDouble(6, bounds.getSouthWest().getLongitude());
				ps.setDouble(7, bounds.getNorthEast().getLatitude());
				ps.setDouble(8, bounds.getNorthEast().getLongitude());
				ps.setLong(9, watcherID);
				ResultSet rs = ps.executeQuery();
				if(rs.next())
				{
					clusterID = rs.getLong(1);
				}
			}
			// Each statement is closed before ps is reassigned, leaving only the last one for the
			// finally block.
			ps.close();
			ps = db.prepareStatement("DELETE FROM clusters_links WHERE id_cluster = ?");
			ps.setLong(1, clusterID);
			ps.executeUpdate();
			for(long id : objects)
			{
				ps.close();
				ps = db.prepareStatement("INSERT INTO clusters_links (id_cluster, id_object) VALUES (?,?)");
				ps.setLong(1, clusterID);
				ps.setLong(2, id);
				ps.executeUpdate();
			}
		}
		finally
		{
			if(ps != null) ps.close();
		}
		return clusterID;
	}
	
	/**
	 * Collects every non-deleted, non-mobile object of the watcher whose location lies inside
	 * bounds. Fewer than two matches throws EmptyClusterException, so a cluster built here has at
	 * least two members. The matched ids go into used only after that check passes, so a failed
	 * attempt leaves the caller's set unchanged. used is filled here but never read.
	 */
	public GuardCluster(long watcherID, int zoom, Bounds bounds, Set<Long> used) throws EmptyClusterException
	{
		this.watcherID = watcherID;
		this.zoom = zoom;
		Set<Long> tmp = new HashSet<Long>();
		this.bounds = new Bounds(bounds.getSouthWest(), bounds.getNorthEast());
		for(IGuardObject o : GuardFactory.getInstance().getObjectList())
		{
			if(!o.isDeleted() && o.getWatcherId() == watcherID )
			{
				if(!o.isMobile() && this.bounds.contains(o.getLocation()))
				{
					objects.add(o.getId());
					tmp.add(o.getId());
				}
			}
		}
		if(objects.size() < 2)
		{
			throw new EmptyClusterException();
		}
		// The highest-priority member decides both the condition object and its id.
		GuardObject preferred = getPreferredObject();
		condition = preferred.getVisualCondition();
		conditionID = preferred.getConditionID();
		calculateCenter();
		used.addAll(tmp);
	}

	/**
	 * Keeps the member whose visual condition has strictly the highest priority, so on ties the
	 * first one met in objects' iteration order wins. Ids missing from the factory are logged and
	 * skipped; if every lookup fails, the result is null.
	 */
	public GuardObject getPreferredObject()
	{
		GuardObject oo = null;
		for(long id : objects)
		{
			try
			{
				GuardObject o = (GuardObject) GuardFactory.getInstance().getObject(id);
				if(oo == null || oo.getVisualCondition().getPriority() < o.getVisualCondition().getPriority())
				{
					oo = o;
				}
			}
			catch (ObjectNotFoundException ex)
			{
				Log.log("server","cluster").warn(ex, ex);
			}
		}
		return oo;
	}
	
	/**
	 * Sorts the distinct values of each coordinate and pairs them from the outside in, taking the
	 * midpoint of the smallest and largest each round; the center is the mean of those midpoints,
	 * and a lone middle value counts as one. Latitudes 10, 20, 30, 50 give midpoints 30 and 25, so
	 * cLat is 27.5. At least one member must be found in the factory, because first() on an empty
	 * set throws NoSuchElementException.
	 */
	public Location calculateCenter()
	{
		double cLat = 0;
		double cLon = 0;
		SortedSet<Double> lat = new TreeSet<Double>();
		SortedSet<Double> lon = new TreeSet<Double>();
		List<Double> aLat = new ArrayList<Double>();
		List<Double> aLon = new ArrayList<Double>();
		for(long id : objects)
		{
			try
			{
				IGuardObject o = GuardFactory.getInstance().getObject(id);
				lat.add(o.getLocation().getLatitude());
				lon.add(o.getLocation().getLongitude());
			}
			catch (ObjectNotFoundException ex)
			{
				Log.log("server","cluster").warn(ex, ex);
			}
		}
		while(lat.size()>2)
		{
			aLat.add((lat.first()+lat.last())/2);
			lat.remove(lat.first());
			lat.remove(lat.last());
		}
		if(lat.size() == 2)
		{
			aLat.add((lat.first()+lat.last())/2);
		}
		else
		{
			aLat.add(lat.first());
		}
		for(double x : aLat)
		{
			cLat += x;
		}
		cLat /= aLat.size();
		
		while(lon.size()>2)
		{
			aLon.add((lon.first()+lon.last())/2);
			lon.remove(lon.first());
			lon.remove(lon.last());
		}
		if(lon.size() == 2)
		{
			aLon.add((lon.first()+lon.last())/2);
		}
		else
		{
			aLon.add(lon.first());
		}
		for(double x : aLon)
		{
			cLon += x;
		}
		cLon /= aLon.size();

		
		center = new Location(cLat,cLon);
		return center;
	}
	
	/**
	 * Copies the id, bounds corners, condition id and member ids; zoom, watcher, center and the
	 * condition object keep the new instance's defaults.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		GuardCluster c = new GuardCluster();
		c.clusterID = clusterID;
		c.bounds = new Bounds(bounds.getSouthWest(), bounds.getNorthEast());
		c.conditionID = conditionID;
		c.objects.addAll(objects);
		return c;
	}
	
	public void applyFilters(Filters f) throws ClusterNotFoundException
	{
		// The whole cluster is rejected when a bounds filter is set and does not contain the
		// cluster's bounds.
		if(f.getBounds() != null && !f.getBounds().contains(bounds)) throw new ClusterNotFoundException();
		Set<Long> oo = new HashSet<Long>();
		oo.addAll(objects);
		// Iterates over a copy so that removing ids from objects does not disturb the loop;
		// members missing from the factory are logged and kept.
		for(long id : oo)
		{
			try
			{
				GuardObject o = (GuardObject) GuardFactory.getInstance().getObject(id);
				if(!f.isValid(o, true))
				{
					objects.remove(id);
				}
			}
			catch (ObjectNotFoundException ex)
			{
				Log.log("server","cluster").warn(ex, ex);
			}
			
		}
		// With two or more survivors, the center and conditionID are recomputed; a cluster reduced
		// to one or zero members is rejected.
		if(objects.size() > 1)
		{
			calculateCenter();
			GuardObject o = getPreferredObject();
			if(o != null) conditionID = o.getConditionID();
			else conditionID = -1;
		}
		else throw new ClusterNotFoundException();
	}
	
	/**
	 * Loads every stored cluster for the watcher at one zoom level; construct runs one extra links
	 * query for each row.
	 */
	public static List<GuardCluster> list(long watcherID, int zoom) throws SQLException
	{
		List<GuardCluster> ret = new ArrayList<GuardCluster>();
		try (Statement st = DB.connect("data").createStatement())
		{
			try(ResultSet rs = st.executeQuery("SELECT * FROM clusters WHERE zoom = "+zoom+" AND id_watcher = "+watcherID))
			{
				while(rs.next()) ret.add(new GuardCluster().construct(rs));
			}
		}
		return ret;
	}
	
	/**
	 * Like the zoom variant, but across all zoom levels for the watcher.
	 */
	public static List<GuardCluster> list(long watcherID) throws SQLException
	{
		List<GuardCluster> ret = new ArrayList<GuardCluster>();
		try (Statement st = DB.connect("data").createStatement())
		{
			try(ResultSet rs = st.executeQuery("SELECT * FROM clusters WHERE id_watcher = "+watcherID))
			{
				while(rs.next()) ret.add(new GuardCluster().construct(rs));
			}
		}
		return ret;
	}

	/**
	 * Removes only the clusters row by id and returns that id; the clusters_links rows are not
	 * deleted by this method.
	 */
	public Object delete() throws SQLException
	{
		try (Statement st = DB.connect("data").createStatement())
		{
			st.executeUpdate("DELETE FROM clusters WHERE id = "+clusterID);
		}
		return clusterID;
	}
	
	public String toString()
	{
		// Bounds is left out when null, as on an instance made with the no-argument constructor.
		return "ZOOM "+zoom+(bounds == null ? "" : ", "+bounds.toString());
	}
}
