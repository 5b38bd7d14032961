/*
 * Four fault states, keeping Unknown apart from NonApplicable.
 */
package smpo.common.enums;

public enum FaultStatus
{
    Fault,
    NotFault,
    Unknown,
    NonApplicable
}
