/*
 * Wraps one Address so it can be sent out and edited as JSON. toJson copies fourteen address
 * fields into a flat JsonObject. fromJson writes the fields that an incoming JsonObject carries
 * back onto the same Address. Each field that fromJson actually changes adds a Russian label to a
 * list that callers read through getChanges, so one instance both applies an update and reports
 * what it altered.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import smpo.common.enums.PlaceType;
import smpo.common.primitives.Address;

public class AddressDTO {
    private final Address address;
    /**
     * Only fromJson fills this list, and nothing ever clears it, so calling fromJson twice on one
     * instance keeps the labels from both calls; getChanges returns this same list, not a copy.
     */
    private final List<String> changes = new ArrayList<>();


    /**
     * Converting the address information to JSON
     *
     * - Прообразование информации по адресу в вид JSON
     * @return JsonObject
     */
    public JsonObject toJson(){
        // Values are read from the Address on every call, so the output reflects any edits
        // fromJson has already made.
        JsonObject result = new JsonObject();
        result.addProperty("country", address.getCountry());
        result.addProperty("region", address.getRegion());              // Район
        result.addProperty("province", address.getDistrict());          // Окрег/province/республика
        result.addProperty("city", address.getCity());
        result.addProperty("street", address.getStreet());
        result.addProperty("house", address.getHouse());
        result.addProperty("building", address.getBuilding());          // Строение
        result.addProperty("corpus", address.getCorpus());
        result.addProperty("doorway", address.getDoorway());
        result.addProperty("floor", address.getFloor());
        result.addProperty("placeType", address.getPlaceType());
        result.addProperty("flat", address.getFlat());
        result.addProperty("zip", address.getZip());
        result.addProperty("codeIntercom", address.getCodeIntercom());

        return result;
    }

    /**
     * Saving address information from JSON
     *
     * - Сохранение информации по адресу из JSON
     * @param json JsonObject
     * @return Address
     */
    public Address fromJson(JsonObject json){

        // A key that is absent leaves its field untouched, and a present value equal to the stored
        // string is skipped, so only real differences are written and labelled. For example, with
        // city "A" stored, {"city":"A"} changes nothing, while {"city":"B"} sets the city and
        // appends "Город". Labels are appended in the order these checks run, which is not the
        // order of toJson's keys.
        if(json.has("country") && !address.getCountry().equals(json.get("country").getAsString())) {
            address.setCountry(json.get("country").getAsString());
            changes.add("Страна");
        }
        if(json.has("city") && !address.getCity().equals(json.get("city").getAsString())) {
            address.setCity(json.get("city").getAsString());
            changes.add("Город");
        }
        if(json.has("street") && !address.getStreet().equals(json.get("street").getAsString())) {
            address.setStreet(json.get("street").getAsString());
            changes.add("Улица");
        }
        if(json.has("house") && !address.getHouse().equals(json.get("house").getAsString())) {
            address.setHouse(json.get("house").getAsString());
            changes.add("Дом");
        }
        if(json.has("building") && !address.getBuilding().equals(json.get("building").getAsString())) {
            address.setBuilding(json.get("building").getAsString());
            changes.add("Строение");
        }
        if(json.has("corpus") && !address.getCorpus().equals(json.get("corpus").getAsString())) {
            address.setCorpus(json.get("corpus").getAsString());
            changes.add("Корпус");
        }
        if(json.has("floor") && !address.getFloor().equals(json.get("floor").getAsString())) {
            address.setFloor(json.get("floor").getAsString());
            changes.add("Этаж");
        }
        if(json.has("doorway") && !address.getDoorway().equals(json.get("doorway").getAsString())) {
            address.setDoorway(json.get("doorway").getAsString());
            changes.add("Подъезд");
        }
        if(json.has("flat") && !address.getFlat().equals(json.get("flat").getAsString())) {
            address.setFlat(json.get("flat").getAsString());
            changes.add("Квартира");
        }
        if(json.has("zip") && !address.getZip().equals(json.get("zip").getAsString())) {
            address.setZip(json.get("zip").getAsString());
            changes.add("Индекс");
        }
        if(json.has("codeIntercom") && !address.getCodeIntercom().equals(json.get("codeIntercom").getAsString())) {
            address.setCodeIntercom(json.get("codeIntercom").getAsString());
            changes.add("Код домофона");
        }

        if(json.has("region") && !address.getRegion().equals(json.get("region").getAsString())) {
            address.setRegion(json.get("region").getAsString());
            changes.add("Район");
        }
        // The incoming "province" key maps to the district field, mirroring toJson, and is
        // labelled "Область".
        if(json.has("province") && !address.getDistrict().equals(json.get("province").getAsString())) {
            address.setDistrict(json.get("province").getAsString());
            changes.add("Область");
        }
        // The name returned by the PlaceType lookup is both what gets compared and what is stored.
        if(json.has("placeType")) {
            // Two different input strings that resolve to the same PlaceType yield the same name,
            // so either counts as unchanged when that name is already stored.
            PlaceType placeType = PlaceType.getPlaceType(json.get("placeType").getAsString());
            if(!address.getPlaceType().equals(placeType.getName())) {
                address.setPlaceType(placeType.getName());
                changes.add("Тип помещения");
            }
        }

        // Returns the same Address instance that was given to the constructor, modified in place
        // rather than copied.
        return address;
    }

    /**
     * The Address is held by reference and both toJson and fromJson work on it directly, so the
     * caller's object sees every change.
     */
    public AddressDTO(Address address) {
        this.address = address;
    }

    public List<String> getChanges() {
        return changes;
    }
}
