/*
 * Turns arrays of guard groups and guard objects into maps keyed by each element's id, so callers
 * can look them up by id.
 */
package branora;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;

public class CommonReportData {
    public static Map<Long, IGuardGroup> groupArrayToMap(IGuardGroup[] groupsArray){
        Map<Long, IGuardGroup> groupMap=new HashMap<>();
        // If two elements share an id, the later one in the array overwrites the earlier; a null
        // array or a null element throws NullPointerException.
        Arrays.stream(groupsArray).forEach(it -> {
            groupMap.put(it.getId(),it);
        });
        return groupMap;
    }

    public static Map<Long, IGuardObject> objectArrayToMap(IGuardObject[] objectArray){
        Map<Long, IGuardObject> objectMap=new HashMap<>();
        Arrays.stream(objectArray).forEach(it -> {
            objectMap.put(it.getId(),it);
        });
        return objectMap;
    }
}
