package kros.common.tariff.interfaces;

import java.util.List;

/**
 * A licence tariff: limits and the drivers it allows.
 */
public interface ITariff {
	long getId();

	/** Days the tariff lasts; 0 is no limit. */
	int getPeriod();

	/** Devices allowed; 0 is no limit. */
	int getDevices();

	/** Workplaces allowed; 0 is no limit. */
	int getArms();

	/** Driver class names; the live list. */
	List<String> getDrivers();

	/** Stores a changed tariff where its kind keeps tariffs. */
	ITariff signalUpdate() throws Exception;
}
