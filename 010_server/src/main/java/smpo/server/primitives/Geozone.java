/*
 * Holds a geozone built by the prototype from a string or byte packet, or from a map of parsed
 * values carrying ids, a name and a list of points.
 */
package smpo.server.primitives;

import java.util.Map;

import smpo.common.interfaces.IGeozone;
import smpo.common.primitives.Location;
import smpo.common.prototypes.GeozonePrototype;

public class Geozone extends GeozonePrototype implements IGeozone {

    public Geozone() {
        super();
    }

    public Geozone(String data) {
        super(data);
    }

    public Geozone(byte[] packet, int offset) {
        super(packet, offset);
    }

    /**
     * Ids may arrive as decimals, so anything after the first dot is dropped before parsing: 12.0
     * becomes 12. Missing keys give -1. Each point map must hold lat and lng as Double, and null
     * entries are skipped.
     */
    public Geozone(Map<String, Object> map) {
        this.zoneID = Long.parseLong(((map.containsKey("zoneID")) ? map.get("zoneID") : -1).toString().split("\\.")[0]);
        this.parentID = Long.parseLong(((map.containsKey("parentID")) ? map.get("parentID") : -1).toString().split("\\.")[0]);

        this.name = (map.containsKey("name")) ? (String) map.get("name") : "";

        if (map.containsKey("zone")) {
            for (Object e : (Iterable<Object>) map.get("zone")) {
                if (e != null) {
                    Location loc = new Location(((Double) ((Map) e).get("lat")).doubleValue(),
                            ((Double) ((Map) e).get("lng")).doubleValue());
                    zone.add(loc);
                }
            }
        }
    }
}
