/*
 * Holds one translation entry of an event table: the foreign code and qualifier, the native code
 * and category they map to, and the message, colours, image and flags. An entry is loaded from
 * event_layers by id, written back by update (an UPDATE if the row exists, otherwise an INSERT
 * that assigns convertID) and removed by delete. For a non-base table (presetID other than 1),
 * applyConvert and setConfig compare the entry with table 1's entry for the same native code. They
 * store it when it differs and delete the override when it matches. The tables come from
 * EventConverter and EventTable.
 */
package smpo.server.data.convert;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TimeZone;

import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IEventConvert;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.EventConvertPrototype;
import smpo.server.toolbox.DB;

public class EventConvert extends EventConvertPrototype implements IConfigurable, IDBObject {

    public EventConvert() {
    }

    public EventConvert(byte[] packet, int offset) {
        super(packet, offset);
    }

    public EventConvert(byte[] packet, int offset, TimeZone tz) {
        super(packet, offset, tz);
    }

    public EventConvert(IEventConvert e) {
        actualize(e);
    }

    /**
     * Maps event_layers columns and the joined category name tn onto fields; blocked comes from
     * bit 0 of flags, so flags 3 gives true and flags 2 gives false.
     */
    private EventConvert construct(ResultSet rs) throws SQLException {
        this.flags = rs.getInt("flags");
        this.blocked = (flags & 1) != 0;
        this.comment = rs.getString("description");
        this.foreignCode = rs.getInt("cid_code");
        this.foreignQualifier = rs.getString("cid_qualifier");
        this.nativeCode = rs.getInt("id_code");
        this.nativeType = rs.getInt("id_category");
        this.message = rs.getString("message");
        this.nativeTypeName = rs.getString("tn");
        this.color = rs.getString("color");
        this.bgColor = rs.getString("bgcolor");
        this.image = rs.getString("image");
        return this;
    }

    /**
     * Reads the row for convertID, or for baseID when convertID is -1. For example, with convertID
     * -1 and baseID 17 it reads row 17 while convertID stays -1, so a later update finds no row
     * with id -1 and inserts one. If no row matches, it throws ConvertNotFoundException.
     */
    public EventConvert(long presetID, long convertID, long baseID) throws SQLException, ConvertNotFoundException {

        this.convertID = convertID;
        this.baseID = baseID;
        this.presetID = presetID;
        long id = (convertID == -1) ? baseID : convertID;
        try (Statement st = DB.connect("data").createStatement()) {
            // Because of the LEFT JOIN, an entry whose category row is missing still loads, with
            // tn null.
            var rs = st.executeQuery("SELECT event_layers.*, event_categories.description AS tn FROM event_layers LEFT JOIN event_categories ON "
                    + "event_categories.id = event_layers.id_category WHERE event_layers.id = " + id);
            if (rs.next()) {
                construct(rs);
            } else {
                throw new ConvertNotFoundException();
            }
        }
    }

    /**
     * Works as an upsert keyed on convertID and returns the row id. After the INSERT it returns
     * the id from RETURNING; if that returns no row, convertID keeps its previous value.
     */
    @Override
    public Object update() throws SQLException {
        // проверим, есть ли уже такая запись
        try (PreparedStatement ps = DB.connect("data").
                prepareStatement("SELECT id FROM event_layers WHERE id = ?")) {
            ps.setLong(1, convertID);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {

                // обновляем
                try (PreparedStatement psu = DB.connect("data").
                        prepareStatement("UPDATE event_layers SET "
                                + "id_table = ?, flags = ?, description = ?, "
                                + "cid_code = ?, cid_qualifier = ?, "
                                + "id_code = ?, id_category = ?, "
                                + "message = ?, color = ?, "
                                + "bgcolor = ?, image = ? "
                                + "WHERE id = ?")) {
                    // id_table receives presetID, which ties the row to its translation table.
                    psu.setLong(1, presetID);
                    psu.setInt(2, flags);
                    psu.setString(3, comment);
                    psu.setInt(4, foreignCode);
                    psu.setString(5, foreignQualifier);
                    psu.setInt(6, nativeCode);
                    psu.setInt(7, nativeType);
                    psu.setString(8, message);
                    psu.setString(9, color);
                    psu.setString(10, bgColor);
                    psu.setString(11, image);
                    psu.setLong(12, convertID);
                    psu.executeUpdate();
                }
            } else {

                // вставляем запись
                try (PreparedStatement psu = DB.connect("data").
                        prepareStatement("INSERT INTO event_layers "
                                + "(id_table, flags, description, "
                                + "cid_code, cid_qualifier, "
                                + "id_code, id_category, "
                                + "message, color, bgcolor, image"
                                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?) RETURNING id")) {
                    psu.setLong(1, presetID);
                    psu.setInt(2, flags);
                    psu.setString(3, comment);
                    psu.setInt(4, foreignCode);
                    psu.setString(5, foreignQualifier);
                    psu.setInt(6, nativeCode);
                    psu.setInt(7, nativeType);
                    psu.setString(8, message);
                    psu.setString(9, color);
                    psu.setString(10, bgColor);
                    psu.setString(11, image);
                    rs = psu.executeQuery();
                    if (rs.next()) {
                        // Storing the generated id makes the next update on this object an UPDATE
                        // instead of a second insert.
                        convertID = rs.getLong("id");
                    }
                }
            }
        }
        return convertID;
    }

    /**
     * Any reflection or IO failure while building the descriptor is swallowed and yields null, so
     * callers must handle a null result.
     */
    public ConfigDescriptor getConfig() {
        try {
            return ConfigDescriptor.getConfig(
                    toString(),
                    "convert",
                    getClass(),
                    this,
                    true);
        } catch (IllegalArgumentException
                | IOException
                | IllegalAccessException ex) {
        }
        return null;
    }

    /**
     * Подготовить запись трансляции для обновления таблицы трансляции
     *
     * @throws java.sql.SQLException
     * @throws TableNotFoundException
     */
    public void applyConvert()
            throws SQLException, TableNotFoundException {

        // определим, отличается ли данная запись от записи базовой таблицы
        if (presetID != 1) {
            // получаем запись базовой таблицы
            IEventConvert base = null;
            // Any failure looking up table 1 or its entry for nativeCode leaves base null;
            // equals(null) is false, so the entry is then stored.
            try {
                base = EventConverter.getInstance().
                        getTable(1).
                        getConvert(nativeCode);
            } catch (Exception ex) {
            }

            // equals ignores comment, ids and flag bits other than blocked, so an entry that
            // differs from the base only in comment counts as equal and its override is deleted.
            if (!this.equals(base)) {
                update();
            } else {
                ((EventTable) EventConverter.getInstance()
                        .getTable(presetID))
                        .deleteConvert(nativeCode);
            }
        } else {
            // Table 1 is the base table and is always written.
            update();
        }
    }

    /**
     * Parses the descriptor into a fresh EventConvert c. For a non-base table whose entry differs
     * from c, it either stores c over this entry (when c differs from the base) or drops the
     * override, then reloads that table. If presetID is 1 or c equals this entry, it does nothing.
     */
    public void setConfig(ConfigDescriptor config) throws Exception {

        var c = new EventConvert();
        ConfigDescriptor.setConfig(config, c.getClass(), c);
        c.setBlocked(c.isBlocked());

        if (presetID != 1 && !this.equals(c)) {

            // получаем запись базовой таблицы
            IEventConvert base = null;
            try {
                base = EventConverter.getInstance()
                        .getTable(1).getConvert(nativeCode);
            } catch (Exception ex) {
                base = null;
            }
            if (!c.equals(base)) {
                // actualize copies c's values, including presetID, baseID and flags, into this
                // object but keeps convertID, so update targets this entry's row.
                actualize(c);
                update();
            } else {
                ((EventTable) EventConverter.getInstance()
                        .getTable(presetID))
                        .deleteConvert(nativeCode);
            }
            ((EventTable) EventConverter.getInstance().
                    getTable(presetID)).
                    reload();
        }
    }

    /**
     * Compares only nativeType, nativeCode, foreignCode, foreignQualifier, blocked, message,
     * color, bgColor and image. Any non-null argument is cast to EventConvert, so another type
     * throws ClassCastException. A null String field in the argument throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        EventConvert c = (EventConvert) o;
        return c.nativeType == this.nativeType
                && c.nativeCode == this.nativeCode
                && c.foreignCode == this.foreignCode
                && c.foreignQualifier.equals(this.foreignQualifier)
                && c.blocked == this.blocked
                && c.message.equals(this.message)
                && c.color.equals(this.color)
                && c.bgColor.equals(this.bgColor)
                && c.image.equals(this.image);
    }

    /**
     * Copies every field except convertID and nativeTypeName; reading flags casts c to
     * EventConvertPrototype, so other IEventConvert implementations throw ClassCastException.
     */
    public void actualize(IEventConvert c) {
        this.nativeType = c.getNativeType();
        this.nativeCode = c.getNativeCode();
        this.foreignCode = c.getForeignCode();
        this.foreignQualifier = c.getForeignQualifier();
        this.blocked = c.isBlocked();
        this.baseID = c.getBaseID();
        this.comment = c.getComment();
        this.presetID = c.getPresetID();
        this.message = c.getMessage();
        this.color = c.getColor();
        this.bgColor = c.getBgColor();
        this.image = c.getImage();
        this.flags = ((EventConvertPrototype) c).getFlags();
    }

    /**
     * The copy omits convertID and nativeTypeName, leaving whatever the no-argument constructor
     * sets.
     */
    @Override
    public EventConvert clone() {

        var cc = new EventConvert();
        cc.nativeType = this.nativeType;
        cc.nativeCode = this.nativeCode;
        cc.foreignCode = this.foreignCode;
        cc.foreignQualifier = this.foreignQualifier;
        cc.blocked = this.blocked;
        cc.baseID = this.baseID;
        cc.comment = this.comment;
        cc.presetID = this.presetID;
        cc.message = this.message;
        cc.flags = this.flags;
        cc.color = this.color;
        cc.bgColor = this.bgColor;
        cc.image = this.image;
        return cc;
    }

    /**
     * Deletes by convertID and returns that id; a missing row raises no error, since executeUpdate
     * just affects zero rows.
     */
    @Override
    public Object delete() throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM event_layers WHERE id = " + convertID);
        }
        return convertID;
    }

}
