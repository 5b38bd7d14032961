/*
 * Charge level in three grades, High to Low, plus Unknown.
 */
package smpo.common.enums;

public enum ChargeLevel { High, Medium, Low, Unknown }
