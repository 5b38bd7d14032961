/*
 * Turns a parsed config.xml into watcher cards in one pass: parsingXml sorts the Object elements
 * into four lists, then imports all contracts, then objects, then devices, then groups, because
 * objects look up their contract by number and device sections look up their object by number.
 * Each import step loads the watcher's existing card by number or builds a new one, copies the
 * fields, saves it with update, hands it to GuardFactory and broadcasts it. One instance keeps
 * state across those steps, the trusted-person cache and the set of imported device numbers, so
 * one processor serves one file, and setSalt must be called before parsingXml when files are
 * imported.
 */
package smpo.server.toolbox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import smpo.common.enums.ChannelType;
import smpo.common.enums.ContractStatus;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.Address;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Channel;
import smpo.server.primitives.ChannelParameter;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Customer;
import smpo.server.primitives.CustomerPhone;
import smpo.server.primitives.Device;
import smpo.server.primitives.DevicePhone;
import smpo.server.primitives.GuardGroup;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.ObjectImage;
import smpo.server.primitives.ObjectPhone;
import smpo.server.primitives.ObjectPlan;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.ResponsiblePhone;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;

/**
 * Imports a database in the config.xml form that WriteXML writes: a root "Custs" of "Object"
 * elements, each holding a Contract (with its company and trusted persons), the data of a guarded
 * object (Object_Number ...), a Device (channels, SIM phones, sections and zones) or a Guardgroup.
 * Cards that the watcher already has under the same number are updated, the others are created.
 * Imported from a file (flag 1), the object images and plans are read from the img/ and plan/
 * folders next to config.xml (watcher&lt;id&gt;/&lt;salt&gt;/).
 */
public class XmlProcessor {

    /**
     * Logger name shared by every message of an import.
     */
    private static final String LOG_NAME = "import";

    private final Document document;
    /**
     * Folder level under watcher<id> from which importFiles reads images and plans; it has to be
     * set before parsingXml runs with flag 1.
     */
    private String salt = "";
    /**
     * Filled by importDevice with each imported device number; a set, so a number repeated in the
     * file is listed once.
     */
    private final Set<String> numberDevices = new HashSet<>();
    /** Trusted persons met in this file, so that one person named under a contract and an object stays one card. */
    private final Map<String, IResponsible> responsibles = new HashMap<>();

    /**
     * The whole byte array is parsed at construction; with the disallow-doctype feature any
     * DOCTYPE makes parsing fail with SAXException, and a parser without that feature makes
     * setFeature throw ParserConfigurationException.
     */
    public XmlProcessor(byte[] data) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    /** Imports one object in config.xml form that an other nest sent as text. */
    public static void importStringXml(long watcherID, String xml, int flag) {
        try {
            new XmlProcessor(xml.getBytes(StandardCharsets.UTF_8)).parsingXml(watcherID, flag);
        } catch (Exception ex) {
            Log.log(LOG_NAME, "importStringXml watcher " + watcherID).error(ex, ex);
        }
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    /** The numbers of the devices this import created or updated. */
    public Set<String> getNumberDevices() {
        return numberDevices;
    }

    /**
     * The watcher is looked up first, so an unknown watcherID throws before anything is imported;
     * runtime parse errors in any field stop the import partway, leaving earlier cards saved.
     */
    public void parsingXml(long watcherID, int flag) throws SQLException, ParseException, WatcherNotFoundException {
        IWatcher watcher = GuardFactory.getInstance().getWatcher(watcherID);
        List<Element> contracts = new ArrayList<>();
        List<Element> objects = new ArrayList<>();
        List<Element> devices = new ArrayList<>();
        List<Element> groups = new ArrayList<>();
        // Each Object element lands in at most one list, chosen in the order Contract,
        // Object_Number, Device, Guardgroup; one with none of these children is skipped silently.
        for (Element item : children(document.getDocumentElement(), "Object")) {
            if (child(item, "Contract") != null) {
                contracts.add(child(item, "Contract"));
            } else if (child(item, "Object_Number") != null) {
                // Objects keep the Object element itself because their fields are its direct
                // children, while the other lists keep the inner element.
                objects.add(item);
            } else if (child(item, "Device") != null) {
                devices.add(child(item, "Device"));
            } else if (child(item, "Guardgroup") != null) {
                groups.add(child(item, "Guardgroup"));
            }
        }
        // Contracts go first so that findContract can link the objects imported next, and objects
        // precede devices so that sections can resolve Section_number.
        for (Element e : contracts) {
            importContract(watcher, e);
        }
        for (Element e : objects) {
            importObject(watcher, e, flag);
        }
        for (Element e : devices) {
            importDevice(watcher, e);
        }
        for (Element e : groups) {
            importGroup(watcher, e);
        }
        // The counts are of elements found in the file, whether their cards were created or
        // updated.
        Log.log(LOG_NAME, "watcher " + watcherID).info("Импортировано: договоров " + contracts.size() + ", объектов "
                + objects.size() + ", приборов " + devices.size() + ", групп " + groups.size());
    }

    /**
     * Finds the watcher's contract by Number or creates one with the watcher as executor and the
     * watcher's time zone on its customer, then applies fields, company and trusted persons before
     * broadcasting it.
     */
    private void importContract(IWatcher watcher, Element e) throws SQLException {
        String number = text(e, "Number");
        IContract contract;
        try {
            contract = watcher.getContract(number);
        } catch (ContractNotFoundException ex) {
            contract = new Contract();
            contract.setNumber(number);
            contract.setExecutorID(watcher.getId());
            contract.getCustomer().setTimeZone(watcher.getTimeZone());
        }
        // Each optional field is applied only when its tag has text, so an update keeps old values
        // for absent tags; a date must be in Timestamp.valueOf form "yyyy-mm-dd hh:mm:ss[.f]" and
        // the status the exact enum constant name, otherwise an IllegalArgumentException ends the
        // whole import.
        if (!text(e, "Date_Start").isEmpty()) contract.setDateStart(Timestamp.valueOf(text(e, "Date_Start")));
        if (!text(e, "Date_End").isEmpty()) contract.setDateEnd(Timestamp.valueOf(text(e, "Date_End")));
        if (!text(e, "Cost").isEmpty()) contract.setCost(Double.parseDouble(text(e, "Cost")));
        if (!text(e, "Contract_status").isEmpty()) contract.setStatus(ContractStatus.valueOf(text(e, "Contract_status")));
        Element company = child(e, "Company");
        if (company != null) {
            // The cast relies on the contract's customer being a Customer object.
            importCompany((Customer) contract.getCustomer(), company, watcher);
        }
        ((Contract) contract).update();
        // Saved and registered before the trusted persons are linked, since each link stores
        // contract.getId().
        GuardFactory.getInstance().addContract(contract);
        Element trust = child(e, "Trust_faces");
        if (trust != null) {
            for (Element xo : children(trust, "XO")) {
                IResponsible r = importResponsible(watcher, xo);
                // The contains check keeps the contract id from being listed twice and skips
                // saving a person whose link already exists.
                if (!r.getContracts().contains(contract.getId())) {
                    r.getContracts().add(contract.getId());
                    ((Responsible) r).update();
                }
            }
        }
        contract.refreshResponsibles();
        BroadcastFactory.getInstance().broadcast(contract);
    }

    /**
     * Text fields are always overwritten, with "" when their tag is absent; TypeID and TimeZone
     * change only when present and valid, and phones are only added, never removed.
     */
    private void importCompany(Customer customer, Element e, IWatcher watcher) {
        customer.setWatcherId(watcher.getId());
        customer.setName(text(e, "Company_name"));
        customer.setFullName(text(e, "Full_name"));
        customer.setChiefName(text(e, "ChiefName"));
        customer.setBuchName(text(e, "BuchName"));
        customer.setInn(text(e, "Inn"));
        customer.setKpp(text(e, "Kpp"));
        customer.setOkpo(text(e, "Okpo"));
        customer.setOgrn(text(e, "Ogrn"));
        customer.setBik(text(e, "Bik"));
        customer.setAccount(text(e, "Account"));
        customer.setRemark(text(e, "Remark"));
        // Applied only when TypeID is an integer, optionally negative, so a missing or malformed
        // value keeps the old type instead of throwing.
        if (text(e, "TypeID").matches("-?\\d+")) customer.setTypeID(Long.parseLong(text(e, "TypeID")));
        if (!text(e, "TimeZone").isEmpty()) customer.setTimeZone(text(e, "TimeZone"));
        readAddress(customer.getAddress(), child(e, "Address_company"));
        Element phones = child(e, "Phones");
        if (phones != null) {
            for (Element p : children(phones, "Phone")) {
                String number = p.getTextContent().trim();
                // A number already on the card, compared after normalizing both sides, is not
                // added again, so re-importing the same file adds no duplicate phones.
                if (!number.isEmpty() && !hasPhone(customer.getPhones(), number)) {
                    CustomerPhone phone = new CustomerPhone(number);
                    readPhoneAttributes(phone, p);
                    customer.addPhone(phone);
                }
            }
        }
    }

    /**
     * Resolves a trusted person by key: the login when present, else Lastname|Name|Surname|Fio,
     * e.g. "A|B|C|D". The cache answers repeats in this file; otherwise the watcher's non-deleted
     * persons are searched by the same key built from their fields, with title standing for Fio,
     * and a new card is made when none matches.
     */
    private IResponsible importResponsible(IWatcher watcher, Element xo) throws SQLException {
        String login = text(xo, "Login");
        String key = login.isEmpty()
                ? text(xo, "Lastname") + "|" + text(xo, "Name") + "|" + text(xo, "Surname") + "|" + text(xo, "Fio")
                : login;
        // A key met earlier in this file returns the cached card as it is, so the fields of a
        // later XO with the same key are not applied.
        IResponsible r = responsibles.get(key);
        if (r != null) {
            return r;
        }
        for (IResponsible x : GuardFactory.getInstance().getResponsibleList()) {
            if (!x.isDeleted() && x.getWatcherId() == watcher.getId()
                    && (login.isEmpty() ? key.equals(x.getLastName() + "|" + x.getName() + "|" + x.getSurname() + "|" + x.getTitle())
                    : login.equals(x.getLogin()))) {
                r = x;
                break;
            }
        }
        // Found or new, the card gets every field below; only new cards are added to GuardFactory
        // after saving.
        boolean isNew = r == null;
        if (isNew) {
            r = new Responsible().setWatcherId(watcher.getId());
        }
        r.setSurname(text(xo, "Surname"));
        r.setName(text(xo, "Name"));
        r.setLastName(text(xo, "Lastname"));
        r.setTitle(text(xo, "Fio"));
        r.setLogin(login);
        // The password text is stored as given through setMd5Password, and only when present, so
        // an absent one keeps the old password.
        if (!text(xo, "Password").isEmpty()) r.setMd5Password(text(xo, "Password"));
        if (text(xo, "Flags").matches("-?\\d+")) r.setFlags(Integer.parseInt(text(xo, "Flags")));
        r.setUmkaKey(text(xo, "UmkaKey"));
        if (text(xo, "TableID").matches("-?\\d+")) r.setTableID(Long.parseLong(text(xo, "TableID")));
        ((Responsible) r).setGeozoneCode(text(xo, "Geozone"));
        // The trusted person's address sits under its own tag, written here with Unicode escapes.
        readAddress(r.getAddress(), child(xo, "Address_\u0425\u041e"));
        Element phones = child(xo, "Phones");
        if (phones != null) {
            for (Element p : children(phones, "Phone")) {
                String number = p.getTextContent().trim();
                if (!number.isEmpty() && !hasPhone(r.getPhones(), number)) {
                    ResponsiblePhone phone = new ResponsiblePhone();
                    phone.setPhone(number);
                    readPhoneAttributes(phone, p);
                    r.addPhone(phone);
                }
            }
        }
        ((Responsible) r).update();
        if (isNew) {
            GuardFactory.getInstance().addResponsible(r);
        }
        BroadcastFactory.getInstance().broadcast(r);
        // Cached after saving, so the importing contract and object both link the same card.
        responsibles.put(key, r);
        return r;
    }

    /**
     * Finds the watcher's object by Object_Number or creates one, copies its fields, saves it,
     * links it to its contract and trusted persons, optionally imports its files and broadcasts
     * it.
     */
    private void importObject(IWatcher watcher, Element e, int flag) throws SQLException {
        String number = text(e, "Object_Number");
        GuardObject o;
        boolean isNew = false;
        try {
            o = (GuardObject) watcher.getObject(number);
        } catch (ObjectNotFoundException ex) {
            o = (GuardObject) new GuardObject().setWatcherId(watcher.getId());
            o.setNumber(number);
            isNew = true;
        }
        o.setName(text(e, "Object_Name"));
        o.setDescription(text(e, "Description"));
        // The type is given by name and resolved to an id per watcher, creating the type when the
        // name is new.
        if (!text(e, "Type_object").isEmpty()) {
            o.setTypeID(GuardFactory.getInstance().getOrCreateObjectType(watcher.getId(), text(e, "Type_object")).getId());
        }
        readAddress(o.getAddress(), child(e, "Address"));
        o.setCustomName(text(e, "Custom_name"));
        if (!text(e, "Timezone").isEmpty()) o.setTimeZone(text(e, "Timezone"));
        Element phones = child(e, "Phones");
        if (phones != null) {
            for (Element p : children(phones, "Phone")) {
                String phoneNumber = p.getTextContent().trim();
                if (!phoneNumber.isEmpty() && !hasPhone(o.getPhones(), phoneNumber)) {
                    ObjectPhone phone = new ObjectPhone(phoneNumber);
                    readPhoneAttributes(phone, p);
                    o.addPhone(phone);
                }
            }
        }
        o.setnOrder(text(e, "Order"));
        o.setnPacket(text(e, "Packet"));
        o.setnService(text(e, "Service"));
        // Debt must parse as a double when present, else NumberFormatException ends the import.
        if (!text(e, "Debt").isEmpty()) o.setDebt(Double.parseDouble(text(e, "Debt")));
        o.setPolice(text(e, "Police"));
        o.setRooms(text(e, "Rooms"));
        o.setXlocation(text(e, "Obj_arangment"));
        o.setDefenseless(text(e, "Defenceless"));
        o.setRoute(text(e, "Image_way"));
        o.setDislocation(text(e, "Dislocation"));
        o.setEntrance(text(e, "Entrance"));
        o.setRemark(text(e, "Remark"));
        // Saved before any linking because the contract and trusted-person links use o.getId();
        // only a new object is added to GuardFactory.
        o.update();
        if (isNew) {
            GuardFactory.getInstance().addObject(o);
        }
        // An unresolvable Number_contract yields null and the object stays unlinked, with only a
        // warning logged.
        IContract contract = findContract(watcher, text(e, "Number_contract"));
        if (contract != null) {
            ((Contract) contract).addObject(o);
        }
        Element trust = child(e, "Trust_faces");
        if (trust != null) {
            for (Element xo : children(trust, "XO")) {
                IResponsible r = importResponsible(watcher, xo);
                // When the person already has this object nothing is changed or saved for them.
                if (!r.getObjects().contains(o.getId())) {
                    r.getObjects().add(o.getId());
                    // The object's contract is added to the person too, so a person named only
                    // under an object is still tied to that contract.
                    if (contract != null && !r.getContracts().contains(contract.getId())) {
                        r.getContracts().add(contract.getId());
                    }
                    ((Responsible) r).update();
                }
            }
            // Refreshed only when the element lists trusted persons; otherwise existing links are
            // left as they are.
            o.refreshResponsibles();
        }
        // Images and plans are read from disk only for flag 1; other flags ignore Images and
        // Plans.
        if (flag == 1) {
            importFiles(o, e);
        }
        BroadcastFactory.getInstance().broadcast(o);
    }

    /** Number_contract holds the contract as WriteXML prints it: "№ number, company". */
    private IContract findContract(IWatcher watcher, String text) {
        // "№ 15, Company" becomes "15, Company"; when that full text is not a contract number, the
        // part before the first ", " ("15") is tried next.
        String number = text.startsWith("№ ") ? text.substring(2) : text;
        if (number.isEmpty()) {
            return null;
        }
        try {
            return watcher.getContract(number);
        } catch (ContractNotFoundException ex) {
            int comma = number.indexOf(", ");
            // comma > 0 keeps a text that starts with ", " from being cut to an empty number.
            if (comma > 0) {
                try {
                    return watcher.getContract(number.substring(0, comma));
                } catch (ContractNotFoundException ex1) {
                }
            }
            Log.log(LOG_NAME, "object contract").warn("Договор не найден: " + text);
            return null;
        }
    }

    private void importFiles(GuardObject o, Element e) {
        // Files live under <working dir>/watcher<id>/<salt>, with images in img/<object number>/
        // and plans in plan/<object number>/.
        Path base = Paths.get(Toolbox.getWorkingDir(), "watcher" + o.getWatcherId(), salt);
        Element images = child(e, "Images");
        if (images != null) {
            for (Element image : children(images, "Image")) {
                String name = image.getTextContent().trim();
                Path file = base.resolve("img").resolve(o.getNumber()).resolve(name);
                try {
                    // The normalized file must stay under the base folder, so a name with ".."
                    // segments that leaves it is skipped without a log entry; absent files are
                    // skipped the same way.
                    if (!name.isEmpty() && Files.isRegularFile(file) && file.normalize().startsWith(base.normalize())) {
                        ObjectImage objectImage = (ObjectImage) new ObjectImage().setObjectId(o.getId()).setName(name)
                                .setDescription(name).setData(Files.readAllBytes(file));
                        objectImage.update();
                    }
                } catch (IOException | SQLException ex) {
                    // A failure on one image is logged and the loop goes on with the next one.
                    Log.log(LOG_NAME, "image " + file).error(ex, ex);
                }
            }
        }
        Element plans = child(e, "Plans");
        if (plans != null) {
            for (Element plan : children(plans, "Plan_object")) {
                String name = plan.getTextContent().trim();
                Path file = base.resolve("plan").resolve(o.getNumber()).resolve(name);
                try {
                    if (!name.isEmpty() && Files.isRegularFile(file) && file.normalize().startsWith(base.normalize())) {
                        ObjectPlan objectPlan = (ObjectPlan) new ObjectPlan().setObjectID(o.getId()).setName(name)
                                .setDescription(name).setData(Files.readAllBytes(file));
                        objectPlan.update();
                    }
                } catch (IOException | SQLException ex) {
                    // As with images, one plan failing does not stop the others or the object
                    // import.
                    Log.log(LOG_NAME, "plan " + file).error(ex, ex);
                }
            }
        }
    }

    /**
     * Finds the watcher's device by Number or creates it offline, then merges channels with their
     * parameters, SIM phones, sections and zones into it before saving, registering and
     * broadcasting it and refreshing its objects' section lists.
     */
    private void importDevice(IWatcher watcher, Element e) throws SQLException {
        String number = text(e, "Number");
        Device dev;
        boolean isNew = false;
        try {
            dev = (Device) watcher.getDevice(number);
        } catch (DeviceNotFoundException ex) {
            dev = (Device) new Device().setWatcherId(watcher.getId());
            dev.setNumber(number);
            dev.setOnline(false);
            isNew = true;
        }
        if (!text(e, "Timezone").isEmpty()) dev.setTimeZone(text(e, "Timezone"));
        dev.setDescription(text(e, "Description"));
        dev.setRemark(text(e, "Remark"));
        // Channels are matched by Channel_name within the device; any exception from getChannel is
        // taken to mean no such channel and a new one is added.
        for (Element c : children(e, "Channel")) {
            String driverName = text(c, "Channel_name");
            Channel channel;
            try {
                channel = (Channel) dev.getChannel(driverName);
            } catch (Exception ex) {
                channel = (Channel) new Channel().setDriverName(driverName);
                dev.addChannel(channel);
            }
            if (!text(c, "Channel_type").isEmpty()) channel.setChannelType(ChannelType.valueOf(text(c, "Channel_type")));
            // Timer values must parse as long when present, otherwise NumberFormatException ends
            // the import.
            if (!text(c, "Channel_timerfault").isEmpty()) channel.setFaultTimeout(Long.parseLong(text(c, "Channel_timerfault")));
            if (!text(c, "Channel_timerlink").isEmpty()) channel.setFaultLinkTimeout(Long.parseLong(text(c, "Channel_timerlink")));
            if (!text(c, "Channel_timermessage").isEmpty()) channel.setFaultMessagePeriod(Long.parseLong(text(c, "Channel_timermessage")));
            if (!text(c, "Channel_commandtimeout").isEmpty()) channel.setCommandTimeout(Long.parseLong(text(c, "Channel_commandtimeout")));
            Element parameters = child(c, "Parameters");
            if (parameters != null) {
                // Parameters are matched by their Name text within the channel; a new one is added
                // to the channel's own list.
                for (Element p : children(parameters, "Name")) {
                    String name = p.getTextContent().trim();
                    IParameter parameter = null;
                    for (IParameter x : channel.getParameters()) {
                        if (name.equals(x.getName())) {
                            parameter = x;
                            break;
                        }
                    }
                    if (parameter == null) {
                        parameter = new ChannelParameter().setName(name).setParentID(channel.getId());
                        channel.getParameters().add(parameter);
                    }
                    // getAttribute returns "" for a missing attribute, so type, value and
                    // description are always overwritten, blanked when absent.
                    parameter.setType(p.getAttribute("Type"));
                    parameter.setValue(p.getAttribute("Value"));
                    parameter.setDescription(p.getAttribute("Description"));
                }
            }
        }
        Element phones = child(e, "Phones");
        if (phones != null) {
            for (Element p : children(phones, "Phone")) {
                String phoneNumber = p.getTextContent().trim();
                if (!phoneNumber.isEmpty() && !hasPhone(dev.getPhones(), phoneNumber)) {
                    DevicePhone phone = new DevicePhone(phoneNumber);
                    // sim is applied only when it is all digits; active becomes true only for the
                    // text "true" in any case.
                    if (p.getAttribute("sim").matches("\\d+")) phone.setSimNumber(Integer.parseInt(p.getAttribute("sim")));
                    if (!p.getAttribute("active").isEmpty()) phone.setActive(Boolean.parseBoolean(p.getAttribute("active")));
                    if (!p.getAttribute("balance").isEmpty()) phone.setBalance(Double.parseDouble(p.getAttribute("balance")));
                    dev.addPhone(phone);
                }
            }
        }
        for (Element s : children(e, "Section")) {
            // Group_number is required: a missing or non-numeric value throws
            // NumberFormatException and ends the import.
            int index = Integer.parseInt(text(s, "Group_number"));
            ISection section = null;
            for (ISection x : dev.getSections()) {
                if (x.getIndex() == index) {
                    section = x;
                    break;
                }
            }
            if (section == null) {
                section = new Section();
                section.setIndex(index);
                dev.addSection(section);
            }
            section.setDescription(text(s, "Description"));
            // Section_number is an object number; an unknown one is only logged and the section
            // keeps its previous object.
            if (!text(s, "Section_number").isEmpty()) {
                try {
                    section.setObjectID(watcher.getObject(text(s, "Section_number")).getId());
                } catch (ObjectNotFoundException ex) {
                    Log.log(LOG_NAME, "device " + number).warn("Объект не найден: " + text(s, "Section_number"));
                }
            }
            for (Element z : children(s, "Zone")) {
                // Zones are matched by Zone_number across every sensor of the device, not just
                // this section, so a zone listed under another section moves there via
                // setSectionIndex.
                int zoneIndex = Integer.parseInt(text(z, "Zone_number"));
                Sensor sensor = null;
                for (Object x : dev.getSensors()) {
                    if (((Sensor) x).getIndex() == zoneIndex) {
                        sensor = (Sensor) x;
                        break;
                    }
                }
                if (sensor == null) {
                    sensor = new Sensor();
                    sensor.setIndex(zoneIndex);
                    dev.addSensor(sensor);
                }
                sensor.setSectionIndex(index);
                sensor.setDescription(text(z, "Zone_name"));
                if (!text(z, "Zone_type").isEmpty()) sensor.setType(SensorType.valueOf(text(z, "Zone_type")));
                if (!text(z, "Zone_state").isEmpty()) sensor.setState(SensorState.valueOf(text(z, "Zone_state")));
                if (!text(z, "Zone_delay").isEmpty()) sensor.setDelay(Long.parseLong(text(z, "Zone_delay")));
                if (!text(z, "Zone_delay_day").isEmpty()) sensor.setDayDelay(Long.parseLong(text(z, "Zone_delay_day")));
                if (!text(z, "Zone_delay_night").isEmpty()) sensor.setNightDelay(Long.parseLong(text(z, "Zone_delay_night")));
            }
        }
        // Unlike objects and groups, the device is passed to addDevice whether it is new or
        // updated.
        dev.update();
        GuardFactory.getInstance().addDevice(dev);
        // Each object the device serves gets its section list rebuilt; an object id no longer
        // known is logged and skipped.
        for (Long objectId : dev.getObjects()) {
            try {
                ((GuardObject) GuardFactory.getInstance().getObject(objectId)).refreshSectionsList();
            } catch (ObjectNotFoundException ex) {
                Log.log(LOG_NAME, "device " + number).warn(ex);
            }
        }
        BroadcastFactory.getInstance().broadcast(dev);
        // Recorded only after a successful save, so getNumberDevices lists devices that were fully
        // imported.
        numberDevices.add(number);
        Log.log(LOG_NAME, "device " + number).info(isNew ? "создан" : "обновлён");
    }

    /**
     * Finds the watcher's group by Number or creates one, copies its fields, saves it, registers
     * it only when new and broadcasts it.
     */
    private void importGroup(IWatcher watcher, Element e) throws SQLException {
        String number = text(e, "Number");
        GuardGroup group;
        boolean isNew = false;
        try {
            group = (GuardGroup) watcher.getGroup(number);
        } catch (GroupNotFoundException ex) {
            group = new GuardGroup();
            group.setWatcherId(watcher.getId());
            group.setNumber(number);
            isNew = true;
        }
        group.setDescription(text(e, "Description"));
        // Status changes only when it is an integer; Password and Geozone are always overwritten,
        // with "" when absent.
        if (text(e, "Status").matches("-?\\d+")) group.setStatus(Integer.parseInt(text(e, "Status")));
        group.setPassword(text(e, "Password"));
        if (!text(e, "Timezone").isEmpty()) group.setTimeZone(text(e, "Timezone"));
        group.setGeozoneCode(text(e, "Geozone"));
        group.update();
        if (isNew) {
            GuardFactory.getInstance().addGroup(group);
        }
        BroadcastFactory.getInstance().broadcast(group);
    }

    /**
     * A null element leaves the address untouched; otherwise every part is overwritten, and absent
     * tags become "".
     */
    private static void readAddress(Address address, Element e) {
        if (e == null) {
            return;
        }
        address.setCountry(text(e, "Country"));
        address.setCity(text(e, "City"));
        address.setStreet(text(e, "Street"));
        address.setHouse(text(e, "House"));
        address.setBuilding(text(e, "Building"));
        address.setCorpus(text(e, "Corpus"));
        address.setDoorway(text(e, "Doorway"));
        address.setFloor(text(e, "Floor"));
        address.setFlat(text(e, "Flat"));
        address.setZip(text(e, "Zip"));
        address.setCodeIntercom(text(e, "Code_intercom"));
    }

    private static void readPhoneAttributes(IPhone phone, Element p) {
        // type_id is applied only when it is an integer; comment is always overwritten, with ""
        // when the attribute is absent.
        if (p.getAttribute("type_id").matches("-?\\d+")) phone.setTypeID(Long.parseLong(p.getAttribute("type_id")));
        phone.setComment(p.getAttribute("comment"));
        // Boolean.parseBoolean gives true only for "true" in any case, so any other text sets the
        // phone inactive.
        if (!p.getAttribute("active").isEmpty()) phone.setActive(Boolean.parseBoolean(p.getAttribute("active")));
    }

    private static boolean hasPhone(List<IPhone> phones, String number) {
        for (IPhone p : phones) {
            // Both sides are normalized, so the same number written in two formats counts as
            // already present.
            if (Toolbox.normalizePhoneNumber(p.getPhone()).equals(Toolbox.normalizePhoneNumber(number))) {
                return true;
            }
        }
        return false;
    }

    /** The direct children of the element with this name. */
    private static List<Element> children(Element parent, String name) {
        List<Element> ret = new ArrayList<>();
        NodeList list = parent.getChildNodes();
        // Only the direct child list is walked, in document order, so same-named elements nested
        // deeper are not picked up.
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                ret.add((Element) n);
            }
        }
        return ret;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        // Returns the first match or null, so callers must check for null before reading.
        return list.isEmpty() ? null : list.get(0);
    }

    /** The trimmed text of the first child with this name, "" without one (and for WriteXML's "null"). */
    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        if (e == null) {
            return "";
        }
        String s = e.getTextContent().trim();
        // A tag holding " null " trims to "null" and is returned as "", so the callers' isEmpty
        // checks treat missing, blank and "null" alike.
        return "null".equals(s) ? "" : s;
    }
}
