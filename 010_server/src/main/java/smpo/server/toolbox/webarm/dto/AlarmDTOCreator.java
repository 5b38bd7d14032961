/*
 * Builds, step by step, the JSON object a web client gets for one alarm. makeJson() adds the
 * alarm's ids, its times in the user's time zone, its status flags and its linked groups.
 * addHistory() or addZeroHistory() sets historyAmount, and addSource() adds the distinct section
 * and sensor ids found in the alarm's history. Each step returns this and writes into the same
 * result, which get() returns. Lookup failures are logged and leave the affected array empty or
 * partial rather than failing the whole object.
 */
package smpo.server.toolbox.webarm.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import smpo.common.enums.HistoryType;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IHistory;
import smpo.common.toolbox.Log;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.History;
import smpo.server.primitives.User;
import smpo.server.toolbox.webarm.WebArmHelper;

public class AlarmDTOCreator {

    /**
     * Shared by all builder steps; calling a step twice overwrites the properties it set.
     */
    private final JsonObject result;
    private final IAlarm alarm;
    private final User user;


    public AlarmDTOCreator makeJson() {
        result.addProperty("alarmID", alarm.getId());
        result.addProperty("userID", alarm.getUserID());
        result.addProperty("objectID", alarm.getObjectID());
        result.addProperty("description", alarm.getDescription());
        result.addProperty("shortDescription", makeShortDescription());
        result.addProperty("time", WebArmHelper.makeTime(user.getTimeZone(), alarm.getTime()));
        result.addProperty("lastUpdate", WebArmHelper.makeTime(user.getTimeZone(), alarm.getLastAlarming()));
        // When WebArmHelper.isDo is true for the user, accepted also needs the alarm to have been
        // sent to DO; otherwise DPU acceptance alone counts.
        result.addProperty("accepted", !WebArmHelper.isDo(user) ? alarm.isStatusAcceptedDPU()
                : alarm.isStatusAcceptedDPU() && alarm.isSentToDO());
        result.addProperty("acceptedGZ", alarm.isStatusAccepted());
        result.addProperty("movingGZ", alarm.isStatusMove());
        result.addProperty("arrivedGZ", alarm.isStatusArrive());
        result.addProperty("sentToDO", alarm.isSentToDO());
        result.addProperty("rejectedDO", alarm.isWithdrawed());
        result.addProperty("sendingToDO", alarm.isSendingToDO());
        result.addProperty("channelFail", alarm.isChannelFail());
        result.addProperty("reservePower", alarm.isReservePower());

        JsonArray groups = new JsonArray();
        // A failed group lookup is logged and a groups array is still added, possibly empty.
        try {
            alarm.getLinkedGroups().forEach(groupID -> groups.add(new JsonPrimitive(groupID)));
        } catch (ObjectNotFoundException ex) {
            Log.log("rc-WebArm", "makeAlarm").error(ex, ex);
        }
        result.add("groups", groups);

        return this;
    }

    public AlarmDTOCreator addHistory() throws SQLException {
        result.addProperty("historyAmount", History.getAmount(alarm));
        return this;
    }

    public AlarmDTOCreator addZeroHistory() throws SQLException {
        // Constant 0 for callers that skip counting the history.
        result.addProperty("historyAmount",0);
        return this;
    }

    public AlarmDTOCreator addSource(){

        JsonArray sectionArray = new JsonArray();
        JsonArray sensorArray = new JsonArray();

        // Sets drop repeats, so several history entries from the same section yield one id.
        Set<Long> sectionIds = new HashSet<>();
        Set<Long> sensorIds = new HashSet<>();

        try{
            for (IHistory history : findHistorylist()) {

                IEnvelope historyReason = history.getReasonEnvelope();

                getSectionId(historyReason).ifPresent(sectionIds::add);
                getSensorId(historyReason).ifPresent(sensorIds::add);
            }
        } catch (Exception ex){
            Log.log("rc-WebArm", "makeAlarmSource").error(ex, ex);
        }

        sectionIds.forEach(sectionId -> sectionArray.add(sectionId));
        sensorIds.forEach(sensorId -> sensorArray.add(sensorId));

        result.add("sections", sectionArray);
        result.add("sensors", sensorArray);

        return this;
    }

    private List<IHistory> findHistorylist(){
        return alarm.getHistory().stream()
                .filter(history -> {
                    return  history.getType() == HistoryType.Alarm &&
                            history.getReasonEnvelope() != null;
                        })
                .collect(Collectors.toList());
    }

    private Optional<Long> getSectionId(IEnvelope reason){
        try{

            long deviceID = reason.getDeviceID();
            int sectionIndex = reason.getSection();

            // -1 marks a missing device or section index in the envelope; in that case no id is
            // returned.
            if (deviceID != -1 && sectionIndex != -1) {
                IDevice device = GuardFactory.getInstance().getDevice(deviceID);
                return Optional.of(device.getSectionByIndex(sectionIndex).getId());
            }

        } catch (DeviceNotFoundException | SectionNotFoundException | NullPointerException ex){
            Log.log("rc-WebArm", "makeAlarmSource").error(ex, ex);
        }

        return Optional.empty();
    }

    private Optional<Long> getSensorId(IEnvelope reason){
        try{

            long deviceID = reason.getDeviceID();
            int sensorIndex = reason.getSensor();

            // Same scheme as getSectionId, using the sensor index instead.
            if (deviceID != -1 && sensorIndex != -1) {
                IDevice device = GuardFactory.getInstance().getDevice(deviceID);
                return Optional.of(device.getSensorByIndex(sensorIndex).getId());
            }

        } catch (DeviceNotFoundException | SensorNotFoundException | NullPointerException ex){
            Log.log("rc-WebArm", "makeAlarmSource").error(ex, ex);
        }

        return Optional.empty();
    }

    private String makeShortDescription(){
        IEnvelope envelope = alarm.getReasonEnvelope();
        // With a reason envelope this gives the key without the device number, a space, then the
        // formatted message; without one it gives the full description.
        return envelope != null ? envelope.getKeyWithoutDeviceNumber() + ' ' +  envelope.getFormattedMessage() : alarm.getDescription();
    }

    public JsonObject get() {
        return result;
    }

    /**
     * The result starts empty, and nothing is added until a builder step runs.
     */
    public AlarmDTOCreator(IAlarm alarm, User user) {
        this.result = new JsonObject();
        this.alarm = alarm;
        this.user = user;
    }


}
