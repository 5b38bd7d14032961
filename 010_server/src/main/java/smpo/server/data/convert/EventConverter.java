/*
 * Singleton that holds the event codes, the categories and every translation table listed in
 * event_tables, and routes conversions through them. init must run before lookups, because it
 * rebuilds the code map and tables from the database. fromEnvelope, fromAcid and passThrow resolve
 * a table by id and fall back to table 1 when the id is unknown. passThrow first checks table 1
 * for a block and the native code, then applies the chosen table's message and display settings to
 * the envelope.
 */
package smpo.server.data.convert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IContactIdRec;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IEventCategory;
import smpo.common.interfaces.IEventCode;
import smpo.common.interfaces.IEventConvert;
import smpo.common.interfaces.IEventTable;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.Tz;
import smpo.common.prototypes.EventConverterAbstract;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.toolbox.DB;

public class EventConverter extends EventConverterAbstract {

    /**
     * Creates the shared instance on the first call; the instance field lives in the abstract
     * base.
     */
    public static EventConverter getInstance() {
        if (instance == null) {
            instance = new EventConverter();
        }
        return (EventConverter) instance;
    }

    /**
     * Clears and refills codeList and tables, but categoryList is only added to, so a category
     * removed from the database keeps the entry from an earlier init.
     */
    public void init() throws SQLException {
        codeList.clear();
        for (var c : EventCode.list()) {
            codeList.put(c.getId(), c);
        }
        for (var c : EventCategory.list()) {
            categoryList.put(c.getId(), c);
        }
        tables.clear();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT id FROM event_tables ORDER BY id");
            while (rs.next()) {
                try {
                    // A table that throws TableNotFoundException is logged and skipped, so the
                    // remaining tables still load.
                    var ct = new EventTable(rs.getLong("id"));
                    addTable(ct);
                } catch (TableNotFoundException ex) {
                    Log.log("server", "tables").warn(ex, ex);
                }
            }
        }
    }

    /**
     * Probes presetID only to swap in table 1 when it is unknown. Any listed conversion failure is
     * logged and returns null rather than propagating.
     */
    public IContactIdRec fromEnvelope(long presetID, IEnvelope e) {
        try {
            getTable(presetID);
        } catch (TableNotFoundException ex) {
            Log.log("event-conv", "custom table not found = " + presetID).error(ex, ex);
            presetID = 1;
        }

        try {
            return ((EventTable) getTable(presetID)).fromEnvelope(e);
        } catch (SQLException
                | BlockedByFilterException
                | ChannelNotFoundException
                | DeviceNotFoundException
                | LicenseErrorException
                | ReceiverNotFoundException
                | TableNotFoundException
                | WatcherNotFoundException ex) {
            Log.log("event-conv", "fromEnvelope").warn("presetID=" + presetID + ", " + e);
            Log.log("event-conv", "fromEnvelope").warn(ex, ex);
        }
        return null;
    }

    /**
     * Unlike fromEnvelope, falls back to table 1 without logging. SQLException propagates, while a
     * block or a missing table is logged and gives null.
     */
    public IEnvelope fromAcid(long presetID, ContactIdRec r)
            throws SQLException {

        try {
            getTable(presetID);
        } catch (TableNotFoundException ex) {
            presetID = 1;
        }

        try {
            return ((EventTable) getTable(presetID)).fromAcid(r);
        } catch (TableNotFoundException ex) {
            Log.log("event-conv", "fromAcid").warn(ex, ex);
            Log.log("event-conv", "fromAcid").warn("presetID=" + presetID + ", " + r);
        } catch (BlockedByFilterException ex) {
            Log.log("event-conv", "fromAcid").warn(ex, ex);
            Log.log("event-conv", "fromAcid").warn("presetID=" + presetID + ", " + r);
        }
        return null;
    }

    /**
     * Добавляем таблицу трансляции кодов событий.
     *
     * @param t хранилище с таблицей трансляции
     */
    public void addTable(IEventTable t) {
        tables.put(t.getId(), t);
    }

    /**
     * Удаляем таблицу трансляции кодов событий.
     *
     * @param t хранилище с таблицей трансляции
     */
    public void removeTable(IEventTable t) {
        // Removes by id, so any table object with the same id removes the stored one.
        tables.remove((Long) t.getId());
    }

    /**
     * Returns a sorted copy, so the tables must be mutually comparable; changing the list does not
     * change tables.
     */
    public List<IEventTable> getTableList() {
        List<IEventTable> list = new ArrayList<>(tables.values());
        Collections.sort(list);
        return list;
    }

    /**
     * Reads the conversion template JSON from templates under the working directory. A missing
     * file throws FileNotFoundException, and the reader is closed in finally even when parsing
     * fails.
     */
    public static ConfigDescriptor getConversionCodeConfig()
            throws FileNotFoundException {

        String cfn = Toolbox.getWorkingDir()
                + File.separatorChar
                + "templates"
                + File.separatorChar
                + "smpo.server.data.convert.EventConvertBase.json";
        var reader = new FileReader(cfn);
        try {
            return Toolbox.parseJsonPacket(
                    Tz.getDefaultID(),
                    reader,
                    ConfigDescriptor.class);
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                Log.log("event-conv", "getConversionCodeConfig").warn(ex, ex);
            }
        }
    }

    /**
     * Modifies the given envelope in place and returns it.
     */
    public IEnvelope passThrow(long tableID, IEnvelope data)
            throws BlockedByFilterException, TableNotFoundException {

        try {

            // Table 1 resolves the envelope to an entry; a block there stops the event whatever
            // tableID is.
            IEventConvert ec = getTable(1).getConvert(data);
            if (ec.isBlocked()) {
                throw new BlockedByFilterException("Блокировка по таблице 1: "
                        + data.toString());
            }
            try {
                getTable(tableID);
            } catch (TableNotFoundException ex) {
                tableID = 1;
            }
            // The target table is searched by the native code found in table 1, so table 1 decides
            // which entry of tableID supplies message and display settings.
            IEventConvert cc = getTable(tableID).getConvert(ec.getNativeCode());
            if (cc.isBlocked()) {
                throw new BlockedByFilterException("Блокировка по таблице " + tableID + ": " + data.toString());
            }
            data.setMessage(cc.getMessage());
            // Colours and image come from the entry only when the envelope's type equals the
            // entry's native type. Otherwise they come from the category of the envelope's type,
            // and a missing category's CodeNotFoundException is also turned into
            // BlockedByFilterException.
            if (data.getType() == cc.getNativeType()) {
                data.setColor(cc.getColor());
                data.setBgColor(cc.getBgColor());
                data.setImage(cc.getImage());
            } else {
                IEventCategory eca = getInstance().getCategoryByCode(data.getType());
                data.setColor(eca.getColor());
                data.setBgColor(eca.getBgColor());
                data.setImage(eca.getImage());
            }

            return data;
        } catch (ConvertNotFoundException
                | CodeNotFoundException ex) {
            // Missing entries and missing codes both surface as a block, so callers handle one
            // exception type.
            throw new BlockedByFilterException("Код сообщения не найден в исходной таблице: " + data.toString());
        }
    }

    /**
     * Возвращает список кодов событий.
     *
     * @return the codes
     */
    public Map<Long, IEventCode> getCodeList() {
        // Returns the live map, so callers see changes made by init.
        return codeList;
    }

    public Map<Long, IEventCategory> getCategoryList() {
        return categoryList;
    }

    /**
     * Throws CodeNotFoundException with the code as its message when the id is absent.
     */
    public IEventCode getEventCode(long code) throws CodeNotFoundException {
        if (codeList.containsKey(code)) {
            return codeList.get(code);
        }
        throw new CodeNotFoundException(code + "");
    }

    public IEventCategory getCategoryByCode(final long code) throws CodeNotFoundException {
        if (categoryList.containsKey(code)) {
            return categoryList.get(code);
        }
        throw new CodeNotFoundException(code + "");
    }

    /**
     * autoCreate is ignored; the call delegates to the two-argument form.
     */
    public IContactIdRec fromEnvelope(long presetID,
            boolean autoCreate,
            IEnvelope envelope) {
        return fromEnvelope(presetID, envelope);
    }

}
