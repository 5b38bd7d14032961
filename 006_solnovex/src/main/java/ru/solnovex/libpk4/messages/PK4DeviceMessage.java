/*
 * Holds one decoded device event and turns it into one or more server Envelopes. Setters fill the
 * optional parts, such as area, zone, user, extenders, keys, phone and location. makeEnvelope maps
 * the event kind to a native code through the event converter, copies these parts into the
 * envelope, resolves the user to a responsible person and builds the comma-separated info text
 * through compileInfo. makeEnvelope can rewrite the type field, and the info text is built only
 * once per instance, so later calls reuse the first result.
 */
package ru.solnovex.libpk4.messages;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solnovex.libpk4.PK4Device;

import smpo.common.enums.Event;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEventConvert;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.primitives.Location;
import smpo.server.data.convert.EventConverter;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;

public class PK4DeviceMessage 
{
    /**
     * makeEnvelope replaces the extender link fault and normal kinds with channel fail and restore
     * when ust is set, and that change stays on the instance.
     */
    private Event type;
    /**
     * Holds -1 until setId is called.
     */
    private long id = -1;
    private int sourceCode;
    private PK4DeviceAliasedEntity area = null;
    private PK4DeviceAliasedEntity zone = null;
    private PK4DeviceAliasedEntity user = null;
    private PK4DeviceAliasedEntity ext = null;
    /**
     * When set, ust takes precedence over ext in makeEnvelope and makes compileInfo add a
     * radio-device prefix for some event kinds.
     */
    private PK4DeviceAliasedEntity ust = null;
    private PK4DeviceAliasedEntity vu = null;
    private String deviceAlias = null;
    private Date ts = null;
    private String phone = null;
    private Integer keys = null;
    private String firmware = null;
    private Integer simCard = null;
    private String ipAddr = null;
    private String balance = null;
    private String failure = null;
    private String level = null;
    private String sourceMessage = null;
    private String value = null;
    private String text = null;
    private boolean isSms = false;
    private Location location = null;

    /**
     * Collects the info parts, joined by ", ", through appendInfo.
     */
    private final StringBuilder info = new StringBuilder();
    private List<PK4DeviceKeyEntity> keyList = new ArrayList<>();

    /**
     * Set when compileInfo finishes, so that its parts are never appended twice.
     */
    private boolean compiled = false;

    public PK4DeviceMessage(Event type) {
        this.type = type;
    }

    public PK4DeviceAliasedEntity getArea() {
        return area;
    }

    /**
     * Appends the optional parts to info in a fixed order: extender word, sensor text, vu number,
     * user, phone, keys, SIM, IP address, balance, level, failure, key aliases and value. Null and
     * empty strings are skipped. After the first call it returns at once, even when given another
     * code or responsible. Example: keys 3 and simCard 2, with nothing else set, give "3, SIM2".
     */
    public void compileInfo(int code, IResponsible responsible) 
    {
        if(compiled)
            return;

        if (null != getUst()) 
        {
            // Event kinds not listed here add no prefix.
            switch (type) 
            {
                case HACK:
                case CASE_CLOSED:
                case SABOTAGE:
                case RESTORE:
                appendInfo("радиоустройства");
                break;
                case CHANNEL_FAIL:
                case CHANNEL_RESTORE:
                appendInfo("связи с радиоустройством");
                break;
            }
        }

        // text is added only for the two technical sensor event kinds.
        if(text != null)
        {
            switch(type)
            {
                case TECH_SENSOR_MALFUNCTION:
                case TECH_SENSOR_OK:
                    if(text != null)
                        appendInfo(text);
                    break;
            }
        }
        if (null != getVu()) 
        {
            appendInfo(String.valueOf(vu.getNum()));
        }
        if (null != user) 
        {
            String pre = "";
            // makeEnvelope passes the converted envelope code here, and that code is compared with
            // these Event codes.
            if(code == Event.SILENT_ALARM.getCode() || code == Event.COMPULSION.getCode())
            {
                pre = "пользователь ";
            }
            
            // A responsible person comes before the alias, and the alias comes before the bare
            // number. For example, with no responsible, an empty alias and number 12, this adds
            // "12", or "пользователь 12" for the two alarm codes.
            if(responsible != null)
            {
                appendInfo(pre + responsible.toString());
            }
            else if (null != user.getAlias() && !user.getAlias().isEmpty() ) 
            {
                appendInfo(pre + user.getAlias());
            } 
            else 
            {
                appendInfo(pre + (user.getNum() + ""));
            }
        }
        if (null != phone && !phone.isEmpty()) 
        {
            appendInfo(phone);
        }
        if (null != keys) 
        {
            appendInfo(keys + "");
        }
        if (null != simCard) 
        {
            appendInfo("SIM" + simCard);
        }
        if (null != ipAddr && !ipAddr.isEmpty()) 
        {
            appendInfo(ipAddr);
        }
        if (null != balance && !balance.isEmpty()) 
        {
            appendInfo(balance);
        }
        if (null != level && !level.isEmpty()) 
        {
            appendInfo(level);
        }
        if (null != failure && !failure.isEmpty()) 
        {
            appendInfo(failure);
        }
        // Aliases are joined by commas with no spaces inside brackets: aliases a and b give
        // "[a,b]".
        if (keyList.size() > 0) 
        {
            String list = "[";
            for (PK4DeviceKeyEntity k : keyList) {
                if (list.length() > 1) {
                    list += ",";
                }
                list += k.alias;
            }
            list += "]";
            appendInfo(list);
        }
        if (null != value && !value.isEmpty()) 
        {
            appendInfo(value);
        }
        compiled = true;
    }

    /**
     * Returns null instead of an empty string when nothing was appended, so makeEnvelope then
     * leaves the envelope info unset.
     */
    public String getInfo() 
    {
        if (info.length() < 1) 
        {
            return null;
        }
        return info.toString();
    }

    /**
     * Adds the ", " separator only when info already has text, so the first part has no leading
     * comma.
     */
    public void appendInfo(String s) 
    {
        if (info.length() > 0) 
        {
            info.append(", ");
        }
        info.append(s);
    }

    public void setArea(PK4DeviceAliasedEntity area) 
    {
        this.area = area;
    }

    public PK4DeviceAliasedEntity getZone() {
        return zone;
    }

    public void setZone(PK4DeviceAliasedEntity zone) {
        this.zone = zone;
    }

    public PK4DeviceAliasedEntity getUser() {
        return user;
    }

    public void setUser(PK4DeviceAliasedEntity user) {
        this.user = user;
    }

    public PK4DeviceAliasedEntity getExt() {
        return ext;
    }

    public void setExt(PK4DeviceAliasedEntity ext) {
        this.ext = ext;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    public void setDeviceAlias(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }

    public Event getType() {
        return type;
    }

    public Date getTs() {
        return ts;
    }

    public void setTs(Date ts) {
        this.ts = ts;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getKeys() {
        return keys;
    }

    public void setKeys(Integer keys) {
        this.keys = keys;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public Integer getSimCard() {
        return simCard;
    }

    public void setSimCard(Integer simCard) {
        this.simCard = simCard;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getFailure() {
        return failure;
    }

    public void setFailure(String failure) {
        this.failure = failure;
    }

    public List<PK4DeviceKeyEntity> getKeyList() {
        return keyList;
    }

    /**
     * compileInfo calls size() on this list, so it must not be null.
     */
    public void setKeyList(List<PK4DeviceKeyEntity> keyList) {
        this.keyList = keyList;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public PK4DeviceAliasedEntity getUst() {
        return ust;
    }

    public void setUst(PK4DeviceAliasedEntity ust) {
        this.ust = ust;
    }

    public PK4DeviceAliasedEntity getVu() {
        return vu;
    }

    public void setVu(PK4DeviceAliasedEntity vu) {
        this.vu = vu;
    }

    @Override
    public String toString() {
        return "PK4DeviceMessage{" + "type=" + type + ", area=" + area + ", zone=" + zone + ", ext=" + ext + ", user=" + user + ", deviceAlias=" + deviceAlias + ", ts=" + ts + ", phone=" + phone + ", keys=" + keys + ", firmware=" + firmware + ", simCard=" + simCard + ", ipAddr=" + ipAddr + ", balance=" + balance + ", failure=" + failure + ", info=" + info + ", keyList=" + keyList + '}';
    }

    /**
     * Same as the full overload, but with no PK4 device, so the port and modem number stay unset.
     */
    public List<Envelope> makeEnvelope(IDevice device, Event typeOverride) throws SQLException
    {
        return makeEnvelope(device, null, typeOverride);
    }

    /**
     * The event kind is converted before area is read, because the section default checks the
     * converted type. The user lookup runs before compileInfo so that compileInfo can use the
     * responsible person. A non-null typeOverride replaces the message type only for the code
     * lookup. The returned list is never empty.
     */
    public List<Envelope> makeEnvelope(IDevice device, PK4Device pk4dev, Event typeOverride) throws SQLException
    {
        Envelope e = new Envelope();
        if(pk4dev != null)
        {
            e.setPort(pk4dev.getPort());
            e.setModemNumber(pk4dev.getModemCode());
        }
        if(device != null)
        {
            e.setDeviceID(device.getId());
            e.setLinkStatus(device.getLinkStatus());
        }
        // ust wins when both ust and ext are set. Its number is narrowed from long to int.
        if(null != getUst())
        {
            e.setExt((int) getUst().getNum());
            e.setRadioExtender(true);
            switch(type)
            {
                case EXTENDER_LINK_FAULT:
                    type = Event.CHANNEL_FAIL;
                    break;
                case EXTENDER_LINK_NORMA:
                    type = Event.CHANNEL_RESTORE;
                    break;
            }
        }
        else if(null != getExt()) 
        {
            e.setExt((int) getExt().getNum());
            e.setRadioExtender(false);
        }
        // The boolean result is ignored. If no conversion is found, the envelope's type and code
        // keep whatever values they already had.
        setEventCodeByMessage(e, null == typeOverride ? getType() : typeOverride);

        if(null != getZone()) 
        {
            e.setSensor((int) getZone().getNum());
        }
        if(null != getArea()) 
        {
            e.setSection((int) getArea().getNum());
        }
        else if(device != null && e.getType() == 4)
        {
            e.setSection(1);
        }
        IResponsible respon = null;
        if(null != getUser())
        {
            if(device != null)
            {
                // Ищем ответственного сначала по номеру пользователя, затем по его псевдониму
                try
                {
                    // device must be a Device instance here, or the cast throws
                    // ClassCastException.
                    respon = ((Device) device).getResponsible(getUser().getNum() + "");
                } catch(ResponsibleNotFoundException | ObjectNotFoundException | WatcherNotFoundException ex1)
                {
                    // Lookup failures are swallowed and respon stays null. The envelope then gets
                    // no responsible ID, and compileInfo falls back to the alias or number.
                    try {
                        respon = ((Device) device).getResponsible(getUser().getAlias());
                    } catch (ResponsibleNotFoundException | ObjectNotFoundException | WatcherNotFoundException ex2) {
                        
                    }
                }
            }
            if(respon != null)
            {
                e.setResponsibleID(respon.getId());
            }
            e.setUserCode((int) getUser().getNum());
            // A null alias is stored as an empty string.
            e.setUserAlias(null == getUser().getAlias() ? "" : getUser().getAlias());
        }
        if(null != getTs())
        {
            Timestamp time = new Timestamp(getTs().getTime());
            e.setLocalTime(time);
            // For location events, the receive time is moved back to the envelope time whenever it
            // is not already earlier.
            if(type == Event.LOCATION && !e.getReceiveTime().before(e.getTime()))
                e.setReceiveTime(e.getTime());
        }
        compileInfo(e.getCode(), respon);
        String info = getInfo();
        if(null != info)
        {
            e.setInfo(info);
        }
        if(null != getLocation())
        {
            e.setLocation(location);
            // The coordinate text replaces any info built above. Hemisphere words are chosen by
            // sign, and zero counts as south or west. For example, latitude -33.5 prints
            // 33.50000000 followed by the southern label.
            e.setInfo(String.format("%s %.8f %s %.8f %s", location.getSource(), Math.abs(location.getLatitude()), location.getLatitude() > 0 ? "ГР.СЕВ.Ш." : "ГР.ЮЖ.Ш.", Math.abs(location.getLongitude()), location.getLongitude() > 0 ? "ГР.ВОСТ.Д." : "ГР.ЗАП.Д."));
        }
        List<Envelope> envelopes = new ArrayList<>();
        if(device == null)
        {
            envelopes.add(e);
        }
        else
        {
            try
            {
                // The section set above, whether the area number, the default 1 or neither,
                // selects the owning object.
                ISection section = device.getSectionByIndex(e.getSection());
                e.setObjectID(section.getObjectID());
                envelopes.add(e);
            }
            catch(SectionNotFoundException ex)
            {
                // Раздел не найден: копия сообщения на каждый объект устройства
                for(long oId : device.getObjects())
                {
                    Envelope ce = e.clone();
                    ce.setObjectID(oId);
                    envelopes.add(ce);
                }
                // When the device has no objects, the original envelope is returned without an
                // object ID.
                if(envelopes.isEmpty())
                    envelopes.add(e);
            }
        }
        
        return envelopes;
    }

    /**
     * Copies native type, code, message, colours and image from conversion table 1 for the event's
     * code. Returns false, with the envelope untouched, when the code is null or the table or
     * conversion is missing. type itself must not be null.
     */
    public static boolean setEventCodeByMessage(Envelope e, Event type)
    {
        try
        {
            Integer code = type.getCode();
            if(null == code)
                return false;
            IEventConvert ce = EventConverter.getInstance().getTable(1L).getConvert(code);
            e.setType(ce.getNativeType());
            e.setCode(ce.getNativeCode());
            e.setMessage(ce.getMessage());
            e.setColor(ce.getColor());
            e.setBgColor(ce.getBgColor());
            e.setImage(ce.getImage());
        }
        catch(TableNotFoundException ex)
        {
            return false;
        }
        catch(ConvertNotFoundException ex)
        {
            return false;
        }
        return true;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public int getSourceCode()
    {
        return sourceCode;
    }

    public void setSourceCode(int sourceCode)
    {
        this.sourceCode = sourceCode;
    }

    public String getSourceMessage()
    {
        return sourceMessage;
    }

    public void setSourceMessage(String sourceMessage)
    {
        this.sourceMessage = sourceMessage;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
    
    /**
     * Replaces the event kind. makeEnvelope may change it again for extender link events.
     */
    public void setType(Event type)
    {
        this.type = type;
    }

    public boolean isIsSms()
    {
        return this.isSms;
    }

    public void setIsSms(boolean isSms)
    {
        this.isSms = isSms;
    }

    public Location getLocation()
    {
        return this.location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public String getText()
    {
        return text;
    }
    
    public void setText(String text)
    {
        this.text = text;
    }
}
