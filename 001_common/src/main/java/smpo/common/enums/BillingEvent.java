/*
 * Billing events: silence, creation, deletion, online, offline, arming and disarming.
 */
package smpo.common.enums;

public enum BillingEvent { SILENCE, CREATED, DELETED, ONLINE, OFFLINE, ARMED, DISARMED }
