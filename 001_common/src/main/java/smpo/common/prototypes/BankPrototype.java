/*
 * Holds a bank record (identifier, several text fields and an address) and converts it to and from
 * a length-prefixed byte packet. createPacket writes a size header and then the fields; the
 * byte-array constructor reads them back in the same order, advancing an offset through Toolbox
 * helpers. The nested Address is packed and read by its own class. packedSize is transient, so it
 * is not kept across Java serialization.
 */
package smpo.common.prototypes;

import java.io.Serializable;
import java.util.TimeZone;

import smpo.common.interfaces.IPackable;
import smpo.common.primitives.Address;
import smpo.common.toolbox.Toolbox;

public class BankPrototype implements IPackable, Serializable {
    protected long                  bankID = -1;
    protected String                bik = "";              //$NON-NLS-1$
    protected String                name = "";             //$NON-NLS-1$
    protected String                corr = "";             //$NON-NLS-1$
    protected String                remark = "";           //$NON-NLS-1$
    protected String                phone = "";            //$NON-NLS-1$
    /**
     * Starts as an empty Address rather than null, because createPacket calls address.createPacket
     * unconditionally.
     */
    protected Address               address = new Address();
    protected transient int         packedSize  = 0;

    public BankPrototype() {
        super();
    }

    public BankPrototype(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    public BankPrototype(byte[] packet, int offset, TimeZone tz) {
        super();

        // The header is either a 2-byte word or, when that word is 0xFFFF, the word plus a 4-byte
        // size, so packedSize is 2 or 6 before the first field. Sizes count the header itself.
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;

        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }

        // When the declared size covers no more than the header, no fields are read and every
        // field keeps its default.
        if (sz > packedSize) {
            bankID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;

            bik = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

            name = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

            corr = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

            remark = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

            phone = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);

            // Address reads its own encoding, and its reported packed size moves the offset past
            // it.
            address = new Address(packet, offset + packedSize);
            packedSize += address.getPackedSize();
        }

        // The final size is always the declared size, so a reader stepping over records uses the
        // header value even if it differs from the bytes consumed.
        if (packedSize != sz) {
            packedSize = sz;
        }

    }

    @Override
    public byte[] createPacket() {
        byte[] packet = Toolbox.packDWord(bankID);
        packet = Toolbox.append(packet, Toolbox.packString(bik));
        packet = Toolbox.append(packet, Toolbox.packString(name));
        packet = Toolbox.append(packet, Toolbox.packString(corr));
        packet = Toolbox.append(packet, Toolbox.packString(remark));
        packet = Toolbox.append(packet, Toolbox.packString(phone));
        packet = Toolbox.append(packet, address.createPacket());

        // The long form is chosen whenever the short size would reach 65535, so 0xFFFF never
        // appears as an actual short size. For example, a 65533-byte body gets the header 0xFFFF
        // followed by 65539.
        if (packet.length + 2 >= 65535) {
            return Toolbox.append(Toolbox.append(
                Toolbox.packWord(0xFFFF),
                Toolbox.packDWord(packet.length + 6)),
                packet
            );
        }

        // For example, a 40-byte body gets the word 42, giving a 42-byte packet.
        return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
    }
    
    @Override
    public byte[] createPacket(TimeZone tz) {
        return createPacket();
    }


    @Override
    public int getPackedSize() {
        return packedSize;
    }

    /**
     * @return the bankID
     */
    public long getBankID() {
        return bankID;
    }

    /**
     * @param bankID the bankID to set
     */
    public void setBankID(long bankID) {
        this.bankID = bankID;
    }

    /**
     * @return the bik
     */
    public String getBik() {
        return bik;
    }

    /**
     * @param bik the bik to set
     */
    public void setBik(String bik) {
        this.bik = bik;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the corr
     */
    public String getCorr() {
        return corr;
    }

    /**
     * @param corr the corr to set
     */
    public void setCorr(String corr) {
        this.corr = corr;
    }

    /**
     * @return the remark
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @param remark the remark to set
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @param phone the phone to set
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return the address
     */
    public Address getAddress() {
        return address;
    }

    /**
     * @param address the address to set
     */
    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new BankPrototype(packet, offset);
    }

}
