/*
 * Returns the grid cells that overlap a visible screen area, refining from coarse to fine:
 * findStep turns a zoom into the finest grid step, and each pass keeps only the cells crossing the
 * screen before splitting them again. The step-2 grid, cut from a fixed root rectangle, is cached
 * in a shared concurrent map; finer full grids are rebuilt from it on demand.
 */
package smpo.server.toolbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.primitives.Bounds;
import smpo.common.primitives.Location;

public class Clusters {
    private static final Map<Integer, List<Bounds>> boundsByStep = new ConcurrentHashMap<>();
    private static final Location SW = new Location(-1.01, -1.01);
    private static final Location NE = new Location(90, 200);

    private static final int MAX_VALUE = 128;

    /**
     * This function takes the notion of a Mercator Projection-based map as its canvas.
     * That is: up is more north, down is more south, left is more west, right is more east.

     * @param bounds visible area of the screen
     * @param zoom  the instantaneous zoom level of the map display
     * @return array of polygon bounds.
     */
    public static List<Bounds> findBoundsListForScreen(Bounds bounds, int zoom) {
        List<Bounds> result = new ArrayList<>();

        List<Bounds> temp = new ArrayList<>();

        int maxStep = findStep(zoom);

        // Each pass doubles the step: zoom 3 gives 32, so passes run at 2, 4, 8, 16 and 32. After
        // a pass, temp and result both hold the cells that crossed the screen, and the next pass
        // splits temp's cells instead of rebuilding the whole grid. If no cell crossed, result is
        // empty and the next pass starts again from the full grid at that step.
        for (int i = 2; i < maxStep + 1; i *= 2) {
            if (result.isEmpty()) {
                result.addAll(getBoundsByStep(i));
            } else {
                result.clear();
                temp.forEach(b -> result.addAll(b.getChildrenFromSplit()));
                temp.clear();
            }
            result.stream().filter(b -> b.cross(bounds)).forEachOrdered(b -> {
                temp.add(b);
            });
            result.clear();
            result.addAll(temp);
        }

        return result;
    }

    private static List<Bounds> getBoundsByStep(int step) {
        // Only step 2 is stored in the cache; any larger step is rebuilt on every call by
        // splitting the cached cells.
        if (!boundsByStep.containsKey(step) && step != 2) {
            return makeBoundsByStep(step);
        } else if (!boundsByStep.containsKey(step) && step == 2) {
            boundsByStep.put(step, makeBoundsByStep(step));
        }
        return boundsByStep.get(step);
    }

    static {
        // Building the zoom-16 step (1024) recurses down to step 2 and so fills the cache when the
        // class loads.
        getBoundsByStep(findStep(16));
    }

    /**
     * Steps must halve cleanly down to 2; an odd step such as 6 goes 6, 3, 1, and the step-1 call
     * throws.
     */
    private static List<Bounds> makeBoundsByStep(int step) {
        if (step == 2) {
            return new Bounds(SW, NE, "", 1).split(step);
        } else if (step > 2) {
            List<Bounds> result = new ArrayList<>(step * step + 1);
            for (Bounds bounds : getBoundsByStep(step / 2)) {
                result.addAll(bounds.split(2));
            }
            return result;
        }
        throw new RuntimeException();
    }

    private static final int BASE_STEP = 8;

    /**
     * Zoom 0 to 2 gives 16, and each further band doubles it up to 1024 from zoom 11 to 18; any
     * other zoom, including a negative one, falls back to BASE_STEP.
     */
    public static int findStep(int zoom) {
        switch (zoom) {
        case 0:
        case 1:
        case 2:
            return 16;
        case 3:
        case 4:
            return 32;
        case 5:
        case 6:
            return 64;
        case 7:
        case 8:
            return 128;
        case 9:
            return 256;
        case 10:
            return 512;
        case 11:
            return 1024;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            return 1024;
        default:
            return BASE_STEP;
        }
    }
}
