package smpo.common.google.geocoder;

/**
 * Status codes of a geocoding response.
 */
public enum GeocoderStatus {

  /**
   * Each constant is one status a geocoding reply can report; OK is the only success value.
   */
  OK, ZERO_RESULTS,
  OVER_QUERY_LIMIT,
  REQUEST_DENIED,
  INVALID_REQUEST,
  UNKNOWN_ERROR
}
