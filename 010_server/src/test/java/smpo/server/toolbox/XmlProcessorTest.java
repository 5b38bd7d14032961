/*
 * Imports a three-record configuration XML for one watcher through XmlProcessor against the
 * running API fixture. It then checks the result both in the in-memory model (the watcher and
 * GuardFactory) and in the database tables. The records are a contract with its customer and one
 * responsible, a guarded object tied to that contract and responsible, and a device with one
 * section and one zone. A second import of the same text, with only the object name changed, must
 * update the existing object and device rather than add new ones.
 */
package smpo.server.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IWatcher;
import smpo.server.api.utils.services.ApiFixture;
import smpo.server.factory.GuardFactory;

/** A config.xml in the form WriteXML writes is imported into the database. */
@Timeout(60)
class XmlProcessorTest {

    /**
     * Each child of Custs is an Object wrapping one card: first a Contract with a trust face and a
     * company, then object card 705, whose Number_contract names contract X-5 and whose trust face
     * repeats the same login, then Device 7705, whose section 705 holds a single zone.
     */
    private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Custs>\n"
            + " <Object><Contract><Cost>1500.0</Cost><Date_End>2030-12-31 00:00:00.0</Date_End>"
            + "<Date_Start>2024-02-01 00:00:00.0</Date_Start><Number>X-5</Number><Contract_status>Active</Contract_status>"
            + "<Trust_faces><XO><Surname>Петрович</Surname><Name>Иван</Name><Lastname>Сидоров</Lastname><Fio/>"
            + "<Login>sidorov5</Login><Password>0cc175b9c0f1b6a831c399e269772661</Password><Flags>0</Flags><UmkaKey/>"
            + "<TableID>-1</TableID><Geozone/><ContractNumber>X-5</ContractNumber>"
            + "<Address_ХО><City>Тверь</City><Street>Ленина</Street><House>3</House></Address_ХО>"
            + "<Phones><Phone type_id=\"1\" comment=\"моб\" active=\"true\">+79005550005</Phone></Phones></XO></Trust_faces>"
            + "<Company><Company_name>ООО Вектор</Company_name><Full_name>Общество Вектор</Full_name><Inn>6900000005</Inn>"
            + "<TypeID>2</TypeID><Address_company><City>Тверь</City></Address_company><Phones/></Company></Contract></Object>\n"
            + " <Object><Object_Number>705</Object_Number><Object_Name>Магазин</Object_Name>"
            + "<Number_contract>№ X-5, ООО Вектор</Number_contract><Type_object>Магазин</Type_object><Description>торговый зал</Description>"
            + "<Images/><Plans/><Address><City>Тверь</City><Street>Советская</Street><House>10</House></Address>"
            + "<Custom_name/><Timezone>Europe/Moscow</Timezone><Phones><Phone type_id=\"1\" comment=\"\">+74822000705</Phone></Phones>"
            + "<Trust_faces><XO><Surname>Петрович</Surname><Name>Иван</Name><Lastname>Сидоров</Lastname><Fio/>"
            + "<Login>sidorov5</Login><Password>0cc175b9c0f1b6a831c399e269772661</Password></XO></Trust_faces>"
            + "<Order>12</Order><Packet/><Service/><Debt>0.0</Debt><Category>-</Category><Police/><Rooms>2</Rooms>"
            + "<Obj_arangment/><Defenceless/><Image_way/><Dislocation/><Entrance>со двора</Entrance><Remark/></Object>\n"
            + " <Object><Device><Number>7705</Number><Timezone>Europe/Moscow</Timezone><Description>Прибор магазина</Description><Remark/>"
            + "<Phones><Phone sim=\"1\" active=\"true\" balance=\"0.0\">+79005557705</Phone></Phones>"
            + "<Section><Section_number>705</Section_number><Description>Зал</Description><Group_number>1</Group_number>"
            + "<Zone><Zone_number>1</Zone_number><Zone_name>Дверь</Zone_name><Zone_delay>30</Zone_delay>"
            + "<Zone_delay_day>0</Zone_delay_day><Zone_delay_night>0</Zone_delay_night></Zone></Section></Device></Object>\n"
            + "</Custs>\n";

    @BeforeAll
    static void startServer() throws Exception {
        // Started once for the class, since every assertion below reads the watcher and the
        // database that the fixture sets up.
        ApiFixture.start();
    }

    @Test
    void configIsImported() throws Exception {
        IWatcher watcher = ApiFixture.watcher();
        // Encoded as UTF-8 to match the XML declaration, so the Cyrillic text survives parsing.
        XmlProcessor xml = new XmlProcessor(CONFIG.getBytes(StandardCharsets.UTF_8));
        xml.parsingXml(watcher.getId(), 0);
        // The set of device numbers seen during parsing must hold only 7705, from the one Device
        // record.
        assertEquals(Set.of("7705"), xml.getNumberDevices());

        IContract contract = watcher.getContract("X-5");
        assertEquals("ООО Вектор", contract.getCustomer().getName());
        // The contract's Cost lands in the payment column; queryString returns text, so it is
        // parsed before being compared with 1500.0.
        assertEquals(1500.0, Double.parseDouble(ApiFixture.queryString("SELECT payment FROM contracts WHERE id = ?", contract.getId())));

        IGuardObject object = watcher.getObject("705");
        assertEquals("Магазин", object.getName());
        assertEquals(contract.getId(), object.getContractId());
        assertEquals("Магазин", ApiFixture.queryString("SELECT object_name FROM objects WHERE id = ?", object.getId()));
        // The two trust faces share a login, so they must end up as one responsible who is linked
        // to the contract as well as to the object.
        assertEquals(1, object.getResponsibles().size());
        assertEquals("Сидоров", object.getResponsibles().get(0).getLastName());
        assertTrue(object.getResponsibles().get(0).getContracts().contains(contract.getId()));

        IDevice device = watcher.getDevice("7705");
        assertEquals(Set.of(object.getId()), device.getObjects());
        // The single Zone element must yield exactly one sensor.
        assertEquals(1, device.getSensors().size());
        // Adding an empty string turns the numeric id into text, so it can be compared with the
        // query result; this shows the model and the devices row agree.
        assertEquals(device.getId() + "", ApiFixture.queryString("SELECT id FROM devices WHERE pnumber = ?", "7705"));
        assertTrue(GuardFactory.getInstance().getObject(object.getId()).getDeviceList().contains(device.getId()));

        // importing the same file again changes the cards instead of doubling them
        new XmlProcessor(CONFIG.replace("Магазин</Object_Name>", "Магазин у дома</Object_Name>")
                .getBytes(StandardCharsets.UTF_8)).parsingXml(watcher.getId(), 0);
        // The re-import must find object 705 by its number, keep its id while taking the new name,
        // and leave a single devices row for 7705.
        assertEquals(object.getId(), watcher.getObject("705").getId());
        assertEquals("Магазин у дома", watcher.getObject("705").getName());
        assertEquals("1", ApiFixture.queryString("SELECT count(*) FROM devices WHERE pnumber = ?", "7705"));
    }
}
