/*
 * Says whether report cells are coloured and carries object conditions keyed by Long; the
 * no-argument form leaves colouring off with an empty map, while passing any map, even an empty
 * one, turns it on.
 */
package branora.object_events_report;

import java.util.HashMap;
import java.util.Map;

import smpo.common.primitives.Descriptor;

public class ColorParams {
    private boolean colorTable = false;
    private Map<Long, Descriptor> objectConditions = new HashMap<>();

    public ColorParams() {

    }

    public ColorParams(Map<Long, Descriptor> objectConditions) {
        this.colorTable = true;
        this.objectConditions = objectConditions;
    }

    public boolean isColorTable() {
        return colorTable;
    }

    public Map<Long, Descriptor> getObjectConditions() {
        return objectConditions;
    }
}
