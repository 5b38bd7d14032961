/*
 * Server-side user account that loads itself from the users table, fills in default per-user
 * parameters and event filters, and writes itself back together with its parameters, role links
 * and filters. Loading goes through findByID or list: construct copies the row's columns, loads
 * roles and permissions, filters and stored parameters, then initParameters adds any missing
 * defaults and saves them when the user already exists. rawUpdate inserts or updates the row and
 * then syncs parameters, roles and filters, all keyed by the user id it has just settled. Filters
 * are applied in list order, each taking the previous one's output, and blocking filters are kept
 * after the others. getConfig and setConfig map the user onto an editable config descriptor and
 * back.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import smpo.common.enums.ConfigType;
import smpo.common.enums.UserAccess;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.RoleNotFoundException;
import smpo.common.exceptions.TariffNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IFilter;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IRole;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.UserPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.data.ObjectCondition;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Root;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

/**
 * Пользователь системы
 */
public class User extends UserPrototype implements IDBObject, IUser, IConfigurable, IFilter, Cloneable {

    /**
     * Narrow statements that each touch a single column, so ARM activity and version can be saved
     * without rewriting the whole row or its child records.
     */
    private final String UPDATE_LAST_ARM_ACTIVITY = "UPDATE users SET last_arm_activity = ? WHERE id = ? ";
    private final String UPDATE_ARM_VERSION = "UPDATE users SET arm_version = ? WHERE id = ? ";
    /**
     * Ordered filter chain: applyFilters feeds each filter the output of the one before it, so
     * order matters, and fixFilters moves blocking filters behind the others.
     */
    private List<EventFilter> filters = new ArrayList<>();
    /**
     * Resolved object for conditionID; construct and setConditionID keep the two in step through
     * GuardFactory.
     */
    private ObjectCondition condition = null;

    public User() {

    }

    /**
     * Adds a default for every expected parameter that getParam cannot find, leaving existing
     * values alone, and ensures a pass filter and a blocking filter exist; changed records whether
     * any default was added, so a user whose parameters are all present triggers no database
     * write.
     */
    public User initParameters() {
        boolean changed = false;
        try {
            //режим консоли пользователя
            getParam("console.mode");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            // Role-based defaults check role 2 first, then roles 4 or 1; a user holding both 2 and
            // 4 gets the role 2 value, and a user with none of them gets -1.
            if (roles.contains(2L)) {
                setParam("console.mode", 2);
            } else if (roles.contains(4L) || roles.contains(1L)) {
                setParam("console.mode", 0);
            } else {
                setParam("console.mode", -1);
            }
        }

        // presetID becomes the first filter's target table only when tableFilter is true;
        // otherwise it falls back to 1.
        long presetID = 1;
        boolean tableFilter = false;
        try {
            //исходная таблица фильтров
            getParam("tableFilterSrc");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            setParam("tableFilterSrc", 1L);
        }
        try {
            //целевая таблица фильтров
            presetID = (long) getParam("tableFilterDst");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            setParam("tableFilterDst", 1L);
        }
        try {
            //переключатель режима использования предустановленных фильтров
            tableFilter = (boolean) getParam("tableFilter");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            setParam("tableFilter", false);
        }
        // Example: tableFilterDst is 5 and tableFilter is false, so presetID goes back to 1 and a
        // newly created pass filter targets table 1.
        if (tableFilter == false) {
            presetID = 1;
        }

        try {
            //доступ к списку групп
            getParam("accessGroups");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            if (roles.contains(2L)) {
                setParam("accessGroups", false);
            } else if (roles.contains(4L) || roles.contains(1L)) {
                setParam("accessGroups", true);
            } else {
                setParam("accessGroups", false);
            }
        }
        try {
            //доступ к постановке на охрану
            getParam("accessArm");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            if (roles.contains(2L)) {
                setParam("accessArm", true);
            } else if (roles.contains(4L) || roles.contains(1L)) {
                setParam("accessArm", true);
            } else {
                setParam("accessArm", false);
            }

        }
        try {
            //доступ ко снятию с охраны
            getParam("accessDisarm");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            if (roles.contains(2L)) {
                setParam("accessDisarm", true);
            } else if (roles.contains(4L) || roles.contains(1L)) {
                setParam("accessDisarm", true);
            } else {
                setParam("accessDisarm", false);
            }
        }
        try {
            getParam("accessSuspend");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            if (roles.contains(2L)) {
                setParam("accessSuspend", true);
            } else if (roles.contains(4L) || roles.contains(1L)) {
                setParam("accessSuspend", true);
            } else {
                setParam("accessSuspend", false);
            }
        }
        try {
            //расширенные настройки
            getParam("allowArmSettings");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            if (roles.contains(2L)) {
                setParam("allowArmSettings", true);
            } else if (roles.contains(4L) || roles.contains(1L)) {
                setParam("allowArmSettings", true);
            } else {
                setParam("allowArmSettings", false);
            }
        }
        try {
            //настройка вебАРМ
            getParam("webArmConfig");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            setParam("webArmConfig", "");
        }
        try {
            getParam("contractNumber");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            setParam("contractNumber", "");
        }
        try {
            getParam("enableNotifications");
        } catch (ParameterNotFoundException ex) {
            changed = true;
            setParam("enableNotifications", false);
        }
        // Users built through construct already have these two filters, so this matters mainly for
        // users created with the plain constructor.
        if (filters.isEmpty()) {
            filters.add(new EventFilter()
                    .setBlockMode(false)
                    .setWatcherId(watcherID)
                    .setUserID(userID)
                    .setSourceTable(1L)
                    .setTargetTable(presetID)
            );
        }
        if (filters.size() < 2) {
            filters.add(new EventFilter()
                    .setBlockMode(true)
            );
        }
        // userID -1 marks a user not yet stored, so defaults stay in memory until rawUpdate saves
        // them; a save failure is only logged, so the method still returns this for chaining.
        if (userID != -1 && changed) {
            try {
                updateParameters();
            } catch (SQLException ex) {
                Log.log("server", "user").warn(ex, ex);
            }
        }
        return this;
    }

    /**
     * Copies the row's columns, then loads roles, filters and parameters; userID must be set first
     * because refreshRoles and the filter and parameter loaders look records up by it.
     */
    public User construct(ResultSet rs) throws SQLException {
        // UTC calendar so the timestamp columns are read as UTC rather than in the server's
        // default zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        userID = rs.getLong("id");
        watcherID = rs.getLong("id_watcher");
        conditionID = rs.getLong("id_condition");
        login = rs.getString("login");
        md5Password = rs.getString("password");
        name = rs.getString("fio");
        status = rs.getInt("status");
        email = rs.getString("email");
        armVersion = rs.getString("arm_version");
        lastArmActivity = rs.getTimestamp("last_arm_activity", cal);
        condition = GuardFactory.getInstance().getObjectCondition(conditionID);
        refreshRoles();
        updated = rs.getTimestamp("updated", cal);
        // A null updated column is replaced with the current time, so updated is never null after
        // loading.
        if (updated == null) {
            updated = AtomTime.currentTime();
        }
        // A missing or malformed nest falls back to the server's configured nest; a missing uuid
        // stays null until rawUpdate creates one.
        try {
            nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            nest = Settings.getInstance().getNest();
        }
        try {
            uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            uuid = null;
        }
        filters = EventFilter.list(this);
        if (filters.isEmpty()) {
            filters.add(new EventFilter()
                    .setBlockMode(false)
                    .setWatcherId(watcherID)
                    .setUserID(userID)
                    .setSourceTable(1L)
                    .setTargetTable(1L)
            );
        }
        if (filters.size() < 2) {
            filters.add(new EventFilter()
                    .setBlockMode(true)
            );
        }
        // Removes forced filters one per pass: each pass scans a fresh copy, removes the first
        // forced filter from the live list and restarts, until a pass finds none.
        boolean was = false;
        do {
            was = false;
            List<EventFilter> tempFilters = new ArrayList<>(filters);
            for (EventFilter f : tempFilters) {
                if (f.isForce()) {

                    filters.remove(f);
                    was = true;
                    break;
                }
            }
        } while (was);

        // Runs after the default filters are added so any blocking filter ends up behind the pass
        // filters.
        fixFilters();

        // Parameters are rebuilt from stored rows; tableFilterSrc and tableFilterDst also
        // overwrite the first filter's source and target tables, and the cast needs the stored
        // value to be a Long.
        params.clear();
        for (IParameter p : UserParameter.list(userID)) {
            if ("tableFilterSrc".equals(p.getName())) {
                filters.get(0).setSourceTable((long) p.get());
            }
            if ("tableFilterDst".equals(p.getName())) {
                filters.get(0).setTargetTable((long) p.get());
            }
            setParam(p.getName(), p.get());
        }
        return this;
    }

    /**
     * Rebuilds permissions as the union of the in-memory roles' permissions taken from the
     * GuardFactory role registry; roles the registry does not know are skipped silently.
     */
    private void loadPermissions() {
        permissions.clear();
        roles.forEach((r) -> {
            try {
                permissions.addAll(GuardFactory.getInstance().getRole(r).getPermissions());
            } catch (RoleNotFoundException ex) {
            }
        });

    }

    /**
     * Получить значение параметра пользователя
     *
     * @param key имя параметра
     * @return значение параметра
     * @throws ParameterNotFoundException исключение
     */
    public Object getParam(String key) throws ParameterNotFoundException {
        // Linear search by name that returns the first match; a missing name throws instead of
        // returning null, which is what lets initParameters detect missing defaults.
        for (IParameter p : params) {
            if (key.equals(p.getName())) {
                return p.get();
            }
        }
        throw new ParameterNotFoundException(key);
    }

    /**
     * Установить значение параметра пользователя
     *
     * @param key имя параметра
     * @param val значение параметра
     */
    public void setParam(String key, Object val) {
        // Updates the first parameter with this name in place, or removes it when val is null; the
        // return right after the removal ends the loop at once.
        for (IParameter p : params) {
            if (key.equals(p.getName())) {
                if (val == null) {
                    params.remove(p);
                } else {
                    p.set(val);
                }
                return;
            }
        }
        // A new parameter takes the current userID as parent; for an unsaved user that is -1, and
        // updateParameters sets the real id before writing.
        UserParameter p = new UserParameter(key, val);
        p.setParentID(userID);
        params.add(p);
        return;
    }

    /**
     * Добавить роль пользователю
     *
     * @param r роль
     */
    public void addRole(IRole r) {
        // Adding a role already held does nothing; otherwise permissions are recomputed, but role
        // links reach the database only through updateRoles during rawUpdate.
        if (!roles.contains(r.getId())) {
            roles.add(r.getId());
            loadPermissions();
        }
    }

    /**
     * Удалить роль у пользователя
     *
     * @param r роль
     */
    public void removeRole(IRole r) {
        if (roles.contains(r.getId())) {
            roles.remove(r.getId());
            loadPermissions();
        }
    }

    /**
     * Получить короткую структуру с информацией о пользователе
     *
     * @return короткая структура с информацией о пользователе
     * @throws RoleNotFoundException исключение
     */
    public UserShort getShort() throws RoleNotFoundException {
        // Builds the summary; an unknown role id throws RoleNotFoundException out of this method,
        // while watcher and console mode failures are handled below.
        UserShort u = new UserShort();
        u.setUserID(userID);
        u.setLogin(login);
        u.setName(name);
        u.setArmVersion(armVersion);
        u.setLastArmActivity(lastArmActivity);
        u.setOnline(isOnline());
        for (long roleId : roles) {
            u.addRole(GuardFactory.getInstance().getRole(roleId).toString());
        }
        try {
            // Watcher and console mode share one try, so when the watcher is not found the console
            // mode line is skipped and not set here.
            u.setWatcher(GuardFactory.getInstance().getWatcher(watcherID).toString());
            // The value goes through its string form, so Integer, Long or numeric strings all
            // parse; for example 2L becomes "2" and then 2.
            u.setConsoleMode(getParam("console.mode") == null ? -1 : Integer.parseInt(getParam("console.mode") + ""));
        } catch (WatcherNotFoundException ex) {
            u.setWatcher("Неопределено");
        } catch (ParameterNotFoundException ex) {
            u.setConsoleMode(-1);
        }
        return u;
    }

    /**
     * Получить пользователя по идентификатору
     *
     * @param id идентификатор
     * @return пользователь
     * @throws SQLException ошибка базы данных
     * @throws UserNotFoundException ошибка пользователь не найден
     */
    public static User findByID(Long id) throws SQLException, UserNotFoundException {
        // The result set is read inside the try-with-resources block; no matching row throws
        // UserNotFoundException.
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM users WHERE id = ?")) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // Each loaded user goes through construct and then initParameters, so missing
                // defaults may be written back during the lookup.
                return new User().construct(rs).initParameters();
            }
        }
        throw new UserNotFoundException();
    }

    /**
     * Получить список пользователей
     *
     * @return список пользователей
     * @throws SQLException ошибка базы данных
     */
    public static List<User> list() throws SQLException {
        List<User> list = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            // Skips users whose status has the tested bit set, using a PostgreSQL cast of the hex
            // literal, and returns the rest ordered by id.
            ResultSet rs = st.executeQuery("SELECT * FROM users WHERE (status & x'8000'::integer) = 0 ORDER BY id");
            while (rs.next()) {
                list.add(new User().construct(rs).initParameters());
            }
        }
        return list;
    }

    /**
     * Добавить фильтр к списку фильтров пользователя
     *
     * @param f фильтр
     * @return пользователь
     */
    public IUser addFilter(EventFilter f) {
        // Changes the in-memory chain only; updateFilters saves it during rawUpdate.
        filters.add(f);
        return this;
    }

    /**
     * Удалить фильтр из списка фильтров пользователя
     *
     * @param f фильтр
     * @return пользователь
     */
    public IUser removeFilter(EventFilter f) {
        filters.remove(f);
        return this;
    }

    /**
     * Синхронизировать параметры пользователя с БД: удалить отсутствующие у
     * пользователя и сохранить текущие
     *
     * @throws SQLException исключение
     */
    public void updateParameters() throws SQLException {
        // First deletes stored parameters whose names are no longer held in memory and copies the
        // stored id onto each matching in-memory parameter, then saves every in-memory parameter
        // under this user; both casts need UserParameter instances.
        List<IParameter> list = UserParameter.list(userID);
        for (IParameter x : list) {
            boolean found = false;
            for (IParameter p : params) {
                if (p.getName().equals(x.getName())) {
                    p.setId(x.getId());
                    found = true;
                    break;
                }
            }
            if (!found) {
                ((UserParameter) x).delete();
            }
        }
        for (IParameter p : params) {
            p.setParentID(userID);
            ((UserParameter) p).update();
        }
    }

    /**
     * Deletes stored filters whose id is absent from the in-memory list, then saves each in-memory
     * filter; a filter with id -1 before its update is new, and the link row uses the id it holds
     * after the update.
     */
    private void updateFilters() throws SQLException {
        for (EventFilter f : EventFilter.list(this)) {
            boolean found = false;
            for (EventFilter x : filters) {
                if (x.getFilterID() == f.getFilterID()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                f.delete();
            }
        }
        for (EventFilter x : filters) {
            boolean toAppend = x.getFilterID() == -1;
            x.setUserID(userID);
            x.update();
            if (toAppend == true) {
                try (Statement st = DB.connect("data").createStatement()) {
                    st.executeUpdate("INSERT INTO filters_users (id_user, id_filter) VALUES (" + userID + ", " + x.getFilterID() + ")");
                }
            }
        }
    }

    /**
     * Deletes role links that are stored but no longer held, inserts links for held roles not yet
     * stored, then recomputes permissions from the role registry.
     */
    private void updateRoles() throws SQLException {
        List<Role> ul = Role.list(userID);
        for (Role r : ul) {
            if (roles.contains(r.getId())) {
                continue;
            }

            try (Statement st = DB.connect("data").createStatement()) {
                st.executeUpdate("DELETE FROM roles_user WHERE id_user = " + userID + " AND id_role = " + r.getId());
            }
        }
        boolean found = false;
        for (long id : roles) {
            found = false;
            for (Role r : ul) {
                if (r.getId() == id) {
                    found = true;
                    break;
                }
            }
            if (found) {
                continue;
            }
            try (Statement st = DB.connect("data").createStatement()) {
                st.executeUpdate("INSERT INTO roles_user (id_role, id_user) VALUES (" + id + "," + userID + ")");
            }
        }
        loadPermissions();
    }

    /**
     * Обновить запись пользователя в БД
     *
     * @return пользователь
     * @throws SQLException исключение
     */
    @Override
    public Object update() throws SQLException {
        // Stamps the server's nest and the current time before saving; rawUpdate alone keeps
        // existing values and fills them only when nest is null.
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        return rawUpdate();
    }

    /**
     * Обновить или создать запись пользователя в БД
     *
     * @return пользователь
     * @throws SQLException исключение
     */
    @Override
    public IUser rawUpdate() throws SQLException {

        // Ensures a uuid exists before the row is written, since the statement stores
        // uuid.toString().
        if (uuid == null) {
            uuid = GuardFactory.getInstance().createUuid();
        }
        if (nest == null) {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }
        fixIdent();
        // A non-negative userID means an existing row to update; otherwise the insert returns the
        // new id, which the child syncs below need.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(
                userID >= 0
                ? "UPDATE users SET id_watcher = ?, login = ?, password = ?, fio = ?, status = ?, id_condition = ?, email = ?, arm_version = ?, last_arm_activity = ?, updated = ?, nest = ?,timezone = ?, uuid = ? WHERE id = ?"
                : "INSERT INTO users (id_watcher, login, password, fio, status, id_condition, email, arm_version, last_arm_activity, updated, nest, timezone, uuid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id"

        )) {
            // Parameters 1 to 13 are the same for both statements; only the update adds the id as
            // parameter 14.
            ps.setLong(1, watcherID);
            ps.setString(2, login);
            ps.setString(3, md5Password);
            ps.setString(4, name);
            ps.setInt(5, status);
            ps.setLong(6, conditionID);
            ps.setString(7, email);
            ps.setString(8, armVersion);
            ps.setTimestamp(9, lastArmActivity);
            ps.setTimestamp(10, updated);
            ps.setString(11, nest.toString());
            ps.setString(12, getTimeZone());
            ps.setString(13, uuid.toString());
            if (userID >= 0) {
                ps.setLong(14, userID);
                ps.executeUpdate();
            } else {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    userID = rs.getLong(1);
                }
            }
        }
        // With a known watcher, every filter is realigned to it, or a single default filter is
        // added when the list is empty.
        if (watcherID != -1) {
            if (filters.size() > 0) {
                for (EventFilter f : filters) {
                    if (f.getWatcherId() != watcherID) {
                        f.setWatcherId(watcherID);
                    }
                }
            } else {
                filters.add(
                        new EventFilter()
                                .setWatcherId(watcherID)

                );
            }

        }
        // Runs after the row is written so a newly inserted user already has its id for parameter,
        // role and filter records.
        updateParameters();
        updateRoles();
        updateFilters();

        return this;
    }

    /**
     * Удалить запись пользователя из БД
     *
     * @return идентификатор пользователя
     * @throws SQLException исключение
     */
    @Override
    public Object delete() throws SQLException {
        // Returns the deleted id; only the users row is removed by this statement.
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM users WHERE id = " + userID);
        }
        return userID;
    }

    /**
     * Применить фильтры управления доступом к объекту
     *
     * @param o объект
     * @return объект после применения фильтров
     * @throws smpo.common.exceptions.BlockedByFilterException исключение
     */
    @Override
    public Object applyFilters(Object o) throws BlockedByFilterException {
        // Before applying, each filter is stamped with this user's ids and table parameters; a
        // filter may throw BlockedByFilterException, which ends the chain.
        for (EventFilter f : filters) {
            f.setUserID(userID);
            f.setWatcherId(watcherID);
            try {
                // Both tables sit in one try, so a missing tableFilterDst leaves the source unset
                // as well, and the filter keeps its previous tables.
                f.setTargetTable((long) getParam("tableFilterDst"));
                f.setSourceTable((long) getParam("tableFilterSrc"));
            } catch (ParameterNotFoundException ex) {
            }
            o = f.apply(o, null, null);

        }

        return o;
    }

    /**
     * Same chain as the one-argument version, which passes null for both modes; here the caller's
     * engineer and manager modes reach every filter.
     */
    public Object applyFilters(Object o, Boolean engineerMode, Boolean managerMode) throws BlockedByFilterException {
        for (EventFilter f : filters) {
            f.setUserID(userID);
            f.setWatcherId(watcherID);
            try {
                f.setTargetTable((long) getParam("tableFilterDst"));
                f.setSourceTable((long) getParam("tableFilterSrc"));
            } catch (ParameterNotFoundException ex) {
            }
            o = f.apply(o, engineerMode, managerMode);

        }

        return o;
    }

    /**
     * Returns the live list, so changes made by callers change this user's chain.
     */
    public List<EventFilter> getFilters() {
        return filters;
    }

    /**
     * Flattens the config tree: PAGE entries are descended into, LABEL entries skipped, and every
     * other entry becomes a parameter named by its key, titled by its description and holding its
     * value.
     */
    private void recurseParameters(List<IParameter> list, ConfigDescriptor config) throws KeyNotFoundException {
        for (Object oo : (List) config.getValue()) {

            ConfigDescriptor o;
            // Entries may arrive as plain maps, so they are wrapped into descriptors before their
            // type is read.
            if (oo instanceof Map) {
                o = new ConfigDescriptor((Map) oo);
            } else {
                o = (ConfigDescriptor) oo;
            }
            if (o.getType() == ConfigType.PAGE) {
                recurseParameters(list, o);
                continue;
            }
            if (o.getType() != ConfigType.LABEL) {
                UserParameter p = new UserParameter();
                p.setDescription(o.getTitle());
                p.setName(o.getKey());
                p.setParentID(userID);
                p.set(o.getValue());
                list.add(p);
            }
        }
    }

    /**
     * Установить конфигурацию пользователя
     *
     * @param config конфигурация пользователя
     * @throws Exception исключение
     */
    public void setConfig(ConfigDescriptor config) throws Exception {

        // Fields are set reflectively from the descriptor first; parameters and filters are
        // rebuilt only when the user has a watcher.
        ConfigDescriptor.setConfig(config, this.getClass(), this);
        if (watcherID != -1) {
            params.clear();
            recurseParameters(params, config.get("params"));

            long srcTableID = (long) config.get("tableFilterSrc").getValue();
            long dstTableID = (long) config.get("tableFilterDst").getValue();
            Boolean tableFilter = (Boolean) config.get("tableFilter").getValue();

            // A null or false tableFilter forces the target table to 1, matching the rule in
            // initParameters.
            if (tableFilter == null || tableFilter == false) {
                dstTableID = 1L;
            }
            List<EventFilter> fs = new ArrayList<>();
            // After the reflective copy the list may hold raw maps, so each entry is turned into
            // an EventFilter.
            if (filters != null) {
                for (Object o : filters) {
                    if (o instanceof Map) {
                        fs.add(new EventFilter((Map) o));
                    } else {
                        fs.add((EventFilter) o);
                    }
                }
            }
            filters = fs;
            // An empty list gets a pass filter followed by a blocking filter, both bound to this
            // watcher and user.
            if (filters.isEmpty() && watcherID != -1) {
                filters.add(new EventFilter()
                        .setBlockMode(false)
                        .setWatcherId(watcherID)
                        .setUserID(userID)
                );
                filters.add(new EventFilter()
                        .setBlockMode(true)
                        .setWatcherId(watcherID)
                        .setUserID(userID)
                );

            }
            filters.forEach((filter) -> {
                filter.setSourceTable(srcTableID);
            });
            // dstTableID is reassigned above and so cannot be used inside a lambda; this copy can.
            Long targetTable = dstTableID;
            filters.forEach((filter) -> {
                filter.setTargetTable(targetTable);
            });
            // Table ids are stored as parameters too, so getConfig and applyFilters read back the
            // same values.
            setParam("tableFilterDst", dstTableID);
            setParam("tableFilterSrc", srcTableID);
            setKrosBlocked((Boolean) config.get("blockKrosAccess").getValue());

        }
        // A blank password keeps the existing hash; otherwise the untrimmed text is hashed and
        // replaces it.
        if (!((String) config.get("password").getValue()).trim().isEmpty()) {
            md5Password = Toolbox.getMD5((String) config.get("password").getValue());
        }

    }

    /**
     * Получить структуру конфигурации пользователя
     *
     * @return структура конфигурации пользователя
     */
    public ConfigDescriptor getConfig() {

        // Blocking filters are moved last before export; any listed exception makes the method
        // return null.
        try {
            fixFilters();
            ConfigDescriptor cd = ConfigDescriptor.getConfig("Карта пользователя", "user_" + userID, this.getClass(), this, true);
            cd.get("params").setOption("class", ConfigType.STRING, UserParameter.class.getName());
            // An unsaved user shows a plain password title instead of the descriptor's default.
            if (userID == -1) {
                cd.get("password").setTitle("Пароль");
            }
            cd.get("timezone").setValue(getTimeZone());
            cd.get("tableFilterSrc").setValue(getParam("tableFilterSrc"));
            cd.get("tableFilterDst").setValue(getParam("tableFilterDst"));
            cd.get("blockKrosAccess").setValue(isKrosBlocked());
            return cd;
        } catch (IllegalArgumentException | IllegalAccessException | IOException | KeyNotFoundException | ParameterNotFoundException ex) {
        }
        return null;
    }

    public ObjectCondition getCondition() {
        return condition;
    }

    /**
     * Keeps conditionID and the resolved condition object in step.
     */
    public IUser setConditionID(long conditionID) {
        this.conditionID = conditionID;
        condition = GuardFactory.getInstance().getObjectCondition(conditionID);
        return this;
    }

    /**
     * Takes the id from the given object, so condition must not be null.
     */
    public IUser setCondition(ObjectCondition condition) {
        this.condition = condition;
        conditionID = condition.getId();
        return this;
    }

    /**
     * Reloads roles and permissions straight from the database, unlike loadPermissions, which
     * works from the in-memory roles and the role registry.
     */
    public void refreshRoles() throws SQLException {
        roles.clear();
        permissions.clear();
        for (Role r : Role.list(userID)) {
            roles.add(r.getId());
            permissions.addAll(r.getPermissions());
        }

    }

    /**
     * True only when console.mode is 2; a missing parameter gives false, while a non-numeric value
     * throws NumberFormatException.
     */
    public boolean isEngineerConsoleMode() {
        try {
            return Integer.parseInt(getParam("console.mode") + "") == 2;
        } catch (ParameterNotFoundException ex) {
            return false;
        }
    }

    @Override
    public boolean isPermitted(long id) {

        // право 24 дополнительно зависит от тарифной опции 11 сервера и наблюдателя
        if (id == 24L && super.isPermitted(id)) {
            // Lookup failures in the watcher check leave incEnable true, so only a confirmed
            // missing tariff option denies the permission.
            boolean incEnable = true;
            if (!Root.getInstance().isTariffOptionIncluded(11)) {
                incEnable = false;
            } else {
                try {
                    IWatcher w = GuardFactory.getInstance().getWatcher(watcherID);
                    if (w.isTarificated() && !((Watcher) w).isTariffOptionIncluded(11L)) {
                        incEnable = false;
                    }
                } catch (WatcherNotFoundException ex) {
                } catch (SQLException ex) {
                } catch (TariffNotFoundException ex) {
                };
            }
            return incEnable;
        }

        return super.isPermitted(id);
    }

    @Override
    public User clone() {
        User u = new User();
        u.watcherID = this.watcherID;
        u.userID = this.userID;
        u.login = this.login;
        u.md5Password = this.md5Password;
        u.name = this.name;
        u.status = this.status;
        u.conditionID = this.conditionID;
        u.email = this.email;
        u.armVersion = this.armVersion;
        u.lastArmActivity = this.lastArmActivity;
        u.params = new CopyOnWriteArrayList();
        u.params.addAll(params);
        u.roles = new HashSet<>();
        u.roles.addAll(roles);
        u.permissions = new HashSet<>();
        u.permissions.addAll(permissions);
        u.updated = this.updated;
        u.nest = this.nest;
        u.uuid = this.uuid;
        u.filters = new ArrayList<>();
        u.filters.addAll(filters);
        u.condition = this.condition;
        return u;
    }

    /**
     * Saves only the in-memory lastArmActivity; set that field before calling.
     */
    public void updateLastArmActivity() throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(UPDATE_LAST_ARM_ACTIVITY)) {
            ps.setTimestamp(1, lastArmActivity);
            ps.setLong(2, userID);
            ps.executeUpdate();
        }
    }

    public void updateArmVersion() throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(UPDATE_ARM_VERSION)) {
            ps.setString(1, armVersion);
            ps.setLong(2, userID);
            ps.executeUpdate();
        }
    }

    /**
     * возвращает значение, если у пользователя есть доступ к постановке или
     * нет
     *
     * @return значение
     */
    public boolean haveAccessArm() {
        // Either the arm-only permission or the combined arm and disarm permission is enough.
        return isPermitted(UserAccess.AСCESS_ARM.getNumber()) ||  isPermitted(UserAccess.AСCESS_ARM_DISARM.getNumber());
  }
        

    /**
     * возвращает значение, если у пользователя есть доступ снятие или нет
     *
     * @return значение
     */
    public boolean haveAccessDisarm() {
       return isPermitted(UserAccess.AСCESS_DISARM.getNumber()) ||  isPermitted(UserAccess.AСCESS_ARM_DISARM.getNumber());
    }

    /**
     * Returns the parameter's string form through getParams, with "-1" when console.mode is
     * absent, matching getShort's fallback.
     */
    public String getArmRegime() {
        for (var param : this.getParams()) {
            if (param.getName().equals("console.mode")) {
                return param.getValue();
            }
        }
        return String.valueOf(-1);
    }

    /**
     * Scans a snapshot and moves each blocking filter that is not last in the snapshot to the end
     * of the live list, so every pass filter ends up before every blocking one; example: [B1, P,
     * B2] gives [P, B2, B1].
     */
    private void fixFilters() {
        ArrayList<EventFilter> temp = new ArrayList<EventFilter>(filters);
        for (int i = 0; i < temp.size(); i++) {
            EventFilter filter = temp.get(i);
            if (filter.isBlockMode()) {
                if (i != temp.size() - 1) {
                    filters.remove(filter);
                    filters.add(filter);
                }
            }
        }
    }
    
}
