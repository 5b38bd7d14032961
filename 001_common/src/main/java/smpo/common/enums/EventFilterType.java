/*
 * Names the two event filter modes, White and Black.
 */
package smpo.common.enums;

public enum EventFilterType
{
	White,
	Black
}
