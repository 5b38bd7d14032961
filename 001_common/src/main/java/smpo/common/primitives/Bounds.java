/*
 * Describes a latitude/longitude rectangle by its south-west and north-east corners and packs it
 * as a length word followed by both corners. Geometry helpers test whether a point or another
 * rectangle falls inside it or overlaps it. split divides the rectangle into an equal grid, labels
 * each cell and records the cells in childrenFromSplit. The label and split factor exist only in
 * memory: they are not packed, a rectangle read from bytes gets an empty label and 0, and equals
 * and hashCode ignore them.
 */
package smpo.common.primitives;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.Toolbox;

/**
 * [2B]length
 * ---incl.---
 * [var]south west corner
 * [var]north east corner
 */

public class Bounds implements IPackable {
    /**
     * Юго-западный угол
     */
    protected Location southWest = new Location(-1, -1);
    /**
     * северо-восточный угол
     */
    protected Location northEast = new Location(-1, -1);


    /**
     * Collects the cells of every split call on this instance. A copy-on-write list lets readers
     * iterate while another thread adds cells.
     */
    private final List<Bounds> childrenFromSplit = new CopyOnWriteArrayList<Bounds>();


    /**
     * Cell label; each cell made by split appends its index to its parent's label.
     */
    private final String myNumber;

    /**
     * Cells made by split carry this value multiplied by the split count, so a parent with 0
     * yields children with 0.
     */
    private final int split;

    public List<Bounds> getChildrenFromSplit() {
        return childrenFromSplit;
    }

    /**
     * Сколько байт запаковано (нужно для контейнеров)
     */
    private transient int packedSize = 0;

    public Bounds() {
        myNumber = "";
        split=0;
    }

    public Bounds(final Location sw, final Location ne) {
        southWest=sw;
        northEast=ne;
        myNumber ="";
        split=0;
    }
    public Bounds(final Location sw, final Location ne, final String number,final int split) {
        southWest=sw;
        northEast=ne;
        this.myNumber =number;
        this.split=split;
    }

    public Bounds(final byte[] packet, final int offset) {
        this(packet, offset, null);
    }

    /**
     * Corners are read only when the declared length exceeds the header, so a bare header leaves
     * both corners at (-1, -1). packedSize is then forced to the declared length.
     */
    public Bounds(final byte[] packet, final int offset, final TimeZone tz) {
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }
        if (sz > packedSize) {
            southWest = new Location(packet, offset + packedSize);
            packedSize += southWest.getPackedSize();
            northEast = new Location(packet, offset + packedSize);
            packedSize += northEast.getPackedSize();
        }
        if (packedSize != sz)
            packedSize = sz;
        myNumber="";
        split=0;
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public byte[] createPacket(final TimeZone tz) {
        return createPacket();
    }

    @Override
    public byte[] createPacket() {
        byte[] packet = southWest.createPacket();
        packet = Toolbox.append(packet, northEast.createPacket());
        final int len = packet.length + 2;
        // The length counts the content plus the 2-byte word itself. This writer never emits the
        // 0xFFFF escape that the reader accepts.
        return Toolbox.append(Toolbox.packWord(len), packet);
    }

    public Location getNorthEast() {
        return northEast;
    }

    public Location getSouthWest() {
        return southWest;
    }

    public void setSouthWest(final Location sw) {
        southWest = sw;
    }

    public void setNorthEast(final Location ne) {
        northEast = ne;
    }

    public String getMyNumber() {
        return myNumber;
    }

    public String getSplit() {
        return String.valueOf(split);
    }


    /**
     * Takes the midpoint of each axis: SW (0, 0) and NE (10, 20) give (5, 10).
     */
    public Location getCenter() {
        return new Location(
                southWest.lat + (northEast.lat - southWest.lat) / 2,
                southWest.lng + (northEast.lng - southWest.lng) / 2
        );
    }

    /**
     * проверяет - находится ли локация в этом бабле
     */
    public boolean contains(final Location loc) {
        // Half-open on both axes. With SW (0, 0) and NE (10, 10), the point (0, 5) is inside but
        // (10, 5) is not, so a point on an edge shared by neighbouring split cells falls into only
        // one of them.
        return (loc.lat >= southWest.lat
                && loc.lat < northEast.lat
                && loc.lng >= southWest.lng
                && loc.lng < northEast.lng);
    }

    /**
     * проверяет, пересекаются ли два бабла
     */
    public boolean contains(final Bounds b) {
        // Overlap test that is true unless one rectangle lies wholly to one side of the other. The
        // comparisons are strict, so rectangles that merely touch along an edge count as
        // overlapping.
        return (!(southWest.lng > b.northEast.lng
                || northEast.lng < b.southWest.lng
                || southWest.lat > b.northEast.lat
                || northEast.lat < b.southWest.lat));
    }

    /**
     * сравнивает два бабла по углам и центрам
     */
    public boolean cross(final Bounds b) {
        // Tests this rectangle's four corners and centre against b, then b's corners and centre
        // against this one. It returns true as soon as any of these points lies inside, using the
        // half-open point test.
        if (b.contains(southWest) || b.contains(northEast))
            return true;
        Location northWest = new Location(northEast.getLatitude(), southWest.getLongitude());
        Location southEast = new Location(southWest.getLatitude(), northEast.getLongitude());
        if (b.contains(northWest) || b.contains(southEast))
            return true;
        if (b.contains(getCenter()))
            return true;

        if (contains(b.getSouthWest()) || contains(b.getNorthEast()))
            return true;
        northWest = new Location(b.getNorthEast().getLatitude(), b.getSouthWest().getLongitude());
        southEast = new Location(b.getSouthWest().getLatitude(), b.getNorthEast().getLongitude());

        if (!contains(northWest) && !contains(southEast))
            return contains(b.getCenter());

        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        return southWest.equals(((Bounds) obj).southWest) && northEast.equals(((Bounds) obj).northEast);
    }

    @Override
    public int hashCode() {
        final int swHash = southWest == null ? 0 : southWest.hashCode();
        final int neHash = northEast == null ? 0 : northEast.hashCode();
        return 31 * swHash + neHash;
    }

    public boolean near(final Bounds o) {
        return this.southWest.near(o.southWest) && this.northEast.near(o.northEast);
    }

    public boolean isEmpty() {
        return southWest.isEmpty() || northEast.isEmpty();
    }

    @Override
    public Bounds clone() {
        return new Bounds(southWest.clone(), northEast.clone(), myNumber,split);
    }

    @Override
    public String toString() {
        return southWest + "-" + northEast + "-" + myNumber;
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new Bounds(packet, offset);
    }

    /**
     * разбивает бабл на фрагменты. times-количество разбиений
     */
    public List<Bounds> split(final int times) {
        // Step sizes are the side lengths divided by times. Cells are numbered row by row, from
        // south to north and then west to east. Example: times 2 with SW (0, 0) and NE (10, 20)
        // gives steps 5 and 10, and cells 0 (0,0)-(5,10), 1 (0,10)-(5,20), 2 (5,0)-(10,10) and 3
        // (5,10)-(10,20). A times of 0 or less returns an empty list because the loops never run.
        final List<Bounds> boundsList = new ArrayList<Bounds>();

        final double stepLat = (northEast.getLatitude() - southWest.getLatitude()) / times;
        final double stepLng = (northEast.getLongitude() - southWest.getLongitude()) / times;

        final Location sw = new Location(southWest.getLatitude(), southWest.getLongitude());

        final Location tempSW = new Location();
        final Location tempNE = new Location();

        Bounds bounds;
        int number=0;
        for (int i = 0; i < times; i++) {
            tempSW.setLatitude(sw.getLatitude() + stepLat * i);
            tempNE.setLatitude(sw.getLatitude() + stepLat * (i + 1));
            for (int j = 0; j < times; j++) {
                tempSW.setLongitude(stepLng * j + sw.getLongitude());
                tempNE.setLongitude(stepLng * (j + 1) + sw.getLongitude());
                 // The scratch corners are rewritten on the next iteration, so each cell is built
                 // from their clones.
                 bounds = new Bounds(tempSW.clone(), tempNE.clone(),myNumber+ String.valueOf(number),split*times);
                number++;
                boundsList.add(bounds);
            }
        }
        // Appends rather than replaces, so calling split twice leaves both sets of cells here.
        childrenFromSplit.addAll(boundsList);
        return boundsList;
    }


}
