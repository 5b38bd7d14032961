/*
 * Turns a GeocoderRequest into a GeocoderResult by calling an HTTP geocoding service and wrapping
 * the parsed JSON. The request is set once in the constructor and read on each call. request()
 * delegates to newApiRequest, which uses forward geocoding when the request has an address and
 * reverse geocoding when it has only a location. Every path that yields no result ends in a
 * RequestErrorException, not a null return.
 */
package smpo.common.google.geocoder;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import kros.common.toolbox.HttpHelper;

import smpo.common.exceptions.RequestErrorException;
import smpo.common.exceptions.ResponseErrorException;
import smpo.common.google.ApiKey;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class GeocoderService {
  private final boolean newApi = true;
  private GeocoderRequest request = null;

  public GeocoderService(GeocoderRequest request) {
    this.request = request;
  }

  /**
   * Public entry point; an IOException from the HTTP call is not caught on the way and reaches the
   * caller unchanged.
   */
  public GeocoderResult request() throws IOException, RequestErrorException, ResponseErrorException {
    return newApiRequest();
  }

  private GeocoderResult newApiRequest()
      throws IOException, RequestErrorException, ResponseErrorException {
    String url = null;
    // Address wins when both are present, so a request with an address and a location is sent as a
    // forward query; a request with neither leaves url null.
    if (request.hasAddress()) {
      url = ApiKey.url(" https://geocode.search.hereapi.com/v1/geocode?lang=ru-RU&apiKey=")
          + ApiKey.newApiKey() + "&q=" + request.buildAddress();
     } else if (request.hasLocation()) {
       url = ApiKey.url("https://revgeocode.search.hereapi.com/v1/revgeocode?lang=ru-RU&apiKey=")
          + ApiKey.newApiKey() + "&at=" + request.buildLocation();
    }
    if (url != null) {
      try {
        String json = HttpHelper.httpRequest(url, null, "UTF-8");
        JsonObject result = Toolbox.parseJsonPacket(Tz.getDefaultID(), json, JsonObject.class);
        return new GeocoderResultV1(result);
      } catch (KeyManagementException | NoSuchAlgorithmException ex) {
        Log.log("server", "doPost").error(ex, ex);
      }
    }
    throw new RequestErrorException("Адрес не найден");
  }
  
  /**
   * Builds its query strings from the request's toString rather than buildAddress or
   * buildLocation, and wraps the response in the plain GeocoderResult type.
   */
  private GeocoderResult oldApiRequest()
         throws IOException, RequestErrorException, ResponseErrorException {
    String url = null;
    if (request.hasAddress()) {
      url = ApiKey.url("https://geocoder.ls.hereapi.com/6.2/geocode.json?")
                  + "locationattributes=adminInfo,timeZone"
          + "&apiKey=" + ApiKey.oldApiKey() + "&" + request;
    } else if (request.hasLocation()) {
      url = ApiKey.url("https://reverse.geocoder.ls.hereapi.com/6.2/reversegeocode.json?")
                  + "locationattributes=adminInfo,timeZone"
          + "&mode=retrieveAddresses"
          + "&apiKey=" + ApiKey.oldApiKey() + "&" + request;
    }
    if (url != null) {
      try {
        String json = HttpHelper.httpRequest(url, null, "UTF-8");
        JsonObject result = Toolbox.parseJsonPacket(Tz.getDefaultID(), json, JsonObject.class);
        return new GeocoderResult(result);
      } catch (KeyManagementException | NoSuchAlgorithmException ex) {
        Log.log("server", "doPost").error(ex, ex);
      }
    }
    throw new RequestErrorException("Адрес не найден");
  }


}
