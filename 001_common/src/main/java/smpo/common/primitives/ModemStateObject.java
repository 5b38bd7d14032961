/*
 * Mutable holder for a single ModemState, which stays null after the no-argument constructor until
 * setState is called.
 */
package smpo.common.primitives;

import smpo.common.enums.ModemState;

public class ModemStateObject {

    private ModemState state;

    public ModemStateObject() {
    }

    public ModemStateObject(ModemState state) {
        this.state = state;
    }

    public ModemState getState() {
        return state;
    }

    public void setState(ModemState state) {
        this.state = state;
    }
}
