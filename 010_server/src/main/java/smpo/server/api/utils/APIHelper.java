package smpo.server.api.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.api.Session;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.kros.PhoneDTO;
import smpo.server.data.ObjectCondition;
import smpo.server.factory.GuardFactory;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.primitives.CustomerPhone;
import smpo.server.primitives.DevicePhone;
import smpo.server.primitives.ObjectPhone;
import smpo.server.primitives.ResponsiblePhone;
import smpo.server.toolbox.HttpHelper;

/**
 * Helpers shared by the REST API services and DTOs.
 */
public class APIHelper {

    /** The id that follows the collection name ("contracts/12" gives 12, "contracts/-1" gives -1), or null. */
    public static Long calcId(List<String> path) {
        if (path.size() > 1) {
            try {
                return Long.valueOf(path.get(1));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    /** The condition shown for an alarm status: Alarm is condition 2, anything else has none (-1). */
    public static ObjectCondition calcCondition(AlarmStatus status) {
        return status == AlarmStatus.Alarm ? condition(2L) : noCondition();
    }

    /** The condition shown for a fault status: Fault is condition 6, anything else has none (-1). */
    public static ObjectCondition calcCondition(FaultStatus status) {
        return status == FaultStatus.Fault ? condition(6L) : noCondition();
    }

    /** The condition shown for a guard status: armed 4, partly armed 11, disarmed 5, otherwise none (-1). */
    public static ObjectCondition calcCondition(GuardStatus status) {
        switch (status) {
            case Guard:
                return condition(4L);
            case Partial:
                return condition(11L);
            case NotGuard:
                return condition(5L);
            default:
                return noCondition();
        }
    }

    /** The callers change the text and image of the result, so a copy of the cached condition is given. */
    private static ObjectCondition condition(long id) {
        ObjectCondition c = (ObjectCondition) GuardFactory.getInstance().getObjectCondition(id).clone();
        c.setId(id);
        return c;
    }

    private static ObjectCondition noCondition() {
        ObjectCondition c = new ObjectCondition("-");
        c.setId(-1);
        return c;
    }

    /** Beginning of the log line about a refused request; the caller appends what was refused. */
    public static String getWarningText(IUser user) {
        return "У пользователя " + user.getLogin() + " (" + user.getId() + ") нет прав ";
    }

    public static void returnIdToWeb(HttpServletResponse resp, long id, String key) {
        JsonObject result = new JsonObject();
        result.addProperty(key, id);
        HttpHelper.sendJsonWithReadyData(resp, result.toString());
    }

    /**
     * Applies the "phones" array of the request to the phones of a card. An element whose phoneId is
     * the id of a present phone changes that phone; any other element adds a new phone of the card's
     * kind ("device", "object", "responsible" or "customer"); present phones that the array leaves out
     * are removed. Without a "phones" array the list stays as it is.
     */
    public static List<String> getChangesRelatedToPhones(List<IPhone> phones, JsonObject json, String kind) {
        List<String> changes = new ArrayList<>();
        if (!json.has("phones") || !json.get("phones").isJsonArray()) {
            return changes;
        }
        List<IPhone> newPhones = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("phones")) {
            JsonObject phoneObject = element.getAsJsonObject();
            IPhone found = null;
            if (phoneObject.has("phoneId") && phoneObject.get("phoneId").getAsString().matches("\\d+")) {
                long phoneId = phoneObject.get("phoneId").getAsLong();
                for (IPhone phone : phones) {
                    if (phone.getPhoneId() == phoneId) {
                        found = phone;
                        break;
                    }
                }
            }
            if (found != null) {
                PhoneDTO phoneDTO = new PhoneDTO(found);
                phoneDTO.fromJson(phoneObject);
                if (!phoneDTO.getChanges().isEmpty()) {
                    changes.add("Телефон " + found.getPhone() + ": " + phoneDTO.getChanges());
                }
                newPhones.add(found);
            } else {
                IPhone phone = new PhoneDTO(createPhone(kind)).fromJson(phoneObject);
                if (!phone.getPhone().trim().isEmpty()) {
                    newPhones.add(phone);
                    changes.add("Добавлен телефон " + phone.getPhone());
                }
            }
        }
        for (IPhone phone : phones) {
            if (newPhones.stream().noneMatch(p -> p == phone)) {
                changes.add("Удалён телефон " + phone.getPhone());
            }
        }
        phones.clear();
        phones.addAll(newPhones);
        return changes;
    }

    private static IPhone createPhone(String kind) {
        switch (kind) {
            case "device":
                return new DevicePhone();
            case "object":
                return new ObjectPhone();
            case "customer":
                return new CustomerPhone();
            default:
                return new ResponsiblePhone();
        }
    }

    /**
     * Applies the "objects" array of the request to the object ids of a contract or responsible.
     * Without an "objects" array the set stays as it is.
     */
    public static List<String> getChangesRelatedToObjects(JsonObject json, Set<Long> objects, String kind) {
        List<String> changes = new ArrayList<>();
        if (!json.has("objects") || !json.get("objects").isJsonArray()) {
            return changes;
        }
        Set<Long> newObjects = getObjectIds(json);
        for (Long id : objects) {
            if (!newObjects.contains(id)) {
                changes.add("Удалён объект " + id);
            }
        }
        for (Long id : newObjects) {
            if (!objects.contains(id)) {
                changes.add("Добавлен объект " + id);
            }
        }
        if (!changes.isEmpty()) {
            objects.clear();
            objects.addAll(newObjects);
        }
        return changes;
    }

    /**
     * The object ids of the request's "objects" array: plain ids, or list items {objectId, checked}
     * of which the unchecked ones are left out.
     */
    public static Set<Long> getObjectIds(JsonObject json) {
        Set<Long> ids = new HashSet<>();
        if (json.has("objects") && json.get("objects").isJsonArray()) {
            JsonArray array = json.getAsJsonArray("objects");
            for (JsonElement element : array) {
                if (element.isJsonPrimitive()) {
                    ids.add(element.getAsLong());
                } else if (element.isJsonObject()) {
                    JsonObject o = element.getAsJsonObject();
                    if (o.has("objectId") && !(o.has("checked") && !o.get("checked").getAsBoolean())) {
                        ids.add(o.get("objectId").getAsLong());
                    }
                }
            }
        }
        return ids;
    }

    /** Sends the changed object lists to the personal-cabinet sessions of these responsibles. */
    public static void sendUpdatesToWeb(List<IResponsible> responsibles) {
        for (IResponsible responsible : new ArrayList<>(responsibles)) {
            sendResponsibleUpdates(responsible);
        }
    }

    public static void sendResponsibleUpdates(IResponsible responsible) {
        Map<Session, IResponsible> sessionUsers = WebSocketFactory.getInstance().getSessionUsers();
        for (Map.Entry<Session, IResponsible> entry : sessionUsers.entrySet()) {
            if (entry.getValue().getId() == responsible.getId()) {
                entry.setValue(responsible);
                try {
                    entry.getKey().getRemote().sendStringByFuture(HttpHelper.sendObjects(responsible, ""));
                } catch (Exception ex) {
                    Log.log("rc-ServletKrosV1", "sendResponsibleUpdates " + responsible.getId()).error(ex, ex);
                }
            }
        }
    }
}
