/*
 * Flattens a guard object's address into one space-separated string, built once in the constructor
 * and never changed afterwards. A second constructor takes an already assembled string as it is.
 */
package smpo.server.toolbox.webarm.filters;

import java.util.StringJoiner;

import smpo.common.primitives.Address;
import smpo.server.primitives.GuardObject;

public class WebArmAddressFilter implements WebArmFilter {
    private final String fullAddress;

    public WebArmAddressFilter(GuardObject object) {
        this.fullAddress = collectAddress(object);
    }

    public String fullAddress() {
        return fullAddress;
    }

    /**
     * Joins the address parts from country through doorway, then the object's entCode, with single
     * spaces. A null part is written as "null", and an empty part leaves two adjacent spaces, so
     * parts "A", "", "B" give "A  B".
     */
    private String collectAddress(GuardObject object) {
        Address address = object.getAddress();
        StringJoiner joiner = new StringJoiner(" ");
        joiner.add(address.getCountry())
                .add(address.getCity())
                .add(address.getStreet())
                .add(address.getHouse())
                .add(address.getBuilding())
                .add(address.getCorpus())
                .add(address.getFloor())
                .add(address.getFlat())
                .add(address.getZip())
                .add(address.getDoorway())
                .add(object.getEntCode());
        return joiner.toString();
    }

    public WebArmAddressFilter(String fullAddress) {
        this.fullAddress = fullAddress;
    }
}
