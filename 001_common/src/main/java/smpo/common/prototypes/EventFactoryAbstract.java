/*
 * Base for an event handler singleton: subclasses implement handle for each envelope, and
 * getInstance returns the stored instance, which is null until a subclass assigns it.
 */
package smpo.common.prototypes;

import java.sql.SQLException;

import smpo.common.interfaces.IEnvelope;

public abstract class EventFactoryAbstract {

    protected static EventFactoryAbstract instance;

    public EventFactoryAbstract() {

    }

    public static EventFactoryAbstract getInstance() {
        return EventFactoryAbstract.instance;
    }

    public abstract void handle(IEnvelope envelope) throws SQLException;

}
