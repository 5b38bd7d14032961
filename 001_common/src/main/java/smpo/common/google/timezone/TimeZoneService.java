/*
 * Sends a TimeZoneRequest to the Google time zone endpoint and parses the JSON reply into a
 * TimeZoneResult. The request is fixed at construction and rendered through its toString.
 */
package smpo.common.google.timezone;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import kros.common.toolbox.HttpHelper;

import smpo.common.google.ApiKey;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.Toolbox;

public class TimeZoneService {

  private TimeZoneRequest request;

  public TimeZoneService(TimeZoneRequest req) {
    this.request = req;
  }

  public TimeZoneResult request() throws Exception {
    TimeZoneResult result = null;
    String url = ApiKey.url("https://maps.googleapis.com/maps/api/timezone/json?")
            + "key=YOUR_API_KEY&" + request;
    try {
      String json = HttpHelper.httpRequest(url, null, "UTF-8");
      result = Toolbox.parseJsonPacket(Tz.getDefaultID(), json, TimeZoneResult.class);
    } catch (KeyManagementException | NoSuchAlgorithmException ex) {
      ex.printStackTrace(System.err);
    }
    return result;
  }
}
