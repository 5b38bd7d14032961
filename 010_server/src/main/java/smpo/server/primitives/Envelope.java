/*
 * Represents a single event record (an envelope) and loads, saves, deletes and searches rows of
 * the events table. Rows become objects through construct, which every reading constructor and
 * search method calls. Writes go through rawUpdate, which inserts when the id is negative and
 * updates otherwise; update first stamps the local nest and the current time. Display colors,
 * image and message are copied from conversion table 1 or from the event category at build time.
 * isActual and timeToSend consult the guard factory's devices, sections, sensors and objects to
 * decide whether an alarm-type event still matters or should be held back.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.UUID;

import smpo.common.enums.Event;
import smpo.common.enums.GuardType;
import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.EnvelopeNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IEventCategory;
import smpo.common.interfaces.IEventConvert;
import smpo.common.interfaces.IGuardObject;
import smpo.common.prototypes.EnvelopePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.eventsstat.EventsStatCounter;

/**
 * Класс огибающей.
 * Поддерживает таблицы преобразования кодов - цвета, изображение и сообщение берутся из конвертации кода,
 * а при несовпадении nativeType с категорией - из категории события.
 */
public class Envelope extends EnvelopePrototype implements IEnvelope, IDBObject, Cloneable {
    /**
     * Пустой конструктор.
     */
    public Envelope() throws SQLException {
        super();
    }

    /**
     * Конструктор из пакета.
     */
    public Envelope(byte[] packet, int offset) throws SQLException {
        super(packet, offset);
    }

    /**
     * Конструктов "медимиетра". Очень удобно в процессе конвертирования.
     * @param prototype медимиетр
     */
    public Envelope(IEnvelope prototype) throws SQLException {
        // Copies every field from the prototype, then fills in what a stored envelope must have: a
        // nest, an updated time and a uuid.
        this.flags = prototype.getFlags();
        this.code = prototype.getCode();
        this.deviceID = prototype.getDeviceID();

        this.envelopeID = prototype.getId();
        this.responsibleID = prototype.getResponsibleID();
        this.userID = prototype.getUserID();
        this.ext = prototype.getExt();

        this.info = prototype.getInfo();
        this.objectID = prototype.getObjectID();
        this.section = prototype.getSection();

        this.sensor = prototype.getSensor();
        this.time = prototype.getTime();
        this.receiveTime = prototype.getReceiveTime();
        this.userCode = prototype.getUserCode();

        this.userAlias = prototype.getUserAlias();
        this.sourceMessage = prototype.getSourceMessage();
        this.updated = prototype.getUpdated();
        this.nest = prototype.getNest();

        this.port = prototype.getPort();
        this.location = prototype.getLocation();

        // An envelope without a nest is treated as created here, so it gets the local nest and a
        // fresh update time together.
        if (this.nest == null) {
            this.nest = Settings.getInstance().getNest();
            this.updated = AtomTime.currentTime();
        }
        this.uuid = prototype.getUuid();
        // A uuid is required for saving, so one is created when the prototype has none.
        if(this.uuid == null){
            this.uuid = GuardFactory.getInstance().createUuid();
        }
        /**
         * Данные конвертации копируются по значению, а не по ссылке на конвертацию.
         */
        try {
            // Table 1 is always used here. Its message always wins. The colors and image come from
            // the conversion only when the prototype's type equals the code's native type.
            IEventConvert ec = EventConverter.getInstance().getTable(1).getConvert(code);
            this.message = ec.getMessage();
            if (prototype.getType() == ec.getNativeType()){
                this.type = ec.getNativeType();
                this.color = ec.getColor();
                this.bgColor = ec.getBgColor();
                this.image = ec.getImage();
            } else {
                // The type differs from the native type, so the prototype's type is kept and the
                // look is taken from that category. A missing category throws
                // CodeNotFoundException, which lands in the fallback below.
                IEventCategory eca = EventConverter.getInstance().getCategoryByCode(prototype.getType());
                this.type = prototype.getType();
                this.color = eca.getColor();
                this.bgColor = eca.getBgColor();
                this.image = eca.getImage();
            }
        } catch(TableNotFoundException | ConvertNotFoundException | CodeNotFoundException ex) {
            // No conversion or category was found, so the prototype's own message, type and look
            // are kept unchanged.
            this.message = prototype.getMessage();
            this.type = prototype.getType();
            this.color = prototype.getColor();
            this.bgColor = prototype.getBgColor();
            this.image = prototype.getImage();
        }
    }
    
    /**
     * Создание экземпляра класса из resultset
     * @param rs
     * @return
     * @throws SQLException 
     */
    public Envelope construct(ResultSet rs) throws SQLException{
        
        // All timestamps in this method are read as UTC through this calendar.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        this.envelopeID = rs.getLong("id");
        
        // getLong returns 0 for SQL NULL, so the column is read first and wasNull decides. A NULL
        // reference becomes -1, which rawUpdate writes back as -1 rather than NULL.
        rs.getObject("id_device");                                  // чтение нужно для проверки wasNull()
        this.deviceID = rs.wasNull() ? -1 : rs.getLong("id_device");
        
        rs.getObject("id_object");                                  // чтение нужно для проверки wasNull()
        this.objectID = rs.wasNull() ? -1 : rs.getLong("id_object");
        
        rs.getObject("id_responsible");
        this.responsibleID = rs.wasNull() ? -1 : rs.getLong("id_responsible");
        
        rs.getObject("id_user");
        this.userID = rs.wasNull() ? -1 : rs.getLong("id_user");
        
        this.code = rs.getInt("id_code");
        this.type = rs.getInt("id_category");
        this.section = rs.getInt("section_index");
        this.sensor = rs.getInt("sensor_index");
        this.ext = rs.getInt("slot_index");
        this.flags = rs.getInt("flags");

        this.receiveTime =  rs.getTimestamp("receive_time", cal);
        // A failure reading time (for example, no such column in the result) falls back to
        // receive_time.
        try{
            this.time	= rs.getTimestamp("time", cal);
        }catch(SQLException ex){
            this.time = this.receiveTime;
        }
        this.message = (rs.getString("message") == null) ? "" : rs.getString("message");
        this.info    = (rs.getString("info") == null) ? "" : rs.getString("info");
        this.userCode = rs.getInt("user_index");
        this.userAlias = (rs.getString("user_alias") == null) ? "" : rs.getString("user_alias");
        this.sourceMessage = (rs.getString("source") == null) ? "" : rs.getString("source");
        
        // Unlike the prototype constructor, the stored category is never replaced here. If the
        // lookup fails, the database message is kept and the color fields keep whatever they
        // already held.
        try {
            IEventConvert ec = EventConverter.getInstance().getTable(1).getConvert(code);
            this.message = ec.getMessage();
            if (this.type == ec.getNativeType()){
                this.color = ec.getColor();
                this.bgColor = ec.getBgColor();
                this.image = ec.getImage();
            } else {
                IEventCategory eca = EventConverter.getInstance().getCategoryByCode(this.type);
                this.color = eca.getColor();
                this.bgColor = eca.getBgColor();
                this.image = eca.getImage();
            }
        } catch(TableNotFoundException | ConvertNotFoundException | CodeNotFoundException ex) {}
        /**
         * время обновления в нашем случае всегда должно быть.
         * Если его нет - проставляем текущее время как время обновления.
         * null не пропускаем никогда.
         */
        this.updated = rs.getTimestamp("updated", cal);
        if(this.updated == null){
            this.updated = AtomTime.currentTime();
        }
        /**
         * если шлюз не читается, ставим своим шлюзом.
         */
        try {
            // UUID.fromString throws NullPointerException on a NULL column and
            // IllegalArgumentException on bad text. Both cases map to the local nest.
            this.nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            this.nest = Settings.getInstance().getNest();
        }
        try {
            // An unreadable uuid stays null here. rawUpdate generates one before the next write.
            this.uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            this.uuid = null;
        }
        
        return this;
    }
    
    /**
     * Создание экземпляра класса из БД по UUID.
     * @param uuid - UUID огибающей
     * @throws SQLException 
     */
    public Envelope(UUID uuid) throws SQLException, EnvelopeNotFoundException {
        // Looks the row up by uuid text and throws EnvelopeNotFoundException when no row matches.
        try(PreparedStatement ps = DB.connect("events").prepareStatement("SELECT * FROM events WHERE uuid = ?");){
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new EnvelopeNotFoundException("ID=" + uuid);
            this.construct(rs);           
        }
    }

    /**
     * Создание экземпляра класса из БД по ИД.
     * @param id - ИД
     * @throws SQLException 
     */
    public Envelope(long id) throws SQLException, EnvelopeNotFoundException {
        // Looks the row up by numeric id and throws EnvelopeNotFoundException when no row matches.
        try( Statement st = DB.connect("envelope").createStatement();) {
            ResultSet rs = st.executeQuery("SELECT * FROM events WHERE id = " + id);
            if(!rs.next()) throw new EnvelopeNotFoundException("ID=" + id);
            this.construct(rs);
        }
    }

    /**
     * Создание огибающей по коду из таблицы конвертации.
     * @param tableID таблица, в которой мы ищем
     * @param code код события
     */
    public Envelope(long tableID, int code) throws TableNotFoundException, ConvertNotFoundException, SQLException {
        // Starts empty, then takes code, type, message and look from the given table. An unknown
        // table falls back to table 1, and an unknown code propagates ConvertNotFoundException.
        this();
        this.updateCode(tableID, code);
    }
    

    /**
     * Сохранения огибающей в БД.
     * @return 
     */
    @Override
    public Object update() throws SQLException {
        // Claims the record for the local nest and marks it as changed now before writing. Use
        // rawUpdate to keep the values received from elsewhere.
        this.nest = Settings.getInstance().getNest();
        this.updated = AtomTime.currentTime();
        return this.rawUpdate();
    }

    /**
     * Сохранения огибающей в БД без модификации шлюза и времени обновления.
     * Использовать при использовании сторонних сервисов типа обмена с соседом и коммуникацией.
     * @return 
     */
    @Override
    public IEnvelope rawUpdate() throws SQLException {
        /**
         * Проверка UUID. нам UUID обязателен
         */
        if (this.uuid == null) {
            this.uuid = GuardFactory.getInstance().createUuid();
        }
        /**
         * шлюз проставляем при записи, если пусто.
         */
        if (this.nest == null){
            this.nest = Settings.getInstance().getNest();
            this.updated = AtomTime.currentTime();
        }
        // A non-negative envelopeID means the row exists, so it is updated by id. Otherwise a new
        // row is inserted and the database returns the generated id.
        try (PreparedStatement ps = DB.connect("insert").prepareStatement(this.envelopeID >= 0 ? 
                "UPDATE events SET "   //если ID задан - обновляем
                + "id_code = ?, slot_index = ?, section_index = ?"
                + ", sensor_index = ?, time = ?, id_category = ?"
                + ", flags = ?, message = ?, id_device = ?, id_object = ?"
                + ", id_responsible = ?, info = ?, receive_time = ?"
                + ", user_index = ?, user_alias = ?, source = ?"
                + ", id_user = ?, updated = ?, nest = ?"
                + ", uuid = ? "
                + "WHERE id = ?"
                //если ID не задан - вставляем
                :"INSERT INTO events (id_code, slot_index, section_index, sensor_index, time, id_category, flags, message, id_device, id_object,"
               + "id_responsible, info, receive_time, user_index, user_alias, source, id_user, updated, nest, uuid) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id")) {
            // Placeholders 1 to 20 follow the same column order in both statements, so this
            // binding serves either one. Only the UPDATE has a 21st placeholder, the id.
            ps.setInt(1, this.code);
            ps.setInt(2, this.ext);
            ps.setInt(3, this.section);
            ps.setInt(4, this.sensor);
            ps.setTimestamp(5, this.time);
            ps.setInt(6, this.type);
            ps.setInt(7, this.flags);
            ps.setString(8, this.message);
            ps.setLong(9, this.deviceID);
            ps.setLong(10, this.objectID);
            ps.setLong(11, this.responsibleID);
            ps.setString(12, this.info);
            ps.setTimestamp(13, this.receiveTime);
            ps.setInt(14, this.userCode);
            ps.setString(15, this.userAlias);
            ps.setString(16, this.sourceMessage);
            ps.setLong(17, this.userID);
            ps.setTimestamp(18, this.updated);
            ps.setString(19, this.nest.toString());
            ps.setString(20, this.uuid.toString());
            if (this.envelopeID >= 0) {
                ps.setLong(21, this.envelopeID);
                ps.executeUpdate();
            } else {
                // INSERT ... RETURNING yields a result set, so executeQuery is used and the new id
                // is stored in envelopeID. A second save therefore updates instead of inserting
                // again.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    this.envelopeID = rs.getLong(1);
                }
                // Statistics are counted only for inserted rows, never for updates of existing
                // ones.
                EventsStatCounter.addInfo(this);
            }
        }
        return this;
    }

    /**
     * Геттер основного ключа
     * @return 
     */
    @Override
    public long getId() {
        return this.envelopeID;
    }
    
    /**
     * Сеттер для основного ключа
     * @param id ключ
     * @return 
     */
    @Override
    public IEnvelope setId(long id) {
        this.envelopeID=id;
        return this;
    }
    
    /**
     * удаление огибающей
     * @return 
     */
    @Override
    public Object delete() throws SQLException {
        try ( Statement st = DB.connect("envelope").createStatement();) {
            st.executeUpdate("DELETE FROM events WHERE id = " + this.envelopeID);
        }
        // Returns the id that was deleted. The object keeps that id, so a later rawUpdate would
        // issue an UPDATE against a row that is gone.
        return this.envelopeID;
    }


    @Override
    public int getFlags() {
        return this.flags;
    }
    
    public void setFlags(int flags) {
        this.flags = flags;
    }
    
    @Override
    public Envelope clone() {
        // Returns null if the empty constructor fails. Fields are copied by hand; uuid, color,
        // bgColor and image are not among them.
        Envelope clone;
        try {
            clone = new Envelope();
        } catch(SQLException ex) {
            return null;
        }
        
        clone.code = this.code;
        clone.deviceID = this.deviceID;
        
        clone.envelopeID = this.envelopeID;
        clone.responsibleID = this.responsibleID;
        clone.userID = this.userID;
        clone.objectID = this.objectID;
        clone.ext = this.ext;
        clone.flags = this.flags;
        
        clone.message = this.message;
        clone.info = this.info;
        clone.receiveTime = this.receiveTime;
        clone.section = this.section;
        clone.sensor = this.sensor;
        clone.time = this.time;
        // The type goes through setType rather than a direct assignment.
        clone.setType(this.type);
        clone.userCode = this.userCode;
        clone.userAlias = this.userAlias;
        clone.sourceMessage = this.sourceMessage;
        clone.updated = this.updated;
        clone.nest = this.nest;
        clone.port = this.port;
        // location is cloned, not shared, so changing the copy's location leaves this one
        // untouched.
        clone.location = this.location.clone();
        
        return clone;
    }

    /**
     * флаг "а стоит ли?"!!!
     * Вычисляем, включена ли зона или подзона, и если не включена, а событие тревожное - не актуально.
     * @return
     */
    public boolean isActual() {
        /**
         * не тревожные события всегда актуальны.
         */
        if(this.code == Event.ALARM.getCode() || this.code == Event.ENTER.getCode()){
            // Missing devices, sections or sensors are swallowed and leave the variable null; each
            // null case below counts as actual.
            Device dev = null;
            Section section = null;
            Sensor sensor = null;
            try{
                dev = (Device) GuardFactory.getInstance().getDevice(this.deviceID);
                try{
                    section = (Section) dev.getSectionByIndex(this.section);
                }catch(SectionNotFoundException ex){}
                try{
                    sensor = (Sensor) dev.getSensorByIndex(this.sensor);
                }catch(SensorNotFoundException ex){}
            }catch(DeviceNotFoundException ex){}
            // The sensor counts as actual if it is armed. An ALARM (not ENTER) also counts if the
            // sensor is already in alarm, or if both its delay and day delay are 0.
            boolean toReturn = true;
            if(sensor != null){
                toReturn = sensor.isStatusArmed() || (this.code == Event.ALARM.getCode() && (sensor.isStatusAlarm() || (sensor.getDelay() == 0 && sensor.getDayDelay() == 0)));
            }
            // With no sensor found, toReturn is still true and returns here. The section is
            // consulted only when a sensor was found and gave false.
            if(toReturn) return toReturn;
            // The section rescues the event only when it is armed or partially armed; with no
            // section found the event stays actual.
            if(section != null){
                return section.isStatusArmed() || section.isStatusPartial();
            }
            return true;
        }else{
            return true;
        }
    }
    
    /**
     * всякие проверки, пора ли слать огибающую
     * @return 
     */
    public boolean timeToSend() throws SQLException{
        GuardObject object = null;
        Device dev = null;
        Section section = null;
        Sensor sensor = null;
        // Day is the default guard type when the object is missing, has no graph control, or its
        // watch is not found.
        GuardType type = GuardType.Day;
        try{
            object = (GuardObject) GuardFactory.getInstance().getObject(this.objectID);
            // With graph control, the object's watch decides the guard type from the object's
            // local time in its own time zone.
            if(object.isGraphControl()){
                type = GuardFactory.getInstance().getWatch(object.getWatchID()).check(this.objectID, AtomTime.localTime(TimeZone.getTimeZone(object.getTimeZone())));
            }
        }catch(ObjectNotFoundException ex){
        }catch(WatchNotFoundException ex){ Log.log("server", "guardObject " + this.objectID).warn(ex, ex); }
        
        try{
            dev = (Device) GuardFactory.getInstance().getDevice(this.deviceID);
            try{
                section = (Section) dev.getSectionByIndex(this.section);
            }catch(SectionNotFoundException ex){}
            try{
                sensor = (Sensor) dev.getSensorByIndex(this.sensor);
            }catch(SensorNotFoundException ex){}
        }catch(DeviceNotFoundException ex){}
        // Only ALARM, ENTER and ZONE_RESTORE events can be held back; every other code returns
        // true.
        if(this.code == Event.ALARM.getCode() || this.code == Event.ENTER.getCode() || this.code == Event.ZONE_RESTORE.getCode()){
            switch(type){
                case Day:
                case Night:
                case Combined:
                case None: 
                    // Holds the event while every nonzero delay that applies is still running
                    // since receiveTime. Example: delay 10000, day and night 0, Day type, received
                    // 3000 ms ago gives 3000 < 15000, so false; at 16000 ms it gives true. The
                    // plain delay gets an extra 5000 ms margin.
                    if(sensor != null && (sensor.getDelay() != 0 || sensor.getDayDelay() != 0 || sensor.getNightDelay() != 0)  &&
                            (sensor.getDelay() <= 0 || (AtomTime.currentTime().getTime() - receiveTime.getTime()) < (sensor.getDelay() + 5000L) ) &&
                            ( type == GuardType.Night || sensor.getDayDelay() <= 0 || (AtomTime.currentTime().getTime() - receiveTime.getTime()) < sensor.getDayDelay()) &&
                                ( type != GuardType.Night || sensor.getNightDelay() <= 0 || (AtomTime.currentTime().getTime() - receiveTime.getTime()) < sensor.getNightDelay() )){
                        return false;
                    }
            }
        }
        return true;
    }
    

    /**
     * Ищем ИД последней огибающей.
     * @return ИД последнего сообщения
     */
    public static long getLastId() throws SQLException {
        try ( Statement st = DB.connect("envelope").createStatement();) {
            ResultSet rs = st.executeQuery("SELECT MAX(id) FROM events");
            // MAX(id) on an empty table yields one NULL row, and getLong reads that as 0, the same
            // value as the fallback.
            if(rs.next()) return rs.getLong(1);
        }
        return 0;
    }

    
    /**
     * Функция поиска тревог для некоторого объекта.
     * @param object объект, прибор или тревога
     * @param start время от начала
     * @param stop время до конца
     * @param limit лимит выведенных тревог
     * @param startID с какого ИД стартуем. Если тут 0 или меньше - все
     * @return список тревог
     */
    public static List<IEnvelope> list(Object object, Timestamp start, Timestamp stop, int limit, long startID) throws SQLException {
        List<IEnvelope> ret = new ArrayList<>();
        /**
         * пробуем быстрый способ - берем с кэша.
         */
        if(object != null && start == null && stop == null && startID <= 0 && limit > 0 && limit <= 300){
            // A cache holding fewer than 300 events is topped up before reading, so up to limit
            // entries are returned in cache order.
            if(EventFactory.getEventsCache(object).size() < 300){
                EventFactory.getInstance().loadMoreEvents(object);
            }
            for(IEnvelope e : EventFactory.getEventsCache(object)){
                if(ret.size() < limit){
                    ret.add(e);
                }else{
                    return ret;
                }
            }
            return ret;
        }else{
            /**
             * если нам подсунули тревогу, берем время старта огибающих как время начала тревоги и окончания
             */
            if(object != null && object instanceof IAlarm){
                // An alarm sets the window itself: from its first history entry to its last, or
                // open-ended while it is still active. Any passed start or stop is overwritten.
                start = ((IAlarm)object).getHistory().get(0).getTime();
                if(((IAlarm)object).isActive()){
                    stop = null;
                }else{
                    stop = ((IAlarm)object).getHistory().get(((IAlarm)object).getHistory().size() - 1).getTime();
                }
            }
            // Only rows with the lowest flag bit set are returned, newest id first. Each optional
            // filter is added only when its value is present.
            String query = "SELECT * FROM events WHERE (flags & 1) <> 0 "
                    + (object != null && object instanceof IGuardObject ? "AND id_object = " + ((IGuardObject)object).getId() + " ": "")
                    + (object != null && object instanceof IDevice ? "AND id_device = " + ((IDevice)object).getId() + " ": "")
                    + (object != null && object instanceof IAlarm ? "AND id_object = " + ((IAlarm)object).getObjectID() + " ": "")
                    + (startID > 0 ? "AND id < " + startID + " " : "")
                    + (start != null && start.getTime() > 0 ? "AND receive_time >= ? ": "")
                    + (stop != null && stop.getTime() > 0 ? "AND receive_time < ? ": "")
                    + "ORDER BY id DESC "
                    + (limit > 0 ? "LIMIT " + limit : "");

            try (PreparedStatement ps = DB.connect("data").prepareStatement(query);) {
                // The placeholder index advances only for bounds that were added to the query.
                // Example: start given and stop null binds start at 1 and nothing at 2.
                int i = 1;
                if (start != null && start.getTime() > 0) {
                    ps.setTimestamp(i++, start);
                }
                if (stop != null && stop.getTime() > 0) {
                    ps.setTimestamp(i++, stop);
                }
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    ret.add(new Envelope().construct(rs));
                }
            }
            return ret;
        }
    }
    
    /**
     * Получение списка огибающих по ID объектов, категориям (опционально), времени.
     * @param objects список ИД объектов
     * @param include признак членства указанных объектов
     * @param start начало поиска
     * @param stop конец поиска
     * @param limit лимит выведенных огибающих
     * @param eventCategories категории искомых событий
     * @param blockedCodes исключаемые коды событий
     * @return список огибающих
     * @throws java.sql.SQLException
     */
    public static List<IEnvelope> findEventsOfObjectsWithCategoriesAndTime(Set<Long> objects, boolean include,
                                                                            Timestamp start,
                                                                            Timestamp stop,
                                                                            int limit,                                                                           
                                                                            List<Long> eventCategories,
                                                                            List<Integer> blockedCodes) throws SQLException {
        List<IEnvelope> ret = new LinkedList<>();
        StringBuilder query = new StringBuilder();

        query.append("SELECT * FROM events ")
             .append("WHERE (flags & 1) <> 0 ")
             .append("AND receive_time >= ? ")
             .append("AND receive_time < ? ");

        // Empty lists add no filter. blockedCodes, objects and eventCategories must not be null,
        // because isEmpty is called on each.
        if (!blockedCodes.isEmpty()) {
            StringJoiner codesJoiner = new StringJoiner(", ","(", ")");
            blockedCodes.forEach(code -> codesJoiner.add(code.toString()));

            query.append("AND id_code ")
                 .append("NOT IN ")
                 .append(codesJoiner.toString())
                 .append(" ");
        }
        
        if (!objects.isEmpty()) {
            StringJoiner objectIDsJoiner = new StringJoiner(", ", "(", ")");
            objects.forEach(id -> objectIDsJoiner.add(id.toString()));

            // Example: objects {5, 7} with include false adds "AND id_object NOT IN (5, 7)", which
            // excludes those objects instead of selecting them.
            query.append("AND id_object ")
                 .append(include ? "IN " : "NOT IN ")
                 .append(objectIDsJoiner.toString())
                 .append(" ");
        }

        if (!eventCategories.isEmpty()) {
            StringJoiner categoriesJoiner = new StringJoiner(", ", "(", ")");
            eventCategories.forEach(id -> categoriesJoiner.add(id.toString()));
            query.append("AND id_category ")
                 .append("IN ")
                 .append(categoriesJoiner.toString())
                 .append(" ");
        }

        // Sorted by receive_time, not by id as in list and fastList.
        query.append("ORDER BY receive_time DESC ");
        if (limit > 0) query.append("LIMIT ").append(limit);

        try (PreparedStatement st = DB.connect("data").prepareStatement(query.toString())) {
            // Both bounds are always bound, since the two receive_time conditions are always part
            // of the query.
            st.setTimestamp(1, start);
            st.setTimestamp(2, stop);

            ResultSet rs = st.executeQuery();
            while (rs.next()) ret.add(new Envelope().construct(rs));
        }

        return ret;
    }
    
    /**
     * Функция поиска тревог для нескольких объектов. Ищем в events, кэш не используем.
     * @param objects массив ИД объектов, по которым выбираем
     * @param start время от начала
     * @param stop время до конца
     * @param limit лимит выведенных тревог
     * @param startID с какого ИД стартуем
     * @return массив тревог
     */
    public static List<IEnvelope> fastList(List<Long> objects, Timestamp start, Timestamp stop, int limit, long startID) throws SQLException {
        List<IEnvelope> ret = new ArrayList<>();
            /**
             * строим запрос
             */
            String query = "SELECT * FROM events WHERE (flags & 1) <> 0 "
                    + (startID > 0 ? "AND id < " + startID + " " : "")
                    + (start != null && start.getTime() > 0 ? "AND receive_time >= ? ": "")
                    + (stop != null && stop.getTime() > 0 ? "AND receive_time < ? ": "")
                    + "AND (";
                    // Each id adds "id_object = N OR ", and the trailing four characters " OR "
                    // are cut next. Example: [3, 4] gives "AND (id_object = 3 OR id_object = 4)
                    // ORDER BY id DESC".
                    for(Long objectID: objects){
                        query += "id_object = " + objectID + " OR ";
                    }
                    query = query.substring(0,query.length() - 4) + ") ORDER BY id DESC "
                    + (limit > 0 ? "LIMIT " + limit : "");
            try(PreparedStatement ps = DB.connect("data").prepareStatement(query);){
                
                int i = 1;
                if(start != null &&  start.getTime() > 0){
                    ps.setTimestamp(i++, start);
                }
                if(stop != null &&  stop.getTime() > 0){
                    ps.setTimestamp(i++, stop);
                }
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    ret.add(new Envelope().construct(rs));
                }
            }
        
        return ret;
    }
    
    /**
     * Вывод огибающей в строку.
     * @return выведение в текстовом виде огибающей.
     */
    @Override
    public String toString() {
        String str = "";
        String category = "-:";
        String event = "-,";
        try {
            // The dashes stay when a lookup fails. If only the event code is unknown, the category
            // text is already filled in.
            category = EventConverter.getInstance().getCategoryByCode(this.type).getDescription() + "(" + this.type + "):";
            event = EventConverter.getInstance().getEventCode(this.code).getDescription() + "(" + this.code + "),";
        } catch(CodeNotFoundException ex) {}
        // An empty message is left out, and an empty info prints "-,". time must be non-null for
        // the formatter.
        str += this.getKey() + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(this.time) + " " +
                category +
                event +
        ((this.message.isEmpty())? "" : " [" + this.message + "]") +
        ((this.info.isEmpty())? "-," : "," + this.info);
        return str;
    }

    /**
     * Sets the code, type, message and look all from one conversion entry, unlike the
     * constructors, which may take the look from a category.
     */
    public void updateCode(long tableID, int code) throws TableNotFoundException, ConvertNotFoundException{
        try{
            // Probing the table first lets an unknown tableID fall back to table 1. An unknown
            // code in the chosen table still throws.
            EventConverter.getInstance().getTable(tableID);
        }catch(TableNotFoundException ex){
            tableID = 1;
        }
        IEventConvert ec = EventConverter.getInstance().getTable(tableID).getConvert(code);
        this.code = code;
        this.setType(ec.getNativeType());
        this.message = ec.getMessage();
        this.color = ec.getColor();
        this.bgColor = ec.getBgColor();
        this.image = ec.getImage();
    }
    
    /**
     * Changes only color, bgColor and image, not the type. An unknown category leaves all three as
     * they were.
     */
    public void updateColorsByType(int type){
        try {
            IEventCategory eca = EventConverter.getInstance().getCategoryByCode(type);
            this.color = eca.getColor();
            this.bgColor = eca.getBgColor();
            this.image = eca.getImage();
        } catch (CodeNotFoundException ex) {}
    }
    
    /**
     * Same table fallback as updateCode. The looked-up value is also stored in the field before it
     * is returned; getBgColor and getImage do the same.
     */
    public String getColor(long tableID) throws TableNotFoundException, ConvertNotFoundException {
        try{
            EventConverter.getInstance().getTable(tableID);
        }catch(TableNotFoundException ex){
            tableID = 1;
        }
        IEventConvert ec = EventConverter.getInstance().getTable(tableID).getConvert(code);
        this.color = ec.getColor();
        return this.color;
    }
    
    public String getBgColor(long tableID) throws TableNotFoundException, ConvertNotFoundException {
        try{
            EventConverter.getInstance().getTable(tableID);
        }catch(TableNotFoundException ex){
            tableID = 1;
        }
        IEventConvert ec = EventConverter.getInstance().getTable(tableID).getConvert(code);
        this.bgColor = ec.getBgColor();
        return this.bgColor;
    }
    
    public String getImage(long tableID) throws TableNotFoundException, ConvertNotFoundException {
        try{
            EventConverter.getInstance().getTable(tableID);
        }catch(TableNotFoundException ex){
            tableID = 1;
        }
        IEventConvert ec = EventConverter.getInstance().getTable(tableID).getConvert(code);
        this.image = ec.getImage();
        return this.image;
    }
    
    /**
     * функция получения последней записи, пришедшей от определенного шлюза
     * @param remoteNest
     * @return 
     */
    public static IEnvelope getLastReceivedRecord(UUID remoteNest) throws SQLException, EnvelopeNotFoundException{
        IEnvelope ret = null;
        // The newest row from that nest by update time. Throws EnvelopeNotFoundException when the
        // nest has no rows.
        try(PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM events WHERE nest = ? ORDER BY updated DESC LIMIT 1")){
            ps.setString(1, remoteNest.toString());
            ResultSet rs = ps.executeQuery();
            if(!rs.next()) throw new EnvelopeNotFoundException();
            ret = new Envelope().construct(rs);
        }
        return ret;
    }
    
    /**
     * функция получения последней записи, полученной от пульта
     * @param watcherID
     * @return 
     */
    public static IEnvelope getLastReceivedRecord(long watcherID) throws SQLException, EnvelopeNotFoundException{
        // limit is the mirror-depth setting multiplied by a fixed constant, and step is another
        // fixed constant. A depth of 0 makes limit 0, which means an unbounded search below.
        long limit = 0x5265C00L * Settings.getInstance().<Long>get("server.mirror.depth", SettingsDefaults.SERVER_MIRROR_DEPTH);
        long step = 0x36EE80L;
        Timestamp end;
        // When limit exceeds one step, the search walks back from now in windows one step wide.
        // Each window is filtered by watcher, so a match in recent windows ends the scan early.
        if(limit > step){
            end = AtomTime.currentTime();
            // i counts the covered span and end moves back one step per window. If limit equals
            // three steps, exactly three windows are scanned.
            for(long i = step; i <= limit; end = new Timestamp(end.getTime() - step)){
                Timestamp start = new Timestamp(end.getTime() - step);
                for(IEnvelope e : Envelope.list(null, start, end, 0, 0))
                    try{
                        if(e.getWatcher().getId() == watcherID)
                            return e;
                    }catch(WatcherNotFoundException watcherNotFoundException){}

                i += step;
            }
            
        }else{
            // A limit of at most one step is searched in a single query: from the epoch when limit
            // is 0, otherwise from now minus limit, with no upper bound.
            Timestamp start = limit == 0L ? new Timestamp(0L) : new Timestamp(AtomTime.currentTime().getTime() - limit);
            for(IEnvelope e : Envelope.list(null, start, null, 0, 0))
                try{
                    if(e.getWatcher().getId() == watcherID)
                        return e;
                }catch(WatcherNotFoundException watcherNotFoundException) {
                }
        }
        // No envelope in the searched span belonged to this watcher; envelopes whose watcher
        // lookup fails are skipped.
        throw new EnvelopeNotFoundException();
    }
}
