package smpo.server.toolbox.webarm;

import java.util.Arrays;
import java.util.List;

/**
 * Shared limits, status ids and colours for WebArm. Most are package-private, so only this package
 * reads them.
 */
public class WebArmConstants {

	public static final String LOG_NAME = "rc-WebArm";

	/** Версия ядра */
	public static final String VERSION = "2.6.0";
	/** ID причины постановки на охрану, где тип = внешняя команда */
	public static final int GZ_REASON_ALARM_TYPE = 1;
	/** ID причины постановки на охрану, где тип = работа из инспекции */
	public static final int GZ_INSPECTION_ALARM_TYPE = 2;
	/** Таймаут "простоя" WebSocket-соединения (мс) */
	public final static Long CONNECT_IDLE_TIMEOUT = (long)(60 * 60 * 24 * 1000);


	static final int NOT_ALARM_ID = 111;
	static final int NOT_FAULT_ID = 222;
	static final int SUSPENDED_ID = 333;
	static final int RESERVE_POWER_ID = 444;
	static final int RESERVE_CHANNEL_ID = 555;
	/** Это значение соответствует не слежению (не находится в наряде) */
	static final int OBJECT_NOT_GUARDED_IN_TIME = 666;
	static final int OBJECT_OVERGUARDED = 777;
	static final int BLOCKED_ID = 888;
	static final int NORMA_ID = 3;
	static final int RESTORE_ID = 7;

	/** Количество объектов на карте, при котором выгодно кластеризовать вместо простой передачи объектов */
	static final int START_CLUSTERING_OBJECTS_AMOUNT = 150;
	/** Максимально допустимое количество объектов для ответа */
	static final int MAX_OBJECTS_AMOUNT = 400;
	/** Максимально допустимое количество кластеров для ответа */
	static final int MAX_CLUSTERS_AMOUNT = 300;
	/** Кол-во точек, с которыми возможна работа при рисовании траектории на карте */
	static final int MAX_POINTS_FOR_TRACKS = 100000;
	/** Кол-во точек, с которыми возможна работа при уменьшении их числа */
	static final int MAX_POINTS_FOR_CLEANING = 20000;

	// Параметры кластеризации карты
	/** Макимально допустимое количество элементов в кластере для которого будет вычислен его адрес */
	static final int MAX_CLUSTER_SIZE_FOR_ROUNDING = 200;
	/** Минимально допустимое количество элементов в кластере*/
	static final int MIN_CLUSTER_SIZE = 5;
	static final int CLUSTER_STEP = 8;

	/** Лимит количества событий из БД, который по умолчанию используется для их запроса */
	static final int EVENTS_LIMIT = 2500;

	/** Необходимо для расчета масштаба карты */
	static final int MAX_ZOOM_NUMBER = 17;
	/** Один год (365 дней) в мс */
	static final long ONE_YEAR = 31536000000L;
	/** Одна неделя в мс */
	static final int ONE_WEEK = 604800000;
	/** Три часа в мс */
	static final int THREE_HOURS = 10800000;

	/**
	 * Colours are six-digit hex strings with a leading '#'.
	 */
	static final String GRAY_COLOR = "#858585";
	static final String SUSPENDED_COLOR = "#e0d479";
	static final String BLOCKED_COLOR = "#ffffff";
	static final String RESERVE_POWER_COLOR = "#57c9fc";
	static final String RESERVE_CHANNEL_COLOR = "#ffbe5d";

	/**
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException. contains() with an int autoboxes to Integer and matches, but
	 * a Long such as 1L never does.
	 */
	static final List<Integer> ARM_POSSIBLE_REGIMES = Arrays.asList(0, 1);

}
