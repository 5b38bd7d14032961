/*
 * Exposes a guard object's descriptive fields, such as names, numbers, route and location, under
 * filter-facing accessor names. Each accessor reads the wrapped object when it is called instead
 * of copying values at construction.
 */
package smpo.server.toolbox.webarm.filters;

import smpo.server.primitives.GuardObject;

public class WebArmObjectFilter implements WebArmFilter {
    /**
     * Kept by reference with no null check, so a null object passes the constructor and only fails
     * with a NullPointerException when an accessor runs.
     */
    private final GuardObject object;

    public String description() {
        return object.getDescription();
    }

    public String customName() {
        return object.getCustomName();
    }

    public String remark() {
        return object.getRemark();
    }

    public String orderNumber() {
        return object.getnOrder();
    }

    public String packetNumber() {
        return object.getnPacket();
    }

    public String serviceContractNumber() {
        return object.getnService();
    }

    public String police() {
        return object.getPolice();
    }

    public String guardedRooms() {
        return object.getRooms();
    }

    public String vulnerabilities() {
        return object.getDefenseless();
    }

    public String route() {
        return object.getRoute();
    }

    public String dislocation() {
        return object.getDislocation();
    }

    public String objectLocation() {
        return object.getXlocation();
    }

    public String entrance() {
        return object.getEntrance();
    }

    public String name() {
        return object.getName();
    }

    public String number() {
        return object.getNumber();
    }

    /**
     * Unlike the other accessors, this one goes through a nested type object, so it throws a
     * NullPointerException whenever getType returns null.
     */
    public String type() {
        return object.getType().getDescription();
    }

    public WebArmObjectFilter(GuardObject object) {
        this.object = object;
    }
}
