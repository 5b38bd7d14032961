package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smpo.common.enums.ConfigType;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.interfaces.IChannelParameter;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IParameter;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.ParameterPrototype;
import smpo.server.toolbox.DB;

/**
 * Параметр канала
 *
 */
public class ChannelParameter extends ParameterPrototype implements IDBObject,
        Comparable,
        IConfigurable,
        IChannelParameter {

    /**
     * Конструктор, задает пустой параметр
     */
    public ChannelParameter() { }

    /**
     * Конструктор: строит параметр из данных параметра parameter
     *
     * @param parameter параметр который нужно скопировать
     */
    public ChannelParameter(IParameter parameter) {
        super(parameter);
    }

    /**
     * Конструктор. Создает параметр и сразу заполняет его из бинарных данных
     *
     * @param packet
     * @param offset
     */
    public ChannelParameter(byte[] packet, int offset) {
        super(packet, offset);
    }

    /**
     * Конструктор. Строит параметр из пары имя-значение
     *
     * @param e
     */
    public ChannelParameter(Map.Entry e) {
        // The entry key must be a String, or the cast throws ClassCastException.
        super((String) e.getKey(), e.getValue());
    }

    /**
     * Конструктор, задает значение параметра key, и его значение val в виде
     * объекта
     *
     * @param key
     * @param val
     */
    public ChannelParameter(String key, Object val) {
        super(key, val);
    }

    /**
     * The value is always read as a string, and the type column holds its one-letter code.
     */
    private ChannelParameter construct(ResultSet rs) throws SQLException {
        setId(rs.getLong("id"));
        setParentID(rs.getLong("channel_id"));
        setName(rs.getString("name"));
        setDescription(rs.getString("description"));
        setType(rs.getString("type"));
        setValue(rs.getString("value"));
        return this;
    }

    /**
     * Конструктор. По переданному значению id параметра, создает объект параметра.
     *
     * @param id - id параметра
     * @throws ParameterNotFoundException
     * @throws SQLException если запрос упал
     */
    public ChannelParameter(long id) throws ParameterNotFoundException, SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            // Channel parameters are stored in the device_channels table.
            ResultSet rs = st.executeQuery("SELECT * FROM device_channels WHERE id = " + id);
            if (!rs.next()) {
                throw new ParameterNotFoundException();
            }
            construct(rs);
        }
    }

    /**
     * Возвращает список параметров, относящихся к заданному каналу.
     *
     * @param channelID id канала, с которым связаны параметры
     * @return список параметров канала
     * @throws SQLException - если запрос на выполнение списка не удался
     */
    public static List<IParameter> list(long channelID) throws SQLException {
        List<IParameter> ret = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM device_channels WHERE channel_id = " + channelID + " ORDER BY id");
            while (rs.next()) {
                ret.add(new ChannelParameter().construct(rs));
            }
        }
        return ret;
    }

    /**
     * Обновляет параметр в базе устройств
     *
     * @return id обновленного параметра
     * @throws SQLException
     */
    @Override
    public Object update() throws SQLException {
        // A negative id means the parameter is not stored yet, so it is inserted and the
        // database's RETURNING id is written back into id. Otherwise the row with this id is
        // updated, including a move to another channel through parentID.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(
                id >= 0
                ?
                "UPDATE device_channels SET channel_id = ?, name = ?, "
                        + "type = ?, value = ?, description = ? WHERE id = ?"
                :
                "INSERT INTO device_channels (channel_id, name, type, "
                        + "value, description) VALUES (?,?,?,?,?) RETURNING id"
        )) {
            // parentID must already hold the owning channel's id. Channel.updateParameters sets it
            // just before calling this.
            ps.setLong(1, parentID);
            ps.setString(2, name);
            ps.setString(3, type);
            ps.setString(4, value);
            ps.setString(5, description);
            if (id >= 0) {
                ps.setLong(6, id);
                ps.executeUpdate();
            } else {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    id = rs.getLong(1);
                }
            }
        }
        return id;
    }

    /**
     * Удаляет параметр из базы данных об устройствах.
     *
     * @return id удаленного параметра
     * @throws SQLException
     */
    @Override
    public Object delete() throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM device_channels WHERE id = " + id);
        }
        return id;
    }

    /**
     * Строковое представление параметра в виде "имя: значение"
     *
     * @return
     */
    @Override
    public String toString() {
        return name + ": " + value;
    }

    /**
     * Возвращает 100 если o объект не ChannelParameter иначе результат сравнения
     * строк имен параметров
     * @param o
     * @return
     */
    @Override
    public int compareTo(Object o) {
        // Only ChannelParameter objects are ordered, by name. Any other object, including null,
        // gives 100.
        if ((o != null) && (o instanceof ChannelParameter)) {
            return name.compareTo(((ChannelParameter) o).getName());
        }
        return 100;
    }

    /**
     * Параметры равны, если совпадают их имена
     * @param o
     * @return
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses the name alone and accepts any IParameter. Parameters with the same name
        // under different channels or with different values are equal.
        return ((o != null) && (o instanceof IParameter)
                &&
                ((name.equals(((IParameter) o).getName()))));
    }

    @Override
    public ConfigDescriptor getConfig () {
        ConfigDescriptor c = new ConfigDescriptor();
        c.setValue(get());
        c.setKey(name);
        c.setTitle(description);
        // Each one-letter type code selects the form field type. An unknown code leaves the
        // descriptor's type unset.
        switch (type) {
            case "L" : {
                c.setType(ConfigType.LONG);
                break;
            }
            case "I" : {
                c.setType(ConfigType.INTEGER);
                break;
            }
            case "D" : {
                c.setType(ConfigType.DOUBLE);
                break;
            }
            case "F" : {
                c.setType(ConfigType.FLOAT);
                break;
            }
            case "B" : {
                c.setType(ConfigType.BOOLEAN);
                break;
            }
            case "X" : {
                c.setType(ConfigType.BYTES);
                break;
            }
            case "S" : {
                c.setType(ConfigType.STRING);
                break;
            }
        }
        c.normalize();
        return c;
    }

    @Override
    public void setConfig(ConfigDescriptor config) throws Exception{
        // The form title becomes the description and the key becomes the name, so renaming in the
        // form changes which stored row matches by name on the next save.
        description = config.getTitle();
        name = config.getKey();
        set(config.getValue());
    }
}
