/*
 * Applies web API edit requests for contracts, responsibles, guard objects and devices to entities
 * held by GuardFactory, and handles two small status updates. Each edit handler reads the JSON
 * body, treats id -1 as a request to create an entity, and rejects users whose watcher ID differs
 * from the entity's. It then validates through ApiCheckService and lets a DTO apply the body and
 * report lists of changes. Only when something changed, or the entity is new, does it persist,
 * register, refresh related data, broadcast, and record a new-entity notification or the change
 * list through FiscalHelper, then return the entity ID. Every public method is static
 * synchronized, so all of them share one class-level lock and never run at the same time.
 */
package smpo.server.api.utils.services;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Event;
import smpo.common.exceptions.AccessDeniedException;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.api.utils.APIHelper;
import smpo.server.api.utils.APIUtils;
import smpo.server.api.utils.FiscalHelper;
import smpo.server.api.utils.kros.ContractDTO;
import smpo.server.api.utils.kros.DeviceDTO;
import smpo.server.api.utils.kros.ObjectDTO;
import smpo.server.api.utils.kros.ResponsibleDTO;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.NetFactory;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Customer;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.GuardObjectParameters;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.User;
import smpo.server.toolbox.HttpHelper;
import smpo.server.toolbox.notification.NotificationHelper;

/**
 * Has no fields; the state it works on lives in the GuardFactory, BroadcastFactory and
 * EventFactory singletons.
 */
public class ApiUpdateService {
    /**
     * Creates the contract when id is -1, otherwise edits the stored one. RequestErrorException
     * from validation or the DTO becomes status 400. Other exceptions, including the
     * IllegalStateException from updateCompany, propagate to the caller.
     */
    public synchronized static void updateContract(HttpServletRequest req, HttpServletResponse resp, IUser user, Long id) throws Exception {
        boolean isNewContract = id == -1;
        IContract contract;
        JsonObject body = APIUtils.getAsJsonObject(req);
        IWatcher watcher = GuardFactory.getInstance().getWatcher(user.getWatcherId());
        // Stays empty for a new contract; refreshContractParams receives it together with
        // isNewContract to tell a renumbering from a creation.
        String oldContractNumber = "";
        if (isNewContract) {
            contract = new Contract();
            // The new contract takes its time zone and executor from the user's watcher before the
            // ownership check below runs on it.
            contract.getCustomer().setTimeZone(watcher.getTimeZone());
            contract.setExecutorID(user.getWatcherId());
        } else {
            contract = GuardFactory.getInstance().getContract(id);
            oldContractNumber = contract.getNumber();
        }
        // Only staff of the same watcher may edit; the request ends here with a not-allowed
        // response and nothing is changed.
        if (contract.getWatcherId() != user.getWatcherId()) {
            APIUtils.sendNotAllowed(resp, "Вносить изменения в договоре может только сотрудник Охранной Организации");
            return;
        }
        try {
            // The number check runs against the contract before the DTO writes the body into it.
            ApiCheckService.checkContractNumber(contract, body);
            final ContractDTO contractDTO = new ContractDTO(contract);
            contractDTO.fromJson(body);
            List<String> contractChanges = contractDTO.getContractChanges();
            List<String> customerChanges = contractDTO.getCustomerChanges();
            // An edit of an existing contract that changes nothing is answered with its ID without
            // saving, broadcasting or logging.
            if (customerChanges.isEmpty() && contractChanges.isEmpty() && !isNewContract) {
                APIHelper.returnIdToWeb(resp, contract.getId(), "contractId");
                return;
            }
            // The customer is saved first, so that updateCompany sets the contract's customer ID
            // before the contract's own update in the next branch. If only customer fields
            // changed, the contract itself is not saved.
            if (!customerChanges.isEmpty()) {
                updateCompany(contract);
            }
            if (!contractChanges.isEmpty()) {
                ((Contract) contract).update();
                if (isNewContract) {
                    // The contract is added to the factory only after update has persisted it.
                    GuardFactory.getInstance().addContract(contract);
                }
                ApiRefreshService.refreshContractParams(contract, oldContractNumber, isNewContract);
                // Status-change messages are produced only when contract fields changed, since the
                // status is one of those fields.
                generateContractStatusChangeEnvelopes(user, contractDTO);
            }
            BroadcastFactory.getInstance().broadcast(contract);
            if (isNewContract) {
                NotificationHelper.addNewContractNotification(user, watcher, contract);
            } else {
                // Customer changes are appended to the contract changes, so FiscalHelper receives
                // one combined list. New contracts get a notification instead.
                contractChanges.addAll(customerChanges);
                FiscalHelper.updateContractChanges(user, contract, contractChanges);
            }
            APIHelper.sendUpdatesToWeb(contract.getResponsibles());
            APIHelper.returnIdToWeb(resp, contract.getId(), "contractId");
        } catch (RequestErrorException ex) {
            HttpHelper.sendError(resp, ex.toString(), 400);
        }
    }

    /**
     * Same create-or-edit flow as updateContract, but the try block also covers the lookup. After
     * saving, links to objects and contracts that no longer exist are removed.
     */
    public synchronized static void updateResponsible(HttpServletRequest req, HttpServletResponse resp, IUser user, long id) throws Exception {
        try {
            IResponsible responsible;
            final JsonObject body = APIUtils.getAsJsonObject(req);
            boolean isNewResponsible = id == -1;
            if (!isNewResponsible) {
                responsible = GuardFactory.getInstance().getResponsible(id);
            } else {
                responsible = new Responsible().setWatcherId(user.getWatcherId());
            }
            if (responsible.getWatcherId() != user.getWatcherId()) {
                APIUtils.sendNotAllowed(resp, "Вносить изменения в ответственном лице может только сотрудник Охранной Организации");
                return;
            }
            // Validation receives the responsible's current ID, so the check can account for the
            // entity being edited.
            ApiCheckService.checkResponsible(responsible.getId(), body);
            final ResponsibleDTO responsibleDTO = new ResponsibleDTO(responsible);
            responsibleDTO.fromJson(body);
            List<String> changes = responsibleDTO.getChanges();
            if (changes.isEmpty() && !isNewResponsible) {
                APIHelper.returnIdToWeb(resp, responsible.getId(), "responsibleId");
                return;
            }
            // The object and contract IDs are copied after the body is applied and before the
            // refresh calls. Later loops therefore iterate stable sets while the responsible's own
            // collections are modified.
            final Set<Long> objectsIds = new HashSet<>(responsible.getObjects());
            final Set<Long> contractsIds = new HashSet<>(responsible.getContracts());
            ApiRefreshService.refreshPassKeysInResponsible(responsible.getPassKeys(), objectsIds);
            ApiRefreshService.refreshResponsiblesContracts(responsible);
            ((Responsible) responsible).update();
            if (isNewResponsible) {
                GuardFactory.getInstance().addResponsible(responsible);
            }
            ((Responsible) responsible).manageAbnObject();
            BroadcastFactory.getInstance().broadcast(responsible);
            // Each linked object and contract is refreshed and broadcast. Any ID whose lookup now
            // throws a not-found exception is returned for removal.
            Set<Long> objectsToRemove = getObjectsToRemove(objectsIds);
            Set<Long> contractsToRemove = getContractsToRemove(contractsIds);
            responsible.getObjects().removeAll(objectsToRemove);
            responsible.getContracts().removeAll(contractsToRemove);
            // A second save and broadcast happen only if stale links were dropped. For example,
            // with objects {5, 7} where 7 was deleted, object 7 is removed and the responsible is
            // saved again.
            if (!objectsToRemove.isEmpty() || !contractsToRemove.isEmpty()) {
                ((Responsible) responsible).update();
                BroadcastFactory.getInstance().broadcast(responsible);
            }
            // The user store is refreshed for every saved responsible, new or edited.
            NetFactory.getInstance().refreshUserStore();
            if (isNewResponsible) {
                NotificationHelper.addNewResponsibleNotification(user, responsible);
            } else {
                FiscalHelper.updateResponsibleChanges(user, responsible, changes);
            }
            APIHelper.sendResponsibleUpdates(responsible);
            APIHelper.returnIdToWeb(resp, responsible.getId(), "responsibleId");
        } catch (RequestErrorException ex) {
            HttpHelper.sendError(resp, ex.toString(), 400);
        }
    }

    /**
     * Create-or-edit for a guard object. AccessDeniedException from checkObject gets a not-allowed
     * response, and RequestErrorException gets status 400.
     */
    public synchronized static void updateObject(HttpServletRequest req, HttpServletResponse resp, IUser user, long id) throws Exception {
        boolean isNewObject = id == -1;
        IGuardObject guardObject;
        JsonObject body = APIUtils.getAsJsonObject(req);
        if (!isNewObject) {
            guardObject = GuardFactory.getInstance().getObject(id);
        } else {
            guardObject = new GuardObject().setWatcherId(user.getWatcherId());
        }
        if (guardObject.getWatcherId() != user.getWatcherId()) {
            APIUtils.sendNotAllowed(resp, "Вносить изменения в объекте может только сотрудник Охранной Организации");
            return;
        }
        // Blocked state, device engineer modes and contract ID are captured before the DTO changes
        // the object. Later steps compare against them.
        boolean wasBlocked = guardObject.isBlocked();
        final Map<Long, Boolean> oldDevices = getOldDevices(guardObject);
        Long oldContractId = guardObject.getContractId();
        ObjectDTO objectDTO = new ObjectDTO(guardObject);
        try {
            ApiCheckService.checkObject(user, guardObject, body);
            objectDTO.fromJson(body);
            final List<String> objectChanges = objectDTO.getObjectChanges();
            final List<String> sectionsChanges = objectDTO.getSectionsChanges();
            final List<String> responsibleChanges = objectDTO.getResponsibleChanges();
            if (objectChanges.isEmpty() && sectionsChanges.isEmpty() && responsibleChanges.isEmpty()
                    && !isNewObject) {
                // Parameters are applied even when the DTO reports no changes, because
                // GuardObjectParameters reads the body separately from the DTO's change lists.
                GuardObjectParameters.updateParams(user, guardObject, body);
                APIHelper.returnIdToWeb(resp, guardObject.getId(), "objectId");
                return;
            }
            // Sections are refreshed before the object is saved, so the update persists the
            // refreshed sections.
            if (!sectionsChanges.isEmpty()) {
                ApiRefreshService.refreshObjectSections(guardObject);
            }
            ((GuardObject) guardObject).update();
            // A new object is registered in the factory only after its first save.
            if (isNewObject) {
                GuardFactory.getInstance().addObject(guardObject);
            }
            BroadcastFactory.getInstance().broadcast(guardObject);
            if (!responsibleChanges.isEmpty()) {
                ApiRefreshService.refreshResponsiblesPositions(guardObject);
            }
            // These refreshes use the snapshots taken above. Parameters change only if the
            // contract ID differs from oldContractId, and devices are compared with their earlier
            // engineer modes.
            ApiRefreshService.refreshObjectParametersIfContractWasChanged(user, guardObject, oldContractId);
            ApiRefreshService.refreshObjectDevices(guardObject, oldDevices);
            if (isNewObject) {
                NotificationHelper.addNewGuardObjectNotification(user, guardObject);
            } else {
                objectChanges.addAll(responsibleChanges);
                objectChanges.addAll(sectionsChanges);
                FiscalHelper.updateGuardObjectChanges(user, guardObject, objectChanges);
            }
            // wasBlocked lets the service envelope reflect a change in the object's blocked state.
            ApiHelperServer.createObjectServiceEnvelope(user, guardObject, wasBlocked);
            APIHelper.sendUpdatesToWeb(guardObject.getResponsibles());
            GuardObjectParameters.updateParams(user, guardObject, body);
            APIHelper.returnIdToWeb(resp, guardObject.getId(), "objectId");
        } catch (AccessDeniedException ex) {
            Log.log("rc-ServletKrosV1", "update guardObject not allowed").warn("У пользователя нет прав на постановку объекта на прогон.");
            APIUtils.sendNotAllowed(resp, "У Вас нет прав на поставку объекта на прогон.");
        } catch (RequestErrorException ex) {
            HttpHelper.sendError(resp, ex.toString(), 400);
        }
    }

    /**
     * Create-or-edit for a device, with the device's PK4 key identifier blocked in GuardFactory
     * for the whole update. The finally clause releases that block on every path after the block
     * is taken.
     */
    public synchronized static void updateDevice(HttpServletRequest req, HttpServletResponse resp, IUser user, long id) throws Exception {
        boolean isNewDevice = id == -1;
        IDevice device;
        JsonObject body = APIUtils.getAsJsonObject(req);
        String keyIdent = "";

        if (!isNewDevice) {
            device = GuardFactory.getInstance().getDevice(id);
        } else {
            // A new device starts offline and belongs to the user's watcher.
            device = new Device().setWatcherId(user.getWatcherId())
                    .setOnline(false);
        }
        if (device.getWatcherId() != user.getWatcherId()) {
            APIUtils.sendNotAllowed(resp, "Вносить изменения в приборе может только сотрудник Охранной Организации");
            return;
        }
        try {
            IWatcher watcher = GuardFactory.getInstance().getWatcher(user.getWatcherId());
            // Validation runs before any snapshot or block, so an exception here leaves keyIdent
            // empty and makes the final unblock a no-op.
            ApiCheckService.checkDevice(user, watcher, device, body);
            // Blocked, suspended and per-sensor blocked states are captured before the DTO runs.
            // createDeviceEnvelopes compares against them to emit events only for real
            // transitions.
            boolean wasBlocked = device.isBlocked();
            boolean wasSuspended = device.isSuspended();
            final Map<Integer, Boolean> blockedSensors = getBlockedSensors(device);
            // Taken after validation and before the DTO applies the body, so the identifier
            // blocked is the one from before the edit, and the same value is unblocked in finally.
            keyIdent = blockDeviceByKeyIdent(device);
            boolean oldDeviceHadEPPS = hasEPPSChannel(device);
            DeviceDTO deviceDTO = new DeviceDTO(device);
            deviceDTO.fromJson(body);
            List<String> deviceChanges = deviceDTO.getDeviceChanges();
            List<String> channelChanges = deviceDTO.getChannelChanges();
            if (deviceChanges.isEmpty() && channelChanges.isEmpty() && !isNewDevice) {
                APIHelper.returnIdToWeb(resp, device.getId(), "deviceId");
                return;
            }
            // EPPS presence is compared before and after the body is applied, which lets
            // refreshDevice react to an EPPS channel being added or removed.
            final boolean newDeviceHasEPPS = hasEPPSChannel(device);
            if (!channelChanges.isEmpty()) {
                ApiRefreshService.refreshChannel(device);
            }
            // Condition recalculation of linked objects uses the device's new blocked and
            // suspended flags set by the DTO.
            calcObjectCondition(device);
            ApiRefreshService.refreshDevice(watcher, device, oldDeviceHadEPPS, newDeviceHasEPPS);
            ((Device) device).update();
            // Unlike the other handlers, addDevice is called for existing devices as well as new
            // ones.
            GuardFactory.getInstance().addDevice(device);
            BroadcastFactory.getInstance().broadcast(device);
            if (isNewDevice) {
                NotificationHelper.addNewDeviceNotification(user, watcher, device);
            } else {
                deviceChanges.addAll(channelChanges);
                FiscalHelper.updateDeviceChanges(user, device, deviceChanges);
            }
            // The engineer-ignore flag is cleared after the save and broadcast above.
            if (device.isEngineerIgnore()) {
                device.setEngineerIgnore(false);
            }
            // Envelope failures from missing tables or conversions are only logged, so the client
            // still receives the device ID.
            try {
                createDeviceEnvelopes(user, device, wasBlocked, wasSuspended, blockedSensors);
            } catch (TableNotFoundException | ConvertNotFoundException ex) {
                Log.log("rc-ServletKrosV1", "Envelope of device").error(ex, ex);
            }
            APIHelper.returnIdToWeb(resp, device.getId(), "deviceId");
        } catch (RequestErrorException ex) {
            HttpHelper.sendError(resp, ex.toString(), 400);
        } catch (AccessDeniedException ex) {
            Log.log("rc-ServletKrosV1", "update device not allowed").warn("У пользователя нет прав на постановку прибора на прогон");
            APIUtils.sendNotAllowed(resp, "У Вас нет прав на поставку прибора на прогон");
        } finally {
            // Runs after the early no-change return and after caught exceptions, releasing the key
            // identifier whenever one was blocked.
            unblockDeviceByKeyIdent(keyIdent);
        }
    }

    /**
     * Clears the box-opened flag of one extender on a device. The body must contain a non-null
     * extenderId, otherwise the response is a bad request.
     */
    public synchronized static void updateExtenderStatus(HttpServletRequest req, HttpServletResponse resp, IUser user, Long id) throws IOException {
        try {
            JsonObject body = APIUtils.getAsJsonObject(req);
            IDevice device = GuardFactory.getInstance().getDevice(id);
            if (!body.has("extenderId") || body.get("extenderId").isJsonNull()) {
                APIUtils.sendBadRequest(resp);
                return;
            }
            IExtender extender = device.getExtenderByID(body.get("extenderId").getAsLong());
            extender.setBoxOpened(false);
            // The device condition is broadcast only when calcCondition reports a change. The
            // extender's condition is broadcast in every case.
            if (device.calcCondition()) {
                BroadcastFactory.getInstance().broadcast(device.getCondition());
            }
            BroadcastFactory.getInstance().broadcast(extender.getCondition());
            HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), "OK"));
        } catch (DeviceNotFoundException ex) {
            HttpHelper.sendError(resp, "Ошибка сброса взлома корпуса", 404);
        } catch (Exception ex) {
            // Any other failure, such as a malformed body or an unknown extender, is logged with
            // the device ID and answered with a server error.
            Log.log("rc-ServletKrosV1", "updateExtenderStatus deviceId" + id).error(ex, ex);
            APIUtils.sendServerError(resp);
        }
    }

    /**
     * Sets and persists the user's flag to stop showing statistics again, then replies OK. A
     * SQLException from the save propagates.
     */
    public synchronized static void updateFlagOfStatistic(HttpServletResponse resp, IUser user) throws SQLException {
        user.setStatisticDontShowAgain(true);
        ((User) user).update();
        APIUtils.sendOK(resp, user);
    }

    /**
     * Persists the contract's customer after linking it to this contract and watcher. Any failure
     * is logged and rethrown unchecked, so it escapes updateContract's 400 handler.
     */
    private static void updateCompany(IContract contract) {
        try {
            Customer customer = (Customer) contract.getCustomer();
            // The customer's contract list is reset to hold only this contract's number, and any
            // earlier entries are dropped.
            customer.getContracts().clear();
            customer.getContracts().add(contract.getNumber());
            customer.setWatcherId(contract.getWatcherId());
            customer.update();
            // The customer ID is copied to the contract after the customer's own update has run.
            contract.setCustomerID(customer.getId());
            BroadcastFactory.getInstance().broadcast(customer);
        } catch (Exception ex) {
            Log.log("rc-ServletKrosV1", "updateCompany").warn(ex, ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Refreshes and broadcasts every listed object and returns the IDs whose lookup throws
     * ObjectNotFoundException. An empty input gives an empty set.
     */
    private static Set<Long> getObjectsToRemove(Set<Long> objectsId) throws SQLException {
        Set<Long> toRemove = new HashSet<>();
        for (long oid : objectsId) {
            try {
                IGuardObject o = GuardFactory.getInstance().getObject(oid);
                ((GuardObject) o).refreshResponsibles();
                BroadcastFactory.getInstance().broadcast(o);
            } catch (ObjectNotFoundException ex) {
                toRemove.add(oid);
            }
        }
        return toRemove;
    }

    /**
     * Mirrors getObjectsToRemove for contracts, collecting the IDs that throw
     * ContractNotFoundException.
     */
    private static Set<Long> getContractsToRemove(Set<Long> contractIds) throws SQLException {
        Set<Long> toRemove = new HashSet<>();
        for (long oid : contractIds) {
            try {
                IContract c = GuardFactory.getInstance().getContract(oid);
                c.refreshResponsibles();
                BroadcastFactory.getInstance().broadcast(c);
            } catch (ContractNotFoundException ex) {
                toRemove.add(oid);
            }
        }
        return toRemove;
    }

    /**
     * Scans every channel without stopping early and returns true if any channel has type EPPS. A
     * device with no channels gives false.
     */
    private static boolean hasEPPSChannel(IDevice d) {
        boolean isFound = false;
        for (IChannel ch : d.getChannels()) {
            if (ch.getChannelType() == ChannelType.EPPS) {
                isFound = true;
            }
        }
        return isFound;
    }

    /**
     * Maps sensor index to blocked flag. If two sensors share an index, the later one overwrites
     * the earlier and the previous value returned by put is ignored.
     */
    private static Map<Integer, Boolean> getBlockedSensors(IDevice device) {
        Map<Integer, Boolean> blockedSensors = new HashMap<>();
        device.getSensors().forEach(s -> {
            Boolean b = blockedSensors.put(s.getIndex(), s.isBlocked());
        });
        return blockedSensors;
    }

    /**
     * Blocks the device in GuardFactory under its PK4 key identifier and returns that identifier
     * for the matching unblock. A device without a PK4 channel, or with an empty identifier,
     * returns an empty string and blocks nothing.
     */
    private static String blockDeviceByKeyIdent(IDevice device) {
        String keyIdent;
        try {
            Channel pk4 = (Channel) device.getChannel(ChannelType.PK4);
            keyIdent = (String) pk4.getKeyIdent();
            if (!keyIdent.isEmpty()) {
                GuardFactory.getInstance().deviceBlock(keyIdent);
            }
        } catch (ChannelNotFoundException ex) {
            keyIdent = "";
        }
        return keyIdent;
    }

    /**
     * An empty identifier means nothing was blocked, so nothing is released.
     */
    private static void unblockDeviceByKeyIdent(String keyIdent) {
        if (!keyIdent.isEmpty()) {
            GuardFactory.getInstance().deviceUnblock(keyIdent);
        }
    }

    /**
     * Recalculates the condition of each object linked to the device. A lookup or database error
     * for one object is logged and the loop continues with the rest.
     */
    private static void calcObjectCondition(IDevice device) {
        device.getObjects().forEach(guardObjectId -> {
            try {
                IGuardObject o = GuardFactory.getInstance().getObject(guardObjectId);
                // Recalculation happens only when the object's recorded device-blocked or
                // device-suspended flag disagrees with the device's current one.
                if (o.isDevBlocked() != device.isBlocked()
                        || o.isDevSuspended() != device.isSuspended()) {
                    ((GuardObject) o).calcCondition(null);
                }
            } catch (ObjectNotFoundException | SQLException ex) {
                Log.log("rc-ServletKrosV1", "calcObjectCandirion guardObject " + guardObjectId).error(ex, ex);
            }
        });
    }

    /**
     * Emits generated events for state transitions found by comparing the saved snapshots with the
     * device's current state, each tagged with the acting user and the device's link status.
     */
    private static void createDeviceEnvelopes(
            IUser user,
            IDevice device,
            boolean wasBlocked,
            boolean wasSuspended,
            Map<Integer, Boolean> sensorsIsBlocked
    ) throws Exception {
        Set<Long> objectsId = device.getObjects();
        // A device without objects gets the placeholder object ID -1, so each device-level
        // transition still yields one envelope.
        if (objectsId.isEmpty()) {
            objectsId.add((long) -1);
        }
        // One envelope is created per object: IN_SERVICE when the device became suspended,
        // IN_SERVICE_DONE when it left suspension. A device linked to objects 3 and 4 that becomes
        // suspended produces two envelopes.
        if (device.isSuspended() != wasSuspended) {
            for (long objectID : objectsId) {
                IEnvelope env = new Envelope(1L, device.isSuspended() ? Event.IN_SERVICE.getCode() : Event.IN_SERVICE_DONE.getCode());
                env.setGenerated(true);
                env.setDeviceID(device.getId());
                env.setObjectID(objectID);
                env.setInfo("прибора " + device.getNumber());
                env.setLinkStatus(device.getLinkStatus());
                env.setUserID(user.getId());
                EventFactory.getInstance().handle(env);
            }
        }
        // Blocking transitions produce BLOCKED or UNBLOCKED envelopes per object. A device that
        // becomes both suspended and blocked with two objects produces four in total.
        if (device.isBlocked() != wasBlocked) {
            for (long objectID : objectsId) {
                IEnvelope env = new Envelope(1L, device.isBlocked() ? Event.BLOCKED.getCode() : Event.UNBLOCKED.getCode());
                env.setGenerated(true);
                env.setDeviceID(device.getId());
                env.setObjectID(objectID);
                env.setLinkStatus(device.getLinkStatus());
                env.setUserID(user.getId());
                EventFactory.getInstance().handle(env);
            }
        }
        for (ISensor s : device.getSensors()) {
            // Sensors absent from the snapshot, such as ones added by this edit, are skipped; only
            // sensors whose blocked flag flipped produce an event.
            if (sensorsIsBlocked.containsKey(s.getIndex())) {
                if (s.isBlocked() != sensorsIsBlocked.get(s.getIndex())) {
                    IEnvelope env = new Envelope(1L, s.isBlocked() ? Event.IN_SERVICE.getCode() : Event.IN_SERVICE_DONE.getCode());
                    env.setGenerated(true);
                    env.setDeviceID(device.getId());
                    try {
                        // A sensor in section 0 or below gets object ID -1. A missing section is
                        // logged and the envelope is still sent without an object ID set.
                        env.setObjectID(s.getSectionIndex() > 0 ? device.getSectionByIndex(s.getSectionIndex()).getObjectID() : -1L);
                    } catch (SectionNotFoundException ex) {
                        Log.log("rc-ServletKrosV1", "createDeviceEnvelop").error(ex, ex);
                    }
                    env.setInfo("зоны " + s.getIndex() + " прибора " + device.getNumber());
                    env.setSection(s.getSectionIndex());
                    env.setSensor(s.getIndex());
                    env.setLinkStatus(device.getLinkStatus());
                    env.setUserID(user.getId());
                    EventFactory.getInstance().handle(env);
                }
            }
        }
    }

    /**
     * Builds an attention message only when the DTO reports a status change, naming the contract
     * number, a phrase for the new status and the user's name.
     */
    private static void generateContractStatusChangeEnvelopes(IUser user, ContractDTO contractDTO) throws SQLException {
        if (contractDTO.isStatusChanged()) {
            IContract contract = contractDTO.getContract();
            String action;
            switch (contract.getStatus()){
                case Active: action = "активирован"; break;
                case Closed: action = "закрыт"; break;
                case Pause: action = "приостановлен"; break;
                // Any status other than Active, Closed or Pause falls through to the waiting-mode
                // phrase.
                default: action = "переведён в режим ожидания"; break;
            }
            EventFactory.createAttentionContractMessage(contract, "Договор " +
                    contract.getNumber() + " " + action + " пользователем " + user.getName());
        }
    }

    /**
     * Maps each device ID of the object to its current engineer-mode flag. Devices that cannot be
     * found are logged and left out of the map.
     */
    private static Map<Long, Boolean> getOldDevices(IGuardObject guardObject) {
        final Map<Long, Boolean> devicesOld = new HashMap<>();
        guardObject.getDeviceList().forEach(deviceId -> {
            try {
                IDevice device = GuardFactory.getInstance().getDevice(deviceId);
                devicesOld.put(deviceId, device.isEngineerMode());
            } catch (DeviceNotFoundException ex) {
                Log.log("rc-ServletKrosV1", "getDevicesOld not found in db guardObject " + deviceId)
                        .error(ex, ex);
            }
        });
        return devicesOld;
    }
}
