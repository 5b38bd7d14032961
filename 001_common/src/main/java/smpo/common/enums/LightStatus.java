package smpo.common.enums;

/**
 * Unknown is declared before Norma, so it has ordinal 0.
 */
public enum LightStatus
{
	Unknown,
	/**
	 * Норма
	 */
	Norma,
	/**
	 * внимание
	 */
	Warning,
	/**
	 * тревога
	 */
	Critical
}
