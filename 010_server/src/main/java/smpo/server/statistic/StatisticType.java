package smpo.server.statistic;

/**
 * Типы элементов для статистики
 * 
 */
public enum StatisticType {
	IMAGE,
	OBJECT_TYPE,
	PLAN,
	REPORT,
	SCHEDULE,
	MOBILE_OBJECT,
	NONE
}
