package smpo.server.api.utils.services;

import smpo.common.enums.Event;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IUser;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;

/**
 * Server-side lookups and events of the REST API services.
 */
public class ApiHelperServer {

    /** The company (customer) registered with this INN. */
    public static ICustomer findCompany(String inn) throws CustomerNotFoundException {
        return GuardFactory.getInstance().getCustomer(inn);
    }

    /**
     * The remote configurator cannot start while the device is offline, has a local configurator
     * attached (learn mode) or is busy configuring; the device card shows its button accordingly.
     */
    public static void checkForConfiguringBlocked(IDevice device) {
        ((Device) device).setConfiguringBlocked(!device.isOnline() || device.isLearnMode() || device.isConfiguring());
    }

    /** Putting an object in or out of service (test run) is an event of the object. */
    public static void createObjectServiceEnvelope(IUser user, IGuardObject object, boolean wasBlocked) throws Exception {
        if (object.isBlocked() != wasBlocked) {
            IEnvelope env = new Envelope(1L, object.isBlocked() ? Event.IN_SERVICE.getCode() : Event.IN_SERVICE_DONE.getCode());
            env.setGenerated(true);
            env.setObjectID(object.getId());
            env.setInfo("объекта " + object.getNumber());
            env.setUserID(user.getId());
            EventFactory.getInstance().handle(env);
        }
    }
}
