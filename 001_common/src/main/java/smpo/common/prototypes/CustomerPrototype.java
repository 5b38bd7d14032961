/*
 * Holds a customer record and moves it between three forms: a length-prefixed byte packet read by
 * the byte-array constructor and written by createPacket, an EPPSBuffer written by pack and read
 * back by apply, and ordinary Java serialization. The byte packet starts with a 2-byte total
 * length, or 0xFFFF followed by a 4-byte length. Its later field groups are read only while that
 * declared length has bytes left, so a shorter packet leaves the remaining fields at their
 * defaults. Both formats can shift timestamps through AtomTime when a TimeZone is given. apply
 * also matches incoming phones to existing ones by normalized number and rebuilds parameters,
 * actions and the calendar, while actualize copies a chosen subset of fields from another
 * ICustomer.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.ICustomerParameter;
import smpo.common.interfaces.ICustomerPhone;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IPhoneAction;
import smpo.common.interfaces.IWatcherParameter;
import smpo.common.interfaces.IWatcherPhone;
import smpo.common.primitives.Address;
import smpo.common.primitives.Passport;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

/**
 * The wire logic sits in the byte constructor, createPacket, pack and apply; almost everything
 * else is plain field access.
 */
public class CustomerPrototype implements IPackable, ICustomer, java.io.Serializable, IEPPSObject {

    /**
     * Mask for the deletion bit in flags, tested by isDeleted and toggled by setDeleted.
     */
    private static final int STATUS_DELETED = 0x8000;

    /**
     * -1 means no id; the byte constructor turns the all-ones dword 0xFFFFFFFF back into -1.
     */
    protected long id = -1;

    /**
     * Same -1 convention as id; apply sets it to the origin id once the watcher lookup succeeds.
     */
    protected long watcherId = -1;

    protected String name = "";

    protected String fullName = "";

    protected String chiefName = "";

    protected String buchName = "";

    protected Address address = new Address();

    protected Address postAddress = new Address();

    protected String inn = "";

    protected String kpp = "";

    protected String okpo = ""; // код предприятия

    protected String ogrn = "";  // регистрационный номер ОГРН

    protected String remark = "";

    protected String account = "";  // расчетный счет

    protected String bik = "";

    protected long typeID = -1;

    /**
     * Read from a 16-bit word in both formats; bit 15 holds the deletion mark.
     */
    protected int flags = 0;

    protected String licenseNumber = "";

    /**
     * Defaults to the epoch; packed as whole seconds, so milliseconds are lost on a round trip.
     */
    protected Timestamp licenseDate = new Timestamp(0);

    protected Timestamp licenseExpire = new Timestamp(0);

    /**
     * Defaults to the construction time; packed as seconds like the license dates, and the byte
     * constructor stores a Timestamp here.
     */
    protected Date birthday = new Date();    // день рождения; 

    protected Passport passport = new Passport();    // паспортные данные; 

    protected String timezone = Tz.getDefaultID();

    protected String email = "";

    protected List<IPhone> phones = new ArrayList<>();

    protected List<IParameter> params = new ArrayList<>();

    protected List<IPhoneAction> actions = new ArrayList<>();

    /**
     * Keys are yyyy-MM-dd date strings, since pack parses them and apply formats them with that
     * pattern; each value travels as one byte.
     */
    protected Map<String, Integer> calendar = new HashMap<>();

    /**
     * Bytes consumed by the byte-array constructor; being transient, it is 0 on instances built
     * any other way or restored by Java serialization.
     */
    protected transient int packedSize = 0;

    /**
     * null until set or unpacked; both writers send a null value as 0.
     */
    protected Timestamp updated = null;

    /**
     * null when absent; the byte format carries null as an empty string, but pack needs a non-null
     * value.
     */
    protected UUID nest = null;

    /**
     * Same empty-string convention as nest; ident returns its string form, so it must be set
     * before ident is called.
     */
    protected UUID uuid = null;

    /**
     * Leaves every field at its default and packedSize at 0.
     */
    public CustomerPrototype() {
    }

    /**
     * Decodes without any time-zone shift.
     */
    public CustomerPrototype(byte packet[], int offset) {
        this(packet, offset, null);
    }

    /**
     * Decodes the layout createPacket writes, field by field in the same order, advancing
     * packedSize by each field's encoded size. Addresses, passport and phones decode themselves at
     * the current offset and report their own size.
     */
    public CustomerPrototype(byte packet[], int offset, TimeZone tz) {
        // The length word counts the whole record, including the header itself.
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        // 0xFFFF is the escape for records too large for a word: a 4-byte length follows, so the
        // header is 6 bytes.
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        // A record no longer than its header holds no fields and keeps every default.
        if (sz > packedSize) {
            id = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (id == 0xFFFFFFFFL) {
                id = -1;
            }
            // Strings are variable length, so each read is followed by asking for its packed size
            // to find the next offset.
            this.name = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            this.fullName = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            this.chiefName = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            this.buchName = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            this.address = new Address(packet, offset + packedSize, tz);
            packedSize += this.address.getPackedSize();
            this.postAddress = new Address(packet, offset + packedSize, tz);
            packedSize += this.postAddress.getPackedSize();
            this.inn = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            this.kpp = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            this.okpo = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            this.ogrn = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            this.remark = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            this.account = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            this.bik = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            // Each later group is read only if the declared size still has bytes left; a record
            // that ends here keeps default typeID, flags, license data and everything after.
            if (packedSize < sz) {
                this.typeID = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                if (typeID == 0xFFFFFFFFL) {
                    typeID = -1;
                }
                this.flags = Toolbox.unpackWord(packet, offset + packedSize);
                packedSize += 2;
                this.licenseNumber = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
                // Dates are stored as seconds; multiplying by 1000 gives milliseconds. With a tz
                // each is passed through AtomTime.toUTC, the counterpart of the toLocal call in
                // createPacket(tz).
                this.licenseDate = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
                if (tz != null) {
                    this.licenseDate = AtomTime.toUTC(tz, licenseDate);
                }

                packedSize += 4;
                this.licenseExpire = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
                if (tz != null) {
                    this.licenseExpire = AtomTime.toUTC(tz, licenseExpire);
                }

                packedSize += 4;
            }
            if (packedSize < sz) {
                this.birthday = new Timestamp(Toolbox.unpackDWord(packet, offset + packedSize) * 1000);
                if (tz != null) {
                    this.birthday = AtomTime.toUTC(tz, birthday);
                }

                packedSize += 4;

                this.passport = new Passport(packet, offset + packedSize, tz);
                packedSize += this.passport.getPackedSize();
            }
            if (packedSize < sz) {
                // A count word, then that many phone records, each advancing the offset by its own
                // packed size.
                int cnt = Toolbox.unpackWord(packet, offset + packedSize);
                packedSize += 2;
                for (int i = 0; i < cnt; i++) {
                    PhonePrototype p = new PhonePrototype(packet, offset + packedSize, tz);
                    packedSize += p.getPackedSize();
                    this.phones.add(p);
                }
            }

            if (packedSize < sz) {
                this.timezone = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            }

            if (packedSize < sz) {
                this.email = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            }

            // updated is a full 8-byte millisecond value, unlike the 4-byte second fields above.
            if (sz > packedSize) {
                updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));

                if (tz != null) {
                    updated = AtomTime.toUTC(tz, updated);
                }

                packedSize += 8;
                String str = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
                // A blank string stands for a null nest, matching createPacket, which writes null
                // as an empty string.
                if (!str.trim().isEmpty()) {
                    nest = UUID.fromString(str);
                }
            }

            if (sz > packedSize) {
                String str = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
                // Same blank-means-null rule as nest.
                if (!str.trim().isEmpty()) {
                    uuid = UUID.fromString(str);
                }
            }

            if (sz > packedSize) {
                this.watcherId = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                if (watcherId == 0xFFFFFFFFL) {
                    watcherId = -1;
                }
            }
        }
        // The header wins over the bytes consumed, so a caller stepping by getPackedSize lands on
        // the next record even when this one carries trailing fields not read here. Example:
        // header 120, fields consumed 112, packedSize becomes 120.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    @Override
    public byte[] createPacket() {
        // Packs with no time-zone shift.
        return createPacket(null);
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        byte[] packet = Toolbox.packDWord(this.id);
        packet = Toolbox.append(packet, Toolbox.packString(this.name));
        packet = Toolbox.append(packet, Toolbox.packString(this.fullName));
        packet = Toolbox.append(packet, Toolbox.packString(this.chiefName));
        packet = Toolbox.append(packet, Toolbox.packString(this.buchName));
        // Addresses and passport pack themselves, with the tz variant only when a tz was given.
        packet = Toolbox.append(packet, tz != null ? this.address.createPacket(tz) : this.address.createPacket());
        packet = Toolbox.append(packet, tz != null ? this.postAddress.createPacket(tz) : this.postAddress.createPacket());
        packet = Toolbox.append(packet, Toolbox.packString(this.inn));
        packet = Toolbox.append(packet, Toolbox.packString(this.kpp));
        packet = Toolbox.append(packet, Toolbox.packString(this.okpo));
        packet = Toolbox.append(packet, Toolbox.packString(this.ogrn));
        packet = Toolbox.append(packet, Toolbox.packString(this.remark));
        packet = Toolbox.append(packet, Toolbox.packString(this.account));
        packet = Toolbox.append(packet, Toolbox.packString(bik));
        packet = Toolbox.append(packet, Toolbox.packDWord(typeID));
        packet = Toolbox.append(packet, Toolbox.packWord(flags));
        packet = Toolbox.append(packet, Toolbox.packString(licenseNumber));
        // Timestamps become whole seconds; with a tz they are first shifted by AtomTime.toLocal.
        packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, licenseDate) : licenseDate).getTime() / 1000));
        packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, licenseExpire) : licenseExpire).getTime() / 1000));
        packet = Toolbox.append(packet, Toolbox.packDWord((tz != null ? AtomTime.toLocal(tz, birthday) : birthday).getTime() / 1000));
        packet = Toolbox.append(packet, tz != null ? this.passport.createPacket(tz) : this.passport.createPacket());

        // Phone count as a word, matching the count the constructor reads before the phone
        // records.
        packet = Toolbox.append(packet, Toolbox.packWord(this.phones.size()));

        for (Object p : this.phones) {
            // Each list element must also be IPackable for this cast to succeed.
            packet = Toolbox.append(packet, tz != null ? ((IPackable) p).createPacket(tz) : ((IPackable) p).createPacket());
        }
        packet = Toolbox.append(packet, Toolbox.packString(timezone));
        packet = Toolbox.append(packet, Toolbox.packString(email));

        // A null updated is written as 0, which the constructor reads back as the epoch rather
        // than as null.
        packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
        packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
        packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));

        packet = Toolbox.append(packet, Toolbox.packDWord(watcherId));
        // The length includes the header. Example: 100 body bytes give the word 102; at 65533 body
        // bytes, 65533 + 2 reaches 0xFFFF, so the escape word and a dword of 65539 (body plus 6)
        // are written instead.
        if (packet.length + 2 >= 0xffff) {
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
        }
        return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    }

    @Override
    public int getPackedSize() {
        // Stays 0 unless the object was built from bytes.
        return packedSize;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public String getChiefName() {
        return chiefName;
    }

    @Override
    public void setChiefName(String chiefName) {
        this.chiefName = chiefName;
    }

    @Override
    public String getBuchName() {
        return buchName;
    }

    @Override
    public void setBuchName(String buchName) {
        this.buchName = buchName;
    }

    @Override
    public Address getAddress() {
        return address;
    }

    @Override
    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public Address getPostAddress() {
        return postAddress;
    }

    @Override
    public void setPostAddress(Address postAddress) {
        this.postAddress = postAddress;
    }

    @Override
    public String getInn() {
        return inn;
    }

    @Override
    public void setInn(String inn) {
        this.inn = inn;
    }

    @Override
    public String getKpp() {
        return kpp;
    }

    @Override
    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    @Override
    public String getOkpo() {
        return okpo;
    }

    @Override
    public void setOkpo(String okpo) {
        this.okpo = okpo;
    }

    @Override
    public String getOgrn() {
        return ogrn;
    }

    @Override
    public void setOgrn(String ogrn) {
        this.ogrn = ogrn;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String getBik() {
        return bik;
    }

    @Override
    public void setBik(String bik) {
        this.bik = bik;
    }

    @Override
    public long getTypeID() {
        return typeID;
    }

    @Override
    public void setTypeID(long typeID) {
        this.typeID = typeID;
    }
    
    @Override
    public String getLicenseNumber() {
        return licenseNumber;
    }

    @Override
    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    @Override
    public Timestamp getLicenseDate() {
        return licenseDate;
    }

    @Override
    public void setLicenseDate(Timestamp licenseDate) {
        this.licenseDate = licenseDate;
    }

    @Override
    public Timestamp getLicenseExpire() {
        return licenseExpire;
    }

    @Override
    public void setLicenseExpire(Timestamp licenseExpire) {
        this.licenseExpire = licenseExpire;
    }

    @Override
    public String toString() {
        // The name, then ", city" and ", country" only when each is non-empty; for example name N
        // with city C and an empty country gives "N, C".
        return name + (this.address != null && !this.address.getCity().isEmpty() ? ", " + this.address.getCity() : "")
                + (this.address != null && !this.address.getCountry().isEmpty() ? ", " + this.address.getCountry() : "");
    }

    /* *******************
     * ICustomer methods
     *********************/
    @Override
    public int getFlags() {
        return this.flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;

    }

    @Override
    public Date getBirthday() {
        return birthday;
    }

    @Override
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    @Override
    public Passport getPassport() {
        return passport;
    }

    @Override
    public void setPassport(Passport passport) {
        this.passport = passport;
    }

    @Override
    public List<IPhone> getPhones() {
        return phones;
    }

    @Override
    public void setPhones(List<IPhone> phones) {
        this.phones = phones;
    }

    /* *************************
     *   Экземплярные методы
     ******************************/
    @Override
    public long getId() {
        return id;
    }

    @Override
    public ICustomer setId(long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getTimeZone() {
        return timezone;
    }

    @Override
    public ICustomer setTimeZone(String tz) {
        this.timezone = tz;
        return this;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean isDeleted() {
        // Bit 15 of the 16-bit flags word marks deletion.
        return (this.flags & STATUS_DELETED) != 0;
    }

    @Override
    public void setDeleted(boolean on) {
        // Sets or clears only the deletion bit; all other flag bits keep their values.
        if (on) {
            this.flags |= STATUS_DELETED;
        } else {
            this.flags &= ~STATUS_DELETED;
        }
    }

    /**
     * Returns the first current phone whose number equals p's after Toolbox.normalizePhoneNumber,
     * so two spellings of one number count as the same phone; returns null when nothing matches.
     */
    private IPhone contains(IPhone p) {
        String s = Toolbox.normalizePhoneNumber(p.getPhone());
        for (IPhone x : this.phones) {
            if (s.equals(Toolbox.normalizePhoneNumber(x.getPhone()))) {
                return x;
            }
        }
        return null;
    }

    @Override
    public long getWatcherId() {
        return this.watcherId;
    }

    @Override
    public ICustomer setWatcherId(long id) {
        watcherId = id;
        return this;
    }

    /**
     * Copies the descriptive fields of c onto this object; id, flags, email, license data,
     * parameters, actions, calendar, updated, nest and uuid keep their current values.
     */
    @Override
    public void actualize(ICustomer c) {
        this.name = c.getName();
        this.fullName = c.getFullName();
        this.chiefName = c.getChiefName();
        this.buchName = c.getBuchName();
        this.inn = c.getInn();
        this.kpp = c.getKpp();
        this.okpo = c.getOkpo();
        this.ogrn = c.getOgrn();
        this.bik = c.getBik();
        this.account = c.getAccount();
        this.remark = c.getRemark();
        this.typeID = c.getTypeID();
        this.birthday = c.getBirthday();
        this.timezone = c.getTimeZone();
        // обновляем адреса и паспорт
        this.address = c.getAddress().clone();
        // Clones give this object its own address and passport instances, so later edits to c's
        // sub-objects do not reach this one.
        this.postAddress = c.getPostAddress().clone();
        this.passport = c.getPassport().clone();

        this.watcherId = c.getWatcherId();
        // The existing list is refilled under its own lock rather than replaced, so code holding
        // or synchronizing on it sees the new contents; the phone objects themselves are shared
        // with c.
        synchronized (phones) {
            this.phones.clear();
            this.phones.addAll(c.getPhones());
        }
    }

    @Override
    public ICustomer clone() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.CUSTOMER;
    }

    @Override
    public String ident() {
        return uuid.toString();
    }

    @Override
    public Timestamp getUpdated() {
        return this.updated;
    }

    @Override
    public UUID getNest() {
        return this.nest;
    }

    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    @Override
    public ICustomer setUpdated(Timestamp updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public ICustomer setNest(UUID nest) {
        this.nest = nest;
        return this;
    }

    @Override
    public ICustomer setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public ICustomer rawUpdate() throws SQLException {
        return this;
    }

    /**
     * Writes the EPPSBuffer layout that apply reads. It differs from createPacket: there is no id
     * or license data, and parameters, actions and the calendar are included. nest and uuid must
     * be non-null here; a null updated is written as 0.
     */
    @Override
    public EPPSBuffer pack(TimeZone tz) {
        // Field order here is the contract with apply, so both must change together. birthday goes
        // as plain seconds with no tz shift, matching the read in apply.
        EPPSBuffer packet = new EPPSBuffer().putString(name).putString(fullName).putString(chiefName).putString(buchName)
                .append(address.pack(tz)).append(postAddress.pack(tz))
                .putString(inn).putString(kpp).putString(okpo).putString(ogrn)
                .putString(remark).putString(account).putString(bik)
                .putDWord(typeID).putWord(flags).putDWord(birthday.getTime() / 1000)
                .append(passport.pack(tz))
                .putString(timezone).putString(email);
        packet.putWord(phones.size());
        for (IPhone p : phones) {
            packet.append(((IEPPSObject) p).pack(tz));
        }
        // Parameters and actions each pack themselves, so their elements must be IEPPSObject for
        // these casts.
        packet.putWord(params.size());
        for (IParameter p : params) {
            packet.append(((IEPPSObject) p).pack(tz));
        }
        packet.putWord(actions.size());
        for (IPhoneAction p : actions) {
            packet.append(((IEPPSObject) p).pack(tz));
        }

        try {
            packet.putWord(calendar.size());
            for (Map.Entry<String, Integer> p : calendar.entrySet()) {
                // A new SimpleDateFormat per entry, working in the JVM default time zone, turns
                // each yyyy-MM-dd key into epoch seconds.
                packet.putDWord((new java.text.SimpleDateFormat("yyyy-MM-dd")).parse(p.getKey()).getTime() / 1000);
                packet.putByte(p.getValue());
            }
            packet.putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
                    .putString(nest.toString())
                    .putString(uuid.toString());
        } catch (java.text.ParseException ex) {
            // On a key that fails to parse, the error is logged, and no later calendar entries,
            // nor updated, nest or uuid, are written to the buffer.
            Log.log("objectFactory", "customer: " + name).error(ex, ex);
        }
        return packet.createMarked();
    }

    /**
     * Reads the pack layout into this object, treating originID as the watcher the data came from.
     * The buffer is marked on entry and released in finally on every exit path.
     */
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        boolean complete = true;

        try {
            packet.mark();
            // throws WatcherNotFoundException for an unknown origin
            GuardFactoryAbstract.getInstance().getWatcher(originID);
            // The origin becomes this customer's watcher.
            watcherId = originID;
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
            // typeID is read before the phones and parameters because it picks their classes: 3
            // selects the watcher variants, any other value the customer ones.
            typeID = packet.getDWord();
            flags = packet.getWord();
            // Seconds to milliseconds with no tz shift, mirroring pack.
            birthday = new Date(packet.getDWord() * 1000);
            passport.apply(remote, originID, tz, packet);
            timezone = packet.getString();
            email = packet.getString();
            // Starts by treating every current phone as removed; each one matched below is taken
            // off this list.
            List<IPhone> toDelete = new ArrayList<>();
            toDelete.addAll(phones);
            int count = packet.getWord();
            for (int i = 0; i < count; i++) {
                IPhone p = (IPhone) ObjectFactoryAbstract.getInstance().create(remote,
                        typeID == 3L ? IWatcherPhone.class : ICustomerPhone.class, originID, tz, packet);
                // Example: current phones A and B, incoming B' (same normalized number as B) and
                // C. B is updated from B', C is appended, and A is removed afterwards. Phones
                // appended earlier in this loop are searched too, so a number repeated in one
                // packet updates that phone instead of adding a second.
                IPhone x = contains(p);
                if (x != null) {
                    toDelete.remove(x);
                    x.actualize(p);
                } else {
                    phones.add(p);
                }
            }
            for (IPhone x : toDelete) {
                phones.remove(x);
            }

            count = packet.getWord();
            // Parameters, actions and the calendar are replaced wholesale, unlike phones.
            params.clear();
            for (int i = 0; i < count; i++) {
                params.add((IParameter) ObjectFactoryAbstract.getInstance().create(remote,
                        typeID == 3L ? IWatcherParameter.class : ICustomerParameter.class, originID, tz, packet));
            }

            count = packet.getWord();
            actions.clear();
            for (int i = 0; i < count; i++) {
                actions.add((IPhoneAction) ObjectFactoryAbstract.getInstance().create(remote,
                        IPhoneAction.class, originID, tz, packet));
            }

            count = packet.getWord();
            calendar.clear();
            for (int i = 0; i < count; i++) {
                // Seconds become a yyyy-MM-dd key in the JVM default zone, the inverse of the
                // parse in pack.
                String key = (new java.text.SimpleDateFormat("yyyy-MM-dd")).format(new Date(packet.getDWord() * 1000));
                int val = packet.getByte();
                calendar.put(key, val);
            }

            // Only updated gets the tz shift; each branch reads the long once.
            updated = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong());
            nest = UUID.fromString(packet.getString());
            uuid = UUID.fromString(packet.getString());
        } catch (WatcherNotFoundException e) {
            return false;
        } catch (OutOfBufferException e) {
            return complete;
        } finally {
            // Runs on every exit, pairing with the mark above.
            packet.release();
        }

        return complete;
    }

    /**
     * Re-applies each phone's own packed form to that phone under the given origin and tz. Every
     * phone is visited even after a failure, and the result is false if any of them returned
     * false.
     */
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        boolean complete = true;
        for (IPhone p : phones) {
            if (!((IEPPSObject) p).apply(remote, originID, tz, ((IEPPSObject) p).pack(tz))) {
                complete = false;
            }
        }
        return complete;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new CustomerPrototype(packet, offset);
    }

}
