/*
 * Scans the guard objects with graph control enabled and, at each object's local time, asks its
 * watch schedule which guard type should apply. When the schedule expects arming (Button, Full,
 * Day or Night) but the object is not guarded, AREA_DISARMED_OUT_OF_TIME is raised for each
 * disarmed section on a non-foreign device. When the schedule returns None but the object looks
 * armed, AREA_ARMED_OUT_OF_TIME is raised for each armed or partially armed section. The static
 * graphControlMarks map persists between check calls and throttles repeats: an alarm fires when
 * the scheduled type differs from the recorded one, or when the object's period has elapsed since
 * the last alarm.
 */
package smpo.server.toolbox.graphcontrol;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.enums.Event;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.GuardType;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.primitives.Envelope;

public class GraphControlChecker {
    private static final String LOG_NAME = "watchdog";
    // guard object id -> guard type and time of the last generated alarm
    private static final Map<Long, GraphControlBox> graphControlMarks = new ConcurrentHashMap<>();

    public static void check() {
        for (IGuardObject object : GuardFactory.getInstance().getObjectList()) {
            // Skipped objects keep any existing mark in the map unchanged.
            if (object.isDeleted() || object.isBlocked() || !object.isGraphControl()) {
                continue;
            }
            checkGraphControlledObject(object);
        }
    }

    private static void checkGraphControlledObject(IGuardObject object) {
        try {
            GuardType type = getObjectGuardType(object);
            long period = getPeriod(object);
            // Any other guard type, such as Unused, causes no action and leaves the mark
            // untouched.
            switch (type) {
                case Button:
                case Full:
                case Day:
                case Night:
                    handleDisarmedObject(object, type, period);
                    break;
                case None:
                    handleArmedObject(object, type, period);
                    break;
                default:
                    break;
            }
        } catch (WatchNotFoundException ex) {
            Log.log(LOG_NAME, "guardObject " + object.getId()).warn(ex, ex);
        }
    }

    private static void handleDisarmedObject(IGuardObject object, GuardType type, long period) {
        long objectID = object.getId();
        if (object.getGuardStatus() != GuardStatus.Guard) {
            // The default box is not stored in the map until updateObjectInfo runs. Its recorded
            // type is Unused, so an object's first violation always fires.
            GraphControlBox box = graphControlMarks.getOrDefault(objectID, new GraphControlBox());
            if (isTimeToGenerate(type, period, box)) {
                try {
                    Log.log(LOG_NAME,"graph-control").debug("Объект: "+object.getNumber()+", "+
                        "режим охраны "+type+", "+
                        "статус объекта "+object.getGuardStatus());
                    // Each section id is resolved to its section and its device; a missing one
                    // throws and ends the loop for this object.
                    for (long sid : (Set<Long>) (Set) object.getSectionList()) {
                        ISection s = GuardFactory.getInstance().getSection(sid);
                        IDevice dev = GuardFactory.getInstance().getDevice(s.getDeviceID());
                        if (!dev.isForeign() && !s.isStatusArmed() && !s.isStatusPartial()) {
                            generateEnvelope(objectID, dev, s, Event.AREA_DISARMED_OUT_OF_TIME);
                        }
                    }
                } catch (TableNotFoundException | ConvertNotFoundException | SQLException |
                        SectionNotFoundException | DeviceNotFoundException ex) {
                    // The mark is still updated below after a failure, so a failed alarm is not
                    // retried until the type changes or the period expires.
                    Log.log(LOG_NAME,"graph-control").warn(ex,ex);
                }
                updateObjectInfo(box, objectID, type);
            }
        } else {
            if (graphControlMarks.containsKey(objectID)) {
                // The object is in the expected state. If the schedule type has moved on, the mark
                // is reset to Unused. Example: an alarm is recorded under Day, the object is
                // correctly guarded under Night, and the mark is reset. A later Day violation then
                // fires at once instead of waiting for the period.
                replaceInfoWhenTypeWasChanged(objectID, type);
            }
        }
    }

    private static void handleArmedObject(IGuardObject object, GuardType type, long period) {
        long objectID = object.getId();
        // Every status other than these three, including Guard, counts as armed for this check.
        if (object.getGuardStatus() != GuardStatus.NotGuard &&
                object.getGuardStatus() != GuardStatus.NonApplicable &&
                object.getGuardStatus() != GuardStatus.Unknown) {
            GraphControlBox box = graphControlMarks.getOrDefault(objectID, new GraphControlBox());
            if (isTimeToGenerate(type, period, box)) {
                try {
                    Log.log(LOG_NAME,"graph-control").debug("Объект: "+object.getNumber()+", "+
                            "режим охраны "+type+", "+
                            "статус объекта "+object.getGuardStatus());
                    for (long sid : (Set<Long>) (Set) object.getSectionList()) {
                        ISection s = GuardFactory.getInstance().getSection(sid);
                        IDevice dev = GuardFactory.getInstance().getDevice(s.getDeviceID());
                        // Unlike the disarmed case, partially armed sections are reported here.
                        if (!dev.isForeign() && (s.isStatusArmed() || s.isStatusPartial())) {
                            generateEnvelope(objectID, dev, s, Event.AREA_ARMED_OUT_OF_TIME);
                        }
                    }
                } catch (TableNotFoundException | ConvertNotFoundException | SQLException |
                        SectionNotFoundException | DeviceNotFoundException ex) {
                    Log.log(LOG_NAME,"graph-control").warn(ex,ex);
                }
                updateObjectInfo(box, objectID, type);
            }
        } else {
            if (graphControlMarks.containsKey(objectID)) {
                replaceInfoWhenTypeWasChanged(objectID, type);
            }
        }
    }

    private static void replaceInfoWhenTypeWasChanged(long objectID, GuardType type) {
        GraphControlBox box = graphControlMarks.get(objectID);
        if (box != null && box.getAlarmGuardType() != type) {
            box.setAlarmGuardType(GuardType.Unused);
        }
    }

    private static GuardType getObjectGuardType(IGuardObject object) throws WatchNotFoundException {
        // The schedule is evaluated at the current time converted to the object's own time zone.
        return GuardFactory.getInstance()
                .getWatch(object.getWatchID())
                .check(object.getId(), AtomTime.localTime(TimeZone.getTimeZone(object.getTimeZone())));
    }

    private static long getPeriod(IGuardObject object) {
        try {
            IWatcher watcher = GuardFactory.getInstance().getWatcher(object.getWatcherId());
            // The watcher parameter is taken as minutes and converted to milliseconds, e.g. 15
            // becomes 900000.
            return ((int)watcher.getParam("graphControlGenerationTime")*60_000L);
        } catch (ParameterNotFoundException | WatcherNotFoundException ex) {
            Log.log(LOG_NAME,"graph-control").warn(ex,ex);
            // If the watcher or its parameter is missing, the configured value or its default is
            // returned without conversion.
            return Settings.getInstance().get("watchdog.graph.control.period", SettingsDefaults.WATCHDOG_GRAPH_CONTROL_PERIOD);
        }
    }

    private static boolean isTimeToGenerate(GuardType type, long period, GraphControlBox box) {
        GuardType lastType = box.getAlarmGuardType();
        long lastTime = box.getLastAlarmTime();
        // Example: recorded type Day at time 1000000 with a period of 900000. Another Day alarm
        // fires only once the current time exceeds 1900000. A period of zero or less suppresses
        // all repeats under the same type.
        return  // режим охраны сменился
                type != lastType ||
                // режим тот же, период задан и уже истёк
                type == lastType && period > 0 && (lastTime + period) < AtomTime.currentTime().getTime();
    }

    private static void updateObjectInfo(GraphControlBox box, long objectID, GuardType type) {
        box.setAlarmGuardType(type);
        box.setLastAlarmTime(AtomTime.currentTime().getTime());
        // The box is changed in place, so for an existing entry the put stores the same object
        // again.
        graphControlMarks.put(objectID, box);
    }

    private static void generateEnvelope(long objectID, IDevice dev, ISection s, Event event) throws TableNotFoundException, ConvertNotFoundException, SQLException {
        // Exceptions from building or handling the envelope propagate to the caller's catch block,
        // which stops the remaining sections.
        Envelope env = new Envelope(1, event.getCode());
        env.setGenerated(true);
        env.setObjectID(objectID);
        env.setDeviceID(dev.getId());
        env.setSection(s.getIndex());
        // The device's link status is copied into the event so that EventFactory sees it alongside
        // the object, device and section index.
        env.setLinkStatus(dev.getLinkStatus());
        EventFactory.getInstance().handle(env);
        Log.log(LOG_NAME,"graph-control").debug("Generated message: "+env.toString());
    }
}
