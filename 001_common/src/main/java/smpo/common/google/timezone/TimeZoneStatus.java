package smpo.common.google.timezone;

/**
 * Status codes of a time zone response.
 */
public enum TimeZoneStatus {

  /**
   * TimeZoneResult.status holds one of these; OK is the only success value.
   */
  OK,
  INVALID_REQUEST,
  OVER_QUERY_LIMIT,
  REQUEST_DENIED,
  UNKNOWN_ERROR,
  ZERO_RESULTS
}
