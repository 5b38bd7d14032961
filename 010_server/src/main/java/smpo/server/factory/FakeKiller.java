/*
 * Deletes a batch of devices, meant to run on its own thread: each device in the list given at
 * construction is removed through GuardFactory, then deleted as a Device.
 */
package smpo.server.factory;

import java.sql.SQLException;
import java.util.List;

import smpo.common.interfaces.IDevice;
import smpo.common.toolbox.Log;
import smpo.server.primitives.Device;

/**
 * Удаление ложных устройств
 *
 */
public class FakeKiller implements Runnable {

	private String logName = "rc-Fake";
	private String name = "Fake";

	// Список устройств
	private List<IDevice> devices;

	/**
	 * Конструктор
	 * @param devices Список на удаление
	 */
	public FakeKiller(List<IDevice> devices) {
		this.devices = devices;
	}

	/**
	 * Точка запуска
	 */
	@Override
	public void run() {

		for(IDevice dev : devices) {

			// An SQLException is logged and the loop goes on, so one failed device does not stop
			// the rest; each element must be a Device for the cast to succeed.
			try {
				Log.log(logName, name).debug("Deleting device " + dev.toString() + "...");
				GuardFactory.getInstance().removeDevice(dev);
				((Device) dev).delete();
			} catch (SQLException ex) {
				Log.log(logName, name).error(ex, ex);
			}
		}
	}
}
