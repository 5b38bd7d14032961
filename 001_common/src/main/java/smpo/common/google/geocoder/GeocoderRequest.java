package smpo.common.google.geocoder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import smpo.common.primitives.Location;

/**
 * What to geocode: a free-form address, or a location to look up the other way round.
 */
public class GeocoderRequest {

  private String address = null;
  private Location location = null;

  public GeocoderRequest address(String address) {
    this.address = address;
    return this;
  }

  public GeocoderRequest location(Location location) {
    this.location = location;
    return this;
  }

  public boolean hasAddress() {
    return address != null && !address.trim().isEmpty();
  }

  public boolean hasLocation() {
    return location != null && !location.isEmpty();
  }

  /** The address, URL-encoded. */
  public String buildAddress() {
    return URLEncoder.encode(address.trim(), StandardCharsets.UTF_8);
  }

  /** "lat,lng" with a dot as the decimal separator. */
  public String buildLocation() {
    return String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
  }

  /** The query parameter of the request: "searchtext=…" for an address, "prox=lat,lng" otherwise. */
  @Override
  public String toString() {
    if (hasAddress()) {
      return "searchtext=" + buildAddress();
    }
    if (hasLocation()) {
      return "prox=" + buildLocation();
    }
    return "";
  }
}
