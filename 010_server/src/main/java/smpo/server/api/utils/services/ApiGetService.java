/*
 * Builds JSON answers for requests that read cards and lists of responsible persons, contracts,
 * devices, guarded objects, tables, time zones and statistics, and writes them to a servlet
 * response. Each public entry method takes the response, the calling user and usually the path
 * arguments and an optional id. It checks a UserAccess permission, picks a sub-view by the first
 * matching keyword in the arguments, and loads entities from the GuardFactory singleton. Results
 * are serialized through DTO classes or CardsHelper and sent with HttpHelper. Refusals are logged
 * and answered through APIUtils.sendNotAllowed, some not-found cases become 404 errors, and the
 * class keeps no state between calls.
 */
package smpo.server.api.utils.services;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.LongStream;

import javax.servlet.http.HttpServletResponse;

import smpo.common.enums.ChannelType;
import smpo.common.enums.UserAccess;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.APIHelper;
import smpo.server.api.utils.APIUtils;
import smpo.server.api.utils.cards.CardsHelper;
import smpo.server.api.utils.kros.ContractDTO;
import smpo.server.api.utils.kros.DeviceDTO;
import smpo.server.api.utils.kros.ObjectDTO;
import smpo.server.api.utils.kros.ResponsibleDTO;
import smpo.server.api.utils.kros.ResponsibleShortDTO;
import smpo.server.api.utils.kros.WatchDTO;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;
import smpo.server.primitives.Channel;
import smpo.server.primitives.PassKey;
import smpo.server.statistic.StatisticOfUpdates;
import smpo.server.toolbox.HttpHelper;

/**
 * Holds only static methods, so callers use it without an instance and nothing is shared between
 * requests except the singletons it reads.
 */
public class ApiGetService {

    public static void getResponsible(HttpServletResponse resp, IUser user, Long id) throws IOException {
        try {
            // A null id is refused here like a missing permission, so no lookup is attempted
            // without an id.
            if (user.isPermitted(UserAccess.VISIBLE_RESPONSIBLES.getNumber()) && id != null) {
                IResponsible responsible = GuardFactory.getInstance().getResponsible(id);
                // The permission alone is not enough: the card is sent only when the responsible's
                // watcher id equals the user's, so a person from another watcher is refused with
                // the same message.
                if (responsible.getWatcherId() == user.getWatcherId()) {
                    HttpHelper.sendJsonWithReadyData(resp, new ResponsibleDTO(responsible).toJson(user).toString());
                } else {
                    Log.log("rc-ServletKrosV1", "not allowed to get responsible " + id)
                            .warn("Пользователь " + user.getId()
                                    + " пытался получить данные ответственного лица " + responsible.getId()
                                    + " другой охранной организации " + responsible.getWatcherId());
                    APIUtils.sendNotAllowed(resp, "У Вас нет прав для просмотра карточки ответственного лица");
                }

            } else {
                Log.log("rc-ServletKrosV1", "not allowed to see responsible " + id)
                        .warn(APIHelper.getWarningText(user) + "для просмотра карточки отв.лица");
                APIUtils.sendNotAllowed(resp, "У Вас нет прав для просмотра карточки ответственного лица");
            }
        } catch (ResponsibleNotFoundException ex) {
            Log.log("rc-ServletKrosV1", "getResponsible: not found responsible " + id)
                    .error(ex, ex);
            HttpHelper.sendError(resp, ex.toString(), HttpServletResponse.SC_NOT_FOUND);
        }
    }

    public static void getContracts(HttpServletResponse resp, IUser user, List<String> args, Long id)
            throws IOException, CustomerNotFoundException {
        // Without an id, only the "list" and "inn" keywords are handled, and neither branch checks
        // VISIBLE_CONTRACTS; if neither keyword is present, nothing is written here.
        if (id == null) {
            if (args.contains("list")) {
                // This list answer is sent with status 201 instead of the default used by the
                // other branches.
                HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeObjectContracts(user).toString(), HttpServletResponse.SC_CREATED);
            } else if (args.contains("inn")) {
                // The INN is read from index 2 of the arguments, so a list of two or fewer items
                // ends with CustomerNotFoundException, which the caller must handle.
                if (args.size() < 3) throw new CustomerNotFoundException();
                String inn = args.get(2);
                HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeCompany(ApiHelperServer.findCompany(inn)).toString());
            }
        } else if (user.isPermitted(UserAccess.VISIBLE_CONTRACTS.getNumber())) {
            // With an id, "objects" returns the objects tied to that contract; any other argument
            // set returns the contract card itself.
            if (args.contains("objects")) {
                HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeContractObjects(user, id).toString());
            } else {
                getContract(resp, user, id);
            }
        } else {
            Log.log("rc-ServletKrosV1", "not allowed to see contract " + id)
                    .warn(APIHelper.getWarningText(user) + "для просмотра карточки договоры");
            APIUtils.sendNotAllowed(resp, "У Вас нет прав для просмотра карточки договоры");
        }
    }

    public static void getDevices(HttpServletResponse resp, IUser user, List<String> args, Long id) throws IOException,
            SQLException {
        try {
            // As with responsibles, a null id is treated as a refusal, which also ensures the
            // unboxed id passed to getDevice is never null.
            if (user.isPermitted(UserAccess.VISIBLE_DEVICES.getNumber()) && id != null) {
                // Keywords are tested in this fixed order and the first hit wins, so arguments
                // containing both "sections" and "events" return sections.
                if (args.contains("sections")) {
                    HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeSectionsSensors(id).toString());
                } else if (args.contains("extenders")) {
                    HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeExtendersSensors(id).toString());
                } else if (args.contains("events")) {
                    HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeDeviceEvents(user, id).toString());
                } else if (args.contains("buttonConfig")) {
                    HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeButtonConfig(id).toString());
                } else if (args.contains("status")) {
                    HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeDeviceCondition(id).toString());
                } else if (args.contains("stats")) {
                    HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeDeviceStats(id).toString());
                } else if (args.contains("surgardParams")) {
                    getSurgardParams(resp, user, id);
                } else {
                    getDevice(resp, id);
                }
            } else {
                Log.log("rc-ServletKrosV1", "not allowed to see device " + id)
                        .warn(APIHelper.getWarningText(user) + "для просмотра карточки приборы");
                APIUtils.sendNotAllowed(resp, "У Вас нет прав для просмотра карточки приборы");
            }
        } catch (DeviceNotFoundException ex) {
            Log.log("rc-ServletKrosV1", "").error(ex, ex);
            HttpHelper.sendError(resp, ex.toString(), HttpServletResponse.SC_NOT_FOUND);
        }
    }

    public static void getObjects(HttpServletResponse resp, IUser user, List<String> args, Long id) throws IOException, WatcherNotFoundException,
            ObjectNotFoundException, DeviceNotFoundException, SQLException, WatchNotFoundException {
        if (id != null) {
            if (user.isPermitted(UserAccess.VISIBLE_OBJECTS.getNumber())) {
                // The id branch checks VISIBLE_OBJECTS; the id-less listing branches further down
                // pass the user or its watcher id to the builders instead of checking a flag here.
                if (args.contains("specialDays")) {
                    HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeSpecialDays(id, user).toString());
                } else if (args.contains("schedule")) {
                    getWatchTable(resp, id);
                } else if (args.contains("images")) {
                    HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeGuardObjectParams(id).toString());
                } else if (args.contains("responsibles")) {
                    getObjectResponsibles(resp, id);
                } else if (args.contains("status")) {
                    HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeObjectConditions(id).toString());
                } else if (args.contains("devices")) {
                    // "sections" is only looked at inside "devices", and the device id is then
                    // parsed from index 3 of the arguments, so a list too short for it throws
                    // IndexOutOfBoundsException and a non-numeric value throws
                    // NumberFormatException.
                    if (args.contains("sections")) {
                        long deviseId = Long.valueOf(args.get(3));
                        HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeObjectSections(id, deviseId).toString());
                    } else {
                        HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeObjectDevices(user, id).toString());
                    }
                } else {
                    getObject(resp, id);
                }
            } else {
                Log.log("rc-ServletKrosV1", "not allowed to see object " + id)
                        .warn(APIHelper.getWarningText(user) + "для просмотра карточки объекты");
                APIUtils.sendNotAllowed(resp, "У Вас нет прав для просмотра карточки объекты");
            }
        } else if (args.contains("all") || args.contains("list")) {
            HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeAllObjects(user).toString());
        } else if (args.contains("types")) {
            HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeTypesOfObject(user.getWatcherId()).toString());
        } else if (args.contains("tags")) {
            HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeTags(user).toString());
        }
    }

    public static void getTables(HttpServletResponse resp, IUser user) {
        HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeTablesList(user).toString());
    }

    public static void getTimeZones(HttpServletResponse resp) {
        HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeTimeZonesList().toString());
    }

    public static void getStatistics(HttpServletResponse resp, IUser user) throws SQLException, IOException, WatcherNotFoundException {
        // A new StatisticOfUpdates is created per call, and its list is limited to the user's
        // watcher id before CardsHelper renders it.
        StatisticOfUpdates statistics = new StatisticOfUpdates();
        HttpHelper.sendJsonWithReadyData(resp, CardsHelper.makeStatistics(user, statistics.getStatisticListByWatcherID(user.getWatcherId())).toString());
    }

    private static void getContract(HttpServletResponse resp, IUser user, Long id) throws IOException {
        try {
            // A missing contract becomes a 404 here, so getContracts needs no handler of its own
            // for it.
            HttpHelper.sendJsonWithReadyData(resp, new ContractDTO(GuardFactory.getInstance().getContract(id)).toJson(user).toString());
        } catch (ContractNotFoundException ex) {
            Log.log("rc-ServletKrosV1", "").error(ex, ex);
            HttpHelper.sendError(resp, ex.toString(), HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static void getDevice(HttpServletResponse resp, long id) throws IOException, DeviceNotFoundException, SQLException {
        IDevice device = GuardFactory.getInstance().getDevice(id);
        // The blocking check runs before anything is written; if it throws, no device card is
        // sent.
        ApiHelperServer.checkForConfiguringBlocked(device);
        // The DTO is enriched with the KTS keys found for the same id before being turned into
        // JSON.
        HttpHelper.sendJsonWithReadyData(resp, new DeviceDTO(device)
                .setKeysForKtsCheck(PassKey.findDeviceKtsKeys(id))
                .toJson().toString());
    }

    private static void getObject(HttpServletResponse resp, long id) throws ObjectNotFoundException, IOException {
        HttpHelper.sendJsonWithReadyData(resp, new ObjectDTO(GuardFactory.getInstance().getObject(id)).toJson().toString());
    }

    private static void getObjectResponsibles(HttpServletResponse resp, long objectId) throws IOException {
        try {
            JsonArray responsibles = new JsonArray();
            // Each responsible is rendered in its short form with the object id and a fixed -1L,
            // collected into one JSON array; an object without responsibles yields an empty array.
            GuardFactory.getInstance().getObject(objectId).getResponsibles().forEach(r ->
                    responsibles.add(new ResponsibleShortDTO(r).toJson(objectId, -1L)));
            HttpHelper.sendJsonWithReadyData(resp, responsibles.toString());
        } catch (ObjectNotFoundException ex) {
            Log.log("rc-ServletKrosV1", "").error(ex, ex);
            // Unlike the other handlers, this one sends a fixed message instead of the exception
            // text.
            HttpHelper.sendError(resp, "Объект не найден", HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static void getWatchTable(HttpServletResponse resp, long objectId) throws ObjectNotFoundException, WatchNotFoundException {
        // The watch table is found through the object's watch id, so either a missing object or a
        // missing watch throws to the caller.
        IGuardObject object = GuardFactory.getInstance().getObject(objectId);
        HttpHelper.sendJsonWithReadyData(resp, new WatchDTO(GuardFactory.getInstance().getWatch
                (object.getWatchID())).toJson(object).toString());
    }

    private static void getSurgardParams(HttpServletResponse resp, IUser user, Long deviceId)
            throws DeviceNotFoundException, SQLException, IOException {
        try {
            int port = getPort(user);
            // The preset id comes from the settings, falling back to the default constant when no
            // value is set.
            long presetID = Settings.getInstance().get("receiver.TcpSurgard.presetID", SettingsDefaults.RECEIVER_SURGARD_PRESET_ID);
            long oid;
            // A device id of -1 means no existing device, and the OID is then derived from the
            // device ids instead of from a channel.
            if (deviceId != -1) {
                try {
                    IChannel pk4 = GuardFactory.getInstance().getDevice(deviceId).getChannel(ChannelType.PK4);
                    // If the device has a PK4 channel, its "id6" parameter is taken as the OID
                    // unchanged.
                    oid = (long) pk4.getParameter("id6");
                } catch (ChannelNotFoundException ex) {
                    // подберём OID
                    oid = deviceId;
                    IChannel ch = new Channel("TcpSurgard")
                            .setParameter("presetID", presetID)
                            .setParameter("port", port);
                    while (true) {
                        try {
                            ch.setParameter("oid", oid);
                            // Both a null result and DeviceNotFoundException mean the OID is free,
                            // so either one ends the search.
                            if (GuardFactory.getInstance().getDevice(ch) == null) break;
                            else oid++;
                        } catch (DeviceNotFoundException nf) {
                            break;
                        }
                    }
                }
            } else {
                // The new OID is one more than the highest device id; for ids 3, 7 and 12 it is
                // 13, and with no devices the default 0 gives 1.
                long maxId = GuardFactory.getInstance().getDeviceList().stream()
                        .flatMapToLong(device -> LongStream.of(device.getId()))
                        .max()
                        .orElse(0L);
                oid = maxId + 1;
            }
            HttpHelper.sendJsonWithReadyData(resp,
                    CardsHelper.makeSurgardParams(port, oid).toString());
        } catch (ReceiverNotFoundException ex) {
            HttpHelper.sendError(resp, ex.toString(), HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Picks the first active port the TcpSurgard receiver reports for the user's watcher; the
     * order of that array decides which port is chosen when there are several.
     */
    private static int getPort(IUser user) throws ReceiverNotFoundException {
        int[] activePorts = Receivers.getInstance().getReceiver("TcpSurgard")
                .getActivePorts(user.getWatcherId());
        if (activePorts.length > 0) {
            return activePorts[0];
        } else {
            throw new ReceiverNotFoundException();
        }
    }
}
