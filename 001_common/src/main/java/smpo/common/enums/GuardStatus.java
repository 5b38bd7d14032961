/*
 * Guard states, with Partial guarding beside Unknown and NonApplicable.
 */
package smpo.common.enums;

public enum GuardStatus
{
    Guard,
    NotGuard,
    Unknown,
    NonApplicable,

    /**
     * частичная охрана
     */
    Partial
}
