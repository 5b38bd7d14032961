/*
 * Sends one directions request and parses the JSON reply into a DirectionsResult using the default
 * time zone id.
 */
package smpo.common.google.directions;

import kros.common.toolbox.HttpHelper;

import smpo.common.google.ApiKey;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.Toolbox;

/**
 * Asks the directions web service for a route by road.
 */
public class DirectionsService {

  private final DirectionsRequest request;

  public DirectionsService(DirectionsRequest request) {
    this.request = request;
  }

  public DirectionsResult request() throws Exception {
    // The base ends in "?" so the request's query follows directly; ApiKey.url keeps path and
    // query when it swaps the host.
    String url = ApiKey.url("https://maps.googleapis.com/maps/api/directions/json?")
        + request + "&key=" + ApiKey.newApiKey();
    String json = HttpHelper.httpRequest(url, null, "UTF-8");
    return Toolbox.parseJsonPacket(Tz.getDefaultID(), json, DirectionsResult.class);
  }
}
