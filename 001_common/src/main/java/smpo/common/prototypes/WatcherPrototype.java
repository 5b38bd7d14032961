/*
 * Holds one watcher record (names, requisites, two addresses, license dates, birthday, passport,
 * phones, extra parameters, call rules, a per-day code calendar and sync identifiers) and converts
 * it to and from two binary layouts. The legacy layout is written by createPacket and read back by
 * the byte[] constructor: a length prefix, then groups of fields, where every group after the
 * first is read only while declared bytes remain. The EPPS layout is written by pack into an
 * EPPSBuffer and read back by apply in the same order, with phones merged by normalized number
 * instead of replaced. The lookup methods scan the global lists of
 * GuardFactoryAbstract.getInstance() and keep entries whose watcher id equals this record's id.
 */
package smpo.common.prototypes;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.NotificationType;
import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IModem;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IPhoneAction;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.interfaces.IWatcherParameter;
import smpo.common.interfaces.IWatcherPhone;
import smpo.common.primitives.Address;
import smpo.common.primitives.Passport;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;

public class WatcherPrototype implements IPackable, IWatcher, Serializable, IEPPSObject
{
    // Битовые флаги
    private static final int STATUS_NEEDUPDATE_EPPSDEVICE = 1 << 0;         ///< \~russian Требуется обновление устройства EPPS
    /**
     * Every flag bit used here (0, 12, 13, 15) lies below bit 16, so the flags survive being
     * written and read as a two-byte word; for example 1 << 15 is 32768, which still fits in
     * 65535.
     */
    private static final int STATUS_TEMPORARY = 1 << 12;                  ///< \~russian Временный объект
    private static final int STATUS_TARIFICATED = 1 << 13;                ///< \~russian Объект тарифицирован
    private static final int STATUS_DELETED = 1 << 15;                    ///< \~russian Объект удален

    /**
     * -1 means no key yet; the legacy reader maps an all-ones dword back to -1 so the default
     * round-trips.
     */
    protected long id = -1;                     ///< \~russian Внутренний ключ объекта
    protected String name = "";                 ///< \~russian Название
    protected String fullName = "";             ///< \~russian Полное наименование
    protected String chiefName = "";            ///< \~russian Имя руководителя
    protected String buchName = "";             ///< \~russian Имя главного бухгалтера
    protected Address address = new Address();  ///< \~russian Адрес
    protected Address postAddress = new Address();   ///< \~russian Адрес для почтовых отправлений
    protected String inn = "";                  ///< \~russian ИНН
    protected String kpp = "";                  ///< \~russian КПП
    protected String okpo = "";                 ///< \~russian ОКПО
    protected String ogrn = "";                 ///< \~russian ОГРН
    protected String remark = "";               ///< \~russian Примечание
    protected String account = "";              ///< \~russian Расчетный счет
    protected String bik = "";                  ///< \~russian БИК
    
    protected long typeID = -1;                 ///< \~russian Категория
    protected int flags = 0;                    ///< \~russian Битовые флаги
    protected String licenseNumber = "";        ///< \~russian Номер лицензии
    /**
     * Defaults to time 0 (the epoch) until a packet or setter supplies a value; createPacket
     * writes it as 0 seconds.
     */
    protected Timestamp licenseDate = new Timestamp(0);           ///< \~russian Дата выдачи лицензии
    protected Timestamp licenseExpire = new Timestamp(0);         ///< \~russian Дата окончания действия лицензии
    /**
     * Defaults to the moment of construction, not to an empty value.
     */
    protected Date birthday = new Date();       ///< \~russian Дата рождения
    protected Passport passport = new Passport();   ///< \~russian Паспортные данные
    protected String timezone = Tz.getDefaultID(); ///< \~russian Часовой пояс
    protected String email = "";                ///< \~russian Электронная почта
    protected String serverStatus = "";         ///< \~russian Текущий статус
    protected List<IPhone> phones = new ArrayList<IPhone>();    ///< \~russian Телефоны
    /**
     * Parameters, call rules and the calendar travel only in the EPPS layout (pack/apply);
     * createPacket and the byte[] constructor neither write nor read them.
     */
    protected List<smpo.common.interfaces.IParameter> params = new ArrayList<smpo.common.interfaces.IParameter>(); ///< \~russian Дополнительные параметры
    protected List<IPhoneAction> actions = new ArrayList<IPhoneAction>(); ///< \~russian Правила вызова
    protected List<IModem> ipmodem = new ArrayList<IModem>();               ///< \~russian IP-Модем
    /**
     * Keys are days as "yyyy-MM-dd" strings in the JVM default time zone; values are codes that
     * pack writes as a single byte each.
     */
    protected Map<String, Integer> calendar = new HashMap<String, Integer>(); ///< \~russian Календарь
    
    /**
     * Set only by the byte[] constructor, where it ends equal to the declared record length;
     * objects built any other way report 0, and createPacket does not update it.
     */
    protected transient int packedSize = 0;     ///< \~russian Размер записи в бинарных данных
    protected Timestamp updated = null;               ///< \~russian Время последнего обновления
    protected UUID nest = null;                 ///< \~russian Принадлежность узлу системы
    /**
     * Must be set before pack or ident is called, since both call uuid.toString() with no null
     * check.
     */
    protected UUID uuid = null;                 ///< \~russian Уникальный идентификатор
    
    public WatcherPrototype()
    {
    }
    
    /**
     * Passes a null time zone, so every timestamp is taken as stored, with no conversion to UTC.
     */
    public WatcherPrototype(byte[] packet, int offset)
    {
        this(packet, offset, null);
    }

    /**
     * Parses one legacy record starting at offset, advancing packedSize past each field read; the
     * order of reads must mirror createPacket exactly, because no field carries a tag.
     */
    public WatcherPrototype(byte[] packet, int offset, TimeZone tz)
    {
        // The prefix counts the whole record including itself: a 100-byte body is announced as
        // 102; the value 65535 is an escape meaning the real length follows as a four-byte dword.
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 65535)
        {
            sz = (int)Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        
        // A record whose length equals just its header leaves every field at its default.
        if (sz > packedSize)
        {
            id = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            // The all-ones dword value stands for "no key" and becomes -1 again.
            if (id == 0xFFFFFFFFL)
                id = -1;
            name = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            fullName = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            chiefName = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            buchName = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            address = new Address(packet, offset + packedSize, tz);
            packedSize += address.getPackedSize();
            postAddress = new Address(packet, offset + packedSize, tz);
            packedSize += postAddress.getPackedSize();
            inn = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            kpp = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            okpo = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            ogrn = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            remark = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            account = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            bik = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

            // Each later group is read only if the declared length has not yet been reached, so a
            // shorter record written with fewer groups still parses and the missing fields keep
            // their defaults.
            if (packedSize < sz)
            {
                typeID = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                if (typeID == 0xFFFFFFFFL)
                    typeID = -1;
                flags = Toolbox.unpackWord(packet, offset + packedSize);
                packedSize += 2;
                licenseNumber = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
                // Stored as whole seconds; multiplying by 1000 gives milliseconds, and with a zone
                // given the value is shifted from that local zone to UTC, the reverse of
                // createPacket.
                licenseDate = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
                if (tz != null)
                    licenseDate = AtomTime.toUTC(tz, licenseDate);
                packedSize += 4;
                licenseExpire = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
                if (tz != null)
                    licenseExpire = AtomTime.toUTC(tz, licenseExpire);
                packedSize += 4;
            }
            if (packedSize < sz)
            {
                // Stored as a Timestamp in the Date-typed field; same seconds-to-milliseconds rule
                // and zone shift as the license dates.
                birthday = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000L);
                if (tz != null)
                    birthday = AtomTime.toUTC(tz, birthday);
                packedSize += 4;
                passport = new Passport(packet, offset + packedSize, tz);
                packedSize += passport.getPackedSize();
            }
            if (packedSize < sz)
            {
                // A word-sized count followed by that many phone records, each of which reports
                // its own packed size for the advance.
                int cnt = Toolbox.unpackWord(packet, offset + packedSize);
                packedSize += 2;
                for (int i = 0; i < cnt; i++)
                {
                    PhonePrototype p = new PhonePrototype(packet, offset + packedSize, tz);
                    packedSize += p.getPackedSize();
                    phones.add(p);
                }
            }
            if (packedSize < sz)
            {
                timezone = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            }
            if (packedSize < sz)
            {
                email = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            }
            if (sz > packedSize)
            {
                // Unlike the dates above, this is a full eight-byte millisecond value, not
                // seconds.
                updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
                if (tz != null)
                    updated = AtomTime.toUTC(tz, updated);
                packedSize += 8;
                String str = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
                // A blank string means the record belongs to no node, so nest stays null instead
                // of failing in UUID.fromString.
                if (!str.trim().isEmpty())
                    nest = UUID.fromString(str);
            }
            if (sz > packedSize)
            {
                String str = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
                if (!str.trim().isEmpty())
                    uuid = UUID.fromString(str);
            }
        }
        
        // Forcing packedSize to the declared length makes callers advance by what the record
        // announced, so trailing bytes this version does not read are skipped rather than
        // misparsed.
        if (packedSize != sz)
            packedSize = sz;
    }    
    
    @Override
    public byte[] createPacket()
    {
        // Same as createPacket(TimeZone) with no zone, so dates are written exactly as held.
        return createPacket(null);
    }
    
    @Override
    public byte[] createPacket(TimeZone tz)
    {
        // The body is built first and the length prefix added at the end; field order must stay in
        // step with the byte[] constructor.
        byte[] packet = Toolbox.packDWord(id);
        packet = Toolbox.append(packet, Toolbox.packString(name));
        packet = Toolbox.append(packet, Toolbox.packString(fullName));
        packet = Toolbox.append(packet, Toolbox.packString(chiefName));
        packet = Toolbox.append(packet, Toolbox.packString(buchName));
        packet = Toolbox.append(packet, tz != null ? address.createPacket(tz) : address.createPacket());
        packet = Toolbox.append(packet, tz != null ? postAddress.createPacket(tz) : postAddress.createPacket());
        packet = Toolbox.append(packet, Toolbox.packString(inn));
        packet = Toolbox.append(packet, Toolbox.packString(kpp));
        packet = Toolbox.append(packet, Toolbox.packString(okpo));
        packet = Toolbox.append(packet, Toolbox.packString(ogrn));
        packet = Toolbox.append(packet, Toolbox.packString(remark));
        packet = Toolbox.append(packet, Toolbox.packString(account));
        packet = Toolbox.append(packet, Toolbox.packString(bik));
        packet = Toolbox.append(packet, Toolbox.packDWord(typeID));
        packet = Toolbox.append(packet, Toolbox.packWord(flags));
        packet = Toolbox.append(packet, Toolbox.packString(licenseNumber));
        // Times are written as whole seconds (milliseconds / 1000), shifted from UTC to the given
        // zone when one is supplied.
        packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, licenseDate) : licenseDate).getTime() / 1000L));
        packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, licenseExpire) : licenseExpire).getTime() / 1000L));
        packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, birthday) : birthday).getTime() / 1000L));
        packet = Toolbox.append(packet, tz != null ? passport.createPacket(tz) : passport.createPacket());
        // Each phone must also implement IPackable, since it is cast to that type to produce its
        // own bytes.
        packet = Toolbox.append(packet, Toolbox.packWord(phones.size()));
        for (Object p: phones)
            packet = Toolbox.append(packet, tz != null ? ((smpo.common.interfaces.IPackable)p).createPacket(tz) : ((smpo.common.interfaces.IPackable)p).createPacket());
        packet = Toolbox.append(packet, Toolbox.packString(timezone));
        packet = Toolbox.append(packet, Toolbox.packString(email));
        // A null update time is written as 0, which the reader turns into Timestamp(0) rather than
        // back into null.
        packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
        packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
        packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
        // If the body plus a two-byte prefix would reach 65535, the escape form is used: word
        // 65535, then a dword of body length + 6. A 65533-byte body takes the escape form (65535 ≥
        // 65535), while a 65532-byte body gets the plain word 65534.
        if (packet.length + 2 >= 65535)
            return Toolbox.append(Toolbox.append(Toolbox.packWord(65535), Toolbox.packDWord(packet.length + 6)), packet);
        else
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    }

    @Override
    public int getPackedSize()
    {
        // Meaningful only for instances built by the byte[] constructor; see the field.
        return packedSize;
    }
    
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getFullName()
    {
        return fullName;
    }

    @Override
    public void setFullName(String fullName)
    {
        this.fullName = fullName;
    }

    @Override
    public String getChiefName()
    {
        return chiefName;
    }

    @Override
    public void setChiefName(String chiefName)
    {
        this.chiefName = chiefName;
    }

    @Override
    public String getBuchName()
    {
        return buchName;
    }

    @Override
    public void setBuchName(String buchName)
    {
        this.buchName = buchName;
    }

    @Override
    public Address getAddress()
    {
        return address;
    }

    @Override
    public void setAddress(Address address)
    {
        this.address = address;
    }
    
    @Override
    public Address getPostAddress()
    {
        return postAddress;
    }

    @Override
    public void setPostAddress(Address postAddress)
    {
        this.postAddress = postAddress;
    }

    @Override
    public String getInn()
    {
        return inn;
    }

    @Override
    public void setInn(String inn)
    {
        this.inn = inn;
    }

    @Override
    public String getKpp()
    {
        return kpp;
    }

    @Override
    public void setKpp(String kpp)
    {
        this.kpp = kpp;
    }

    @Override
    public String getOkpo()
    {
        return okpo;
    }

    @Override
    public void setOkpo(String okpo)
    {
        this.okpo = okpo;
    }

    @Override
    public String getOgrn()
    {
        return ogrn;
    }

    @Override
    public void setOgrn(String ogrn)
    {
        this.ogrn = ogrn;
    }

    @Override
    public String getRemark()
    {
        return remark;
    }

    @Override
    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    @Override
    public String getAccount()
    {
        return account;
    }

    @Override
    public void setAccount(String account)
    {
        this.account = account;
    }

    @Override
    public String getBik()
    {
        return bik;
    }

    @Override
    public void setBik(String bik)
    {
        this.bik = bik;
    }    
    
    @Override
    public long getTypeID()
    {
        return typeID;
    }
    
    @Override
    public void setTypeID(long typeID)
    {
        this.typeID = typeID;
    }
    
    @Override
    public String getLicenseNumber()
    {
        return licenseNumber;
    }
    
    @Override
    public void setLicenseNumber(String licenseNumber)
    {
        this.licenseNumber = licenseNumber;
    }
    
    @Override
    public Timestamp getLicenseDate()
    {
        return licenseDate;
    }
    
    @Override
    public void setLicenseDate(Timestamp licenseDate)
    {
        this.licenseDate = licenseDate;
    }
    
    @Override
    public Timestamp getLicenseExpire()
    {
        return licenseExpire;
    }
    
    @Override
    public void setLicenseExpire(Timestamp licenseExpire)
    {
        this.licenseExpire = licenseExpire;
    }
    
    @Override
    public String toString()
    {
        // Joins the name with the city and country, skipping empty parts: name "A", city "B",
        // empty country gives "A, B".
        return name + (address != null && !address.getCity().isEmpty() ? ", " + address.getCity() : "") +
               (address != null && !address.getCountry().isEmpty() ? ", " + address.getCountry() : "");
    }

    @Override
    public int getFlags()
    {
        return flags;
    }

    @Override
    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    @Override
    public Date getBirthday()
    {
        return birthday;
    }

    @Override
    public void setBirthday(Date birthday)
    {
        this.birthday = birthday;
    }

    @Override
    public Passport getPassport()
    {
        return passport;
    }

    @Override
    public void setPassport(Passport passport)
    {
        this.passport = passport;
    }

    @Override
    public List<IPhone> getPhones()
    {
        return phones;
    }

    @Override
    public void setPhones(List<IPhone> phones)
    {
        this.phones = phones;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public IWatcher setId(long id)
    {
        this.id = id;
        return this;
    }

    @Override
    public String getTimeZone()
    {
        return timezone;
    }

    @Override
    public IWatcher setTimeZone(String tz)
    {
        timezone = tz;
        return this;
    }

    @Override
    public String getEmail()
    {
        return email;
    }

    @Override
    public void setEmail(String email)
    {
        this.email = email;
    }

    @Override
    public boolean isDeleted()
    {
        // Each status flag is one bit of flags; the setters below set or clear only their own bit
        // and leave the others intact.
        return (flags & STATUS_DELETED) != 0;
    }

    @Override
    public void setDeleted(boolean on)
    {
        if (on)
            flags |= STATUS_DELETED;
        else
            flags &= ~STATUS_DELETED;
    }

    @Override
    public boolean isTemporary()
    {
        return (flags & STATUS_TEMPORARY) != 0;
    }

    @Override
    public void setTemporary(boolean on)
    {
        if (on)
            flags |= STATUS_TEMPORARY;
        else
            flags &= ~STATUS_TEMPORARY;
    }
    
    @Override
    public boolean isTarificated()
    {
        return (flags & STATUS_TARIFICATED) != 0;
    }

    @Override
    public void setTarificated(boolean on)
    {
        if (on)
            flags |= STATUS_TARIFICATED;
        else
            flags &= ~STATUS_TARIFICATED;
    }

    /**
     * Bit 0 of flags marks that the related EPPS device needs an update.
     */
    public boolean isNeedUpdateEppsDevice()
    {
        return (flags & STATUS_NEEDUPDATE_EPPSDEVICE) != 0;
    }

    public void setNeedUpdateEppsDevice(boolean on)
    {
        if (on)
            flags |= STATUS_NEEDUPDATE_EPPSDEVICE;
        else
            flags &= ~STATUS_NEEDUPDATE_EPPSDEVICE;
    }    
    
    /**
     * Compares phones by normalized number and returns the first existing phone with the same
     * number, or null; apply uses it to match incoming phones to ones already held.
     */
    private IPhone contains(IPhone p)
    {
        String s = Toolbox.normalizePhoneNumber(p.getPhone());
        for (IPhone x: phones)
            if (s.equals(Toolbox.normalizePhoneNumber(x.getPhone())))
                return x;
        return null;
    }

    @Override
    public long getWatcherId() {
        // The watcher id of a watcher is its own key.
        return id;
    }

    @Override
    public IWatcher setWatcherId(long id) {
        // Returns this without storing the argument, so the id is unchanged.
        return this;
    }

    /**
     * Copies the descriptive fields from c; the address, postal address and passport are cloned so
     * later edits on c do not reach this object, while the phone objects themselves are shared.
     * Flags, license data, email, parameters and the sync identifiers are not copied.
     */
    @Override
    public void actualize(IWatcher c)
    {
        name = c.getName();
        fullName = c.getFullName();
        chiefName = c.getChiefName();
        buchName = c.getBuchName();
        inn = c.getInn();
        kpp = c.getKpp();
        okpo = c.getOkpo();
        ogrn = c.getOgrn();
        bik = c.getBik();
        account = c.getAccount();
        remark = c.getRemark();
        typeID = c.getTypeID();
        birthday = c.getBirthday();
        timezone = c.getTimeZone();
        address = c.getAddress().clone();
        postAddress = c.getPostAddress().clone();
        passport = c.getPassport().clone();
        // The clear and addAll run under the list's own lock, so they appear as one step only to
        // code that also synchronizes on phones.
        synchronized (phones)
        {
            phones.clear();
            phones.addAll(c.getPhones());
        }
    }

    @Override
    public List<IModem> getIpmodem()
    {
        return ipmodem;
    }
    
    @Override
    public void sendNotification(NotificationType type, String title, String message) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<IUser> getSuperUser()
    {
        // Collects every user whose watcher id equals this id and who is an administrator; an
        // empty set means none.
        Set<IUser> set = new HashSet<IUser>();
        for (IUser u: GuardFactoryAbstract.getInstance().getUserList())
            if (u.getWatcherId() == id && u.isAdmin())
                set.add(u);
        return set;
    }

    @Override
    public Object getParam(String key) throws ParameterNotFoundException
    {
        // Linear scan returning the first parameter with a matching name; key must not be null,
        // and a missing name ends in ParameterNotFoundException.
        for (smpo.common.interfaces.IParameter p: params)
            if (key.equals(p.getName()))
                return p.get();
        throw new ParameterNotFoundException(key);
    }
    
    @Override
    public void setParam(String key, Object val)
    {
        throw new UnsupportedOperationException();        
    }

    @Override
    public String getServerStatus()
    {
        return serverStatus;
    }

    @Override
    public void setServerStatus(String status)
    {
        serverStatus = status;
    }    

    @Override
    public List<Integer> getPorts()
    {
        try
        {
            // The "ports" parameter must hold a String; its expanded values pass through a HashSet
            // to drop duplicates, so the order of the result is not kept. A missing parameter
            // yields an empty list.
            return new ArrayList<Integer>(new HashSet(Toolbox.expandInterval((String)getParam("ports"))));
        }
        catch (smpo.common.exceptions.ParameterNotFoundException ex)
        {
            return new ArrayList<Integer>();
        }
    }

    @Override
    public IGuardObject getObject(String number) throws ObjectNotFoundException
    {
        // A null or empty number skips the scan and goes straight to the exception; deleted
        // objects and those of other watchers are ignored.
        if (number != null && !number.isEmpty())
            for (IGuardObject o: GuardFactoryAbstract.getInstance().getObjectList())
                if (!o.isDeleted() && o.getWatcherId() == id && number.equals(o.getNumber()))
                    return o;
        throw new ObjectNotFoundException(number);
    }
    
    @Override
    public IDevice getDevice(String number) throws DeviceNotFoundException
    {
        if (number != null && !number.isEmpty())
            for (IDevice d: GuardFactoryAbstract.getInstance().getDeviceList())
                if (!d.isDeleted() && d.getWatcherId() == id && number.equals(d.getNumber()))
                    return d;
        // The message carries the requested number with an "N " prefix, including for null or
        // empty input.
        throw new DeviceNotFoundException("N " + number);
    }
    
    @Override
    public List<IDevice> getDeviceList()
    {
        List<IDevice> list = new ArrayList<IDevice>();
        // Returns every non-deleted device whose watcher id equals this id, in the factory's list
        // order.
        for (IDevice dev: GuardFactoryAbstract.getInstance().getDeviceList())
            if (!dev.isDeleted() && dev.getWatcherId() == id)
                list.add(dev);
        return list;
    }

    @Override
    public List<IDevice> getDeviceByRemark(String remark) throws DeviceNotFoundException
    {
        List<IDevice> devices = new ArrayList<IDevice>();
        // Matches devices whose remark contains the given text as a substring; when nothing
        // matches, including for null or empty input, DeviceNotFoundException is thrown instead of
        // returning an empty list.
        if (remark != null && !remark.isEmpty())
            for (IDevice d: GuardFactoryAbstract.getInstance().getDeviceList())
                if (!d.isDeleted() && !d.getRemark().isEmpty() && d.getWatcherId() == id && d.getRemark().contains(remark))
                    devices.add(d);
        if (devices.isEmpty())
            throw new DeviceNotFoundException("N " + remark);
        return devices;
    }
    
    @Override
    public Set<Long> getResponsibleList()
    {
        Set<Long> set = new HashSet<Long>();
        // Returns the keys, not the objects, of non-deleted responsibles tied to this watcher.
        for (IResponsible r: GuardFactoryAbstract.getInstance().getResponsibleList())
            if (!r.isDeleted() && r.getWatcherId() == id)
                set.add(r.getId());
        return set;
    }

    @Override
    public IGuardGroup getGroup(String number) throws GroupNotFoundException
    {
        // Unlike the object and device lookups, this scan does not skip deleted groups.
        if (number != null && !number.isEmpty())
            for (IGuardGroup o: GuardFactoryAbstract.getInstance().getGroupList())
                if (o.getWatcherId() == id && number.equals(o.getNumber()))
                    return o;
        throw new GroupNotFoundException(number);
    }

    @Override
    public IContract getContract(String number) throws ContractNotFoundException
    {
        // Delegates to the factory, passing this watcher's id with the contract number.
        return GuardFactoryAbstract.getInstance().getContract(id, number);
    }
    
    @Override
    public ICustomer getCustomer(String name) throws CustomerNotFoundException
    {
        // Name must not be null; matching is case-insensitive after trimming and is not limited to
        // customers of this watcher.
        String n = name.toLowerCase().trim();
        for (ICustomer c: GuardFactoryAbstract.getInstance().getCustomerList())
            if (!c.isDeleted() && c.getName().toLowerCase().trim().equals(n))
                return c;
        throw new CustomerNotFoundException(name);
    }
    
    @Override
    public List<IAlarm> getAlarmList() throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<IFault> getFaultList() throws SQLException
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getGuardCode(Date d) throws CodeNotFoundException 
    {
        // The date is formatted in the JVM default time zone, the same way apply builds calendar
        // keys, so the key for a given day is found only when both sides use the same default
        // zone.
        String s = new SimpleDateFormat("yyyy-MM-dd").format(d);
        if (calendar.containsKey(s))
            return calendar.get(s);
        throw new CodeNotFoundException(s);
    }

    @Override
    public void setPorts(List<Integer> ports)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public EPPSObjectType type()
    {
        // Identifies this record to EPPS as an executor object.
        return EPPSObjectType.EXECUTOR;
    }

    @Override
    public String ident()
    {
        // Uses the uuid as the EPPS identity; it must be set first.
        return uuid.toString();
    }

    @Override
    public Timestamp getUpdated()
    {
        return updated;
    }

    @Override
    public UUID getNest()
    {
        return nest;
    }

    @Override
    public UUID getUuid()
    {
        return uuid;
    }

    @Override
    public IWatcher setUpdated(Timestamp updated)
    {
        this.updated = updated;        
        return this;
    }

    @Override
    public IWatcher setNest(UUID nest)
    {
        this.nest = nest;
        return this;
    }

    @Override
    public IWatcher setUuid(UUID uuid)
    {
        this.uuid = uuid;
        return this;
    }

    @Override
    public IWatcher rawUpdate() throws SQLException
    {
        // Does nothing here and returns this for chaining.
        return this;
    }
    
    @Override
    public EPPSBuffer pack(TimeZone tz)
    {
        // The EPPS layout omits the id and license fields that the legacy layout carries, and
        // writes the birthday in seconds without any zone shift; apply must read the fields in
        // exactly this order.
        EPPSBuffer packet = new EPPSBuffer()
            .putString(name)
            .putString(fullName)
            .putString(chiefName)
            .putString(buchName)
            .append(address.pack(tz))
            .append(postAddress.pack(tz))
            .putString(inn)
            .putString(kpp)
            .putString(okpo)
            .putString(ogrn)
            .putString(remark)
            .putString(account)
            .putString(bik)
            .putDWord(typeID)
            .putWord(flags)
            .putDWord(birthday.getTime() / 1000L)
            .append(passport.pack(tz))
            .putString(timezone)
            .putString(email);
        
        // Each phone, parameter and call rule must implement IEPPSObject, since each is cast to it
        // to pack itself after a word-sized count.
        packet.putWord(phones.size());
        for (IPhone p: phones)
            packet.append(((IEPPSObject)p).pack(tz));

        packet.putWord(params.size());
        for (smpo.common.interfaces.IParameter p: params)
            packet.append(((IEPPSObject)p).pack(tz));        

        packet.putWord(actions.size());
        for (IPhoneAction p: actions)
            packet.append(((IEPPSObject)p).pack(tz));        
        
        try
        {    
            // The count is written before the entries, so every key must parse; keys stored by
            // apply use the same "yyyy-MM-dd" pattern and the same default zone, so they turn back
            // into the same day.
            packet.putWord(calendar.size());
            for (Map.Entry<String, Integer> p: calendar.entrySet())
            {
                packet.putDWord(new SimpleDateFormat("yyyy-MM-dd").parse(p.getKey()).getTime() / 1000L);
                packet.putByte(p.getValue());
            }
            // The update time is millisecond-precise and shifted to the given zone like the legacy
            // layout; a null time is written as 0.
            packet.putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
                .putString(nest == null ? "" : nest.toString())
                .putString(uuid.toString());
        }
        catch (ParseException e) { }
        
        return packet.createMarked();
    }
    
    /**
     * Reads fields in the order pack writes them, overwriting this object in place; returns false
     * when the buffer runs out of data.
     */
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet)
    {
        boolean complete = true;
        
        try
        {
            // The mark is always paired with the release in the finally block, whether reading
            // succeeds or stops early.
            packet.mark();
            name = packet.getString();
            fullName = packet.getString();
            chiefName = packet.getString();
            buchName = packet.getString();
            address.apply(remote, originID, tz, packet);
            postAddress.apply(remote, originID, tz, packet);
            inn = packet.getString();
            kpp = packet.getString();
            okpo = packet.getString();
            ogrn = packet.getString();
            remark = packet.getString();
            account = packet.getString();
            bik = packet.getString();
            typeID = packet.getDWord();
            flags = packet.getWord();
            // Seconds back to milliseconds, with no zone shift, mirroring pack.
            birthday = new Date(packet.getDWord() * 1000L);
            passport.apply(remote, originID, tz, packet);
            timezone = packet.getString();
            email = packet.getString();
            
            // Phones are merged, not replaced: every current phone starts as a deletion candidate;
            // an incoming phone with a matching normalized number updates the held phone in place
            // and saves it; unmatched ones are appended; the leftovers are removed. Current A, B
            // and incoming B', C give B (updated from B') and C.
            List<IPhone> toDelete = new ArrayList<IPhone>();
            toDelete.addAll(phones);
            
            int count = packet.getWord();
            for (int i = 0; i < count; i++)
            {
                IPhone p = (IPhone)ObjectFactoryAbstract.getInstance().create(remote, IWatcherPhone.class, originID, tz, packet);  
                IPhone x = contains(p);
                if (x != null)
                {
                    toDelete.remove(x);
                    x.actualize(p);
                }
                else
                {
                    phones.add(p);
                }
            }
            
            for (IPhone x: toDelete)
                phones.remove(x);
            
            count = packet.getWord();
            // Parameters and call rules are rebuilt from scratch each time, unlike phones.
            params.clear();
            for (int i = 0; i < count; i++)
                params.add((smpo.common.interfaces.IParameter)ObjectFactoryAbstract.getInstance().create(remote, IWatcherParameter.class, originID, tz, packet));

            count = packet.getWord();
            actions.clear();
            for (int i = 0; i < count; i++)
                actions.add((IPhoneAction)ObjectFactoryAbstract.getInstance().create(remote, IPhoneAction.class, originID, tz, packet));
            
            count = packet.getWord();
            calendar.clear();
            for (int i = 0; i < count; i++)
            {
                // The key is built in the JVM default time zone from a seconds value, the inverse
                // of pack's parse.
                String key = new SimpleDateFormat("yyyy-MM-dd").format(new Date(packet.getDWord() * 1000L));
                int val = packet.getByte();
                calendar.put(key, val);
            }
            
            // The zone shift mirrors pack: local time in the packet becomes UTC here; a 0 written
            // for a null time comes back as Timestamp(0).
            updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
            String nestStr = packet.getString();
            nest = nestStr.trim().isEmpty() ? null : UUID.fromString(nestStr);
            // Unlike nest, there is no blank check here: a malformed string makes UUID.fromString
            // throw IllegalArgumentException, which is not caught below and leaves this method
            // after the finally block runs.
            uuid = UUID.fromString(packet.getString());
        }
        catch (OutOfBufferException e)
        {
            // Fields read before the buffer ran out keep their new values; the object is left only
            // partly updated.
            return false;
        }
        finally
        {
            packet.release();
        }
        
        return complete;
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz)
    {
        // Feeds each phone its own freshly packed bytes back through its apply; the result is
        // false if any phone reports false, but every phone is still processed.
        boolean complete = true;
        for (IPhone p: phones)
            if (!((IEPPSObject)p).apply(remote, originID, tz, ((IEPPSObject)p).pack(tz)))
                complete = false;
        return complete;
    }

    @Override
    public Object createInstance(byte[] packet, int offset)
    {
        // Builds a new instance from legacy bytes without a time zone, so no timestamps are
        // shifted.
        return new WatcherPrototype(packet, offset);
    }  
}
