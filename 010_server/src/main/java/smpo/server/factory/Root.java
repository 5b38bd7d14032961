/*
 * Obtains a licence and a remote core library at startup, then forwards licensing, device, upgrade
 * and synchronisation requests to that core through one shared singleton. init(long, int) either
 * talks to a licence server (connect, login, version exchange, core download, close) or falls back
 * to a cached key file and a locally built core in limited mode. Tariff state comes from the
 * server-side core, from a locally built default tariff, or from an encrypted .opt file that
 * applyDeltaTariff decrypts and binds to this server's UUID. A database table, remote_cache,
 * stores downloaded objects keyed by name and library together with the licence details that
 * produced them.
 */
package smpo.server.factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import kros.common.exceptions.OutOfBufferException;
import kros.common.interfaces.IRootCore;
import kros.common.tariff.interfaces.IBilling;
import kros.common.tariff.interfaces.ITariff;
import kros.common.tariff.interfaces.ITariffOption;
import kros.common.tariff.primitives.BillingType;
import kros.common.tariff.primitives.Tariff;
import kros.common.tariff.primitives.TariffOption;
import kros.common.toolbox.AtomTime;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.HttpHelper;
import kros.common.toolbox.Key;

import smpo.common.enums.Protocol;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.interfaces.IWatcher;
import smpo.common.network.TCPConnector;
import smpo.common.network.TCPPacket;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.mirror.EPPSToolbox;
import smpo.server.network.SSLConnector;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.DB;

/**
 * Singleton holding licence state, the loaded IRootCore and the tariff. Most request methods only
 * delegate to core, so they need init to have set core first; without it they log and return an
 * empty value, or throw LicenseErrorException.
 */
public class Root {
	/**
	 * Bit flags combined in limitations: PK5 is bit 0 (1), ISOLATED is bit 1 (2) and PK4 is bit 2
	 * (4), so the flags can be set and cleared independently.
	 */
	public static final int LIMITED_NONE = 0;
	public static final int LIMITED_PK5_ENABLE = 1;
	public static final int LIMITED_PK4_ENABLE = 4;
	public static final int LIMITED_ISOLATED = 2;
	
	/**
	 * Thirty days in milliseconds: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000. login uses it both as
	 * the maximum age of the last successful check and as the tolerance for check times lying in
	 * the future.
	 */
	private static final Long RECHECK_PERIOD = 30 * 24 * 60 * 60 * 1000L;

	/**
	 * Eagerly created, so the field initialisers, including the ssl setting read, run when the
	 * class is loaded.
	 */
	private static final Root instance = new Root();
	
	/**
	 * Null until init loads a core; isDebugMoode, getLicenseName, getLicenseExpired and the
	 * delegating methods all branch on it.
	 */
	private IRootCore core = null;
	private long version;

	/**
	 * Bit set built from the LIMITED_* flags; initTariff leaves it with only the PK5 bit, so
	 * isPk5Only becomes true.
	 */
	private long limitations = 0;
	/**
	 * Logging context; set to "root" while connecting and to the licence server's host:port once a
	 * connection is made.
	 */
	private String context = "root";
	private Timestamp licenseActivated = new Timestamp(0);
	private boolean ssl = Settings.getInstance().<Boolean>get("root.server.ssl", false);
	private int port = 0;
	private String address = "";
	private Timestamp licenseIsolated = new Timestamp(0);
	private String localServerStatus = "";
	private boolean testKey = false;
	/**
	 * True when the core was built locally from a key rather than downloaded; isDebugMoode reports
	 * it.
	 */
	private boolean limitedMode = false;
	private boolean melt = false;
	private String licenseName = "";
	private Timestamp licenseExpired = new Timestamp(0);
	private String licensePin = "";
	private long revision;
	
	private ITariff tariff = null;
	/**
	 * Final list that is cleared and refilled in place, so callers of getTariffOptions see later
	 * changes.
	 */
	private final List<ITariffOption> tariffOptions = new ArrayList<>(); 
	
	public static Root getInstance() {
		return instance;
	}

	/**
	 * Skipped entirely when the DEBUG_1964_MODULES_PATH setting is non-empty, which leaves core
	 * null. Only IOException and LicenseErrorException from the online path trigger the offline
	 * fallback; any other exception escapes to the caller. The public-address lookup at the end
	 * runs in every case.
	 */
	public void init(long version, int revision) throws LicenseErrorException, IOException, InterruptedException, SQLException, Exception {
		this.version = version;
		this.revision = revision;
		Key key;
		
		if (Settings.getInstance().<String> get("DEBUG_1964_MODULES_PATH", "").isEmpty()) {
			key = null;
			try {
				if ("EP".equals(getVersionExt())) {
					key = new Key("127.0.0.1", "Бесплатный шлюз", AtomTime.currentTime(), new Date(0));
					initTariff();
					Log.log("root", context).debug("Core EP init");
				} else {
					// login may return null when a test period was granted, and that null key is
					// passed on to core.init.
					TCPPacket tcpPacket = connect();
					context = tcpPacket.getConnector().getAddress().getHostAddress() + ":" + tcpPacket.getConnector().getPort();
					key = login(tcpPacket);
				
					// Command 0x30 carries the version as a DWORD followed by this server's nest
					// UUID; a reply with ID 0 carries the external address the licence server sees
					// for this host.
					tcpPacket.write(0x30, new ByteBuffer().putDWord(version).putString(Settings.getInstance().getNest().toString()).getBuffer());
				
					tcpPacket.read();
					if (tcpPacket.getID() != 0) {
						Log.log("root", context).warn("Unable to send version info");
						throw new LicenseErrorException(tcpPacket.getDataString());
					}
					// Settings are saved only when the reported address differs, which avoids a
					// write on every start.
					if (!tcpPacket.getDataString().equals(Settings.getInstance().<String>get("server.address", ""))) {
						Settings.getInstance().put("server.address", tcpPacket.getDataString());
						Settings.getInstance().saveSettingsSignal();
					}
				
					// Command 0x50 asks for the core library; the reply data holds the raw bytes
					// handed to Toolbox.createObject.
					tcpPacket.write(0x50, "RootCore@smpo-core.jar");

					tcpPacket.read();
					if (tcpPacket.getID() != 0) {
						Log.log("root", context).warn("Unable to receive core library");
						throw new LicenseErrorException(tcpPacket.getDataString());
					}

					byte[] rc = tcpPacket.getData();

					// The connection is closed before the core is instantiated, because the
					// downloaded core is not given this packet.
					close(tcpPacket);
				
					// Version, test flag and key must be set in this order before core.init, since
					// init receives the key that was just accepted.
					core = (IRootCore)Toolbox.createObject("RootCore", rc);
					core.setServerVersion(version, revision);
					core.setTestKey(testKey);
				
					core.init(key);
					// Clears UDP mode in settings as well, since a downloaded core is not limited.
					limitedMode = false;
					Settings.getInstance().put("server.root.udpmode", false);
					Log.log("root", context).debug("Core library received");
				}
			} catch (IOException | LicenseErrorException err) {
				List<String> keys = new ArrayList<>();
				for (String s : new File(Toolbox.getWorkingDir()).list())
					if (s.endsWith(".key"))
						keys.add(s);
				for (String s : keys) {
					try {
						Key tkey = new Key(Toolbox.getWorkingDir() + File.separatorChar + s);
						if (tkey.isExpired())
							continue;
						if (isCached(tkey)) {
							key = tkey;
							break;
						}
					} catch (Exception ex) {
						Log.log("root", context).error(ex, ex);
					}
				}
				if (key == null) {
					key = new Key("127.0.0.1", "Бесплатный шлюз", AtomTime.currentTime(), new Date(0));
					initTariff();
				}
			}

			// Runs after a failed online attempt, or after the EP branch, since neither of those
			// sets core.
			if (core == null) {
				Class clazz = Class.forName("smpo.server.core.RootCoreServer");
				// Builds the bundled core reflectively through its first public constructor, so
				// that constructor must take no arguments.
				core = (IRootCore) clazz.getConstructors()[0].newInstance();
				core.setServerVersion(version, revision);
				core.setTestKey(testKey);
				core.init(key);
				limitedMode = true;

				// Licence details are copied from the key here because login did not run, or did
				// not succeed, on this path.
				setLisenseName(key.getOwnerName());
				setLicenseActivated(new Timestamp(key.getGenerated().getTime()));
				setLicenseExpired(new Timestamp(key.getExpired().getTime()));

				Log.log("root", context).debug("Core library mounted");
			}
		}
		String currentAddr = Settings.getInstance().<String> get("server.address", "");

		// Only an empty, loopback or 192.168.x.x address is replaced by the answer of an external
		// HTTP lookup; failures are logged and the old value is kept.
		if (currentAddr.isEmpty() || "127.0.0.1".equals(currentAddr) || "localhost".equals(currentAddr) || currentAddr.startsWith("192.168.")) {
			try {
				String addr = HttpHelper.httpRequest("https://license.example/service/ip.php", null, "UTF8");
				if (!addr.equals(currentAddr)) {
					Settings.getInstance().put("server.address", addr);
					Settings.getInstance().saveSettingsSignal();
				}
			} catch (Exception ex) {
				Log.log("root", "init").warn(ex, ex);
			}
		}
	}

	/**
	 * Runs on an already open packet. With no .key files it asks for a test period (0xA0) and
	 * returns null. Otherwise it tries each key with a challenge (0x10) and a signed response
	 * (0x20), and returns the first key accepted. When none is accepted it may clear the cached
	 * tariff, and then always throws LicenseErrorException.
	 */
	public Key login(TCPPacket tcpPacket) throws LicenseErrorException, OutOfBufferException {
		List<String> keys = new ArrayList<>();
		for (String s : new File(Toolbox.getWorkingDir()).list())
			if (s.endsWith(".key"))
				keys.add(s);
		if (keys.isEmpty()) {
			Log.log("root", context).warn("Key file not found. Request test period");
			setTestKey(true);
			
			try {
				// The test-period reply holds an expiry in seconds as a DWORD, followed by a
				// licence name.
				tcpPacket.write(0xA0);
				
				tcpPacket.read();
				if (tcpPacket.getID() != 0) {
					Log.log("root", context).warn("Test period rejected by root");
					throw new LicenseErrorException();
				}
				ByteBuffer buffer = new ByteBuffer(tcpPacket.getData());
				
				// Seconds are converted to milliseconds; for example a DWORD of 1,000,000,000
				// becomes new Timestamp(1,000,000,000,000).
				licenseExpired = new Timestamp(buffer.getDWord() * 1000L);
				licenseName = buffer.getString();
				
				Log.log("root", context).debug("Test period accepted by root");
				return null;
			} catch (IOException ex) {
				Log.log("root", context).error(ex, ex);
				throw new LicenseErrorException(); 
			}
		}
		// Reset here because an earlier call may have set the test flag.
		setTestKey(false);
		Set<String> rejected = new HashSet<>();
		for (String s : keys) {
			try {
				Key key = new Key(Toolbox.getWorkingDir() + File.separatorChar + s);

				// 0x10 requests challenge data, and the reply's payload is signed with the key's
				// private part before being sent back with 0x20.
				tcpPacket.write(0x10);

				tcpPacket.read();
				if (tcpPacket.getID() != 0) {
					Log.log("root", context).warn("ROOT_REQUEST_KEY error: " + tcpPacket.getDataString());
					continue;
				}
				byte[] data = tcpPacket.getData();

				byte[] sign = key.signPacket(data);

				tcpPacket.write(0x20, sign);

				tcpPacket.read();
				if (tcpPacket.getID() != 0) {
					// Only error IDs 0xFF and 0xFFFF are inspected. A reply text containing the
					// certificate word marks the file as rejected, while any other error leaves it
					// out of the rejected set.
					if (tcpPacket.getID() == 0xFF || tcpPacket.getID() == 0xFFFF) {
						ByteBuffer buffer = new ByteBuffer(tcpPacket.getData());
						// The error text is decoded as windows-1251 before the substring test, so
						// the match depends on that charset.
						String response = new String(buffer.getRest(), "windows-1251");
						if (response.contains("Сертификат")) {
							rejected.add(s);
							Log.log("root", context).warn("Key file " + s + " rejected by root");
						} else {
							Log.log("root", context).warn("Key file " + s + " got another error");
						}
					}
					continue;
				}

				ByteBuffer buffer = new ByteBuffer(tcpPacket.getData());

				// Expiry and name are always present in the reply; the activation time and the PIN
				// follow only when bytes remain, and without a PIN licensePin is reset to empty.
				licenseExpired = new Timestamp(buffer.getDWord() * 1000L);
				licenseName = buffer.getString();
				if (!buffer.isEod())
					licenseActivated = new Timestamp(buffer.getDWord() * 1000L);
				if (!buffer.isEod()) {
					licensePin = buffer.getString();
				} else {
					licensePin = "";
				}
				// Records the time of this success; the next failed login compares against it when
				// deciding whether to clear the cached tariff.
				Settings.getInstance().put("server.pin", licensePin + "");
				Settings.getInstance().put("root.check.time", System.currentTimeMillis());
				Log.log("root", context).debug("Key file " + s + " accepted by root");

				return key;
			} catch (Exception ex) {
				Log.log("root", context).error(ex, ex);
			}
		}

		Long lastCheck = Settings.getInstance().<Long> get("root.check.time", SettingsDefaults.ROOT_CHECK_TIME.longValue());
		// A stored check time more than 30 days in the future is treated as 0. With 0, the test
		// that follows sees the last check as older than 30 days, so the cache is cleared.
		if (lastCheck > (System.currentTimeMillis() + RECHECK_PERIOD)) {
			Log.log("root", context).warn("Last license check from the future: " + lastCheck);
			lastCheck = 0L;
		}

		// The cached tariff is cleared when every key file was explicitly rejected, or when the
		// last success is over 30 days old. For example, with 2 keys where 1 is rejected and 1 hit
		// a network error, the first test fails.
		if ((!rejected.isEmpty() && rejected.size() == keys.size()) || ((lastCheck + RECHECK_PERIOD) < System.currentTimeMillis())) {
			try {
				clear("tariff");
			} catch (SQLException ex) {
				Log.log("root", context).warn(ex, ex);
			}
		}

		// Reached whenever no key was accepted, even after clearing the cache.
		throw new LicenseErrorException();
	}

	/**
	 * Builds the default tariff: period 0, four fixed drivers and a fixed option list that depends
	 * on getVersionExt. It also sets PK5 on and PK4 off, which makes isPk5Only true.
	 */
	private void initTariff() {
		testKey = false;
		tariff = new Tariff()
				.setName("Бесплатный шлюз")
				.setPeriod(0);
		for (String s : "RCUdpPK4Jupiter,RCTcpPK4Jupiter,RCGsmModem,RCDeltaGSMModem".split(","))
			tariff.getDrivers().add(s);
		Log.log("root", context).debug("Tariff: " + tariff.toString());
		tariffOptions.clear();
		// EP builds get three options (ids 12, 6 and 7); other builds get two options (ids 1 and
		// 7), and only some of them carry drivers.
		if ("EP".equals(getVersionExt())) {
			ITariffOption op = new TariffOption()
					.setId(12)
					.setName("Трансляция в УАРМ");
						for (String s : "RCUarm,TRUarm".split(",")) op.getDrivers().add(s);
					tariffOptions.add(op);
					Log.log("root", context).debug("Tariff option: " + op.toString());
			op = new TariffOption()
					.setId(6)
					.setName("Юпитер");
					tariffOptions.add(op);
					Log.log("root", context).debug("Tariff option: " + op.toString());
			op = new TariffOption()
					.setId(7)
					.setName("Сатурн");
					tariffOptions.add(op);
					Log.log("root", context).debug("Tariff option: " + op.toString());
		} else {
			ITariffOption op = new TariffOption()
					.setId(1)
					.setName("SurGard");
				for (String s : "RCTcpSurgard,TRTcpSurgard,TRTcpSurgardV4".split(","))
					op.getDrivers().add(s);
			tariffOptions.add(op);
			Log.log("root", context).debug("Tariff option: " + op.toString());
			op = new TariffOption()
					.setId(7)
					.setName("Сатурн");
			tariffOptions.add(op);
			Log.log("root", context).debug("Tariff option: " + op.toString());
		}
		setPk5Enable(true);
		setPk4Enable(false);
	}
	
	/**
	 * The .opt file holds a WORD signature, then, for signature 0x1987, a UUID as two longs and a
	 * start time as a long. After that come a WORD count and that many encrypted blocks. Decrypted
	 * blocks are concatenated and parsed as a tariff followed by a WORD option count and the
	 * options. A file still marked 0x1964 is rewritten in place after parsing, which binds it to
	 * this server and to the current time.
	 */
	public void applyDeltaTariff(Key key, String opt) throws Exception {
		Log.log("root", context).debug("Apply opt file: " + opt);
		
		byte[] bytes;
		File f = new File(opt);
		// The whole file is read into one array sized by its length, so it must fit in an int.
		bytes = new byte[(int) f.length()];
		try (FileInputStream inputStream = new FileInputStream(f)) {
			inputStream.read(bytes);
		}
		
		ByteBuffer packet = new ByteBuffer();
		
		ByteBuffer input = new ByteBuffer(bytes);
		int signature = input.getWord();
		UUID uuid = null;
		Timestamp started = null;
		// With signature 0x1964 no UUID or start time is read, so the count WORD is taken straight
		// after the signature.
		if (signature == 0x1987) {
			long mostBits = input.getLong();
			long leastBits = input.getLong();
			started = new Timestamp(input.getLong());
			uuid = new UUID(mostBits, leastBits);
			Log.log("root", context).debug("OPT: Saved uuid " + uuid);
			Log.log("root", context).debug("OPT: Saved time " + started);
		}
		// A file bound to another server's UUID is ignored and the default tariff is used.
		if (uuid != null && !uuid.equals(Settings.getInstance().getNest())) {
			Log.log("root", context).warn("OPT: saved uuid not equals with server uuid. Using pure gate mode.");
			initTariff();
		} else {
			// Each block is decrypted separately with the key, and the plain parts are appended in
			// file order.
			int cnt = input.getWord();
			for (int i=0; i<cnt; i++) {
				byte[] decripted = key.decrypt(input.getBytes());
				packet.append(decripted);
			}
			
			tariff = new Tariff().apply(packet);
			// Expiry check in days: for a period of 30 and a start time T, the tariff expires
			// after T + 30 * 86,400,000 = T + 2,592,000,000 ms. A period of 0, or a file without a
			// start time, never expires here.
			if (tariff.getPeriod() > 0 && started != null && AtomTime.currentTime().getTime() > started.getTime() + tariff.getPeriod() * 24L * 60L * 60L * 1000L) {
				Log.log("root", context).warn("OPT: License data expired. Using pure gate mode.");
				initTariff();
			} else {
				testKey = false;
				tariffOptions.clear();

				// The option count follows the tariff in the same decrypted buffer, so
				// Tariff.apply must have consumed exactly its own bytes.
				cnt = packet.getWord();
				Log.log("root", context).debug("OPT: Tariff: " + getInstance().getTariff().toString());
				for (int i=0; i<cnt; i++) {
					ITariffOption o = new TariffOption().apply(packet);
					tariffOptions.add(o);
					Log.log("root", context).debug("OPT: Tariff option: " + o.toString());
				}
			}
		}
		
		// First application: the header is rebuilt as 0x1987 plus this server's UUID and the
		// current time, and the original bytes from offset 2 follow unchanged. Later loads
		// therefore take the 0x1987 path and count the period from this moment.
		if (signature == 0x1964) {
			input.setPos(2);
			packet = new ByteBuffer();
			packet.putWord(0x1987);
			packet.putLong(Settings.getInstance().getNest().getMostSignificantBits());
			packet.putLong(Settings.getInstance().getNest().getLeastSignificantBits());
			packet.putLong(AtomTime.currentTime().getTime());
			packet.append(input.getRest());
			try (FileOutputStream outputStream = new FileOutputStream(f)) {
				outputStream.write(packet.getBuffer());
			}
			
			Log.log("root", context).debug("OPT: Saved time marked as activated");
		}
	}	
	
	/**
	 * Tries every address and port from settings for root.server.tries rounds, sleeping between
	 * rounds. On the first success it moves that address to the front of the stored list, sends a
	 * 0xDDDD ping and returns the packet. When all rounds fail in the configured mode it flips SSL
	 * and repeats once; if the second mode also fails it throws IOException.
	 */
	public TCPPacket connect() throws IOException, InterruptedException {
		// Re-read through a string so that either a Boolean or a String stored in settings parses
		// the same way.
		ssl = Boolean.parseBoolean(Settings.getInstance().<Boolean>get("root.server.ssl", false) + "");
		
		while (true) {
			for (int t=0; t<Settings.getInstance().<Integer>get("root.server.tries", 3); t++) {
				for (String address : Settings.getInstance().<String>get("root.server.address", "srv1.license.example,srv2.license.example").split(",")) {
					this.address = address;
					// SSL and plain connections use separate port lists: 3120-3122 by default for
					// SSL and 2120-2122 otherwise.
					for (String sport : ssl ? Settings.getInstance().<String>get("root.server.ssl.port", "3120,3121,3122").split(",") : Settings.getInstance().<String>get("root.server.port", "2120,2121,2122").split(",")) {
						TCPPacket tcpPacket = null;
						context = "root";

						try {
							port = Integer.parseInt(sport.trim());
							int timeout = Settings.getInstance().<Integer> get("root.server.connect.timeout", 10000);
							tcpPacket = new TCPPacket(ssl ? new SSLConnector(address.trim(), port, timeout) : new TCPConnector(address.trim(), port, timeout));
							tcpPacket.getConnector().setSoTimeout(Settings.getInstance().<Integer> get("root.server.timeout", 2 * 60 * 1000));
							// Promotes the working address to the front so the next connect tries
							// it first.
							List<String> names = new ArrayList<>(Arrays.asList(Settings.getInstance().<String> get("root.server.address", "srv1.license.example,srv2.license.example").split(",")));
							names.remove(address);
							names.add(0, address.trim());
							Settings.getInstance().put("root.server.address", String.join(",", names));
							Settings.getInstance().saveSettingsSignal();
							
							Log.log("root", context).debug("Connected to " + address + ":" + port);
							Log.log("root", context).debug("Test pnng...");
							tcpPacket.write(0xDDDD);

							return tcpPacket;
						} catch (Exception ex) {
							Log.log("root", context).warn(ex, ex);
						}
					}
				}

				Log.log("root", context).warn("Try to connect: " + (t + 1) + " of " + Settings.getInstance().<Integer>get("root.server.tries", 3));
				Thread.sleep(Settings.getInstance().<Integer>get("root.server.sleep", 1000));
			}

			// The ssl field differs from the setting only after one flip, so this throws on the
			// second pass and the loop runs at most twice.
			if (ssl != Settings.getInstance().<Boolean>get("root.server.ssl", false)) {
				throw new IOException();
			}
			ssl = !ssl;
		}
	}

	/**
	 * Sends 0xEEEE before closing the socket so the peer can end the session.
	 */
	public void close(TCPPacket tcpPacket) throws IOException {
		tcpPacket.write(0xEEEE);
		tcpPacket.getConnector().close();
	}

	/**
	 * Returns an empty array when no core is loaded, and always drops RCTcpSurgardDecID from the
	 * list the core returns.
	 */
	public String[] requestObjectsList(String libName) throws Exception {
		if (core != null) {
			Log.log("root", context).debug("Request objects list for " + libName + "...");
			List<String> list = new ArrayList<>();
			for (String s : core.requestObjectsList(libName))
				if (!"RCTcpSurgardDecID".equals(s))
					list.add(s);
			String[] ret = list.toArray(new String[0]);
			Log.log("root", context).debug("Objects list from remote for " + libName + ": " + String.join(",", ret));
			return ret;
		} else {
			Log.log("root", context).warn("Request objects list: Core library not loaded");
			return new String[0];
		}
	}

	/**
	 * Two modem classes are created locally by reflection whatever the library, one name always
	 * yields null, and every other name is fetched from the core. With no core loaded the result
	 * is null.
	 */
	public Object requestObject(String name, String library) throws Exception {
		if (core != null) {
			if ("RCGsmModem".equals(name)) {
				Class clazz = Class.forName("RCGsmModem");
				Object ret = clazz.getConstructors()[0].newInstance();
				Log.log("root", context).debug("Object " + name + " from library " + library + " created statically");
				return ret;
			}
			if ("RCDeltaGSMModem".equals(name)) {
				Class clazz = Class.forName("RCDeltaGSMModem");
				Object ret = clazz.getConstructors()[0].newInstance();
				Log.log("root", context).debug("Object " + name + " from library " + library + " created statically");
				return ret;
			}
			if ("RCTcpSurgardDecID".equals(name))
				return null;
			Log.log("root", context).debug("Request object " + name + " from library " + library + "...");
			Object ret = core.requestObject(name, library);
			Log.log("root", context).debug("Object " + name + " from library " + library + " received");
			return ret;
		} else {
			Log.log("root", context).warn("Request object " + name + " list from library " + library + ": Core library not loaded");
			return null;
		}
	}

	/**
	 * True only when the key file loads, its owner or real address equals the given address, and
	 * it has not expired. Any exception while loading counts as false.
	 */
	private boolean isOfflineLicenseValid(String file, String address, Timestamp expired) {
		try {
			Key key = new Key(Toolbox.getWorkingDir() + File.separatorChar + file);
			return (address.equals(key.getOwnerAddress()) || address.equals(key.getRealAddress())) && !key.isExpired();
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Without a core, the result is an empty array; the log line shows element 0 when the core
	 * returns one.
	 */
	public String[] requestLastServerRelease(String nest, String version) throws Exception {
		if (core != null) {
			Log.log("root", context).debug("Request last server release...");
			String [] ret = core.requestLastServerRelease(nest, version);
			Log.log("root", context).debug("Last server release: " + (ret.length > 0 ? ret[0] : "undefined"));
			return ret;
		} else {
			Log.log("root", context).warn("Request last server release: Core library not loaded");
			return new String[0];
		}
	}

	public String requestServerNews(String nest, String version) throws Exception {
		if (core != null) {
			Log.log("root", context).debug("Request server news (" + nest + ")...");
			String ret = core.requestServerNews(nest, version);
			Log.log("root", context).debug("News received " + ret.length() + " chars");
			return ret;
		} else {
			Log.log("root", context).warn("Request server news (" + nest + "): Core library not loaded");
			return "";
		}
	}
	
	/**
	 * From here the device, account and synchronisation requests need a loaded core and throw
	 * LicenseErrorException without one.
	 */
	public String requestExistDevice(String devId) throws Exception {
		if (core != null) {
			String ret = core.requestDeviceExist(devId);
			return ret;
		} else {
			throw new LicenseErrorException("Нет доступа к серверу лицензирования");
		}
	}

    public String requestUntieDevice(String devId) throws Exception {
		if (core != null) {
			String ret = core.requestDeviceUntie(devId);
			return ret;
		} else {
			throw new LicenseErrorException("Нет доступа к серверу лицензирования");
		}
    }
    
    public int requestForCreatePrivateAccount(Map<String, String> info) throws Exception{
    	int response = -1;
    	if (core != null) {
    		response = core.sendInfoAboutCreatePrivateAccount(info);
			return response;
		} else {
			throw new LicenseErrorException("Нет доступа к серверу лицензирования");
		}    
    }
    
    /**
     * A null device array returns null without calling the core.
     */
    public byte[] requestNewProducesDevices(byte[] devices) throws Exception{
    	if (core != null) {
    		if(devices != null){
    			return core.sendNewProducesDevices(devices);
    		} else {
    			return null;
    		}
		} else {
			throw new LicenseErrorException("Нет доступа к серверу лицензирования");
		}    
    }
    
    public int requestSynchronizePeriod() throws Exception{
    	if (core != null) {
    		return core.getSynchronizePeriod();
		} else {
			throw new LicenseErrorException("Нет доступа к серверу лицензирования");
		}    
    }
    
    public void requestGoodsPackage(byte[] data) throws Exception{
    	if (core != null) {
    		core.synchronizeGoods(data);
		} else {
			throw new LicenseErrorException("Нет доступа к серверу лицензирования");
		}    
    }
    
    public void requestRepairHistoryPackage(byte[] data) throws Exception{
   	if (core != null) {
   		core.synchronizeRepairHistory(data);
		} else {
			throw new LicenseErrorException("Нет доступа к серверу лицензирования");
		}    
    }
    
    public void requestStorageHistoryPackage(byte[] data) throws Exception{
   	if (core != null) {
   		core.synchronizeStorageHistory(data);
		} else {
			throw new LicenseErrorException("Нет доступа к серверу лицензирования");
		}    
    }
    
    public void requestDevicesPackage(byte[] data) throws Exception{
   	if (core != null) {
   		core.synchronizeDevices(data);
		} else {
			throw new LicenseErrorException("Нет доступа к серверу лицензирования");
		}    
    }

	/**
	 * Without a core the status is kept in localServerStatus, and getServerStatus reads it back
	 * from there.
	 */
	public void setServerStatus(String status) {
		if (core != null) {
			core.setServerStatus(status);
		} else {
			localServerStatus = status;
		}
	}

	public String getServerStatus() {
		if (core != null) {
			String ret = core.getServerStatus();
			return ret;
		} else {
			return localServerStatus;
		}
	}
	
	/**
	 * Refused while this server takes part in mirroring, in either role. Otherwise the upgrade
	 * runs on a new thread, so this returns at once and any failure only appears in the log.
	 */
	public void upgradeServerVersion(final String nest, final String version) throws RequestErrorException {
		if (EPPSToolbox.isMirrorMaster()) {
			throw new RequestErrorException("Остановите зеркалирование и повторите обновление");
		}
		if (EPPSToolbox.isMirrorSlave()) {
			throw new RequestErrorException("Остановите зеркалирование на передающем сервере и повторите обновление");
		}
		if (core != null) {
			Log.log("root", context).debug("Request upgrade server version...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						core.upgradeServerVersion(nest, version);
					} catch (Exception ex) {
						Log.log("root", context).warn(ex, ex);
					}
				}
			}).start();
			Log.log("root", context).debug("Upgrade server version process started");
		} else {
			Log.log("root", context).warn("Request upgrade server version: Core library not loaded");
		}
	}
	
	/**
	 * Counts non-overlapping occurrences by comparing lengths: for "1.2.3" and ".", (5 - 3) / 1 =
	 * 2.
	 */
	public static int count(String str, String target) {
		return (str.length() - str.replace(target, "").length()) / target.length();
	}

	/**
	 * A release with exactly two dots counts as stable and gets the getVersionExt suffix; EP
	 * builds always get it.
	 */
	public String getCurrentServerRelease() {
		if (core != null) {
			boolean stable = count(core.getCurrentServerRelease(), ".") == 2;
			return core.getCurrentServerRelease() + (stable || "EP".equals(getVersionExt()) ? getVersionExt() : "");
		} else {
			// The packed version holds major in bits 24-31, minor in bits 16-23 and release in
			// bits 0-15. For example 0x02050003 gives 2, 5 and 3.
			long ver = (version >> 24) & 0xFF;
			long subVersion = (version >> 16) & 0xFF;
			long release = version & 0xFFFF;
			
			String v =  ver + "." + subVersion + (release == 0 && revision == 0 ? "" : "." + release + (revision == 0 ? "" : "." + revision));
			boolean stable = count(v, ".") == 2;
			return v + ((stable || "EP".equals(getVersionExt())) ? getVersionExt() : "");
		}
	}

	/**
	 * True with no core at all, or with a core built locally from a key.
	 */
	public boolean isDebugMoode() {
		return core == null || limitedMode;
	}
	
	/**
	 * Without a core, a fixed label is returned, chosen by the ISOLATED bit, instead of the stored
	 * name.
	 */
	public String getLicenseName() {
		return core == null ? (Root.getInstance().isIsolated() ? "АВТОНОМНЫЙ РЕЖИМ" : "ОТЛАДОЧНЫЙ РЕЖИМ") : licenseName;
	}
	
	public Timestamp getLicenseExpired() {
		return core == null ? new Timestamp(0) : licenseExpired;
	}
	
	public Timestamp getLicenseIsolated() {
		return licenseIsolated;
	}

	/**
	 * Opens a fresh licence connection, logs in again and updates the core's valid key. It then
	 * asks the server to measure reachability of the given protocol, SSL flag and port.
	 */
	public long ping(Protocol protocol, boolean ssl, int port) throws InterruptedException, LicenseErrorException, Exception {
		long ping;
		
		// The packet is closed by try-with-resources, including on the early return of -1.
		try (TCPPacket tcpPacket = connect()) {
			Key key = login(tcpPacket);
			if (core != null)
				core.setValidKey(key);
			
			// Request layout: protocol ordinal as a WORD, SSL as one byte (1 or 0), then the port
			// as a WORD.
			ByteBuffer packet = new ByteBuffer()
					.putWord(protocol.ordinal())
					.putByte(ssl ? 1 : 0)
					.putWord(port);
			
			tcpPacket.write(0xB0, packet.getBuffer());
			
			tcpPacket.read();
			// Any non-zero reply ID yields -1; otherwise the reply's DWORD is returned.
			if (tcpPacket.getID() != 0) {
				return -1;
			}
			ping = Toolbox.unpackDWord(tcpPacket.getData());
		}
		
		return ping;
	}

	public boolean isSsl() {
		return ssl;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getAddress() {
		return address;
	}
	
	/**
	 * limitations 1 gives PK5-only, 4 gives PK4-only, and 5 or 0 gives neither.
	 */
	public boolean isPk5Only() {
		return (limitations & LIMITED_PK5_ENABLE) != 0 && (limitations & LIMITED_PK4_ENABLE) == 0;
	}
	 
	public boolean isPk4Only() {
		return (limitations & LIMITED_PK4_ENABLE) != 0 && (limitations & LIMITED_PK5_ENABLE) == 0;
	}
	 
	public boolean isIsolated() {
		return (limitations & LIMITED_ISOLATED) != 0;
	}
	
	public void setPk5Enable(boolean on) {
		if (on)
			limitations |= LIMITED_PK5_ENABLE;
		else
			limitations &= ~LIMITED_PK5_ENABLE;
	}

	public void setPk4Enable(boolean on) {
		if (on)
			limitations |= LIMITED_PK4_ENABLE;
		else
			limitations &= ~LIMITED_PK4_ENABLE;
	}

	public void setIsolated(boolean on) {
		if (on)
			limitations |= LIMITED_ISOLATED;
		else
			limitations &= ~LIMITED_ISOLATED;
	}

	/**
	 * The EP branches in init, initTariff and getCurrentServerRelease depend on this value.
	 */
	public String getVersionExt() {
		return "";
	}

    public boolean isTestKey() {
        return testKey;
    }

    public void setTestKey(boolean testKey) {
        this.testKey = testKey;
    }

	public long getVersion() {
		return version;
	}

    public void setLisenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public void setLicenseExpired(Timestamp licenseExpired) {
        this.licenseExpired = licenseExpired;
    }

	/**
	 * Called with the bytes of a new core, or with an empty array to re-initialise the current
	 * core from its own valid key in limited mode.
	 */
	public void init(byte[] bytes) throws Exception {
		
		// The empty-array branch needs an existing core, because it reads the key from that core.
		if (core != null && bytes.length == 0) {
			core.init(core.getValidKey());
			limitedMode = true;

			setLisenseName(core.getValidKey().getOwnerName());
			setLicenseActivated(new Timestamp(core.getValidKey().getGenerated().getTime()));
			setLicenseExpired(new Timestamp(core.getValidKey().getExpired().getTime()));

			Log.log("root", context).debug("Core library mounted");
		} else {
			// Replacing a live core carries over its status, test flag, key and pending outbound
			// messages, so nothing queued is lost.
			IRootCore temp = core;
			core = (IRootCore)Toolbox.createObject("RootCore", bytes);
			core.setServerVersion(version, (int)revision);
			core.setTestKey(testKey);
			if (temp != null) {
				core.setServerStatus(temp.getServerStatus());
				core.setTestKey(temp.isTestKey());
				core.setValidKey(temp.getValidKey());
				// The queue is cleared before copying, so the new core holds exactly the old
				// core's pending items.
				core.getOutQueue().clear();
				core.getOutQueue().addAll(temp.getOutQueue());
			}
			limitedMode = false;

			Log.log("root", context).debug("Core library received");
		}
	}

	public void release() {
		if (core != null)
			core.release();
	}

	public void setValidKey(Key key) throws LicenseErrorException {
		if (core != null) {
			core.setValidKey(key);
		} else {
			throw new LicenseErrorException("Нет доступа к серверу лицензирования");
		}
	}

	public Queue<byte[]> getOutQueue() throws LicenseErrorException {
		if (core != null) {
			return core.getOutQueue();
		} else {
			throw  new  LicenseErrorException("Нет доступа к серверу лицензирования");
		}
	}

	public int getPartsCount() throws LicenseErrorException {
		if (core != null) {
			return core.getPartsCount();
		} else {
			throw  new  LicenseErrorException("Нет доступа к серверу лицензирования");
		}
	}

	public void setPartsCount(int partsCount) throws LicenseErrorException {
		if (core != null) {
			core.setPartsCount(partsCount);
		} else {
			throw  new  LicenseErrorException("Нет доступа к серверу лицензирования");
		}
	}

	public void setUpgradeSize(long size) throws LicenseErrorException {
		if (core != null) {
			core.setUpgradeSize(size);
		} else {
			throw  new  LicenseErrorException("Нет доступа к серверу лицензирования");
		}
	}

	public long getUpgradeSize() throws LicenseErrorException {
		if (core != null) {
			return core.getUpgradeSize();
		} else {
			throw  new  LicenseErrorException("Нет доступа к серверу лицензирования");
		}
	}

	public ByteBuffer getUpgradeData() throws LicenseErrorException {
		if (core != null) {
			return core.getUpgradeData();
		} else {
			throw  new  LicenseErrorException("Нет доступа к серверу лицензирования");
		}
	}

	public String requestAdditionalInfo(Map<String, String> arrayParams) throws LicenseErrorException, Exception {
		if (core != null) {
			return core.requestAdditionalInfo(arrayParams);
		} else {
			throw  new  LicenseErrorException("Нет доступа к серверу лицензирования");
		}
	}

	public Timestamp getLicenseActivated() {
		return licenseActivated;
	}

	public void setLicenseActivated(Timestamp licenseActivated) {
		this.licenseActivated = licenseActivated;
	}

	public ITariff getTariff() {
		return tariff;
	}

	public void setTariff(ITariff tariff) {
		this.tariff = tariff;
		Log.log("root", context).debug("TARIFF: " + tariff.toString());
	}
	
	public List<ITariffOption> getTariffOptions() {
		return tariffOptions;
	}

	/**
	 * Does nothing while a test key is active, so test sessions never remove cached data.
	 */
	public void clear(String library) throws SQLException {
		if (!Root.getInstance().isTestKey()) {
			try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM remote_cache WHERE library=?")) {
				ps.setString(1, library);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Upserts one row per name and library, recording the key's owner address, file name and
	 * expiry, plus this singleton's activation time. Skipped while a test key is active.
	 */
	public void store(Key key, String name, String library, byte[] data) throws SQLException {
		if (!Root.getInstance().isTestKey()) {
			try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT id FROM remote_cache WHERE name=? AND library=?")) {
				ps.setString(1, name);
				ps.setString(2, library);
				ResultSet rs = ps.executeQuery();
				// The existing row's id binds to the ninth parameter only for the UPDATE; the
				// INSERT has eight parameters.
				boolean found = rs.next();
				try (
					PreparedStatement px = DB.connect("data").prepareStatement(found
					? "UPDATE remote_cache SET name = ?, library = ?, time = ?, data = ?, license_address = ?, license_file = ?, license_expired = ?, license_activated = ? WHERE id = ?"
					: "INSERT INTO remote_cache (name, library, time, data, license_address, license_file, license_expired, license_activated)"
							+ " VALUES (?,?,?,?,?,?,?,?)")
					) {
					px.setString(1, name);
					px.setString(2, library);
					px.setTimestamp(3, new Timestamp(AtomTime.currentTime().getTime()));
					px.setBytes(4, data);
					px.setString(5, key.getOwnerAddress());
					px.setString(6, key.getFileName());
					px.setTimestamp(7, new Timestamp(key.getExpired().getTime()));
					px.setTimestamp(8, Root.getInstance().getLicenseActivated());
					if (found)
						px.setLong(9, rs.getLong("id"));
					px.executeUpdate();
				}
			}
		}
	}

	/**
	 * Returns null when no row matches. Unlike store and clear, it reads whatever the test-key
	 * setting is.
	 */
	public byte[] load(String name, String library) throws SQLException {
		byte[] data = null;
		try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM remote_cache WHERE name=? AND library=?")) {
			ps.setString(1, name);
			ps.setString(2, library);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				data = rs.getBytes("data");
			}
		}
		return data;
	}

	/**
	 * Builds a multi-line, tab-indented text of address, licence server, owner, expiry, tariff,
	 * mode and options.
	 */
	public String getInfo() {
		String str = "";
		str += "	Внешний адрес: " + Settings.getInstance().<String> get("server.address", "") + "\n";
		str += "	Сервер лицензирования: " + Root.getInstance().getAddress() + ":" + Root.getInstance().getPort() + (Root.getInstance().isSsl() ? "/SSL" : "") + "\n";
		str += "	Владелец лицензии: " + Root.getInstance().getLicenseName() + "\n";
		// An expiry no later than 5 minutes after the epoch, which includes the 0 used without a
		// core, is shown as unlimited rather than as a dd.MM.yyyy date.
		str += "	Действительна до: " + (Root.getInstance().getLicenseExpired().getTime() <= new Date(5 * 60 * 1000).getTime() ? "Без ограничений" : new SimpleDateFormat("dd.MM.yyyy").format(Root.getInstance().getLicenseExpired())) + "\n";
		if (getTariff() != null) {
			str += "	Тарифный план: " + getTariff().toString() + "\n";
			str += "	Режим работы: " + (isPk5Only() ? "САТУРН" : (isPk4Only() ? "ЮПИТЕР" : "БЕЗ ОГРАНИЧЕНИЙ")) + "\n";
			for (ITariffOption o : getTariffOptions()) {
				str += "	  + " + o.toString() + "\n";
			}
		}
		
		return str;
	}
	
	/**
	 * Always true when the DEBUG_1964_MODULES_PATH setting is non-empty. Otherwise false for a
	 * tariff whose id is 666, and else true only when some loaded option has the given id.
	 */
	public boolean isTariffOptionIncluded(int opt) {
		if (!Settings.getInstance().<String> get("DEBUG_1964_MODULES_PATH", "").isEmpty())
			return true;
		if (getTariff().getId() == 666L)
			return false;
		for (ITariffOption o : tariffOptions)
			if (o.getId() == opt)
				return true;
		return false;
	}
	
	/**
	 * Returns the first option with the id, or null.
	 */
	public ITariffOption getTariffOption(int opt) {
		for (ITariffOption o : tariffOptions)
			if (o.getId() == opt)
				return o;
		return null;
	}
	
	/**
	 * Collects per-watcher billing for five types and keeps only those with at least one online
	 * count.
	 */
	public List<IBilling> getBilling(Timestamp start, Timestamp stop) throws SQLException {
		List<IBilling> list = new ArrayList<>();
		for (IWatcher w : Watcher.list()) {
			IBilling b = ((Watcher)w).getBilling(BillingType.JUPITER, start, stop);
			if (b.getCountOnline() > 0) {
				list.add(b);
			}
			b = ((Watcher)w).getBilling(BillingType.SATURN, start, stop);
			if (b.getCountOnline() > 0) {
				list.add(b);
			}
			b = ((Watcher)w).getBilling(BillingType.OTHER, start, stop);
			if (b.getCountOnline() > 0) {
				list.add(b);
			}
			b = ((Watcher)w).getBilling(BillingType.TK, start, stop);
			if (b.getCountOnline() > 0) {
				list.add(b);
			}
			b = ((Watcher)w).getBilling(BillingType.UMKA, start, stop);
			if (b.getCountOnline() > 0) {
				list.add(b);
			}
		}
		
		return list;
	}
	
	public String getLicensePin() {
		return licensePin;
	}

	/**
	 * A key counts as cached when a "tariff" row matches its owner address, file name and expiry,
	 * or when a file with the same name and an .opt extension exists beside it.
	 */
	private boolean isCached(Key key) throws SQLException {
		try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM remote_cache WHERE name=? AND library=? AND license_address=? AND license_file=? AND license_expired=?")) {
			ps.setString(1, "tariff");
			ps.setString(2, "tariff");
			ps.setString(3, key.getOwnerAddress());
			ps.setString(4, key.getFileName());
			ps.setTimestamp(5, new Timestamp(key.getExpired().getTime()));
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				return true;
			String opt = Toolbox.getWorkingDir() + File.separatorChar + key.getFileName();
			// Only a trailing .key is replaced, so "a.key" becomes "a.opt".
			opt = opt.replaceAll("\\.key$", ".opt");
			return new File(opt).exists();
		}
	}
	
}
