/*
 * Maps passport details to JSON and back, exchanging the issue date as yyyy-MM-dd text. fromJson
 * compares each field present in the JSON with the current value, updates only those that differ,
 * and appends one label per changed field to changes.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import smpo.common.primitives.Passport;

public class PassportDTO {

    private final Passport passport;
    private final List<String> changes = new ArrayList<>();

    public JsonObject toJson() {
        JsonObject result = new JsonObject();

        result.addProperty("series", passport.getSeria());
        result.addProperty("number", passport.getNumber());
        result.addProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(passport.getDate()));
        result.addProperty("org", passport.getSource());

        return result;
    }

    /**
     * A malformed date throws ParseException to the caller. Because the date is handled first, no
     * other field has been updated when that happens.
     */
    public Passport fromJson(JsonObject json) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (json.has("date")) {
            if (!json.get("date").getAsString().isEmpty()) {
                // The comparison uses the formatted stored date, so any time of day is ignored.
                // For example, a stored value of 15:30 on some day matches that day's text, and no
                // change is recorded.
                if (!dateFormat.format(passport.getDate()).equals(json.get("date").getAsString())) {
                    // The parsed value is midnight of that day in the JVM default zone, converted
                    // through an Instant into a Timestamp.
                    passport.setDate(Timestamp.from(dateFormat.parse(json.get("date").getAsString()).toInstant()));
                    changes.add("Дата выдачи");
                }
            }
        }
        if (json.has("series")) {
            if (!passport.getSeria().equals(json.get("series").getAsString())) {
                passport.setSeria(json.get("series").getAsString());
                changes.add("Серия паспорта");
            }
        }
        if (json.has("number")) {
            if (!passport.getNumber().equals(json.get("number").getAsString())) {
                passport.setNumber(json.get("number").getAsString());
                changes.add("Номер паспорта");
            }
        }
        if (json.has("org")) {
            if (!passport.getSource().equals(json.get("org").getAsString())) {
                passport.setSource(json.get("org").getAsString());
                changes.add("Кем выдан");
            }
        }

        return passport;
    }

    public PassportDTO(Passport passport) {
        this.passport = passport;
    }

    public List<String> getChanges() {
        return changes;
    }
}
