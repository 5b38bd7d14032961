/*
 * Stores a named polygon of Location points, together with its own id and a parent id. It moves
 * the zone between three forms: a text form built by toString and parsed by the String
 * constructor, a byte form with a size header, and an EPPS form written by pack and read by apply.
 * contains tests a location against the polygon by counting edge crossings along the location's
 * latitude. The text and EPPS forms carry only the points and the name; zoneID and parentID travel
 * only in the byte form.
 */
package smpo.common.prototypes;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IGeozone;
import smpo.common.interfaces.IPackable;
import smpo.common.primitives.Location;
import smpo.common.toolbox.Toolbox;

/**
 * Геозона
 */
public class GeozonePrototype implements IPackable, IGeozone, IEPPSObject {
    /**
     * Идентификатор записи
     */
    protected long zoneID = -1;
    /**
     * Идентификатор родительской зоны
     */
    protected long parentID = -1;
    /**
     * Наименование зоны
     */
    protected String name = "";
    /**
     * Список точек полигона
     */
    protected List<Location> zone = new ArrayList<>(0);
    /**
     * Объем памяти в байтах, занятой объектом на последнем этапе распаковки
     */
    protected transient int packedSize = 0;

    /**
     * Конструктор по-умолчанию
     */
    public GeozonePrototype() {
    }

    /**
     * Конструктор инициализации по строковому представлению
     *
     * @param data строковое представление
     */
    public GeozonePrototype(String data) {
        // The expected text is an optional URL-encoded name followed by '=', then points written
        // as 'a,b' and separated by ':'. Only the piece between the first and second '=' is kept
        // as point data; URLEncoder turns '=' into %3D, so names produced by toString never add
        // one.
        if (data.contains("=")) {
            try {
                name = URLDecoder.decode(data.split("\\=")[0], "UTF-8");
                data = data.split("\\=")[1];
            } catch (UnsupportedEncodingException ex) {
            }
        }
        // Empty segments are skipped, so the leading and trailing ':' from toString and the '::'
        // of an empty zone parse cleanly. For example, 'A+B=:55.750000,37.620000:' gives the name
        // 'A B' and one point. A malformed number makes Double.parseDouble throw
        // NumberFormatException.
        zone = new ArrayList<>(0);
        String[] pairs = data.split("\\:");
        for (String pair : pairs) {
            if (pair.trim().length() > 0) {
                zone.add(new Location(Double.parseDouble(pair.split(",")[0]), Double.parseDouble(pair.split(",")[1])));
            }
        }
    }

    /**
     * Конструктор, распаковывающий объект из массива байтов
     *
     * @param packet массив байтов
     * @param offset смещение в массиве, откуда следует начать распаковку
     */
    public GeozonePrototype(byte[] packet, int offset) {
        // Delegates with a null zone for decoding the points.
        this(packet, offset, null);
    }

    /**
     * Конструктор, распаковывающий объект из массива байтов
     *
     * @param packet массив байтов
     * @param offset смещение в массиве, откуда следует начать распаковку
     * @param tz     текущая временная зона
     */
    public GeozonePrototype(byte[] packet, int offset, TimeZone tz) {
        // packedSize tracks the bytes consumed: 2 after the header word, or 6 when the 0xFFFF
        // marker sends the real size to the following double word.
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        // Each optional group is read only while the declared size exceeds what has been consumed,
        // so a packet whose header is 2 leaves every field at its default.
        if (sz > packedSize) {
            zoneID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            // An id of -1 packs as the unsigned double word 0xFFFFFFFF, so that value is mapped
            // back to -1 here.
            if (zoneID == 0xFFFFFFFFL) {
                zoneID = -1;
            }
            parentID = Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            if (parentID == 0xFFFFFFFFL) {
                parentID = -1;
            }
            int count = Toolbox.unpackWord(packet, offset + packedSize);
            packedSize += 2;
            for (int i = 0; i < count; i++) {
                // Each Location reports its own packed size, which advances the read position to
                // the next point.
                Location loc = new Location(packet, offset + packedSize, tz);
                packedSize += loc.getPackedSize();
                zone.add(loc);
            }
        }
        if (sz > packedSize) {
            name = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
        }
        // packedSize ends equal to sz in both branches.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    @Override
    public byte[] createPacket(TimeZone tz) {
        // Body order is zoneID, parentID, point count as a word, each point, then name; the byte
        // constructor reads it back in the same order.
        byte[] packet = Toolbox.packDWord(zoneID);
        packet = Toolbox.append(packet, Toolbox.packDWord(parentID));
        packet = Toolbox.append(packet, Toolbox.packWord(zone.size()));
        for (Location loc : zone) {
            packet = Toolbox.append(packet, loc.createPacket(tz));
        }
        packet = Toolbox.append(packet, Toolbox.packString(name));
        // The header counts itself, so a 100-byte body gets the word 102. Once body+2 would reach
        // 0xFFFF, the marker value, the long form is used instead: the word 0xFFFF, then a double
        // word holding body+6. For example, a 65 533-byte body gets 65 539.
        if (packet.length + 2 >= 0xFFFF) {
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(packet.length + 6)), packet);
        } else {
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
        }
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public String toString() {
        // The text starts with ':' and ends each point with ':', so one point gives
        // ':55.750000,37.620000:' and an empty zone gives '::'. Locale.US keeps '.' as the decimal
        // point so the commas stay unambiguous, and %f keeps six decimals, dropping finer
        // precision.
        String ret = ":";
        int count = 0;
        for (Location p : zone) {
            ret = ret.concat("" + String.format(Locale.US, "%f", p.getLatitude()));
            ret = ret.concat(",");
            ret = ret.concat("" + String.format(Locale.US, "%f", p.getLongitude()));
            ret = ret.concat(":");
            count++;
        }
        if (count == 0) {
            ret = ret.concat(":");
        }
        if (name.isEmpty()) {
            return ret;
        } else {
            try {
                return URLEncoder.encode(name, "UTF-8") + "=" + ret;
            } catch (UnsupportedEncodingException ex) {
                return ret;
            }
        }
    }

    @Override
    public int contains(Location _p) {
        // Returns +1 when _p lies inside, 0 on an edge or vertex, and -1 outside, treating
        // latitude as y and longitude as x. It walks the edges cyclically and counts crossings of
        // _p's latitude at smaller longitude; an odd count means inside. Example: for the square
        // (0,0),(0,10),(10,10),(10,0) given as (lat,lon) and _p at (5,5), only edge (10,0)->(0,0)
        // crosses left of _p, at longitude 0, so cc is 1 and the result is +1.
        int cc = 0;
        // iLastTouchingLinkSide remembers from which side (-1 below, +1 above) the last edge
        // arrived at _p's latitude left of _p. cFirstLocation moves the loop's end past a vertex
        // run that began before the walk started. cNodesWithEqualY bounds the walk when edges keep
        // lying on the line.
        int iLastTouchingLinkSide = 0;
        int cFirstLocation = 0;
        boolean bFirstLocationPassed = false;
        int cNodesWithEqualY = 0;
        int cLocations = zone.size();
        // cLocation is wrapped modulo the point count inside the body, and the loop stops only
        // after returning to cFirstLocation+1 once at least one edge off _p's latitude has been
        // seen.
        for (int cLocation = 1; cLocation != cFirstLocation + 1 || !bFirstLocationPassed; cLocation++) {
            int cLocation0 = cLocation - 1;
            while (cLocation0 >= cLocations) {
                cLocation0 -= cLocations;
            }
            Location p0 = zone.get(cLocation0);
            while (cLocation >= cLocations) {
                cLocation -= cLocations;
            }
            Location p1 = zone.get(cLocation);
            // Compares references, so only the same Location object appearing twice counts as a
            // zero-length edge.
            if (p0 == p1) {
                if (++cNodesWithEqualY > cLocations) {
                    return -1;
                }
            } else if ((p0.getLatitude() < _p.getLatitude() && _p.getLatitude() < p1.getLatitude()) || (p0.getLatitude() > _p.getLatitude() && _p.getLatitude() > p1.getLatitude())) {
                // Finds the longitude where the edge meets _p's latitude by linear interpolation;
                // the strict latitude tests above keep the divisor non-zero.
                double x = p0.getLongitude() + (_p.getLatitude() - p0.getLatitude()) * (p1.getLongitude() - p0.getLongitude()) / (p1.getLatitude() - p0.getLatitude());
                if (x == _p.getLongitude()) {
                    return 0;
                }
                if (x < _p.getLongitude()) {
                    cc += 1;
                }
                bFirstLocationPassed = true;
            } else if (p0.getLatitude() == _p.getLatitude() && p1.getLatitude() == _p.getLatitude()) {
                if ((p0.getLongitude() <= _p.getLongitude() && p1.getLongitude() >= _p.getLongitude()) || (p0.getLongitude() >= _p.getLongitude() && p1.getLongitude() <= _p.getLongitude())) {
                    return 0;
                }
                if (cFirstLocation == cLocation - 1 && p1.getLongitude() < _p.getLongitude()) {
                    cFirstLocation++;
                }
                assert (p0.getLatitude() == p1.getLatitude());
                // If more edges than there are points lie along _p's latitude, for example when
                // every point is on it, the location is reported as outside.
                if (++cNodesWithEqualY > cLocations) {
                    return -1;
                }
            } else if (p0.getLatitude() != _p.getLatitude() && p1.getLatitude() == _p.getLatitude()) {
                if (p1.getLongitude() == _p.getLongitude()) {
                    return 0;
                }
                if (p1.getLongitude() < _p.getLongitude()) {
                    // The edge arrives at _p's latitude at a vertex left of _p; the side it came
                    // from is kept so that the departing edge decides whether this is a crossing.
                    iLastTouchingLinkSide = p0.getLatitude() < _p.getLatitude() ? -1 : +1;
                }
                bFirstLocationPassed = true;
            } else if (p0.getLatitude() == _p.getLatitude() && p1.getLatitude() != _p.getLatitude()) {
                if (p0.getLongitude() == _p.getLongitude()) {
                    return 0;
                }
                if (p0.getLongitude() < _p.getLongitude()) {
                    // Departing to the side opposite the arrival counts one crossing, while
                    // returning to the same side is a touch and counts none. With no arrival seen
                    // yet, the walk started mid-run, so the end is moved to revisit this vertex
                    // after wrapping.
                    if (iLastTouchingLinkSide == 0) {
                        cFirstLocation = cLocation;
                    } else if ((iLastTouchingLinkSide == -1 && p1.getLatitude() > _p.getLatitude()) || (iLastTouchingLinkSide == +1 && p1.getLatitude() < _p.getLatitude())) {
                        cc += 1;
                    }
                }
            } else {
                bFirstLocationPassed = true;
            }
        }
        // An odd crossing count means inside; an even count, including zero, means outside.
        return (cc & 1) != 0 ? +1 : -1;
    }

    @Override
    public byte[] createPacket() {
        return createPacket(null);
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new GeozonePrototype(packet, offset);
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
    public EPPSBuffer pack(TimeZone tz) {
        EPPSBuffer packet = new EPPSBuffer();
        // The EPPS form holds the point count as a word, each point's own EPPS block, then the
        // name; the ids are not included.
        packet.putWord(zone.size());
        for (Location loc : zone) {
            packet.append(loc.pack(tz));
        }
        packet.putString(name);
        return packet.createMarked();
    }

    /**
     * Распаковка объекта из массива байтов EPPS-объектов.
     *
     * @param remote     адрес сервера EPPS-объекта
     * @param originID   оригинальный идентификатор (локальный)
     * @param tz         временная зона источника данных (соответствующая remote),
     *                   в случае null считаем, что это локальное время
     * @param dataPacket массив данных EPPS-пакета, установленный маркер(mark) на начало пакета
     * @return true, если распаковка завершена успешно, иначе false
     */
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer dataPacket) {
        try {
            dataPacket.mark();
            // The old points are dropped only after the count is read. A short buffer leaves the
            // zone partly filled, and the result is false.
            int cnt = dataPacket.getWord();
            zone.clear();
            // Each point decodes itself from the current buffer position, consuming its block in
            // the order pack appended them.
            for (int i = 0; i < cnt; i++) {
                Location loc = new Location();
                loc.apply(remote, originID, tz, dataPacket);
                zone.add(loc);
            }
            name = dataPacket.getString();
        } catch (OutOfBufferException e) {
            return false;
        } finally {
            dataPacket.release();
        }
        return true;
    }

    /**
     * Пост-обработка при распаковке объекта из массива байтов EPPS-объектов.
     *
     * @param remote   адрес сервера EPPS-объекта
     * @param originID оригинальный идентификатор (локальный)
     * @param tz       временная зона источника данных (соответствующая remote),
     *                 в случае null считаем, что это локальное время
     * @return true, если пост-обработка завершена успешно, иначе false
     */
    @Override
    public boolean apply(UUID remote, long originID, TimeZone tz) {
        // The zone refers to no other objects, so there is nothing to resolve and the result is
        // always true.
        return true;
    }

    @Override
    public EPPSObjectType type() {
        // Reported as UNDEFINED rather than as a specific EPPS type.
        return EPPSObjectType.UNDEFINED;
    }

    @Override
    public String ident() {
        // The text form doubles as identity, so two zones whose name and formatted points are
        // equal share an ident.
        return toString();
    }

}
