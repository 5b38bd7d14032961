package smpo.common.google.directions;

/**
 * Status of a directions reply; OK is the only one that carries routes.
 */
public enum DirectionsStatus {
  OK,
  NOT_FOUND,
  ZERO_RESULTS,
  OVER_QUERY_LIMIT,
  REQUEST_DENIED,
  INVALID_REQUEST,
  UNKNOWN_ERROR
}
