/*
 * Drives the REST services by calling ApiPostService, ApiGetService and ApiDeleteService directly,
 * with the proxy request and response from ApiFixture standing in for the servlet container.
 * Creating calls pass the path segment "-1" and the id -1 and read the new id back from the JSON
 * reply, while changing, reading and deleting calls pass the real id both in the path and as the
 * last argument. Each result is checked twice, as a row read back through queryString and in the
 * in-memory GuardFactory model. All tests share one database and model, so each test uses its own
 * device numbers and logins.
 */
package smpo.server.api.utils.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.enums.SensorType;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Device;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Watcher;

/**
 * The REST API services create, read, change and delete contracts, objects, responsibles and
 * devices in PostgreSQL.
 */
@Timeout(60)
class ApiServicesTest {

    /**
     * ApiFixture.start returns at once when its watcher already exists, so this class and any
     * other test class in the same JVM share one database and one model.
     */
    @BeforeAll
    static void startServer() throws Exception {
        ApiFixture.start();
    }

    /**
     * The status is asserted before the key is read so that a refused request fails with the
     * server's reply as its message instead of a null pointer on the missing key; a reply of
     * {"contractId":12} gives 12.
     */
    private static long created(ApiFixture.Response r, String key) throws Exception {
        assertEquals(200, r.status(), r.body());
        return r.json().get(key).getAsLong();
    }

    @Test
    void cardsAreCreatedReadChangedAndDeleted() throws Exception {
        // The fixture user belongs to the fixture watcher and has API access, which is what the
        // services check before touching a card.
        var user = ApiFixture.user();

        // contract with its company
        ApiFixture.Response r = new ApiFixture.Response();
        // postContracts takes the response before the request, unlike postObjects,
        // postResponsibles and postDevices, which take the request first.
        ApiPostService.postContracts(r.resp, ApiFixture.request("{\"contractNumber\":\"Д-17\",\"dateStart\":\"2024-01-01\","
                + "\"dateEnd\":\"2030-12-31\",\"contractStatus\":\"Active\",\"customer\":{\"name\":\"ООО Ромашка\",\"inn\":\"7701000017\"}}"),
                user, List.of("contracts", "-1"), -1L);
        long contractId = created(r, "contractId");
        assertEquals("Д-17", ApiFixture.queryString("SELECT contract_number FROM contracts WHERE id = ?", contractId));

        // object on that contract
        r = new ApiFixture.Response();
        // The contract id is sent as a JSON string, and the link is then checked from both ends in
        // the model: the object's contract id and the contract's list of objects.
        ApiPostService.postObjects(ApiFixture.request("{\"objectNumber\":\"1001\",\"name\":\"Склад\",\"contractId\":\"" + contractId + "\"}"),
                r.resp, user, List.of("objects", "-1"), -1L);
        long objectId = created(r, "objectId");
        assertEquals("Склад", ApiFixture.queryString("SELECT object_name FROM objects WHERE id = ?", objectId));
        assertEquals(contractId, GuardFactory.getInstance().getObject(objectId).getContractId());
        assertTrue(GuardFactory.getInstance().getContract(contractId).getObjects().contains(objectId));

        // responsible of the object, with a phone
        r = new ApiFixture.Response();
        // A phone whose phoneId is "new" is added, and an entry of objects with checked true links
        // the responsible to that object.
        ApiPostService.postResponsibles(ApiFixture.request("{\"lastName\":\"Иванов\",\"name\":\"Пётр\",\"login\":\"ivanov17\","
                + "\"objects\":[{\"objectId\":" + objectId + ",\"checked\":true}],"
                + "\"phones\":[{\"phoneId\":\"new\",\"phone\":\"+79001234567\",\"typeID\":\"1\"}]}"),
                r.resp, user, List.of("responsibles", "-1"), -1L);
        long responsibleId = created(r, "responsibleId");
        assertEquals("1", ApiFixture.queryString("SELECT count(*) FROM responsibles_objects WHERE id_responsible = ? AND id_object = ?", responsibleId, objectId));
        assertEquals(1, GuardFactory.getInstance().getResponsible(responsibleId).getPhones().size());
        // The request names no contract, so the contract can only reach the responsible through
        // the linked object.
        assertTrue(GuardFactory.getInstance().getResponsible(responsibleId).getContracts().contains(contractId));

        // device
        r = new ApiFixture.Response();
        // The device is created without any object, section or sensor in its body.
        ApiPostService.postDevices(ApiFixture.request("{\"deviceNumber\":\"5005\",\"description\":\"Прибор склада\"}"),
                r.resp, user, List.of("devices", "-1"), -1L);
        long deviceId = created(r, "deviceId");
        assertEquals("5005", ApiFixture.queryString("SELECT pnumber FROM devices WHERE id = ?", deviceId));

        // read back
        r = new ApiFixture.Response();
        ApiGetService.getContracts(r.resp, user, List.of("contracts", "" + contractId), contractId);
        JsonObject contract = r.json();
        assertEquals("Д-17", contract.get("contractNumber").getAsString());
        assertEquals("ООО Ромашка", contract.getAsJsonObject("customer").get("name").getAsString());
        r = new ApiFixture.Response();
        ApiGetService.getObjects(r.resp, user, List.of("objects", "" + objectId), objectId);
        assertEquals("1001", r.json().get("objectNumber").getAsString());
        r = new ApiFixture.Response();
        // Unlike the other read calls, getResponsible takes only the id and no path.
        ApiGetService.getResponsible(r.resp, user, responsibleId);
        assertEquals("Иванов", r.json().get("lastName").getAsString());
        r = new ApiFixture.Response();
        ApiGetService.getDevices(r.resp, user, List.of("devices", "" + deviceId), deviceId);
        assertEquals("5005", r.json().get("deviceNumber").getAsString());

        // change
        r = new ApiFixture.Response();
        // A change sends only the field to change; the reply still carries the id under the same
        // key as a creation, which must equal the existing one.
        ApiPostService.postObjects(ApiFixture.request("{\"name\":\"Склад №2\"}"), r.resp, user, List.of("objects", "" + objectId), objectId);
        assertEquals(objectId, created(r, "objectId"));
        assertEquals("Склад №2", ApiFixture.queryString("SELECT object_name FROM objects WHERE id = ?", objectId));

        // delete
        r = new ApiFixture.Response();
        // Cards are deleted in the reverse order of their creation: device, responsible, object,
        // then contract.
        ApiDeleteService.deleteDevice(r.resp, user, deviceId);
        assertEquals(200, r.status(), r.body());
        r = new ApiFixture.Response();
        ApiDeleteService.deleteResponsible(r.resp, user, responsibleId);
        assertEquals(200, r.status(), r.body());
        r = new ApiFixture.Response();
        ApiDeleteService.deleteObject(r.resp, user, objectId);
        assertEquals(200, r.status(), r.body());
        r = new ApiFixture.Response();
        ApiDeleteService.deleteContract(r.resp, user, contractId);
        assertEquals(200, r.status(), r.body());
        // A deleted contract may stay in the model's list with its deleted flag set, so the check
        // is only that no entry with this id is still undeleted.
        assertFalse(GuardFactory.getInstance().getContractList().stream().anyMatch(c -> c.getId() == contractId && !c.isDeleted()));
    }

    @Test
    void removingAPhoneKeepsTheSameNumberOfAnotherResponsible() throws Exception {
        // Both responsibles get the same phone number under different logins, sidorov0 and
        // sidorov1.
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ApiFixture.Response r = new ApiFixture.Response();
            ApiPostService.postResponsibles(ApiFixture.request("{\"lastName\":\"Сидоров\",\"login\":\"sidorov" + i + "\","
                    + "\"phones\":[{\"phoneId\":\"new\",\"phone\":\"+79007654321\",\"typeID\":\"1\"}]}"),
                    r.resp, ApiFixture.user(), List.of("responsibles", "-1"), -1L);
            ids[i] = created(r, "responsibleId");
        }
        ApiFixture.Response r = new ApiFixture.Response();
        // An empty phones array on the first responsible removes all of its phones; the counts
        // below show the shared number's row is removed only for that responsible, 0 rows for the
        // first and 1 for the second.
        ApiPostService.postResponsibles(ApiFixture.request("{\"phones\":[]}"), r.resp, ApiFixture.user(), List.of("responsibles", "" + ids[0]), ids[0]);
        assertEquals(200, r.status(), r.body());
        assertEquals("0", ApiFixture.queryString("SELECT count(*) FROM responsible_phones WHERE responsible_id = ?", ids[0]));
        assertEquals("1", ApiFixture.queryString("SELECT count(*) FROM responsible_phones WHERE responsible_id = ?", ids[1]));
    }

    @Test
    void objectAndDeviceOfAnotherWatcherAreNotChangedOrDeleted() throws Exception {
        // A second watcher owns the object and device here, so the fixture user, bound to the
        // fixture watcher, must be refused with 403 on each call.
        Watcher other = new Watcher().initParameters();
        other.setName("ОО Другая");
        other.update();
        GuardFactory.getInstance().addWatcher(other);
        GuardObject object = new GuardObject();
        object.setWatcherId(other.getId());
        object.update();
        GuardFactory.getInstance().addObject(object);
        Device device = ApiFixture.device(object, "5201", 1, SensorType.TYPE_SECURITY);
        ApiFixture.Response r = new ApiFixture.Response();
        ApiPostService.postObjects(ApiFixture.request("{\"name\":\"Чужой\"}"), r.resp, ApiFixture.user(),
                List.of("objects", "" + object.getId()), object.getId());
        assertEquals(403, r.status(), r.body());
        // The name is read from the model, so a refused change must leave the in-memory object
        // unchanged as well as the row.
        assertNotEquals("Чужой", GuardFactory.getInstance().getObject(object.getId()).getName());
        r = new ApiFixture.Response();
        ApiDeleteService.deleteDevice(r.resp, ApiFixture.user(), device.getId());
        assertEquals(403, r.status(), r.body());
        r = new ApiFixture.Response();
        ApiDeleteService.deleteObject(r.resp, ApiFixture.user(), object.getId());
        assertEquals(403, r.status(), r.body());
        // A refused delete must not even set the deleted flag in the model.
        assertFalse(GuardFactory.getInstance().getDevice(device.getId()).isDeleted());
        assertFalse(GuardFactory.getInstance().getObject(object.getId()).isDeleted());
    }

    @Test
    void requestWithoutContractNumberIsRefused() throws Exception {
        ApiFixture.Response r = new ApiFixture.Response();
        // Only contractNumber is missing, so the 400 reply body must contain the phrase asserted
        // below.
        ApiPostService.postContracts(r.resp, ApiFixture.request("{\"dateStart\":\"2024-01-01\"}"), ApiFixture.user(),
                List.of("contracts", "-1"), -1L);
        assertEquals(400, r.status());
        assertTrue(r.body().contains("номер договора"), r.body());
    }

    /**
     * Each call makes a fresh object of the fixture watcher holding a device with section 1 and
     * one security sensor at index 1; callers pass distinct numbers because the database is
     * shared.
     */
    private static Device device(String number) throws Exception {
        GuardObject object = new GuardObject();
        object.setWatcherId(ApiFixture.watcher().getId());
        object.update();
        GuardFactory.getInstance().addObject(object);
        return ApiFixture.device(object, number, 1, SensorType.TYPE_SECURITY);
    }

    /**
     * The path is a varargs list so a test can address a sub-resource such as "commands" after the
     * device id, which is always passed as the last argument.
     */
    private static ApiFixture.Response postDevice(Device d, String body, String... path) throws Exception {
        ApiFixture.Response r = new ApiFixture.Response();
        ApiPostService.postDevices(ApiFixture.request(body), r.resp, ApiFixture.user(), List.of(path), d.getId());
        return r;
    }

    @Test
    void sectionDelayIsStored() throws Exception {
        Device d = device("5101");
        // The section id comes from the model and is stored in the groups table.
        long sectionId = d.getSections().get(0).getId();
        ApiFixture.Response r = postDevice(d, "{\"sections\":[{\"sectionId\":" + sectionId + ",\"delay\":\"30\"}]}", "devices", "" + d.getId());
        assertEquals(200, r.status(), r.body());
        // The delay is sent as 30 and read back as 30000, so the service multiplies by 1000, which
        // matches the body's seconds becoming milliseconds.
        assertEquals("30000", ApiFixture.queryString("SELECT delay FROM groups WHERE id = ?", sectionId));
    }

    @Test
    void blockingDurationAloneIsStored() throws Exception {
        Device d = device("5102");
        // The first request blocks the device for 10; the second sends only blockedTime without
        // isBlocked, and the stored value must still become 20.
        assertEquals(200, postDevice(d, "{\"isBlocked\":true,\"blockedTime\":\"10\"}", "devices", "" + d.getId()).status());
        ApiFixture.Response r = postDevice(d, "{\"blockedTime\":\"20\"}", "devices", "" + d.getId());
        assertEquals(200, r.status(), r.body());
        assertEquals("20", ApiFixture.queryString("SELECT blocked_time FROM devices WHERE id = ?", d.getId()));
    }

    @Test
    void armingWithControlSectionIsRefused() throws Exception {
        Device d = device("5103");
        // The control flag is set only on the model's section and never stored, so the refusal
        // depends on the service reading the model.
        d.getSections().get(0).setControl(true);
        // The command goes to the path devices/<id>/commands, and arming must be refused with 403
        // while a section is a control section.
        ApiFixture.Response r = postDevice(d, "{\"command\":\"Arm\"}", "devices", "" + d.getId(), "commands");
        assertEquals(403, r.status(), r.body());
    }
}
