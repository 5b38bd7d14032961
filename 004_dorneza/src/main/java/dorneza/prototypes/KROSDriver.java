package dorneza.prototypes;

/**
 * Base of the parts that talk to the monitoring server.
 */
public abstract class KROSDriver {
}
