/*
 * Converts a responsible person record to and from Gson JSON for the API and records which fields
 * a request changed. toJson reads the wrapped IResponsible and resolves its contract, object and
 * device IDs through GuardFactory. Nested parts go through AddressDTO, PhoneDTO and PassKeyDTO.
 * fromJson follows the opposite path. It writes each incoming value straight into the wrapped
 * record, but only when the value is present and differs from the current one. For every field it
 * updates, it appends a label to the changes list, which the caller reads through getChanges.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import smpo.common.enums.UserAccess;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.api.utils.APIHelper;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.PassKey;

public class ResponsibleDTO {

    /**
     * The record that fromJson mutates in place; fromJson returns this same instance.
     */
    private final IResponsible responsible;
    /**
     * Labels appended by fromJson and refreshPassKey; nothing clears the list, so calling fromJson
     * twice on one DTO accumulates both sets of labels.
     */
    private final List<String> changes = new ArrayList<>();


    /**
     * The user argument sets only isUserCollector, which comes from the caller's COLLECTOR_MODE
     * permission and not from the responsible.
     */
    public JsonObject toJson(IUser user) {
        var result = new JsonObject();
        result.addProperty("responsibleId", responsible.getId());
        result.addProperty("fullTitle", getFullTitle(responsible));
        result.addProperty("title", responsible.getTitle());
        result.addProperty("lastName", responsible.getLastName());
        result.addProperty("name", responsible.getName());
        result.addProperty("surname", responsible.getSurname());
        result.add("address", new AddressDTO(responsible.getAddress()).toJson());

        var phones = new JsonArray();
        responsible.getPhones().forEach(phone -> phones.add(new PhoneDTO(phone).toJson()));
        result.add("phones", phones);

        // Contracts or objects that GuardFactory cannot find are logged and skipped, so these
        // arrays can be shorter than the responsible's ID lists.
        result.add("contracts", makeContractsList());
        result.add("objects", makeObjectsList());

        var passKeys = new JsonArray();
        responsible.getPassKeys().forEach(key -> passKeys.add(new PassKeyDTO(key).toJson()));
        result.add("passKeys", passKeys);

        result.addProperty("login", responsible.getLogin());
        result.addProperty("accessCustomerAccount", responsible.isAccessCustomeraccount());
        result.addProperty("tableId", responsible.getTableID());
        result.addProperty("disabledControl", responsible.isDisabledControl());
        result.addProperty("accessSMS", responsible.isAccessSMS());
        result.addProperty("smsTableId", responsible.getSmsTableID());

        result.addProperty("umkaKey", responsible.getUmkaKey());
        result.addProperty("writeTrack", responsible.isWriteTrack());
        result.addProperty("isUserCollector", user.isPermitted(UserAccess.COLLECTOR_MODE.getNumber()));
        result.addProperty("collector", responsible.isCollector());

        // Each access flag is read once, so the boolean property and the device string built from
        // it agree.
        var hasUmka = responsible.isAccessUmka();
        var hasAB = responsible.isAccessAlarmbutton();
        result.addProperty("accessAlarmButton", hasAB);
        result.addProperty("accessUmka", hasUmka);
        result.addProperty("alarmButton", makeAlarmButton(hasAB));
        result.addProperty("umka", makeUmka(hasUmka));

        return result;
    }

    /**
     * Every scalar field uses the same rule: a key that is absent leaves the value untouched, and
     * a key whose value equals the current one records no label.
     */
    public IResponsible fromJson(JsonObject json) throws RequestErrorException {
        if (json.has("title") && !responsible.getTitle().equals(json.get("title").getAsString())) {
            responsible.setTitle(json.get("title").getAsString());
            changes.add("Наименование");
        }

        if (json.has("lastName") && !responsible.getLastName().equals(json.get("lastName").getAsString())) {
            responsible.setLastName(json.get("lastName").getAsString());
            changes.add("Фамилия");
        }

        if (json.has("name") && !responsible.getName().equals(json.get("name").getAsString())) {
            responsible.setName(json.get("name").getAsString());
            changes.add("Имя");
        }

        if (json.has("surname") && !responsible.getSurname().equals(json.get("surname").getAsString())) {
            responsible.setSurname(json.get("surname").getAsString());
            changes.add("Отчество");
        }

        // An empty login is ignored, so a request cannot blank the login.
        if (json.has("login") && !json.get("login").getAsString().isEmpty()
                && !responsible.getLogin().equals(json.get("login").getAsString())) {
            responsible.setLogin(json.get("login").getAsString());
            changes.add("Логин");
        }

        // The password is compared and stored as an MD5 hash. Resending the current password gives
        // the same hash, so no label is recorded. An empty value keeps the old password.
        if (json.has("newPassword") && !json.get("newPassword").getAsString().isEmpty()
                && !responsible.getMd5Password().equals(Toolbox.getMD5(json.get("newPassword").getAsString()))) {
            responsible.setMd5Password(Toolbox.getMD5(json.get("newPassword").getAsString()));
            changes.add("Пароль");
        }

        if (json.has("accessCustomerAccount") && responsible.isAccessCustomeraccount() != json
                .get("accessCustomerAccount").getAsBoolean()) {
            responsible.setAccessCustomeraccount(json.get("accessCustomerAccount").getAsBoolean());
            changes.add("Доступ к ЛК");
        }

        // This step depends on the accessCustomerAccount step above running first. A request that
        // turns access on and sends tableId together applies both. While access is off, tableId is
        // ignored.
        if (responsible.isAccessCustomeraccount() && json.has("tableId")
                && responsible.getTableID() != json.get("tableId").getAsLong()) {
            responsible.setTableID(json.get("tableId").getAsLong());
            changes.add("Фильтр для ЛК");
        }

        if (json.has("disabledControl") && responsible.isDisabledControl() != json
                .get("disabledControl").getAsBoolean()) {
            responsible.setDisabledControl(json.get("disabledControl").getAsBoolean());
            changes.add("Статус Запрета управления объектом");
        }

        if (json.has("accessSMS") && responsible.isAccessSMS() != json.get("accessSMS").getAsBoolean()) {
            responsible.setAccessSMS(json.get("accessSMS").getAsBoolean());
            changes.add("Доступ к СМС оповещениям");
        }

        // smsTableId is applied only while SMS access is on after the preceding step, the same
        // ordering as tableId.
        if (responsible.isAccessSMS() && json.has("smsTableId")
                && responsible.getSmsTableID() != json.get("smsTableId").getAsLong()) {
            responsible.setSmsTableID(json.get("smsTableId").getAsLong());
            changes.add("Фильтр для СМС оповещения");
        }

        if (json.has("accessAlarmButton") && responsible.isAccessAlarmbutton() != json
                .get("accessAlarmButton").getAsBoolean()) {
            responsible.setAccessAlarmbutton(json.get("accessAlarmButton").getAsBoolean());
            changes.add("Доступ к ТК");
        }

        if (json.has("accessUmka") && responsible.isAccessUmka() != json.get("accessUmka").getAsBoolean()) {
            responsible.setAccessUmka(json.get("accessUmka").getAsBoolean());
            changes.add("Доступ к Умке");
        }

        // umkaKey is applied only while Umka access is on after the accessUmka step.
        if (responsible.isAccessUmka() && json.has("umkaKey")
                && !responsible.getUmkaKey().equals(json.get("umkaKey").getAsString())) {
            responsible.setUmkaKey(json.get("umkaKey").getAsString());
            changes.add("Идентификатор мобильного устройства Умка");
        }

        if (json.has("writeTrack") && responsible.isWriteTrack() != json.get("writeTrack").getAsBoolean()) {
            responsible.setWriteTrack(json.get("writeTrack").getAsBoolean());
            changes.add("Статус записи трека");
        }

        if (json.has("collector") && responsible.isCollector() != json.get("collector").getAsBoolean()) {
            responsible.setCollector(json.get("collector").getAsBoolean());
            changes.add("Статус Инкассатора");
        }

        // AddressDTO writes into the address object returned by getAddress. However many address
        // fields change, only a single label is recorded.
        if (json.has("address")) {
            var addressObject = json.getAsJsonObject("address");
            var addressDTO = new AddressDTO(responsible.getAddress());
            addressDTO.fromJson(addressObject);

            if (!addressDTO.getChanges().isEmpty()) {
                changes.add("Адрес");
            }

        }

        // All object changes are collapsed into one entry through toString, while phone changes
        // are added as separate entries.
        var objectsChanges = APIHelper.getChangesRelatedToObjects(json, responsible.getObjects(), "responsible");
        if (!objectsChanges.isEmpty()) {
            changes.add(objectsChanges.toString());
        }

        var phoneChanges = APIHelper.getChangesRelatedToPhones(responsible.getPhones(), json, "responsible");
        if (!phoneChanges.isEmpty()) {
            changes.addAll(phoneChanges);
        }

        // Pass keys are handled last and replace the contents of the key list.
        refreshPassKey(json);

        return responsible;
    }

    /**
     * Builds the responsible's toString followed by a parenthesised list of "deviceNumber:key"
     * pairs. For example, keys 7 and 9 on devices numbered 12 and 15 give "<name> (12:7, 15:9)".
     * Keys whose device cannot be found are silently left out. When no key resolves, the
     * parentheses are omitted. ResponsibleShortDTO also uses this method.
     */
    public static String getFullTitle(IResponsible responsible) {
        var ks = new StringJoiner(", ");
        responsible.getPassKeys().forEach(k -> {
            try {
                ks.add(GuardFactory.getInstance().getDevice(k.getDeviceID()).getNumber() + ":" + k.getKey());
            } catch (DeviceNotFoundException ignore) {
            }
        });
        var title = new StringJoiner(" ");
        title.add(responsible.toString());
        if (ks.length() > 0)
            title.add("(" + ks.toString() + ")");
        return title.toString();
    }

    /**
     * Builds the new key set from the request's passKeys array. An entry with a numeric keyId
     * updates the existing key that has that id. An entry with a non-numeric keyId creates a new
     * key. Entries with no keyId, or with a numeric keyId that matches no existing key, are
     * dropped. Keys absent from the result are removed, so a request without a passKeys array
     * clears every key.
     */
    private void refreshPassKey(JsonObject json) throws RequestErrorException {
        List<String> passKeyChanges = new ArrayList<>();
        // The final list takes the HashSet's iteration order, not the request's order.
        Set<IPassKey> newPassKeys = new HashSet<>();
        List<IPassKey> oldPassKeys = responsible.getPassKeys();

        if (json.has("passKeys") && json.get("passKeys").isJsonArray()) {
            for (var element : json.getAsJsonArray("passKeys")) {
                var passKeyObject = element.getAsJsonObject();
                if (passKeyObject.has("keyId")) {
                    // Only all-digit strings count as existing ids; for example "" or "new"
                    // creates a new key.
                    if (passKeyObject.get("keyId").getAsString().matches("\\d+")) {
                        for (var passKey : oldPassKeys) {
                            if (passKey.getId() == passKeyObject.get("keyId").getAsLong()) {

                                var passKeyDTO = new PassKeyDTO(passKey);
                                var passKeyChanged = passKeyDTO.fromJson(passKeyObject);

                                newPassKeys.add(passKeyChanged);

                                if (!passKeyDTO.getChanges().isEmpty())
                                    passKeyChanges.add("Параметры ключа в приборе " + passKeyChanged.getKey() + ": " + passKeyDTO.getChanges().toString());

                                // The search stops at the first existing key with a matching id.
                                break;
                            }
                        }
                    } else {
                        IPassKey newPassKey = new PassKeyDTO(new PassKey()).fromJson(passKeyObject);
                        newPassKeys.add(newPassKey);
                        passKeyChanges.add("Добавлен ключ " + newPassKey.getKey());
                    }
                }
            }
        }

        // The count label is added on top of the added/removed labels whenever the sizes differ.
        if (oldPassKeys.size() != newPassKeys.size())
            passKeyChanges.add("Количество ключей");

        // Removal is detected by id: any old key whose id is missing from the new set is reported
        // as removed.
        for (var oldPassKey : oldPassKeys) {
            var isFound = false;
            for (var newPassKey : newPassKeys) {
                if (newPassKey.getId() == oldPassKey.getId()) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound)
                passKeyChanges.add("Удалён ключ " + oldPassKey.getKey());
        }

        if (!passKeyChanges.isEmpty())
            changes.addAll(passKeyChanges);

        // The list returned by getPassKeys is modified in place instead of being passed to a
        // setter.
        oldPassKeys.clear();
        oldPassKeys.addAll(newPassKeys);
    }

    /**
     * Each object is resolved through GuardFactory and rendered with checked set to false; objects
     * that cannot be found are logged and skipped.
     */
    private JsonArray makeObjectsList() {
        var json = new JsonArray();
        responsible.getObjects().forEach(id -> {
            try {
                GuardObject obj = (GuardObject) GuardFactory.getInstance().getObject(id);
                boolean checked = false;
                json.add(new ObjectShortDTO(obj).toJson(checked));
            } catch (ObjectNotFoundException ex) {
                Log.log("rc-ServletKrosV1", "makeObjectsList: object not found " + id).error(ex, ex);
            }
        });
        return json;
    }

    private JsonArray makeContractsList() {
        var json = new JsonArray();
        responsible.getContracts().forEach(id -> {
            try {
                var contract = GuardFactory.getInstance().getContract(id);
                json.add(new ContractShortDto(contract).toJson());
            } catch (ContractNotFoundException ex) {
                Log.log("rc-ServletKrosV1", "makeContractsList: contract not found " + id).error(ex, ex);
            }
        });
        return json;
    }

    private String makeAlarmButton(boolean has) {
        return makeDevice(has, responsible.getAlarmButtonID());
    }

    private String makeUmka(boolean has) {
        return makeDevice(has, responsible.getUmkaID());
    }

    /**
     * -1 is treated as "no device assigned". The result is the device number when the access flag
     * is set and the id resolves. Otherwise it is an empty string, and a failed lookup is also
     * logged.
     */
    private String makeDevice(boolean has, long deviceID) {
        if (has && deviceID != -1)
            try {
                var device = GuardFactory.getInstance().getDevice(deviceID);
                var builder = new StringJoiner(" ");
                builder.add(device.getNumber());
                return builder.toString();
            } catch (DeviceNotFoundException ex) {
                Log.log("rc-ServletKrosV1", "alarm button").error(ex, ex);
            }
        return "";

    }

    public ResponsibleDTO(IResponsible responsible) {
        this.responsible = responsible;
    }

    public List<String> getChanges() {
        return changes;
    }
}
