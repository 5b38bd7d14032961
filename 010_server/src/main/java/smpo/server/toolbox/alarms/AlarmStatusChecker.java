/*
 * Tracks alarms awaiting acceptance in a concurrent map keyed by alarm ID: addAlarm wraps each one
 * in AlarmCheckData, removeAlarm drops it, and check is called repeatedly to expire entries. Once
 * an entry is older than its watcher's acceptAlarmTimeout, check withdraws an alarm still being
 * sent to ДО, resets its hand-off flags, records a history line, saves it and broadcasts it.
 * Either way the entry is then removed.
 */
package smpo.server.toolbox.alarms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.enums.HistoryType;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.Log;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.History;

/**
 * Таймер для отслеживания таймаута на непринятые тревоги
 */
public class AlarmStatusChecker
{

    private static final String LOG_NAME = "watchdog";
    /**
     * Adding an alarm whose ID is already present replaces the earlier entry, and with it the
     * start time used for expiry.
     */
    private static final Map<Long, AlarmCheckData> alarmsToDO = new ConcurrentHashMap<>();

    public static void addAlarm(Alarm alarm)
    {
        alarmsToDO.put(alarm.getId(), new AlarmCheckData(alarm));
    }

    public static void removeAlarm(IAlarm alarm)
    {
        removeAlarm(alarm.getId());
    }

    public static void removeAlarm(Long id)
    {
        alarmsToDO.remove(id);
    }

    public static void check()
    {
        // Iterates over a snapshot of the values, so the removeAlarm calls inside the loop and
        // concurrent add or remove calls do not disturb the loop.
        List<AlarmCheckData> datas = new ArrayList<>(alarmsToDO.values());
        for (AlarmCheckData data : datas)
        {
            try
            {
                Alarm alarm = data.getAlarm();
                IWatcher watcher = GuardFactory.getInstance().getWatcher(alarm.getWatcherId());
                int timeout = (int) watcher.getParam("acceptAlarmTimeout");
                // Converts seconds to milliseconds. For example, a timeout of 60 gives 60000, and
                // the entry expires once more than 60000 ms have passed since getStartTime.
                long period = timeout * 1000L;
                if (System.currentTimeMillis() - period > data.getStartTime())
                {
                    // Reloads the alarm by ID from GuardFactory, so the isSendingToDO test sees
                    // its current state rather than the object held in the entry.
                    alarm = (Alarm) GuardFactory.getInstance().getAlarm(alarm.getId());
                    if (alarm.isSendingToDO())
                    {
                        alarm.setWithdrawed(true);
                        alarm.setSentToDO(false);
                        alarm.setSendingToDO(false);
                        alarm.setStatusAcceptedDPU(false);
                        alarm.setUserID(-1L);
                        IHistory h = new History(HistoryType.Unknown, "Система: Передача тревоги на ДО отменена по таймауту " + timeout + " сек");
                        alarm.addHistory(h);
                        alarm.updateHistory();
                        alarm.update();
                        BroadcastFactory.getInstance().broadcast(alarm);
                        removeAlarm(alarm);
                        Log.log(LOG_NAME, "alarmStatusChecker").debug("Система: Передача тревоги на ДО отменена по таймауту " + alarm.toString());
                    }
                    else
                    {
                        removeAlarm(alarm);
                    }
                }
            }
            catch (Exception ex)
            {
                // A failure for one alarm is logged and the loop moves on to the rest. The entry
                // was not removed, so it is tried again on the next check.
                Log.log(LOG_NAME, "alarmStatusChecker").error(ex, ex);
            }
        }
    }    
    
}
