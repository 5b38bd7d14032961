/*
 * Holds one contract record and converts it between three forms: a length-prefixed legacy byte
 * packet (the byte[] constructors and createPacket), an EPPSBuffer exchange form (pack and apply),
 * and Java serialization. The lists of guarded object ids and responsibles can be rebuilt from the
 * GuardFactoryAbstract singleton. That singleton is also asked for watchers, customers, objects
 * and nest ids. When apply cannot resolve a responsible or object by its ident, the ident is kept
 * in a transient set, and the three-argument apply retries it later, returning true only once
 * nothing is left pending. Boolean options share one int of bit flags, which travels as a 16-bit
 * word in both packet forms.
 */
package smpo.common.prototypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.ContractPayment;
import smpo.common.enums.ContractStatus;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IResponsible;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class ContractPrototype
        implements IPackable, Serializable, IContract, IEPPSObject
{
    /**
     * Bit masks inside flags; each setter sets or clears only its own bit and leaves the others,
     * and all seven masks fit in the low byte of the 16-bit word the packets carry.
     */
    private static final int STATUS_EPPS_CONTRACT    = 0x0001;
    private static final int STATUS_BALANCE_CONTROL  = 0x0002;
    private static final int STATUS_SELF_GUARD       = 0x0004;
    private static final int STATUS_COLLECTION       = 0x0008;
    private static final int STATUS_AUTORENEWAL      = 0x0010;
    private static final int STATUS_NOTIFIED         = 0x0020;
    private static final int STATUS_SUSPENDED        = 0x0040;

    /**
     * -1 means not assigned; the legacy packet writes it as a 32-bit word, and the decoder maps
     * 0xFFFFFFFF back to -1, as it does for executorID, customerID and customerTypeID.
     */
    protected long    id = -1;
    protected String    number = "";
    protected long      executorID = -1;
    protected long      customerID = -1;
    protected long      customerTypeID = -1;
    protected Timestamp dateStart = AtomTime.currentTime();
    /**
     * Defaults to now plus 315360000*100 ms, which is 31,536,000,000 ms or 365 days.
     */
    protected Timestamp dateEnd = new Timestamp(AtomTime.currentTime().getTime()+315360000L*100);
    protected Timestamp suspendTill = null;
    protected double    cost = 0;
    protected double    balance = 0; // результирующее поле (запросное)
    protected double    balanceLimit = 0; // величина лимита расходов
    protected ContractStatus status = ContractStatus.Unknown;
    protected Timestamp datePause = null;
    /**
     * Starts at epoch zero rather than null, so both packers can write it without a null check.
     */
    protected Timestamp paymentDay = new Timestamp(0);
    protected ContractPayment paymentPeriod = ContractPayment.Month;
    /**
     * Concurrent collections let callers iterate these while refresh methods clear and rebuild
     * them on another thread without ConcurrentModificationException.
     */
    protected List<IResponsible> responsibles = new CopyOnWriteArrayList<IResponsible>();
    protected Set<Long> objects = ConcurrentHashMap.newKeySet();
    /**
     * When set, createPacket writes this customer's type id instead of customerTypeID, and pack
     * nests the whole customer.
     */
    protected ICustomer customer = null;
    /**
     * Set only by the decoding constructor; stays 0 for instances built any other way.
     */
    protected transient int packedSize = 0;
    protected Timestamp updated = null;
    protected UUID nest = null;
    protected UUID uuid = null;
    protected int flags = 0;

    /**
     * Idents that apply could not resolve yet; the three-argument apply retries them. Transient,
     * so serialization never carries pending lookups.
     */
    protected transient Set<String> objectIdents = new HashSet<String>();
    protected transient Set<String> responsibleIdents = new HashSet<String>();

    public ContractPrototype(){};

    /**
     * Deserialization does not run field initializers for transient fields, so without recreating
     * these two sets they would be null after readObject.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        objectIdents = new HashSet<String>();
        responsibleIdents = new HashSet<String>();
    };

    public ContractPrototype(byte[] packet, int offset)
    {
        this(packet, offset, null);
    }

    public ContractPrototype(byte[] packet, int offset, TimeZone tz)
    {
        // Header: a 16-bit total size that includes the header itself, or the escape 0xFFFF
        // followed by a 32-bit size, making the header 6 bytes.
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 0xFFFF)
        {
            sz = (int)Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        };
        // A size no larger than the header means an empty record, so every field keeps its
        // default.
        if (sz > packedSize)
        {
            number = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            executorID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (executorID == 0xFFFFFFFFL) executorID = -1;
            customerID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (customerID == 0xFFFFFFFFL) customerID = -1;
            // Dates travel as seconds and are scaled to milliseconds; 0 stands for no date, and a
            // zone, if given, converts the stored local time to UTC.
            dateStart = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize)*1000);
            packedSize += 8;
            if (dateStart.getTime() == 0) dateStart = null;
            else
                if (tz != null) dateStart = AtomTime.toUTC(tz, dateStart);
            dateEnd = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize)*1000);
            packedSize += 8;
            if (dateEnd.getTime() == 0) dateEnd = null;
            else
                if (tz != null) dateEnd = AtomTime.toUTC(tz, dateEnd);
            cost = Toolbox.unpackFloat(packet, offset + packedSize);
            packedSize += 4;
            // Word count followed by that many 32-bit object ids; a second list near the end of
            // the packet may replace these.
            int count = Toolbox.unpackWord(packet, offset + packedSize); packedSize += 2;
            for(int i = 0; i < count; i++)
            {
                long objectID = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                objects.add(objectID);
            };
            // Every section from here on is optional and read only while bytes remain, so a
            // shorter packet from an older writer leaves the later fields at their defaults.
            if (packedSize < sz)
            {
                int cnt = Toolbox.unpackWord(packet, offset + packedSize); packedSize += 2;
                for(int i = 0; i < cnt; i++)
                {
                    ResponsiblePrototype p = new ResponsiblePrototype(packet, offset +packedSize, tz);
                    this.responsibles.add(p);
                    packedSize += p.getPackedSize();
                };
            };
            if (packedSize < sz)
            {
                // An ordinal outside the enum keeps the current value instead of throwing.
                status = enumAt(ContractStatus.values(), Toolbox.unpackWord(packet, offset + packedSize), status);
                packedSize += 2;
            };
            if (sz > packedSize)
            {
                // Unlike the other dates, updated travels in milliseconds, not seconds.
                updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
                if (tz != null) updated = AtomTime.toUTC(tz, updated);
                packedSize += 8;
                String str = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
                // A blank string leaves nest null.
                if (!str.trim().isEmpty()) nest = UUID.fromString(str);
            };
            if (sz > packedSize)
            {
                balance = Toolbox.unpackFloat(packet, offset + packedSize); packedSize += 4;
            };
            if (sz > packedSize)
            {
                flags = Toolbox.unpackWord(packet, offset + packedSize); packedSize += 2;
            };
            if (sz > packedSize)
            {
                balanceLimit = Toolbox.unpackFloat(packet, offset + packedSize); packedSize += 4;
            };
            if (sz > packedSize)
            {
                String str = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
                if (!str.trim().isEmpty()) uuid = UUID.fromString(str);
            };
            if (sz > packedSize)
            {
                suspendTill = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize)*1000);
                packedSize += 8;
                if (suspendTill.getTime() == 0) suspendTill = null;
                else
                    if (tz != null) suspendTill = AtomTime.toUTC(tz, suspendTill);
            };
            if (sz > packedSize)
            {
                datePause = new Timestamp(Toolbox.unpackLong(packet, offset+ packedSize)*1000);
                packedSize += 8;
                if (datePause.getTime() == 0) datePause = null;
                else
                    if (tz != null) datePause = AtomTime.toUTC(tz, datePause);
            };
            if (sz > packedSize)
            {
                customerTypeID = Toolbox.unpackDWord(packet, offset + packedSize); packedSize += 4;
                if (customerTypeID == 0xFFFFFFFFL) customerTypeID = -1;
            };
            if (sz > packedSize)
            {
                id = Toolbox.unpackDWord(packet, offset + packedSize); packedSize += 4;
                if (id == 0xFFFFFFFFL) id = -1;
            };
            if (packedSize < sz)
            {
                // The second object list replaces the first one rather than adding to it.
                objects.clear();
                int cnt = Toolbox.unpackWord(packet, offset + packedSize); packedSize += 2;
                for(int i = 0; i < cnt; i++)
                {
                    long objectId = Toolbox.unpackDWord(packet, offset + packedSize);
                    this.objects.add(objectId);
                    packedSize += 4;
                };
            };
            if (packedSize < sz)
            {
                // paymentDay also travels in milliseconds, and a 0 value becomes epoch zero, not
                // null.
                paymentDay = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
                if (tz != null) paymentDay = AtomTime.toUTC(tz, paymentDay);
                packedSize += 8;
                paymentPeriod = enumAt(ContractPayment.values(), Toolbox.unpackWord(packet, offset + packedSize), paymentPeriod);
                packedSize += 2;
            }
        };
        // The declared size wins over what was consumed, so callers that advance by getPackedSize
        // skip unknown trailing bytes; for example sz 120 with 110 bytes read gives 120.
        if (packedSize != sz) packedSize = sz;
    };

    /**
     * Maps a packed ordinal back to an enum constant; for example ordinal 99 on a 5-constant enum
     * returns fallback, and ordinal 2 returns values[2].
     */
    private static <E extends Enum<E>> E enumAt(E[] values, int ordinal, E fallback)
    {
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : fallback;
    };

    @Override
    public byte[] createPacket()
    {
        // Without a zone, dates are written as stored.
        return createPacket(null);
    };

    @Override
    public byte[] createPacket(TimeZone tz)
    {
        // Side effect: a missing nest is filled in from the factory and kept in the field.
        if ((nest == null) && (GuardFactoryAbstract.getInstance() != null)) nest = GuardFactoryAbstract.getInstance().getNest();
        byte[] packet = Toolbox.packString(number);
        packet = Toolbox.append(packet, Toolbox.packDWord(executorID));
        packet = Toolbox.append(packet, Toolbox.packDWord(customerID));
        // Null dates are written as 0 seconds, which the decoder turns back into null; with a
        // zone, UTC is converted to that zone's local time first.
        packet = Toolbox.append(packet, Toolbox.packLong((tz != null ? AtomTime.toLocal(tz, dateStart == null ? new Timestamp(0) : dateStart) : dateStart == null ? new Timestamp(0) : dateStart).getTime()/1000));
        packet = Toolbox.append(packet, Toolbox.packLong((tz != null ? AtomTime.toLocal(tz, dateEnd == null ? new Timestamp(0) : dateEnd) : dateEnd == null ? new Timestamp(0) : dateEnd).getTime()/1000));
        packet = Toolbox.append(packet, Toolbox.packFloat((float)cost));
        packet = Toolbox.append(packet, Toolbox.packWord(objects.size()));
        // Object ids are written in set iteration order, which the decoder does not depend on.
        for(long objectID: objects) packet = Toolbox.append(packet, Toolbox.packDWord(objectID));
        packet = Toolbox.append(packet, Toolbox.packWord(responsibles.size()));
        for(IResponsible p: responsibles)
        {
            // Each responsible must also implement IPackable, because it is written as its own
            // nested packet, and the decoder reads it back with ResponsiblePrototype.
            packet = Toolbox.append(packet, (tz != null ? ((IPackable)p).createPacket(tz) : ((IPackable)p).createPacket()));
        }
        // Enum values travel as ordinals, so reordering ContractStatus or ContractPayment
        // constants changes what stored packets mean.
        packet = Toolbox.append(packet, Toolbox.packWord(status.ordinal()));
        packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime()));
        packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
        packet = Toolbox.append(packet, Toolbox.packFloat((float)balance));
        packet = Toolbox.append(packet, Toolbox.packWord(flags));
        packet = Toolbox.append(packet, Toolbox.packFloat((float)balanceLimit));
        packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
        packet = Toolbox.append(packet, Toolbox.packLong((tz != null ? AtomTime.toLocal(tz, suspendTill == null ? new Timestamp(0) : suspendTill) : suspendTill == null ? new Timestamp(0) : suspendTill).getTime()/1000));
        packet = Toolbox.append(packet, Toolbox.packLong((tz != null ? AtomTime.toLocal(tz, datePause == null ? new Timestamp(0) : datePause) : datePause == null ? new Timestamp(0) : datePause).getTime()/1000));
        // Prefers the attached customer's type id, so a decoded packet may carry a different
        // customerTypeID than this field.
        packet = Toolbox.append(packet, Toolbox.packDWord(customer == null ? customerTypeID : customer.getTypeID()));
        // id и повторный список объектов
        packet = Toolbox.append(packet, Toolbox.packDWord(id));
        // The same ids as the first list, in the position the decoder reads last; the decoder lets
        // this copy replace the first.
        packet = Toolbox.append(packet, Toolbox.packWord(objects.size()));
        for(long objectId: objects) packet = Toolbox.append(packet, Toolbox.packDWord(objectId));
        packet = Toolbox.append(packet, Toolbox.packLong(paymentDay == null ? 0 : (tz != null ? AtomTime.toLocal(tz, paymentDay) : paymentDay).getTime()));
        packet = Toolbox.append(packet, Toolbox.packWord(paymentPeriod.ordinal()));

        // Chooses the header: a 100-byte body gets word 102, while a 65533-byte body reaches
        // 65535, so it gets 0xFFFF and the dword 65539, counting the 6-byte header.
        if (packet.length + 2 >= 0xFFFF)
        {
            return Toolbox.append(
                Toolbox.append(
                        Toolbox.packWord(0xFFFF)
                        , Toolbox.packDWord(packet.length + 6)
                ),
                packet
            );
        } else
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    };

    @Override
    public int      getPackedSize() {
        return packedSize;
    };

    @Override
    public String   getNumber() {
        return number;
    };

    @Override
    public void     setNumber(String number) {
        this.number = number;
    };

    @Override
    public long     getExecutorID() {
        return executorID;
    };

    @Override
    public void     setExecutorID(long executorID) {
        this.executorID = executorID;
    };

    @Override
    public long     getCustomerID() {
        return customerID;
    };

    @Override
    public void     setCustomerID(long custonerID) {
        this.customerID = custonerID;
    };

    @Override
    public double   getCost() {
        return this.cost;
    };

    @Override
    public void     setCost(double cost) {
        this.cost = cost;
    };

    @Override
    public Timestamp getDateStart() {
        return dateStart;
    };

    @Override
    public void     setDateStart(Timestamp dateStart) {
        this.dateStart = dateStart;
    };

    @Override
    public Timestamp getDateEnd() {
        return dateEnd;
    };

    @Override
    public void     setDateEnd(Timestamp dateEnd) {
        this.dateEnd = dateEnd;
    };

    @Override
    public Timestamp    getDatePause() {
        return datePause;
    };

    @Override
    public IContract    setDatePause(Timestamp datePause) {
        this.datePause = datePause;
        return this;
    };

    /**
     * Rebuilds objects in place from the factory's object list, keeping those that are not
     * deleted, have the same watcher as executorID and have this contract's id, and returns that
     * same live set. With id -1 the set is left empty.
     */
    @Override
    public Set<Long> refreshObjectList() {
        objects.clear();
        if (id != -1) {
            for (IGuardObject o : GuardFactoryAbstract.getInstance().getObjectList()) {
                if (!o.isDeleted() && o.getWatcherId() == this.executorID) {
                    if (this.id == o.getContractId()) objects.add(o.getId());
                }
            }
        }
        return objects;
    };

    @Override
    public void refreshResponsibles()
    {
        // Rebuilds the list from the factory: responsibles that are not deleted, belong to
        // executorID and list this contract's id, sorted by their toString text. An empty number
        // leaves the list empty.
        responsibles.clear();
        if (!this.number.isEmpty())
            GuardFactoryAbstract
                    .getInstance()
                    .getResponsibleList()
                    .stream()
                        .filter(  r->
                                    !r.isDeleted()
                                    && r.getWatcherId() == this.executorID
                                    && r.getContracts().contains(this.id)
                        )
                        .sorted((r1, r2)-> r1.toString().compareTo(r2.toString()))
                        .forEach(
                                r -> {
                                    responsibles.add(r);
                                }
                        );
    };

    @Override
    public ContractStatus getStatus() {
        return status;
    };

    @Override
    public IContract setStatus(ContractStatus status) {
        this.status = status;
        return this;
    };

    @Override
    public String getTimeZone() {
        try {
            // Any failure, such as an unknown watcher, falls back to the default zone id.
            return GuardFactoryAbstract.getInstance().getWatcher(executorID).getTimeZone();
        } catch(Exception ex) {
            return Tz.getDefaultID();
        }
    };

    @Override
    public void setDeleted(boolean b)
    {
        // Clearing the flag sets Unknown, so the status held before deletion is not restored.
        status = b?(ContractStatus.Deleted):(ContractStatus.Unknown);
    };

    @Override
    public boolean isDeleted()
    {
        return status == ContractStatus.Deleted;
    };

    @Override
    public Set<Long> getDeviceList() {
        Set<Long> set = new HashSet<Long>();
        // Calls refreshObjectList first, so objects is rebuilt as a side effect; ids the factory
        // cannot find are printed to stderr and skipped.
        for (long id : this.refreshObjectList()) {
            try {
                IGuardObject o = GuardFactoryAbstract.getInstance().getObject(id);
                set.addAll(o.getDeviceList());
            } catch (ObjectNotFoundException ex) {
                ex.printStackTrace(System.err);
            };
        };
        return set;
    }

    @Override
    public List<IResponsible> getResponsibles() {
        return this.responsibles;
    };

    @Override
    public Set<Long> getObjects() {
        return this.objects;
    };

    @Override
    public boolean isEPPSContract() {
        // Each flag getter tests one bit; for example flags 0x0012 reports balance control and
        // auto-renewal on and the rest off.
        return (flags & STATUS_EPPS_CONTRACT) != 0;
    };

    @Override
    public void setEPPSContract(boolean on) {
        if (on) flags |= STATUS_EPPS_CONTRACT; else flags &= ~STATUS_EPPS_CONTRACT;
    };

    @Override
    public boolean isBalanceControl() {
        return (flags & STATUS_BALANCE_CONTROL) != 0;
    };

    @Override
    public void    setBalanceControl(boolean on) {
        if (on) flags |= STATUS_BALANCE_CONTROL; else flags &= ~STATUS_BALANCE_CONTROL;
    };

    @Override
    public double   getBalance() {
        return this.balance;
    };

    @Override
    public void     setBalance(double balance) {
        this.balance = balance;
    };

    @Override
    public double   getBalanceLimit() {
        return this.balanceLimit;
    };

    @Override
    public void     setBalanceLimit(double balanceLimit) {
        this.balanceLimit = balanceLimit;
    };

    @Override
    public boolean isSelfGuard() {
        return (flags & STATUS_SELF_GUARD) != 0;
    };

    @Override
    public void    setSelfGuard(boolean on) {
        if (on) flags |= STATUS_SELF_GUARD; else flags &= ~STATUS_SELF_GUARD;
    };

    @Override
    public boolean isCollection() {
        return (flags & STATUS_COLLECTION) != 0;
    };

    @Override
    public void    setCollection(boolean on) {
        if (on) flags |= STATUS_COLLECTION; else flags &= ~STATUS_COLLECTION;
    };

    @Override
    public boolean isAutoRenewal() {
        return (flags & STATUS_AUTORENEWAL) != 0;
    };

    @Override
    public void    setAutoRenewal(boolean on) {
        if (on) flags |= STATUS_AUTORENEWAL; else flags &= ~STATUS_AUTORENEWAL;
    };

    @Override
    public boolean isSuspended() {
        return (this.flags & STATUS_SUSPENDED) != 0;
    };

    @Override
    public IContract setSuspended(boolean on) {
        if (on) this.flags |= STATUS_SUSPENDED; else this.flags &= ~STATUS_SUSPENDED;
        return this;
    };

    @Override
    public boolean isNotified() {
        return (flags & STATUS_NOTIFIED) != 0;
    };

    @Override
    public void    setNotified(boolean on) {
        if (on) flags |= STATUS_NOTIFIED; else flags &= ~STATUS_NOTIFIED;
    };

    @Override
    public long getId() {
        return id;
    };

    @Override
    public IContract setId(long id) {
        this.id = id;
        return this;
    };

    @Override
    public long getWatcherId() {
        return this.executorID;
    };

    @Override
    public IContract setWatcherId(long id) {
        return this;
    };

    @Override
    public String toString() {
        try {
            // Adds the customer's name looked up by customerID; an unknown customer leaves just
            // the number.
            return "№ " + this.number + ", " + GuardFactoryAbstract.getInstance().getCustomer(customerID).getName();
        } catch(CustomerNotFoundException ex) {
            return "№ " + this.number;
        }
    };

    @Override
    public ICustomer getCustomer() {
        return this.customer;
    };

    public long getCustomerTypeId() {
        return customerTypeID;
    };

    @Override
    public void setCustomer(ICustomer customer) {
        this.customer = customer;
    };

    @Override
    public Timestamp getSuspendTill() {
        return this.suspendTill;
    };

    @Override
    public IContract setSuspendTill(Timestamp suspendTill) {
        this.suspendTill = suspendTill;
        return this;
    };

    @Override
    public boolean isRemoveAllowed() {
        // Uses the cached objects without refreshing; any object that forbids removal returns
        // false, while ids the factory cannot find are printed and ignored.
        for (long id : getObjects()) {
            try {
                IGuardObject o = GuardFactoryAbstract.getInstance().getObject(id);
                if (!o.isRemoveAllowed()) return false;
            } catch(ObjectNotFoundException ex) {
                ex.printStackTrace(System.err);
            };
        };
        return true;
    };

    @Override
    public Timestamp getPaymentDay() {
        return this.paymentDay;
    };

    @Override
    public IContract setPaymentDay(Timestamp paymentDay) {
        this.paymentDay = paymentDay;
        return this;
    }

    @Override
    public ContractPayment getPaymentPeriod() {
        return paymentPeriod;
    }

    @Override
    public IContract setPaymentPeriod(ContractPayment paymentPeriod) {
        this.paymentPeriod = paymentPeriod;
        return this;
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.CONTRACT;
    }
            //__EPPS Interface
    @Override
    public String ident() {
        return uuid.toString();
    };

    @Override
    public Timestamp getUpdated()
    {
        return updated;
    };

    @Override
    public UUID getNest()
    {
        return nest;
    };
    @Override
    public UUID getUuid() {
        return uuid;
    };

    @Override
    public IContract setUpdated(Timestamp updated) {
        this.updated = updated;
        return this;
    };

    @Override
    public IContract setNest(UUID nest) {
        this.nest = nest;
        return this;
    };

    @Override
    public IContract setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    };

    @Override
    public IContract rawUpdate() throws SQLException {
        return this;
    };

    /**
     * EPPS format. The field order differs from createPacket and must match apply. nest, uuid and
     * paymentDay are dereferenced without null checks, so they must be set before packing; a null
     * updated is written as 0.
     */
    @Override
    public EPPSBuffer pack(TimeZone tz) {
        EPPSBuffer packet
                = new EPPSBuffer()
                    .putString(number)
                    .putLong(this.dateStart == null ? 0 : (tz != null ? AtomTime.toLocal(tz, this.dateStart) : this.dateStart).getTime()/1000)
                    .putLong(this.dateEnd == null ? 0 : (tz != null ? AtomTime.toLocal(tz, dateEnd) : dateEnd).getTime()/1000)
                    .putLong(this.datePause == null ? 0 : (tz != null ? AtomTime.toLocal(tz, datePause) : datePause).getTime()/1000)
                    .putFloat(new Double(cost).floatValue())
                    .putWord(status.ordinal());
        // Responsibles are sent as their idents only; the receiving apply resolves each by search.
        packet.putWord(this.responsibles.size());
        for (IResponsible p : responsibles)
            packet.putString(((IEPPSObject)p).ident());
        // A customer with a non-negative id is nested as its full packed form; otherwise a single
        // 0 word takes its place.
        if ((customer != null) && (customer.getId() >= 0))
        {
            packet.append(((IEPPSObject) customer).pack(tz));
        } else
            packet.putWord(0);
        packet
                .putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
                .putString(nest.toString())
                .putFloat(new Double(balance).floatValue())
                .putWord(flags)
                .putString(uuid.toString())
                .putFloat(Double.valueOf(balanceLimit).floatValue())
                .putLong(this.suspendTill == null ? 0 : (tz != null ? AtomTime.toLocal(tz, suspendTill) : suspendTill).getTime()/1000);
        packet.putWord(objects.size());
        for (long objectId : objects) {
            String numObject;
            try {
                // Objects are sent by ident; an id the factory cannot find is written as an empty
                // string, which keeps the count and positions aligned.
                numObject = ((IEPPSObject) GuardFactoryAbstract.getInstance().getObject(objectId)).ident();
            } catch(ObjectNotFoundException ex) {
                numObject = "";
            };
            packet.putString(numObject);
        };
        // paymentDay goes out in milliseconds, matching the read at the end of apply.
        packet
                .putLong((tz != null ? AtomTime.toLocal(tz, paymentDay) : paymentDay).getTime())
                .putWord(this.paymentPeriod.ordinal());
        ;
        return packet.createMarked();
    };

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        boolean complete = true;
        try {
            // mark here pairs with release in finally, which runs on every exit path, including
            // the early false return.
            packet.mark();
            // Only checks that the origin watcher exists; WatcherNotFoundException jumps to return
            // false before any field changes.
            GuardFactoryAbstract.getInstance().getWatcher(originID);
            this.executorID = originID;
            this.number = packet.getString();
            // Each ternary evaluates one branch only, so exactly one long is read per date; 0 is
            // not mapped to null here, unlike suspendTill.
            this.dateStart = (tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong()*1000)) : new Timestamp(packet.getLong()*1000));
            this.dateEnd = (tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong()*1000)) : new Timestamp(packet.getLong()*1000));
            this.datePause = (tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong()*1000)) : new Timestamp(packet.getLong()*1000));
            this.cost = packet.getFloat();
            this.status = enumAt(ContractStatus.values(), packet.getWord(), this.status);
            // Cleared before the read, so responsibles the sender no longer lists are dropped.
            responsibles.clear();
            int count = packet.getWord();
            for (int i = 0; i < count; i++) {
                String ident = packet.getString();
                IResponsible r = (IResponsible) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, ident, originID);
                if (r != null)
                    responsibles.add(r);
                else {
                    // Unresolved idents are kept for the three-argument apply, and the result
                    // becomes incomplete.
                    responsibleIdents.add(ident);
                    complete = false;
                };
            };
            // The customer block is always decoded into a fresh instance to keep the buffer
            // position right, even when an existing customer is then used instead.
            ICustomer c = (ICustomer) ObjectFactoryAbstract.getInstance().create(remote, ICustomer.class, originID, tz, packet);
            if (c.getUuid() != null)
            {
                customer = (ICustomer) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.CUSTOMER, c.getUuid().toString(), executorID);
                // An existing customer with the same uuid absorbs the received data and supplies
                // customerID; otherwise the fresh instance is kept and customerID is left
                // unchanged.
                if ((customer != null) && (customer != c)) {
                    customer.actualize(c);
                    customerID = customer.getId();
                } else {
                    Log.log("objectFactory", "customer not found 1").error(c.toString());
                    customer = c;
                };
            } else {
                Log.log("objectFactory", "customer not found 2").debug(c.toString());
                customer = c;
            };
            updated = (tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong()));
            nest = UUID.fromString(packet.getString());
            balance = packet.getFloat();
            flags = packet.getWord();
            uuid = UUID.fromString(packet.getString());
            this.balanceLimit = packet.getFloat();
            this.suspendTill = new Timestamp(packet.getLong()*1000);
            // A 0 value means no suspension date.
            if (this.suspendTill.getTime() == 0) this.suspendTill = null;
            else if (tz != null) this.suspendTill = AtomTime.toUTC(tz, this.suspendTill);
            count = packet.getWord();
            objects.clear();
            for (int i = 0; i < count; i++) {
                String ident = packet.getString();
                try {
                    // search may return null, which makes getId throw NullPointerException; the
                    // broad catch then parks the ident like any other failed lookup.
                    IGuardObject o = (IGuardObject) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID);
                    objects.add(o.getId());
                } catch (Exception ex) {
                    Log.log("objectFactory", "apply").error(ex, ex);
                    this.objectIdents.add(ident);
                    complete = false;
                };
            }
            paymentDay = (tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getLong())) : new Timestamp(packet.getLong()));
            paymentPeriod = enumAt(ContractPayment.values(), packet.getWord(), paymentPeriod);
        } catch(OutOfBufferException | WatcherNotFoundException e)
        {
            return false;
        } finally
        {
            packet.release();
        }
        // True only when every responsible and object ident was resolved in this pass.
        return complete;
    };

    @Override
    public boolean apply(UUID uuid, long originID, TimeZone tz) {
        boolean complete = true;
        Set<String> toDelete = new HashSet<String>();
        // Resolved idents are collected and removed after the loop, since removing from the set
        // while iterating it would throw.
        for(String ident: responsibleIdents)
        {
            IResponsible r = (IResponsible)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.RESPONSIBLE, ident, originID);
            if (r != null) {
                this.responsibles.add(r);
                toDelete.add(ident);
            } else
                complete = false;
        };
        for(String s: toDelete) responsibleIdents.remove(s);
        // Objects found on retry are added to the existing objects set without clearing it.
        for(String ident: objectIdents)
        {
            IGuardObject o = (IGuardObject)ObjectFactoryAbstract.getInstance().search(EPPSObjectType.OBJECT, ident, originID);
            if (o != null) {
                objects.add(o.getId());
                toDelete.add(ident);
            } else
                complete = false;
        };
        for(String ident: toDelete) objectIdents.remove(ident);
        // Returns false while any ident in either set is still unresolved, so callers can repeat
        // this until it returns true.
        return complete;
    };

    @Override
    public Object createInstance(byte[] packet, int offset) {
        // Lets a factory decode a legacy packet without a zone; callers advance by getPackedSize
        // of the result.
        return new ContractPrototype(packet, offset);
    };

};
