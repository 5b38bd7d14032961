/*
 * Runs one scheduler loop that wakes about once a second, compares each maintenance task's last
 * start time with its period and starts a dedicated thread for every task that is due and idle.
 * The tasks release timed blocks, track device links and faults, raise reserved-power and delayed
 * alarms, back up the database, restart unresponsive receivers, geocode addresses, survey devices,
 * snapshot billing data and, on a production server, synchronise tables. Each task stamps its own
 * last-start field as it begins, and its thread handle is cleared in finally, so a task never
 * overlaps itself. Public push, clear and add methods fill the shared collections those tasks
 * drain; start() launches the loop.
 */
package smpo.server.factory;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;

import kros.common.exceptions.OutOfBufferException;
import kros.common.tariff.interfaces.IBilling;
import kros.common.toolbox.ByteBuffer;

import org.xml.sax.SAXException;

import smpo.common.enums.BroadcastType;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.LogStatus;
import smpo.common.enums.NotificationType;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IActivity;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.INested;
import smpo.common.interfaces.IReactor;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.Activity;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.Location;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.mirror.ObjectFactory;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.Fault;
import smpo.server.primitives.Fiscal;
import smpo.server.primitives.GuardGroup;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.ProductionServerInfo;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.alarms.AlarmStatusChecker;
import smpo.server.toolbox.collectors.CollectorsHelper;
import smpo.server.toolbox.eventsstat.EventsStatCounter;
import smpo.server.toolbox.graphcontrol.GraphControlChecker;
import smpo.server.toolbox.kts.KtsHelper;
import smpo.server.toolbox.watchdog.ContractHelper;

/**
 * The instance is its own Runnable: run() is the body of the thread named "Watchdog" built in the
 * constructor, and every scheduled task is a private method called from an anonymous Runnable
 * inside that loop.
 */
public class Watchdog implements Runnable {

    /**
     * All periods are milliseconds. A task is due once lastCheck + period is no longer after the
     * current time, so with lastCheckContracts at 0 the contracts task runs on the first pass and
     * then every 60,000 ms, counted from its previous start.
     */
    private static final long CHECK_CONTRACTS_PERIOD = 60 * 1000L;
    /**
     * Read once when the class is initialised. The setting holds seconds and is multiplied by
     * 1000, so a value of 30 gives a 30,000 ms EPPS period; a later change of the setting is not
     * seen by this constant.
     */
    private static final long CHECK_EPPS_PERIOD = 1000 * Settings.getInstance().get("server.epps.duty.period", SettingsDefaults.SERVER_EPPS_DUTY_PERIOD);
    private static final long CHECK_LOG_PERIOD = 60 * 60000L;
    private static final long CHECK_OBJECTS_PERIOD = 10 * 1000L;

    /**
     * Interval of the production-server device cleanup, 60,000 ms; used only while the
     * productionserver setting is true.
     */
    private static final long CHECK_NEEDDELETEDEVICES_ONPRODUCTIONSERVER = 60_000L;

    private static final long CHECK_ONLINE_PERIOD = 10 * 1000L;
    private static final long CHECK_GROUP_PERIOD = 10 * 1000L;
    /**
     * The engineer-mode device killer runs hourly: 60 * 60000 = 3,600,000 ms.
     */
    private static final long CHECK_DEVKILL_PERIOD = 60 * 60000L;
    private static final long CHECK_BACKUP_PERIOD = 10 * 60 * 1000L;
    /**
     * 12 * 60 * 60000 = 43,200,000 ms, so receivers are asked for available versions twice a day.
     */
    private static final long CHECK_FIRMWARE_PERIOD = 12 * 60 * 60000L;
    private static final long CHECK_BURN_PERIOD = 60000L;
    private static final long CHECK_BROADCASTS_PERIOD = 3600_000L;
    private static final long CHECK_POWER_PERIOD = 1000L;
    private static final long CHECK_WAKEUP_PERIOD = 1000L;
    private static final long CHECK_ENTER_PERIOD = 1000L;
    private static final long CHECK_GEOCODING_PERIOD = 1000L;
    private static final long CHECK_GRAPH_CONTROL_PERIOD = 30_000L;
    /**
     * 6 * 60 * 60_000 = 21,600,000 ms. The product is computed in int, which holds it, and is then
     * widened to long.
     */
    private static final long CHECK_DEVICES_PRODUCED_CONTROL_PERIOD = 6 * 60 * 60_000; // 6 hour

    /**
     * Survey period and timeout both come from settings in seconds and are read once at class
     * initialisation. The timeout controls how long a surveyed device stays in the survey map
     * before it can be queued again.
     */
    private static final long CHECK_SURVEY_PERIOD = 1000 * Settings.getInstance().get("server.survey.period", SettingsDefaults.SERVER_SURVEY_PERIOD);
    private static final long CHECK_SURVEY_TIMEOUT = 1000 * Settings.getInstance().get("server.survey.timeout", SettingsDefaults.SERVER_SURVEY_TIMEOUT);
    private static final long CHECK_KTS_PERIOD = 30_000L;
    private static final long CHECK_KTS_CONFIG_PERIOD = 30_000L;
    /**
     * One day plus one minute, 86,460,000 ms. deleteRoutes stamps AtomTime.getToday() instead of
     * the current time, so the next run is measured from that value.
     */
    private static final long CHECK_ROUTES_PERIOD = 24 * 60 * 60000 + 60_000L;
    private static final long CHECK_ROUTES_POINTS_PERIOD = 1000L;
    private static final long CHECK_COLLECTORS_PERIOD = 10 * 1000L;
    private static final long CHECK_RETARDED_THREAD_PERIOD = 10 * 1000L;
    /**
     * 86,410,000 ms. rootPasswordUpdater stamps midnight UTC of the day it runs, so the next
     * refresh is due ten seconds after the following UTC midnight.
     */
    private static final long CHECK_ROOT_PASSWORD_UPDATER = 24 * 60 * 60000 + 10_000L;

    /**
     * The arm-hang check runs every 180,000 ms and drops broadcasts that have been silent for more
     * than 120,000 ms, so a hang is caught between two and five minutes after the last packet.
     */
    private static final long CHECK_ARM_HANGS = 3 * 60 * 1000L;
    private static final long CHECK_ALARMS_TO_DO = 10 * 1000L;
    private static final long CHECK_EVENTS_STAT = 30 * 1000L;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, computed in int; billing snapshots are rebuilt hourly.
     */
    private static final long CHECK_BILLING_DATA = 60 * 60 * 1000;
    private static final long CHECK_PRODUCTION_SERVER_TABLES_SYNCHRONIZE = 30 * 60 * 1000;

    /**
     * Mutable retry budget shared by all geocoding failures rather than kept per object. Each
     * unexpected geocoding exception decrements it, and when it reaches zero the failing object is
     * dropped and the budget is reset to 5.
     */
    private static int COUNT_TRY = 5;

    /**
     * Limit on consecutive wake-up attempts per receiver. wakeUpDevices restarts an active
     * receiver once its counter exceeds 10, which is about the eleventh one-second pass without a
     * successful wakeUp.
     */
    private static final int CHECK_WAKEUP_RESPONSE = 10;
    /**
     * Pause in milliseconds after each successful address formalisation. The geocoding task is
     * rescheduled only after its thread ends, so consecutive objects are processed at least one
     * second apart.
     */
    private static final int GEOCODER_PAUSE = 1000;

    /**
     * Eager singleton. Creating it runs the constructor, which builds the loop thread without
     * starting it.
     */
    private static final Watchdog instance = new Watchdog();
    /**
     * Loop thread shared by run() and start(); run() stops when this thread's interrupt flag is
     * set.
     */
    private static Thread thread;
    /**
     * Last start of each task in epoch milliseconds. The initial 0 makes every task due on the
     * first pass; each value is written by the task itself, not by the loop.
     */
    private long lastCheckContracts = 0L;
    private long lastCheckEpps = 0L;
    private long lastCheckLog = 0L;
    private long lastCheckObjects = 0L;
    private long lastCheckOnline = 0L;
    private long lastCheckDevkill = 0L;
    private long lastCheckBackup = 0L;
    private long lastCheckFirmware = 0L;
    private long lastCheckBurn = 0L;
    private long lastCheckBroadcast = 0L;
    private long lastCheckPower = 0L;
    private long lastCheckWakeup = 0L;
    private long lastCheckEnter = 0L;
    private long lastCheckGeocoding = 0L;
    private long lastCheckGraphControl = 0L;
    private long lastCheckShipmentOfManufacturedDevices = 0L;
    private long lastCheckSurvey = 0L;
    /**
     * Last starts of the kts task and of the kts config task.
     */
    private long lastTorlaRia = 0L;
    private long lastTorlaRiaConfig = 0L;
    private long lastCheckListNeedDeleteDevices = 0L;
    private long lastCheckRoutes = 0L;
    private long lastCheckRoutesPoints = 0L;
    private long lastCheckCollectors = 0L;
    private long lastCheckRetardedThread = 0L;
    private long lastCheckGroup = 0L;
    private long lastCheckRootPasswordUpdater = 0L;
    private long lastCheckArmHangs = 0L;
    private long lastCheckBillingData = 0L;
    private long lastCheckAlarmsToDo = 0L;
    private long lastCheckEventsStat = 0L;
    private long lastCheckProductionServerTablesSynchronize = 0L;

    /**
     * Devices waiting for their reserved-power deadline, mapped to the moment their alarm is due.
     * It is filled by pushDeviceForReservedPowerControl and emptied by checkReservedPower once the
     * deadline has passed.
     */
    private final Map<IDevice, Timestamp> reservedPower = new ConcurrentHashMap<>();
    /**
     * Maps a receiver name to the number of wake-up attempts since the last successful one. The
     * count is reset to 0 on success or restart, and the entry is removed when the receiver
     * becomes inactive.
     */
    private final Map<String, Long> wakeUpControl = new ConcurrentHashMap<>();
    /**
     * Pending envelopes whose delayed alarm may still fire. This is a plain HashSet, so every
     * access, including access through getEnters, has to hold the lock on this set.
     */
    private final Set<IEnvelope> enters = new HashSet<>();
    /**
     * FIFO of objects waiting for address formalisation. geocodingThread polls one object per run
     * and may append a failed one again at the tail.
     */
    private final Queue<IGuardObject> geostack = new ConcurrentLinkedQueue<>();
    /**
     * Devices queued for a survey, mapped to the time their survey commands were sent; a time of 0
     * means queued but not yet surveyed.
     */
    private final Map<IDevice, Timestamp> survey = new ConcurrentHashMap<>();
    /**
     * Watchers whose objects were formalised since the queue last ran dry. Only the geocoding task
     * touches this set; it notifies and clears the watchers once geostack is empty.
     */
    private final Set<IWatcher> geomsg = new HashSet<>();
    /**
     * Snapshots rebuilt by collectBillingData and handed out unchanged by the getters: billing
     * records for three monthly windows, and one packed ByteBuffer per device.
     */
    private final List<IBilling> billingStore = new CopyOnWriteArrayList<>();
    private final List<ByteBuffer> devicesStore = new CopyOnWriteArrayList<>();

    /**
     * Handle of each running task thread. It is non-null from launch until the task's finally
     * block clears it, which keeps a task from being launched twice; it is volatile so the loop
     * thread sees the null written by the task thread.
     */
    private volatile Thread contractsThread = null;
    private volatile Thread eppsThread = null;
    private volatile Thread logThread = null;
    private volatile Thread objectsThread = null;
    private volatile Thread onlineThread = null;
    private volatile Thread devkillThread = null;
    private volatile Thread respowThread = null;
    private volatile Thread backupThread = null;
    private volatile Thread firmwareThread = null;
    private volatile Thread burnThread = null;
    private volatile Thread wakeUpThread = null;
    private volatile Thread enterThread = null;
    private volatile Thread broadcastThread = null;
    private volatile Thread geocodingThread = null;
    private volatile Thread graphControlThread = null;
    private volatile Thread processingOfProducedDevicesThread = null;
    private volatile Thread surveyThread = null;
    private volatile Thread ktsThread = null;
    private volatile Thread ktsConfigThread = null;
    private volatile Thread cleanFaultDevices = null;
    private volatile Thread routesThread = null;
    private volatile Thread routesPointsThread = null;
    private volatile Thread collectorsThread = null;
    private volatile Thread retardedThread = null;
    private volatile Thread groupThread = null;
    private volatile Thread rootPasswordUpdaterThread = null;
    private volatile Thread armHangsThread = null;
    private volatile Thread billingThread = null;
    private volatile Thread productionServerTablesSynchronizeThread = null;
    private volatile Thread alarmsToDOCheckThread = null;
    private volatile Thread eventsStatCheckThread = null;
    /**
     * Worker pool for per-device online checks. It is created lazily on the first check with the
     * thread count from watchdog.check.online.threads.max, and later changes of that setting do
     * not resize it.
     */
    private volatile ExecutorService deviceOnlineThreadExecutor = null;

    /**
     * Return single Watchdog object
     *
     * @return - Watchdog object
     */
    public static Watchdog getInstance() {
        // Returns the eagerly built instance; its loop is not running until start() is called.
        return instance;
    }

    /**
     * Only builds and names the loop thread; start() launches it.
     */
    public Watchdog() {
        thread = new Thread(this);
        thread.setName("Watchdog");
    }

    /**
     * Return queue of enters
     *
     * @return - enters
     */
    public Set<IEnvelope> getEnters() {
        // Returns the live set, not a copy. Callers that iterate over it or change it must
        // synchronize on it, as pushEnter, clearEnter and enterThread do.
        return enters;
    }

    /**
     * Entry point of thread
     */
    @Override
    public void run() {
        // Each pass tests every task in a fixed order and starts a thread for each one that is due
        // and idle. The pass itself does not wait for any task, so a slow task only delays its own
        // next run.
        try {
            Log.log("watchdog", "watchdog").debug("Watchdog started");
            // The loop checks the static thread's interrupt flag. An interrupt during the sleep at
            // the end of a pass raises InterruptedException, which ends the loop through the catch
            // below.
            while (!thread.isInterrupted()) {
                // Due test: !(last + period).after(now) means last + period <= now. With
                // lastCheckObjects = 100,000 and a 10,000 ms period, the task starts on the first
                // pass at or after 110,000. Because the task stamps the time when it starts, a run
                // longer than the period is followed by another on the first pass after it ends.
                if (objectsThread == null && !new Timestamp(lastCheckObjects + CHECK_OBJECTS_PERIOD).after(AtomTime.currentTime())) {
                    objectsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The field is assigned before start() is called, so the new
                                // thread reads its own Thread object here.
                                objectsThread.setName("Watchdog - checkObjectsStatus");
                                checkObjectsStatus();

                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                // Clearing the handle in finally lets the loop schedule the task
                                // again even when it failed with an exception; without it the task
                                // would run once and never again.
                                objectsThread = null;
                            }
                        }
                    });
                    objectsThread.start();
                }
                // Contract scheduling runs once a minute through ContractHelper; its failures are
                // logged at debug level only.
                if (contractsThread == null && !new Timestamp(lastCheckContracts + CHECK_CONTRACTS_PERIOD).after(AtomTime.currentTime())) {
                    contractsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                contractsThread.setName("Watchdog - checkContractsStatus");
                                startContractsThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                contractsThread = null;
                            }
                        }
                    });
                    contractsThread.start();
                }
                // Log rotation runs hourly. A failure is only logged, and the next attempt follows
                // one period after the last start.
                if (logThread == null && !new Timestamp(lastCheckLog + CHECK_LOG_PERIOD).after(AtomTime.currentTime())) {
                    logThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                logThread.setName("Watchdog - checkLogSize");
                                checkLogSize();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                logThread = null;
                            }
                        }
                    });
                    logThread.start();
                }
                // The online check is started every 10 seconds, but the task waits for all
                // per-device checks, so the next round begins only after the slowest device check
                // has finished.
                if (onlineThread == null && !new Timestamp(lastCheckOnline + CHECK_ONLINE_PERIOD).after(AtomTime.currentTime())) {
                    onlineThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onlineThread.setName("Watchdog - checkDevicesOnline");
                                checkDevicesOnline();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                onlineThread = null;
                            }
                        }
                    });
                    onlineThread.start();
                }
                // Group presence check, every 10 seconds.
                if (groupThread == null && !new Timestamp(lastCheckGroup + CHECK_GROUP_PERIOD).after(AtomTime.currentTime())) {
                    groupThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                groupThread.setName("Watchdog - checkGroupOnline");
                                checkGroupOnline();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                groupThread = null;
                            }
                        }
                    });
                    groupThread.start();
                }
                // Removal of idle engineer-mode devices, hourly.
                if (devkillThread == null && !new Timestamp(lastCheckDevkill + CHECK_DEVKILL_PERIOD).after(AtomTime.currentTime())) {
                    devkillThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                devkillThread.setName("Watchdog - checkDevicesToKill");
                                checkDevicesToKill();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                devkillThread = null;
                            }
                        }
                    });
                    devkillThread.start();
                }
                // Reserved-power deadlines are checked every second, so an alarm fires within
                // about a second of its deadline.
                if (respowThread == null && !new Timestamp(lastCheckPower + CHECK_POWER_PERIOD).after(AtomTime.currentTime())) {
                    respowThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                respowThread.setName("Watchdog - checkReservedPower");
                                checkReservedPower();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                respowThread = null;
                            }
                        }
                    });
                    respowThread.start();
                }
                // Backup check every 10 minutes; the task itself decides whether a daily backup is
                // due. This task and the next ones log failures at error level rather than debug.
                if (backupThread == null && !new Timestamp(lastCheckBackup + CHECK_BACKUP_PERIOD).after(AtomTime.currentTime())) {
                    backupThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                backupThread.setName("Watchdog - dailyBackupThread");
                                dailyBackupThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").error(ex, ex);
                            } finally {
                                backupThread = null;
                            }
                        }
                    });
                    backupThread.start();
                }
                // Receiver wake-up runs every second. The task spawns further threads of its own,
                // and those are not tracked by a handle field.
                if (wakeUpThread == null && !new Timestamp(lastCheckWakeup + CHECK_WAKEUP_PERIOD).after(AtomTime.currentTime())) {
                    wakeUpThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                wakeUpThread.setName("Watchdog - wakeUpDevices");
                                wakeUpDevices();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").error(ex, ex);
                            } finally {
                                wakeUpThread = null;
                            }
                        }
                    });
                    wakeUpThread.start();
                }
                // Firmware version check, twice a day.
                if (firmwareThread == null && !new Timestamp(lastCheckFirmware + CHECK_FIRMWARE_PERIOD).after(AtomTime.currentTime())) {
                    firmwareThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                firmwareThread.setName("Watchdog - firmwareThread");
                                firmwareThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").error(ex, ex);
                            } finally {
                                firmwareThread = null;
                            }
                        }
                    });
                    firmwareThread.start();
                }
                // Start of firmware burning, every minute.
                if (burnThread == null && !new Timestamp(lastCheckBurn + CHECK_BURN_PERIOD).after(AtomTime.currentTime())) {
                    burnThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                burnThread.setName("Watchdog - burnThread");
                                burnThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").error(ex, ex);
                            } finally {
                                burnThread = null;
                            }
                        }
                    });
                    burnThread.start();
                }
                // Delayed alarm envelopes are checked every second.
                if (enterThread == null && !new Timestamp(lastCheckEnter + CHECK_ENTER_PERIOD).after(AtomTime.currentTime())) {
                    enterThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                enterThread.setName("Watchdog - enterThread");
                                enterThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").error(ex, ex);
                            } finally {
                                enterThread = null;
                            }
                        }
                    });
                    enterThread.start();
                }
                // Cleanup of orphaned broadcasts, hourly.
                if (broadcastThread == null && !new Timestamp(lastCheckBroadcast + CHECK_BROADCASTS_PERIOD).after(AtomTime.currentTime())) {
                    broadcastThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                broadcastThread.setName("Watchdog - broadcastThread");
                                broadcastThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").error(ex, ex);
                            } finally {
                                broadcastThread = null;
                            }
                        }
                    });
                    broadcastThread.start();
                }
                // Geocoding processes one queued object per run and is started at most once a
                // second.
                if (geocodingThread == null && !new Timestamp(lastCheckGeocoding + CHECK_GEOCODING_PERIOD).after(AtomTime.currentTime())) {
                    geocodingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                geocodingThread.setName("Watchdog - geocodingThread");
                                geocodingThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").error(ex, ex);
                            } finally {
                                geocodingThread = null;
                            }
                        }
                    });
                    geocodingThread.start();
                }
                // Graph control check, every 30 seconds.
                if (graphControlThread == null
                        && !new Timestamp(lastCheckGraphControl + CHECK_GRAPH_CONTROL_PERIOD).after(AtomTime.currentTime())) {
                    graphControlThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                graphControlThread.setName("Watchdog - graphControlThread");
                                graphControlThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").error(ex, ex);
                            } finally {
                                graphControlThread = null;
                            }
                        }
                    });
                    graphControlThread.start();
                }
                // The survey task's period comes from settings, in seconds.
                if (surveyThread == null && !new Timestamp(lastCheckSurvey + CHECK_SURVEY_PERIOD).after(AtomTime.currentTime())) {
                    surveyThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                surveyThread.setName("Watchdog - surveyThread");
                                surveyThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").error(ex, ex);
                            } finally {
                                surveyThread = null;
                            }
                        }
                    });
                    surveyThread.start();
                }
                // kts restore check, every 30 seconds.
                if (ktsThread == null && !new Timestamp(lastTorlaRia + CHECK_KTS_PERIOD).after(AtomTime.currentTime())) {
                    ktsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ktsThread.setName("Watchdog - ktsThread");
                                startKtsThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                ktsThread = null;
                            }
                        }
                    });
                    ktsThread.start();
                }
                // kts key data update, every 30 seconds.
                if (ktsConfigThread == null && !new Timestamp(lastTorlaRiaConfig + CHECK_KTS_CONFIG_PERIOD).after(AtomTime.currentTime())) {
                    ktsConfigThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ktsConfigThread.setName("Watchdog - ktsConfigThread");
                                startKtsConfigThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                ktsConfigThread = null;
                            }
                        }
                    });
                    ktsConfigThread.start();
                }
                // EPPS activity broadcast; the period comes from settings.
                if (eppsThread == null && !new Timestamp(lastCheckEpps + CHECK_EPPS_PERIOD).after(AtomTime.currentTime())) {
                    eppsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                eppsThread.setName("Watchdog - eppsThread");
                                eppsThread();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                eppsThread = null;
                            }
                        }
                    });
                    eppsThread.start();
                }
                // Deletion of old routes, about once a day.
                if (routesThread == null && !new Timestamp(lastCheckRoutes + CHECK_ROUTES_PERIOD).after(AtomTime.currentTime())) {
                    routesThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                routesThread.setName("Watchdog - routesThread");
                                deleteRoutes();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                routesThread = null;
                            }
                        }
                    });
                    routesThread.start();
                }
                // Route points check every second; the task hands its start timestamp to
                // CollectorsHelper.
                if (routesPointsThread == null && !new Timestamp(lastCheckRoutesPoints + CHECK_ROUTES_POINTS_PERIOD).after(AtomTime.currentTime())) {
                    routesPointsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                routesPointsThread.setName("Watchdog - routesPointsThread");
                                checkRoutesPoints();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                routesPointsThread = null;
                            }
                        }
                    });
                    routesPointsThread.start();
                }
                // Collector check every 10 seconds; the period is counted from the stamp written
                // by checkCollectors.
                if (collectorsThread == null && !new Timestamp(lastCheckCollectors + CHECK_COLLECTORS_PERIOD).after(AtomTime.currentTime())) {
                    collectorsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                collectorsThread.setName("Watchdog - checkCollectors");
                                checkCollectors();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                collectorsThread = null;
                            }
                        }
                    });
                    collectorsThread.start();
                }
                // Control of collectors' access to objects, every 10 seconds.
                if (retardedThread == null && !new Timestamp(lastCheckRetardedThread + CHECK_RETARDED_THREAD_PERIOD).after(AtomTime.currentTime())) {
                    retardedThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                retardedThread.setName("Watchdog - retardedCollectorsChecker");
                                initRetardedCollectorsChecker();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                retardedThread = null;
                            }
                        }
                    });
                    retardedThread.start();
                }
                // User store refresh, once a day shortly after UTC midnight.
                if (rootPasswordUpdaterThread == null && !new Timestamp(lastCheckRootPasswordUpdater + CHECK_ROOT_PASSWORD_UPDATER).after(AtomTime.currentTime())) {
                    rootPasswordUpdaterThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                rootPasswordUpdaterThread.setName("Watchdog - rootPasswordUpdaterThread");
                                rootPasswordUpdater();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                rootPasswordUpdaterThread = null;
                            }
                        }
                    });
                    rootPasswordUpdaterThread.start();
                }
                // Check for hanging broadcasts, every three minutes.
                if (armHangsThread == null && !new Timestamp(lastCheckArmHangs + CHECK_ARM_HANGS).after(AtomTime.currentTime())) {
                    armHangsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                armHangsThread.setName("Watchdog - armHangsThread");
                                checkArmHangs();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                armHangsThread = null;
                            }
                        }
                    });
                    armHangsThread.start();
                }
                // Billing snapshot rebuild, hourly.
                if (billingThread == null && !new Timestamp(lastCheckBillingData + CHECK_BILLING_DATA).after(AtomTime.currentTime())) {
                    billingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                billingThread.setName("Watchdog - billingThread");
                                collectBillingData();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                billingThread = null;
                            }
                        }
                    });
                    billingThread.start();
                }

                // Alarm status check, every 10 seconds.
                if (alarmsToDOCheckThread == null && !new Timestamp(lastCheckAlarmsToDo + CHECK_ALARMS_TO_DO).after(AtomTime.currentTime())) {
                    alarmsToDOCheckThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                alarmsToDOCheckThread.setName("Watchdog - alarmsToDOCheckThread");
                                startAlarmStatusChecker();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                alarmsToDOCheckThread = null;
                            }
                        }
                    });
                    alarmsToDOCheckThread.start();
                }
                // Event statistics actions, every 30 seconds.
                if (eventsStatCheckThread == null && !new Timestamp(lastCheckEventsStat + CHECK_EVENTS_STAT).after(AtomTime.currentTime())) {
                    eventsStatCheckThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                eventsStatCheckThread.setName("Watchdog - eventsStatCheckThread");
                                startEventsStatChecker();
                            } catch (Exception ex) {
                                Log.log("watchdog", "watchdog").debug(ex, ex);
                            } finally {
                                eventsStatCheckThread = null;
                            }
                        }
                    });
                    eventsStatCheckThread.start();
                }

                // The productionserver setting is queried on every pass, so the three tasks below
                // are scheduled only on passes where it reads true. A task that is already running
                // is not stopped when the setting turns false.
                if (Settings.getInstance().get("productionserver", false)) {

                    // Table synchronisation with Root, every 30 minutes.
                    if (productionServerTablesSynchronizeThread == null
                            && !new Timestamp(lastCheckProductionServerTablesSynchronize
                                    + CHECK_PRODUCTION_SERVER_TABLES_SYNCHRONIZE).after(AtomTime.currentTime())) {
                        productionServerTablesSynchronizeThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    productionServerTablesSynchronizeThread.setName("Watchdog - ProductionServerTableSynchronizer");
                                    synchronizeTables();
                                } catch (Exception ex) {
                                    Log.log("watchdog", "watchdog").debug(ex, ex);
                                } finally {
                                    productionServerTablesSynchronizeThread = null;
                                }
                            }
                        });
                        productionServerTablesSynchronizeThread.start();
                    }

                    // Upload of produced devices for relocation, every six hours.
                    if (processingOfProducedDevicesThread == null
                            && !new Timestamp(lastCheckShipmentOfManufacturedDevices
                                    + CHECK_DEVICES_PRODUCED_CONTROL_PERIOD).after(AtomTime.currentTime()))
                    {
                        processingOfProducedDevicesThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    processingOfProducedDevicesThread.setName("Watchdog - processingOfProducedDevicesThread");
                                    processingOfProducedDevicesThread();
                                } catch (Exception ex) {
                                    Log.log("watchdog", "watchdog").debug(ex, ex);
                                } finally {
                                    processingOfProducedDevicesThread = null;
                                }
                            }
                        });
                        processingOfProducedDevicesThread.start();
                        
                    }
                    // Cleanup of devices listed for deletion, every minute. This block also writes
                    // progress lines to its own log, both before the thread starts and inside it.
                    if (cleanFaultDevices == null && !new Timestamp(lastCheckListNeedDeleteDevices
                            + CHECK_NEEDDELETEDEVICES_ONPRODUCTIONSERVER).after(AtomTime.currentTime())) {
                        Log.log("DeletedDevicesFromProductionServer", "info").info("Date: " 
                                + AtomTime.currentTime().toLocalDateTime() + " Try to starting...");
                        cleanFaultDevices = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.log("DeletedDevicesFromProductionServer", "info").info("Date: " 
                                            + AtomTime.currentTime().toLocalDateTime() + " Thread started");
                                    cleanFaultDevices.setName("Watchdog - checkNeedDeleteDevices");
                                    Log.log("DeletedDevicesFromProductionServer", "info").info("Date: " 
                                            + AtomTime.currentTime().toLocalDateTime() + " Thread name: "
                                            + cleanFaultDevices.getName());
                                    checkNeedDeleteDevices();
                                    Log.log("DeletedDevicesFromProductionServer", "info").info("Date: " 
                                            + AtomTime.currentTime().toLocalDateTime() + " Thread finished");
                                } catch (Exception ex) {
                                    Log.log("watchdog", "watchdog").debug(ex, ex);
                                } finally {
                                    cleanFaultDevices = null;
                                }
                            }
                        });
                        cleanFaultDevices.start();
                    }
                }

                // One-second pause between passes. A task that becomes due during the sleep waits
                // up to a second, and this sleep is where an interrupt normally ends the loop.
                Thread.sleep(1000);
            }
        } catch (InterruptedException ex) {
            Log.log("watchdog", "watchdog").debug("Watchdog stopped");
        }
    }

    /**
     * Sends each package built by Device.packProducesDevices to Root and, for every non-null
     * reply, marks the devices listed in the reply as relocated. A failure in one package is
     * logged and the other packages are still sent.
     */
    private void processingOfProducedDevicesThread() {
        lastCheckShipmentOfManufacturedDevices = AtomTime.currentTime().getTime();
        try {
            // A null result means there is nothing to send; an empty list likewise sends nothing.
            ArrayList<byte[]> packProducesDevices = Device.packProducesDevices();
            if (packProducesDevices != null) {
                packProducesDevices.forEach(bytearr -> {
                    try {
                        byte[] response = Root.getInstance().requestNewProducesDevices(bytearr);
                        // The first word of each request package is the number of devices in it.
                        // It is read from a fresh buffer over the same bytes so that
                        // handleResponseLicencedServer can compare it with the count in the reply.
                        ByteBuffer bytebuff = new ByteBuffer(bytearr);
                        int deviceCountSnd = bytebuff.getWord();
                        if (response != null) {
                            handleResponseLicencedServer(response, deviceCountSnd);
                        }
                    } catch (Exception ex) {
                        Log.log("watchdog", "relocated devices").warn(ex, ex);
                    }
                });
            }
        } catch (Exception e) {
            Log.log("watchdog", "relocated devices").warn(e, e);
        }
    }

    /**
     * fill control of reserved power
     *
     * @param o - device
     * @return - the same device
     */
    public Object pushDeviceForReservedPowerControl(IDevice o) {
        if (o.isForeign()) {
            Log.log("watchdog", "reserved-power").warn("Foreign device " + o.getId() + " ignored");
        } else {
            // The check-then-put runs under the map's monitor, so two concurrent pushes for one
            // device cannot both compute and store a deadline.
            synchronized (reservedPower) {
                Log.log("watchdog", "reserved-power").debug("Try to add device " + o.getId() + " to control");
                if (!reservedPower.containsKey(o)) {
                    try {
                        Log.log("watchdog", "reserved-power").debug("Add device " + o.getId() + " to control " + " watcher is " + o.getWatcherId());
                        Watcher w = (Watcher) GuardFactory.getInstance().getWatcher(o.getWatcherId());
                        boolean enabled = (boolean) w.getParam("reservedPowerAlarm");
                        Log.log("watchdog", "reserved-power").debug("Device " + o.getId() + " reservedPowerAlarm: " + enabled);
                        if (enabled) {
                            // The timeout parameter is an int in seconds; multiplying by 1000L
                            // converts it to milliseconds in long arithmetic.
                            long timeout = ((int) w.getParam("reservedPowerAlarmTimeout")) * 1000L;
                            Log.log("watchdog", "reserved-power").debug("Device " + o.getId() + " reservedPowerAlarmTimeout: " + timeout);
                            reservedPower.put(o, new Timestamp(AtomTime.currentTime().getTime() + timeout));
                            Log.log("watchdog", "reserved-power").debug("Device " + o.getId() + " alarm set to " + reservedPower.get(o));
                        }
                    } catch (WatcherNotFoundException | ParameterNotFoundException ex) {
                        Log.log("watchdog", "reserved-power").warn(ex, ex);
                    }
                }
            }
        }
        return o;
    }

    /**
     * check is device in power control
     *
     * @param dev - device
     * @return - true if the device is under reserved power control
     */
    public boolean isInPowerControl(IDevice dev) {
        // True while a deadline is pending. checkReservedPower removes the device once its
        // deadline has passed, whatever the power state.
        synchronized (reservedPower) {
            return reservedPower.containsKey(dev);
        }
    }

    /**
     * Production-server cleanup. It reads globals rows whose name starts with needDelete and whose
     * value is a device id, and removes each device known in memory through GuardFactory and the
     * device's own delete. Ids not in memory are deleted directly from the devices table in one
     * statement, and finally every globals row that was read is deleted.
     */
    private void checkNeedDeleteDevices() {
        lastCheckListNeedDeleteDevices = AtomTime.currentTime().getTime();
        try 
        {
            Log.log("DeletedDevicesFromProductionServer", "info").info("Date: " 
                    + AtomTime.currentTime().toLocalDateTime() + " Checking start");
            Connection cn = DB.connect("data-production");
            // Comma-separated ids of devices not found in memory, for example "12,57", later used
            // in a single delete with an IN list.
            String toDelete = "";
            
            // Each row read is recorded here by name before it is processed, so its globals row is
            // removed at the end even when processing that row failed. With duplicate names, the
            // last value read wins.
            Map<String, String> globs = new HashMap<>();
            Log.log("DeletedDevicesFromProductionServer", "info").info("Date: " 
                    + AtomTime.currentTime().toLocalDateTime() + " DB Connected");
            
            try ( Statement st = cn.createStatement();
                    ResultSet executeQuery = st.executeQuery("select * from globals where name like 'needDelete%'")) 
            {
                while (executeQuery.next()) {
                    try {
                        String deviceId = executeQuery.getString("value");
                        String name = executeQuery.getString("name");
                        globs.put(name, deviceId);
                        Log.log("DeletedDevicesFromProductionServer", "info").info("Date: " 
                                + AtomTime.currentTime().toLocalDateTime() 
                                + " Found record: " + name + " = " + deviceId);
                        try {
                            // A non-numeric value makes parseLong throw; the per-row handler below
                            // catches it and only logs it.
                            IDevice dev = GuardFactory.getInstance().getDevice(Long.parseLong(deviceId));
                            GuardFactory.getInstance().removeDevice(dev);
                            ((Device) dev).delete();
                            Log.log("DeletedDevicesFromProductionServer", "info").info("Date: " 
                                    + AtomTime.currentTime().toLocalDateTime() + " Device_id = > " + deviceId);
                        } catch (DeviceNotFoundException ex) {
                            // DeviceNotFoundException means the id is not loaded in memory, so the
                            // id is collected for the direct SQL delete instead.
                            if (!toDelete.isEmpty()) {
                                toDelete += ",";
                            }
                            toDelete += deviceId;
                            Log.log("DeletedDevicesFromProductionServer", "info").warn("Date: " 
                                    + AtomTime.currentTime().toLocalDateTime() 
                                    + " Suspended delete for Device_id = > " + deviceId);
                        }
                    } catch (Exception e) {
                        Log.log("DeletedDevicesFromProductionServer", "error").error(
                                "Error", e);
                    }
                }
            }

            // The direct delete runs only if at least one id was not found in memory.
            if (!toDelete.isEmpty()) {
                Log.log("DeletedDevicesFromProductionServer", "info").warn("Date: " 
                        + AtomTime.currentTime().toLocalDateTime() 
                        + " Delete suspended Device_id = > " + toDelete);
                try ( Statement st = cn.createStatement()) {
                    st.executeUpdate("delete from devices where id in (" + toDelete + ");");
                }
            }

            // Rows are deleted by exact name and value, so a row stored under the same name with a
            // different value after the read is kept.
            try ( PreparedStatement ps = cn.prepareStatement("delete from globals where name = ? AND value = ?")) {
                for (Map.Entry<String, String> e : globs.entrySet()) {
                    ps.setString(1, e.getKey());
                    ps.setString(2, e.getValue());
                    ps.executeUpdate();
                }
            }
            
        } catch (Exception ex) {
            Log.log("DeletedDevicesFromProductionServer", "error").error(ex, ex);
        } finally {
            Log.log("DeletedDevicesFromProductionServer", "info").info("Date: " 
                    + AtomTime.currentTime().toLocalDateTime() + " Checking stop");
        }
    }
    
    /**
     * Rotates the two named logs every hour. If the first rotation throws IOException, the second
     * is not attempted on that run.
     */
    private void checkLogSize() {
        lastCheckLog = AtomTime.currentTime().getTime();
        try {
            Log.rotate("wrapper.log");
            Log.rotate("errors.log");
        } catch (IOException ex) {
            Log.log("watchdog", "log-size").warn(ex, ex);
        }
    }

    /**
     * check object status
     */
    private void checkObjectsStatus() {
        // Releases timed holds once blockedStart + blockedTime, or the suspend and sensor
        // equivalents, is in the past: blocked objects, blocked or suspended devices, and blocked
        // sensors. A time of 0 or less means there is no timer, so such holds stay until cleared
        // elsewhere. For example, an object blocked with blockedTime 3,600,000 is released on the
        // first 10-second pass after one hour.
        lastCheckObjects = AtomTime.currentTime().getTime();
        for (IGuardObject o : GuardFactory.getInstance().getObjectList()) {
            // Deleted objects are skipped. The end time is compared strictly, so release happens
            // only after the deadline has passed.
            if (!o.isDeleted() && o.isBlocked() && o.getBlockedTime() > 0 && (o.getBlockedStart().getTime() + o.getBlockedTime() < AtomTime.currentTime().getTime())) {
                try {
                    // Steps run in order. The flag is cleared in memory and the condition is saved
                    // and broadcast. Then the object's active alarms and faults still marked
                    // blocked are unblocked and broadcast one by one, and only then are the fiscal
                    // record and the IN_SERVICE_DONE event written.
                    o.setBlocked(false);
                    ((GuardObject) o).updateCondition();
                    BroadcastFactory.getInstance().broadcast(o.getCondition());
                    for (IAlarm a : Alarm.findActiveByObjectID(o.getId())) {
                        if (a.isBlocked()) {
                            a.setBlocked(false);
                            ((Alarm) a).update();
                            BroadcastFactory.getInstance().broadcast(a);
                        }
                    }
                    for (IFault f : Fault.findActiveByObjectID(o.getId())) {
                        if (f.isBlocked()) {
                            f.setBlocked(false);
                            ((Fault) f).update();
                            BroadcastFactory.getInstance().broadcast(f);
                        }
                    }
                    Log.log("watchdog", "object-status").debug("Объект " + o.getNumber() + " снят с техобслуживание по таймеру");
                    new Fiscal(LogStatus.Info).setDescription("Объект " + o.toString() + " снят с техобслуживание по таймеру").update();
                    try {
                        // The event is generated locally with the object id and a text suffix. A
                        // missing table or converter is only logged and does not undo the release.
                        Envelope env = new Envelope(1L, Event.IN_SERVICE_DONE.getCode());
                        env.setGenerated(true);
                        env.setObjectID(o.getId());
                        env.setInfo("объекта " + o.getNumber());
                        EventFactory.getInstance().handle(env);
                    } catch (TableNotFoundException | ConvertNotFoundException ex) {
                        Log.log("watchdog", "object-status").warn(ex, ex);
                    }
                } catch (SQLException ex) {
                    Log.log("watchdog", "object-status").warn(ex, ex);
                }
            }
        }
        // Devices are handled in a second pass. A deleted device is skipped entirely, including
        // its sensors.
        for (IDevice dev : GuardFactory.getInstance().getDeviceList()) {
            if (dev.isDeleted()) {
                continue;
            }
            if (dev.isBlocked() && dev.getBlockedTime() > 0 && (dev.getBlockedStart().getTime() + dev.getBlockedTime() < AtomTime.currentTime().getTime())) {
                try {
                    dev.setBlocked(false);
                    ((Device) dev).updateCondition();
                    BroadcastFactory.getInstance().broadcast(dev.getCondition());
                    Log.log("watchdog", "object-status").debug("Прибор " + dev.getNumber() + " снят с блокировки по таймеру");
                    new Fiscal(LogStatus.Info).setDescription("Прибор " + dev.getNumber() + " снят с блокировки по таймеру").update();
                    // A device without objects gets -1 added, so a single event without an object
                    // is still raised; otherwise one UNBLOCKED event is raised per object.
                    Set<Long> objects = dev.getObjects();
                    if (objects.isEmpty()) {
                        objects.add(-1L);
                    }
                    for (long objectID : objects) {
                        try {
                            Envelope env = new Envelope(1L, Event.UNBLOCKED.getCode());
                            env.setGenerated(true);
                            env.setDeviceID(dev.getId());
                            env.setObjectID(objectID);
                            env.setLinkStatus(dev.getLinkStatus());
                            EventFactory.getInstance().handle(env);
                        } catch (TableNotFoundException | ConvertNotFoundException ex) {
                            Log.log("watchdog", "object-status").warn(ex, ex);
                        }
                    }
                } catch (SQLException ex) {
                    Log.log("watchdog", "object-status").warn(ex, ex);
                }
            }
            // Suspended devices use their own start and duration. Their release raises
            // IN_SERVICE_DONE per object and follows the same -1 rule as unblocking.
            if (dev.isSuspended() && dev.getSuspendTime() > 0 && (dev.getSuspendStart().getTime() + dev.getSuspendTime() < AtomTime.currentTime().getTime())) {
                try {
                    dev.setSuspended(false);
                    ((Device) dev).updateCondition();
                    BroadcastFactory.getInstance().broadcast(dev.getCondition());
                    Log.log("watchdog", "object-status").debug("Обслуживание прибора " + dev.getNumber() + " восстановлено");
                    new Fiscal(LogStatus.Info).setDescription("Обслуживание прибора " + dev.getNumber() + " восстановлено").update();
                    Set<Long> objects = dev.getObjects();
                    if (objects.isEmpty()) {
                        objects.add(-1L);
                    }
                    for (long objectID : objects) {
                        try {
                            Envelope env = new Envelope(1L, Event.IN_SERVICE_DONE.getCode());
                            env.setGenerated(true);
                            env.setDeviceID(dev.getId());
                            env.setObjectID(objectID);
                            env.setInfo("прибра " + dev.getNumber());
                            env.setLinkStatus(dev.getLinkStatus());
                            EventFactory.getInstance().handle(env);
                        } catch (TableNotFoundException | ConvertNotFoundException ex) {
                            Log.log("watchdog", "object-status").warn(ex, ex);
                        }
                    }
                } catch (SQLException ex) {
                    Log.log("watchdog", "object-status").warn(ex, ex);
                }
            }
            for (ISensor s : dev.getSensors()) {
                // Sensor block timers are measured from getBeginTime, not from a separate blocked
                // start.
                if (s.isBlocked() && s.getBlockedTime() > 0 && (s.getBeginTime().getTime() + s.getBlockedTime() < AtomTime.currentTime().getTime())) {
                    try {
                        s.setBlocked(false);
                        // The device is told to lift the block with BlockSensor "index,0,0", for
                        // example "4,0,0" for sensor 4, without waiting for a reply. If the
                        // command is refused, the sensor still counts as unblocked on the server
                        // side.
                        try {
                            ((Device) dev).sendCommandNowait(new CommandDescriptor(Command.BlockSensor, s.getIndex() + ",0,0"));
                        } catch (CommandDoesNotAcceptedException ex) {
                            Log.log("watchdog", "object-status").warn(ex, ex);
                        }
                        ((Device) dev).updateCondition();
                        BroadcastFactory.getInstance().broadcast(dev.getCondition());
                        Log.log("watchdog", "object-status").debug("Зона " + dev.getNumber() + ":" + s.getIndex() + " снята с блокировки по таймеру");
                        new Fiscal(LogStatus.Info).setDescription("Зона " + dev.getNumber() + ":" + s.getIndex() + " снята с блокировки по таймеру").update();
                        try {
                            Envelope env = new Envelope(1L, Event.IN_SERVICE_DONE.getCode());
                            env.setGenerated(true);
                            env.setDeviceID(dev.getId());
                            // A sensor in a section (index above 0) reports against that section's
                            // object, otherwise against -1. A missing section is caught below and
                            // skips only the event.
                            env.setObjectID(s.getSectionIndex() > 0 ? dev.getSectionByIndex(s.getSectionIndex()).getObjectID() : -1L);
                            env.setInfo("зоны " + s.getIndex() + " прибора " + dev.getNumber());
                            env.setSection(s.getSectionIndex());
                            env.setSensor(s.getIndex());
                            env.setLinkStatus(dev.getLinkStatus());
                            EventFactory.getInstance().handle(env);
                        } catch (TableNotFoundException | ConvertNotFoundException | SectionNotFoundException ex) {
                            Log.log("watchdog", "object-status").warn(ex, ex);
                        }
                    } catch (SQLException ex) {
                        Log.log("watchdog", "object-status").warn(ex, ex);
                    }
                }
            }
        }
    }

    /**
     * update device fault status
     *
     * @param dev - device
     * @return - true if the fault status changed
     */
    private boolean calcFaultStatus(IDevice dev) {
        // Derives the device fault status in priority order. Channel fault, nest fault, or a
        // reserved channel when the watcher's faultForReservedChannel is true, gives Fault;
        // otherwise any counted sensor fault, then the device's own fault or power fault. The
        // status is written only when it differs, the time is stamped only on entering Fault, and
        // the result tells whether it changed. For example, a reserved channel with
        // faultForReservedChannel false and no other fault gives NotFault.
        boolean changed = false;
        boolean faultForReservedChannel = true;
        try {
            IWatcher w = GuardFactory.getInstance().getWatcher(dev.getWatcherId());
            // A missing watcher or parameter leaves the default true, so a reserved channel then
            // counts as a fault.
            faultForReservedChannel = (boolean) w.getParam("faultForReservedChannel");
        } catch (ParameterNotFoundException | WatcherNotFoundException ex) {
        }
        FaultStatus faultStatus = (dev.isChanFault() || dev.isNestFault() || (faultForReservedChannel && dev.isReservedChannel()))
                ? FaultStatus.Fault : FaultStatus.NotFault;
        if (faultStatus != FaultStatus.Fault) {
            for (ISensor s : dev.getSensors()
            ) {
                // Excluded, blocked, test and patrol sensors do not make the device faulty.
                if (s.isExcluded() || s.isBlocked() || s.isTest() || s.getType() == SensorType.TYPE_PATRUL) {
                    continue;
                }
                if (s.isStatusFault()) {
                    faultStatus = FaultStatus.Fault;
                }
            }
            // Device-level fault flags are consulted only when no channel, nest or sensor fault
            // was found.
            if (faultStatus != FaultStatus.Fault && (dev.isFault() || dev.isFaultPower())) {
                faultStatus = FaultStatus.Fault;
            }
        }
        if (faultStatus != dev.getFaultStatus()) {
            dev.setFaultStatus(faultStatus);
            // Leaving Fault does not update the fault time, so it keeps the moment of the last
            // transition into Fault; checkDeviceOnline reads it to decide whether to queue a
            // survey.
            if (faultStatus == FaultStatus.Fault) {
                dev.setFaultStatusTime(AtomTime.currentTime());
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Builds the link label used in event texts. Cellular links with an active SIM get " SIM" and
     * the SIM number appended, as in "GPRS SIM2"; other links give the bare status name.
     */
    private String getCurrentLinkName(IDevice dev) {
        String str = dev.getLinkStatus().name();
        if ((dev.getLinkStatus() == LinkStatus.CSD || dev.getLinkStatus() == LinkStatus.GPRS || dev.getLinkStatus() == LinkStatus.SMS)
                && ((Device) dev).getActiveSim() != null) {
            str += " SIM" + ((Device) dev).getActiveSim().getSimNumber();
        }
        return str;
    }

    /**
     * A device counts as on reserve when its current link differs from the main link, except that
     * Ethernet and WIFI stand in for each other. On the main cellular link it counts as on reserve
     * when it uses the reserve SIM. Examples: main Ethernet and current WIFI gives false; main
     * Ethernet and current GPRS gives true; main and current GPRS on the reserve SIM gives true.
     */
    private boolean isReserved(IDevice dev) {
        if (dev.getMainLinkStatus() != dev.getLinkStatus()) {
            if ((dev.getMainLinkStatus() == LinkStatus.Ethernet || dev.getMainLinkStatus() == LinkStatus.WIFI)
                    && (dev.getLinkStatus() == LinkStatus.Ethernet || dev.getLinkStatus() == LinkStatus.WIFI)) {
                return false;
            }
            return true;
        } else if (dev.getLinkStatus() == LinkStatus.CSD || dev.getLinkStatus() == LinkStatus.GPRS || dev.getLinkStatus() == LinkStatus.SMS) {
            if (dev.isReservedSim()) {
                return true;
            }
        }
        return false;
    }

    /**
     * check device is online
     *
     * @param dev - device
     * @throws SQLException - SQLException
     */
    private void checkDeviceOnline(IDevice dev) throws SQLException {
        // Updates one device's link state. A reservation check first raises LINK_RESERVED or
        // LINK_MAIN on transitions. One of three branches follows: foreign devices whose host is
        // in the other-activities map are judged by that host's activity; exempt devices have
        // their faults cleared; all other devices are judged by their channels' packet times. Most
        // events are produced only on transitions, while the link-fail event can repeat on a
        // timer.
        Timestamp currentTime = AtomTime.currentTime();
        // Defaults used when the watcher or a parameter is missing. The three parameters are read
        // in one try block, so if one is missing, the ones read after it also keep their defaults.
        boolean chanFaultAlarm = false;
        boolean createAlarmsForUnguardedObjects = true;
        boolean faultForReservedChannel = true;
        try {
            IWatcher w = GuardFactory.getInstance().getWatcher(dev.getWatcherId());
            chanFaultAlarm = (boolean) w.getParam("chanFaultAlarm");
            createAlarmsForUnguardedObjects = (boolean) w.getParam("createAlarmsForUnguardedObjects");
            faultForReservedChannel = (boolean) w.getParam("faultForReservedChannel");
        } catch (WatcherNotFoundException | ParameterNotFoundException ex) {
        }
        // Alarm-type link events are allowed for guarded or partly guarded devices, or for any
        // device when the watcher allows alarms for unguarded objects.
        boolean alarmEnable = createAlarmsForUnguardedObjects
                || dev.getGuardStatus() == GuardStatus.Guard
                || dev.getGuardStatus() == GuardStatus.Partial;
        // onlyCSD ends true only when at least one channel is CSD and every other channel uses the
        // TcpEPPS driver; any other channel ends the scan with false. For example, CSD plus
        // TcpEPPS gives true, CSD plus a GPRS driver gives false, and a lone TcpEPPS channel gives
        // false.
        boolean onlyCSD = false;
        for (IChannel c : dev.getChannels())
        {
            if (c.getChannelType() == ChannelType.CSD) 
            {
                onlyCSD = true;
            } 
            else if (!"TcpEPPS".equals(c.getDriverName())) 
            {
                onlyCSD = false;
                break;
            } 
        }
        //Check Reservation 
        if (!dev.isForeign()
                && dev.getMainLinkStatus() != LinkStatus.Unknown
                && dev.getMainLinkStatus() != LinkStatus.EPPS
                && dev.getLinkStatus() != LinkStatus.Unknown) {
            // Reservation is tracked only for local devices with a known, non-EPPS main link and a
            // known current link. isReservedChannel remembers the last state, so events fire only
            // on a change.
            boolean changed = false;
            if (isReserved(dev)) {
                if (!dev.isReservedChannel()) {
                    dev.setReservedChannel(true);
                    dev.rawUpdateCondition();
                    try {
                        Envelope env = new Envelope(1L,
                                Event.LINK_RESERVED.getCode());
                        // The event type follows faultForReservedChannel, matching whether
                        // calcFaultStatus treats the reserve link as a fault.
                        if (faultForReservedChannel) {
                            env.setType(6);
                        } else {
                            env.setType(10);
                        }
                        env.setGenerated(true);
                        // The nest reported is the host when the device has one, otherwise the
                        // device's own nest.
                        env.setNest((dev.getHost() == null) ? dev.getNest()
                                : dev.getHost());
                        env.setDeviceID(dev.getId());
                        env.setLinkStatus(dev.getLinkStatus());
                        env.setInfo("(" + getCurrentLinkName(dev) + ")");
                        EventFactory.getInstance().handle(env);
                        Log.log("watchdog", "online-status").warn(
                                "Generated message: " + env.toString());
                        changed = true;
                    } catch (TableNotFoundException | ConvertNotFoundException ex) {
                        Log.log("watchdog", "online-status").warn(ex, ex);
                    }
                }
            } else {
                if (dev.isReservedChannel()) {
                    dev.setReservedChannel(false);
                    dev.rawUpdateCondition();
                    try {
                        Envelope env = new Envelope(1L,
                                Event.LINK_MAIN.getCode());
                        env.setGenerated(true);
                        env.setNest((dev.getHost() == null) ? dev.getNest()
                                : dev.getHost());
                        env.setDeviceID(dev.getId());
                        env.setLinkStatus(dev.getLinkStatus());
                        env.setInfo("(" + getCurrentLinkName(dev) + ")");
                        EventFactory.getInstance().handle(env);
                        Log.log("watchdog", "online-status").warn(
                                "Generated message: " + env.toString());
                        changed = true;
                    } catch (TableNotFoundException | ConvertNotFoundException ex) {
                        Log.log("watchdog", "online-status").warn(ex, ex);
                    }
                }
            }
            // After a reservation change, the device condition is broadcast and every linked
            // object recomputes and broadcasts its condition. Unknown object ids are logged and
            // skipped.
            if (changed) {
                try {
                    BroadcastFactory.getInstance().broadcast(
                            dev.getCondition());
                    for (long id : dev.getObjects()) {
                        try {
                            IGuardObject o = GuardFactory.getInstance()
                                    .getObject(id);
                            ((GuardObject) o).calcCondition(null);
                            BroadcastFactory.getInstance().broadcast(
                                    o.getCondition());
                        } catch (ObjectNotFoundException ex) {
                            Log.log("watchdog", "online-status").warn(ex, ex);
                        }
                    }
                } catch (SQLException ex) {
                    Log.log("watchdog", "online-status").warn(ex, ex);
                }
            }
        }
        // False when the watcher or parameter is missing, so CSD channels are left out of the
        // timeout checks unless this is enabled.
        boolean checkCSDChannelOnline = false;
        try {
            checkCSDChannelOnline = (boolean) GuardFactory.getInstance()
                    .getWatcher(dev.getWatcherId())
                    .getParam("checkCSDChannelOnline");
        } catch (WatcherNotFoundException | ParameterNotFoundException ex) {
        }
        //Check EPPS
        if (dev.isForeign()
                && ObjectFactory.getInstance().getAnotherActivities()
                        .containsKey(dev.getHost()) && !dev.isDeleted()
                && !dev.isTemporary()) {
            // Foreign devices whose host appears in the other-activities map are judged by the
            // host's last activity against the TcpEPPS channel's fault timeout. Nothing happens
            // when that channel has never received a packet, has no timeout, or does not exist.
            try {
                IChannel c = dev.getChannel("TcpEPPS");
                if (c.getLastPacketTime().getTime() > 0
                        && c.getFaultTimeout() > 0) {
                    long chanPeriod = currentTime.getTime()
                            - ObjectFactory.getInstance()
                                    .getAnotherActivities().get(dev.getHost())
                                            .getTime();
                    boolean fault = true;
                    boolean changed = false;
                    // With a 60,000 ms timeout, host activity 50 s ago keeps the nest up; activity
                    // 70 s ago sets the nest fault and takes the device offline.
                    if (chanPeriod < c.getFaultTimeout()) {
                        fault = false;
                        if (c.getFaultStatus() != FaultStatus.NotFault) {
                            c.setFaultStatus(FaultStatus.NotFault);
                            c.setFaultStatusTime(currentTime);
                            changed = true;
                        }
                    } else {
                        if (c.getFaultStatus() != FaultStatus.Fault) {
                            c.setFaultStatus(FaultStatus.Fault);
                            c.setFaultStatusTime(currentTime);
                            changed = true;
                        }
                    }
                    if (fault) {
                        if (!dev.isNestFault()) {
                            dev.setNestFault(true);
                            Log.log("watchdog", "online-status").warn("Device ID=" + dev.getId() + ": Nest fault switch to ON (" + chanPeriod + ")");
                            changed = true;
                        }
                        if (dev.isOnline()) {
                            dev.setOnline(false);
                        }
                    } else {
                        if (dev.isNestFault()) {
                            dev.setNestFault(false);
                            Log.log("watchdog", "online-status").debug("Device ID=" + dev.getId() + ": Nest fault switch to OFF (" + chanPeriod + ")");
                            changed = true;
                        }
                        // Coming back from a nest fault brings the device online only if it has no
                        // channel fault.
                        if (!dev.isOnline() && !dev.isChanFault()) {
                            dev.setOnline(true);
                        }
                    }
                    if (changed) {
                        // On any change, the fault status is recomputed and the condition is saved
                        // raw and broadcast. Linked objects recompute only when their fault status
                        // disagrees with the new state, and not at all in engineer mode.
                        calcFaultStatus(dev);
                        ((Device) dev).rawUpdateCondition();
                        BroadcastFactory.getInstance().broadcast(
                                dev.getCondition());
                        if (!dev.isEngineerMode()) {
                            for (long id : dev.getObjects()) {
                                try {
                                    IGuardObject o = GuardFactory.getInstance()
                                            .getObject(id);
                                    // && binds tighter than ||: an object recomputes when the nest
                                    // failed and the object is not in Fault, or when the nest
                                    // recovered and the object still is.
                                    if (fault
                                            && o.getFaultStatus() != FaultStatus.Fault
                                            || !fault
                                                    && o.getFaultStatus() == FaultStatus.Fault) {
                                        ((GuardObject) o).calcCondition(null);
                                    }
                                } catch (ObjectNotFoundException ex) {
                                }
                            }
                        }
                    }
                }
            } catch (ChannelNotFoundException ex) {
            }
        }
        //Channel Only CSD && Settings 
        else if ((onlyCSD && !checkCSDChannelOnline) || dev.isForeign()
                || dev.isDeleted() || dev.isTemporary() || dev.isIgnoreChanFault()
                || dev.isBlocked() || dev.isBlockedByLicense()) {
            // Exempt devices are CSD-only devices when CSD checking is off, foreign devices not
            // covered above, and deleted, temporary, fault-ignoring, blocked and license-blocked
            // devices. Only the CSD-only and fault-ignoring ones have their channel faults cleared
            // here.
            if ((onlyCSD && !checkCSDChannelOnline) || dev.isIgnoreChanFault()) 
            {
                // Every stale channel fault is cleared, the channel fault flag and its time are
                // reset to 0, and the device is forced online. The condition is saved and
                // broadcast only when a channel or the channel flag actually changed.
                if (dev.isNestFault()) {
                    dev.setNestFault(false);
                }
                FaultStatus deviceChanged = null;
                for (IChannel c : dev.getChannels()) {
                    if (c.getLastPacketTime().getTime() > 0
                            && c.getFaultTimeout() > 0
                            && c.getFaultStatus() != FaultStatus.NotFault) {
                        c.setFaultStatus(FaultStatus.NotFault);
                        c.setFaultStatusTime(currentTime);
                        deviceChanged = FaultStatus.NotFault;
                    }
                }
                if (dev.isChanFault()) {
                    dev.setChanFault(false);
                    dev.setChanFaultTime(new Timestamp(0L));
                    deviceChanged = FaultStatus.NotFault;
                    Log.log("watchdog", "online-status").debug("Device ID=" + dev.getId() + ": Channel fault switch to OFF");
                }
                if (!dev.isOnline()) {
                    dev.setOnline(true);
                }
                // calcFaultStatus stores the new status on the device itself. Its return value
                // only reports a change and does not trigger the save below.
                if (calcFaultStatus(dev)) {
                    dev.getFaultStatus();
                }
                if (deviceChanged != null) {
                    try {
                        dev.calcCondition();
                        ((Device) dev).updateCondition();
                        BroadcastFactory.getInstance().broadcast(
                                dev.getCondition());
                        for (long id : dev.getObjects()) {
                            try {
                                IGuardObject o = GuardFactory.getInstance()
                                        .getObject(id);
                                ((GuardObject) o).calcCondition(null);
                                BroadcastFactory.getInstance().broadcast(
                                        o.getCondition());
                            } catch (ObjectNotFoundException ex) {
                                Log.log("watchdog", "online-status").warn(ex, ex);
                            }
                        }
                    } catch (SQLException ex) {
                        Log.log("watchdog", "online-status").warn(ex, ex);
                    }
                }
            } 
            else 
            {
                // The remaining exempt devices only lose a nest fault; their online state and
                // channel faults are left as they are.
                if (dev.isNestFault()) 
                {
                    dev.setNestFault(false);
                }
            }
        } 
        else {
            // Regular devices are in channel fault unless at least one eligible channel received a
            // packet within its fault timeout. Because fault starts as true, a device with no
            // eligible channel, for example one whose channels have never sent a packet, is put
            // into channel fault.
            Map<ChannelType, FaultStatus> channelsChanged = new HashMap<>();
            boolean fault = true;
            // Silence of the whole device in milliseconds, used in log lines and compared with the
            // link-fail timeout further down.
            long period = currentTime.getTime() - dev.getLastPacketTime().getTime();
            if (dev.getCheckOnlineTime() == null) {
                dev.setCheckOnlineTime(new Timestamp(0L));
            }
            if (dev.isNestFault()) {
                dev.setNestFault(false);
            }
            try {
                for (IChannel c : dev.getChannels()) {
                    // A channel is eligible when it has a packet time and a timeout and is not
                    // TcpEPPS-driven; a CSD channel is eligible only when checkCSDChannelOnline is
                    // set.
                    if (c.getLastPacketTime().getTime() > 0
                            && c.getFaultTimeout() > 0
                            && !c.getDriverName().equals("TcpEPPS") 
                            && (checkCSDChannelOnline
                                    || c.getChannelType() != ChannelType.CSD)) {
                        long chanPeriod = currentTime.getTime()
                                - c.getLastPacketTime().getTime();
                        // With a 120,000 ms timeout, a last packet 90 s ago keeps the channel and
                        // the device up, while one 130 s ago marks the channel faulty. Changes are
                        // recorded by channel type, so two channels of one type share one entry.
                        if (chanPeriod < c.getFaultTimeout()) {
                            fault = false;
                            if (c.getFaultStatus() != FaultStatus.NotFault) {
                                c.setFaultStatus(FaultStatus.NotFault);
                                c.setFaultStatusTime(currentTime);
                                channelsChanged.put(c.getChannelType(),
                                        c.getFaultStatus());
                            }
                        } else {
                            if (c.getFaultStatus() != FaultStatus.Fault) {
                                c.setFaultStatus(FaultStatus.Fault);
                                c.setFaultStatusTime(currentTime);
                                channelsChanged.put(c.getChannelType(),
                                        c.getFaultStatus());
                            }
                        }
                    }
                }
                FaultStatus deviceChanged = null;
                // Entering channel fault stamps its time, notifies WebSocketFactory and marks the
                // device offline; this happens only on the transition.
                if (fault) {
                    if (!dev.isChanFault()) {
                        dev.setChanFault(true);
                        deviceChanged = FaultStatus.Fault;
                        dev.setChanFaultTime(currentTime);
                        addDeviceToWebSocketFactory(dev.getId());
                        Log.log("watchdog",
                                "online-status").warn("Device ID=" + dev.getId()
                                        + ": Channel fault switch to ON (" + period
                                        + ")");
                    }
                    if (dev.isOnline()) {
                        dev.setOnline(false);
                    }
                } else {
                    if (dev.isChanFault()) {
                        dev.setChanFault(false);
                        dev.setChanFaultTime(new Timestamp(0L));
                        deviceChanged = FaultStatus.NotFault;
                        try {
                            // On recovery, the device is made to reconfigure when its guard status
                            // is older than server.config.invalidate.timeout minutes (default 10,
                            // so 600,000 ms), or when its config map is missing or has no "ec"
                            // entry. The guard status time is then zeroed.
                            if ((dev.getGuardStatusTime() != null
                                    && (AtomTime.currentTime().getTime()
                                            - dev.getGuardStatusTime().getTime()) > Settings
                                                    .getInstance().get(
                                                            "server.config.invalidate.timeout",
                                                            10) * 60 * 1000L)
                                    || dev.getConfigMap() == null
                                    || !dev.getConfigMap().containsKey("ec")) {
                                ((Device) dev).setConfiguringComplete(false);
                                dev.setGuardStatusTime(new Timestamp(0L));
                            }
                        } catch (Exception ex) {
                            Log.log("watchdog", "online-status").warn(ex, ex);
                        }
                        addDeviceToWebSocketFactory(dev.getId());
                        Log.log("watchdog",
                                "online-status").debug("Device ID=" + dev.getId()
                                        + ": Channel fault switch to OFF ("
                                        + period + ")");
                    }
                    if (!dev.isOnline()) {
                        dev.setOnline(true);
                    }
                }

                // The channel named in events is the most recently active channel among the types
                // that changed this round. For example, if GPRS changed with a packet 60 s ago
                // while Ethernet is unchanged with one 10 s ago, GPRS is chosen.
                Timestamp lastActiveChanelTime = new Timestamp(0L);
                IChannel lastActiveChanel = null;
                if (lastActiveChanel == null) {
                    for (IChannel c : dev.getChannels()) {
                        if (channelsChanged.containsKey(c.getChannelType())
                                && c.getLastPacketTime().getTime() > 0
                                && c.getLastPacketTime().after(
                                        lastActiveChanelTime)) {
                            lastActiveChanel = c;
                            lastActiveChanelTime = c.getLastPacketTime();
                        }
                    }
                    // Falls back to the most recently active channel overall when no changed
                    // channel has a packet time, for example in a round where nothing changed.
                    if (lastActiveChanel == null) {
                        for (IChannel c : dev.getChannels()) {
                            if (c.getLastPacketTime().getTime() > 0
                                    && c.getLastPacketTime().after(
                                            lastActiveChanelTime)) {
                                lastActiveChanel = c;
                                lastActiveChanelTime = c.getLastPacketTime();
                            }
                        }
                    }
                }
                // Event targets are none when no channel has ever received a packet, a single -1
                // in engineer mode, and otherwise every object of the device.
                Set<Long> objects = new HashSet<>();
                if (lastActiveChanel != null) {
                    if (dev.isEngineerMode()) {
                        objects.add(-1L);
                    } else {
                        objects.addAll(dev.getObjects());
                    }
                }
                if (calcFaultStatus(dev))
                {
                    dev.getFaultStatus();
                }
                // Only a channel-fault transition saves and broadcasts the device and produces
                // CHANNEL_FAIL or CHANNEL_RESTORE per target object.
                if (deviceChanged != null) {
                    ((Device) dev).updateCondition();
                    BroadcastFactory.getInstance().broadcast(
                            dev.getCondition());
                    if (lastActiveChanel != null) {
                        if (deviceChanged == FaultStatus.Fault) {
                            for (long id : objects) {
                                try {
                                    Envelope env = new Envelope(1L,
                                            Event.CHANNEL_FAIL.getCode());
                                    env.setGenerated(true);
                                    env.setInfo(
                                            dev.getLinkStatus().getDescription()
                                            + " ("
                                            + lastActiveChanel.getChannelType().name()
                                                    + ")");
                                    env.setObjectID(id);
                                    env.setDeviceID(dev.getId());
                                    env.setChannelType(
                                            lastActiveChanel.getChannelType());
                                    env.setProtocol(
                                            lastActiveChanel.getProtocol());
                                    env.setLinkStatus(dev.getLinkStatus());
                                    EventFactory.getInstance().handle(env);
                                    Log.log("watchdog", "online-status").warn(
                                            "Generated message: "
                                            + env.toString());
                                } catch (TableNotFoundException | ConvertNotFoundException ex) {
                                    Log.log("watchdog", "online-status").warn(ex, ex);
                                }
                            }
                        } else {
                            // On recovery, a local non-EPPS device whose last fault transition is
                            // older than server.fault.query.period seconds is queued for a survey,
                            // which sends it the config, condition and balance requests.
                            if (!((Device) dev).isEPPSDevice()
                                    && !dev.isForeign()
                                    && (dev.getFaultStatusTime() != null)
                                    && ((AtomTime.currentTime().getTime()
                                            - dev.getFaultStatusTime()
                                                    .getTime()) > (Settings
                                                            .getInstance()
                                                            .get("server.fault.query.period",
                                                                    SettingsDefaults.SERVER_FAULT_QUERY_PERIOD)
                                                    * 1000L))) {
                                addToSurvey(dev);
                            }
                            for (long id : objects) {
                                try {
                                    Envelope env = new Envelope(1L,
                                            Event.CHANNEL_RESTORE.getCode());
                                    env.setGenerated(true);
                                    env.setObjectID(id);
                                    env.setDeviceID(dev.getId());
                                    env.setChannelType(
                                            lastActiveChanel.getChannelType());
                                    env.setProtocol(
                                            lastActiveChanel.getProtocol());
                                    env.setLinkStatus(dev.getLinkStatus());
                                    EventFactory.getInstance().handle(env);
                                    Log.log("watchdog", "online-status").warn(
                                            "Generated message: "
                                            + env.toString());
                                    // A nonzero checkOnlineTime means DEVICE_LINK_FAIL was raised
                                    // during this outage, so the matching DEVICE_LINK_NORMA is
                                    // raised and the time is reset to 0.
                                    if (dev.getCheckOnlineTime().getTime() != 0) 
                                    {
                                        dev.setCheckOnlineTime(
                                                new Timestamp(0L));
                                        env = new Envelope(1L,
                                                Event.DEVICE_LINK_NORMA
                                                        .getCode());
                                        env.setGenerated(true);
                                        env.setObjectID(id);
                                        env.setDeviceID(dev.getId());
                                        env.setChannelType(lastActiveChanel
                                                .getChannelType());
                                        env.setProtocol(
                                                lastActiveChanel.getProtocol());
                                        env.setLinkStatus(dev.getLinkStatus());
                                        EventFactory.getInstance()
                                                .handle(env);
                                        Log.log("watchdog", "online-status")
                                                .warn("Generated message: "
                                                        + env.toString());
                                    }
                                } catch (TableNotFoundException | ConvertNotFoundException ex) {
                                    Log.log("watchdog", "online-status").warn(ex, ex);
                                }
                            }
                        }
                    }
                }
                // DEVICE_LINK_FAIL is raised once the device has been in channel fault longer than
                // the channel's link timeout, then repeated every fault message period. With a
                // period of 0 it is raised once, until the restore path resets checkOnlineTime.
                // For example, a link timeout of 300,000 and a period of 600,000 give the first
                // event after five minutes of silence and a repeat every ten minutes after that.
                if (lastActiveChanel != null
                        && lastActiveChanel.getFaultTimeout() > 0
                        && lastActiveChanel.getFaultLinkTimeout() > 0
                        && dev.isChanFault()
                        && (period > lastActiveChanel.getFaultLinkTimeout())
                        && (lastActiveChanel.getFaultMessagePeriod() > 0
                                || (dev.getCheckOnlineTime().getTime() == 0))
                        && (dev.getCheckOnlineTime().getTime()
                                + lastActiveChanel.getFaultMessagePeriod()
                                < currentTime.getTime())) {
                    for (long id : objects) {
                        try {
                            Envelope env = new Envelope(1L,
                                    Event.DEVICE_LINK_FAIL.getCode());
                            env.setGenerated(true);
                            env.setObjectID(id);
                            env.setNest((dev.getHost() == null) ? dev.getNest()
                                    : dev.getHost());
                            env.setDeviceID(dev.getId());
                            env.setChannelType(
                                    lastActiveChanel.getChannelType());
                            env.setProtocol(lastActiveChanel.getProtocol());
                            env.setLinkStatus(dev.getLinkStatus());
                            // The event is marked type 2 only when the watcher enables
                            // channel-fault alarms and alarmEnable holds.
                            if (chanFaultAlarm && alarmEnable) {
                                env.setType(2);
                            }
                            EventFactory.getInstance().handle(env);
                            Log.log("watchdog", "online-status").warn(
                                    "Generated message: " + env.toString());
                        } catch (TableNotFoundException | ConvertNotFoundException ex) {
                            Log.log("watchdog", "online-status").warn(ex, ex);
                        }
                    }
                    // The send time gates the next repeat and also tells the recovery path to send
                    // DEVICE_LINK_NORMA.
                    dev.setCheckOnlineTime(currentTime);
                }
                // Linked objects recompute their condition only when their fault status disagrees
                // with the device's new channel state.
                for (long id : objects) {
                    try {
                        IGuardObject o = GuardFactory.getInstance()
                                .getObject(id);
                        if (fault && o.getFaultStatus() != FaultStatus.Fault
                                || !fault && o.getFaultStatus() == FaultStatus.Fault) {
                            ((GuardObject) o).calcCondition(null);
                        }
                    } catch (ObjectNotFoundException ex) {
                    }
                }
            } 
            catch (SQLException ex) 
            {
                Log.log("watchdog", "online-status").warn("Device "
                        + dev.getId() + ": " + ex, ex);
            }
        }
    }

    /**
     * check devices to online
     *
     * @throws SQLException - SQLException
     */
    private void checkDevicesOnline() throws SQLException {
        // Skips the whole round while server uptime is below watchdog.check.online.timeout, which
        // is compared directly with the uptime in milliseconds, so no device is judged on packet
        // times during that warm-up. Otherwise each device is checked on the pool and the task
        // waits for all of them.
        lastCheckOnline = AtomTime.currentTime().getTime();
        long upTime = AtomTime.currentTime().getTime() - GuardFactory.getInstance().getServerStartTime().getTime();
        if (upTime < Settings.getInstance().get("watchdog.check.online.timeout", SettingsDefaults.WATCHDOG_CHECK_ONLINE_TIMEOUT)) {
            return;
        }
        int cntThreads = Settings.getInstance().get("watchdog.check.online.threads.max", SettingsDefaults.WATCHDOG_CHECK_ONLINE_THREADS);
        if (deviceOnlineThreadExecutor == null) {
            deviceOnlineThreadExecutor = Executors.newFixedThreadPool(cntThreads);
        }

        try {
            // The list is copied, so the latch count matches the devices handled even if the
            // factory's list changes meanwhile.
            List<IDevice> devices = new ArrayList<>(GuardFactory.getInstance().getDeviceList());
            // Every device counts down exactly once, either in the worker's finally block or
            // immediately when skipped, so await returns even when a check throws an unchecked
            // exception.
            CountDownLatch latch = new CountDownLatch(devices.size());
            for (IDevice dev : devices) {
                if (Settings.getInstance().get("productionserver", false)) {
                    // On a production server, only devices heard from within the last
                    // productionserver.depth days are checked; a depth of 7 gives 604,800,000 ms.
                    long depth = Settings.getInstance().get("productionserver.depth", SettingsDefaults.PRODUCTION_SERVER_DEPTH) * 24 * 60 * 60 * 1000;
                    if (AtomTime.currentTime().getTime() < dev.getLastPacketTime().getTime() + depth) {
                        deviceOnlineThreadExecutor.submit(() -> {
                            try {
                                checkDeviceOnline(dev);
                            } catch (SQLException ex) {
                                Log.log("watchdog", "online-status").warn(ex, ex);
                            } finally {
                                latch.countDown();
                            }
                        });
                    } else {
                        latch.countDown();
                    }
                } else {
                    deviceOnlineThreadExecutor.submit(() -> {
                        try {
                            checkDeviceOnline(dev);
                        } catch (SQLException ex) {
                            Log.log("watchdog", "online-status").warn(ex, ex);
                        } finally {
                            latch.countDown();
                        }
                    });
                }
            }
            // Blocks this task's thread until every device check is done, which keeps online
            // rounds from overlapping.
            latch.await();
        } catch (InterruptedException ex) {
            Log.log("watchdog", "devices-kill").error(ex, ex);
        }
    }

    /**
     * check devices to kill
     */
    private void checkDevicesToKill() {
        // Every hour, removes local, non-deleted engineer-mode devices whose watcher has
        // deviceKillerEnable set and that have been silent longer than deviceKillerTimeout
        // minutes; 60 gives 3,600,000 ms. Ids are collected first and removed in a second loop, so
        // the device list is not changed while it is iterated.
        lastCheckDevkill = AtomTime.currentTime().getTime();
        List<Long> toKill = new ArrayList<>();
        Log.log("watchdog", "devices-kill").debug("Started..");
        for (IDevice dev : GuardFactory.getInstance().getDeviceList()) {
            if (dev.isDeleted() || dev.isForeign() || !dev.isEngineerMode()) {
                continue;
            }
            try {
                if ((boolean) ((Watcher) GuardFactory.getInstance().getWatcher(dev.getWatcherId())).getParam("deviceKillerEnable")) {
                    long period = ((int) ((Watcher) GuardFactory.getInstance().getWatcher(dev.getWatcherId())).getParam("deviceKillerTimeout")) * 60 * 1000L;
                    Log.log("watchdog", "devices-kill").debug("DEVICE " + dev.getId() + " Watcher Kill period " + period + ", Device Kill period " + (AtomTime.currentTime().getTime() - dev.getLastPacketTime().getTime()));
                    if (AtomTime.currentTime().getTime() - dev.getLastPacketTime().getTime() > period) {
                        toKill.add(dev.getId());
                        Log.log("watchdog", "devices-kill").debug("DEVICE " + dev.getId() + " add to kill list");
                    }
                }
            } catch (WatcherNotFoundException | ParameterNotFoundException ex) {
                Log.log("watchdog", "devices-kill").warn(ex, ex);
            }
        }
        for (long id : toKill) {
            try {
                IDevice dev = (IDevice) ((Device) GuardFactory.getInstance().getDevice(id));
                // The watcher is notified before removal. If the notification throws SQLException,
                // the device is not removed on this run and is tried again on the next.
                GuardFactory.getInstance().getWatcher(dev.getWatcherId())
                        .sendNotification(NotificationType.Warning,
                                "Прибор № " + dev.getNumber()
                                + " удален в инженерном режиме по истечение срока ожидания активности",
                                "Прибор: " + dev.toString() + "<br>Каналы: "
                                + ((Device) dev).getIdent());
                GuardFactory.getInstance().removeDevice(dev);
                Log.log("watchdog", "devices-kill").debug("DEVICE " + id
                        + " deleted");
            } catch (DeviceNotFoundException | SQLException | WatcherNotFoundException ex) {
                Log.log("watchdog", "devices-kill").warn(ex, ex);
            }
        }
    }

    /**
     * Removes expired entries from reservedPower. A device that is still on reserved power, whose
     * watcher has reservedPowerAlarm set and that is not yet in reserved-power alarm, gets a type
     * 2 RESERVE_POWER event for each of its objects. Each pass of the do loop handles at most one
     * expired entry; the loop repeats until a pass finds none, so two expired entries take three
     * passes. All comparisons use the single time t.
     */
    private void checkReservedPower() {
        lastCheckPower = AtomTime.currentTime().getTime();
        Timestamp t = AtomTime.currentTime();
        boolean occurrs;
        do {
            occurrs = false;
            Set<IDevice> toDelete = new HashSet<>();
            for (Map.Entry<IDevice, Timestamp> e : reservedPower.entrySet()) {
                if (!e.getValue().after(t)) {
                    Device dev = (Device) e.getKey();
                    // If power came back before the deadline, the entry is simply dropped without
                    // an event.
                    if (dev.isReservedPower()) {
                        boolean check = false;
                        try {
                            IWatcher w = GuardFactory.getInstance().getWatcher(dev.getWatcherId());
                            check = (boolean) w.getParam("reservedPowerAlarm");
                        } catch (WatcherNotFoundException | ParameterNotFoundException ex) {
                        }
                        if (check && !dev.isReservedPowerAlarm()) 
                        {
                            try {
                                Log.log("watchdog", "reserved-power").debug("Set device " + dev.getId() + " to Alarm status");
                                for (long id : dev.getObjects()) 
                                {
                                    Envelope env = new Envelope(1L, Event.RESERVE_POWER.getCode());
                                    env.setGenerated(true);
                                    env.setObjectID(id);
                                    env.setDeviceID(dev.getId());
                                    env.setType(2);
                                    env.setLinkStatus(dev.getLinkStatus());
                                    env.updateColorsByType(2);
                                    EventFactory.getInstance().handle(env);
                                    Log.log("watchdog", "reserved-power").debug("Generated envelope " + env.getKey() + " " + env.getFormattedMessage());
                                }
                            } catch (SQLException | TableNotFoundException | ConvertNotFoundException ex) {
                                Log.log("watchdog", "reserved-power").warn(ex, ex);
                            }
                        } else {
                            Log.log("watchdog", "reserved-power").debug("Device " + dev.getId() + " still in to Alarm status");
                        }
                    } else {
                        Log.log("watchdog", "reserved-power").debug("Device's " + dev.getId() + " power restored");
                    }
                    // The entry is removed in every expired case, alarm or not, so each push
                    // yields at most one alarm.
                    toDelete.add(dev);
                    break;
                }
            }
            for (IDevice dev : toDelete) {
                occurrs = true;
                reservedPower.remove(dev);
            }
        } while (occurrs);
    }

    /**
     * Handles two independent daily backups: a system backup, enabled by default, and a full
     * backup, disabled by default. Each runs when its last recorded backup fell on an earlier
     * calendar day in the default time zone and the configured HH:MM has passed today. It then
     * prunes old files and records the current time. For example, with the last backup yesterday
     * at 03:05 and the time now 02:50, it waits; the first 10-minute pass after 03:00 runs it.
     */
    private void dailyBackupThread() {
        lastCheckBackup = AtomTime.currentTime().getTime();

        if (Settings.getInstance().get("db.backup.daily.system.enable", true)) {
            Calendar lastBackupTime = Calendar.getInstance(TimeZone.getDefault());
            long lastBackup = Settings.getInstance().get("db.backup.daily.system.last", SettingsDefaults.BACKUP_SYSTEM_LAST).getTime();
            lastBackupTime.setTimeInMillis(lastBackup);
            // Both calendars are truncated to the start of their day, so only the dates are
            // compared.
            Toolbox.changeDateToStartOfTheDay(lastBackupTime);
            Calendar currentBackupTime = Calendar.getInstance(TimeZone.getDefault());
            currentBackupTime.setTimeInMillis(System.currentTimeMillis());
            Toolbox.changeDateToStartOfTheDay(currentBackupTime);
            if (lastBackupTime.before(currentBackupTime)) {
                // check backup time
                currentBackupTime.setTimeInMillis(System.currentTimeMillis());
                String backupTime = Settings.getInstance().get("db.backup.daily.system.time", "03:00");
                // "03:00" splits into 3 hours and 0 minutes. A value without a colon, or with
                // non-digits, throws, which ends this task run and skips the full backup as well.
                int hours = Integer.parseInt(backupTime.split(":")[0]);
                int minutes = Integer.parseInt(backupTime.split(":")[1]);
                Calendar shouldDoBackupTime = Calendar.getInstance(TimeZone.getDefault());
                // The target keeps today's date and the current seconds; only the hour and minute
                // are replaced.
                shouldDoBackupTime.set(Calendar.HOUR_OF_DAY, hours);
                shouldDoBackupTime.set(Calendar.MINUTE, minutes);
                if (shouldDoBackupTime.before(currentBackupTime)) {
                    Log.log("watchdog", "daily-backup").debug("Daily system backup started");
                    try {
                        Root.getInstance().setServerStatus("Создание резервной копии базы данных...");
                        DB.systemBackup();
                        Log.log("watchdog", "daily-backup").debug("Daily system backup success");
                        Root.getInstance().setServerStatus("");
                        Log.log("watchdog", "daily-backup").debug("Delete old system backups");
                        // Comma-separated list of backup directories. Blank entries are skipped,
                        // and a path whose list() returns null is skipped.
                        String[] cc = Settings.getInstance().get("db.backup.system.path", SettingsDefaults.BACKUP_SYSTEM_PATH).split(",");
                        for (String backupPath : cc) {
                            if (!backupPath.trim().isEmpty()) {
                                File path = new File(backupPath);
                                String files[] = path.list();
                                if (files != null) {
                                    for (String s : files) {
                                        if (s.endsWith(".backup")) {
                                            try {
                                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                                                // File names must start with a yyyy-MM-dd-HH-mm-ss
                                                // stamp in their first 19 characters; any other name
                                                // throws, is logged, and the file is kept. Age is
                                                // counted in whole days, truncated, so 6 days 23
                                                // hours counts as 6.
                                                Date backupFileDate = format.parse(s.substring(0, 19));
                                                long daysBegone = Duration.between((backupFileDate).toInstant(), Instant.now()).toDays();
                                                if (daysBegone >= Settings.getInstance().get("db.backup.daily.system.storage.period", SettingsDefaults.BACKUP_SYSTEM_PERIOD)) {
                                                    new File(backupPath + "/" + s).delete();
                                                    Log.log("watchdog", "daily-backup").debug("Deleted system backup file " + s);
                                                }
                                            } catch (Exception e) {
                                                Log.log("watchdog", "daily-backup").warn(e, e);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The last-backup time is stored only after the backup and pruning
                        // succeed. A failure leaves the old value, so the next 10-minute pass
                        // tries again.
                        Settings.getInstance().put("db.backup.daily.system.last", new Timestamp(currentBackupTime.getTimeInMillis()));
                        Settings.getInstance().saveSettingsSignal();
                    } catch (IOException | InterruptedException ex) {
                        Log.log("watchdog", "daily-backup").warn(ex, ex);
                    }
                }
                // Clears the status text whenever the backup day is due, whether or not the backup
                // time has arrived yet.
                Root.getInstance().setServerStatus("");
            }
        }
        if (Settings.getInstance().get("db.backup.daily.enable", false)) {
            Calendar lastBackupTime = Calendar.getInstance(TimeZone.getDefault());
            lastBackupTime.setTimeInMillis(Settings.getInstance().get("db.backup.daily.last", SettingsDefaults.BACKUP_LAST).getTime());
            Toolbox.changeDateToStartOfTheDay(lastBackupTime);
            Calendar currentBackupTime = Calendar.getInstance(TimeZone.getDefault());
            currentBackupTime.setTimeInMillis(System.currentTimeMillis());
            Toolbox.changeDateToStartOfTheDay(currentBackupTime);
            if (lastBackupTime.before(currentBackupTime)) {
                // check backup time
                currentBackupTime.setTimeInMillis(System.currentTimeMillis());
                String backupTime = Settings.getInstance().get("db.backup.daily.time", "03:00");
                int hours = Integer.parseInt(backupTime.split(":")[0]);
                int minutes = Integer.parseInt(backupTime.split(":")[1]);
                Calendar shouldDoBackupTime = Calendar.getInstance(TimeZone.getDefault());
                shouldDoBackupTime.set(Calendar.HOUR_OF_DAY, hours);
                shouldDoBackupTime.set(Calendar.MINUTE, minutes);
                if (shouldDoBackupTime.before(currentBackupTime)) {
                    Log.log("watchdog", "daily-backup").debug("Daily backup started");
                    try {
                        // The reactor's handle forwards each progress text from DB.backupAll to
                        // the server status line and returns true.
                        DB.backupAll(
                                new IReactor<String>() {
                                    @Override
                                    public boolean handle(String o) {
                                        Root.getInstance().setServerStatus(o);
                                        return true;
                                    }
                                });
                        Log.log("watchdog", "daily-backup").debug("Daily backup success");
                        Log.log("watchdog", "daily-backup").debug("Delete old backups");
                        String[] cc = Settings.getInstance().get("db.backup.path", SettingsDefaults.BACKUP_PATH).split(",");
                        for (String backupPath : cc) {
                            if (!backupPath.trim().isEmpty()) {
                                File path = new File(backupPath);
                                String files[] = path.list();
                                if (files != null) {
                                    for (String s : files) {
                                        // Full backups are .zip files and are pruned with their
                                        // own storage period setting.
                                        if (s.endsWith(".zip")) {
                                            try {
                                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                                                Date backupFileDate = format.parse(s.substring(0, 19));
                                                long daysBegone = Duration.between((backupFileDate).toInstant(), Instant.now()).toDays();
                                                if (daysBegone >= Settings.getInstance().get("db.backup.daily.storage.period", SettingsDefaults.BACKUP_PERIOD)) {
                                                    new File(backupPath + "/" + s).delete();
                                                    Log.log("watchdog", "daily-backup").debug("Deleted backup file " + s);
                                                }
                                            } catch (Exception e) {
                                                Log.log("watchdog", "daily-backup").warn(e, e);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Settings.getInstance().put("db.backup.daily.last", new Timestamp(currentBackupTime.getTimeInMillis()));
                        Settings.getInstance().saveSettingsSignal();
                    } catch (SQLException | IOException | ParserConfigurationException | SAXException | InterruptedException ex) {
                        Log.log("watchdog", "daily-backup").warn(ex, ex);
                    }
                }
                Root.getInstance().setServerStatus("");
            }
        }
    }

    /**
     * Every 12 hours, each receiver is asked to check its available versions.
     */
    private void firmwareThread() {
        lastCheckFirmware = AtomTime.currentTime().getTime();
        for (IReceiver r : Receivers.getInstance().getReceiversList()) {
            r.checkAvailableVersions();
        }
    }

    /**
     * Starts firmware burning on devices that are not deleted, not in Guard status, ready to burn,
     * and have neither a burn in progress nor a previous burn error. A version string containing a
     * comma gets two FirmwareBurn commands, argument 1 then 0. Any other version gets one command
     * with no argument, and only if that command is accepted is the burn marked in progress and
     * the condition broadcast.
     */
    private void burnThread() {
        lastCheckBurn = AtomTime.currentTime().getTime();
        for (IDevice dev : GuardFactory.getInstance().getDeviceList()) {
            if (dev.isDeleted() || dev.getGuardStatus() == GuardStatus.Guard || !dev.isBurnReady() || dev.isBurnFlow() || dev.isBurnError()) {
                continue;
            }
            try {
                Log.log("watchdog", "burn").debug("Initiate burd device firmware " + dev);
                if (((Device) dev).getVersion().contains(",")) {
                    ((Device) dev).sendCommandNowait(new CommandDescriptor(Command.FirmwareBurn, 1));
                    ((Device) dev).sendCommandNowait(new CommandDescriptor(Command.FirmwareBurn, 0));
                } else {
                    if (((Device) dev).sendCommandNowait(new CommandDescriptor(Command.FirmwareBurn, null))) {
                        dev.setBurnFlow(true);
                        ((Device) dev).updateCondition();
                        BroadcastFactory.getInstance().broadcast(((Device) dev).getCondition());
                    }
                }
            } catch (SQLException | CommandDoesNotAcceptedException ex) {
                Log.log("watchdog", "burn").warn(ex, ex);
            }
        }
    }

    /**
     * Add envelope to control queue
     *
     * @param e - envelope
     */
    public void pushEnter(IEnvelope e) {
        // Adds the envelope under the set's lock. enterThread raises the delayed alarm once the
        // envelope reports that it is time to send, unless clearEnter removes it first.
        synchronized (enters) {
            Log.log("watchdog", "enter").debug("Push envelope " + e.getKey() + " " + e.getFormattedMessage());
            enters.add(e);
        }
    }

    /**
     * Remove envelopes to alarm-penetration from control queue
     *
     * @param e - envelope
     */
    public void clearEnter(IEnvelope e) {
        // Cancels pending envelopes of the same device that match the given sensor and section,
        // where a value of 0 or less matches any. An envelope with no device, or with neither
        // sensor nor section, cancels nothing. For example, device 7 with sensor 0 and section 2
        // removes every pending envelope of device 7 in section 2.
        synchronized (enters) {
            if (e.getDeviceID() <= 0 || e.getSensor() <= 0 && e.getSection() <= 0) {
                return;
            }
            Set<IEnvelope> toDelete = new HashSet<>();
            for (IEnvelope x : enters) {
                if (x.getDeviceID() == e.getDeviceID()
                        && (e.getSensor() <= 0 || x.getSensor() == e.getSensor())
                        && (e.getSection() <= 0 || x.getSection() == e.getSection())) {
                    toDelete.add(x);
                }
            }
            enters.removeAll(toDelete);
        }
    }

    /**
     * Every second, under the set's lock, each pending envelope whose timeToSend is true is cloned
     * into a new generated, used event with id -1 and receive time now. The code is
     * ALARM_PENETRATION for pass, entrance and security sensors, or when the sensor cannot be
     * found, and ALARM otherwise. Originals are removed after the loop, and pushEnter and
     * clearEnter wait while this runs.
     */
    private void enterThread() {
        lastCheckEnter = AtomTime.currentTime().getTime();
        Set<IEnvelope> toRemove = new HashSet<>();
        synchronized (enters) {
            for (IEnvelope e : enters) {
                try {
                    if (((Envelope) e).timeToSend()) {
                        IEnvelope x = ((Envelope) e).clone();
                        x.setId(-1L);
                        x.setReceiveTime(AtomTime.currentTime());
                        x.setGenerated(true);
                        x.setUsed(true);
                        Event m = Event.ALARM_PENETRATION;
                        try {
                            ISensor s = GuardFactory.getInstance().getDevice(x.getDeviceID()).getSensorByIndex(x.getSensor());
                            if (s.getType() != SensorType.TYPE_PASS && s.getType() != SensorType.TYPE_PASS_BR
                                    && s.getType() != SensorType.TYPE_ENTRANCE && s.getType() != SensorType.TYPE_ENTRANCE_FIX
                                    && s.getType() != SensorType.TYPE_SECURITY && s.getType() != SensorType.TYPE_SECURITY_BR) {
                                m = Event.ALARM;
                            }
                        } catch (DeviceNotFoundException | SensorNotFoundException ex) {
                        }
                        ((Envelope) x).updateCode(1L, m.getCode());
                        Log.log("watchdog", "enter").debug("Generate envelope " + x.getKey() + " " + x.getFormattedMessage());
                        // The original is marked for removal before the event is handled, so a
                        // failure in handle does not make the alarm fire again on the next pass.
                        toRemove.add(e);
                        EventFactory.getInstance().handle((Envelope) x);
                    }
                } catch (SQLException | TableNotFoundException | ConvertNotFoundException ex) {
                    Log.log("watchdog", "enter").warn(ex, ex);
                }
            }
            for (IEnvelope e : toRemove) {
                Log.log("watchdog", "enter").debug("Remove envelope from queue " + e.getKey() + " " + e.getFormattedMessage());
                enters.remove(e);
            }
        }
    }

    /**
     * cleanup broadcasts
     */
    private void broadcastThread() {
        // Every hour, checks broadcasts whose name starts with the prefix tested here; they carry
        // a responsible id in their context. When that responsible no longer exists, the broadcast
        // is stopped and deleted, but a missing id parameter is only logged and the broadcast is
        // kept. Deletions happen after the scan of Broadcast.list().
        lastCheckBroadcast = AtomTime.currentTime().getTime();
        List<Broadcast> toDelete = new ArrayList<>();
        try {
            for (Broadcast b : Broadcast.list()) {
                if (b.getName().startsWith("UmkaWatch-")) {
                    try {
                        String responsibleId = (String) b.getContextValue("id");
                        GuardFactory.getInstance().getResponsible(responsibleId);
                    } catch (ResponsibleNotFoundException ex) {
                        toDelete.add(b);
                    } catch (ParameterNotFoundException ex) {
                        Log.log("watchdog", "broadcast-control").warn(ex, ex);
                    }
                }
            }
            for (Broadcast b : toDelete) {
                Log.log("watchdog", "broadcast-control").warn("Broadcast " + b.getName() + " is orphaned. Removing..");
                b.stop();
                b.delete();
            }
        } catch (SQLException ex) {
            Log.log("watchdog", "broadcast-control").warn(ex, ex);
        }
    }

    /**
     * wake up receivers
     */
    private void wakeUpDevices() {
        // Every second, each active receiver's attempt counter is incremented and wakeUp is called
        // on a new thread that is not awaited; a successful call resets the counter to 0. Inactive
        // receivers leave the control map. A second loop restarts any active receiver whose
        // counter exceeds CHECK_WAKEUP_RESPONSE: it is stopped, the thread sleeps for
        // server.receiver.restore.timeout, and the receiver is loaded and started again.
        lastCheckWakeup = AtomTime.currentTime().getTime();
        for (IReceiver r : Receivers.getInstance().getReceiversList()) {
            if (r.isActive()) {
                if (!wakeUpControl.containsKey(r.getName())) {
                    wakeUpControl.put(r.getName(), 0L);
                    Log.log("watchdog", "wake_up").debug(r.getName() + " added to wake up control");
                }
                // The counter is incremented before the asynchronous call, so it counts attempts;
                // a success resets it whenever that call returns.
                wakeUpControl.put(r.getName(), wakeUpControl.get(r.getName()) + 1L);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (r.wakeUp(Receivers.getContext(r.getName()))) 
                            {
                                wakeUpControl.put(r.getName(), 0L);
                            } 
                            else 
                            {
                                Log.log("watchdog", "wake_up")
                                        .warn(r.getName() + " Troubles ("
                                                + wakeUpControl.get(r.getName())
                                                + "/"
                                                + CHECK_WAKEUP_RESPONSE + ")");
                            }
                        } 
                        catch (Exception ex)
                        {
                            Log.log("watchdog", "wake_up").error(ex, ex);
                        }
                    }
                }).start();
            } 
            else 
            {
                if (wakeUpControl.containsKey(r.getName())) 
                {
                    wakeUpControl.remove(r.getName());
                    Log.log("watchdog", "wake_up").debug(r.getName() + " removed wake up control");
                }
            }
        }
        for (IReceiver r : Receivers.getInstance().getReceiversList()) 
        {
            if (r.isActive() && wakeUpControl.containsKey(r.getName())
                    && wakeUpControl.get(r.getName()) > CHECK_WAKEUP_RESPONSE) 
            {
                // The counter is reset before the restart thread starts, so the following passes
                // do not launch a second restart while this one sleeps.
                wakeUpControl.put(r.getName(), 0L);
                new Thread(new Runnable() {
                    @Override
                    public void run() 
                    {
                        try 
                        {
                            Log.log("watchdog", "wake_up").warn(r.getName() + " restarting...");
                            Receivers.getInstance().stop(r.getName());
                            Thread.sleep(Settings.getInstance().get("server.receiver.restore.timeout", SettingsDefaults.RECEIVER_RESTORE_TIMEOUT));
                            Receivers.getInstance().load(r.getName());
                            // A receiver that is not active after loading is left stopped.
                            if (r.isActive()) {
                                Receivers.getInstance().start(r.getName());
                                Log.log("watchdog", "wake_up").warn(r.getName() + " restarted!");
                            } else {
                                Log.log("watchdog", "wake_up").warn(r.getName() + " not restarted.");
                            }
                        } 
                        catch (Exception ex) 
                        {
                            Log.log("watchdog", "wake_up").warn(ex, ex);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * push object to geocoding
     *
     * @param o - object
     */
    public void pushObjectToGeocoding(IGuardObject o) {
        // Queues the object for geocodingThread. The queue is concurrent, so any thread may call
        // this.
        geostack.add(o);
    }

    /**
     * geocoding thread
     */
    private void geocodingThread() 
    {
        // Takes one object per run. A non-mobile object with an address is formalised: its
        // location is replaced unless locked, then it is saved and broadcast, and its watcher is
        // remembered. A missing watcher, an SQL error or an interrupt drops the object after
        // logging. Any other exception spends the shared COUNT_TRY budget and requeues the object
        // at the tail; the failure that brings the budget to zero drops the object and resets the
        // budget.
        lastCheckGeocoding = AtomTime.currentTime().getTime();
        IGuardObject o = geostack.poll();
        if (o != null) 
        {
            IWatcher w = null;
            String msg = "";
            try 
            {
                w = GuardFactory.getInstance().getWatcher(o.getWatcherId());
                msg = "Формализация адреса по объекту " + o.getNumber() + ": " + o.getAddress().toString() + "...";
                Log.log("watchdog", "geocoding").debug(msg);
                w.setServerStatus(msg);
                if (!o.isMobile() && !o.getAddress().isEmpty()) 
                {
                    Location loc = o.getAddress().formalize();
                    if (!o.isLockLocation()) 
                    {
                        o.resetLocation(loc);
                    }
                    ((GuardObject) o).update();
                    BroadcastFactory.getInstance().broadcast(o);
                    msg = "Формализован адрес по объекту "
                            + o.getNumber() + ": " + o.getAddress().toString() + "...";
                    Log.log("watchdog", "geocoding").debug(msg);
                    w.setServerStatus(msg);
                    Thread.sleep(GEOCODER_PAUSE);
                    geomsg.add(w);
                }
                // Also clears the status line for mobile objects and empty addresses, which are
                // skipped without saving.
                w.setServerStatus("");
            } 
            catch (WatcherNotFoundException | SQLException | InterruptedException ex) 
            {
                Log.log("watchdog", "geocoding").warn(ex, ex);
            } 
            catch (Exception ex) 
            {
                COUNT_TRY--;
                if (COUNT_TRY == 0) 
                {
                    w.setServerStatus("");
                    COUNT_TRY = 5;
                } 
                else 
                {
                    geostack.add(o);
                    msg = "Ошибка формализации адреса по объекту "
                            + o.getNumber() + ". Объект не отформализован";
                    w.setServerStatus(msg);
                }
                Log.log("watchdog", "geocoding").warn(msg);
                Log.log("watchdog", "geocoding").warn(ex, ex);
            }
        } 
        else if (!geomsg.isEmpty()) 
        {
            // Runs only when the queue is empty at the start of a run, so each watcher gets one
            // notice after its batch is done.
            for (IWatcher w : geomsg) 
            {
                try 
                {
                    w.sendNotification(NotificationType.Info, "Формализация адресов завершена. Обновите список объектов",
                            "<a href=\"javascript:$('#saveMessage').click();"
                                    + "reactTables({ name: 'objects' })\">Обновить список объектов</a>");
                } 
                catch (SQLException ex) 
                {
                    Log.log("watchdog", "geocoding").warn(ex, ex);
                }
            }
            geomsg.clear();
        }
    }

    private void graphControlThread() {
        lastCheckGraphControl = AtomTime.currentTime().getTime();
        GraphControlChecker.check();
    }
    
    /**
     * Add device to survey list
     *
     * @param dev - device
     */
    public void addToSurvey(IDevice dev) 
    {
    	// putIfAbsent with time 0 queues the device only once: a device already waiting or already
    	// surveyed keeps its entry until surveyThread expires it. This method does not queue EPPS
    	// or foreign devices.
    	if (!dev.isEPPSDevice() && !dev.isForeign())
            survey.putIfAbsent(dev, new Timestamp(0L));
    }

    /**
     * For queued devices with time 0, recomputes the condition (broadcasting it if changed), sends
     * GetConfig, GetCondition and GetBalance without waiting, and stamps the send time. It then
     * removes entries surveyed more than CHECK_SURVEY_TIMEOUT ago, so those devices can be queued
     * again.
     */
    private void surveyThread() {
        lastCheckSurvey = AtomTime.currentTime().getTime();
        // The limit allows limit + 1 devices per run. With a limit of 2, the first and second
        // surveys leave cnt at 1 and 0 and continue; the third leaves -1, and the break below ends
        // the loop.
        int cnt = Settings.getInstance().get("server.survey.limit", SettingsDefaults.SERVER_SURVEY_LIMIT);
        List<IDevice> devicesForSurvey = new ArrayList<>(survey.keySet());
        for (IDevice dev : devicesForSurvey) 
        {
            try 
            {
                // Devices already surveyed are skipped and do not use up the limit.
                if (survey.get(dev).getTime() != 0) 
                {
                    continue;
                } 
                else 
                {
                    if (dev.calcCondition()) 
                    {
                        BroadcastFactory.getInstance().broadcast(dev.getCondition());
                    }
                    Log.log("watchdog", "survey").debug("Try to survey device: " + dev.toString());
                    ((Device) dev).sendCommandNowait(new CommandDescriptor(Command.GetConfig));
                    ((Device) dev).sendCommandNowait(new CommandDescriptor(Command.GetCondition));
                    ((Device) dev).sendCommandNowait(new CommandDescriptor(Command.GetBalance));
                    survey.put(dev, AtomTime.currentTime());
                    if (--cnt >= 0) continue;
                }
            } 
            catch (CommandDoesNotAcceptedException | SQLException ex) 
            {
                // A failed command is logged, and the device keeps time 0, so it is tried again on
                // the next run without using up the limit.
                Log.log("watchdog", "survey").warn(ex, ex);
                continue;
            }
            break;
        }
        Set<IDevice> toDelete = new HashSet<>();
        for (IDevice dev : devicesForSurvey) 
        {
            long time = survey.get(dev).getTime();
            // With a 300 s timeout, an entry surveyed 301 s ago is removed; an entry still at 0 is
            // not removed here.
            if ((time != 0) && (time + CHECK_SURVEY_TIMEOUT < AtomTime.currentTime().getTime())) 
            {
                toDelete.add(dev);
            }
        }
        for (IDevice d : toDelete) 
        {
            survey.remove(d);
        }
    }

    /**
     * check watchers broadcasts by EPPS
     */
    private void eppsThread() {
        // For each watcher that has an active broadcast through the TcpEPPS transmitter,
        // broadcasts an Activity of type Watcher. It carries the watcher id, the current time, the
        // watcher's updated time (or now when unset) and the watcher's nest (or the server's nest
        // from settings when unset).
        lastCheckEpps = AtomTime.currentTime().getTime();
        for (IWatcher w : GuardFactory.getInstance().getWatcherList()) {
            boolean ok = false;
            for (Broadcast b : BroadcastFactory.getInstance().getBroadcasts()) {
                if (b.isActive() && b.getWatcherId() == w.getId()
                        && "TcpEPPS".equals(b.getTransmitter().getName())) {
                    ok = true;
                    break;
                }
            }
            if (ok) {
                try {
                    Timestamp t = AtomTime.currentTime();
                    IActivity a = new Activity().setType(BroadcastType.Watcher)
                            .setId(w.getId()).setTime(t);
                    ((INested) a).setUpdated(
                            w.getUpdated() == null ? t : w.getUpdated());
                    ((INested) a)
                            .setNest(w.getNest() == null
                                    ? Settings.getInstance().getNest()
                                    : w.getNest());
                    BroadcastFactory.getInstance().broadcast(a);
                    Log.log("watchdog", "epps").debug("Watcher: " + w.toString()
                            + ", last EPPS activity broadcasted " + t);
                } catch (SQLException ex) {
                    Log.log("watchdog", "epps").warn(ex, ex);
                }
            }
        }
    }

    /**
     * start WatchDog thread
     */
    public void start() {
        // Starts the loop thread and then KtsHelper's post-restart check. A second call throws
        // IllegalThreadStateException from Thread.start.
        thread.start();
        KtsHelper.startCheckAfterServerRestart();
    }

    /**
     * Prepares an update on the "data" connection that sets relocated = 1 on the device whose
     * channel has an sn6 parameter equal to the first argument and an id6 parameter equal to the
     * second, and whose status passes the bit test in the query. The = against the subquery
     * expects at most one matching device id.
     */
    private PreparedStatement setRelocated() throws SQLException {
        Connection cn = DB.connect("data");
        return cn.prepareStatement(
                "UPDATE devices SET relocated = 1 WHERE id = (SELECT devices.id FROM devices, channels"
                        + " WHERE"
                        + " devices.id = channels.device_id AND (status & x'8000'::integer) = 0"
                        + " AND channels.id IN ("
                        + "SELECT channel_id FROM device_channels  WHERE name='sn6' AND value = ?)"
                        + " AND channels.id IN ("
                        + "SELECT channel_id FROM device_channels  WHERE name='id6' AND value = ?))");
    }
    
    /**
     * The reply starts with a word holding the number of entries, followed by that many strings of
     * the form "sn6|id6"; "123|456" gives 123 and 456 as the two query arguments. Each entry is
     * updated on its own, and a malformed entry is only logged.
     */
    private void handleResponseLicencedServer(byte[] response, int countSended) throws SQLException, OutOfBufferException {
        ByteBuffer bytebuff = new ByteBuffer(response);
        int deviceCount = bytebuff.getWord();
        try (PreparedStatement ps = setRelocated()){
            String sn6 = "";
            for(int i = 0; i < deviceCount; i++){
                
                try{
                    sn6 = bytebuff.getString();
                    ps.setString(1, sn6.split("[|]")[0]);
                    ps.setString(2, sn6.split("[|]")[1]);
                    ps.executeUpdate();
                } 
                catch (Exception e) {
                    Log.log("production_server", "relocated device").warn("sn6 - " + sn6, e);
                }
            }
            // For example, 50 devices sent and 48 returned logs "Lost 2 from 50".
            if(countSended == deviceCount){
                Log.log("production_server", "relocated device").info("successfully sent " + deviceCount + " devices"); 
            }else{
                Log.log("production_server", "relocated device").info("Lost " + (countSended - deviceCount) + " from " + countSended + " devices. You can find more info in root production_server.log"); 
            }
        }
    }

    /**
     * Delegates to KtsHelper, passing the period from settings.
     */
    private void startKtsThread() throws SQLException {
        lastTorlaRia = AtomTime.currentTime().getTime();
        KtsHelper.restoreIfTimeHasCome(Settings.getInstance().get("server.kts.ckeck.period", SettingsDefaults.SERVER_KTS_CHECK_PERIOD));
    }

    private void startKtsConfigThread() throws SQLException {
        lastTorlaRiaConfig = AtomTime.currentTime().getTime();
        // Passes a fixed 3,600,000 ms, one hour, to updateKtsKeysData.
        KtsHelper.updateKtsKeysData(3_600_000L);
    }

    /**
     * Like the other small task methods, stamps its start time before the work, so the period is
     * counted from start to start, and then delegates.
     */
    private void startContractsThread() {
        lastCheckContracts = AtomTime.currentTime().getTime();
        ContractHelper.runScheduler();
    }

    private void startAlarmStatusChecker() {
        lastCheckAlarmsToDo = AtomTime.currentTime().getTime();
        AlarmStatusChecker.check();
    }

    private void startEventsStatChecker() {
        lastCheckEventsStat = AtomTime.currentTime().getTime();
        EventsStatCounter.doActions();
    }

    private void deleteRoutes() {
        // Stamps AtomTime.getToday() instead of the current time, so the one-day-one-minute period
        // is counted from that value.
        lastCheckRoutes = AtomTime.getToday().getTime();
        CollectorsHelper.deleteOldRoutes();
    }

    private void initRetardedCollectorsChecker() {
        lastCheckRetardedThread = AtomTime.currentTime().getTime();
        CollectorsHelper.controlCollectorsAccessToObjects();
    }

    private void checkRoutesPoints() {
        lastCheckRoutesPoints = AtomTime.currentTime().getTime();
        // Passes the start stamp on, so CollectorsHelper works with the same time the scheduler
        // used.
        CollectorsHelper.checkRoutesPoints(lastCheckRoutesPoints);
    }

    private void checkCollectors() {
        // Also stamped with AtomTime.getToday(), so the 10-second period is counted from that
        // value rather than from the actual start.
        lastCheckCollectors = AtomTime.getToday().getTime();
        CollectorsHelper.checkCollectors();
    }

    /**
     * A group is offline when no packet has arrived in the last 300,000 ms (five minutes). Going
     * offline sets condition -1 and coming back sets 1; only these transitions are saved and
     * broadcast. For example, a last packet four minutes ago keeps the group online.
     */
    private void checkGroupOnline() throws SQLException {
        lastCheckGroup = AtomTime.currentTime().getTime();
        long period = 5 * 60_000L;
        for (IGuardGroup g : GuardFactory.getInstance().getGroupList()) {
            if (g.getLastPacketTime().getTime() + period < AtomTime.currentTime().getTime()) {
                if (g.isOnline()) {
                    g.setOnline(false);
                    g.setConditionID(-1L);
                    ((GuardGroup) g).update();
                    BroadcastFactory.getInstance().broadcast(g);
                    Log.log("watchdog", "groups-online").debug(g + " goes OFFLINE");
                }
            } else {
                if (!g.isOnline()) {
                    g.setOnline(true);
                    g.setConditionID(1L);
                    ((GuardGroup) g).update();
                    BroadcastFactory.getInstance().broadcast(g);
                    Log.log("watchdog", "groups-online").debug(g + " goes ONLINE");
                }
            }
        }
    }

    /**
     * Stamps midnight UTC of the current day and then refreshes the user store. The stamp is
     * written before the refresh, so a failed refresh waits for the next day's run. For example, a
     * run at 15:00 UTC stamps 00:00 UTC, which makes the next run due at 00:00:10 UTC the
     * following day.
     */
    private void rootPasswordUpdater() {
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            lastCheckRootPasswordUpdater = cal.getTime().getTime();
            NetFactory.getInstance().refreshUserStore();
        } catch (Exception ex) {
            Log.log("watchdog", "Default exception").debug(ex, ex);
        }
    }

    /**
     * Failures are logged and swallowed, so a notification problem does not interrupt the online
     * check.
     */
    private void addDeviceToWebSocketFactory(long deviceID) {
        try {
            WebSocketFactory.getInstance().addDevice(deviceID);
        } catch (Exception ex) {
            Log.log("Selfguard", "device").error(ex, ex);
        }
    }

    /**
     * Every three minutes, stops broadcasts whose transmitter has the name tested here and that
     * have sent nothing for more than 120,000 ms. They are collected first and stopped after the
     * scan. The log line gives the silence in seconds, so 150,000 ms shows as 150 sec.
     */
    private void checkArmHangs() {
        lastCheckArmHangs = AtomTime.currentTime().getTime();
        List<Broadcast> toKill = new ArrayList<>();
        for (Broadcast b : BroadcastFactory.getInstance().getBroadcasts()) {
            if ("ArmSK".equals(b.getTransmitter().getName()) &&
                    b.getLastPacketSent().getTime() + 2 * 60_000 < AtomTime.currentTime().getTime()) {
                toKill.add(b);
            }
        }
        for (Broadcast b : toKill) {
            b.stop();
            Log.log("watchdog", "check-arm-hangs").warn("Drop broadcast " + b + ", " +
                    ((AtomTime.currentTime().getTime() - b.getLastPacketSent().getTime()) / 1000) + " sec" +
                    " hangs");
        }
    }

    /**
     * Rebuilds the two snapshots every hour; with watchdog.biling.collect.level 0, both become
     * empty. From level 1, billing records for three UTC month windows are fetched from Root, and
     * one packet is built per device that has an IMEI and is neither deleted nor temporary. From
     * level 2, the packet also carries the device's own billing for the current month. The stores
     * are replaced only at the end, so an exception before that leaves the previous snapshot.
     */
    private void collectBillingData() {
        lastCheckBillingData = AtomTime.currentTime().getTime();
        try {
            List<IBilling> billingList = new ArrayList<>();
            List<ByteBuffer> dList = new ArrayList<>();
            if (Settings.getInstance().get("watchdog.biling.collect.level", 1) > 0) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTime(AtomTime.currentTime());
                // For a run in month M: start is the 1st of M at 00:00 UTC, prev is the 1st of
                // M-1, old is the 1st of M-2, and stop, three months after old, is the 1st of M+1.
                // The windows are old to prev, prev to start, and start to stop.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Timestamp start = new Timestamp(calendar.getTime().getTime());
                calendar.add(Calendar.MONTH, -1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Timestamp prev = new Timestamp(calendar.getTime().getTime());
                calendar.add(Calendar.MONTH, -1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Timestamp old = new Timestamp(calendar.getTime().getTime());
                calendar.add(Calendar.MONTH, 3);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Timestamp stop = new Timestamp(calendar.getTime().getTime());
                Log.log("watchdog", "RR").debug("Collecting billing data from " + old + " to " + prev);
                List<IBilling> list = Root.getInstance().getBilling(old, prev);
                Log.log("watchdog", "RR").debug("Pushing billing data (" + list.size() + " records)");
                billingList.addAll(list);
                Log.log("watchdog", "RR").debug("Collecting billing data from " + prev + " to " + start);
                list = Root.getInstance().getBilling(prev, start);
                Log.log("watchdog", "RR").debug("Pushing billing data (" + list.size() + " records)");
                billingList.addAll(list);
                Log.log("watchdog", "RR").debug("Collecting billing data from " + start + " to " + stop);
                list = Root.getInstance().getBilling(start, stop);
                Log.log("watchdog", "RR").debug("Pushing billing data (" + list.size() + " records)");
                billingList.addAll(list);
                for (IDevice dev : GuardFactory.getInstance().getDeviceList()) {
                    if (dev.getImei() == null || dev.getImei().isEmpty() || dev.isDeleted() || dev.isTemporary()) {
                        continue;
                    }
                    try {
                        IChannel pk4 = dev.getChannel(ChannelType.PK4);
                        IWatcher w = GuardFactory.getInstance().getWatcher(dev.getWatcherId());
                        // Packet layout: the IMEI parsed as a long, then the PK4 channel's id6 and
                        // sn6 as longs, then the watcher id and the last packet time in seconds as
                        // dwords, then the type id string. A device without a PK4 channel is
                        // skipped silently; a non-numeric IMEI or any other failure is logged and
                        // skips that device.
                        ByteBuffer dPacket = new ByteBuffer()
                                .putLong(Long.parseLong(dev.getImei()))
                                .putLong((long)pk4.getParameter("id6"))
                                .putLong((long)pk4.getParameter("sn6"))
                                .putDWord(w.getId())
                                .putDWord(dev.getLastPacketTime().getTime() / 1000)
                                .putString(dev.getTypeID());
                        if (Settings.getInstance().get("watchdog.biling.collect.level", 1) > 1) {
                            IBilling b = ((Device) dev).getBilling(start, stop);
                            // Appends the billing type ordinal as a word, followed by the online,
                            // armed and guard times converted from milliseconds to seconds as
                            // dwords.
                            dPacket.putWord(b.getType().ordinal())
                                    .putDWord(b.getTimeOnline() / 1000L)
                                    .putDWord(b.getTimeArmed() / 1000L)
                                    .putDWord(b.getTimeGuard() / 1000L);
                        }
                        dList.add(dPacket);

                    } catch (ChannelNotFoundException ignore) {
                    } catch (Exception bilException) {
                        Log.log("smpo-root", "RR").warn(bilException, bilException);
                    }
                }
            }
            // Each store is cleared and refilled under its own lock.
            synchronized (devicesStore) {
                devicesStore.clear();
                devicesStore.addAll(dList);
            }
            synchronized (billingStore) {
                billingStore.clear();
                billingStore.addAll(billingList);
            }
        } catch (Exception ex) {
            Log.log("watchdog", "RR").warn(ex, ex);
        }

    }

    /**
     * Returns the live list that collectBillingData refills in place, not a copy.
     */
    public List<IBilling> getBillingStore() {
        return billingStore;
    }
    
    public List<ByteBuffer> getDevicesStore() {
        return devicesStore;
    }

    /**
     * On a production server, asks Root for a period in days, then builds and sends goods, repair
     * history, storage history and device packages covering it, in that order. Each kind has its
     * own try block and each package is sent separately, so one failure skips only that package or
     * kind. If the period request fails, nothing is sent.
     */
    private void synchronizeTables() {
        lastCheckProductionServerTablesSynchronize = AtomTime.currentTime().getTime();
        try {
            Root root = Root.getInstance();
            int period = root.requestSynchronizePeriod();
            Log.log("watchdog", "synchronizeTables").info("Got period: " + period + " days");
            try {
                List<byte[]> goods = ProductionServerInfo.makeGoodsPackages(period);
                // A null list is logged and skipped, and the next kind is still attempted.
                if (goods != null) {
                    goods.forEach(bytearr -> {
                        try {

                            root.requestGoodsPackage(bytearr);
                            Log.log("watchdog", "synchronizeTables").info("Goods package sent");
                            
                        } catch (Exception ex1) {
                            Log.log("watchdog", "synchronizeTables").error(ex1, ex1);
                        }
                    });
                } else {
                    Log.log("watchdog", "synchronizeTables").info("Got null goods package");
                }
            } catch (Exception ex) {
                Log.log("watchdog", "synchronizeTables").error(ex, ex);
            }
            try {
                List<byte[]> repairHistory = ProductionServerInfo.makeRepairHistoryPackages(period);
                if (repairHistory != null) {
                    repairHistory.forEach(bytearr -> {
                        try {

                            root.requestRepairHistoryPackage(bytearr);
                            Log.log("watchdog", "synchronizeTables").info("Repair History package sent");
                            
                        } catch (Exception ex1) {
                            Log.log("watchdog", "synchronizeTables").error(ex1, ex1);
                        }
                    });
                } else {
                    Log.log("watchdog", "synchronizeTables").info("Got null repair history package");
                }
            } catch (Exception ex) {
                Log.log("watchdog", "synchronizeTables").error(ex, ex);
            }
            try {
                List<byte[]> storageHistory = ProductionServerInfo.makeStorageHistoryPackages(period);
                if (storageHistory != null) {
                    storageHistory.forEach(bytearr -> {
                        try {

                            root.requestStorageHistoryPackage(bytearr);
                            Log.log("watchdog", "synchronizeTables").info("Storage History package sent");
                            
                        } catch (Exception ex1) {
                            Log.log("watchdog", "synchronizeTables").error(ex1, ex1);
                        }
                    });
                } else {
                    Log.log("watchdog", "synchronizeTables").info("Got null storage history package");
                }
            } catch (Exception ex) {
                Log.log("watchdog", "synchronizeTables").error(ex, ex);
            }
            try {
                List<byte[]> devices = ProductionServerInfo.makeDevicesPackages(period);
                if (devices != null) {
                    devices.forEach(bytearr -> {
                        try {

                            root.requestDevicesPackage(bytearr);
                            Log.log("watchdog", "synchronizeTables").info("Devices package sent");
                            
                        } catch (Exception ex1) {
                            Log.log("watchdog", "synchronizeTables").error(ex1, ex1);
                        }
                    });
                } else {
                    Log.log("watchdog", "synchronizeTables").info("Got null devices package");
                }
            } catch (Exception ex) {
                Log.log("watchdog", "synchronizeTables").error(ex, ex);
            }
            
            
        } catch (Exception e) {
            Log.log("watchdog", "synchronizeTables").error(e, e);
        }
    }

}
