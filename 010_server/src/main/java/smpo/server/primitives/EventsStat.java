/*
 * Counts alarms, arms, disarms and faults for one watcher at one time point, stored as a row of
 * events_stat. Each increment method bumps an atomic counter and raises the updated flag, which
 * isUpdated reports until rawUpdate writes the counters out. findAllByTime loads stored rows newer
 * than a given time through construct, which reads the time column as UTC. The counters are
 * atomic, so several threads can increment one instance at once.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import smpo.server.toolbox.DB;

public class EventsStat {

   /**
    * The comparison is strict, so a row whose time equals the argument is not returned; results
    * come oldest first.
    */
   private static final String FIND_ALL_BY_TIME = "SELECT * FROM events_stat WHERE time > ? ORDER BY time";
   private static final String UPDATE = "UPDATE events_stat SET id_watcher = ?, time = ?, alarms = ?, arms = ?, disarms = ?, crashes = ? WHERE id = ?";
   private static final String INSERT = "INSERT INTO events_stat (id_watcher, time, alarms, arms, disarms, crashes) VALUES (?,?,?,?,?,?) RETURNING id";
   protected long id = -1;
   protected Timestamp time;
   protected long watcherID = -1;
   protected AtomicLong alarms = new AtomicLong();
   protected AtomicLong arms = new AtomicLong();
   protected AtomicLong disarms = new AtomicLong();
   /**
    * Stored in the crashes column, both by UPDATE and INSERT and by construct.
    */
   protected AtomicLong faults = new AtomicLong();
   /**
    * transient leaves it out of Java serialization; volatile makes a change made by one thread
    * visible to the thread that writes the row.
    */
   protected transient volatile boolean updated = false;

   /**
    * The boxed watcherID is unboxed into the long field here.
    */
   public EventsStat(Long watcherID, Timestamp time) {
      this.watcherID = watcherID;
      this.time = time;
   }

   public long getAlarms() {
      return alarms.get();
   }

   public long getArms() {
      return arms.get();
   }

   public long getDisarms() {
      return disarms.get();
   }

   public long getFaults() {
      return faults.get();
   }

   public EventsStat incrAlarms() {
      // The counter changes before the flag is raised. So a rawUpdate that clears the flag and
      // then reads either sees this increment or finds the flag raised again afterwards.
      alarms.incrementAndGet();
      setUpdated(true);
      return this;
   }

   public EventsStat incrArms() {
      arms.incrementAndGet();
      setUpdated(true);
      return this;
   }

   public EventsStat incrDisarms() {
      disarms.incrementAndGet();
      setUpdated(true);
      return this;
   }

   public EventsStat incrFaults() {
      faults.incrementAndGet();
      setUpdated(true);
      return this;
   }

   private EventsStat construct(ResultSet rs) throws SQLException {
      Calendar cal = Calendar.getInstance();
      // The UTC calendar makes the driver read the stored time as UTC instead of the server's
      // local zone.
      cal.setTimeZone(TimeZone.getTimeZone("UTC"));
      id = rs.getLong("id");
      watcherID = rs.getLong("id_watcher");
      time = rs.getTimestamp("time", cal);
      // Replaces the counter objects outright, which is safe only because construct runs on fresh
      // instances before anyone else holds them.
      alarms = new AtomicLong(rs.getLong("alarms"));
      arms = new AtomicLong(rs.getLong("arms"));
      disarms = new AtomicLong(rs.getLong("disarms"));
      faults = new AtomicLong(rs.getLong("crashes"));
      return this;
   }

   public static List<EventsStat> findAllByTime(Timestamp time) throws SQLException {
      List<EventsStat> list = new ArrayList<>();
      try (PreparedStatement ps = DB.connect("data").prepareStatement(FIND_ALL_BY_TIME)) {
         ps.setTimestamp(1, time);
         ResultSet rs = ps.executeQuery();
         // Each row gets its own instance built by the no-argument constructor; updated stays
         // false for loaded rows.
         while (rs.next())
            list.add(new EventsStat().construct(rs));
      }
      return list;
   }

   public Object update() throws SQLException {
      // Returns this same instance, typed as Object.
      return rawUpdate();
   }

   public EventsStat rawUpdate() throws SQLException {
      // An id of -1 means the record has never been stored, so it is inserted and takes its key
      // from RETURNING. Once that id is set, later calls run UPDATE on that row.
      // The flag is cleared before the counters are read, so an increment made meanwhile sets it
      // again. A failed statement sets it back.
      updated = false;
      try (PreparedStatement ps = DB.connect("data").prepareStatement(id >= 0 ? UPDATE : INSERT)) {
         ps.setLong(1, watcherID);
         ps.setTimestamp(2, time);
         // The four counters are read one at a time, not as one snapshot. An increment landing
         // between reads raises the flag again, so the next write carries it.
         ps.setLong(3, alarms.get());
         ps.setLong(4, arms.get());
         ps.setLong(5, disarms.get());
         ps.setLong(6, faults.get());
         if (id >= 0) {
            ps.setLong(7, id);
            ps.executeUpdate();
         } else {
            ResultSet rs = ps.executeQuery();
            if (rs.next())
               id = rs.getLong(1);
         }
      } catch (SQLException | RuntimeException e) {
         updated = true;
         throw e;
      }
      return this;
   }

   /**
    * Leaves time null and watcherID -1; construct or the setters are expected to fill them.
    */
   public EventsStat() {
   }

   public long getId() {
      return id;
   }

   public void setId(long id) {
      this.id = id;
   }

   public Timestamp getTime() {
      return time;
   }

   public void setTime(Timestamp time) {
      this.time = time;
   }

   public long getWatcherID() {
      return watcherID;
   }

   public void setWatcherID(long watcherID) {
      this.watcherID = watcherID;
   }

   /**
    * Checks if is updated.
    *
    * @return true, if is updated
    */
   public boolean isUpdated() {
      // Set to true by each increment and by a failed write; cleared when rawUpdate begins.
      return updated;
   }

   /**
    * Sets the updated.
    *
    * @param updated
    */
   public void setUpdated(boolean updated) {
      this.updated = updated;
   }
}
