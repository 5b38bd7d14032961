package smpo.common.google.geocoder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import smpo.common.exceptions.ResponseErrorException;
import smpo.common.primitives.Location;

/**
 * The first match of a geocoder reply. This reads the reply form
 * {"results":[{"location":{"lat":…,"lng":…},"timeZone":"+03:00"}]};
 * GeocoderResultV1 reads the current one.
 */
public class GeocoderResult {

  protected final JsonObject json;
  protected Location location = null;
  protected String timeZone = null;

  /** Throws when the reply holds no match. */
  public GeocoderResult(JsonObject json) throws ResponseErrorException {
    this.json = json;
    parse();
  }

  protected void parse() throws ResponseErrorException {
    JsonObject first = first(json, "results");
    JsonObject loc = first.getAsJsonObject("location");
    location = new Location(loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble());
    if (first.has("timeZone")) {
      timeZone = "UTC" + first.get("timeZone").getAsString();
    }
  }

  protected static JsonObject first(JsonObject json, String list) throws ResponseErrorException {
    if (json == null || !json.has(list) || !json.get(list).isJsonArray()) {
      throw new ResponseErrorException("нет списка " + list);
    }
    JsonArray a = json.getAsJsonArray(list);
    if (a.isEmpty()) {
      throw new ResponseErrorException("Адрес не найден");
    }
    return a.get(0).getAsJsonObject();
  }

  public Location getLocation() {
    return location;
  }

  /** The zone as "UTC+hh:mm", or null when the reply has none. */
  public String getTimeZone() {
    return timeZone;
  }
}
