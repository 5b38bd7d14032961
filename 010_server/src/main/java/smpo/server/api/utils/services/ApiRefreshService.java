package smpo.server.api.utils.services;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.Log;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.primitives.Contract;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.Section;

/**
 * Brings the cards linked to a card changed through the REST API in line with it.
 */
public class ApiRefreshService {
    private static final String MODULE_NAME = "rc-ServletKrosV1";

    /**
     * The objects chosen for the contract take its id and number (and its responsibles); objects that
     * were on it and are no longer chosen are unlinked.
     */
    public static void refreshContractParams(IContract contract, String oldNumber, boolean isNew) throws SQLException {
        Set<Long> chosen = new HashSet<>(contract.getObjects());
        boolean numberChanged = !contract.getNumber().equals(oldNumber);
        for (IGuardObject o : GuardFactory.getInstance().getObjectList()) {
            if (o.isDeleted() || o.getWatcherId() != contract.getExecutorID()) {
                continue;
            }
            if (chosen.contains(o.getId())) {
                if (isNew || numberChanged || o.getContractId() != contract.getId()) {
                    ((Contract) contract).addObject(o);
                }
            } else if (o.getContractId() == contract.getId()) {
                o.setContractId(-1L);
                o.setnContract("");
                ((GuardObject) o).update();
                BroadcastFactory.getInstance().broadcast(o);
            }
        }
        ((Contract) contract).refreshObjectList();
        contract.refreshResponsibles();
    }

    /** Keeps only the keys whose device serves one of the responsible's objects. */
    public static void refreshPassKeysInResponsible(List<IPassKey> passKeys, Set<Long> objectIds) {
        passKeys.removeIf(key -> !isDeviceOfObjects(key.getDeviceID(), objectIds));
    }

    /**
     * An object left the responsible: its keys for this device go, unless the device still serves
     * another of the responsible's objects.
     */
    public static void refreshPassKeysIfGuardObjectChanged(List<IPassKey> passKeys, Long deviceId) {
        passKeys.removeIf(key -> {
            if (key.getDeviceID() != deviceId) {
                return false;
            }
            try {
                IResponsible r = GuardFactory.getInstance().getResponsible(key.getResponsibleID());
                return !isDeviceOfObjects(deviceId, r.getObjects());
            } catch (ResponsibleNotFoundException ex) {
                return true;
            }
        });
    }

    private static boolean isDeviceOfObjects(long deviceId, Set<Long> objectIds) {
        try {
            for (Long objectId : GuardFactory.getInstance().getDevice(deviceId).getObjects()) {
                if (objectIds.contains(objectId)) {
                    return true;
                }
            }
        } catch (DeviceNotFoundException ex) {
            Log.log(MODULE_NAME, "pass key of unknown device " + deviceId).warn(ex);
        }
        return false;
    }

    /** A responsible's contracts are the contracts of its objects. */
    public static void refreshResponsiblesContracts(IResponsible responsible) {
        Set<Long> contracts = new HashSet<>();
        for (Long objectId : responsible.getObjects()) {
            try {
                long contractId = GuardFactory.getInstance().getObject(objectId).getContractId();
                if (contractId != -1) {
                    GuardFactory.getInstance().getContract(contractId);
                    contracts.add(contractId);
                }
            } catch (Exception ex) {
                Log.log(MODULE_NAME, "refreshResponsiblesContracts object " + objectId).warn(ex);
            }
        }
        responsible.getContracts().retainAll(contracts);
        responsible.getContracts().addAll(contracts);
    }

    /**
     * The sections chosen for the object (its section list) are queued to be bound to it, the
     * sections bound to it and no longer chosen to be unbound; GuardObject.update() stores both.
     */
    public static void refreshObjectSections(IGuardObject object) {
        GuardObject o = (GuardObject) object;
        Set<Long> chosen = object.getSectionList();
        for (IDevice dev : GuardFactory.getInstance().getDeviceList()) {
            if (dev.isDeleted()) {
                continue;
            }
            for (ISection s : dev.getSections()) {
                if (chosen.contains(s.getId())) {
                    if (object.getId() == -1 || s.getObjectID() != object.getId()) {
                        o.getSectionAdd().add((Section) s);
                    }
                } else if (object.getId() != -1 && s.getObjectID() == object.getId()) {
                    o.getSectionRemove().add((Section) s);
                }
            }
        }
    }

    /** Stores the positions of the object's responsibles that the request changed. */
    public static void refreshResponsiblesPositions(IGuardObject object) throws SQLException {
        for (IResponsible r : new ArrayList<>(object.getResponsibles())) {
            ((Responsible) r).updatePositionObject(object.getId());
            BroadcastFactory.getInstance().broadcast(r);
        }
    }

    /** The object moved to another contract: both contracts refresh their objects and responsibles. */
    public static void refreshObjectParametersIfContractWasChanged(IUser user, IGuardObject object, Long oldContractId) throws SQLException {
        if (oldContractId != null && oldContractId == object.getContractId()) {
            return;
        }
        if (object.getContractId() != -1) {
            try {
                ((Contract) GuardFactory.getInstance().getContract(object.getContractId())).addObject(object);
            } catch (ContractNotFoundException ex) {
                Log.log(MODULE_NAME, "contract of object " + object.getId()).warn(ex);
            }
        }
        if (oldContractId != null && oldContractId != -1) {
            try {
                IContract old = GuardFactory.getInstance().getContract(oldContractId);
                ((Contract) old).refreshObjectList();
                old.refreshResponsibles();
                BroadcastFactory.getInstance().broadcast(old);
            } catch (ContractNotFoundException ex) {
                Log.log(MODULE_NAME, "old contract of object " + object.getId()).warn(ex);
            }
        }
        Log.log(MODULE_NAME, "object " + object.getId()).info("Пользователь " + user.getLogin()
                + " перевёл объект на договор " + object.getContractId());
    }

    /**
     * Devices that joined or left the object, or whose engineer mode changed with it, get their
     * condition recalculated and are sent on.
     */
    public static void refreshObjectDevices(IGuardObject object, Map<Long, Boolean> oldDevices) throws SQLException {
        Set<Long> ids = new HashSet<>(oldDevices.keySet());
        ids.addAll(object.getDeviceList());
        for (Long id : ids) {
            try {
                IDevice dev = GuardFactory.getInstance().getDevice(id);
                if (!oldDevices.containsKey(id) || oldDevices.get(id) != dev.isEngineerMode()
                        || !object.getDeviceList().contains(id)) {
                    dev.calcCondition();
                    BroadcastFactory.getInstance().broadcast(dev);
                    WebSocketFactory.getInstance().addDevice(id);
                }
            } catch (DeviceNotFoundException ex) {
                Log.log(MODULE_NAME, "refreshObjectDevices " + id).warn(ex);
            }
        }
    }

    /**
     * A channel without a port gets the first active port of its driver; the drivers forget the
     * device so that they take the new channel parameters.
     */
    public static void refreshChannel(IDevice device) {
        for (IChannel c : device.getChannels()) {
            try {
                IReceiver r = c.getReceiver();
                if (c.getParameter("port") == null) {
                    int[] ports = r.getActivePorts(device.getWatcherId());
                    if (ports.length > 0) {
                        c.setParameter("port", ports[0]);
                    }
                }
                if (device.getId() != -1) {
                    c.unregister(device);
                }
            } catch (ReceiverNotFoundException ex) {
                Log.log(MODULE_NAME, "refreshChannel " + c.getDriverName()).warn(ex);
            }
        }
    }

    /** A device that gained or lost its EPPS channel becomes or stops being an EPPS device. */
    public static void refreshDevice(IWatcher watcher, IDevice device, boolean hadEpps, boolean hasEpps) {
        if (hadEpps != hasEpps) {
            device.setEPPSDevice(hasEpps);
            Log.log(MODULE_NAME, "device " + device.getId()).info("EPPS " + hasEpps + ", ОО " + watcher.getId());
        }
    }
}
