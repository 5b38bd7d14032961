package kros.common.tariff.primitives;

/**
 * What a billing record counts: all devices, Jupiter (PK4) devices, Saturn (PK5) devices, other
 * devices, or the responsibles' TK and Umka terminals.
 */
public enum BillingType {
	ALL,
	JUPITER,
	SATURN,
	OTHER,
	TK,
	UMKA
}
