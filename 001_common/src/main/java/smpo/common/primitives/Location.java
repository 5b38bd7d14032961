/*
 * Represents a position fix: coordinates, time, speed, direction, altitude, validity flag,
 * satellite count and source text. Two binary forms are supported: an IPackable packet with a size
 * prefix read by the byte constructor and written by createPacket, and an EPPS buffer form written
 * by pack and read by apply. Spherical geometry helpers built on EarthRadiusMeters compute
 * distance, destination point and bearing. The text form "lat:lng" is produced by toString and
 * parsed by fromString and the String constructor.
 */
package smpo.common.primitives;

import static smpo.common.toolbox.Toolbox.append;
import static smpo.common.toolbox.Toolbox.packByte;
import static smpo.common.toolbox.Toolbox.packDWord;
import static smpo.common.toolbox.Toolbox.packDouble;
import static smpo.common.toolbox.Toolbox.packString;
import static smpo.common.toolbox.Toolbox.packWord;
import static smpo.common.toolbox.Toolbox.packedStringSize;
import static smpo.common.toolbox.Toolbox.unpackDWord;
import static smpo.common.toolbox.Toolbox.unpackDouble;
import static smpo.common.toolbox.Toolbox.unpackString;
import static smpo.common.toolbox.Toolbox.unpackWord;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.AtomTime;

/**
 * Создание класса локации
 * содержит радиус земли
 */
public class Location implements IPackable, IConfigurable, IEPPSObject {

    /**
     * Defaults to the time the object is created.
     */
    protected Timestamp time = AtomTime.currentTime();

    /**
     * Together with lng = -1, this is the unset marker checked by isEmpty and restored by clear.
     */
    protected double lat = -1;
    protected double lng = -1;
    protected double speed = 0.0;
    protected double dir = 0.0;
    protected double alt = 0.0;
    protected boolean valid = false;
    protected int sats = 0;
    protected String source = "";
    /**
     * Only the byte constructor sets this.
     */
    protected transient int packedSize = 0;

    /**
     * Sphere radius in meters used by distanceFrom and getDestinationPoint.
     */
    public transient static final double EarthRadiusMeters = 6378137;


    public Location() {
        // empty
    }

    public Location(double lat, double lon) {//преобразователь записи координат
        this.lat = lat;
        this.lng = lon;
    }

    public Location(byte[] packet, int offset) {//преобразователь байт кода в читоемое сообщение
        this(packet, offset, null);
    }

    /**
     * Sections are optional and are read in order, each only while sz exceeds the bytes already
     * consumed, so a shorter packet leaves the later fields at their defaults. For example, with
     * sz = 22 the reader consumes 2 + 16 bytes of coordinates and then 4 bytes of time, which
     * reaches 22, so speed and the fields after it stay at their defaults.
     */
    public Location(byte[] packet, int offset, TimeZone tz) {
        int sz = unpackWord(packet, offset);
        packedSize = 2;
        // A size word of 65535 is an escape: the real size follows as a dword and the header grows
        // to 6 bytes.
        if (sz == 65535) {
            sz = (int) unpackDWord(packet, offset + packedSize);//double word
            packedSize += 4;
        }
        if (sz > packedSize) {
            lat = unpackDouble(packet, offset + packedSize);
            packedSize += 8;
            lng = unpackDouble(packet, offset + packedSize);
            packedSize += 8;
            if (sz > packedSize) {
                // Time is stored in whole seconds; with a time zone, the stored value is converted
                // through AtomTime.toUTC.
                time = new Timestamp(unpackDWord(packet, offset + packedSize) * 1000L);
                if (tz != null) {
                    time = AtomTime.toUTC(tz, time);
                }
                packedSize += 4;
            }
        }
        if (sz > packedSize) {
            speed = unpackDouble(packet, offset + packedSize);
            packedSize += 8;
            dir = unpackDouble(packet, offset + packedSize);
            packedSize += 8;
            alt = unpackDouble(packet, offset + packedSize);
            packedSize += 8;
        }
        if (sz > packedSize) {
            valid = packet[offset + packedSize] != 0;
            ++packedSize;
            sats = unpackWord(packet, offset + packedSize);
            packedSize += 2;
            // A stored 65535 is mapped to -1.
            if (sats == 65535) {
                sats = -1;
            }
        }
        if (sz > packedSize) {
            source = unpackString(packet, offset + packedSize);
            packedSize += packedStringSize(packet, offset + packedSize);
        }
        // The declared size wins so callers can skip the entry by sz.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    /**
     * Unlike fromString, this throws on text without a ':' or with a bad number instead of
     * returning null.
     */
    public Location(String lstr) {//переводчик строки в координаты
        lat = Double.parseDouble(lstr.trim().split(":")[0]);
        lng = Double.parseDouble(lstr.trim().split(":")[1]);
    }

    @Override
    public int getPackedSize() {//возвращает запакованый размер
        return packedSize;
    }

    @Override
    public byte[] createPacket() {
        return createPacket(null);
    }

    @Override
    public byte[] createPacket(TimeZone tz) {//упаковка локации в пакет

        byte[] packet = packDouble(lat);
        packet = append(packet, packDouble(lng));
        packet = append(packet, packDWord((tz != null ? AtomTime.toLocal(tz, time) : time).getTime() / 1000L));
        packet = append(packet, packDouble(speed));
        packet = append(packet, packDouble(dir));
        packet = append(packet, packDouble(alt));
        packet = append(packet, packByte(valid ? 1 : 0));
        packet = append(packet, packWord(sats));
        packet = append(packet, packString(source));
        if (packet.length + 2 >= 65535) {
            return append(append(packWord(65535), packDWord(packet.length + 6)), packet);
        } else {
            return append(packWord(packet.length + 2), packet);
        }
    }

    /**
     * Haversine distance in meters between the two coordinates given in degrees; only lat and lng
     * are used.
     */
    public double distanceFrom(Location end) //определение дистанции
    {
        double dLat = (end.getLatitude() - this.getLatitude()) * Math.PI / 180;//дельта широты
        double dLon = (end.getLongitude() - this.getLongitude()) * Math.PI / 180;//дельта долготы

        //алгоритм Гаверсинуса

        double haversine = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(this.getLatitude() * Math.PI / 180) * Math.cos(end.getLatitude() * Math.PI / 180) *//переводим координаты в радианы
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);

        // The atan2 form of the central angle stays well-conditioned for both very small and
        // near-antipodal separations.
        double centralAngle = 2 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine)); //угол между двумя точками
        double distance = EarthRadiusMeters * centralAngle; //высчитываем растояние

        return distance;
    }

    public double latToRadians() {//перводим в радианы
        return Math.toRadians(this.getLatitude());
    }

    public double longToRadians() {

        return Math.toRadians(this.getLongitude());
    }

    /**
     * Bearing is in degrees and distance in meters; the angular distance is distance /
     * EarthRadiusMeters. The result carries only coordinates, and its longitude is not wrapped
     * into -180..180.
     */
    public Location getDestinationPoint(double bearing, double distance) {
        double brng = Math.toRadians(bearing);
        double lat1 = this.latToRadians();
        double lon1 = this.longToRadians();


        double lat2 = Math.asin(Math.sin(lat1) *
                Math.cos(distance / EarthRadiusMeters) +
                Math.cos(lat1) *
                        Math.sin(distance / EarthRadiusMeters) *
                        Math.cos(brng));

        double lon2 = lon1 + Math.atan2(Math.sin(brng) *
                        Math.sin(distance / EarthRadiusMeters) *
                        Math.cos(lat1),
                Math.cos(distance / EarthRadiusMeters) -
                        Math.sin(lat1) *
                                Math.sin(lat2));

        return new Location(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }


    public double getBearing(Location end) {
        // equals compares only exact lat and lng values, so identical points short-circuit to 0.
        if (this.equals(end)) {
            return 0;
        }
        // проверка на одновременное совпадение широты, долготы
        double lat1 = this.latToRadians();
        double lon1 = this.longToRadians();
        double lat2 = end.latToRadians();
        double lon2 = end.longToRadians();

        // Example: both points on the equator with the end further east gives atan2(-s, 0) = -π/2;
        // the negation turns that into π/2, which is 90 degrees.
        double angle = -Math.atan2(Math.sin(lon1 - lon2) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon1 - lon2));

        // The two adjustments together leave the result in (-180, 180]; east comes out as 90 and
        // west as -90.
        if (angle < 0.0) {
            angle = angle + Math.PI * 2.0;
        }
        if (angle > Math.PI) {
            angle = angle - Math.PI * 2.0;
        }

        return Math.toDegrees(angle);
    }

    public double getLatitude() {//сеттеры геттеры
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public void setLatitude(double lat) {

        this.lat = lat;
    }

    public void setLongitude(double lon) {
        this.lng = lon;
    }

    @Override
    public boolean equals(Object obj) {//сравнение по широте и долготе

        return this.lat == ((Location) obj).lat && this.lng == ((Location) obj).lng;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + (int) (Double.doubleToLongBits(this.lat) ^ (Double.doubleToLongBits(this.lat) >>> 32));
        hash = 97 * hash + (int) (Double.doubleToLongBits(this.lng) ^ (Double.doubleToLongBits(this.lng) >>> 32));
        return hash;
    }

    /**
     * Strictly less than 100 meters by distanceFrom.
     */
    public boolean near(Location loc) {//если находиться на растояние меньше 100 м.
        return (distanceFrom(loc) < 100);
    }

    /**
     * "55.7:37.6" gives a Location; "55.7" or "a:b" gives null.
     */
    public static Location fromString(String locationText) {//создаем локацию из текста "широта:долгота"
        String[] coord = locationText.split(":");
        if (coord.length != 2) {
            return null;
        }
        try {
            double latitude = Double.parseDouble(coord[0]);
            double longitude = Double.parseDouble(coord[1]);
            return new Location(latitude, longitude);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Location clone() {//копия локации
        Location clone = new Location();
        clone.lat = this.lat;
        clone.lng = this.lng;
        clone.time = this.time;
        clone.speed = this.speed;
        clone.dir = this.dir;
        clone.alt = this.alt;
        clone.valid = this.valid;
        clone.sats = this.sats;
        clone.source = this.source;
        return clone;
    }

    @Override
    public String toString() {
        // Locale.US guarantees a '.' decimal separator so fromString can parse the result; 55.75,
        // 37.62 becomes "55.75000000:37.62000000".
        return String.format(Locale.US, "%.8f:%.8f", lat, lng);

    }

    /**
     * Reflection or IO failures while building the descriptor result in null.
     */
    @Override
    public ConfigDescriptor getConfig() {
        try {
            return ConfigDescriptor.getConfig(toString(), "location", this.getClass(), this, true);
        } catch (IllegalArgumentException | IllegalAccessException | IOException ex) {
            return null;

        }
    }

    @Override
    public void setConfig(ConfigDescriptor config) throws Exception {
        ConfigDescriptor.setConfig(config, this.getClass(), this);
    }

    public boolean isEmpty() {//локация не задана
        return lat == -1.0 && lng == -1.0;
    }

    /**
     * Only the coordinates are reset; time, speed and the other fields keep their values.
     */
    public void clear() {//сбрасываем координаты
        lat = -1;
        lng = -1;
    }

    public Timestamp getTime() {
        return time;
    }

    public void setTime(Timestamp time) {
        this.time = time;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getDir() {
        return dir;
    }

    public void setDir(double dir) {
        this.dir = dir;
    }

    public double getAlt() {
        return alt;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getSats() {
        return sats;
    }

    public void setSats(int sats) {
        this.sats = sats;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new Location(packet, offset);
    }

    @Override
    public EPPSBuffer pack(TimeZone tz) {
        return (new EPPSBuffer())
                .putDWord((tz != null ? AtomTime.toLocal(tz, time) : time).getTime() / 1000L)
                .putFloat(new Double(lat).floatValue())
                .putFloat(new Double(lng).floatValue())
                .putFloat(new Double(speed).floatValue())
                .putFloat(new Double(dir).floatValue())
                .putFloat(new Double(alt).floatValue())
                .putByte(valid ? 1 : 0)
                .putWord(sats)
                .putString(source)
                .createMarked();
    }


    @Override
    public boolean apply(UUID _remote, long _originID, TimeZone tz, EPPSBuffer packet) {
        try {
            packet.mark();
            time = tz != null ? AtomTime.toUTC(tz, new Timestamp(packet.getDWord() * 1000L)) : new Timestamp(packet.getDWord() * 1000L);
            lat = (double) packet.getFloat();
            lng = (double) packet.getFloat();
            speed = (double) packet.getFloat();
            dir = (double) packet.getFloat();
            alt = (double) packet.getFloat();
            valid = packet.getByte() != 0;
            sats = packet.getWord();
            if (sats == 65535) {
                sats = -1;
            }
            source = packet.getString();
        } catch (OutOfBufferException e) {
            return true;
        } finally {
            packet.release();
        }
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
    public boolean apply(UUID _remote, long _originID, TimeZone tz) {
        return true;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The new instance copies only coordinates; time is set to the current moment and other fields
     * get their defaults.
     */
    public Location getLocation() {
        return new Location(lat, lng);
    }
}
