/*
 * Builds the Gson JSON payloads that the web console sends to a user: the catalog, object and
 * group lists, active alarms and faults, alarm archives and histories, event feeds, map objects
 * with clusters and tracks, schedules, keys, reports and sounds. Each builder reads from the
 * GuardFactory cache or from a static database finder and keeps only items whose watcher id equals
 * the user's. Items then pass through WebArmFilters, where a BlockedByFilterException drops a
 * single item, and WebArmPrimitives or a DTO turns each survivor into JSON. The broadcast's
 * context is the shared state: makeAlarms adds to its "alarms" set, and makeMap reads its
 * "session" to notify the client.
 */
package smpo.server.toolbox.webarm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.eclipse.jetty.websocket.api.Session;

import smpo.common.enums.Event;
import smpo.common.exceptions.AlarmNotFoundException;
import smpo.common.exceptions.BroadcastNotFoundException;
import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.FaultNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.TooManyClustersException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISound;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatch;
import smpo.common.primitives.Bounds;
import smpo.common.primitives.Location;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.kros.WatchDayDTO;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.Fault;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.ObjectImage;
import smpo.server.primitives.User;
import smpo.server.primitives.UserSound;
import smpo.server.toolbox.Clusters;
import smpo.server.toolbox.ThreadPoolHandler;
import smpo.server.toolbox.webarm.dto.AlarmDTOCreator;

/**
 * Holds only static, package-level builders and keeps no per-call state, so any method can be
 * called on its own from any thread.
 */
public class WebArmJsonRealization {
  
  /**
   * Log category for every message here; the second argument of Log.log is either the user's login
   * or a short action label.
   */
  private static final String LOG_NAME = "rc-WebArm";
  
  /**
   * Combines three independent sections: the conditions list is the same for every user, while the
   * types and tags are limited to the user's watcher.
   */
  static JsonObject makeCatalog(IUser user) {
    JsonObject result = new JsonObject();
    result.add("objectsConditions", makeObjectsConditions());
    result.add("objectsTypes", makeObjectsTypes(user));
    result.add("objectsTags", makeObjectsTags(user));
    return result;
  }
  
  private static JsonArray makeObjectsConditions() {
    JsonArray result = new JsonArray();
    GuardFactory.getInstance().getObjectConditions().values()
      .stream()
      .filter(cond -> cond.getId() != 3 && cond.getId() != 7)//пропускаем состояния 3 и 7
      .forEach(cond -> result.add(WebArmPrimitives.makeObjectCondition(cond)));
    // Six synthetic conditions follow the cached ones in this fixed order, so the array always
    // ends with the same six entries whatever the cache holds.
    result.add(WebArmPrimitives.makeNotAlarmCondition());
    result.add(WebArmPrimitives.makeNotFaultCondition());
    result.add(WebArmPrimitives.makeSuspendedCondition());
    result.add(WebArmPrimitives.makeReservePower());
    result.add(WebArmPrimitives.makeReserveChannel());
    result.add(WebArmPrimitives.makeBlockedCondition());
    return result;
  }
  
  private static JsonArray makeObjectsTypes(IUser user) {
    JsonArray result = new JsonArray();
    GuardFactory.getInstance().getObjectTypes().values()
      .stream()
      .filter(type -> type.getWatcherId() == -1 || type.getWatcherId() == user.getWatcherId())
      .forEach(type -> result.add(WebArmPrimitives.makeObjectType(type)));
    return result;
  }
  
  private static JsonArray makeObjectsTags(IUser user) {
    // A concurrent set is needed because the parallel stream adds tags from several threads at
    // once; it also collapses tags shared by several objects, and the output order is unspecified.
    Set<String> tags = ConcurrentHashMap.newKeySet();
    GuardFactory.getInstance().getObjects().values()
      .parallelStream()
      .filter(object -> user.getWatcherId() == object.getWatcherId())
      .forEach(object -> tags.addAll(object.getTags()));
    JsonArray result = new JsonArray();
    tags.forEach(result::add);
    return result;
  }
  
  /**
   * Returns only the ids of the objects that pass the request filter and the console filters,
   * ordered by object number.
   */
  static JsonArray makeObjectsWithFilter(IUser user, Broadcast broadcast, JsonObject filter) {
    JsonArray result = new JsonArray();
    getUserObjects(user, broadcast, filter)
        .forEach(o -> result.add(new JsonPrimitive(o.getId())));
    return result;
  }
  
  /**
   * Keys each short object by its id as a string; entries are added in the sorted order produced
   * by getUserObjects.
   */
  static JsonObject makeObjects(IUser user, Broadcast broadcast) {
    JsonObject result = new JsonObject();
    getUserObjects(user, broadcast, null)
        .forEach(o -> result.add(String.valueOf(o.getId()), WebArmPrimitives.makeObjectShort(o)));
    return result;
  }
  
  private static List<IGuardObject> getUserObjects(IUser user, Broadcast broadcast, JsonObject filter) {
    // Works on a copy of the cached list, so changes to the cache during filtering do not affect
    // this pass.
    List<IGuardObject> objects = new CopyOnWriteArrayList<>(GuardFactory.getInstance().getObjectList());
    return applyFiltersAndSort(objects, user, broadcast, filter);
  }

  /**
   * Keeps objects that are not deleted and belong to the user's watcher. The request filter runs
   * before the console filters, and either can drop the object by throwing
   * BlockedByFilterException. The filter is null when called from makeObjects and makeEvents.
   * Survivors are sorted with WebArmHelper.compareNumbers on their number strings.
   */
  private static List<IGuardObject> applyFiltersAndSort(List<IGuardObject>objects, IUser user, Broadcast broadcast, JsonObject filter) {
    return objects
      .stream()
      .filter(o -> {
        if (!o.isDeleted() && user.getWatcherId() == o.getWatcherId()) {
          try {
            WebArmFilters.applyRequestFilter(o, filter);
            // The cast requires the caller's IUser to be a User, otherwise a ClassCastException
            // escapes the stream.
            WebArmFilters.applyConsoleFilters((User) user, o, broadcast);
            return true;
          } catch (smpo.common.exceptions.BlockedByFilterException ex) {

          }
        } return false;})
        .sorted((o1, o2) -> WebArmHelper.compareNumbers(o1.getNumber(), o2.getNumber()))
        .collect(Collectors.toList());
  }
  
  /**
   * Runs the word filter for every object as a separate task on the shared executor, then waits
   * for all of them. Results are keyed by object number, so objects sharing a number end up as one
   * entry, from whichever task wrote last. Keys are sorted with compareNumbers before the objects
   * are copied into the array.
   */
  static JsonArray makeFilteredObjects(IUser user, Broadcast broadcast, String filter) {
    List<IGuardObject> objects = new CopyOnWriteArrayList<>(GuardFactory.getInstance().getObjectList());
    // The latch counts every object, deleted and foreign ones included, because every task counts
    // down in its finally block; with no objects it starts at zero and await returns at once.
    CountDownLatch latch = new CountDownLatch(objects.size());
    Map<String, JsonObject> filteredObjects = new ConcurrentHashMap<String, JsonObject>();
    objects
    .forEach(o -> CompletableFuture.runAsync(() -> {
      try {
        if (!o.isDeleted() && user.getWatcherId() == o.getWatcherId()) {
          try {
            JsonObject currentObject = WebArmFilters.applyWordFilter((GuardObject)o, filter);
            WebArmFilters.applyConsoleFilters((User) user, o, broadcast);
            filteredObjects.put(o.getNumber(), currentObject);
          }
          catch (smpo.common.exceptions.BlockedByFilterException ex) {
            
          }
        } 
      }
      catch (Exception ex) {
        // Any exception other than a filter block is logged per object, so one failing object does
        // not stop the others.
        Log.log(LOG_NAME, "filter").error(ex, ex);
      }
      finally {
        latch.countDown();
      }
    }, ThreadPoolHandler.getExecutor()));
    try {
      // Blocks the calling thread until every task has counted down; if the wait is interrupted,
      // the method carries on with whatever has been collected so far.
      latch.await();
    }
    catch (Exception ex) {
      
    }
    JsonArray result = new JsonArray();
    filteredObjects.keySet()
    .stream()
    .sorted((o1, o2) -> WebArmHelper.compareNumbers(o1, o2))
    .forEach(key -> result.add(filteredObjects.get(key)));
    return result;
  }
  
  /**
   * An unknown id throws ObjectNotFoundException from the cache lookup; a deleted or foreign
   * object gives an empty array instead of an error.
   */
  static JsonArray makeDevices(IUser user, long objectID) throws ObjectNotFoundException {
    JsonArray result = new JsonArray();
    IGuardObject object = GuardFactory.getInstance().getObject(objectID);
    if (!object.isDeleted() && user.getWatcherId() == object.getWatcherId()) {
      object.getDeviceList().forEach(deviceID -> {
        try {
          result.add(WebArmPrimitives.makeDevice(
              objectID,
              GuardFactory
              .getInstance()
              .getDevice(deviceID)));
        }
        catch (Exception ex) {
          // A device id with no matching device is logged and skipped, so the array can be shorter
          // than the object's device list.
          Log.log(LOG_NAME, "get devices").error("device not found, id: " + deviceID);
        }
      });
    }
    else {
      Log.log(LOG_NAME, "get devices").debug("device list was filtered");
    }
    return result;
  }
  
  /**
   * Non-deleted groups of the user's watcher are sorted by number before filtering, so the output
   * keeps that order. applyConsoleFilters returns the group it was given, which is cast back to
   * IGuardGroup.
   */
  static JsonArray makeGroups(IUser user, Broadcast broadcast) throws SQLException {
    JsonArray result = new JsonArray();
    GuardFactory.getInstance().getGroupList()
      .stream()
      .filter(g -> !g.isDeleted() && (user.getWatcherId() == g.getWatcherId()))
      .sorted((o1, o2) -> WebArmHelper.compareNumbers(o1.getNumber(), o2.getNumber()))
      .forEach(g -> {
        try {
          result.add(
              WebArmPrimitives.makeGroup(
                  (IGuardGroup)WebArmFilters.applyConsoleFilters((User) user, g, broadcast), 
                  user.getTimeZone()));
        }
        catch (smpo.common.exceptions.BlockedByFilterException ex) {}
        catch (Exception ex) {
          // Errors other than a filter block are logged per group and the group is left out.
          Log.log(LOG_NAME, user.getLogin()).error(ex, ex);
        }
      });
    return result;
  }
  
  
  /**
   * Only active alarms from Alarm.list are included. The two user-role filters run before the
   * console filters, and any of them can drop the alarm. Each alarm that reaches the result has
   * its id added to the broadcast's "alarms" set, which must already exist in the context.
   */
  static JsonArray makeAlarms(User user, Broadcast broadcast) throws SQLException {
    JsonArray result = new JsonArray();
    for (IAlarm a: Alarm.list(user, 0)) {
      try {
        if (a.isActive()) {
          WebArmFilters.filterAlarmIfUserIsDO(user,  a);
          WebArmFilters.filterAlarmIfUserDPU(user,  a);
          result.add(new AlarmDTOCreator((IAlarm)WebArmFilters.applyConsoleFilters(user, a, broadcast), user)
            .makeJson()
            .addHistory()
            .get());
          Set<Long> alarms = (Set<Long>)broadcast.getContextValue("alarms");
          alarms.add(a.getId());
          Log.log(LOG_NAME, user.getLogin()).debug("ADD Alarm: " + a.toString());
        }
      }
      catch (smpo.common.exceptions.BlockedByFilterException ex) {
      }
      catch (smpo.common.exceptions.ParameterNotFoundException ex1) {
        // A ParameterNotFoundException skips the alarm with a warning instead of failing the whole
        // list.
        Log.log(LOG_NAME, user.getLogin()).warn("SKIP Alarm: " + a.toString() + ", " + ex1);
      }
    }
    Log.log(LOG_NAME, user.getLogin()).debug("Alarms: " + result.size());
    return result;
  }
  
  /**
   * The filter must hold numeric "start", "stop" and "objectID" fields; each is read with get()
   * and no presence check. An objectID of -1 lists finished alarms for the whole watcher in the
   * time range. Any other id lists that object's alarms only if the object belongs to the user's
   * watcher, and otherwise gives an empty result.
   */
  static JsonArray makeAlarmsArchive(IUser user, JsonObject filter) throws SQLException {
    JsonArray result = new JsonArray();
    Long stp = filter.get("stop").getAsLong();
    Long strt = filter.get("start").getAsLong();
    Long objectID = filter.get("objectID").getAsLong();
    String timezone = user.getTimeZone();
    // Both bounds are converted from the client's values using the user's time zone.
    Timestamp start = WebArmHelper.readTimeFromJson(timezone, strt);
    Timestamp stop = WebArmHelper.readTimeFromJson(timezone, stp);
    List<IAlarm> alarms;
    if (objectID != -1L) {
      if (belongsToWatcher(user, objectID)) {
        alarms = Alarm.findDoneByObjectIDAndTime(objectID, start, stop);
      }
      else {
        alarms = new ArrayList<IAlarm>();
      }
    }
    else {
      alarms = Alarm.findDoneByWatcherIDAndTime(user.getWatcherId(), start, stop);
    }
    for (IAlarm a: alarms) {
      try {
          result.add(new AlarmDTOCreator(a, (User) user).makeJson()
            .addHistory()
            .get());
          Log.log(LOG_NAME, user.getLogin()).debug("ADD Alarm to archive: " + a.toString());
        
      }
      catch (Exception ex) {
        // Any failure while building one alarm's JSON is logged and that alarm is skipped.
        Log.log(LOG_NAME, user.getLogin()).warn("SKIP Alarm in archive: " + a.toString() + ", " + ex);
      }
    }
    Log.log(LOG_NAME, user.getLogin()).debug("Alarms in archive: " + result.size());
    return result;
  }
  
  /**
   * Looks the alarm up in the cache, so an unknown id throws AlarmNotFoundException before any
   * JSON is built.
   */
  static JsonArray makeAlarmHistory(long alarmID, IUser user) throws AlarmNotFoundException {
    IAlarm alarm = GuardFactory.getInstance().getAlarm(alarmID);
    return makeHistories(alarm.getHistory(), user);
  }
  
  static JsonArray makeFaultHistory(long faultID, IUser user) throws FaultNotFoundException {
    IFault fault = GuardFactory.getInstance().getFault(faultID);
    return makeHistories(fault.getHistory(), user);
  }
  
  /**
   * Keeps exactly the entries for which WebArmHelper.shouldSkipHistory returns true, in the list's
   * order, with times shown in the user's time zone.
   */
  private static JsonArray makeHistories(List<IHistory> histories, IUser user) {
    JsonArray result = new JsonArray();
    histories
    .stream()
    .filter(history -> WebArmHelper.shouldSkipHistory(history) )
    .forEach(history -> {
      result.add(WebArmPrimitives.makeHistoryMessage(history, user.getTimeZone()));
    });
    return result;
  }
  
  /**
   * Builds the object id set and a flag, asks Envelope for matching events, then drops events
   * blocked by console filters and events without an object. When the request names an object, the
   * set holds only that id and the flag stays true. Otherwise the choice depends on sizes. With
   * 100 cached objects, 10 deleted in the window and 30 filtered, 110/2=55 > 30, so the flag stays
   * true and the set holds those 30 ids. With 80 filtered, the flag is false and the set holds the
   * 20 cached ids not in that list, plus -1 and the 10 deleted ids.
   */
  static JsonArray makeEvents(IUser user, Broadcast broadcast, JsonObject eventsObject) throws SQLException {
    JsonArray result = new JsonArray();
    Set<Long> objects = new HashSet<Long>();
    boolean shouldDoIncludeOperation = true;
    List<IEnvelope> envelopes = new CopyOnWriteArrayList<>();
    int limit = findLimit(eventsObject);
    Timestamp start = findStart(eventsObject, user);
    Timestamp stop = findStop(eventsObject, user);
    List<Long> eventCategories = findEventCategories(eventsObject);
    List<Integer> disabledEventsCodes = WebArmHelper.findDisabledEventsCodes(user);
    // A named object outside the user's watcher, or one missing from the cache, returns an empty
    // array without querying events.
    if (eventsObject.has("objectID") && !eventsObject.get("objectID").isJsonNull()) {
      long requestedObjectID = eventsObject.get("objectID").getAsLong();
      if (!belongsToWatcher(user, requestedObjectID)) {
        return result;
      }
      objects.add(requestedObjectID);
    }
    else {
      List<IGuardObject> filteredObjects = getUserObjects(user, broadcast, null);
      // Deleted objects of this watcher within the same time window; they never appear in
      // filteredObjects because getUserObjects drops deleted objects.
      List<Long> deleted = GuardObject.findDeletedByTime(user.getWatcherId(), start, stop);
      int cacheSize = GuardFactory.getInstance().getObjects().size();
      int filteredSize = filteredObjects.size();
      int deletedSize = deleted.size();
      // When the filtered list equals cache plus deleted, no id is listed at this point; the set
      // only gets -1 and the deleted ids below.
      if ((cacheSize + deletedSize) == filteredSize) {
        shouldDoIncludeOperation = false;
      }
      else if (((cacheSize + deletedSize)/2) > filteredSize) {
        filteredObjects
        .stream()
        .forEach(object -> {
          objects.add(object.getId());
        });  
      }
      else {
        shouldDoIncludeOperation = false;
        List<Long> filteredIDs = filteredObjects
          .stream()
          .map(object -> object.getId())
          .collect(Collectors.toList());
        // The filtered ids are held in a List, so each contains() check is a linear scan over
        // them.
        GuardFactory.getInstance().getObjects().keySet()
          .stream()
          .filter(objectID -> !filteredIDs.contains(objectID))
          .forEach(objects::add);
      }
      if (!shouldDoIncludeOperation) {
        // In the branches where the flag is false, the set always gets -1 and every deleted id
        // from the window.
        objects.add(-1L);
        objects.addAll(deleted);
      }
      
    }
    envelopes.addAll(Envelope.findEventsOfObjectsWithCategoriesAndTime(objects, shouldDoIncludeOperation, start, stop, limit, eventCategories, disabledEventsCodes));
    envelopes
      .stream()
      .filter(e -> {
        try {
          WebArmFilters.applyConsoleFilters((User) user, e, broadcast);
          // Events whose object id is -1 are never returned by this method, whichever set was
          // queried.
          if (e.getObjectID() == -1L)
            return false;
          if (e.getCode() == Event.BATTERY_LOW_CAPACITY.getCode()) {
            // The info text is cleared on battery-low-capacity events before they are converted,
            // so clients never receive it.
            e.setInfo("");
          }
          return true;
        }
        catch (smpo.common.exceptions.BlockedByFilterException ex) {
          return false;
        }
      })
      .forEach(event -> {
        result.add(WebArmPrimitives.makeEvent(event, user.getTimeZone()));
      });
    return result;
  }
  
  private static boolean belongsToWatcher(IUser user, long objectID) {
    try {
      return GuardFactory.getInstance().getObject(objectID).getWatcherId() == user.getWatcherId();
    }
    catch (ObjectNotFoundException ex) {
      return false;
    }
  }
  
  /**
   * Falls back to WebArmConstants.EVENTS_LIMIT when the request has no "limit".
   */
  private static int findLimit(JsonObject eventsObject) {
    if (eventsObject.has("limit")) {
      return eventsObject.get("limit").getAsInt();
    }
    else return WebArmConstants.EVENTS_LIMIT;
  }
  
  private static Timestamp findStart(JsonObject json, IUser user) {
    // A present but empty "start" counts as absent; the default is one week before the current
    // system time.
    if (json.has("start") && !json.get("start").getAsString().isEmpty()) {
      return WebArmHelper.readTimeFromJson(user.getTimeZone(), json.get("start").getAsLong());
    }
    else {
      return new Timestamp(System.currentTimeMillis() - WebArmConstants.ONE_WEEK);
    }
  }
  
  private static Timestamp findStop(JsonObject json, IUser user) {
    // A present but empty "stop" counts as absent; the default is AtomTime.currentTime().
    if (json.has("stop") && !json.get("stop").getAsString().isEmpty()) {
      return WebArmHelper.readTimeFromJson(user.getTimeZone(), json.get("stop").getAsLong());
    }
    else {
      return AtomTime.currentTime();
    }
  }
  
  /**
   * Collects the numeric "eventType" of every object in the "type" array, skipping entries without
   * one or with an empty string; without "type" the list is empty. Every array element must be a
   * JSON object, or getAsJsonObject throws.
   */
  private static List<Long> findEventCategories(JsonObject eventsObject) {
    List<Long> categories = new ArrayList<Long>();
    if (eventsObject.has("type")) {
      JsonArray types = eventsObject.get("type").getAsJsonArray();
      for (JsonElement element: types) {
        JsonObject object = element.getAsJsonObject();
        if (object.has("eventType") && !object.get("eventType").getAsString().isEmpty()) {
          categories.add(object.get("eventType").getAsLong());
        }
      }
    }
    return categories;
  }
  
  /**
   * Applies the optional request filter, then the console filters of the user's web console
   * broadcast. Engineer console mode passes only events with object id -1, and normal mode passes
   * only events with a real object; any other pairing throws BlockedByFilterException. In engineer
   * mode the message is replaced by the code's extended description, and an unknown code leaves
   * the message unchanged with a warning. The event is changed in place and returned.
   */
  static IEnvelope filterEvent(IEnvelope event, IUser user, JsonObject filter)
  throws BroadcastNotFoundException, smpo.common.exceptions.BlockedByFilterException {
    if (filter != null) {
      WebArmFilters.applyRequestEventFilter(user, event, filter);
    }
    // Throws BroadcastNotFoundException when the user has no web console broadcast, before any
    // console filter runs.
    Broadcast bro = BroadcastFactory.getInstance().getWebArmBroadcast(user);
    WebArmFilters.applyConsoleFilters((User) user, event,  bro);
    boolean isEngineer = ((User)user).isEngineerConsoleMode();
    if (!((event.getObjectID() == -1 && isEngineer) || (event.getObjectID() != -1 && !isEngineer)))
      throw new smpo.common.exceptions.BlockedByFilterException();
    if (isEngineer) {
      try {
        event.setMessage(EventConverter.getInstance().getEventCode(event.getCode()).getExtDescription());
      }
      catch (CodeNotFoundException ex) {
        Log.log(LOG_NAME, user.getLogin()).warn(ex,  ex);
      }
    }
    return event;
  }
  
  /**
   * Converts every stored image of the object in the order the database finder returns them.
   */
  static public JsonArray makeObjectImages(IGuardObject object)
  throws SQLException {
    JsonArray result = new JsonArray();
    List<IObjectImage> objectImages = ObjectImage.listByObjectID(object.getId());
    for (int i = 0; i < objectImages.size(); i++) {
      result.add(WebArmPrimitives.makeObjectImage(objectImages.get(i)));
    }
    return result;
  }
  
  /**
   * Lists the user's watcher's alarm reports whose type is 1; makeReports below does the same for
   * type 2.
   */
  static JsonArray makeReasons(IUser user) {
    JsonArray result = new JsonArray();
    GuardFactory.getInstance().getAlarmReports().values()
      .forEach(report -> {
        if (report.getType() == 1 && report.getWatcherId() == user.getWatcherId()) {
          result.add(WebArmPrimitives.makeReport(report));
        }
      });
    return result;
  }
  
  static JsonArray makeReports(IUser user) {
    JsonArray result = new JsonArray();
    GuardFactory.getInstance().getAlarmReports().values()
      .forEach(report -> {
        if (report.getType() == 2 && report.getWatcherId() == user.getWatcherId()) {
          result.add(WebArmPrimitives.makeReport(report));
        }
      });
    return result;
  }
  
  /**
   * The deadline is formatted to the minute with SimpleDateFormat's default time zone. "isLeave"
   * is true while the deadline is still in the future. "today" is computed from the current date
   * and time formatted the same way. Each day of the watch table becomes one WatchDayDTO entry; an
   * unknown watch id throws WatchNotFoundException.
   */
  static JsonObject makeGuardSchedule(GuardObject object) 
  throws WatchNotFoundException {
    JsonObject result = new JsonObject();
    IWatch watch = GuardFactory.getInstance().getWatch(object.getWatchID());
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    result.addProperty("deadLine", format.format(watch.getDeadline()));
    result.addProperty("isLeave", watch.getDeadline().getTime() > System.currentTimeMillis());
    result.addProperty("isShow", object.isShowGraph());
    String day = format.format(new Date());
    result.addProperty("today", WebArmHelper.formatToday(WebArmHelper.calcToday(object, day)));
    JsonArray schedule = new JsonArray();
    watch.getTable()
    .forEach(watchDay -> schedule.add(new WatchDayDTO(watchDay).toJson()));
    result.add("tables", schedule);
    return result;
  }
  
  /**
   * Includes only keys flagged isKts whose device belongs to this object; a responsible with
   * several such keys yields one entry per key.
   */
  static JsonArray makeAccessKeys(IGuardObject guardObject) {
    JsonArray result = new JsonArray();
    Set<Long> devices = guardObject.getDeviceList();
    for (IResponsible responsible: guardObject.getResponsibles()) {
      for (IPassKey key: responsible.getPassKeys()) {
        if (key.isKts() && devices.contains(key.getDeviceID())) {
          result.add(WebArmPrimitives.makeAcessKey(responsible, key));
        }
      }
    }
    return result;
  }
  
  /**
   * Reverses the order from Fault.list before filtering, then keeps active faults that pass the
   * two user-role filters and the console filters. Only BlockedByFilterException is caught here,
   * so any other exception from these calls ends the whole method.
   */
  static JsonArray makeFaults(IUser user, Broadcast broadcast) throws SQLException {
    JsonArray result = new JsonArray();
    List<IFault> faults = Fault.list((User)user, 0);
    Collections.reverse(faults);
    for (IFault f: faults) {
      try {
        if (f.isActive()) {
          WebArmFilters.filterFaultIfUserIsDO((User)user,  f);
          WebArmFilters.filterFaultIfUserDPU((User)user,  f);
          result.add(
            WebArmPrimitives.makeFaultWithHistory(
                (IFault)WebArmFilters.applyConsoleFilters((User) user, f, broadcast), 
                user.getTimeZone()));
        }
      }
      catch (smpo.common.exceptions.BlockedByFilterException ex) {}
    }
    Log.log(LOG_NAME, user.getLogin()).debug("Faults: " + result.size());
    return result;
  }
  
  static JsonObject makeMap(IUser user, Broadcast broadcast, JsonObject map, JsonObject filter) throws  TooManyClustersException, SQLException {
    JsonObject result = new JsonObject();
    JsonArray objectsArray = new JsonArray();
    JsonArray clustersArray = new JsonArray();
    // Maps each screen region from Clusters to the objects inside it; a concurrent map is used
    // because it is filled and read from stream lambdas.
    Map<Bounds, List<IGuardObject>> clusters = new ConcurrentHashMap<Bounds, List<IGuardObject>>();
    int zoom = map.get("zoom").getAsInt();
    Bounds screenBounds = WebArmHelper.makeBounds(map);
    List<IGuardObject> allObjects = new CopyOnWriteArrayList<>(GuardFactory.getInstance().getObjectList());
    List<IGuardObject> afterFilter = applyFiltersAndSort(allObjects, user, broadcast, filter);
    // Tracks are built from every filtered object, not only from those inside the visible bounds.
    List<IGuardObject> objectsForTracks = new CopyOnWriteArrayList<>(afterFilter);
    List<IGuardObject> objects = WebArmHelper.findObjectsOnMap(afterFilter, screenBounds);
    int objectsAmount = objects.size();
    // Clustering starts only above START_CLUSTERING_OBJECTS_AMOUNT visible objects; at or below
    // it, every visible id is sent as a plain object.
    if (objectsAmount > WebArmConstants.START_CLUSTERING_OBJECTS_AMOUNT) {
      //читаем список областей на карте
      
      List<Bounds> splittedBounds = Clusters.findBoundsListForScreen(screenBounds, zoom);
      //разделили и заполнили списки объектов
      objects.stream()
      .sorted((o1, o2) -> Long.compare(o1.getId(), o2.getId()))
      .forEach(object -> {
        for (Bounds bound: splittedBounds) {
          clusters.putIfAbsent(bound, new CopyOnWriteArrayList<IGuardObject>());
          if (WebArmHelper.isItOnMap(object, bound)) {
            clusters.get(bound).add(object);
          }
        }
      });
      
      //теперь надо разобраться с каждой областью
      clusters.keySet()
      .forEach(key -> {
        List<IGuardObject>cluster = clusters.get(key);
        // Each region is decided on its own: it either becomes one cluster entry or adds all of
        // its object ids to the plain list. The total visible count goes to the helper along with
        // the zoom.
        if (WebArmHelper.isReadyForClustering(cluster, zoom, objectsAmount)) {
          clustersArray.add(WebArmPrimitives.makeCluster(key, cluster));
        }
        else {
          cluster.forEach(object -> objectsArray.add(new JsonPrimitive(object.getId())));
        }
      });
      if (clustersArray.size() > WebArmConstants.MAX_CLUSTERS_AMOUNT) {
        // Too many clusters fails the whole map request with TooManyClustersException instead of
        // returning a partial map.
        throw new TooManyClustersException();
      }
    }
    else {//просто отображаем без кластеров
      objects.forEach(object -> objectsArray.add(new JsonPrimitive(object.getId())));
    }
    try {
      result.add("tracks", makeTracks(user, broadcast, objectsForTracks, filter));
    }
    catch (smpo.common.exceptions.BlockedByFilterException ex) {
        // When the track point limit is exceeded, the client gets an info message through the
        // session stored in the broadcast context. The map is still returned, with an empty tracks
        // array.
        try {
          ((Session)broadcast.getContextValue("session")).getRemote()
        .sendStringByFuture(
            WebArmEndpoints.sendInfo("Слишком много точек для построения трека")
      );
        }
        catch (ParameterNotFoundException ex1) {
          Log.log(LOG_NAME, user.getLogin()).warn(ex1, ex1);
        }
      result.add("tracks", new JsonArray());
    }
    result.add("objects", objectsArray);
    result.add("clusters", clustersArray);
    return result;
  }

  /**
   * Returns an empty array unless the filter has "tracks" set to true. The total point count of
   * all mobile objects is checked before any track is read. Above MAX_POINTS_FOR_TRACKS,
   * BlockedByFilterException is thrown, which makeMap turns into an empty track list. Above
   * MAX_POINTS_FOR_CLEANING, every object's track is thinned by cleanOutTracks, because the
   * decision uses the combined count.
   */
  static JsonArray makeTracks(IUser user, Broadcast broadcast, List<IGuardObject>objects, JsonObject filter) throws SQLException, smpo.common.exceptions.BlockedByFilterException {
    JsonArray result = new JsonArray();
    if (filter != null && filter.has("tracks") && filter.get("tracks").getAsBoolean()) {
      Timestamp start = findStart3Hours(filter, user);
      // The stop bound uses the same default as events, the current AtomTime; only the start
      // default differs.
      Timestamp stop = findStop(filter, user);
      //обработать фильтр
      List<IGuardObject> mobile = objects
      .stream()
      .filter(o -> o.isMobile())
      .collect(Collectors.toList());
      List<Long> ids = mobile
          .stream()
          .map(IIdentifiable::getId)
          .collect(Collectors.toList());
      int count = GuardObject.countTracks(start, stop, ids);
      if (count > WebArmConstants.MAX_POINTS_FOR_TRACKS) {
        throw new smpo.common.exceptions.BlockedByFilterException();
      }
      for (IGuardObject o: mobile) {
        List<Location>list = o.readTrack(start, stop);
        if (count > WebArmConstants.MAX_POINTS_FOR_CLEANING) {
          WebArmHelper.cleanOutTracks(list);
        }
        result.add(WebArmPrimitives.makeTrack(o, list, user.getTimeZone()));
      }
    }
    return result;
  }
  
  /**
   * Unlike findStart, the default start is three hours before AtomTime.currentTime(), so track
   * requests without a start cover a short recent window.
   */
  private static Timestamp findStart3Hours(JsonObject filter, IUser user) {
    if (filter.has("start") && !filter.get("start").getAsString().isEmpty()) {
      return WebArmHelper.readTimeFromJson(user.getTimeZone(), filter.get("start").getAsLong());
    }
    else {
      return new Timestamp(AtomTime.currentTime().getTime() - WebArmConstants.THREE_HOURS);
    }
  }
  
  static JsonArray makeSounds(IUser user) throws SQLException {
    JsonArray result = new JsonArray();
    // Sounds with watcher id -1 come first, followed by the watcher's own; the first finder's list
    // must accept addAll.
    List<ISound> sounds = UserSound.findByWatcherID(-1L);
    sounds.addAll(UserSound.findByWatcherID(user.getWatcherId()));
    sounds.forEach(sound -> result.add(WebArmPrimitives.makeSound(sound)));
    return result;
  }
  
  
}
