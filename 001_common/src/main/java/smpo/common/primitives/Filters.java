/*
 * Holds the selection criteria for guard objects and groups: a zoom level, sets of object and
 * group ids, type and condition ids, and optional bounds. createPacket writes these fields behind
 * a leading size word, and construct reads the same layout back in the same order. isValid checks
 * an object or a group against the criteria. push and pop use that packet form to save the current
 * criteria on a stack and later restore them by parsing the saved packet.
 */
package smpo.common.primitives;

import static smpo.common.toolbox.Toolbox.append;
import static smpo.common.toolbox.Toolbox.packDWord;
import static smpo.common.toolbox.Toolbox.packWord;
import static smpo.common.toolbox.Toolbox.unpackDWord;
import static smpo.common.toolbox.Toolbox.unpackWord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.Joiner;

// фильтры для получения данных
public class Filters implements IPackable {
    /**
     * Carried in packets and snapshots, but isValid never reads it.
     */
    private int zoom = 0;
    /**
     * An empty set means no restriction in isValid; the same holds for groupFilter.
     */
    private Set<Long> objectFilter = new HashSet<>();
    private Set<Long> groupFilter = new HashSet<>();
    /**
     * -1 means no restriction; the two condition filters below follow the same rule.
     */
    private long typeFilter = -1;
    private long groupConditionFilter = -1;
    private long objectConditionFilter = -1;
    /**
     * Null means no area restriction; isValid also skips it when boundsControl is false.
     */
    private Bounds bounds = null;

    /**
     * Set only by construct, so a Filters built with the default constructor reports 0.
     */
    private transient int packedSize = 0;
    /**
     * Holds packed snapshots made by push and taken back by pop.
     */
    private final transient Stack<byte[]> stack = new Stack<>();

    public Filters() {
        // empty
    }

    public Filters(byte[] packet, int offset) {
        this(packet, offset, null);
    }

    public Filters(byte[] packet, int offset, TimeZone tz) {
        construct(packet, offset, tz);
    }

    /**
     * Layout: size word (counting itself), zoom word, object count word, one dword per object id,
     * type dword, object condition dword, group count word, group id dwords, group condition
     * dword, then either a bare word 2 or a packed Bounds. If sz is 2 (only the size word), no
     * field is read and the current values stay.
     */
    private void construct(byte[] packet, int offset, TimeZone tz) {
        int sz = unpackWord(packet, offset);
        packedSize = 2;
        // Empty sets and no bounds give 2+2+2+4+4+2+4+2 = 22 bytes.
        if (sz > packedSize) {
            zoom = unpackWord(packet, offset + packedSize);
            packedSize += 2;
            // object list
            int count = unpackWord(packet, offset + packedSize);
            packedSize += 2;
            objectFilter = new HashSet<>();
            for (int i = 0; i < count; i++) {
                long id = unpackDWord(packet, offset + packedSize);
                objectFilter.add(id);
                packedSize += 4;
            }
            // type selection filter (0xFFFFFFFF - no filter)
            long id = unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            typeFilter = -1;
            // A stored 0xFFFFFFFF is read back as -1, the no-filter value.
            if (id != 0xFFFFFFFFL) {
                typeFilter = id;
            }
            //  object condition filter
            id = unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            objectConditionFilter = -1;
            if (id != 0xFFFFFFFFL) {
                objectConditionFilter = id;
            }
            // group list
            count = unpackWord(packet, offset + packedSize);
            packedSize += 2;
            groupFilter = new HashSet<>();
            for (int i = 0; i < count; i++) {
                id = unpackDWord(packet, offset + packedSize);
                groupFilter.add(id);
                packedSize += 4;
            }
            //  group condition filter
            id = unpackDWord(packet, offset + packedSize);
            packedSize += 4;
            groupConditionFilter = -1;
            if (id != 0xFFFFFFFFL) {
                groupConditionFilter = id;
            }
            // bounds: a bare size word of 2 means no bounds
            int len = unpackWord(packet, offset + packedSize);
            // createPacket writes packWord(2) when bounds is null, and this check matches that
            // marker.
            if (len == 2) {
                bounds = null;
                packedSize += 2;
            } else {
                bounds = new Bounds(packet, offset + packedSize, tz);
                packedSize = bounds.getPackedSize();
            }
        }
        // The declared size wins over what was counted, so callers always advance by sz.
        if (packedSize != sz) {
            packedSize = sz;
        }
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public byte[] createPacket(TimeZone tz) {

        byte[] packet = packWord(zoom);
        packet = append(packet, packWord(objectFilter.size()));
        for (long id : objectFilter) {
            packet = append(packet, packDWord(id));
        }
        packet = append(packet, packDWord(typeFilter));
        packet = append(packet, packDWord(objectConditionFilter));
        packet = append(packet, packWord(groupFilter.size()));
        for (long id : groupFilter) {
            packet = append(packet, packDWord(id));
        }
        packet = append(packet, packDWord(groupConditionFilter));
        if (bounds == null) {
            packet = append(packet, packWord(2));
        } else {
            packet = append(packet, bounds.createPacket(tz));
        }
        // The size word counts itself, hence the added 2.
        packet = append(packWord(packet.length + 2), packet);

        return packet;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public Set<Long> getObjectFilter() {
        return objectFilter;
    }

    public void setObjectFilter(Set<Long> objectFilter) {
        this.objectFilter = objectFilter;
    }

    public Set<Long> getGroupFilter() {
        return groupFilter;
    }

    public void setGroupFilter(Set<Long> groupFilter) {
        this.groupFilter = groupFilter;
    }

    public long getObjectTypeFilter() {
        return typeFilter;
    }

    public void setObjectTypeFilter(long typeFilter) {
        this.typeFilter = typeFilter;
    }

    public long getGroupConditionFilter() {
        return groupConditionFilter;
    }

    public void setGroupConditionFilter(long groupConditionFilter) {
        this.groupConditionFilter = groupConditionFilter;
    }

    public long getObjectConditionFilter() {
        return objectConditionFilter;
    }

    public void setObjectConditionFilter(long objectConditionFilter) {
        this.objectConditionFilter = objectConditionFilter;
    }

    public Bounds getBounds() {
        return bounds;
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    /**
     * An IGuardObject must pass the type, object condition, object id and, if boundsControl is
     * set, location checks. An IGuardGroup is checked only on group condition, group id and
     * bounds. Any other argument, including null, returns false.
     */
    public boolean isValid(Object o, boolean boundsControl) {

        if (o instanceof IGuardObject) {
            if (typeFilter != -1 && typeFilter != ((IGuardObject) o).getTypeID()) {//есть ограничение на тип но номера не совпадают
                return false;
            }
            if (objectConditionFilter != -1 && objectConditionFilter != ((IGuardObject) o).getConditionID()) {//есть ограничение на состояние но не совпадают
                return false;
            }
            if (!objectFilter.isEmpty() && !objectFilter.contains(((IGuardObject) o).getId())) {//есть ограничение на обект и его нет в списке
                return false;
            }
            if (boundsControl && bounds != null && !bounds.contains(((IGuardObject) o).getLocation())) {//есть ограничение на граници и координаты обекта не в границах
                return false;
            }
            return true;
        } else if (o instanceof IGuardGroup) {

            return ((groupConditionFilter == -1 || groupConditionFilter == ((IGuardGroup) o).getConditionID()) && //нет ограничения на состояние или оно совпадает
                    (groupFilter.isEmpty() || groupFilter.contains(((IGuardGroup) o).getId())) && //нет ограничения на группы или группа в списке
                    (!boundsControl || bounds == null || bounds.contains(((IGuardGroup) o).getLocation()))); //нет ограничения на границы или группа в границах
        }
        return false;
    }

    /**
     * Leaves zoom unchanged and empties the existing Set instances in place, so a set handed in
     * through a setter is emptied too.
     */
    public void clear() {
        objectFilter.clear();
        groupFilter.clear();
        typeFilter = -1;
        groupConditionFilter = -1;
        objectConditionFilter = -1;
        bounds = null;
    }

    /**
     * True when at least one object criterion is set; bounds are not counted here or in
     * isGroupFiltersActive.
     */
    public boolean isObjectFiltersActive() {
        return !objectFilter.isEmpty() || typeFilter != -1 || objectConditionFilter != -1;
    }

    public boolean isGroupFiltersActive() {
        return !groupFilter.isEmpty() || groupConditionFilter != -1;
    }

    /**
     * Snapshot includes zoom and bounds because it is the full packet.
     */
    public void push() {
        stack.push(createPacket());
    }

    /**
     * Restores by parsing at offset 0 with no time zone; on an empty stack Stack.pop throws
     * EmptyStackException.
     */
    public void pop() {
        construct(stack.pop(), 0, null);
    }

    @Override
    public String toString() {
        // Zoom and bounds are left out of the text.
        return "Objects:["
                + new Joiner(",").join(new ArrayList<>(objectFilter)) + "] "
                + "type:" + (typeFilter == -1 ? "no" : typeFilter) + ", "
                + "cond:" + (objectConditionFilter == -1 ? "no" : objectConditionFilter) + ", "
                + "Groups:["
                + new Joiner(",").join(new ArrayList<>(groupFilter)) + "], "
                + "cond:" + (groupConditionFilter == -1 ? "no" : groupConditionFilter);
    }


    @Override
    public byte[] createPacket() {
        return createPacket(null);
    }

    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new Filters(packet, offset);
    }
}
