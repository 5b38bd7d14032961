/*
 * Runs a background purge of old database rows on a thread that starts as soon as the shared
 * instance is created. Every ten minutes the loop reads the killer settings and decides whether a
 * purge is due, either after a fixed interval or once a day at a set time. It stores the new
 * last-scan time in the settings before calling killData. killData then deletes aged rows from
 * several tables in a fixed order, using one storage period in seconds.
 */
package smpo.server.factory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.toolbox.DB;

/**
 * Сервис удаления старых данных
 */
public class Killer implements Runnable {
	/** Период сканирования */
	private static final int RESCAN_PERIOD = 600000;

	/**
	 * Shared by every instance; run's loop condition reads it, so it must point at the thread
	 * running that loop.
	 */
	private static Thread thread;
	private final static Killer instance = new Killer();

	/**
	 * Экземпляр класса
	 * @return  Объект класса
	 */
	public static Killer getInstance(){
		return instance;
	}

	/**
	 * Конструктор класса
	 */
	public Killer() {
		// Each construction starts another thread and replaces this shared reference; the static
		// instance field triggers the first one at class load.
		thread = new Thread(this);
		thread.start();
	}

	/** {@inheritDoc} */
	@Override
	public void run(){
		try {
			Log.log("server", "KILLER").debug("Service started");
			Log.log("server", "KILLER").debug(Settings.getInstance().get("db.killer.enable", true) ? "Enabled" : "Disabled");

			do {
				try {
					if (Settings.getInstance().get("db.killer.enable", true)){
						// The formatters are created on each pass, so they are never shared
						// between threads.
						SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
						// With no stored last scan, the default value lies far in the past, so the
						// first check finds a scan due at once.
						Date lastScan = dateTimeFormat.parse(Settings.getInstance().get("db.killer.last.scan", "1970-01-01 00:00:00"));
						Date now = AtomTime.currentTime();
						// The setting is in minutes: a value of 720 gives 720 * 60 * 1000 =
						// 43,200,000 ms.
						long scanPeriod = (long)(Settings.getInstance().get("db.killer.start.period", SettingsDefaults.DB_KILLER_START_PERIOD) * 60.0 * 1000.0);
						// Any multiple of 1440 minutes (whole days) selects the daily branch; any
						// other value, such as 720, selects the interval branch.
						if (Settings.getInstance().get("db.killer.start.period", SettingsDefaults.DB_KILLER_START_PERIOD) % 1440.0 != 0.0){
							// The scan is due once now reaches the last scan plus the period;
							// equality counts as due.
							if (!now.before(new Date(lastScan.getTime() + scanPeriod))) {
								Log.log("server", "KILLER").debug("Not daily scan, db.killer.start.time ignored");
								Log.log("server", "KILLER").debug("Scan period " + scanPeriod + " ms");
								Log.log("server", "KILLER").debug("Last scan " + dateTimeFormat.format(lastScan));
								Log.log("server", "KILLER").debug("This scan " + dateTimeFormat.format(now));
								// The scan time is saved before purging, so if killData throws,
								// the failed pass is not retried until the next period.
								Settings.getInstance().put("db.killer.last.scan", dateTimeFormat.format(now));
								killData();
							}
						}
						else {
							// Comparing the yyyy-MM-dd strings allows at most one daily run per
							// calendar date; the period value only affects the log line below.
							if (!dateOnlyFormat.format(now).equals(dateOnlyFormat.format(lastScan))){
								// The parsed value is added to a millisecond time below, so it is
								// used as a millisecond offset from the start of the day.
								long tm = Toolbox.parseTime(Settings.getInstance().get("db.killer.start.time", "19:30"));
								// Formatting and then parsing the date gives midnight of today in
								// the default time zone; adding the offset gives today's start
								// moment.
								Date todayScan = new Date(dateOnlyFormat.parse(dateOnlyFormat.format(now)).getTime() + tm);
								if (!now.before(todayScan)) {
									Log.log("server", "KILLER").debug("Daily scan, db.killer.start.time = " + Settings.getInstance().get("db.killer.start.time", "19:30"));
									Log.log("server", "KILLER").debug("Scan period " + (scanPeriod / 1000 / 60 / 60 / 24) + " day(s)");
									Log.log("server", "KILLER").debug("Last scan " + dateTimeFormat.format(lastScan));
									Log.log("server", "KILLER").debug("This scan " + dateTimeFormat.format(todayScan));
									// Storing the scheduled moment rather than now keeps the
									// recorded time fixed at the start time, whatever time the
									// check actually ran.
									Settings.getInstance().put("db.killer.last.scan", dateTimeFormat.format(todayScan));
									killData();
								}
							}
						}
					}
				}
				catch(ParseException ex) {
					// A parse or SQL failure is only logged, and the loop carries on to the next
					// sleep.
					Log.log("server", "KILLER").warn(ex, ex);
				}
				catch(SQLException ex) {
					Log.log("server", "KILLER").warn(ex, ex);
				}
				// The thread sleeps 600,000 ms (ten minutes) between checks; an interrupt during
				// the sleep throws and ends the loop through the outer catch.
				Thread.sleep(RESCAN_PERIOD);
			}
			while(!thread.isInterrupted());
		}
		catch(InterruptedException ex) {
			Log.log("server", "KILLER").warn("Interrupted");
		}
	}

	/**
	 * Удаление устаревших записей в таблице сообщений
	 * @param storagePeriodSeconds  Сколько хранить в секундах
	 * @throws SQLException exception sql.
	 */
	private void killEvents(long storagePeriodSeconds) throws SQLException{
		// The statement, and with it any result set it opened, is closed when the block ends.
		try (Statement st = DB.connect("killer").createStatement()){
			// Only rows with flag bit 1 set are counted; MAX(id) fixes an upper bound so rows
			// added after this query are not deleted.
			ResultSet rs = st.executeQuery("SELECT COUNT(*) AS cnt, MAX(id) AS mx FROM events WHERE (flags & 1) <> 0 ");
			if (rs.next()){
				int count = rs.getInt("cnt");
				long max = rs.getLong("mx");
				int limit = Settings.getInstance().get("db.killer.storage.limit", SettingsDefaults.DB_KILLER_STORAGE_LIMIT);
				// Below the limit nothing is removed from events. With a limit of 1000, a count of
				// 999 skips the delete.
				if (count < limit){
					Log.log("server", "KILLER").debug("Exists: " + count + ", min: " + limit + " envelopes. Nothing to kill");
				}
				else {
					// Rows must be flagged, have an id no higher than the snapshot and be older
					// than the current UTC time minus the storage period.
					int cnt = st.executeUpdate("DELETE FROM events WHERE (flags & 1) <> 0 AND id <= " + max + " AND receive_time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
					Log.log("server", "KILLER").debug("Killed: " + count + " (min " + limit + ") envelopes. " + cnt + " records processed");
				}
			}
			// Tracks are purged by age alone, even when the events limit skipped the events
			// delete.
			int cnt = st.executeUpdate("DELETE FROM tracks WHERE time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
			Log.log("server", "KILLER").debug("Killed: " + cnt + " records processed for track");
		}
	}

	/**
	 * @param storagePeriodSeconds - В секундах
	 * @throws SQLException exception sql.
	 */
	private void killEventsArchive(long storagePeriodSeconds) throws SQLException{
		try (Statement st = DB.connect("killer").createStatement()){
			// The archive is purged without a flag filter or a minimum count.
			ResultSet rs = st.executeQuery("SELECT COUNT(*) AS cnt, MAX(id) AS mx FROM events_archive ");
			if (rs.next()){
				int count = rs.getInt("cnt");
				long max = rs.getLong("mx");
				// The count check skips the delete on an empty table, where MAX(id) is null and
				// getLong would return 0.
				if (count != 0){
					int cnt = st.executeUpdate("DELETE FROM events_archive WHERE id <= " + max + " AND receive_time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
					Log.log("server", "KILLER").debug("Killed: " + count + " archived envelopes. " + cnt + " records processed");
				}
			}
		}
	}

	/**
	 * Удаление записей в фискальной таблице
	 * @param storagePeriodSeconds  Сколько хранить в секундах
	 * @throws SQLException exception sql.
	 */
	private void killFiscalTable(long storagePeriodSeconds) throws SQLException{
		try (Statement st = DB.connect("killer").createStatement()){
			// Fiscal rows older than the storage period are removed; a log line appears only when
			// rows were deleted.
			int cnt = st.executeUpdate("DELETE FROM fiscal WHERE time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
			if (cnt > 0){
				Log.log("server", "KILLER").debug("Deleted " + cnt + " fiscal records");
			}
		}
	}

	/**
	 * Удаление записей в таблице биллинга устройств и ТС
	 * @param storagePeriodSeconds  Сколько хранить в секундах
	 * @throws SQLException exception sql.
	 */
	private void killBillingTable(long storagePeriodSeconds) throws SQLException{
		try (Statement st = DB.connect("killer").createStatement()){
			// Device and object billing use the same cutoff and run on one statement, one after
			// the other.
			int cnt = st.executeUpdate("DELETE FROM devices_billing WHERE time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
			if (cnt > 0){
				Log.log("server", "KILLER").debug("Deleted " + cnt + " devices billing records");
			}
			cnt = st.executeUpdate("DELETE FROM objects_billing WHERE time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
			if (cnt > 0){
				Log.log("server", "KILLER").debug("Deleted " + cnt + " objects billing records");
			}
		}
	}

	/**
	 * Удаление записей в таблице событий тревоги
	 * @param storagePeriodSeconds  Сколько хранить в секундах
	 * @throws SQLException exception sql.
	 */
	private void killAlarms(long storagePeriodSeconds) throws SQLException{
		try (Statement st = DB.connect("killer").createStatement()){
			// Alarms use the same age cutoff as the other tables.
			int cnt = st.executeUpdate("DELETE FROM alarms WHERE time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
			if (cnt > 0){
				Log.log("server", "KILLER").debug("Deleted " + cnt + " alarms");
			}
		}
	}

	/**
	 * Удаление записей в таблице неисправностей
	 * @param storagePeriodSeconds  Сколько хранить в секундах
	 * @throws SQLException exception sql.
	 */
	private void killFaults(long storagePeriodSeconds) throws SQLException{
		try (Statement st = DB.connect("killer").createStatement()){
			// Faults use the same age cutoff as the other tables.
			int cnt = st.executeUpdate("DELETE FROM faults WHERE time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
			if (cnt > 0){
				Log.log("server", "KILLER").debug("Deleted " + cnt + " faults");
			}
		}
	}

	/**
	 * Удаление рассылок
	 * @throws SQLException exception sql.
	 */
	private void killSentBroadcasts() throws SQLException{
		try (Statement st = DB.connect("killer").createStatement()){
			// Broadcasts are deleted once marked sent, whatever their age.
			int cnt = st.executeUpdate("DELETE FROM broadcast_holds WHERE sent <> 0 ");
			if (cnt > 0){
				Log.log("server", "KILLER").debug("Deleted " + cnt + " broadcast records");
			}
		}
	}

	/**
	 * Удаление записей в таблице статистики поступления сообщений за сутки
	 * @param storagePeriodSeconds  Сколько хранить в секундах
	 * @throws SQLException exception sql.
	 */
	private void killEventsStat(long storagePeriodSeconds) throws SQLException{
		try (Statement st = DB.connect("killer").createStatement()){
			// Event statistics use the same age cutoff as the other tables.
			int cnt = st.executeUpdate("DELETE FROM events_stat WHERE time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
			if (cnt > 0){
				Log.log("server", "KILLER").debug("Deleted " + cnt + " events_stat");
			}
		}
	}

	/**
	 * Удаление записей в таблице уведомлений
	 * @param storagePeriodSeconds  Сколько хранить в секундах
	 * @throws SQLException exception sql.
	 */
	private void killNotifications(long storagePeriodSeconds) throws SQLException{
		try (Statement st = DB.connect("killer").createStatement()){
			// Notifications use the same age cutoff as the other tables.
			int cnt = st.executeUpdate("DELETE FROM notifications WHERE time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
			if (cnt > 0){
				Log.log("server", "KILLER").debug("Deleted " + cnt + " notifications");
			}
		}
	}

	/**
	 * Удаление записей в таблице биллинга по данным ответственных
	 * @param storagePeriodSeconds  Сколько хранить в секундах
	 * @throws SQLException exception sql.
	 */
	private void killReponsibleBilling(long storagePeriodSeconds) throws SQLException{
		try (Statement st = DB.connect("killer").createStatement()){
			// Responsible billing uses the same age cutoff as the other tables.
			int cnt = st.executeUpdate("DELETE FROM responsibles_billing WHERE time < (now() at time zone 'utc') - interval '" + storagePeriodSeconds + " seconds'");
			if (cnt > 0){
				Log.log("server", "KILLER").debug("Deleted " + cnt + " notifications");
			}
		}
	}

	/**
	 * Удаление всех устаревших данных
	 * @throws SQLException exception sql.
	 */
	public void killData() throws SQLException{
		Log.log("server", "KILLER").debug("Starting killer...");

		// The setting is in minutes. The default is 525,600 minutes, which gives 31,536,000
		// seconds and is logged as 8760 hours.
		long storagePeriodSeconds = (long)(Settings.getInstance().get("db.killer.storage.period", /*365 дней*/ 60 * 24 * 365.0) * 60.0); // В секундах
		Log.log("server", "KILLER").debug("Storage period " + (double)storagePeriodSeconds / 60 / 60 + " hours");

		// The steps run in this order, and an SQLException from any step skips every later step on
		// that pass.
		killEvents(storagePeriodSeconds);
		killEventsArchive(storagePeriodSeconds);
		killFiscalTable(storagePeriodSeconds);
		killBillingTable(storagePeriodSeconds);
		killAlarms(storagePeriodSeconds);
		killFaults(storagePeriodSeconds);
		// Sent broadcasts are the only step that takes no storage period.
		killSentBroadcasts();
		killEventsStat(storagePeriodSeconds);
		killNotifications(storagePeriodSeconds);
		killReponsibleBilling(storagePeriodSeconds);

		Log.log("server", "KILLER").debug("Killing tasks finished");
	}
}
