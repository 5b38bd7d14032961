/*
 * Describes a phone line and its SIM: number, type id, comment, SIM slot, active flag, balance,
 * balance limit, SIM card number and database id. The same field sequence has two encodings: a
 * self-sized byte array made by createPacket and read by the byte-array constructor, and an
 * EPPSBuffer body made by pack and read by apply. The constructor accepts shorter packets by
 * reading each trailing field only while the declared size reaches past the current offset.
 * equals, hashCode, compareTo and ident all rest on the phone string alone.
 */
package smpo.common.prototypes;

import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPhone;
import smpo.common.toolbox.Toolbox;

public class PhonePrototype implements IPackable, Comparable, IPhone, IEPPSObject{
    protected String phone = ""; // Телефон
    protected long typeID = -1; // Идентификатор типа телефона
    protected String comment = ""; // Комментарий к телефону
    protected String ccid = ""; // Номер симкарты
    protected int simNumber = 0; // Номер симки в устройстве
    protected double balance = 0.00; // Текущий баланс
    protected double balanceLimit = 0.00; // Лимит баланса
    protected boolean active = false; // Телефон активен(можно использовать для отправки сообщений)
    protected long phoneID = -1; //Идентификатор телефона в базе
    
    /**
     * Bytes taken by the packet this object was decoded from, header included; 0 for objects not
     * built from bytes.
     */
    protected transient int packedSize = 0;

    public PhonePrototype() {
    }
    
    public PhonePrototype(String phone) {
        super();
        this.phone = phone;
    }

    public PhonePrototype(byte[] data, int pos) {
        this(data, pos, null);
    }

    public PhonePrototype(byte[] data, int pos, TimeZone tz) {
        super();
        
        // The size counts its own header. packedSize is the offset from pos; it starts at 2 for
        // the word header and becomes 6 when 65535 signals a DWORD size.
        int sz = Toolbox.unpackWord(data, pos);
        packedSize = 2;
        if (sz == 65535) { // размер пакета записан в следующем DWORD
            sz = (int) Toolbox.unpackDWord(data, pos+packedSize);
            packedSize += 4;
        }

        // Each guard reads the next group only if the declared size reaches past the current
        // offset, so a shorter packet leaves later fields at their defaults. The first group ends
        // with two DWORDs that are read and discarded to keep the offsets aligned.
        if (sz > packedSize) { // начало совпадает с началом старой команды
            phone = Toolbox.unpackString(data, pos+packedSize);
            packedSize += Toolbox.packedStringSize(data, pos+packedSize);
            typeID = Toolbox.unpackDWord(data, pos+packedSize);
            packedSize += 4;
            // An all-ones DWORD becomes -1 in memory; simNumber and phoneID below get the same
            // treatment for their widths.
            if (typeID == 0xFFFFFFFFl) {
                typeID = -1;
            }
            comment = Toolbox.unpackString(data, pos+packedSize);
            packedSize += Toolbox.packedStringSize(data, pos+packedSize);
            simNumber = Toolbox.unpackWord(data, pos+packedSize);
            packedSize += 2;
            if (simNumber == 0xFFFF) {
                simNumber = -1;
            }
            active = (data[pos+packedSize] != 0);
            packedSize += 1;
            Toolbox.unpackDWord(data, pos+packedSize);
            packedSize += 4;
            Toolbox.unpackDWord(data, pos+packedSize);
            packedSize += 4;
        }
        if (sz > packedSize) {
            balance = Toolbox.unpackFloat(data, pos+packedSize);
            packedSize += 4;
        }
        if (sz > packedSize) {
            balanceLimit = Toolbox.unpackFloat(data, pos+packedSize);
            packedSize += 4;
        }
        if (sz > packedSize) {
            ccid = Toolbox.unpackString(data, pos+packedSize);
            packedSize += Toolbox.packedStringSize(data, pos+packedSize);
        }
        if (sz > packedSize) {
            phoneID = Toolbox.unpackDWord(data, pos+packedSize);
            packedSize += 4;
            if (phoneID == 0xFFFFFFFFl) {
                phoneID = -1;
            }
        }

        // As with the size header, the declared size wins over the bytes actually read.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }    

    /** {@inheritDoc } */
    @Override
    public byte[] createPacket() {
        return createPacket(null);
    }
    
    @Override
    public byte[] createPacket(TimeZone tz) {
        // Body in the constructor's order; the two zero DWORDs fill the slots the constructor
        // skips, and the balances narrow from double to a 4-byte float, losing precision.
        byte[] packet = Toolbox.packString(phone);
        packet = Toolbox.append(packet, Toolbox.packDWord(typeID));
        packet = Toolbox.append(packet, Toolbox.packString(comment));
        packet = Toolbox.append(packet, Toolbox.packWord(simNumber));
        packet = Toolbox.append(packet, new byte[]{(byte)(active ? 1 : 0)});
        packet = Toolbox.append(packet, Toolbox.packDWord(0));
        packet = Toolbox.append(packet, Toolbox.packDWord(0));
        packet = Toolbox.append(packet, Toolbox.packFloat(new Double(balance).floatValue()));
        packet = Toolbox.append(packet, Toolbox.packFloat(new Double(balanceLimit).floatValue()));
        packet = Toolbox.append(packet, Toolbox.packString(ccid));
        packet = Toolbox.append(packet, Toolbox.packDWord(phoneID));
        
        // The size includes the header. Example: a 20-byte body gets the word 22 in front, 22
        // bytes in total. When body plus 2 would reach 65535, the word 65535 is followed by a
        // DWORD of body plus 6, counting the 6-byte header.
        if (packet.length+2 >= 65535) {
            return Toolbox.append(
                    Toolbox.append(
                            Toolbox.packWord(65535), // to long packet >= 65535, 'packed' sz=DWORD
                            Toolbox.packDWord(packet.length+6) // end sz with 'packed' DWORD
                    ),
                    packet
            );
        }
        
        return Toolbox.append(Toolbox.packWord(packet.length+2), packet);
    }    

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public IPhone setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    @Override
    public long getTypeID() {
        return typeID;
    }

    @Override
    public IPhone setTypeID(long id) {
        this.typeID = id;
        return this;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public IPhone setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * Получить номер симки в устройстве
     * @return Номер симки
     */
    @Override
    public int getSimNumber() {
        return simNumber;
    }

    /**
     * Установить номер симки в устройстве
     * @param number номер симки
     */
    @Override
    public IPhone setSimNumber(int number) {
        this.simNumber = number;
        return this;
    }

    /**
     * Получить состояние активности телефона
     * @return true - телефон активен
     */
    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public IPhone setActive(boolean on) {
        this.active = on;
        return this;
    }

    @Override
    public String toString() {
        return phone;
    }

    @Override
    public long getPhoneId() {
        return phoneID;
    }

    @Override
    public IPhone setPhoneId(long id) {
        phoneID = id;
        return this;
    }

    @Override
    public int compareTo(Object t) {
        // A null or non-IPhone argument gives 1, ranking this object above it; otherwise the phone
        // numbers are compared in plain String order.
        if (t == null || !(t instanceof IPhone)) {
            return 1;
        }
        
        return phone.compareTo(((IPhone) t).getPhone());
    }

    @Override
    public double getBalance() {
        return balance;
    }

    @Override
    public IPhone setBalance(double balance) {
        this.balance = balance;
        return this;
    }

    @Override
    public double getBalanceLimit() {
        return balanceLimit;
    }

    @Override
    public IPhone setBalanceLimit(double balanceLimit) {
        this.balanceLimit = balanceLimit;
        return this;
    }

    @Override
    public Object createInstance(byte[] packet, int index) {
        return new PhonePrototype(packet, index);
    }

    @Override
    public EPPSBuffer pack(TimeZone timeZone) {
        // Same field order as createPacket's body but without the size header; apply depends on
        // this order.
        EPPSBuffer packet = new EPPSBuffer().
                putString(phone).
                putDWord(typeID).
                putString(comment).
                putWord(simNumber).
                putByte(active ? 1 : 0).
                putDWord(0).
                putDWord(0).
                putFloat(new Double(balance).floatValue()).
                putFloat(new Double(balanceLimit).floatValue()).
                putString(ccid).
                putDWord(phoneID);
        
        return packet.createMarked();
    }

    @Override
    public boolean apply(UUID uuid, long originId, TimeZone timeZone, EPPSBuffer buffer) {
        try {
            // A short buffer is accepted: fields read before the end keep their new values, the
            // rest stay as they were, and true is returned either way.
            buffer.mark();
            
            this.phone = buffer.getString();
            this.typeID = buffer.getDWord();
            this.comment = buffer.getString();
            this.simNumber = buffer.getWord();
            this.active = (buffer.getByte() != 0);
            // Two reserved DWORDs are skipped so the following fields line up with pack.
            buffer.getDWord();
            buffer.getDWord();
            this.balance = buffer.getFloat();
            this.balanceLimit = buffer.getFloat();
            this.ccid = buffer.getString();
            this.phoneID = buffer.getDWord();
        } catch (OutOfBufferException ex) {
            // Пока принимаем
            return true;
        } finally {
            buffer.release();
        }
        
        return true;
    }

    @Override
    public boolean apply(UUID uuid, long originId, TimeZone timeZone) {
        // Пока принимаем
        return true;
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.UNDEFINED;
    }

    @Override
    public String ident() {
        // toString returns the phone, so the ident is the phone number itself.
        return toString();
    }

    @Override
    public String getCcid() {
        return ccid;
    }
    
    @Override
    public IPhone setCcid(String ccid) {
        this.ccid = ccid;
        return this;
    }
    
    /**
     * Актуализировать
     * @param phone Объект с текущими параметрами
     * @return Текущий объект
     */
    @Override
    public IPhone actualize(IPhone phone) {
        // Copies every stored field from the given phone except packedSize; a null argument fails
        // on the first call.
        this.phoneID = phone.getPhoneId();
        this.phone = phone.getPhone();
        this.typeID = phone.getTypeID();
        this.comment = phone.getComment();
        this.ccid = phone.getCcid();
        this.simNumber = phone.getSimNumber();
        this.balance = phone.getBalance();
        this.balanceLimit = phone.getBalanceLimit();
        this.active = phone.isActive();
        
        return this;
    }

    @Override
    public int hashCode() {
        // Uses only phone, the one field equals compares.
        int hash = 5;
        hash = 71 * hash + Objects.hashCode(this.phone);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a PhonePrototype with
        // the same phone, while compareTo would still return 0 for it.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PhonePrototype other = (PhonePrototype) obj;
        
        return Objects.equals(this.phone, other.phone);
    }
}
