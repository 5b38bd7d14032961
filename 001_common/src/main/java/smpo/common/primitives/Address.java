/*
 * Holds a postal address as fourteen strings and moves it between three forms: the size-headed
 * packet read by the byte constructor and written by createPacket, the EPPS buffer read by apply
 * and written by pack, and text. all and setAll fix the one field order every pack and unpack path
 * shares. toString builds a geocoder query, and formalize sends it to get coordinates. Setters
 * turn null into an empty string.
 */
package smpo.common.primitives;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.PlaceType;
import smpo.common.google.geocoder.GeocoderRequest;
import smpo.common.google.geocoder.GeocoderService;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Toolbox;

/**
 * A postal address.
 * <p/>
 * Packed form: a size word counting itself (or 0xFFFF and a size dword), then as strings: country,
 * region, district, city, street, house, corpus, building, flat, floor, doorway, codeIntercom,
 * placeType, zip. A reader stops at the declared size, so a shorter packet leaves the rest empty.
 */
public class Address implements Serializable, Cloneable, IPackable, IEPPSObject {

    protected String country = "";
    protected String region = "";
    protected String district = "";
    protected String city = "";
    protected String street = "";
    protected String house = "";
    protected String corpus = "";
    protected String building = "";
    protected String flat = "";
    protected String floor = "";
    protected String doorway = "";
    protected String codeIntercom = "";
    protected String placeType = "";
    protected String zip = "";
    /**
     * The size the packet constructor reports from the header; stays 0 for addresses built any
     * other way, and is transient, so it is not serialised.
     */
    protected transient int packedSize = 0;

    public Address() {
    }

    public Address(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    /** The zone has no effect on an address. */
    public Address(byte[] packet, int offset, TimeZone tz) {
        // The size word counts itself; 0xFFFF means the real size follows as a dword that also
        // counts the 2+4 header bytes.
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        // Fourteen slots in all() order; a string is read only while the bytes consumed are still
        // below the declared size.
        String[] v = new String[14];
        for (int i = 0; i < v.length; i++) {
            // E.g. a declared size of 10 where country and region each take 4 bytes: after them
            // packedSize is 2+4+4 = 10, so the other twelve fields become empty.
            if (sz > packedSize) {
                v[i] = Toolbox.unpackString(packet, offset + packedSize);
                packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            } else {
                v[i] = "";
            }
        }
        setAll(v);
        // Reports the declared size rather than the bytes read, so a caller stepping past this
        // address lands on the next object even when the packet holds more than fourteen strings.
        packedSize = sz;
    }

    /**
     * The single source of field order; createPacket, pack and isEmpty read through it, and both
     * unpack paths store through setAll in the same order.
     */
    private String[] all() {
        return new String[]{country, region, district, city, street, house, corpus, building, flat, floor,
                doorway, codeIntercom, placeType, zip};
    }

    /**
     * Needs at least fourteen entries in all() order and stores them as given, without the null
     * check the setters apply.
     */
    private void setAll(String[] v) {
        country = v[0];
        region = v[1];
        district = v[2];
        city = v[3];
        street = v[4];
        house = v[5];
        corpus = v[6];
        building = v[7];
        flat = v[8];
        floor = v[9];
        doorway = v[10];
        codeIntercom = v[11];
        placeType = v[12];
        zip = v[13];
    }

    @Override
    public byte[] createPacket() {
        // ByteArray wraps the fourteen strings in the size header, so this output is exactly what
        // the packet constructor reads back.
        ByteArray packet = new ByteArray();
        for (String s : all()) {
            packet.packString(s);
        }
        return packet.createPacket();
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        // The zone is ignored here, as it is on reading.
        return createPacket();
    }

    @Override
    public int getPackedSize() {
        // Meaningful only for an instance made from a packet; 0 otherwise.
        return packedSize;
    }

    @Override
    public Object createInstance(byte[] data, int offset) {
        return new Address(data, offset);
    }

    @Override
    public EPPSBuffer pack(TimeZone tz) {
        EPPSBuffer b = new EPPSBuffer();
        for (String s : all()) {
            b.putString(s);
        }
        // Writes the same fourteen strings in all() order, for apply to read back.
        return b.createMarked();
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
        // Slots start empty so a buffer that runs out part-way leaves the later fields empty
        // instead of null.
        String[] v = new String[14];
        Arrays.fill(v, "");
        try {
            packet.mark();
            for (int i = 0; i < v.length; i++) {
                v[i] = packet.getString();
            }
        } catch (OutOfBufferException ex) {
            // a shorter packet leaves the rest empty
        } finally {
            // release sits in finally so it follows mark whether reading finished or ran out.
            packet.release();
        }
        // Fields read before running out replace the old values even when reading stopped early,
        // and the method reports success in every case.
        setAll(v);
        return true;
    }

    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        return true;
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.UNDEFINED;
    }

    @Override
    public String ident() {
        return toString();
    }

    @Override
    public Address clone() {
        try {
            // A shallow copy is enough because every field is a String or an int.
            return (Address) super.clone();
        } catch (CloneNotSupportedException ex) {
            // Not reached in practice since the class implements Cloneable; wrapping it spares
            // callers a checked exception.
            throw new IllegalStateException(ex);
        }
    }

    /** No part of the address is filled in. */
    public boolean isEmpty() {
        // Blank fields count as empty, e.g. an address whose only filled field is "  " is empty.
        for (String s : all()) {
            if (s != null && !s.trim().isEmpty()) return false;
        }
        return true;
    }

    private static void add(List<String> l, String prefix, String s) {
        // Skips null and blank parts and trims the rest, so the ", " joins never produce empty
        // segments.
        if (s != null && !s.trim().isEmpty()) l.add(prefix + s.trim());
    }

    /** The address down to the building, as a geocoder reads it: "Россия, Москва, Тверская, д. 1". */
    @Override
    public String toString() {
        // Stops at the building: flat, floor, doorway, intercom, place type and zip are left out,
        // since the geocoder only locates buildings.
        List<String> l = new ArrayList<>();
        add(l, "", country);
        add(l, "", region);
        add(l, "", district);
        add(l, "", city);
        add(l, "", street);
        add(l, "д. ", house);
        add(l, "корп. ", corpus);
        add(l, "стр. ", building);
        return String.join(", ", l);
    }

    /** The address as a person reads it, from the city down to the flat. */
    public String toReadeableString() {
        // Starts at the city, leaving out country, region and district, and adds doorway, floor
        // and flat after the building.
        List<String> l = new ArrayList<>();
        add(l, "", city);
        add(l, "", street);
        add(l, "д. ", house);
        add(l, "корп. ", corpus);
        add(l, "стр. ", building);
        add(l, "под. ", doorway);
        add(l, "эт. ", floor);
        // An unknown or missing place type falls back to the flat abbreviation, e.g. flat "12"
        // with an unrecognised type still gets the flat prefix before 12.
        PlaceType pt = PlaceType.getPlaceType(placeType);
        add(l, (pt == PlaceType.UNKNOWN ? PlaceType.FLAT : pt).getAbbreviation() + " ", flat);
        return String.join(", ", l);
    }

    /** The coordinates of this address from the geocoder. */
    public Location formalize() throws Exception {
        // Sends toString as the free-form address and returns the location of the reply; any
        // failure of the request propagates to the caller.
        return new GeocoderService(new GeocoderRequest().address(toString())).request().getLocation();
    }

    public String getCountry() { return country; }
    /**
     * Each setter stores null as "", so toString, toReadeableString and isEmpty get strings from
     * values set through them.
     */
    public void setCountry(String country) { this.country = emptyIfNull(country); }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = emptyIfNull(region); }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = emptyIfNull(district); }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = emptyIfNull(city); }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = emptyIfNull(street); }
    public String getHouse() { return house; }
    public void setHouse(String house) { this.house = emptyIfNull(house); }
    public String getCorpus() { return corpus; }
    public void setCorpus(String corpus) { this.corpus = emptyIfNull(corpus); }
    public String getBuilding() { return building; }
    public void setBuilding(String building) { this.building = emptyIfNull(building); }
    public String getFlat() { return flat; }
    public void setFlat(String flat) { this.flat = emptyIfNull(flat); }
    public String getFloor() { return floor; }
    public void setFloor(String floor) { this.floor = emptyIfNull(floor); }
    public String getDoorway() { return doorway; }
    public void setDoorway(String doorway) { this.doorway = emptyIfNull(doorway); }
    public String getCodeIntercom() { return codeIntercom; }
    public void setCodeIntercom(String codeIntercom) { this.codeIntercom = emptyIfNull(codeIntercom); }
    public String getPlaceType() { return placeType; }
    public void setPlaceType(String placeType) { this.placeType = emptyIfNull(placeType); }
    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = emptyIfNull(zip); }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }
}
