/*
 * Maps one customer to and from API JSON and records which fields an edit changed. toJson writes
 * scalar fields and nests the legal address, postal address, passport and phone list through their
 * own DTOs. fromJson takes each present field that differs from the wrapped customer, sets it and
 * adds a field label to changes. Passport labels are merged one by one, each address adds at most
 * one label however many of its subfields changed, and phones are handled by APIHelper. The
 * wrapped customer is changed in place and returned.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import smpo.common.exceptions.RequestErrorException;
import smpo.common.interfaces.ICustomer;
import smpo.server.api.utils.APIHelper;

public class CustomerDTO {
    private final ICustomer customer;
    /**
     * Labels build up across fromJson calls; ContractDTO reads them after a single call.
     */
    private final List<String> changes = new ArrayList<>();

    public JsonObject toJson(){
        final JsonObject result = new JsonObject();
        result.addProperty("companyId", customer.getId());
        result.addProperty("typeId", customer.getTypeID());
        result.addProperty("inn", customer.getInn());
        result.addProperty("name", customer.getName());
        result.addProperty("fullName", customer.getFullName());
        result.addProperty("chiefName", customer.getChiefName());
        result.addProperty("accountantName", customer.getBuchName());
        result.add("address", (new AddressDTO(customer.getAddress())).toJson());
        result.add("postAddress", (new AddressDTO(customer.getPostAddress())).toJson());
        result.addProperty("timeZone", customer.getTimeZone());
        // The birthday is formatted without a null check, unlike the optional dates in
        // ContractDTO.
        result.addProperty("birthday", (new SimpleDateFormat("yyyy-MM-dd")).format(customer.getBirthday()));
        result.addProperty("kpp", customer.getKpp());
        result.addProperty("okpo", customer.getOkpo());
        result.addProperty("ogrn", customer.getOgrn());
        result.addProperty("bik", customer.getBik());
        result.addProperty("account", customer.getAccount());
        result.addProperty("remark", customer.getRemark());
        result.add("passport", (new PassportDTO(customer.getPassport())).toJson());
        JsonArray phones = new JsonArray();
        customer.getPhones().forEach(phone ->{
            phones.add((new PhoneDTO(phone)).toJson());
        });
        result.add("phones", phones);
        return result;
    }

    public ICustomer fromJson(JsonObject json) throws ParseException, RequestErrorException {
        // The id is overwritten whenever it is present and non-empty, with no change label.
        if (json.has("companyId") && !json.get("companyId").getAsString().isEmpty()) {
            customer.setId(json.get("companyId").getAsLong());
        }
        if (json.has("typeId") && !json.get("typeId").getAsString().isEmpty()) {
            if (customer.getTypeID() != json.get("typeId").getAsLong()) {
                customer.setTypeID(json.get("typeId").getAsLong());
                changes.add("Тип");
            }
        }
        // Most string fields compare the current value with the raw input, and only INN is trimmed
        // before storing, so an INN that differs only by spaces is still logged as changed.
        if (json.has("inn") && !customer.getInn().equals(json.get("inn").getAsString())) {
            customer.setInn(json.get("inn").getAsString().trim());
            changes.add("ИНН");
        }
        if (json.has("name") && !customer.getName().equals(json.get("name").getAsString())) {
            customer.setName(json.get("name").getAsString());
            changes.add("Краткое наименование");
        }
        if (json.has("fullName") && !customer.getFullName().equals(json.get("fullName").getAsString())) {
            customer.setFullName(json.get("fullName").getAsString());
            changes.add("Полное наименование");
        }
        if(json.has("chiefName") && !customer.getChiefName().equals(json.get("chiefName").getAsString())){
            customer.setChiefName(json.get("chiefName").getAsString());
            changes.add("ФИО Генерального директора");
        }
        if(json.has("accountantName") && !customer.getBuchName().equals(json.get("accountantName").getAsString())){
            customer.setBuchName(json.get("accountantName").getAsString());
            changes.add("ФИО Главного бухгалтера");
        }
        // A new formatter is made on each call; dates are compared as day strings, so the time of
        // day is ignored.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (json.has("birthday") && !json.get("birthday").getAsString().isEmpty()) {
            if (!dateFormat.format(customer.getBirthday()).equals(json.get("birthday").getAsString())) {
                customer.setBirthday(Timestamp.from(dateFormat.parse(json.get("birthday").getAsString()).toInstant()));
                changes.add("Дата рождения");
            }
        }
        if (json.has("kpp") && !customer.getKpp().equals(json.get("kpp").getAsString())) {
            customer.setKpp(json.get("kpp").getAsString());
            changes.add("КПП");
        }
        if (json.has("okpo") && !customer.getOkpo().equals(json.get("okpo").getAsString())) {
            customer.setOkpo(json.get("okpo").getAsString());
            changes.add("ОКПО");
        }
        if (json.has("ogrn") && !customer.getOgrn().equals(json.get("ogrn").getAsString())) {
            customer.setOgrn(json.get("ogrn").getAsString());
            changes.add("ОГРН");
        }
        if (json.has("bik") && !customer.getBik().equals(json.get("bik").getAsString())) {
            customer.setBik(json.get("bik").getAsString());
            changes.add("БИК");
        }
        if (json.has("account") && !customer.getAccount().equals(json.get("account").getAsString())) {
            customer.setAccount(json.get("account").getAsString());
            changes.add("Расчетный счет");
        }
        if (json.has("remark") && !customer.getRemark().equals(json.get("remark").getAsString())) {
            customer.setRemark(json.get("remark").getAsString());
            changes.add("Дополнительная информация");
        }
        if (json.has("timeZone") && !customer.getTimeZone().equals(json.get("timeZone").getAsString())) {
            customer.setTimeZone(json.get("timeZone").getAsString());
            changes.add("Часовой пояс");
        }
        // The passport is processed only when it is a JSON object, and each of its labels is
        // copied individually.
        if (json.has("passport") && json.get("passport").isJsonObject()) {
            PassportDTO passportDTO = new PassportDTO(customer.getPassport());
            passportDTO.fromJson(json.get("passport").getAsJsonObject());
            if (!passportDTO.getChanges().isEmpty()) {
                changes.addAll(passportDTO.getChanges());
            }
        }
        // An address change adds a single label for the whole address, whatever its subfields
        // were.
        if (json.has("address")) {
            final JsonObject addressObject = json.getAsJsonObject("address");
            AddressDTO addressDTO = new AddressDTO(customer.getAddress());
            addressDTO.fromJson(addressObject);
            if (!addressDTO.getChanges().isEmpty()) {
                changes.add("Юридический адрес");
            }
        }
        if (json.has("postAddress")) {
            final JsonObject postAddressObject = json.getAsJsonObject("postAddress");
            AddressDTO postAddressDto = new AddressDTO(customer.getPostAddress());
            postAddressDto.fromJson(postAddressObject);
            if (!postAddressDto.getChanges().isEmpty()) {
                changes.add("Фактический адрес");
            }
        }
        // Runs on every call, not only when a phones key is present; the helper receives the whole
        // JSON object.
        final List<String> phoneChanges = APIHelper.getChangesRelatedToPhones(customer.getPhones(), json, "customer");
        if (!phoneChanges.isEmpty()) {
            changes.addAll(phoneChanges);
        }
        // A watcher id of -1 adds this label on every call, whatever the JSON contains.
        if(customer.getWatcherId() == -1){
            changes.add("Охранная организация");
        }
        return customer;
    }

    public CustomerDTO(ICustomer customer){
        this.customer = customer;
    }

    /**
     * Returns the live list, which ContractDTO prefixes and stores in its customer change list.
     */
    public List<String> getChanges() {
        return changes;
    }
}
