/*
 * Holds a zoom level together with a set of object ids and a set of clusters; both sets start null
 * and the setters store the given sets without copying them.
 */
package smpo.common.primitives;

import java.util.Set;

import smpo.common.interfaces.IGuardCluster;

public class Layer {
    private int zoom = 0;
    private Set<Long> objectList = null;
    private Set<IGuardCluster> clusterList = null;

    public Layer() {
        // empty
    }

    public Set<Long> getObjectList() {
        return objectList;
    }

    public Set<IGuardCluster> getClusterList() {
        return clusterList;
    }

    public void setObjectList(Set<Long> objectList) {
        this.objectList = objectList;
    }

    public void setClusterList(Set<IGuardCluster> clusters) {
        this.clusterList = clusters;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }
}
