/*
 * Manages the server's PostgreSQL side. It brings the database, schemas and tables up to the
 * structure described in an XML resource, hands out reusable JDBC connections by name, and writes
 * and restores backups. Structure checking parses "item" elements into DB instances, each holding
 * a name, a check query and tagged actions. It runs each check and runs that item's actions only
 * when the check's first column is 0. Data backups write streams of SyncSeed packets per watcher
 * under db_backup and then zip the working directory; restores extract these streams and replay
 * them. System backup and restore launch the configured pg_dump and pg_restore tools.
 */
package smpo.server.toolbox;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IReactor;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Killer;
import smpo.server.factory.Root;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.primitives.Watcher;
import smpo.server.sync.SyncSeed;

/**
 * СУБД
 */
public class DB {

    /**
     * Number of permits in the semaphore that caps how many per-watcher backup threads run at
     * once. The wait loop at the end of backupDatabase(reactor) also takes "all permits available
     * again" to mean every thread has finished.
     */
    private static final int BACKUP_THREADS_COUNT = 1000;
    private static final int RESTORE_THREADS_COUNT = 1000;

    /**
     * Имя элемента структуры
     */
    private String name = "";
    /**
     * Проверочный запрос
     */
    private String check = "";
    /**
     * Действие
     */
    private List<String> action = new ArrayList<>();

    /**
     * Table names that backupDatabase(w, out, reactor) skips. They are compared with the name
     * taken after "TABLE " in the schema XML titles.
     */
    private static List<String> quickExcludes = new ArrayList<String>() {
        {
            add("alarms");
            add("faults");
            add("events_archive");
            add("history");
            add("tracks");
            add("events");
            add("broadcast_holds");
            add("fiscal");
            add("banks");
            add("categories");
        }
    };

    /**
     * Парсинг xml файла с описанием структуры БД
     *
     * @param xml Путь к xml файлу описания структуры
     * @return Массив заданий на обновление
     */
    private static List<DB> parse(String xml) throws ParserConfigurationException, SAXException, IOException, URISyntaxException, SQLException {
        // Builds one DB per top-level "item" element, in document order, so check() processes
        // items in the order the XML lists them.
        List<DB> list = new ArrayList<>(0);

        // Values substituted for the %schema%, %user%, %password% and %database% placeholders in
        // titles, checks and actions.
        String dbSchema = Settings.getInstance().get("db.schema", "");
        String dbUsername = Settings.getInstance().get("db.username", "postgres");
        String dbPassword = Settings.getInstance().get("db.password", "postgres");
        String dbName = Settings.getInstance().get("db.name", "jupiter");

        // An empty schema setting falls back to "public", so %schema% is never replaced by an
        // empty string.
        if (dbSchema.isEmpty()) {
            dbSchema = "public";
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The path is resolved as a classpath resource relative to DB; a leading slash, as in
        // "/conf/db-schema.xml", makes it absolute from the classpath root.
        Document doc = builder.parse(DB.class.getResourceAsStream(xml));

        // The first child of the document is taken as the root element, and only its direct
        // children named "item" are read.
        NodeList root = doc.getChildNodes().item(0).getChildNodes();

        for (int r = 0; r < root.getLength(); r++) {
            if ("item".equals(root.item(r).getNodeName())) {
                DB dbc = new DB();
                // Every item needs a "title" attribute; if it is missing, getNamedItem returns
                // null and the call chain throws NullPointerException.
                dbc.name = root.item(r).getAttributes().getNamedItem("title").getNodeValue().
                        replace("%schema%", dbSchema).
                        replace("%user%", dbUsername).
                        replace("%password%", dbPassword).
                        replace("%database%", dbName);
                NodeList itemList = root.item(r).getChildNodes();

                for (int i = 0; i < itemList.getLength(); i++) {

                    // A later "check" element overwrites an earlier one. Unknown child elements
                    // and whitespace text nodes fall through all branches and are ignored.
                    if ("check".equals(itemList.item(i).getNodeName())) {
                        dbc.check = itemList.item(i).getTextContent().
                                replace("%schema%", dbSchema).
                                replace("%user%", dbUsername).
                                replace("%password%", dbPassword).
                                replace("%database%", dbName);
                    } else if ("update".equals(itemList.item(i).getNodeName())) {
                        // The "U:" and "S:" prefixes tell doAction whether to use executeUpdate or
                        // executeQuery. Actions keep their XML order.
                        dbc.action.add("U:" + itemList.item(i).getTextContent().
                                replace("%schema%", dbSchema).
                                replace("%user%", dbUsername).
                                replace("%password%", dbPassword).
                                replace("%database%", dbName));
                    } else if ("select".equals(itemList.item(i).getNodeName())) {
                        dbc.action.add("S:" + itemList.item(i).getTextContent().
                                replace("%schema%", dbSchema).
                                replace("%user%", dbUsername).
                                replace("%password%", dbPassword).
                                replace("%database%", dbName));
                    }
                }
                list.add(dbc);
            }
        }
        return list;
    }

    /**
     * Подключение к служебной базе postgres
     */
    private static Connection rawConnect() throws SQLException {
        // Connects to the "postgres" maintenance database on the configured host, which exists
        // even before the working database has been created.
        Connection db;
        try {
            db = DriverManager.getConnection(
                    "jdbc:postgresql://" + Settings.getInstance().get("db.host", "localhost") + "/postgres",
                    Settings.getInstance().get("db.username", "postgres"),
                    Settings.getInstance().get("db.password", "postgres"));
        } catch (SQLException ex) {
            // Only the URL is logged, without the credentials; the exception is then rethrown to
            // the caller.
            Log.log("server", "database-connect").error("jdbc:postgresql://" + Settings.getInstance().get("db.host", "localhost") + "/postgres");
            throw ex;
        }
        return db;
    }

    /**
     * Подключение к рабочей базе из настроек
     */
    private static Connection connect() throws SQLException {
        // Opens a new, unpooled connection to the configured working database. The caller owns it
        // and must close it.
        Connection db;
        try {
            db = DriverManager.getConnection(
                    "jdbc:postgresql://" + Settings.getInstance().get("db.host", "localhost") + "/"
                            + Settings.getInstance().get("db.name", "jupiter"),
                    Settings.getInstance().get("db.username", "postgres"),
                    Settings.getInstance().get("db.password", "postgres"));

            // With schema "site1", for example, the statement becomes SET search_path TO 'site1',
            // public, so unqualified table names resolve in site1 first and then in public.
            String schema = Settings.getInstance().get("db.schema", "");
            if (!schema.isEmpty()) {
                try (Statement st = db.createStatement()) {
                    st.executeUpdate("SET search_path TO '" + schema + "', public");
                } catch (SQLException ex) {
                    // Closes the connection that was just opened before rethrowing, so a failed
                    // search_path setting doesn't leave it open.
                    db.close();
                    throw ex;
                }
            }

        } catch (SQLException ex) {
            Log.log("server", "database-connect").error("jdbc:postgresql://" + Settings.getInstance().get("db.host", "localhost") + "/"
                    + Settings.getInstance().get("db.name", "jupiter"));
            throw ex;
        }
        return db;
    }

    /**
     * Грязное переиспользование подключений к БД
     */
    public static Connection connect(String name) throws SQLException {
        // Returns a connection chosen by name. Null gives a new unpooled connection. "data" and
        // "insert" cycle through rings of shared connections, and any other name maps to a single
        // shared connection.
        Connection cn = null;
        try {
            // Frame 0 is getStackTrace and frame 1 is this method, so frame 2 is the caller being
            // logged.
            if (Settings.getInstance().get("db.sql.print", false)) {
                Log.log("sql", "connect").debug(Thread.currentThread().getStackTrace()[2]);
            }

        } catch (Exception ex) {
            // A failure while printing the debug trace is only logged and never prevents returning
            // a connection.
            Log.log("server", "connect").error(ex, ex);
        }
        if (name == null) {
            return connect();
        }
        // The ring grows by one new connection per call until it holds db.dataring.max entries;
        // after that the cursor advances and wraps around. With a maximum of 3, calls 1–3 create
        // and return c0, c1 and c2; call 4 wraps to c0 and call 5 returns c1.
        if (name.equals("data")) {
            synchronized (dataSessions) {
                if (dataSessions.size() < Settings.getInstance().get("db.dataring.max", SettingsDefaults.DB_DATARING_MAX)) {
                    dataSessions.add(connect());
                    currentDataSession = dataSessions.size() - 1;
                } else {
                    if (currentDataSession < dataSessions.size() - 1) {
                        currentDataSession++;
                    } else {
                        currentDataSession = 0;
                    }
                }
                cn = dataSessions.get(currentDataSession);
                // A closed entry is replaced at the same index, so the ring keeps its size and
                // order.
                if (cn == null || cn.isClosed()) {
                    cn = connect();
                    dataSessions.remove(currentDataSession);
                    dataSessions.add(currentDataSession, cn);
                }

            }
        } else if (name.equals("insert")) {
            // Same round-robin scheme as the "data" ring, sized by db.dataring.events.max and
            // using its own cursor, under the eventsSessions lock.
            synchronized (eventsSessions) {
                if (eventsSessions.size() < Settings.getInstance().get("db.dataring.events.max", SettingsDefaults.DB_DATARING_EVENTS_MAX)) {
                    eventsSessions.add(connect());
                    currentEventDataSession = eventsSessions.size() - 1;
                } else {
                    if (currentEventDataSession < eventsSessions.size() - 1) {
                        currentEventDataSession++;
                    } else {
                        currentEventDataSession = 0;
                    }
                }
                cn = eventsSessions.get(currentEventDataSession);
                if (cn == null || cn.isClosed()) {
                    cn = connect();
                    eventsSessions.remove(currentEventDataSession);
                    eventsSessions.add(currentEventDataSession, cn);
                }

            }
        } else {
            synchronized (sessions) {
                // One shared connection per name, reused until it is found closed. Closing a
                // pooled connection therefore makes the next call for that name open a new one.
                if (sessions.containsKey(name) && !sessions.get(name).isClosed()) {
                    cn = sessions.get(name);
                } else {
                    cn = connect();
                    sessions.put(name, cn);
                }
            }
        }
        return cn;

    }

    /**
     * Выполнение действия на данном подключении
     *
     * @throws SQLException
     */
    private static void doAction(Connection session, String action) throws SQLException {
        // The prefix is matched case-insensitively. Any prefix other than "S:" or "U:" matches
        // neither case, and the action is skipped without error.
        try (Statement st = session.createStatement()) {
            switch (action.substring(0, 2).toUpperCase()) {
                case "S:":
                    // The result set is discarded; closing the statement closes it.
                    st.executeQuery(action.substring(2));
                    break;
                case "U:":
                    st.executeUpdate(action.substring(2));
                    break;
            }
        }
    }

    /**
     * Проверка и создание базы данных через служебное подключение
     */
    private static void checkDatabase(DB c) {
        // Uses the maintenance connection because the item may create the working database itself.
        // The check must return 0 in its first column for the actions to run.
        try (Connection session = rawConnect()) {
            try (ResultSet rs = session.createStatement().executeQuery(c.check)) {
                if (rs.next() && 0 == rs.getInt(1)) {
                    // A failing action is logged as a warning and the item is still reported as
                    // updated.
                    try {
                        for (String q : c.action) {
                            doAction(session, q);
                        }
                    } catch (Exception ex) {
                        Log.log("server", "database").warn("Database maybe created", ex);
                    }
                    Log.log("server", "database").debug(c.name.trim() + ".. Updated");
                } else {
                    Log.log("server", "database").debug(c.name.trim() + ".. OK");
                }
            }
        } catch (SQLException ex) {
            // Connection or check failures are logged at warn level and swallowed, so check()
            // continues with the next item.
            Log.log("server", "database").warn(c.name.trim() + ".. OK");
        }
    }

    /**
     * Проверка и создание схемы
     */
    private static void checkSchema(DB c) throws SQLException {
        // Uses a new unpooled connection that try-with-resources closes. SQL errors propagate to
        // check(), which logs the last query and rethrows.
        try (Connection session = connect(null)) {
            try (ResultSet rs = session.createStatement().executeQuery(c.check)) {
                if (rs.next() && 0 == rs.getInt(1)) {
                    for (String q : c.action) {
                        doAction(session, q);
                    }
                    Log.log("server", "database").debug(c.name.trim() + ".. Updated");
                } else {
                    Log.log("server", "database").debug(c.name.trim() + ".. OK");
                }
            }
        }
    }

    /**
     * Проверка структуры БД
     *
     * @param xml Путь к описанию структуры
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     * @throws java.net.URISyntaxException
     */
    public static void check(String xml) throws ParserConfigurationException, SAXException, IOException, SQLException, URISyntaxException {
        Log.log("server", "database").debug("Check database structure..");
        // Holds the statement most recently started, so the catch block can log which check or
        // action failed.
        String query = "";
        Connection session = null;

        try {

            for (DB c : parse(xml)) {

                // The title prefix picks the path: DATABASE items go through the maintenance
                // connection, SCHEMA items through a new working connection, and all others
                // through the shared "system" session.
                if (c.name.startsWith("DATABASE")) {
                    checkDatabase(c);
                } else if (c.name.startsWith("SCHEMA")) {
                    checkSchema(c);
                } else {
                    session = connect("system");
                    query = c.check;
                    ResultSet rs = session.createStatement().executeQuery(c.check);
                    // Actions run only when the check yields a row whose first column is 0. A
                    // check returning no rows, or any nonzero value, leaves the item unchanged.
                    if (rs.next() && 0 == rs.getInt(1)) {
                        for (String q : c.action) {
                            query = q;
                            doAction(session, q);
                        }
                        Log.log("server", "database").debug(c.name.trim() + ".. Updated");
                    } else {
                        Log.log("server", "database").debug(c.name.trim() + ".. OK");
                    }
                }
            }

        } catch (SQLException ex) {
            // Logs the last query started, then rethrows so the caller sees the structure check
            // fail.
            Log.log("server", "database").warn(query);
            throw ex;
        } finally {
            if (session != null) {
                // Closes the shared "system" connection; the next connect("system") finds it
                // closed and opens a new one.
                session.close();
            }
        }
    }

    /**
     * Присоединения для чтения/записи Не продублированные
     */
    private static final Map<String, Connection> sessions = new HashMap<>();
    /**
     * Присоединения для чтения Продублированные для мультипотока
     */
    private static final List<Connection> dataSessions = new CopyOnWriteArrayList<>();
    /**
     * Присоединения для записи событий Продублированные для мультипотока
     */
    private static final List<Connection> eventsSessions = new CopyOnWriteArrayList<>();
    /**
     * Номер текущего присоединения - используется для последовательного
     * перебора
     */
    private static volatile int currentDataSession = 0;
    /**
     * Cursor into eventsSessions, advanced only while holding the eventsSessions lock.
     */
    private static volatile int currentEventDataSession = 0;

    /**
     * Returns the live map used by connect(name), not a copy.
     */
    public static Map<String, Connection> getSessions() {
        return sessions;
    }

    public static List<Connection> getDataSessions() {
        return dataSessions;
    }

    /**
     * Counts only pooled connections; those returned by connect() or connect(null) are not
     * included.
     */
    public static int countConnections() {
        return sessions.size() + dataSessions.size() + eventsSessions.size();
    }

    /**
     * *************************************************************************
     * Резервная копия
     */
    public static void backupTable(DataOutputStream outWriter, String tableName, ResultSet rs) throws IOException, SQLException {
        // Wraps the current row of rs in a SyncSeed and writes it as one packet. Synchronizing on
        // the stream keeps the bytes of a packet together when several threads share that stream
        // object.
        SyncSeed seed = null;
        try {
            seed = new SyncSeed(tableName, rs);
            synchronized (outWriter) {
                seed.writePacket(outWriter);
            }
        } catch (IOException | SQLException ex) {
            // Logs the table name when the seed was built, or the exception itself when building
            // it failed, and swallows the error so the remaining rows are still written.
            Log.log("server", "database-backup").warn(seed == null ? ex : seed.tableName, ex);
        }
    }

    /**
     * Полная резервная копия
     */
    public static void backupAll(IReactor<String> reactor) throws SQLException, IOException, ParserConfigurationException, SAXException, InterruptedException {
        // Order matters: backupDatabase fills db_backup first, and backup() then zips the working
        // directory and deletes db_backup.
        backupDatabase(reactor);
        backup(reactor);
    }

    /**
     * Резервная копия системы
     */
    public static void backup(IReactor<String> reactor) throws IOException, SQLException, ParserConfigurationException, SAXException, InterruptedException {
        // Builds a name of the form year-month-day-hour-minute-second, zero-padded. Calendar
        // months start at 0, hence the +1; Locale.US keeps the digits ASCII.
        Calendar cal = Calendar.getInstance();
        backup(String.format(Locale.US, "%04d-%02d-%02d-%02d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)), reactor);
    }

    /**
     * Резервная копия системы
     */
    public static void backup(String backupFile, IReactor<String> reactor) throws IOException {

        reactor.handle("Создание резервной копии: Программное обеспечение...");

        // Writes the running release into version.txt in the working directory before zipping.
        try (FileWriter versionWriter = new FileWriter(new File(Toolbox.getWorkingDir() + "/version.txt"))) {
            versionWriter.write(Root.getInstance().getCurrentServerRelease());
        }

        // db.backup.path is a comma-separated list. The archive is written to the first entry, and
        // later entries receive copies.
        String backupPaths[] = Settings.getInstance().get("db.backup.path", SettingsDefaults.BACKUP_PATH).split(",");
        String backupPath = backupPaths[0];
        new File(backupPath).mkdirs();

        Toolbox.zipFolder(Toolbox.getWorkingDir(), backupPath + "/" + backupFile + ".zip",
                new String[]{"lib", "conf", "images", "templates", "plans", "db_backup"}, null);
        // db_backup is deleted after zipping, so the dumps produced by backupDatabase remain only
        // inside the archive.
        Toolbox.removeFolder(new File(Toolbox.getWorkingDir() + "/db_backup"));

        // Each further path is trimmed, and blank entries are skipped. A file with the same name
        // in a target is overwritten.
        for (int i = 1; i < backupPaths.length; i++) {
            String copyPath = backupPaths[i].trim();
            if (!copyPath.isEmpty()) {
                new File(copyPath).mkdirs();
                Files.copy(Paths.get(backupPath + "/" + backupFile + ".zip"), Paths.get(copyPath + "/" + backupFile + ".zip"), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Восстановление
     */
    public static boolean restore(String restoreFile, long watcherID, String mode, IReactor<String> reactor) throws IOException, SQLException, FileNotFoundException, ParserConfigurationException, SAXException, IOException, FileNotFoundException, WatcherNotFoundException {
        // Mode is compared case-insensitively: "files", "data" or "all", with null treated as
        // "all".
        if (mode == null) {
            mode = "all";
        }

        // A watcherID of -1 means a full restore. Any other ID restores only that watcher's
        // database dump.
        if (watcherID != -1L) {
            IWatcher watcher = GuardFactory.getInstance().getWatcher(watcherID);
            reactor.handle("Восстановление: " + watcher.toString() + "...");
        } else {
            reactor.handle("Восстановление: Структура каталогов...");
        }

        try {
            // The archive is read from the first path in db.backup.path.
            String fileName = Settings.getInstance().get("db.backup.path", SettingsDefaults.BACKUP_PATH).split(",")[0] + File.separatorChar + restoreFile;

            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fileName))) {
                ZipEntry entry;

                String targetPath = Toolbox.getWorkingDir() + File.separatorChar;

                while ((entry = zis.getNextEntry()) != null) {

                    // Drops everything up to the first '/' of the entry name (the archive's
                    // top-level folder) and converts slashes and backslashes to the platform
                    // separator. For example, "top/conf/a.xml" becomes <workdir>/conf/a.xml; a
                    // name without '/' is kept whole, because indexOf returns -1.
                    String path = targetPath + entry.getName().substring(entry.getName().indexOf("/") + 1).replaceAll("[\\/]", "\\" + File.separatorChar).replaceAll("[\\\\]", "\\" + File.separatorChar);

                    // Entries whose canonical path falls outside the working directory, for
                    // example through "..", are skipped.
                    if (!isInsideFolder(targetPath, path)) {
                        continue;
                    }

                    // && binds tighter than ||. For a full restore, anything under db_backup
                    // counts as a database file; otherwise only
                    // db_backup/<id>/current.database.backup counts, for example
                    // db_backup/12/current.database.backup for watcher 12.
                    boolean isDb = watcherID == -1L && path.startsWith(targetPath + "db_backup") || path.equals(targetPath + "db_backup" + File.separatorChar + watcherID + File.separatorChar + "current.database.backup");

                    // In a full restore, "files" takes non-database entries, "data" takes database
                    // entries and "all" takes both. For a single watcher only its dump passes, and
                    // mode "files" extracts nothing. Directory entries are never written here;
                    // parent folders are created instead.
                    if (!entry.isDirectory()
                            && ((("files".equals(mode.toLowerCase()) && !isDb)
                            || ("data".equals(mode.toLowerCase()) && isDb)
                            || "all".equals(mode.toLowerCase()))
                            && !(watcherID != -1L && !isDb))) {
                        new File(path.substring(0, path.lastIndexOf(File.separatorChar))).mkdirs();
                        try (FileOutputStream out = new FileOutputStream(path)) {
                            byte[] buffer = new byte[1024];
                            int count = 0;
                            // ZipInputStream.read returns -1 at the end of the current entry,
                            // which ends the copy of that file.
                            while ((count = zis.read(buffer)) > 0) {
                                out.write(buffer, 0, count);
                            }
                        }
                        // A single-watcher restore returns true as soon as its dump is written.
                        // False means no matching entry was found, or that the restore was a full
                        // one.
                        if (watcherID != -1L) {
                            return true;
                        }
                    }
                }
            }

        } finally {
            // Sends an empty message on both normal and exceptional exit, clearing the progress
            // text.
            reactor.handle("");
        }
        return false;
    }

    /**
     * Извлечение резервной копии базы данных (каталог db_backup) из архива
     */
    public static void restoreDatabase(String restoreFile, IReactor<String> reactor) throws IOException {

        // Extracts only the entries under db_backup. Directory entries are recreated, and files
        // are written with their parent folders created first.
        reactor.handle("Восстановление: База данных...");

        try {
            String fileName = Settings.getInstance().get("db.backup.path", SettingsDefaults.BACKUP_PATH).split(",")[0] + "/" + restoreFile;

            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fileName))) {
                ZipEntry entry;
                String targetPath = Toolbox.getWorkingDir() + File.separatorChar;

                while ((entry = zis.getNextEntry()) != null) {

                    // Strips the archive's top-level folder, as restore() does, so entries land
                    // relative to the working directory.
                    String path = targetPath + entry.getName().substring(entry.getName().indexOf("/") + 1);

                    if (!isInsideFolder(targetPath, path)) {
                        continue;
                    }

                    if (path.startsWith(targetPath + "db_backup")) {
                        if (entry.isDirectory()) {
                            new File(path).mkdirs();
                        } else {
                            new File(path.substring(0, path.lastIndexOf(File.separatorChar))).mkdirs();
                            try (FileOutputStream out = new FileOutputStream(path)) {
                                byte[] buffer = new byte[1024];
                                int count = 0;
                                while ((count = zis.read(buffer)) > 0) {
                                    out.write(buffer, 0, count);
                                }
                            }
                        }
                    }
                }
            }

        } finally {
            reactor.handle("");
        }

    }

    /**
     * Проверка, что путь находится внутри указанного каталога
     */
    private static boolean isInsideFolder(String base, String path) throws IOException {
        // Canonical paths resolve "." and "..", so /srv/app/../etc/x becomes /srv/etc/x and fails
        // the test for base /srv/app.
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        // A separator is appended before the prefix test so that a sibling such as /srv/app2 is
        // not counted as inside /srv/app.
        return targetPath.equals(basePath)
                || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Backup база данных
     */
    public static void backupDatabase(IReactor<String> reactor) throws SQLException, IOException, ParserConfigurationException, SAXException, InterruptedException {
        final String backupPath = Toolbox.getWorkingDir() + "/db_backup";

        // Old dumps must be removed, because the code below writes a dump only when its file does
        // not exist yet.
        Toolbox.removeFolder(new File(backupPath));
        new File(backupPath).mkdirs();

        reactor.handle("Создание резервной копии: Удаление устаревших данных...");

        Killer.getInstance().killData();

        // The system-level dump goes into folder -1, which restoreDatabase(reactor) reads first.
        String backupFilePath = backupPath + "/-1";
        new File(backupFilePath).mkdirs();

        File backupFile = new File(backupFilePath + "/current.database.backup");

        if (!backupFile.exists()) {
            reactor.handle("Создание резервной копии: База данных системного уровня");
            try (FileOutputStream fos = new FileOutputStream(backupFile)) {
                backupDatabase(null, fos, reactor);
            }
        }

        // The progress denominator is watchers × tables with a backup query; for example, 4
        // watchers and 25 tables give 100.
        wholeCount = 0;

        try (ResultSet rs = connect("sync_backup").createStatement().executeQuery("SELECT COUNT(*) FROM watchers")) {
            if (rs.next()) {
                wholeCount = rs.getInt(1) * getTableNames("/conf/db-schema.xml").size();
            }
        }

        doneCount = 0;
        final Semaphore sema = new Semaphore(BACKUP_THREADS_COUNT);

        try (ResultSet watcherRows = connect("sync_backup").createStatement().executeQuery("SELECT * FROM watchers")) {
            while (watcherRows.next()) {

                final IWatcher w = new Watcher().construct(watcherRows);

                // Arrays.binarySearch gives correct results only if the configured exclusion array
                // is sorted ascending; a negative result means the watcher is not excluded.
                if (Arrays.binarySearch(Settings.getInstance().get("db.backup.exclude.watchers", SettingsDefaults.BACKUP_EXCLUDE_WATCHERS), (int) w.getId()) < 0) {
                    try {
                        // Blocks while BACKUP_THREADS_COUNT threads hold permits.
                        sema.acquire();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Each watcher is dumped into
                                    // db_backup/<id>/current.database.backup.
                                    String backupFilePath = backupPath + "/" + w.getId();
                                    new File(backupFilePath).mkdirs();
                                    File backupFile = new File(backupFilePath + "/current.database.backup");
                                    if (!backupFile.exists()) {
                                        try (FileOutputStream fos = new FileOutputStream(backupFilePath + "/current.database.backup")) {
                                            backupDatabase(w, fos, reactor);
                                        } catch (IOException | SQLException | ParserConfigurationException | SAXException ex) {
                                            Log.log("server", "database-backup").warn(ex, ex);
                                        }
                                    }
                                } finally {
                                    // The permit is released even on failure, so the wait loop
                                    // below can finish.
                                    sema.release();
                                }
                            }
                        }).start();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        // Ожидание завершения всех потоков резервного копирования
        while (sema.availablePermits() < BACKUP_THREADS_COUNT) {
            // Polls every 100 ms until every permit has been returned, meaning no backup thread is
            // still running.
            Thread.sleep(100);
        }
    }

    /**
     * Writes, for each table with a backup query that is not in quickExcludes, every row returned
     * by that query as a SyncSeed packet. A null watcher means the system level, with ID -1.
     */
    private static void backupDatabase(IWatcher w, OutputStream outWriter, IReactor<String> reactor) throws SQLException, IOException, ParserConfigurationException, SAXException {

        for (String[] row : getTableNames("/conf/db-schema.xml")) {

            if (!quickExcludes.contains(row[0])) {
                reactor.handle(
                        "Создание резервной копии: База данных "
                        + (w == null ? "системного уровня" : "" + (doneCount * 100 / wholeCount) + "% "));

                // Every "?" in the query is replaced by the watcher ID; for example, "... WHERE
                // watcher_id = ?" becomes "... WHERE watcher_id = 7" for watcher 7.
                String query = row[1].replace("?", (w == null ? -1L : w.getId()) + "");
                try (ResultSet rs = connect("sync_backup").createStatement().executeQuery(query)) {
                    while (rs.next()) {
                        backupTable(new DataOutputStream(outWriter), row[0], rs);
                    }
                }

                if (w != null) {
                    // The increment is done under the class lock because several watcher threads
                    // update the same counter.
                    synchronized (DB.class) {
                        doneCount++;
                    }
                }
                reactor.handle(
                        "Создание резервной копии: База данных "
                        + (w == null ? "системного уровня" : "" + (doneCount * 100 / wholeCount) + "% "));
            }
        }

    }

    /**
     * Restore база данных
     */
    public static void restoreDatabase(IReactor<String> reactor) throws IOException, FileNotFoundException, SQLException, ParserConfigurationException, SAXException {
        // Restores the system-level dump from folder -1 first, then every other numeric folder
        // whose watcher is not excluded.
        String backupPath = Toolbox.getWorkingDir() + "/db_backup";
        new File(backupPath).mkdirs();
        File backupFile = new File(backupPath + "/-1/current.database.backup");

        if (backupFile.exists()) {
            try (InputStream in = new FileInputStream(backupFile)) {
                restoreDatabase(-1L, in, reactor);
            }
        }

        // mkdirs above ensures the folder exists, so listFiles returns an array rather than null
        // in the usual case.
        for (File dir : new File(backupPath).listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        })) {
            // Folder names must parse as a long; any other folder name throws
            // NumberFormatException.
            long watcherID = Long.parseLong(dir.getName());
            // -1 is skipped here because it was already restored above. Exclusions use the same
            // sorted-array binarySearch as the backup.
            if (watcherID != -1L && Arrays.binarySearch(Settings.getInstance().get("db.backup.exclude.watchers", SettingsDefaults.BACKUP_EXCLUDE_WATCHERS), (int) watcherID) < 0) {
                backupFile = new File(dir.getPath() + "/current.database.backup");
                if (backupFile.exists()) {
                    try (InputStream in = new FileInputStream(backupFile)) {
                        restoreDatabase(watcherID, in, reactor);
                    }
                }
            }
        }
    }

    public static void restoreDatabase(long watcherID, InputStream inReader, IReactor<String> reactor) throws FileNotFoundException, IOException, SQLException, ParserConfigurationException, SAXException {

        String dbSchema = Settings.getInstance().get("db.schema", "");
        if (dbSchema.isEmpty()) {
            dbSchema = "public";
        }

        Connection db = connect("sync_restore");
        try (Statement st = db.createStatement()) {
            // Removes the watchers row with this ID before the packets are replayed.
            st.executeUpdate("DELETE FROM watchers WHERE id = " + watcherID);
        }

        final DataInputStream dataIn = new DataInputStream(inReader);
        // Reads packets until the stream reports no more bytes available.
        while (dataIn.available() > 0) {
            SyncSeed seed = new SyncSeed(dataIn);
            reactor.handle("Восстановление: База данных " + watcherID + ", таблица " + seed.tableName + "...");

            try {
                // A packet that fails to apply is logged, and the remaining packets are still
                // applied.
                seed.apply(db);
            } catch (IOException | SQLException ex) {
                Log.log("server", "database-restore").warn(ex, ex);
            }
        }

        // Сдвиг последовательностей идентификаторов за максимальный id
        for (String[] tname : getTableNames("/conf/db-schema.xml")) {

            // Looks for a sequence named <table>_id_seq in the configured schema; tables without
            // one are skipped.
            try (Statement st = db.createStatement();
                    ResultSet rs = st.executeQuery(
                    "SELECT sequence_name "
                    + "FROM information_schema.sequences "
                    + "WHERE sequence_schema = '" + dbSchema + "' "
                    + "AND sequence_name = '" + tname[0] + "_id_seq'")) {
                if (rs.next()) {
                    try (Statement sc = db.createStatement();
                            ResultSet rc = sc.executeQuery("SELECT MAX(id) FROM " + tname[0])) {
                        if (rc.next()) {
                            // setval with is_called true makes the next nextval return the value
                            // plus one. With MAX(id) 41 the sequence is set to 42, and the next id
                            // is 43. For an empty table MAX is NULL, getLong returns 0, and the
                            // next id is 2.
                            String query = "SELECT pg_catalog.setval('" + tname[0] + "_id_seq', " + (rc.getLong(1) + 1L) + ", true) AS res";
                            try (Statement sv = db.createStatement()) {
                                sv.executeQuery(query);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Получае список таблиц с инструкциями для резервного копирования
     *
     * @param xml Путь к описанию структуры
     * @return Пары: имя таблицы, запрос резервного копирования
     */
    public static List<String[]> getTableNames(String xml) throws ParserConfigurationException, SAXException, IOException {
        // Returns pairs of table name and raw backup query for items titled "TABLE ...". Unlike
        // parse, it does not substitute placeholders.
        List<String[]> list = new ArrayList<>();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(DB.class.getResourceAsStream(xml));
        NodeList root = doc.getChildNodes().item(0).getChildNodes();

        for (int r = 0; r < root.getLength(); r++) {
            if ("item".equals(root.item(r).getNodeName())) {
                String title = root.item(r).getAttributes().getNamedItem("title").getNodeValue();
                if (title.startsWith("TABLE ")) {
                    NodeList itemList = root.item(r).getChildNodes();
                    for (int i = 0; i < itemList.getLength(); i++) {
                        if ("backup".equals(itemList.item(i).getNodeName())) {
                            // substring(6) removes the "TABLE " prefix, so "TABLE watchers" gives
                            // "watchers". One pair is added per "backup" child.
                            list.add(new String[]{title.substring(6), itemList.item(i).getTextContent()});
                        }
                    }
                }
            }
        }
        return list;
    }

    public static void systemBackup() throws IOException, InterruptedException {
        Calendar cal = Calendar.getInstance();
        // Same timestamp format as backup(), followed by the current server release in
        // parentheses.
        systemBackup(String.format(Locale.US, "%04d-%02d-%02d-%02d-%02d-%02d.(" + Root.getInstance().getCurrentServerRelease() + ")", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
    }

    public static void systemBackup(String backupFile) throws IOException, InterruptedException {

        // On Windows, resolves the pg_dump and pg_restore paths first when the configured paths do
        // not exist.
        fixDbToolsPath();

        Log.log("server", "server").debug("System backup...");

        // db.backup.system.path is comma-separated: the dump is written to the first entry and
        // copied to the others.
        String[] backupPaths = Settings.getInstance().get("db.backup.system.path", SettingsDefaults.BACKUP_SYSTEM_PATH).split(",");
        String backupPath = backupPaths[0];
        new File(backupPath).mkdirs();
        String bcFile = backupPath + File.separatorChar + backupFile + ".backup";

        String osName = System.getProperty("os.name").toLowerCase();

        // Builds a PostgreSQL connection URI carrying user, password, host and database name,
        // which the tools accept through --dbname.
        String dbName = "postgresql://"
                + Settings.getInstance().get("db.username", "postgres") + ":"
                + Settings.getInstance().get("db.password", "postgres") + "@"
                + Settings.getInstance().get("db.host", "localhost") + "/"
                + Settings.getInstance().get("db.name", "jupiter");

        String command = Settings.getInstance().get("db.tools.backup", "pg_dump");
        // -Fc writes the custom archive format, which pg_restore reads; -f sets the output file.
        String[] cmdarray = new String[]{command, "-Fc", "--dbname=" + dbName, "-f", bcFile};
        Toolbox.launch(cmdarray);

        for (int i = 1; i < backupPaths.length; i++) {
            String copyPath = backupPaths[i].trim();
            if (!copyPath.isEmpty()) {
                new File(copyPath).mkdirs();
                Path from = Paths.get(backupPath + File.separatorChar + backupFile + ".backup");
                Path to = Paths.get(copyPath + File.separatorChar + backupFile + ".backup");
                System.out.println("Backup: copy file " + from + " to " + to);
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.out.println("Backup done.");
    }

    public static void systemRestore(String restoreFile) throws IOException, InterruptedException {
        fixDbToolsPath();
        String bcFile = Settings.getInstance().get("db.backup.system.path", SettingsDefaults.BACKUP_SYSTEM_PATH).split(",")[0]
                + File.separatorChar + restoreFile;

        String dbName = "postgresql://"
                + Settings.getInstance().get("db.username", "postgres") + ":"
                + Settings.getInstance().get("db.password", "postgres") + "@"
                + Settings.getInstance().get("db.host", "localhost") + "/"
                + Settings.getInstance().get("db.name", "jupiter");

        String command = Settings.getInstance().get("db.tools.restore", "pg_restore");
        // -c makes pg_restore drop existing objects before recreating them from the archive.
        String[] cmdarray = new String[]{command, "-c", "--dbname=" + dbName, bcFile};
        Toolbox.launch(cmdarray);
    }

    /**
     * Checks the direct entries of root first, then descends depth-first into subfolders. It
     * returns the full path of the first match, or null when nothing matches or root cannot be
     * listed.
     */
    private static String recursiveSearch(String root, String name) {
        File path = new File(root);
        if (path.list() != null) {
            for (String s : path.list()) {
                if (s.equals(name)) {
                    return root + File.separatorChar + s;
                }
            }
            for (String s : path.list()) {
                if (new File(root + File.separatorChar + s).isDirectory()) {
                    String dir = recursiveSearch(root + File.separatorChar + s, name);
                    if (dir != null) {
                        return dir;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only on Windows: when a configured tool path is not an existing file, it searches under
     * Program Files and then Program Files (x86)\PostgreSQL on drives C to F. The first match is
     * stored in the settings.
     */
    public static void fixDbToolsPath() {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {

            boolean found;
            String path;
            String command = Settings.getInstance().get("db.tools.restore", "pg_restore");
            if (!new File(command).exists()) {
                found = false;
                // The bound 'G' stops the loop after drive F, so drives C, D, E and F are tried.
                for (char disk = 'C'; disk < 'G'; disk++) {

                    path = recursiveSearch(disk + ":\\Program Files\\PostgreSQL", "pg_restore.exe");

                    if (path != null) {
                        Settings.getInstance().put("db.tools.restore", path);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (char disk = 'C'; disk < 'G'; disk++) {

                        path = recursiveSearch(disk + ":\\Program Files (x86)\\PostgreSQL", "pg_restore.exe");

                        if (path != null) {
                            Settings.getInstance().put("db.tools.restore", path);
                            found = true;
                            break;
                        }
                    }
                }
            }

            command = Settings.getInstance().get("db.tools.backup", "pg_dump");
            if (!new File(command).exists()) {

                found = false;
                for (char disk = 'C'; disk < 'G'; disk++) {

                    path = recursiveSearch(disk + ":\\Program Files\\PostgreSQL", "pg_dump.exe");

                    if (path != null) {
                        Settings.getInstance().put("db.tools.backup", path);
                        Settings.getInstance().saveSettingsSignal();
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (char disk = 'C'; disk < 'G'; disk++) {

                        path = recursiveSearch(disk + ":\\Program Files (x86)\\PostgreSQL", "pg_dump.exe");

                        if (path != null) {
                            Settings.getInstance().put("db.tools.backup", path);
                            Settings.getInstance().saveSettingsSignal();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Progress counters shared by the backup threads. They are volatile so each thread sees the
     * others' updates, and doneCount is incremented under the DB.class lock.
     */
    private static volatile int wholeCount;
    private static volatile int doneCount;

}
