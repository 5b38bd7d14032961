/*
 * Builds the outgoing messages the server sends to a web client, each returned as a ready string.
 * Every method chains WebArmJsonCreator: action picks a verb from WebArmApiStrings, result names
 * the entity, body supplies the payload where there is one, and build returns the text. Payloads
 * come from WebArmPrimitives for single items, WebArmJsonRealization for lists and queries,
 * AlarmDTOCreator for alarms, or a raw value such as an ID. The class keeps no state; objects
 * requested by ID are fetched from the GuardFactory singleton, and any declared checked exception
 * reaches the caller before a message is built.
 */
package smpo.server.toolbox.webarm;

import com.google.gson.JsonObject;

import java.sql.SQLException;

import smpo.common.exceptions.AlarmNotFoundException;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.BroadcastNotFoundException;
import smpo.common.exceptions.FaultNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.TooManyClustersException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.ISound;
import smpo.common.interfaces.IUser;
import smpo.server.factory.Broadcast;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.User;
import smpo.server.toolbox.webarm.dto.AlarmDTOCreator;

/** Предоставляет возможность создать исходящий запрос для передачи клиенту в формате JSON */
public class WebArmEndpoints {


	/**
	 * The error text becomes the body under result DESCRIPTION; sendInfo, sendPing and
	 * sendPendingJSON differ only in their action.
	 */
	public static String sendError(String error) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ERROR)
				.result(WebArmApiStrings.DESCRIPTION)
				.body(error)
				.build();
	}

	public static String sendInfo(String info) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.INFO)
				.result(WebArmApiStrings.DESCRIPTION)
				.body(info)
				.build();
	}

	/**
	 * The body is the word PING itself, so the action and the body carry the same string.
	 */
	public static String sendPing() {
		return WebArmJsonCreator
				.action(WebArmApiStrings.PING)
				.result(WebArmApiStrings.DESCRIPTION)
				.body(WebArmApiStrings.PING)
				.build();
	}

	/**
	 * The token is the whole body, tagged with result TOKEN under the login action.
	 */
	public static String sendLoginJSON(String token) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.LOGIN)
				.result(WebArmApiStrings.TOKEN)
				.body(token)
				.build();
	}

	public static String sendPendingJSON(String info) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.PENDING)
				.result(WebArmApiStrings.DESCRIPTION)
				.body(info)
				.build();
	}

	/**
	 * The only message here built without body: action LOGOUT with result OK.
	 */
	public static String sendLogoutJSON() {
		return WebArmJsonCreator
				.action(WebArmApiStrings.LOGOUT)
				.result(WebArmApiStrings.OK)
				.build();
	}

	/**
	 * Casts to User before building, so an IUser of any other class fails with ClassCastException;
	 * sendAlarms and the alarm builders below cast the same way.
	 */
	public static String sendUserData(IUser user) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.USER)
				.body(WebArmPrimitives.makeUser((User)user))
				.build();
	}

	public static String sendCatalog(IUser user) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.CATALOG)
				.body(WebArmJsonRealization.makeCatalog(user))
				.build();
	}

	/**
	 * The full list comes from makeObjects, limited by the user and broadcast it is given;
	 * sendObjectsIDs and sendFilteredObjects return narrower lists under their own result names.
	 */
	public static String sendObjects(IUser user, Broadcast broadcast) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.OBJECTS)
				.body(WebArmJsonRealization.makeObjects(user, broadcast))
				.build();
	}

	/**
	 * Takes a JSON filter and tags the reply "filtered", so the client can tell it apart from a
	 * fast-search reply.
	 */
	public static String sendObjectsIDs(IUser user, Broadcast broadcast, JsonObject filter) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.OBJECTS_FILTERED)
				.body(WebArmJsonRealization.makeObjectsWithFilter(user, broadcast, filter))
				.build();
	}

	/**
	 * Takes a plain search string instead of a JSON filter, and tags the reply
	 * "filteredByFastSearch".
	 */
	public static String sendFilteredObjects(IUser user, Broadcast broadcast, String filter) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.OBJECTS_FAST_SEARCH)
				.body(WebArmJsonRealization.makeFilteredObjects(user, broadcast, filter))
				.build();
	}

	/**
	 * Sends the short form of an object that is already in hand; sendFullObjectUpdate sends the
	 * full form under the same UPDATE/OBJECT tags.
	 */
	public static String sendObjectUpdate(IGuardObject object) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.UPDATE)
				.result(WebArmApiStrings.OBJECT)
				.body(WebArmPrimitives.makeObjectShort(object))
				.build();
	}

	/**
	 * Looks the object up by ID first, so an unknown ID throws before any message is built; the
	 * time zone is handed to makeObjectFull.
	 */
	public static String sendFullObjectUpdate(String timezone, long objectID) throws ObjectNotFoundException, WatchNotFoundException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.UPDATE)
				.result(WebArmApiStrings.OBJECT)
				.body(WebArmPrimitives.makeObjectFull(GuardFactory.getInstance().getObject(objectID), timezone))
				.build();
	}

	/**
	 * The body is only the object's ID, not the object.
	 */
	public static String sendObjectDelete(IGuardObject object) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.DELETE)
				.result(WebArmApiStrings.OBJECT)
				.body(object.getId())
				.build();
	}

	public static String sendDevices(IUser user, long objectID) throws ObjectNotFoundException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.DEVICES)
				.body(WebArmJsonRealization.makeDevices(user, objectID))
				.build();
	}

	/**
	 * Builds every alarm the user and broadcast allow in one message; single changes then use the
	 * add, update and delete builders below.
	 */
	public static String sendAlarms(IUser user, Broadcast broadcast) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.ALARMS)
				.body(WebArmJsonRealization.makeAlarms((User)user, broadcast))
				.build();
	}

	/**
	 * makeJson builds the base DTO, each add step extends it, and get ends the chain; this variant
	 * adds zero history and no source.
	 */
	public static String sendAlarmAdd(IAlarm alarm, IUser user) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.ALARM)
				.body(new AlarmDTOCreator(alarm, (User)user)
						.makeJson()
						.addZeroHistory()
						.get())
				.build();
	}

	/**
	 * Same as sendAlarmAdd, plus addSource after the zero history.
	 */
	public static String sendAlarmWithSourceAdd(IAlarm alarm, IUser user) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.ALARM)
				.body(new AlarmDTOCreator(alarm, (User)user)
						.makeJson()
						.addZeroHistory()
						.addSource()
						.get())
				.build();
	}

	/**
	 * Uses addHistory in place of addZeroHistory, then addSource, so the alarm arrives with its
	 * history attached.
	 */
	public static String sendAlarmWithHistoryAndSourceAdd(IAlarm alarm, IUser user) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.ALARM)
				.body(new AlarmDTOCreator(alarm, (User)user)
						.makeJson()
						.addHistory()
						.addSource()
						.get())
				.build();
	}

	/**
	 * An update carries only the base DTO from makeJson, with no history or source.
	 */
	public static String sendAlarmUpdate(IAlarm alarm, IUser user) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.UPDATE)
				.result(WebArmApiStrings.ALARM)
				.body(new AlarmDTOCreator(alarm, (User)user)
						.makeJson()
						.get())
				.build();
	}

	public static String sendAlarmWithSourceUpdate(IAlarm alarm, IUser user) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.UPDATE)
				.result(WebArmApiStrings.ALARM)
				.body(new AlarmDTOCreator(alarm, (User)user)
						.makeJson()
						.addSource()
						.get())
				.build();
	}

	/**
	 * The body is only the alarm's ID.
	 */
	public static String sendAlarmDelete(IAlarm alarm, IUser user) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.DELETE)
				.result(WebArmApiStrings.ALARM)
				.body(alarm.getId())
				.build();
	}

	public static String sendAlarmsArchive(IUser user, JsonObject filter) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.ALARMS_ARCHIVE)
				.body(WebArmJsonRealization.makeAlarmsArchive(user, filter))
				.build();
	}

	/**
	 * Fetches the history of one alarm by ID; an unknown ID throws AlarmNotFoundException.
	 */
	public static String sendAlarmHistory(long alarmID, IUser user) throws AlarmNotFoundException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.ALARM_HISTORY)
				.body(WebArmJsonRealization.makeAlarmHistory(alarmID, user))
				.build();
	}

	/**
	 * Sends one history entry, built with the user's time zone, under UPDATE/ALARM_HISTORY.
	 */
	public static String sendAlarmHistoryUpdate(IHistory history, IUser user) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.UPDATE)
				.result(WebArmApiStrings.ALARM_HISTORY)
				.body(WebArmPrimitives.makeHistoryMessage(history, user.getTimeZone()))
				.build();
	}

	public static String sendFaults(IUser user, Broadcast broadcast) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.FAULTS)
				.body(WebArmJsonRealization.makeFaults(user, broadcast))
				.build();
	}

	/**
	 * The fault is sent without history; its history has separate messages, sendFaultHistory and
	 * sendFaultHistoryUpdate.
	 */
	public static String sendFaultAdd(IFault fault, IUser user) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.FAULT)
				.body(WebArmPrimitives.makeFaultWithoutHistory(fault, user.getTimeZone()))
				.build();
	}

	public static String sendFaultUpdate(IFault fault, IUser user) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.UPDATE)
				.result(WebArmApiStrings.FAULT)
				.body(WebArmPrimitives.makeFaultWithoutHistory(fault, user.getTimeZone()))
				.build();
	}

	/**
	 * The body is only the fault's ID.
	 */
	public static String sendFaultDelete(IFault fault, IUser user) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.DELETE)
				.result(WebArmApiStrings.FAULT)
				.body(fault.getId())
				.build();
	}

	/**
	 * Works like sendAlarmHistory, but for faults, throwing FaultNotFoundException for an unknown
	 * ID.
	 */
	public static String sendFaultHistory(long faultID, IUser user) throws FaultNotFoundException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.FAULT_HISTORY)
				.body(WebArmJsonRealization.makeFaultHistory(faultID, user))
				.build();
	}

	public static String sendFaultHistoryUpdate(IHistory history, IUser user) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.UPDATE)
				.result(WebArmApiStrings.FAULT_HISTORY)
				.body(WebArmPrimitives.makeHistoryMessage(history, user.getTimeZone()))
				.build();
	}

	/**
	 * Builds a list of events matching the JSON filter for this user and broadcast.
	 */
	public static String sendEvents(IUser user, Broadcast broadcast, JsonObject filter) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.EVENTS)
				.body(WebArmJsonRealization.makeEvents(user, broadcast, filter))
				.build();
	}

	/**
	 * The event passes through filterEvent with the last filter before makeEvent shapes it, so if
	 * either step throws, no message is built and the exception reaches the caller.
	 */
	public static String sendEvent(IEnvelope event, IUser user, JsonObject lastEventFilter) throws BlockedByFilterException, BroadcastNotFoundException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.UPDATE)
				.result(WebArmApiStrings.EVENT)
				.body(WebArmPrimitives.makeEvent(WebArmJsonRealization.filterEvent(event, user, lastEventFilter), user.getTimeZone()))
				.build();
	}

	public static String sendGroups(IUser user, Broadcast broadcast) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.GROUPS)
				.body(WebArmJsonRealization.makeGroups(user, broadcast))
				.build();
	}

	/**
	 * Add and update build the same group body with the user's time zone and differ only in their
	 * action.
	 */
	public static String sendGroupAdd(IGuardGroup group, IUser user) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.GROUP)
				.body(WebArmPrimitives.makeGroup(group, user.getTimeZone()))
				.build();
	}

	public static String sendGroupUpdate(IGuardGroup group, IUser user) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.UPDATE)
				.result(WebArmApiStrings.GROUP)
				.body(WebArmPrimitives.makeGroup(group, user.getTimeZone()))
				.build();
	}

	/**
	 * The body is only the group's ID.
	 */
	public static String sendGroupDelete(IGuardGroup group, IUser user) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.DELETE)
				.result(WebArmApiStrings.GROUP)
				.body(group.getId())
				.build();
	}

	public static String sendObjectImages(IGuardObject object) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.IMAGES)
				.body(WebArmJsonRealization.makeObjectImages(object))
				.build();
	}

	/**
	 * Unlike sendObjectImages, which uses WebArmJsonRealization, the plan comes from
	 * WebArmPrimitives.makeObjectPlan.
	 */
	public static String sendObjectPlan(IGuardObject object) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.PLAN)
				.body(WebArmPrimitives.makeObjectPlan(object))
				.build();
	}

	public static String sendUserConfig(IUser user) {
		// makeUserConfig may return null; in that case an empty JsonObject is sent, so the body is
		// always an object.
		JsonObject config = WebArmPrimitives.makeUserConfig(user);
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.USER_CONFIG)
				.body((config != null) ? config : new JsonObject())
				.build();
	}

	public static String sendReports(IUser user) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.REPORTS)
				.body(WebArmJsonRealization.makeReports(user))
				.build();
	}

	public static String sendReasons(IUser user) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.REASONS)
				.body(WebArmJsonRealization.makeReasons(user))
				.build();
	}

	/**
	 * Casts the fetched object to GuardObject, so the object behind the ID must be that class; an
	 * unknown ID throws ObjectNotFoundException.
	 */
	public static String sendGuardSchedule(long objectID) throws ObjectNotFoundException, WatchNotFoundException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.GUARD_SCHEDULE)
				.body(WebArmJsonRealization.makeGuardSchedule((GuardObject) GuardFactory.getInstance().getObject(objectID)))
				.build();
	}

	/**
	 * Fetches the object by ID the same way, but passes it to makeAccessKeys without casting.
	 */
	public static String sendAccessKeys(long objectID) throws ObjectNotFoundException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.ACCESS_KEYS)
				.body(WebArmJsonRealization.makeAccessKeys(GuardFactory.getInstance().getObject(objectID)))
				.build();
	}

	/**
	 * Both the map area and the filter go to makeMap, and the reply is tagged MAP_OBJECTS;
	 * TooManyClustersException from makeMap ends the call without a message.
	 */
	public static String sendMap(IUser user, Broadcast broadcast, JsonObject map, JsonObject filter) throws TooManyClustersException, SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.MAP_OBJECTS)
				.body(WebArmJsonRealization.makeMap(user, broadcast, map, filter))
				.build();
	}

	public static String sendSounds(IUser user) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.SOUNDS)
				.body(WebArmJsonRealization.makeSounds(user))
				.build();
	}

	public static String sendSoundAdd(ISound sound) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.SOUND)
				.body(WebArmPrimitives.makeSound(sound))
				.build();
	}

	/**
	 * Unlike the other deletes, the body is the sound's UUID as a string, not a numeric ID.
	 */
	public static String sendSoundDelete(ISound sound) throws SQLException {
		return WebArmJsonCreator
				.action(WebArmApiStrings.DELETE)
				.result(WebArmApiStrings.SOUND)
				.body(sound.getUuid().toString())
				.build();
	}

	/**
	 * The body is the server clock in epoch milliseconds, read when this method runs.
	 */
	public static String sendServerTime() {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.SERVER_TIME)
				.body(System.currentTimeMillis())
				.build();
	}

	/**
	 * The body is the boolean itself, under result INITIAL_DATA.
	 */
	public static String sendInitialData(boolean completed) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.INITIAL_DATA)
				.body(completed)
				.build();
	}

	/**
	 * The given JSON is used as the body directly, under KTS_STATUS rather than KTS_CHECK.
	 */
	public static String sendKtsCheckStatus(JsonObject jsonObject) {
		return WebArmJsonCreator
				.action(WebArmApiStrings.ADD)
				.result(WebArmApiStrings.KTS_STATUS)
				.body(jsonObject)
				.build();
	}

}
