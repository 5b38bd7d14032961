/*
 * Contract payment periods: monthly or every six months.
 */
package smpo.common.enums;

public enum ContractPayment {
    Month, SixMonth
}
