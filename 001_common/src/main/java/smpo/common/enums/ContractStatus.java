/*
 * Contract states, with Unknown first and Deleted last.
 */
package smpo.common.enums;

public enum ContractStatus {
    Unknown, Active, Pause, Closed, Deleted
}
