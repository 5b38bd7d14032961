/*
 * Declares the licence core the server works through: it is set up with a Key and let go with
 * release, keeps the server's version, status and key state, asks the licence side for objects,
 * releases, news and device facts, passes on sales, accounts and produced devices, and holds the
 * state of a server upgrade as a parts count, a size and data. Each request, send and synchronize
 * method declares Exception, so a failed exchange reaches the caller as an exception rather than
 * as a special value.
 */
package kros.common.interfaces;

import java.util.Map;
import java.util.Queue;

import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Key;

/**
 * The server's licence core: the drivers and services the licence allows, the server's release
 * and its upgrade state.
 */
public interface IRootCore {
	void init(Key key) throws Exception;

	void release();

	void setServerVersion(long version, int revision);

	String getCurrentServerRelease();

	String[] requestObjectsList(String libName) throws Exception;

	Object requestObject(String name, String library) throws Exception;

	String[] requestLastServerRelease(String nest, String version) throws Exception;

	String requestServerNews(String nest, String version) throws Exception;

	String requestDeviceExist(String id) throws Exception;

	String requestDeviceUntie(String devId) throws Exception;

	String requestAdditionalInfo(Map<String, String> array) throws Exception;

	void upgradeServerVersion(String nest, String version) throws Exception;

	String getServerStatus();

	void setServerStatus(String status);

	boolean isTestKey();

	void setTestKey(boolean testkey);

	Key getValidKey();

	void setValidKey(Key validKey);

	int sendInfoAboutSaleDevice(Map<String, String> info) throws Exception;

	int sendInfoAboutCreatePrivateAccount(Map<String, String> info) throws Exception;

	byte[] sendNewProducesDevices(byte[] devices) throws Exception;

	Queue<byte[]> getOutQueue();

	int getPartsCount();

	void setPartsCount(int partsCount);

	long getUpgradeSize();

	void setUpgradeSize(long size);

	/**
	 * Returns this library's ByteBuffer, whose getPartsCount and getPart can cut content into
	 * parts of a given size.
	 */
	ByteBuffer getUpgradeData();

	int getSynchronizePeriod() throws Exception;

	void synchronizeGoods(byte[] data) throws Exception;

	void synchronizeRepairHistory(byte[] data) throws Exception;

	void synchronizeStorageHistory(byte[] data) throws Exception;

	void synchronizeDevices(byte[] data) throws Exception;
}
