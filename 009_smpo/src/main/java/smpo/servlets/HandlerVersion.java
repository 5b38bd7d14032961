/*
 * Serves GET requests for server version information, license warnings, server status, updates,
 * and database backup and restore, answering in JSON through HttpHelper. Each request first goes
 * through makeNotAuthorizedAction, which answers a few queries even without a logged-in user.
 * After the permission check, doGet acts on the first matching parameter among available, news,
 * upgrade, backups, restore and backup. Progress of backup and restore is reported through the
 * Root singleton's server status, which the status query reads back. Any exception is logged with
 * a login@address context and returned as an escaped error message.
 */
package smpo.servlets;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.SAXException;

import smpo.common.enums.LogStatus;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IUser;
import smpo.common.primitives.ServerVersion;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Root;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.primitives.Fiscal;
import smpo.server.primitives.User;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.HttpHelper;

public class HandlerVersion extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The user may be null here; every later use of u either checks for null or comes after
        // the permission check that rejects a null user.
        User u = HttpHelper.getCurrentUser(req, resp);
        // Log context is the login, or "unknown", followed by "@" and the caller's remote address.
        String context = (u == null ? "unknown@" : u.getLogin() + "@") + req.getRemoteAddr();
        try {
            // Runs before the permission check so that the expired, status and pk queries, and the
            // bare request with no parameters, still work for anonymous callers.
            if (makeNotAuthorizedAction(req, resp, u)) {
                return;
            }

            // Users with watcher id -1 pass this check. Any other user also needs API access. A
            // user flagged by isKrosBlocked is always refused.
            if (u == null || (u.getWatcherId() != -1 && !u.isApiAccess()) || u.isKrosBlocked()) {
                HttpHelper.sendError(resp, "Недостаточно прав доступа. Авторизуйтесь, чтобы продолжить");
                return;
            }

            if (req.getParameter("available") != null) {
                // The nest parameter defaults to "server". The version parameter is passed on as
                // given, possibly null.
                String[] av = Root.getInstance().requestLastServerRelease(
                        req.getParameter("nest") == null ? "server" : req.getParameter("nest"),
                        req.getParameter("version")
                );
                // The short form turns each release into a [value, label] pair. When there are
                // none, a single "-" placeholder entry is sent, so the client never gets an empty
                // list.
                if (req.getParameter("short") != null) {
                    List<String[]> list = new ArrayList<>();
                    for (String a : av) {
                        list.add(new String[]{a, " Версия " + a});
                    }
                    if (list.isEmpty())
                        list.add(new String[]{"-", " Обновлений нет"});
                    HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u), list));
                    return;
                }
                HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u), av));
                return;
            }

            if (req.getParameter("news") != null) {
                HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u),
                        Root.getInstance().requestServerNews(
                            req.getParameter("nest") == null ? "server" : req.getParameter("nest"),
                            req.getParameter("version")
                        )));
                return;
            }

            if (req.getParameter("upgrade") != null) {
                final String version = req.getParameter("version");
                // Passes when the requested version is equal to or newer than the current one. For
                // example, current 1.2.0 and requested 1.3.0 gives a negative compareTo, so the
                // upgrade goes ahead.
                if (checkVersion(version)) {
                    // Only users with watcher id -1 and no API access may upgrade. A Fiscal record
                    // of the upgrade is written before the upgrade is triggered.
                    if (u.getWatcherId() == -1 && !u.isApiAccess()) {
                        new Fiscal(LogStatus.Info, u)
                                .setDescription("WEB: Запущено обновление версии сервера " + version)
                                .update();
                        Root.getInstance().upgradeServerVersion(
                                req.getParameter("nest") == null ? "server" : req.getParameter("nest"),
                                version
                        );
                        HttpHelper.sendJson(resp, Toolbox.createJsonPacket(u.getTimeZone(), "OK"));
                    } else {
                        HttpHelper.sendError(resp, "Обновление сервера доступно только для superadmin");
                    }
                } else {
                    HttpHelper.sendError(resp, "Вы не можете обновиться на предыдущую версию");
                }
                return;
            }
            if (req.getParameter("backups") != null) {
                // Both flags use "true".equals, so a missing parameter or any other value counts
                // as false.
                HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u), getBackupsList("true".equals(req.getParameter("short")), "true".equals(req.getParameter("system")))));
                return;
            }
            if (req.getParameter("restore") != null) {
                // Restore follows the same superadmin rule as upgrade: watcher id -1 and no API
                // access.
                if (u.getWatcherId() != -1 || u.isApiAccess()) {
                    HttpHelper.sendError(resp, "Восстановление сервера доступно только для superadmin");
                    return;
                }
                if (req.getParameterMap().containsKey("system")) {
                    // When the system parameter is present, whatever its value, the requested
                    // backup name is only written to conf/smpo.restore and OK is returned. No
                    // restore is run in this request.
                    File f = new File(Toolbox.getWorkingDir() + "/conf/smpo.restore");
                    FileWriter fw = new FileWriter(f);
                    fw.write(req.getParameter("restore"));
                    fw.close();
                    HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u), "OK"));
                    return;
                } else {
                    // A non-numeric idwatcher throws NumberFormatException, which the outer catch
                    // turns into an error response. The callback copies each progress message into
                    // the server status and always returns true.
                    DB.restore(
                            req.getParameter("restore"),
                            req.getParameterMap().containsKey("idwatcher") ? Long.parseLong(req.getParameter("idwatcher")) : -1,
                            req.getParameter("mode"),
                            (msg) -> {
                                Root.getInstance().setServerStatus(msg);
                                return true;
                            }
                    );
                    // After DB.restore returns, a db_backup directory in the working dir is
                    // renamed to db_backup_force. The request only reports OK when that directory
                    // exists; otherwise it sends an error.
                    if (new File(Toolbox.getWorkingDir() + "/db_backup").exists()) {
                        new File(Toolbox.getWorkingDir() + "/db_backup").renameTo(new File(Toolbox.getWorkingDir() + "/db_backup_force"));
                        HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u), "OK"));
                    } else {
                        HttpHelper.sendError(resp, "Резервная копия не обнаружена");
                    }
                    return;
                }
            }
            if (req.getParameter("backup") != null) {
                // Copy of the log context used by the background backup thread's error logging.
                final String fcontext = context;
                // System mode only when the parameter is exactly "true"; absent or any other value
                // means a full backup.
                boolean system = req.getParameter("system") != null ? "true".equals(req.getParameter("system")) : false;

                // A system backup runs on the request thread, so the reply waits for it. The
                // finally block clears the status even when DB.systemBackup throws.
                if (system) {
                    Root.getInstance().setServerStatus("Создание резервной копии базы данных...");
                    try {
                        DB.systemBackup();
                    } finally {
                        Root.getInstance().setServerStatus("");
                    }
                } else {
                    // A full backup runs on a separate thread named BACKUP, and OK is sent at
                    // once, before the backup ends. Progress can be followed through the status
                    // query.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.currentThread().setName("BACKUP");
                                DB.backupAll((msg) -> {
                                    Root.getInstance().setServerStatus(msg);
                                    return true;
                                });
                                // The "msg:" prefixed success text is set only when backupAll
                                // completes without an exception.
                                Root.getInstance().setServerStatus("msg:Резервная копия сохранена");
                            } catch (SQLException | InterruptedException | IOException | ParserConfigurationException | SAXException ex) {
                                Log.log("HTTP", fcontext).error(ex, ex);
                            } finally {
                                try {
                                    // Keeps the final status text in place for about one second
                                    // before clearing it. An interruption only cuts this wait
                                    // short.
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {}
                                Root.getInstance().setServerStatus("");
                            }
                        }
                    });
                    t.start();
                }
                HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u), "OK"));
                return;
            }
            // Reached when no known action parameter is present, so the request ends in the error
            // path below.
            throw new RequestErrorException();
        } catch (Exception ex) {
            Log.log("HTTP", context).error(ex, ex);
            try {
                // The exception text is escaped with escapeJava before it is sent. A failure while
                // sending the error is only logged.
                HttpHelper.sendError(resp, StringEscapeUtils.escapeJava(ex.toString()));
            } catch (IOException ex1) {
                Log.log("HTTP", context).error(ex1, ex1);
            }
        }
    }

    /**
     * Returns true when it has already written the full response, which makes doGet return. A
     * false result lets doGet's normal handling continue. It works with a null user, using the
     * default time zone.
     */
    private boolean makeNotAuthorizedAction(HttpServletRequest req, HttpServletResponse resp, User u) {
        if (req.getParameterMap().containsKey("expired")) {
            String ss = "Нет доступа к серверу лицензирования";
            // Remaining time is truncated to whole days. For example, 10 days left gives rest 10,
            // which falls in the "less than a month" branch; more than 30 days gives an empty
            // string, meaning no warning.
            if (Root.getInstance().getLicenseExpired().getTime() > 0) {
                long rest = (Root.getInstance().getLicenseExpired().getTime() - AtomTime.currentTime().getTime()) / 1000 / 60 / 60 / 24;
                if (rest <= 0) {
                    ss = "ВНИМАНИЕ! Срок действия лицензии истек!";
                } else if (rest <= 1) {
                    ss = "ВНИМАНИЕ! До истечения срока действия лицензии осталось менее суток!";
                } else if (rest <= 2) {
                    ss = "ВНИМАНИЕ! До истечения срока действия лицензии осталось менее двух дней!";
                } else if (rest <= 3) {
                    ss = "ВНИМАНИЕ! До истечения срока действия лицензии осталось менее трех дней!";
                } else if (rest <= 7) {
                    ss = "ВНИМАНИЕ! До истечения срока действия лицензии осталось менее недели!";
                } else if (rest <= 30) {
                    ss = "ВНИМАНИЕ! До истечения срока действия лицензии осталось менее месяца!";
                } else {
                    ss = "";
                }
            }
            // An expiry time of 0 also yields an empty string. A negative time keeps the default
            // message about no access to the licensing server.
            if (Root.getInstance().getLicenseExpired().getTime() == 0) {
                ss = "";
            }
            HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u), ss));
            return true;
        }
        if (req.getParameterMap().containsKey("status")) {
            String status = Root.getInstance().getServerStatus();
            // For a user bound to a watcher, that watcher's status replaces the global one when it
            // is non-empty. An unknown watcher falls back to the global status without an error.
            if (u != null && u.getWatcherId() != -1) {
                try {
                    String s = GuardFactory.getInstance().getWatcher(u.getWatcherId()).getServerStatus();
                    if (!s.isEmpty()) {
                        status = s;
                    }
                } catch (WatcherNotFoundException ex) {}
            }
            HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u), status));
            return true;
        }
        if (req.getParameter("pk") != null) {
            Map<String, Boolean> map = new HashMap<>();
            map.put("pk5only", Root.getInstance().isPk5Only());
            map.put("pk4only", Root.getInstance().isPk4Only());
            HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u), map));
            return true;
        }
        // A request with no parameters at all gets the current server release.
        if (req.getParameterMap().isEmpty()) {
            HttpHelper.sendJson(resp, Toolbox.createJsonPacket(makeTimeZone(u), Root.getInstance().getCurrentServerRelease()));
            return true;
        }
        return false;
    }

    /**
     * Reads the first comma-separated entry of the backup path setting. Each accepted file yields
     * a map with file, version and date, and the list is sorted newest first. Files whose name,
     * date or archive cannot be parsed are logged and left out.
     */
    private static Object getBackupsList(boolean shrt, boolean system) throws FileNotFoundException, IOException, ParseException {
        String backupPath = system
                ? Settings.getInstance().get("db.backup.system.path", SettingsDefaults.BACKUP_SYSTEM_PATH).split(",")[0]
                : Settings.getInstance().get("db.backup.path", SettingsDefaults.BACKUP_PATH).split(",")[0];
        File path = new File(backupPath);
        List<Map<String, Object>> list = new ArrayList<>();
        // A missing or unreadable directory gives a null listing and therefore an empty result.
        if (path.list() != null) {
            for (String s : path.list()) {
                if (!system) {
                    if (s.endsWith(".zip")) {
                        String ss = backupPath + File.separatorChar + s;
                        try (ZipFile z = new ZipFile(ss)) {
                            String v = "0.0.0.0";
                            Enumeration<? extends ZipEntry> ee = z.entries();
                            while (ee.hasMoreElements()) {
                                ZipEntry e = ee.nextElement();
                                if (e.getName().contains("version.txt")) {
                                    try (BufferedInputStream b = new BufferedInputStream(z.getInputStream(e))) {
                                        // The buffer is sized from the entry's declared size and
                                        // filled by one read call.
                                        byte[] buffer = new byte[(int) e.getSize()];
                                        b.read(buffer);
                                        v = new String(buffer, "UTF-8").trim();
                                    }
                                    break;
                                }
                            }
                            z.close();
                            Map<String, Object> map = new HashMap<>();
                            map.put("file", s);
                            map.put("version", v);
                            // The first 19 characters of the file name must match
                            // yyyy-MM-dd-HH-mm-ss. A shorter name throws IndexOutOfBoundsException
                            // and is skipped.
                            map.put("date", new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(s.substring(0, 19)));
                            list.add(map);
                        } catch (ZipException | ParseException | IndexOutOfBoundsException ex) {
                            Log.log("HTTP", ss).error(ex, ex);
                        }
                    }
                } else {
                    if (s.endsWith(".backup")) {
                        // A name of the form <timestamp>(1.2.3).backup gives version "1.2.3" from
                        // the text between the first "(" and the next ")", and the date from the
                        // first 19 characters before it.
                        String[] ss = s.split("\\(");
                        try {
                            Map<String, Object> map = new HashMap<>();
                            map.put("file", s);
                            map.put("version", ss[1].split("\\)")[0]);
                            map.put("date", new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(ss[0].substring(0, 19)));
                            list.add(map);
                        } catch (ParseException | IndexOutOfBoundsException ex) {
                            Log.log("HTTP", s).error(ex, ex);
                        }
                    }
                }
            }
        }
        Collections.sort(list, new Comparator<Map<String, Object>>(){
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                // Comparing o2 to o1 sorts in descending order, so the newest backup comes first.
                return ((Date) o2.get("date")).compareTo((Date) o1.get("date"));
            }
        });
        if (!shrt) {
            return list;
        } else {
            List<Object[]> raw = new ArrayList<>();
            for (Map<String, Object> map : list) {
                // The short form gives [file name, label] pairs. The month name follows the JVM
                // default locale, because SimpleDateFormat is built without one.
                raw.add(new Object[]{map.get("file"), "От " + new SimpleDateFormat("dd MMM yyyy HH:mm").format(((Date) map.get("date"))) + ", Версия " + map.get("version")});
            }
            return raw;
        }
    }

    private String makeTimeZone(IUser u) {
        // Anonymous callers get the default time zone id from Tz.
        return u != null ? u.getTimeZone() : Tz.getDefaultID();
    }

    private boolean checkVersion(String version) {
        // ServerVersion.compareTo is called with the current release on the left, so a result of
        // zero or less means the requested version is not older than the current one.
        return new ServerVersion(Root.getInstance().getCurrentServerRelease()).compareTo(new ServerVersion(version)) <= 0;
    }
}
