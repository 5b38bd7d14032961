package kros.common.tariff.interfaces;

import java.util.List;

/**
 * An option added to a tariff, with the drivers it allows and a parameter per watcher.
 */
public interface ITariffOption {
	long getId();

	String getName();

	/** Driver class names; the live list. */
	List<String> getDrivers();

	/** Never null; empty when unset. */
	String getParameter();

	ITariffOption setParameter(String parameter);

	/** Stores a changed option where its kind keeps options. */
	ITariffOption signalUpdate() throws Exception;
}
