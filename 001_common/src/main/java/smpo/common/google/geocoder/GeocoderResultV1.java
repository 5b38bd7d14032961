/*
 * Reads the current geocoder reply layout: the base constructor calls this overridden parse, which
 * takes the first entry of items, its position, and the UTC offset when present.
 */
package smpo.common.google.geocoder;

import com.google.gson.JsonObject;

import smpo.common.exceptions.ResponseErrorException;
import smpo.common.primitives.Location;

/**
 * The first match of a reply of the current geocoder API:
 * {"items":[{"title":…,"position":{"lat":…,"lng":…},"timeZone":{"name":…,"utcOffset":"+03:00"}}]}.
 */
public class GeocoderResultV1 extends GeocoderResult {

  /**
   * parse runs inside super(json), before this constructor's body, so any field initialised in
   * this class would not be set yet during parsing.
   */
  public GeocoderResultV1(JsonObject json) throws ResponseErrorException {
    super(json);
  }

  @Override
  protected void parse() throws ResponseErrorException {
    JsonObject first = first(json, "items");
    JsonObject pos = first.getAsJsonObject("position");
    location = new Location(pos.get("lat").getAsDouble(), pos.get("lng").getAsDouble());
    // Without a utcOffset the zone stays null; "+03:00" becomes "UTC+03:00".
    if (first.has("timeZone") && first.getAsJsonObject("timeZone").has("utcOffset")) {
      timeZone = "UTC" + first.getAsJsonObject("timeZone").get("utcOffset").getAsString();
    }
  }
}
