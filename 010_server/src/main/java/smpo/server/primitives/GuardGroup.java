/*
 * Loads, saves and deletes guard groups, stored as rows of table gz in the "data" database,
 * together with their links to objects (gz_objects_links) and event filters (filters_gz).
 * construct fills a group from a query row, resolves its condition through GuardFactory, and reads
 * its object links. update stamps node and time and then calls rawUpdate, which inserts or updates
 * the row depending on the sign of groupID before syncing filters and object links. getConfig and
 * setConfig carry the group to and from a ConfigDescriptor, turning map entries back into filters
 * and geozones. Geozones are kept in the row as one '#'-joined string.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.toolbox.EPPSBuffer;

import smpo.common.enums.ConfigType;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IFilter;
import smpo.common.interfaces.IGeozone;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.Location;
import smpo.common.prototypes.GuardGroupPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.data.GroupCondition;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

public class GuardGroup extends GuardGroupPrototype implements IGuardGroup,IConfigurable,IDBObject,IFilter {
    /**
     * Eighteen data columns followed by the id as parameter 19; the order must match the setters
     * in rawUpdate.
     */
    private static final String UPDATE="UPDATE gz SET id_condition = ?, lat = ?, lon = ?, description = ?, direction = ?, speed = ?, password = ?, id_watcher = ?, "
            + "timezone = ?, last_packet = ?, last_alarm = ?, status = ?, number = ?, "
            + "geozone = ?, updated = ?, nest = ?, host = ?, uuid= ? WHERE id = ?";
    /**
     * Same eighteen columns in the same order as UPDATE; RETURNING id is read with executeQuery so
     * the new key reaches groupID.
     */
    private static final String INSERT="INSERT INTO gz (id_condition, lat, lon, description, direction, speed, password, id_watcher, "
            + "timezone, last_packet, last_alarm, status, number, "
            + "geozone, updated, nest, host, uuid) VALUES "
            + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id";
    /**
     * Resolved from conditionID through GuardFactory; may be null, in which case rawUpdate writes
     * -1 as id_condition.
     */
    private GroupCondition condition=null;
    /**
     * Applied in order by applyFilters; the first element is kept bound to this group's watcher
     * id.
     */
    private List<EventFilter> filters=new ArrayList<>();
    public GuardGroup() throws SQLException {
        ;
    }

    /**
     * Reads the row the caller's cursor is on; timestamps are read with a UTC calendar so stored
     * values are not shifted to the local zone.
     */
    public GuardGroup construct(ResultSet rs) throws SQLException {
        Calendar cal=Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        groupID=rs.getLong("id");
        watcherID=rs.getLong("id_watcher");
        conditionID=rs.getLong("id_condition");
        condition=GuardFactory.getInstance().getGroupCondition(conditionID);
        description=rs.getString("description")==null?"":rs.getString("description");
        number=rs.getString("number")==null?"":rs.getString("number");
        location=new Location(rs.getDouble("lat"),rs.getDouble("lon"));
        password=rs.getString("password");
        lastPacketTime=rs.getTimestamp("last_packet",cal);
        lastAlarmTime=rs.getTimestamp("last_alarm",cal);
        setGeozoneCode(rs.getString("geozone")==null?"":rs.getString("geozone"));
        status=rs.getInt("status");
        filters=EventFilter.list(this);
        // With no linked filter rows, a non-blocking and a blocking filter are seeded; they reach
        // the database only when rawUpdate saves the group.
        if(filters.isEmpty()){
            filters.add(new EventFilter().setBlockMode(false));
            filters.add(new EventFilter().setBlockMode(true));
        }
        filters.get(0).setWatcherId(this.watcherID);
        // Empty number falls back to the id text, e.g. id 42 gives "42"; unsaved groups (id not
        // above 0) keep it empty.
        if(number.isEmpty()&&groupID>0)
            number=""+groupID;
        updated=rs.getTimestamp("updated",cal);
        if(updated==null)updated=AtomTime.currentTime();
        // A null or malformed nest or host falls back to this server's nest; a bad uuid becomes
        // null and rawUpdate generates one.
        try{
            nest=UUID.fromString(rs.getString("nest"));
        }catch(IllegalArgumentException|NullPointerException ex){nest=Settings.getInstance().getNest();}
        try{
            host=UUID.fromString(rs.getString("host"));
        }catch(IllegalArgumentException|NullPointerException ex){host=Settings.getInstance().getNest();}
        try{
            uuid=UUID.fromString(rs.getString("uuid"));
        }catch(IllegalArgumentException|NullPointerException ex){uuid=null;}
        // Cleared first so a reused instance does not keep links from an earlier row.
        objects.clear();
        try(Statement st=DB.connect("data").createStatement()){
            rs=st.executeQuery("SELECT id_object FROM gz_objects_links WHERE id_gz = "+groupID);
            while(rs.next())objects.add(rs.getLong("id_object"));
        }
        return this;
    }
    public GuardGroup (byte[]packet,int offset) throws SQLException{
        super(packet,offset);
        // The packet supplies only conditionID, so the condition object is looked up here.
        condition=GuardFactory.getInstance().getGroupCondition(conditionID);
    }
    /**
     * Two passes: stored filters whose id is no longer in the list are deleted, then every
     * in-memory filter is saved. A filter whose id was -1 before saving gets a filters_gz link
     * using the id read after update().
     */
    private void updateFilters() throws SQLException{
        for(EventFilter f:EventFilter.list(this)){
            boolean found=false;
            for(EventFilter x:filters){
                if(x.getFilterID()==f.getFilterID()){
                    found=true;
                    break;
                }
            }
            if(!found)
                f.delete();
        }
        for(EventFilter x:filters){
            boolean toAppend=(x.getFilterID()==-1);
            x.update();
            if(toAppend)
                try(Statement st=DB.connect("data").createStatement()){
                    st.executeUpdate("INSERT INTO filters_gz (id_gz, id_filter) VALUES ("+this.groupID+", "+x.getFilterID()+")");
                }
        }
    }
    /**
     * Diffs stored links against objects: e.g. stored {1,2} and objects {2,3} deletes link 1 and
     * inserts link 3, leaving 2 untouched.
     */
    private void updateObjects() throws SQLException{
        List<Long> list=new ArrayList<>();
        try(Statement st=DB.connect("data").createStatement()){
            ResultSet rs=st.executeQuery("SELECT id_object FROM gz_objects_links WHERE id_gz = "+this.groupID);
            while(rs.next())
                list.add(rs.getLong("id_object"));
        }
        for(long id:list){
            if(!objects.contains(id))
                try(Statement st=DB.connect("data").createStatement()){
                    st.executeUpdate("DELETE FROM gz_objects_links WHERE id_gz = "+this.groupID+" AND id_object = "+id);
                }
        }
        for(long id:objects){
            if(!list.contains(id))
                try(Statement st=DB.connect("data").createStatement()){
                    st.executeUpdate("INSERT INTO gz_objects_links (id_gz,id_object) VALUES ("+this.groupID+","+id+")");
                }
        }
    }
    @Override
    public Object update() throws SQLException{
        // Marks the group as changed on this node; rawUpdate alone keeps the existing nest and
        // timestamp unless nest is null.
        nest=Settings.getInstance().getNest();
        updated=AtomTime.currentTime();
        return rawUpdate();
    }
    @Override
    public IGuardGroup rawUpdate() throws SQLException{
        // Missing uuid, nest and host are filled in before writing, with host defaulting to nest,
        // so the toString calls below do not meet nulls.
        if(uuid==null)
            uuid=GuardFactory.getInstance().createUuid();
        if(nest==null){
            nest=Settings.getInstance().getNest();
            updated=AtomTime.currentTime();
        }
        if(host==null)
            host=nest;
        fixNumber();
        // A negative groupID means the row does not exist yet.
        setJustCreated(groupID<0);
        try(PreparedStatement ps=DB.connect("data").prepareStatement(groupID>=0?UPDATE:INSERT)){
            ps.setLong(1,condition!=null?condition.getId():-1);
            ps.setDouble(2,location.getLatitude());
            ps.setDouble(3,location.getLongitude());
            ps.setString(4,description);
            // Direction and speed are written as zero.
            ps.setDouble(5,0d);
            ps.setDouble(6,0d);
            ps.setString(7,password);
            ps.setLong(8,watcherID);
            ps.setString(9,getTimeZone());
            ps.setTimestamp(10,lastPacketTime);
            ps.setTimestamp(11,lastAlarmTime);
            ps.setInt(12, status);
            ps.setString(13,number);
            ps.setString(14,getGeozoneCode());
            ps.setTimestamp(15,updated);
             ps.setString(16, nest.toString());
            ps.setString(17, host.toString());
            ps.setString(18,uuid.toString());
            if(groupID>=0){
                ps.setLong(19, groupID);
                ps.executeUpdate();
            }else{
                // groupID is set from the returned key before updateFilters and updateObjects,
                // which build their SQL from it.
                ResultSet rs=ps.executeQuery();
                if(rs.next())groupID=rs.getLong(1);
            }
        }
        updateFilters();
        updateObjects();
        return this;
    }
    public GroupCondition getCondition(){
        return this.condition;
    }
    public void setCondition(GroupCondition condition){
        this.condition=condition;
    }
    @Override
    public void setConditionID(long id){
        this.conditionID=id;
        this.condition=GuardFactory.getInstance().getGroupCondition(conditionID);
    }
    @Override
    public String toString(){
        // Shows number, or id if number is empty, then description, or the condition's description
        // if that is empty, e.g. "42: " plus the condition text.
        return (number.isEmpty()?groupID:number)+": "+(!description.isEmpty()?description:(condition!=null?condition.getDescription():""));
    }
    /**
     * Builds the descriptor from this object's fields, then fills filters, timezone, geozone
     * control flags and map options; when location is empty the map page is removed. Any failure
     * is logged and null is returned.
     */
    public ConfigDescriptor getConfig() {
        ConfigDescriptor c;
        try{
            c=ConfigDescriptor.getConfig("ГЗ "+number,"group_"+groupID,this.getClass(),this,true);
            c.get("filters").setValue(this.filters);
            c.get("timezone").setValue(getTimeZone());
            if(location.isEmpty())
                c.remove("map_page");
            else
                c.get("location_gz").setOption("lat", ConfigType.DOUBLE, location.getLatitude()).setOption("lng", ConfigType.DOUBLE, location.getLongitude()).setOption("marker", ConfigType.BOOLEAN, true);
            c.get("insidegeozone").setValue(isControlEntry());
            c.get("outsidegeozone").setValue(isControlOutput());
            return c;
        }catch(IllegalArgumentException| IllegalAccessException | IOException | KeyNotFoundException ex){
            Log.log("server","group").warn(ex,ex);
            
        }
        return null;
    }

    public void setConfig(ConfigDescriptor config) throws Exception {
        // If the group had no coordinates before, they are cleared again after applying the
        // descriptor.
        boolean noCoords=location.isEmpty();
        ConfigDescriptor.setConfig(config,this.getClass(),this);
        if(noCoords)
            location.clear();
        // The descriptor may deliver filters as maps; each is turned into an EventFilter, and
        // existing EventFilter entries are kept as is.
        List<EventFilter> tmp=filters;
        filters=new ArrayList<>();
        for(Object o:tmp)
            if(o instanceof Map)
                filters.add(new EventFilter((Map<String,Object>)o));
            else
                filters.add((EventFilter)o);
        // Geozone entries get the same map-to-object conversion.
        List<IGeozone> gz=new ArrayList<>();
        if(geozone!=null)
            for(Object o:geozone)
                if(o instanceof Map)
                    gz.add(new Geozone((Map<String,Object>)o));
                else
                    gz.add((Geozone)o);
        geozone=gz;
        setEntryControl((Boolean)config.get("insidegeozone").getValue());
        setOutputControl((Boolean)config.get("outsidegeozone").getValue());
        // Reseeds the default filter pair if the descriptor left the list empty.
        if(filters.isEmpty()){
            filters.add(new EventFilter().setBlockMode(false));
            filters.add(new EventFilter().setBlockMode(true));
        }
        filters.get(0).setWatcherId(this.watcherID);
        // conditionID may have been changed by the descriptor, so the condition is looked up
        // again.
        condition=GuardFactory.getInstance().getGroupCondition(conditionID);
    }
    /**
     * Returns groups of one watcher ordered by id, skipping rows whose status has bit 0x8000 set;
     * each construct runs one more query for object links.
     */
    public static List<GuardGroup>list (long watcherID) throws SQLException{
        List<GuardGroup>ret=new ArrayList<>();
        try(Statement st=DB.connect("data").createStatement()){
            ResultSet rs=st.executeQuery("SELECT * FROM gz WHERE id_watcher = "+watcherID+" AND (status & x'8000'::integer) = 0 ORDER BY id");
            while(rs.next())
                ret.add(new GuardGroup().construct(rs));
        }
        return ret;
    }
    /**
     * Same as the watcher variant but across all watchers.
     */
    public static List<GuardGroup>list () throws SQLException{
        List<GuardGroup>ret=new ArrayList<>();
        try(Statement st=DB.connect("data").createStatement()){
            ResultSet rs=st.executeQuery("SELECT * FROM gz WHERE (status & x'8000'::integer) = 0 ORDER BY id");
            while(rs.next())
                ret.add(new GuardGroup().construct(rs));
        }
        return ret;
    }
    @Override
    public Object delete() throws SQLException{
        try(Statement st=DB.connect("data").createStatement()){
            st.executeUpdate("DELETE FROM gz WHERE id = "+groupID);
        }
        return groupID;
    }
    public List<EventFilter>getFilters(){
        return filters;
    }
    /**
     * Collects the active alarms of every linked object; ids that GuardFactory cannot find are
     * logged and skipped.
     */
    public List<IAlarm>getAlarms() throws SQLException{
        List<IAlarm>list=new ArrayList<>();
        for(long id:objects){
            try{
                GuardObject o=(GuardObject) GuardFactory.getInstance().getObject(id);
                list.addAll(Alarm.findActiveByObjectID(o.getId()));
            }catch(ObjectNotFoundException ex){
                Log.log("server","group").warn(ex,ex);
            }
        }
        return list;
    }
    @Override
    public Object applyFilters(Object o) throws BlockedByFilterException{
        for(EventFilter f:filters){
            f.setWatcherId(this.watcherID);
            o=f.apply(o,false,false);
        }
        return o;
    }
    /**
     * code must not be null. Replaces the current geozones with one per '#'-separated piece,
     * skipping empty pieces, so "a##b" yields two geozones.
     */
    public void setGeozoneCode(String code){
        this.geozone.clear();
        for(String gs:code.split("\\#")){
            if(!gs.isEmpty()){
                this.geozone.add(new Geozone(gs));
            }
        }
    }
    /**
     * The separator is added only once the string is non-blank, so "a" and "b" become "a#b" with
     * no leading '#'.
     */
    public String getGeozoneCode(){
        if(geozone==null)return "";
        String gs="";
        for(IGeozone g:geozone){
            if(!gs.trim().isEmpty())
                gs+="#";
            gs+=g.toString();
        }
        return gs;
    }
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        // After the packet is applied, the condition is looked up again in case conditionID
        // changed.
        boolean ret=super.apply(remote, originID, tz, packet);
        condition=GuardFactory.getInstance().getGroupCondition(conditionID);
        return ret;
    }
}
