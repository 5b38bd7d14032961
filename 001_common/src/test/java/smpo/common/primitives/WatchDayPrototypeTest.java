package smpo.common.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import smpo.common.enums.GuardType;

/**
 * A day's records and its schedule stand for each other: records rebuilt from a schedule keep
 * their guard types.
 */
class WatchDayPrototypeTest {

	private static List<GuardType> types(WatchDayPrototype day) {
		return day.getRecord().stream().map(WatchRecord::getType).toList();
	}

	@Test
	void theDefaultScheduleKeepsTheGuardTypes() {
		WatchDayPrototype day = new WatchDayPrototype();
		List<GuardType> before = types(day);
		day.setSchedule(day.getScheduleDefault());
		assertEquals(before, types(day));
	}

}
