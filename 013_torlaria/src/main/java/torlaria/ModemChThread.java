/*
 * Runs one GSM voice-modem line over a TCP connection as an automated phone menu: it answers
 * calls, plays stored prompts, reads caller keypresses and starts or ends a check of the caller's
 * entities. A dedicated thread loops every 100 ms. On each pass it runs its timers, handles or
 * sends the head of a command queue, reads whatever the modem returned, confirms sent commands by
 * their echo, reacts to the response according to the modem state, and drops confirmed commands.
 * Queue entries such as WAIT_CREC_0, SLEEP, STATE_WAIT_CALL, GET_PIN and CHECK are acted on
 * locally and never written to the modem. Check progress for each port is kept in a KtsCheckData
 * taken from a shared map, so the static krosTestCheck can record results that the loop then reads
 * in STATE_CHECK.
 */
package torlaria;

import torlaria.enums.Ticket;
import torlaria.exceptions.NothingToCheckException;
import torlaria.exceptions.WrongPinException;
import torlaria.exceptions.WrongPinStateException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smpo.common.enums.ITState;
import smpo.common.enums.ModemState;
import smpo.common.exceptions.AccessDeniedException;
import smpo.common.exceptions.BlockedException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.TariffNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IWatcher;
import smpo.common.interfaces.KtsEntity;
import smpo.common.network.TCPConnector;
import smpo.common.primitives.ModemStateObject;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.factory.Settings;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.kts.KtsHelper;

public class ModemChThread implements Runnable {

	/**
	 * Shared by all instances, so only one connection at a time uploads sound files.
	 */
	private static final Object locker = new Object();

	/**
	 * The head is the command in progress: once written it stays at the head until its echo marks
	 * it fixed and removeDoneCommands takes it out, so nothing after it is sent earlier.
	 */
	private final ConcurrentLinkedDeque<Query> queue = new ConcurrentLinkedDeque<>();

	private final Thread thread;

	private final String logPrefix;

	/**
	 * While true, real modem commands wait at the head until "CREC: 0" arrives or 20 seconds have
	 * passed.
	 */
	private boolean waitCREC0 = false;
	private long waitCREC0TickStart = 0;
	/**
	 * Time of the last write; an idle queue polls AT+CREG? once this is older than
	 * MAX_SENDING_DOWNTIME.
	 */
	private long lastSendCmdTick = 0;
	/**
	 * Set when the echo of the 1.amr playback arrives; 0 means the key-choice timer is off.
	 */
	private long waitChoiceTick = 0;
	/**
	 * Set when the echo of the 8.amr playback arrives; 0 means the PIN timer is off.
	 */
	private long waitEnterPinTick = 0;
	/**
	 * DTMF keys collected in STATE_WAIT_PIN until '*' is pressed.
	 */
	private String enteredPin = "";

	/**
	 * Set during init when the file listing lacks a sound; checkSounds uploads them on the next
	 * pass.
	 */
	private boolean needLoadAmr = false;

	/**
	 * Caller ID from the first +CLIP seen; empty means not known yet, and addWaitCall clears it
	 * for the next call.
	 */
	private String phoneNumber = "";

	/**
	 * Records that ATA already failed once during this ring, so a further error also queues ATH.
	 */
	private boolean errATA = false;

	private ModemStateObject state = null;
	private TCPConnector sessionConnector = null;
	private final KtsCheckData data;

	/**
	 * Static and reassigned by every constructor from its context.
	 */
	private static Map<Integer, KtsCheckData> states = null;

	/**
	 * putIfAbsent reuses any KtsCheckData already stored for this port, so a new connection on the
	 * same port sees the earlier check state. The thread is started last, after every field it
	 * reads has been set.
	 */
	public ModemChThread(TCPConnector c, Map<String, Object> context, ModemStateObject modemState) {
		logPrefix = "ModemChTh(" + c.getPort() + ")";
		this.state = modemState;
		debug("\u0421onstructed class ModemChThread. ModemState = " + this.state.getState());

		// The context must hold this map; otherwise putIfAbsent throws NullPointerException and no
		// thread is started.
		states = (Map<Integer, KtsCheckData>) context.get("states");
		states.putIfAbsent(c.getPort(), new KtsCheckData());
		data = states.get(c.getPort());

		this.sessionConnector = c;

		thread = new Thread(this);
		thread.setName("ModemChThread-" + this.sessionConnector.getAddress().getHostAddress() + ":"
				+ this.sessionConnector.getPort());
		thread.start();
	}

	/**
	 * With ATE1 the modem echoes each command, which checkCommandResult relies on. The last
	 * command, AT+FSLS, matters most: its reply is what moves the state out of STATE_INIT.
	 */
	private void init() {
		setState(ModemState.STATE_INIT);
		addCmd("AT\r");
		addCmd("ATE1\r");
		addCmd("ATI1\r");
		addCmd("ATI\r");
		addCmd("ATI0\r");
		addCmd("ATI1\r");
		addCmd("ATI2\r");
		addCmd("ATI3\r");
		addCmd("ATI4\r");
		addCmd("ATI5\r");
		addCmd("ATI6\r");
		addCmd("ATI7\r");
		addCmd("ATI8\r");
		addCmd("ATI9\r");
		addCmd("AT&F\r");
		addCmd("AT+CMGF=0\r");
		addCmd("AT+CLIP=1\r");
		addCmd("AT+CREG?\r");
		addCmd("AT+GSMBUSY=0\r");
		addCmd("AT+DDET=1\r");
		addCmd("AT+FSLS=C:\\User\\\r");
	}

	/**
	 * Stops at the first file that fails, so the ready message is logged only when every sound was
	 * uploaded.
	 */
	private void loadSounds() throws IOException {
		for (String sound : Constants.SOUNDS)
			if (!loadSound(sound))
				return;
		debug("The service is ready to accept calls");
	}

	/**
	 * Runs a blocking handshake outside the queue. It creates the file and waits for OK, announces
	 * the size with AT+FSWRITE and waits for the ">" prompt, writes the raw bytes, then waits for
	 * OK. An empty resource (size 0) or a missing OK or prompt returns false.
	 */
	private boolean loadSound(String name) throws IOException {
		synchronized (locker) {
			String path = "/sounds/amr/" + name;
			byte[] content = new byte[12000];
			int sz = readFile(path, content);

			if (sz == 0)
				return false;
			writeWithDebug("AT+FSCREATE=C:\\User\\" + name + "\r");
			String from = readUntil("OK");
			debug("  <- ", from);
			if (!from.contains("OK"))
				return false;
			writeWithDebug("AT+FSWRITE=C:\\User\\" + name + ",0," + sz + ",60\r");
			from = readUntil(">");
			debug("  <- ", from);
			if (!from.contains(">"))
				return false;
			try {
				sessionConnector.getWriter().write(content, 0, sz);
				debug("  -> write content");
			}
			catch (IOException ex) {
				logError(ex);
				debug("write error content");
			}
			// Three tries in all: a reply without OK and a read timeout each move on to the next
			// try.
			for (int i = 0; i < 3; i++)
				try {
					from = readUntil("OK");
					debug("  <- ", from);
					if (from.contains("OK"))
						debug("Loaded file: ", name);
					else
						continue;
					return true;
				}
				catch (SocketTimeoutException ex) {
					debug("read was bad, try again ...");
				}
			debug("Error load file: ", name);
			return false;
		}
	}

	@Override
	public void run() {
		debug("start");
		try {
			init();
			// Any exception caught below ends the loop and the thread.
			while (!thread.isInterrupted()) {
				Thread.sleep(100L);

				checkSounds();

				checkCREC0();

				doIfStateWaitKey12();

				doIfStateWaitPin();

				doIfStateCheck();

				// Each local entry is removed by its handler, and continue skips the read for that
				// pass. A run of local entries is therefore handled one per 100 ms pass.
				if (!queue.isEmpty()) {
					Query next = queue.peek();

					// A head that was already sent is left alone here until it is confirmed.
					if (!next.isSended())
						switch (next.getCmd()) {
							case "WAIT_CREC_0":
								handleWaitCREC0Command();
								continue;
							case "SLEEP":
								handleSleepCommand();
								continue;
							case "STATE_SENDED_ATH":
								handleStateSendATHCommand();
								continue;
							case "STATE_WAIT_CALL":
								handleStateWaitCallCommand();
								continue;
							case "GET_PIN":
								handleGetPinCommand();
								continue;
							case "CHECK":
								handleCheckCommand();
								continue;
							default:
								handleModemCommand(next);
								break;
						}
				} else doIfQueueIsEmpty();

				debugDisconnectedConnector();

				// readString returns "" on a read timeout, so a quiet modem skips parsing.
				String receivedString = readString();

				if (!receivedString.isEmpty()) {
					debug("  <- ", receivedString);
					// Confirmation runs before parsing, because parsing may clear or refill the
					// queue.
					checkCommandResult(receivedString);
					parseResponse(receivedString);
				}

				removeDoneCommands();

				tryToWakeUpModem();
			}
		}
		catch (IOException | InterruptedException | KeyManagementException | NullPointerException ex) {
			logError(ex);
			debug("exit run:" + ex.toString());
		}

		debug("exit");
	}

	private void checkSounds() throws IOException {
		if (needLoadAmr) {
			loadSounds();
			needLoadAmr = false;
		}

	}

	/**
	 * The 20-second timeout stops a lost "CREC: 0" from stalling the queue: a pause set at 0 ms is
	 * released on the first pass after 20000 ms.
	 */
	private void checkCREC0() {
		if (waitCREC0 && System.currentTimeMillis() - waitCREC0TickStart > 20000L) {
			waitCREC0 = false;
			debug("release pause from timeout");
		}
	}

	/**
	 * The timer applies only while no check is running for this port.
	 */
	private void doIfStateWaitKey12() {
		if (state.getState() == ModemState.STATE_WAIT_KEY_1_2
				&& (data.isNew() || data.getItState() == ITState.IT_STATE_NONE)) {
			checkChoice12Time();
		}
	}

	/**
	 * Clears the queue so pending prompts are dropped, then plays 6.amr and hangs up.
	 * STATE_SENDED_ATH is queued before ATH, so the state has changed by the time the ATH reply is
	 * parsed.
	 */
	private void checkChoice12Time() {
		if (waitChoiceTick != 0 && System.currentTimeMillis() - waitChoiceTick > Constants.MAX_TIME_WAIT_CHOICE) {
			debug("Choice time is over");
			setState(ModemState.STATE_EXIT_WAIT_KEY);
			waitChoiceTick = 0;
			queue.clear();
			addVoiceCommand("6.amr");
			addCmd("STATE_SENDED_ATH");
			addCmd("ATH\r");
		}
	}

	private void doIfStateWaitPin() {
		if (state.getState() == ModemState.STATE_WAIT_PIN
				&& (data.isNew() || data.getItState() == ITState.IT_STATE_NONE)) {
			checkEnterPinTime();
		}
	}

	/**
	 * After 60000 ms without '*', plays 9.amr and goes back to the menu.
	 */
	private void checkEnterPinTime() {
		if (waitEnterPinTick != 0 && System.currentTimeMillis() - waitEnterPinTick > 60000L) {
			debug("Enter PIN time is over");
			addVoiceCommand("9.amr");
			toTheBeginning();
			waitEnterPinTick = 0;
		}
	}

	/**
	 * krosStopCheck resets itState to IT_STATE_NONE, so after one handler fires the other does
	 * not. toTheBeginning then moves the state out of STATE_CHECK.
	 */
	private void doIfStateCheck() {
		if (state.getState() == ModemState.STATE_CHECK) {
			handleFailResultState();
			handleOkResultState();
		}
	}

	private void handleFailResultState() {
		if (data.getItState() == ITState.IT_STATE_RESULT_FAIL) {
			debug("check=false");

			debug("kros_stop_check");
			krosStopCheck();

			waitChoiceTick = 0;
			addVoiceCommand("4.amr");
			toTheBeginning();
		}
	}

	private void handleOkResultState() {
		if (data.getItState() == ITState.IT_STATE_RESULT_OK) {
			debug("check=true");

			debug("kros_stop_check");
			krosStopCheck();

			waitChoiceTick = 0;
			addVoiceCommand("3.amr");
			toTheBeginning();
		}
	}

	/**
	 * Each local handler removes its own entry with poll, since the entry is never echoed.
	 */
	private void handleWaitCREC0Command() {
		waitCREC0 = true;
		waitCREC0TickStart = System.currentTimeMillis();
		debug("set pause");
		queue.poll();
	}

	private void handleSleepCommand() throws InterruptedException {
		debug("*");
		Thread.sleep(1000);
		debug("**");
		queue.poll();
	}

	private void handleStateSendATHCommand() {
		setState(ModemState.STATE_SENDED_ATH);
		queue.poll();
	}

	private void handleStateWaitCallCommand() {
		setState(ModemState.STATE_WAIT_CALL);
		queue.poll();
	}

	private void handleGetPinCommand() throws IOException, KeyManagementException {
		setState(ModemState.STATE_WAIT_PIN);
		enteredPin = "";
		queue.poll();
	}

	private void handleCheckCommand() throws IOException, KeyManagementException {
		debug("start check");
		startCheck();
		queue.poll();
	}

	/**
	 * While paused the command stays unsent at the head, and the pass waits an extra 100 ms.
	 */
	private void handleModemCommand(Query next) throws InterruptedException, IOException {
		if (waitCREC0) {
			debug(" pause... waiting for send nex cmd:", next.getCmd());
			Thread.sleep(100);
		} else {
			writeWithDebug(next.getCmd());

			// The send time starts the MAX_FIXED_TIME wait used by tryToWakeUpModem.
			next.setSended(true).setSendedTime(System.currentTimeMillis());
			lastSendCmdTick = next.getSendedTime();
		}
	}

	/**
	 * Keep-alive registration query, skipped while the caller is choosing a key or entering a PIN.
	 */
	private void doIfQueueIsEmpty() {
		if (System.currentTimeMillis() - lastSendCmdTick > Constants.MAX_SENDING_DOWNTIME
				&& state.getState() != ModemState.STATE_WAIT_KEY_1_2 && state.getState() != ModemState.STATE_WAIT_PIN)
			addCmd("AT+CREG?\r");
	}

	private void debugDisconnectedConnector() {
		if (!sessionConnector.isConnected())
			debug("DISCONNECTED");
	}

	/**
	 * The queue is rebuilt only when at least one entry was fixed, keeping the order of the rest.
	 */
	private void removeDoneCommands() {
		List<Query> notFixed = new ArrayList<>();
		for (Query i : queue)
			if (!i.isFixed())
				notFixed.add(i);
		if (notFixed.size() != queue.size()) {
			queue.clear();
			queue.addAll(notFixed);
			debug("find fixed cmd");
		}
	}

	/**
	 * For a sent command with no echo after MAX_FIXED_TIME, writes a bare AT and resets that
	 * command's send time. The poke then repeats once per MAX_FIXED_TIME rather than on every
	 * pass, and the command itself is not resent.
	 */
	private void tryToWakeUpModem() throws IOException {
		for (Query i : queue)
			if (i.isSended() && !i.isFixed() && System.currentTimeMillis() - i.getSendedTime() > Constants.MAX_FIXED_TIME) {
				writeWithDebug("AT\r");
				i.setSendedTime(System.currentTimeMillis());
				lastSendCmdTick = i.getSendedTime();
			}
	}

	/**
	 * Marks at most one command, the first sent one whose exact text appears in the reply. A
	 * pending "AT\r" accepts any reply that contains "AT".
	 */
	private void checkCommandResult(String receivedString) {
		for (Query i : queue) {
			if (!i.isSended())
				continue;
			if (i.getCmd().equals("AT\r")) {
				if (!receivedString.contains("AT"))
					continue;
				i.setFixed(true);
			} else if (receivedString.contains(i.getCmd()))
				i.setFixed(true);
			else
				continue;
			break;
		}
	}

	/**
	 * The playback echo, NO CARRIER and registration replies are handled whatever the state and
	 * end parsing. The "CREC: 0" check never ends parsing.
	 */
	private void parseResponse(String resp) {
		handleCREC0Response(resp);

		if (handleATCREC4Response(resp))
			return;

		if (handleNoCarrierResponse(resp))
			return;

		if (handleCREGResponse(resp))
			return;

		switch (state.getState()) {
			case STATE_INIT:
				handleStateInitResponse(resp);
				break;
			case STATE_WAIT_CALL:
				handleStateWaitCallResponse(resp);
				break;
			case STATE_SENDED_ATA:
				handleStateSendedATAResponse(resp);
				break;
			case STATE_SENDED_ATH:
				handleStateSendedATHResponse(resp);
				break;
			case STATE_WAIT_KEY_1_2:
				handleStateWaitKey12Response(resp);
				break;
			case STATE_WAIT_PIN:
				handleStateWaitPinResponse(resp);
				break;
			default:
				break;
		}
	}

	private void handleCREC0Response(String resp) {
		if (waitCREC0 && resp.contains("CREC: 0")) {
			waitCREC0 = false;
			debug("release pause");
		}
	}

	/**
	 * On ERROR the same playback command is put back at the head with SLEEP before it, so it is
	 * replayed after one second. The 31 characters cover a five-character name such as 1.amr: 10
	 * for AT+CREC=4, plus 1 quote, 8 for the path, 5 for the name, 1 quote, 5 for ",0,80" and 1
	 * for "\r".
	 */
	private boolean handleATCREC4Response(String resp) {
		int n = resp.indexOf("AT+CREC=4");
		if (n != -1) {
			if (resp.contains("ERROR") && resp.length() >= n + 31) {
				String lastPlayed = resp.substring(n, n + 31);
				addToHeadCmd(lastPlayed);
				addToHeadCmd("SLEEP");
				debug("repeat amr-file");
			}

			// Both timers start from the playback echo, not from the end of the prompt.
			if (resp.contains("AT+CREC=4,\"C:\\User\\1.amr\"")) {
				waitChoiceTick = System.currentTimeMillis();
			}

			if (resp.contains("AT+CREC=4,\"C:\\User\\8.amr\"")) {
				waitEnterPinTick = System.currentTimeMillis();
			}

			return true;
		}
		return false;
	}

	private boolean handleNoCarrierResponse(String resp) {
		if (resp.contains("NO CARRIER")) {
			addWaitCall();
			return true;
		}
		return false;
	}

	/**
	 * The bare echo of AT+CREG? is consumed without parsing. Only replies in mode 0 are decoded;
	 * for example "+CREG: 0,5" logs roaming. Other CREG text falls through to the state handlers.
	 */
	private boolean handleCREGResponse(String resp) {
		if (resp.contains("CREG")) {
			if (resp.equals("AT+CREG?\r\r\n"))
				return true;

			Pattern pattern = Pattern.compile("\\+CREG: 0,([0-5])");
			Matcher matcher = pattern.matcher(resp);
			if (matcher.find()) {
				Integer stat = Integer.parseInt(matcher.group(1));
				switch (stat) {
					case 0:
						debug("Not registered");
						break;
					case 1:
						debug("Registered, home network");
						break;
					case 2:
						debug("Not registered, but MT is currently searching a new operator to register to");
						break;
					case 3:
						debug("Registration denied");
						break;
					case 4:
						debug("Registration Unknown");
						break;
					case 5:
						debug("Registered, roaming");
						break;
					default:
						break;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * If any name in Constants.SOUNDS is missing from the listing, the upload is flagged. The
	 * state becomes STATE_WAIT_CALL either way.
	 */
	private void handleStateInitResponse(String resp) {
		if (resp.contains("AT+FSLS=C:\\User\\")) {
			for (String sound : Constants.SOUNDS)
				if (!resp.contains(sound)) {
					debug("Load amr-files");
					needLoadAmr = true;
					break;
				}
			if (!needLoadAmr)
				debug("The service is ready to accept calls");
			setState(ModemState.STATE_WAIT_CALL);
		}
		if (resp.contains("ERROR"))
			debug("init error");
	}

	/**
	 * addPhone runs on every reply, so caller ID is picked up whether it comes with RING or later.
	 */
	private void handleStateWaitCallResponse(String resp) {
		if (resp.contains("RING")) {
			addCmd("ATA\r");
			errATA = false;
			setState(ModemState.STATE_SENDED_ATA);
		}
		addPhone(resp);
	}

	/**
	 * The first ERROR queues SLEEP then ATA at the head. A later ERROR also queues ATH behind
	 * them: SLEEP, ATA, ATH. On OK, GSMBUSY=1 is sent, which addWaitCall later sets back to 0. An
	 * unknown number hears 5.amr and is hung up on.
	 */
	private void handleStateSendedATAResponse(String resp) {
		if (resp.contains("ERROR")) {
			if (errATA)
				addToHeadCmd("ATH\r");
			errATA = true;
			debug("get ATA error!");
			addToHeadCmd("ATA\r");
			addToHeadCmd("SLEEP");
			return;
		}
		if (resp.contains("OK")) {
			setState(ModemState.STATE_NOT_DEFINED);
			addCmd("AT+GSMBUSY=1\r");

			if (isPhoneExists())
				toTheBeginning();
			else {
				addVoiceCommand("5.amr");
				addCmd("STATE_SENDED_ATH");
				addCmd("ATH\r");
			}
		}
		addPhone(resp);
	}

	/**
	 * ATH is retried after a one-second SLEEP on ERROR; OK returns the line to waiting for a call.
	 */
	private void handleStateSendedATHResponse(String resp) {
		if (resp.contains("ERROR")) {
			addToHeadCmd("ATH\r");
			addToHeadCmd("SLEEP");
		} else if (resp.contains("OK")) {
			setState(ModemState.STATE_NOT_DEFINED);
			addWaitCall();
		}
	}

	/**
	 * Key 1 starts either PIN entry (8.amr, then GET_PIN) or a check directly, as shouldAskPin
	 * decides. A check already in progress makes it do nothing. Key 2 ends the call the same way
	 * the choice timeout does.
	 */
	private void handleStateWaitKey12Response(String resp) {
		if (resp.contains("DTMF: 1")) {
			debug("The caller pressed the button 1");
			//Но если уже есть запущенная транзакция то ничего не делаем
			if (data.getItState() != null && data.getItState() != ITState.IT_STATE_NONE) {
				debug("check already started");
			} else {
				enteredPin = "";
				if (shouldAskPin()) {
					addVoiceCommand("8.amr");
					addCmd("GET_PIN");
					debug("add cmd GET_PIN");
				} else {
					addCmd("CHECK");
					debug("add cmd CHECK");
				}
			}
		} else if (resp.contains("DTMF: 2")) {
			debug("The caller pressed the button 2");
			if (state.getState() == ModemState.STATE_EXIT_WAIT_KEY) {
				return;
			}
			setState(ModemState.STATE_EXIT_WAIT_KEY);
			waitChoiceTick = 0;
			waitEnterPinTick = 0;
			queue.clear();
			addVoiceCommand("6.amr");
			addCmd("STATE_SENDED_ATH");
			addCmd("ATH\r");
		}
	}

	/**
	 * Only the first DTMF in one read is taken. Digits and '+' are appended, and '*' ends entry.
	 * For example, 1, 2, 3 then * queues CHECK with "123". An empty PIN plays 9.amr and returns to
	 * the menu.
	 */
	private void handleStateWaitPinResponse(String resp) {
		Pattern pattern = Pattern.compile("DTMF: ([0-9+*])");
		Matcher matcher = pattern.matcher(resp);
		if (matcher.find()) {
			String key = matcher.group(1);
			debug("The caller pressed the button " + key);
			if (key.equals("*")) {
				if (enteredPin.isEmpty()) {
					addVoiceCommand("9.amr");
					toTheBeginning();
				} else {
					addCmd("CHECK");
					debug("add cmd CHECK");
				}
			} else
				enteredPin += key;
		}
	}

	/**
	 * Both timers are cleared here; the key timer restarts when the echo of this 1.amr playback
	 * arrives.
	 */
	private void toTheBeginning() {
		addVoiceCommand("1.amr");
		setState(ModemState.STATE_WAIT_KEY_1_2);
		waitChoiceTick = 0;
		waitEnterPinTick = 0;
	}

	private void addCmd(String s) {
		queue.add(new Query().setCmd(s));
	}

	private void addToHeadCmd(String s) {
		queue.addFirst(new Query().setCmd(s));
	}

	private void setState(ModemState s) {
		state.setState(s);
		debug("Set state=" + s);
	}

	/**
	 * Every prompt is followed by WAIT_CREC_0, so the next real command waits for playback to
	 * finish.
	 */
	private void addVoiceCommand(String voice) {
		addCmd("AT+CREC=4,\"C:\\User\\" + voice + "\",0,80\r");
		addCmd("WAIT_CREC_0");
	}

	/**
	 * Drops all queued work, stops any running check, and restores GSMBUSY=0 before the next call.
	 */
	private void addWaitCall() {
		queue.clear();
		if (data.getStarted() != null) {
			debug("kros_stop_check");
			krosStopCheck();
		}
		addCmd("STATE_WAIT_CALL");
		addCmd("AT+GSMBUSY=0\r");
		phoneNumber = "";
	}

	/**
	 * The offset 8 is the length of the +CLIP prefix with its quote. For example, +CLIP: "123",129
	 * gives "123". Only the first number seen per call is kept.
	 */
	private void addPhone(String resp) {
		if (phoneNumber.isEmpty()) {
			int start = resp.indexOf("+CLIP: \"");
			if (start != -1) {
				int end = resp.indexOf("\",", start + 8);
				if (end != -1) {
					phoneNumber = resp.substring(start + 8, end);
					debug("Ring phone: ", phoneNumber);
				}
			}
		}
	}

	/**
	 * Line breaks are turned into spaces and the text is quoted, so each modem reply logs on one
	 * line.
	 */
	private void debug(String s, String s2) {
		Log.log("rc-TorlaRia", logPrefix).debug(Thread.currentThread().getId() + " " + s + "'"
				+ s2.replace('\r', ' ').replace('\n', ' ') + "'");
	}

	private void debug(String s) {
		Log.log("rc-TorlaRia", logPrefix).debug(Thread.currentThread().getId() + " " + s);
	}

	private void logError(Throwable ex) {
		Log.log("rc-TorlaRia", logPrefix).error(ex, ex);
	}

	/**
	 * Does one read, mapping each byte to a char. A timeout gives "", and so does end of stream
	 * (-1), since the loop then runs zero times.
	 */
	private String readString() throws IOException {
		byte[] from = new byte[Constants.MAX_REC_BUF_SIZE_CHANNEL];
		String str = "";
		int len;
		try {
			len = sessionConnector.getReader().read(from);
			for (int i = 0; i < len; i++) str += (char) from[i];
		}
		catch (SocketTimeoutException ex) {
		}
		return str;
	}

	/**
	 * A SocketTimeoutException from here reaches the caller; loadSound uses it to retry.
	 */
	private String readUntil(String ansver) throws IOException {
		return sessionConnector.readString(ansver);
	}

	private boolean write(String cmd) throws IOException {
		sessionConnector.writeString(cmd);
		return true;
	}

	private void writeWithDebug(String cmd) throws IOException {
		if (write(cmd))
			debug("  -> ", cmd);
		else
			debug("write error: ", cmd);
	}

	/**
	 * Returns the number of bytes read into content; an IOException returns the count read before
	 * it.
	 */
	private int readFile(String name, byte[] content) {
		int cnt = 0;
		try (InputStream fin = ModemChThread.class.getResourceAsStream(name)) {
			int i;
			while ((i = fin.read()) != -1) content[cnt++] = (byte) i;
		}
		catch (IOException ex) {
			logError(ex);
		}
		return cnt;
	}

	/**
	 * Only whether the lookup throws matters; the returned set is ignored.
	 */
	private boolean isPhoneExists() {
		try {
			GuardFactory.getInstance().getResponsiblesByPhone(phoneNumber);
			return true;
		}
		catch (ResponsibleNotFoundException ex) {
			Log.log("rc-TorlaRia", "tk-test").warn(ex, ex);
			return false;
		}
	}

	/**
	 * The decision is stored in data so checkForWrongPinState can compare it with the PIN given
	 * later.
	 */
	private boolean shouldAskPin() {
		try {
			data.setShouldAskPin(KtsHelper.shouldAskPin(GuardFactory.getInstance().getResponsiblesByPhone(phoneNumber),
					"rc-TorlaRia", logPrefix));
			return data.isShouldAskPin();
		}
		catch (ResponsibleNotFoundException ex) {
			logError(ex);
			return false;
		}
	}

	/**
	 * A PIN that Long.valueOf rejects (such as "1+2") plays 9.amr. After the start attempt,
	 * WRONG_PIN plays 9.amr, any other failure plays 7.amr, and success enters STATE_CHECK with
	 * 2.amr.
	 */
	private void startCheck() throws IOException, KeyManagementException {
		debug("kros_start_check");

		Long pin = null;
		if (!enteredPin.isEmpty())
			try {
				pin = Long.valueOf(enteredPin);
			}
			catch (NumberFormatException ex) {
				debug("start check failed");
				addVoiceCommand("9.amr");
				toTheBeginning();
				return;
			}
		krosStartCheck(pin);
		if (Ticket.STARTED != data.getTicket()) {
			debug("start check failed");

			if (Ticket.WRONG_PIN == data.getTicket())
				addVoiceCommand("9.amr");
			else
				addVoiceCommand("7.amr");

			toTheBeginning();

		} else {
			debug("start check success");
			setState(ModemState.STATE_CHECK);
			addVoiceCommand("2.amr");
		}
	}

	/**
	 * Resets data, then walks the caller's responsible ids in set order and stops at the first one
	 * with sensors or sections to check. Only that one's license is validated. Each failure sets
	 * its ticket and IT_STATE_NONE, and the phone number is stored in every case.
	 */
	private void krosStartCheck(Long pin) {
		data.toDefault();

		try {
			checkForWrongPinState(pin);

			Set<Long> callers = GuardFactory.getInstance().getResponsiblesByPhone(phoneNumber);

			IResponsible caller = null;

			List<KtsEntity> entityForCheck = new ArrayList<>();

			// The list only grows on the iteration that breaks, so it holds one responsible's
			// entities. If none match, caller is the last one visited.
			for (Long callerId : callers) {
				caller = GuardFactory.getInstance().getResponsible(callerId);
				entityForCheck.addAll(KtsHelper.findSensorsForCheck(caller, pin, "rc-TorlaRia", logPrefix));
				entityForCheck.addAll(KtsHelper.findSectionsForCheck(caller, pin, "rc-TorlaRia", logPrefix));
				if (!entityForCheck.isEmpty()) {
					validateLicense(caller);
					break;
				}
			}

			checkForEmptyEntities(caller, entityForCheck, pin);
			KtsHelper.makeExceptionIfItAlreadyInTest(entityForCheck);
			KtsHelper.addEntityForCheck(entityForCheck, caller, "rc-TorlaRia", logPrefix);

			// These fields are set only after every check above has passed.
			data.setStarted(AtomTime.currentTime());
			data.setEntitiesForCheck(entityForCheck);
			data.setSuccessful(new ArrayList<>());
			data.setItState(ITState.IT_STATE_STARTED);
			data.setTicket(Ticket.STARTED);
			data.setCaller(caller);

		}
		catch (AccessDeniedException | ResponsibleNotFoundException | SQLException ex) {
			Log.log("rc-TorlaRia", "tk-test").warn(ex, ex);
			data.setTicket(Ticket.UNKNOWN_ERROR);
			data.setItState(ITState.IT_STATE_NONE);
		}
		catch (BlockedException ex) {
			Log.log("rc-TorlaRia", "tk-test").warn(ex, ex);
			data.setTicket(Ticket.ENTITY_ALARMED);
			data.setItState(ITState.IT_STATE_NONE);
		}
		catch (WrongPinStateException ex) {
			debug(ex.toString());
			data.setTicket(Ticket.WRONG_PIN_STATE);
			data.setItState(ITState.IT_STATE_NONE);
		}
		catch (NothingToCheckException ex) {
			debug(ex.toString());
			data.setTicket(Ticket.NOTHING_TO_CHECK);
			data.setItState(ITState.IT_STATE_NONE);
		}
		catch (WrongPinException ex) {
			debug(ex.toString());
			data.setTicket(Ticket.WRONG_PIN);
			data.setItState(ITState.IT_STATE_NONE);
		}
		data.setPhoneNumber(phoneNumber);
	}

	/**
	 * Static, so it works only through the data passed in. Entities marked tested move to the
	 * successful list, and any one of them makes the result OK. With none, the result turns to
	 * FAIL only after the configured period since the start; before that, the state is left
	 * unchanged.
	 */
	public static void krosTestCheck(KtsCheckData data) {
		if (data.getStarted() != null) {
			List<KtsEntity> entities = data.getEntitiesForCheck();
			List<KtsEntity> successfull = data.getSuccessful();
			Timestamp started = data.getStarted();

			List<KtsEntity> somethingToDelete = new ArrayList<>();

			for (KtsEntity s : entities)
				if (s.isTested())
					somethingToDelete.add(s);
			entities.removeAll(somethingToDelete);
			successfull.addAll(somethingToDelete);
			if (!somethingToDelete.isEmpty()) {
				data.setTicket(Ticket.OK);
				data.setItState(ITState.IT_STATE_RESULT_OK);
			} else
				// Если не хватает времени то вернуть "не ок" (по таймауту)
				if (AtomTime.currentTime().getTime()
						> started.getTime() + Settings.getInstance().get("server.kts.ckeck.period", SettingsDefaults.SERVER_KTS_CHECK_PERIOD)) {
					data.setTicket(Ticket.FAILED);
					data.setItState(ITState.IT_STATE_RESULT_FAIL);
				}
		} else {
			Log.log("rc-TorlaRia", "tk-test").warn("Проверка не запущена");
			data.setTicket(Ticket.UNKNOWN_ERROR);
			data.setItState(ITState.IT_STATE_RESULT_FAIL);
		}
	}

	/**
	 * Successful entities are restored with 1 and unfinished ones with -1. An SQL error on one
	 * entity is logged and the rest still run. Clearing the start time makes a second call log a
	 * warning.
	 */
	private void krosStopCheck() {
		if (data.getStarted() != null) {
			IResponsible caller = data.getCaller();
			for (KtsEntity o : data.getSuccessful())
				try {
					KtsHelper.restoreKts(o, caller, 1);
				}
				catch (SQLException ex) {
					logError(ex);
				}
			for (KtsEntity s : data.getEntitiesForCheck())
				try {
					KtsHelper.restoreKts(s, caller, -1);
				}
				catch (SQLException ex) {
					logError(ex);
				}

			data.setStarted(null);
			data.setItState(ITState.IT_STATE_NONE);
			data.setTicket(Ticket.OK);
		} else {
			Log.log("rc-TorlaRia", "tk-test").warn("Проверка не запущена");
			data.setTicket(Ticket.UNKNOWN_ERROR);
		}
	}

	/**
	 * The PIN must be present exactly when one is required. For example, a required PIN with none
	 * entered throws, and so does PIN 123 when none is required.
	 */
	private void checkForWrongPinState(Long pin) throws WrongPinStateException {
		boolean shouldAskPin = data.isShouldAskPin();
		if (shouldAskPin && pin == null || !shouldAskPin && pin != null)
			throw new WrongPinStateException(shouldAskPin, pin);
	}

	/**
	 * An empty result without a PIN means nothing to check; with a PIN it means the PIN matched
	 * nothing.
	 */
	private void checkForEmptyEntities(IResponsible caller, List<KtsEntity> entities, Long pin)
			throws NothingToCheckException, WrongPinException {
		if (entities.isEmpty())
			if (pin == null)
				throw new NothingToCheckException(caller.toString());
			else
				throw new WrongPinException(pin);
	}

	/**
	 * Checks that the tariff of the {@code Responsible}'s watcher allows the KTS check
	 *
	 * @param caller {@link IResponsible}
	 *
	 * @throws AccessDeniedException {@link AccessDeniedException}
	 * @throws SQLException          {@link SQLException}
	 */
	private void validateLicense(IResponsible caller) throws AccessDeniedException, SQLException {
		try {
			IWatcher w = GuardFactory.getInstance().getWatcher(caller.getWatcherId());
			// Only tarificated watchers are limited by the tariff option.
			if (w.isTarificated() && !((Watcher) w).isTariffOptionIncluded(15L)) {
				throw new AccessDeniedException("Доступ к проверке КТС запрещен условиями лицензии");
			}
		}
		catch (WatcherNotFoundException | TariffNotFoundException e) {
			// missing watcher or tariff does not restrict the check
		}
	}

}
