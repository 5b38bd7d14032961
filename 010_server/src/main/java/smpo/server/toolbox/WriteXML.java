/*
 * Builds XML exports of guard data for one watcher. Contracts, guarded objects, devices and guard
 * groups are looked up through GuardFactory.getInstance() from a comma-separated id list, filtered
 * to records whose watcher or executor id equals the given watcher, and appended as Object
 * elements under a root Custs element. The Get* methods return lists of small maps, and the key
 * each map carries ("number", "pnumber", "device" or "group") tells the Write* methods which block
 * of elements to emit. export also serializes the DOM to config.xml inside a per-watcher folder,
 * where WriteObjects has already written object images and plans, then zips that folder and
 * returns the zip bytes. The other export* methods return the DOM itself. Because exportObjects
 * goes through WriteObjects, it still writes image and plan files to disk.
 */
package smpo.server.toolbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatch;
import smpo.common.primitives.Address;
import smpo.common.primitives.Passport;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Customer;
import smpo.server.primitives.CustomerPhone;
import smpo.server.primitives.Device;
import smpo.server.primitives.DevicePhone;
import smpo.server.primitives.Fault;
import smpo.server.primitives.GuardGroup;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.ObjectImage;
import smpo.server.primitives.ObjectPhone;
import smpo.server.primitives.ObjectPlan;
import smpo.server.primitives.ObjectWatch;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.ResponsiblePhone;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;

/**
 * Holds only static methods and no fields. Calls share nothing except the per-watcher folder on
 * disk, whose path export and WriteObjects each rebuild from Toolbox.getWorkingDir() and the
 * watcher id, and whatever GuardFactory.getInstance() returns.
 */
public class WriteXML {

    /**
     * Produces a zip of the full object export for the watcher. It gathers the selected objects
     * with their contracts and devices, fills the DOM, writes it as config.xml into
     * working-dir/export<id_watcher>, and packs that folder, including the img and plan subfolders
     * from WriteObjects, into export<id_watcher>.zip beside it. It then reads the zip into memory
     * and passes both paths to Toolbox.removeFolder. It returns null when packing or reading fails
     * with IOException. Calls for the same watcher use the same folder and zip paths.
     */
    public static byte[] export(long id_watcher, String object_ids, String encoding)
            throws SQLException, TransformerConfigurationException, ParserConfigurationException, TransformerException, UnsupportedEncodingException, CharacterCodingException {
        
        // A null or empty encoding falls back to windows-1251. The resolved name is used only as
        // the transformer's output encoding, which sets both the encoding in the XML declaration
        // and the bytes written to config.xml.
        String output_encoding = (encoding == null || encoding.isEmpty()) ? "windows-1251" : encoding;
        
        // object_ids is comma-separated, so "12,15" becomes ["12","15"]. The pieces are not
        // trimmed, so each must be a bare number for Long.parseLong in GetObjects. A null list
        // yields no contract, object or device entries, and the document then holds only the
        // watcher's guard groups that WriteObjects appends at the end.
        List<String> ids = (object_ids == null) ? new ArrayList<>() : Arrays.asList(object_ids.split(","));
        
        // The returned list holds contract maps first, then object maps, then device maps.
        // WriteObjects emits Object elements in that same order before adding the guard groups.
        List<Map<String, Object>> objects = GetObjects(id_watcher, ids);

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        Document doc = docBuilder.newDocument();
        // Custs is the single document root. The Write* methods append their Object elements
        // directly to the element passed to them as parent, which here is this root.
        Element rootElement = doc.createElement("Custs");
        doc.appendChild(rootElement);

        //Создаем папку в корне
        Path path = Paths.get(Toolbox.getWorkingDir() + File.separatorChar + "export" + id_watcher);
        // Logs the absolute folder path before it is created, which helps when the working
        // directory differs from what is expected.
        Log.log("WriteXml", "debug").debug("path source  - - > " + path);
        // mkdir creates only this one level and reports failure through its return value rather
        // than an exception. It must run before WriteObjects, which creates its img and plan
        // subfolders under this path with non-recursive mkdir calls that succeed only if this
        // folder exists.
        new File(path.toString()).mkdir();
        
        // This call fills the DOM and also writes image and plan files into the folder above. It
        // returns the same document object it was given, so the reassignment changes nothing.
        doc = WriteObjects(objects, doc, rootElement, id_watcher);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        // Indentation is enabled, and the xml.apache.org indent-amount property sets it to two
        // spaces per level. The encoding property decides both the declaration and the byte
        // encoding of the written file.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, output_encoding);
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        DOMSource source = new DOMSource(doc);
        // The XML goes into the export folder as config.xml so that pack includes it with the
        // images and plans. A StreamResult built on a File lets the transformer open and close the
        // output stream itself.
        StreamResult result = new StreamResult(new File(path.toString() + File.separatorChar + "config.xml"));

        // A TransformerException propagates from here, before the zip step and before the
        // removeFolder calls below.
        transformer.transform(source, result);

        // Stays null if packing or reading the archive fails, and that null is what the caller
        // receives.
        byte[] outputBytes = null;

        // The zip sits beside the folder rather than inside it. Inside, walkFileTree in pack would
        // meet the archive while it is still being written.
        Path pathtarget = Paths.get(Toolbox.getWorkingDir() + File.separatorChar + "export" + id_watcher + ".zip");
        Log.log("WriteXml", "debug").debug("path target -- > " + pathtarget);
        try {
            // pack walks the whole folder: config.xml plus the img/<object number> and
            // plan/<object number> trees that WriteObjects produced.
            pack(path, pathtarget); //запаковываем содержимое в архив

            // The whole archive is read into memory, so the returned array is exactly as large as
            // the zip file.
            byte[] img = Files.readAllBytes(pathtarget);
            Log.log("WriteXml", "debug").debug("length [] img " + img.length);
            outputBytes = img;

        } catch (IOException ex) {
            // Only IOException is caught, and it goes to java.util.logging rather than the Log
            // helper used above. Execution then continues to the removeFolder calls, so they run
            // on this path too.
            Logger.getLogger(WriteXML.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        //Удаляем из корня папку и zip архив
        Toolbox.removeFolder(pathtarget.toFile());
        Toolbox.removeFolder(path.toFile());

        return outputBytes;
    }
    
    /**
     * Builds a DOM of the watcher's devices from a comma-separated list of device ids and returns
     * it unserialized, leaving the byte encoding to whoever writes it out. This path creates no
     * folder and writes no files.
     */
    public static Document exportDevices(long id_watcher, String object_ids, String encoding)
            throws SQLException, TransformerConfigurationException, ParserConfigurationException, TransformerException, UnsupportedEncodingException, CharacterCodingException {
        
        String output_encoding = (encoding == null || encoding.isEmpty()) ? "utf-8" : encoding;
        
        // Here the ids are device ids, not object ids. GetDevices drops any device whose watcher
        // id differs from id_watcher.
        List<String> ids = (object_ids == null) ? new ArrayList<>() : Arrays.asList(object_ids.split(","));
        List<Map<String, Device>> devices = GetDevices(id_watcher, ids);
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("Custs");
        doc.appendChild(rootElement);
        // Unlike WriteObjects, WriteDevices adds no guard groups and writes nothing to disk, so
        // the result contains only the selected devices.
        doc = WriteDevices(devices, doc, rootElement, id_watcher);
        
        return doc;
    }
    
    /**
     * Builds the same DOM that export serializes, but returns it without writing config.xml or a
     * zip. WriteObjects still writes image and plan files under working-dir/export<id_watcher>.
     * That folder must already exist, because nothing here creates it and the mkdir calls inside
     * WriteObjects are not recursive.
     */
    public static Document exportObjects(long id_watcher, String object_ids, String encoding)
            throws SQLException, TransformerConfigurationException, ParserConfigurationException, TransformerException, UnsupportedEncodingException, CharacterCodingException {
        
        String output_encoding = (encoding == null || encoding.isEmpty()) ? "utf-8" : encoding;
        
        List<String> ids = (object_ids == null) ? new ArrayList<>() : Arrays.asList(object_ids.split(","));
        // Same lookup and filtering as in export, so the Object element order matches: contracts,
        // objects, devices, then guard groups.
        List<Map<String, Object>> objects = GetObjects(id_watcher, ids);

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("Custs");
        doc.appendChild(rootElement);
        doc = WriteObjects(objects, doc, rootElement, id_watcher);

        return doc;
    }

    /*Запаковывает путь folder в zipFilePath */
    private static void pack(final Path folder, final Path zipFilePath) throws IOException {
        // Writes every regular file and directory below folder into a new zip at zipFilePath,
        // naming entries by their path relative to folder. The streams are opened outer first and
        // closed inner first by the nested try-with-resources. ZipOutputStream therefore writes
        // the archive's central directory before the underlying FileOutputStream closes.
        try (FileOutputStream fos = new FileOutputStream(zipFilePath.toFile())) {
            // Entry names are encoded in CP866 instead of the UTF-8 default. This affects object
            // numbers and image or plan names containing non-ASCII characters.
            try (ZipOutputStream zos = new ZipOutputStream(fos, Charset.forName("CP866"))) {
                // DEFLATED lets entries be written without knowing their size and CRC in advance,
                // which the STORED method would require before each putNextEntry.
                zos.setMethod(ZipOutputStream.DEFLATED);
                Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        // Relative names such as img/<object number>/<image name> keep the folder
                        // layout inside the archive.
                        zos.putNextEntry(new ZipEntry(folder.relativize(file).toString()));

                        // Files.copy streams the file's bytes into the entry opened just above.
                        // closeEntry must follow before the next putNextEntry starts another
                        // entry.
                        Files.copy(file, zos);

                        zos.closeEntry();

                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        // The trailing slash marks a directory entry in the zip format. This keeps
                        // empty directories, such as the plan folder of an object without a plan,
                        // in the archive.
                        zos.putNextEntry(new ZipEntry(folder.relativize(dir).toString() + "/"));
                        zos.closeEntry();
                        return FileVisitResult.CONTINUE;
                    }
                });
            }

        }

    }

    /**
     * Resolves each id to a Device through GuardFactory and keeps those whose watcher id equals
     * id_watcher, each wrapped in a one-entry map under "device", the key WriteDevices checks. Ids
     * that are not found are logged and skipped. A non-numeric id makes Long.parseLong throw
     * NumberFormatException, which is not caught, leaves the lambda and ends the call. Repeated
     * ids produce repeated entries.
     */
    public static List<Map<String, Device>> GetDevices(long id_watcher, List<String> list) throws SQLException {
        List<Map<String, Device>> devices = new ArrayList<>();
        list.forEach(devId -> {
            try {
                // The cast to the server-side Device class gives access to getWatcherId, which the
                // filter on the next line uses.
                Device dev = (Device)GuardFactory.getInstance().getDevice(Long.parseLong(devId));
                if (id_watcher == dev.getWatcherId()) {
                    Map<String, Device> data = new HashMap<>();
                    data.put("device", dev);
                    devices.add(data);
                }

            } catch (DeviceNotFoundException ex) {
                // DeviceNotFoundException is logged at SEVERE, and forEach continues with the next
                // id.
                Logger.getLogger(WriteXML.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        return devices;
    }
    
  
//-----------------------------------------------------------------------------------------------------------------
//<<<<<<< Группы охраны >
//-----------------------------------------------------------------------------------------------------------------
    public static Document exportGz(long id_watcher, String object_ids, String encoding)
        throws SQLException, TransformerConfigurationException, ParserConfigurationException, TransformerException, UnsupportedEncodingException, CharacterCodingException {
        // Builds a DOM with one Object/Guardgroup pair per selected group owned by the watcher,
        // taking group ids from the comma-separated list. Nothing is written to disk, and no other
        // data types are included.
        String output_encoding = (encoding == null || encoding.isEmpty()) ? "utf-8" : encoding;
        List<String> ids = (object_ids == null) ? new ArrayList<>() : Arrays.asList(object_ids.split(","));
        List<Map<String, GuardGroup>> groups = GetGz(id_watcher, ids);
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("Custs");
        doc.appendChild(rootElement);
        doc = WriteGroups(groups, doc, rootElement, id_watcher);

        return doc;
    }
    
    /**
     * Resolves each group id through GuardFactory and keeps those whose watcher id equals
     * id_watcher, each wrapped in a one-entry map under "group". Groups that are not found are
     * logged and skipped. Non-numeric ids throw NumberFormatException out of the call, as in
     * GetDevices.
     */
    public static List<Map<String, GuardGroup>> GetGz(long id_watcher, List<String> list) throws SQLException {
        List<Map<String, GuardGroup>> gz = new ArrayList<>();
        list.forEach(gzid -> {
            try {
                GuardGroup group = (GuardGroup)GuardFactory.getInstance().getGroup(Long.parseLong(gzid));
                if(id_watcher == group.getWatcherId()) {
                   Map<String, GuardGroup> data = new HashMap<>();
                   data.put("group", group);
                   gz.add(data); 
                }
            } catch (GroupNotFoundException ex) {
                Logger.getLogger(WriteXML.class.getName()).log(Level.SEVERE, null, ex);
            }
        }); 
        return gz;
    }
      
    /**
     * Emits one Object element holding one Guardgroup per map, reading the group stored under key
     * "group". Number, Status and Watcher are written unconditionally. Description, Password,
     * Timezone and Geozone appear only when non-empty, and Condition only when the condition id is
     * not -1, so a reader must treat those elements as optional.
     */
    public static Document WriteGroups(List<Map<String, GuardGroup>> groups, Document doc, Element parent, long watcher) throws SQLException {
        for (Map<String, GuardGroup> gr : groups) {
            GuardGroup guard = gr.get("group");
            Element object = doc.createElement("Object");
            parent.appendChild(object);
            Element gz = doc.createElement("Guardgroup");
            object.appendChild(gz);
            Element number = doc.createElement("Number");
            // Number is written even when it is an empty string. The guard-group block at the end
            // of WriteObjects instead skips an empty number.
            number.appendChild(doc.createTextNode(guard.getNumber()));
            gz.appendChild(number);            
            if (!guard.getDescription().isEmpty()) {
                Element description = doc.createElement("Description");
                description.appendChild(doc.createTextNode(guard.getDescription()));
                gz.appendChild(description);
            }
            // -1 means no condition. Any other value, including 0, is written as its decimal text.
            if (guard.getConditionID() != -1) {
                Element condition = doc.createElement("Condition");
                condition.appendChild(doc.createTextNode(String.valueOf(guard.getConditionID())));
                gz.appendChild(condition);
            }
            Element status = doc.createElement("Status");
            status.appendChild(doc.createTextNode(String.valueOf(guard.getStatus())));
            gz.appendChild(status);            
            if (!guard.getPassword().isEmpty()){
                Element password = doc.createElement("Password");
                password.appendChild(doc.createTextNode(String.valueOf(guard.getPassword())));
                gz.appendChild(password);
            }            
            if (!guard.getTimeZone().isEmpty()) {
                Element timezone = doc.createElement("Timezone");
                timezone.appendChild(doc.createTextNode(guard.getTimeZone()));
                gz.appendChild(timezone);
            }            
            if(!guard.getGeozoneCode().isEmpty()) {
                Element geozone = doc.createElement("Geozone");
                geozone.appendChild(doc.createTextNode(guard.getGeozoneCode()));
                gz.appendChild(geozone);
            }
            // Watcher repeats the group's own watcher id, which GetGz has already matched to the
            // requested watcher.
            Element watcherid = doc.createElement("Watcher");
            watcherid.appendChild(doc.createTextNode(String.valueOf(guard.getWatcherId())));
            gz.appendChild(watcherid);
        }
        return doc;
    }   
//----------------------------------------------------------------------------------------------------------------
//<<<<<< Группы охраны <
//----------------------------------------------------------------------------------------------------------------
    
    
//---------------------------------------------------------------------------------------------------------------
// <<< Объекты > 
//---------------------------------------------------------------------------------------------------------------
    public static List<Map<String, Object>> GetObjects(long id_watcher, List<String> list) throws SQLException {
        // Collects export data for the given object ids into three lists, then flattens them into
        // maps. There is one map per contract executed by id_watcher, one per object watched by
        // id_watcher, and one per device of those objects watched by id_watcher, in that order.
        // Contract maps carry the key "number", object maps "pnumber" and device maps "device",
        // and WriteObjects chooses its block from these keys. Lookups that fail with a not-found
        // exception are logged and skipped.
        List<Map<String, Object>> objects = new ArrayList<>();
        List<Contract> listContracts = new ArrayList<>();
        List<IGuardObject> listObjects = new ArrayList<>();
        List<IDevice> listDevices = new ArrayList<>();
        // contractIds deduplicates contracts. Two selected objects under the same contract load it
        // only once, because Set.add returns false the second time.
        Set<Long> contractIds = new HashSet<>();

        for (String idObject : list) {
            GuardObject gobj = null;
            try {
                // If the lookup throws, nothing is added to listObjects and gobj stays null. The
                // contract and device steps below rely on that null.
                gobj = (GuardObject)GuardFactory.getInstance().getObject(Long.parseLong(idObject));
                listObjects.add(GuardFactory.getInstance().getObject(Long.parseLong(idObject)));
            } catch (ObjectNotFoundException ex) {
                Logger.getLogger(WriteXML.class.getName()).log(Level.SEVERE, null, ex);
            }            
            // Contract id -1 means the object has no contract. Because of the short-circuit order,
            // contractIds.add runs only for a real contract on a loaded object. A contract that
            // cannot be found still stays in contractIds, so later objects under it do not retry
            // the lookup.
            if (gobj != null && gobj.getContractId() != -1 && contractIds.add(gobj.getContractId())) {
                try {
                    listContracts.add((Contract)GuardFactory.getInstance().getContract(gobj.getContractId()));
                } catch (ContractNotFoundException ex) {
                    Logger.getLogger(WriteXML.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // An object that failed to load contributes no devices. The contract check above
            // already tolerates a null gobj, so skipping here is enough.
            if (gobj == null) {
                continue;
            }
            // Device ids are not deduplicated across objects. A device linked to two selected
            // objects yields two device maps and two Device elements in the output.
            Set<Long> listidDev = gobj.getDeviceList();
            for(Long iddev : listidDev) {              
                try {
                    listDevices.add(GuardFactory.getInstance().getDevice(iddev));
                } catch (DeviceNotFoundException ex) {
                    Logger.getLogger(WriteXML.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // Contracts are filtered in a separate pass, after all objects have been read, so the
        // contract maps come before any object map in the result.
        for (int i = 0; i < listContracts.size(); i++) {
            Contract conract = listContracts.get(i);
            // Only contracts whose executor is the watcher are exported, even when the object that
            // led to the contract is watched by the same watcher.
            if (conract.getExecutorID() == id_watcher) {
                Map<String, Object> data = new HashMap<>();
                data.put("cost", conract.getCost());
                data.put("dateend", conract.getDateEnd());
                data.put("datestart", conract.getDateStart());
                data.put("watcher", conract.getExecutorID());
                data.put("number", conract.getNumber());
                data.put("status", conract.getStatus());                
                // Responsible persons are stored under trust0, trust1 and so on, in list order.
                // WriteObjects finds them by the "trust" prefix, so no other key in this map may
                // start with that word.
                if (!conract.getResponsibles().isEmpty()) { // если список не пустой, то получаем лицо
                    List<IResponsible> resp = conract.getResponsibles();
                    Object[] ob = resp.toArray();
                    for (int ir = 0; ir < ob.length; ir++) {
                        data.put("trust" + ir, ob[ir]);
                    }
                }
                // Customer id 0 means no customer. A customer that cannot be found is silently
                // left out, so that contract's Company element is simply missing.
                long cCustomer = conract.getCustomerID();
                try {
                    if (cCustomer != 0){
                        Customer customer = (Customer)GuardFactory.getInstance().getCustomer(cCustomer);
                        data.put("company", customer);
                    }                
                } catch (CustomerNotFoundException e) {                    
                }
                objects.add(data);
            }
        }
        for (int ob = 0; ob < listObjects.size(); ob++) {
            GuardObject object = (GuardObject)listObjects.get(ob);
            // Objects are filtered by their own watcher id, independently of whether their
            // contract passed the executor filter above.
            if (object.getWatcherId() == id_watcher) {
                Map<String, Object> data = new HashMap<>();
                data.put("object", object);
                data.put("contractId", object.getContractId());
                try {
                    // numbercontract holds the contract object returned by the factory, or an
                    // empty string when it cannot be found. WriteObjects writes it through
                    // String.valueOf, so the Number_contract text is the contract's toString or
                    // empty.
                    data.put("numbercontract", GuardFactory.getInstance().getContract(object.getContractId()));
                } catch (ContractNotFoundException ex) {
                    data.put("numbercontract", "");
                }                
                data.put("typeobject", object.getType());
                data.put("pnumber", object.getNumber());
                data.put("objectid", object.getId());
                data.put("description", object.getDescription());
                data.put("address", object.getAddress());
                data.put("objectname", object.getName());
                data.put("customname", object.getCustomName());                
                data.put("timezone", object.getTimeZone());
                // The phone list is stored as returned. WriteObjects later reads it back as a
                // List<ObjectPhone> and casts each element.
                data.put("phones", object.getPhones());                
                // These trust keys hold the object's own responsibles, separate from those of the
                // contract map built above.
                if (!object.getResponsibles().isEmpty()) { // если список не пустой, то получаем лицо
                    List<IResponsible> resp = object.getResponsibles();
                    Object[] obj = resp.toArray();
                    for (int ir = 0; ir < obj.length; ir++) {
                        data.put("trust" + ir, obj[ir]);
                    }
                }
                data.put("nOrder", object.getnOrder());
                data.put("nPacket", object.getnPacket());
                data.put("nService", object.getnService());
                data.put("debt", object.getDebt());
                data.put("police", object.getPolice());
                data.put("rooms", object.getRooms());
                data.put("location", object.getXlocation());
                data.put("defenseless", object.getDefenseless());
                data.put("image_way", object.getRoute());
                data.put("dislocation", object.getDislocation());
                data.put("entrance", object.getEntrance());
                data.put("remark", object.getRemark());
                // Category ids are joined with commas in the set's iteration order, so {3, 7} can
                // give "3,7". An empty set gives "-", so the Category element still has text.
                Set<Long> l = object.getCategories();
                StringBuilder sbu = new StringBuilder();
                if (!l.isEmpty()) {
                    l.forEach((s) -> {
                        if (sbu.length() > 0) {
                            sbu.append(",");
                        }
                        sbu.append(s);
                    });
                }else{
                    sbu.append("-");
                }
                data.put("category",sbu.toString());
                sbu.setLength(0);
                objects.add(data);
            }
        }
        // Devices gathered in the first pass are kept only when the device's own watcher id
        // matches. A device can therefore appear without its object, or the object without the
        // device.
        for (int id = 0; id < listDevices.size(); id++) {
            Device device = (Device)listDevices.get(id);
            if (device.getWatcherId() == id_watcher) {
                Map<String, Object> data = new HashMap<>();
                data.put("device", device);              
                objects.add(data);
            }
        }
        // Callers in this class feed this list straight into WriteObjects, whose key checks rely
        // on the "number", "pnumber" and "device" markers set above.
        return objects;
    }
//--------------------------------------------------------------------------------------------------------------
// >>> Объекты >
//--------------------------------------------------------------------------------------------------------------   

//--------------------------------------------------------------------------------------------------------------    
//<<< Уст-ва">
//--------------------------------------------------------------------------------------------------------------
    public static Document WriteDevices(List<Map<String, Device>> devices, Document doc, Element parent, long watcher) throws SQLException {
        // Turns each one-entry device map into an Object/Device element. The Device holds number,
        // timezone, description and remark, then channels with parameters, SIM phones, and
        // sections with their zones. Maps without the "device" key are skipped. Section numbers
        // need a lookup of the linked object, so this method also reads through GuardFactory.
        for(Map<String, Device> dev0 : devices) {
            if(dev0.containsKey("device")) {
                Device dev = dev0.get("device");
                /* Создаем память для тега "Object"*/
                Element object = doc.createElement("Object");
                parent.appendChild(object);
                /* Устройство */
                Element device = doc.createElement("Device");
                object.appendChild(device);
                Element number = doc.createElement("Number");
                number.appendChild(doc.createTextNode(dev.getNumber()));
                device.appendChild(number);
                Element timezone = doc.createElement("Timezone");
                timezone.appendChild(doc.createTextNode(dev.getTimeZone()));
                device.appendChild(timezone);
                Element description = doc.createElement("Description");
                description.appendChild(doc.createTextNode(dev.getDescription()));
                device.appendChild(description);
                Element remark = doc.createElement("Remark");
                remark.appendChild(doc.createTextNode(dev.getRemark()));
                device.appendChild(remark);            
                /* Устройство: Канал(ы)*/
                Set<IChannel> idChanels = dev.getChannels();
                // One Channel element per entry of the device's channel set, in that set's
                // iteration order. The timeout and period values are written as plain decimal
                // text.
                for(IChannel chan : idChanels) {
                    Element chanel = doc.createElement("Channel");
                    device.appendChild(chanel);
                    Element chanelname = doc.createElement("Channel_name");
                    chanelname.appendChild(doc.createTextNode(chan.getDriverName()));
                    chanel.appendChild(chanelname);
                    Element chaneltype = doc.createElement("Channel_type");
                    chaneltype.appendChild(doc.createTextNode(String.valueOf(chan.getChannelType())));
                    chanel.appendChild(chaneltype);
                    Element chaneltimer = doc.createElement("Channel_timerfault");
                    chaneltimer.appendChild(doc.createTextNode(String.valueOf(chan.getFaultTimeout())));
                    chanel.appendChild(chaneltimer);
                    Element chaneltimerlink = doc.createElement("Channel_timerlink"); 
                    chaneltimerlink.appendChild(doc.createTextNode(String.valueOf(chan.getFaultLinkTimeout())));
                    chanel.appendChild(chaneltimerlink);
                    Element chaneltimermessage = doc.createElement("Channel_timermessage");
                    chaneltimermessage.appendChild(doc.createTextNode(String.valueOf(chan.getFaultMessagePeriod())));
                    chanel.appendChild(chaneltimermessage);
                    Element commandtimeout = doc.createElement("Channel_commandtimeout");
                    commandtimeout.appendChild(doc.createTextNode(String.valueOf(chan.getCommandTimeout())));
                    chanel.appendChild(commandtimeout);
                    /*Канал: Параметры */
                    List<IParameter> iparam = chan.getParameters();
                    // Parameters is created on the first parameter only, so a channel without
                    // parameters has no empty Parameters element. Each parameter becomes a Name
                    // element whose text is the name, with type, value and description as
                    // attributes.
                    Element chanParametr = null;
                    for (IParameter param : iparam) {
                        if(chanParametr == null) {
                            chanParametr = doc.createElement("Parameters");
                            chanel.appendChild(chanParametr);
                        }
                         Element namep = doc.createElement("Name");
                         namep.appendChild(doc.createTextNode(String.valueOf(param.getName())));
                         namep.setAttribute("Type", param.getType());
                         namep.setAttribute("Value", param.getValue());
                         namep.setAttribute("Description", param.getDescription());
                         chanParametr.appendChild(namep);
                    }
                }
                /* Телефоны СИМ*/
                List<IPhone> phonesdex = dev.getPhones();
                // Same lazy pattern for SIM phones: no Phones element unless the device has at
                // least one phone.
                Element phones = null;
                for (IPhone param : phonesdex) {
                    // The cast to DevicePhone gives access to getSimNumber, isActive and
                    // getBalance, written as the sim, active and balance attributes.
                    DevicePhone dePhone = (DevicePhone)param;
                    if (phones == null) {
                        phones = doc.createElement("Phones");
                        device.appendChild(phones);
                    }
                    /*  Телефоны */
                    Element ph = doc.createElement("Phone");
                    ph.appendChild(doc.createTextNode(dePhone.getPhone()));
                    ph.setAttribute("sim", String.valueOf(dePhone.getSimNumber()));
                    ph.setAttribute("active", String.valueOf(dePhone.isActive()));
                    ph.setAttribute("balance", String.valueOf(dePhone.getBalance()));
                    phones.appendChild(ph);
                }
                    
                    /* Собираем информацию по секциям и зонам*/
                    /* Объект Помещения */
                List<ISection> sections = dev.getSections();
                // Each section is cast to Section and becomes a Section element directly under
                // Device, after the channels and phones.
                for (ISection secti : sections) {
                    Section devsect = (Section)secti;
                    Element section = doc.createElement("Section");
                    device.appendChild(section);               
                        /*SECTION NUMBER*/
                    try {
                        // Object id -1 means the section is not bound to an object, and
                        // Section_number is then omitted. Otherwise the bound object's number, not
                        // its database id, is written. An object that cannot be found is logged,
                        // and the number is left out.
                        if (devsect.getObjectID() != -1) {            
                            Element sectionnum = doc.createElement("Section_number");
                            GuardObject gobj = (GuardObject) GuardFactory.getInstance().getObject(devsect.getObjectID());
                            sectionnum.appendChild(doc.createTextNode(gobj.getNumber()));
                            section.appendChild(sectionnum);
                        }
                    } catch (ObjectNotFoundException ex) {
                        Logger.getLogger(WriteXML.class.getName()).log(Level.SEVERE, null, ex);
                    }                    
                    Element descript = doc.createElement("Description");
                    descript.appendChild(doc.createTextNode(devsect.getDescription()));
                    section.appendChild(descript);
                    // Group_number carries the section's index, the same value used below to match
                    // sensors to this section.
                    Element groupnum = doc.createElement("Group_number");
                    groupnum.appendChild(doc.createTextNode(String.valueOf(devsect.getIndex())));
                    section.appendChild(groupnum);
                        /*Здесь собираем информацию по зонам, которые прикреплены к оборудованию*/
                    Set<ISensor> zones = devsect.getSensors();
                    for (ISensor sens : zones) {
                        Sensor devsens = (Sensor)sens;
                        // A sensor is written under a section only when its section index equals
                        // the section's index. Sensors returned by getSensors that carry another
                        // index are skipped rather than placed under the wrong section.
                        if (devsect.getIndex() == devsens.getSectionIndex()){
                            Element zonn = doc.createElement("Zone");
                            section.appendChild(zonn);
                            Element zonenum = doc.createElement("Zone_number");
                            zonenum.appendChild(doc.createTextNode(String.valueOf(devsens.getIndex())));
                            zonn.appendChild(zonenum);
                            Element zonenam = doc.createElement("Zone_name");
                            zonenam.appendChild(doc.createTextNode(devsens.getDescription()));
                            zonn.appendChild(zonenam);
                            Element zonetype = doc.createElement("Zone_type");
                            zonetype.appendChild(doc.createTextNode(String.valueOf(devsens.getType())));
                            zonn.appendChild(zonetype);
                            Element zonestate = doc.createElement("Zone_state");
                            zonestate.appendChild(doc.createTextNode(String.valueOf(devsens.getState())));
                            zonn.appendChild(zonestate);
                            Element zonedelay = doc.createElement("Zone_delay");
                            zonedelay.appendChild(doc.createTextNode(String.valueOf(devsens.getDelay())));
                            zonn.appendChild(zonedelay);
                            Element zonedelayday = doc.createElement("Zone_delay_day");
                            zonedelayday.appendChild(doc.createTextNode(String.valueOf(devsens.getDayDelay())));
                            zonn.appendChild(zonedelayday);
                            Element zonedelaynight = doc.createElement("Zone_delay_night");
                            zonedelaynight.appendChild(doc.createTextNode(String.valueOf(devsens.getNightDelay())));
                            zonn.appendChild(zonedelaynight); 
                        }
                    }
                    
                }
            }
        }
        // Returns the document it was given; its Object elements are now under parent.
        return doc;
    }   
//---------------------------------------------------------------------------------------------------------------
// >>> Уст-ва >
//---------------------------------------------------------------------------------------------------------------
    
    public static Document WriteObjects(List<Map<String, Object>> objects, Document doc, Element parent, long watcher) throws SQLException{
        // Walks the maps from GetObjects and picks a block by key. "number" writes a Contract with
        // trust faces and company. "pnumber" writes an object with images, plans, address, phones,
        // trust faces, watch schedule, alarms and faults. "device" writes a device shaped as in
        // WriteDevices. The checks are independent ifs, so a map holding several of these keys
        // would produce several Object elements. After the loop it appends a Guardgroup Object for
        // each factory group whose watcher id equals watcher.
        for (Map<String, Object> obj : objects) {
            // Contract maps are recognized by the "number" key. Object maps use "pnumber" and
            // device maps "device" instead, so neither enters this branch.
            if (obj.containsKey("number")) {
                /*Создаем память для тега "Object"*/
                Element object = doc.createElement("Object");
                parent.appendChild(object);
                /* Создаем память для тега "Contract" > */
                Element contract = doc.createElement("Contract");
                object.appendChild(contract);
                Element cost = doc.createElement("Cost");
                // String.valueOf turns a missing key into the text "null" instead of throwing. The
                // same holds for every value read this way from the map below.
                cost.appendChild(doc.createTextNode(String.valueOf(obj.get("cost"))));
                contract.appendChild(cost);
                Element date_end = doc.createElement("Date_End");
                date_end.appendChild(doc.createTextNode(String.valueOf(obj.get("dateend"))));
                contract.appendChild(date_end);
                Element date_start = doc.createElement("Date_Start");
                date_start.appendChild(doc.createTextNode(String.valueOf(obj.get("datestart"))));
                contract.appendChild(date_start);
                Element contractNumber = doc.createElement("Number");
                contractNumber.appendChild(doc.createTextNode(String.valueOf(obj.get("number"))));
                contract.appendChild(contractNumber);
                Element contractStatus = doc.createElement("Contract_status");
                contractStatus.appendChild(doc.createTextNode(String.valueOf(obj.get("status"))));
                contract.appendChild(contractStatus);
                // Trust_faces is created on the first trust key, so a contract without
                // responsibles gets no empty Trust_faces element.
                Element trust = null;
                /* Создаем память для тега "Trust_faces" > */
                for (String key : obj.keySet()) {
                    // Keys come from a HashMap, so trust0, trust1 and company are visited in hash
                    // order. XO elements may not follow the responsibles' list order, and Company
                    // can land before or after Trust_faces.
                    if (key.startsWith("trust")) {
                        if (trust == null) {
                            trust = doc.createElement("Trust_faces");
                            contract.appendChild(trust);
                        }
                        /* Создаем память для тега "ХО" > */
                        Element xo = doc.createElement("XO");
                        trust.appendChild(xo);
                        // The cast requires the responsibles stored by GetObjects to be the
                        // server-side Responsible class.
                        Responsible resXo = (Responsible) obj.get(key);
                        Element surname = doc.createElement("Surname");
                        surname.appendChild(doc.createTextNode(resXo.getSurname()));
                        xo.appendChild(surname);
                        Element name = doc.createElement("Name");
                        name.appendChild(doc.createTextNode(resXo.getName()));
                        xo.appendChild(name);
                        Element lastname = doc.createElement("Lastname");
                        lastname.appendChild(doc.createTextNode(resXo.getLastName()));
                        xo.appendChild(lastname);
                        Element fio = doc.createElement("Fio");
                        fio.appendChild(doc.createTextNode(resXo.getTitle()));
                        xo.appendChild(fio);
                        Element login = doc.createElement("Login");
                        login.appendChild(doc.createTextNode(resXo.getLogin()));
                        xo.appendChild(login);
                        Element pass = doc.createElement("Password");
                        pass.appendChild(doc.createTextNode(resXo.getMd5Password()));
                        xo.appendChild(pass);
                        Element flags = doc.createElement("Flags");
                        flags.appendChild(doc.createTextNode(String.valueOf(resXo.getFlags())));
                        xo.appendChild(flags);
                        Element umkakey = doc.createElement("UmkaKey");
                        umkakey.appendChild(doc.createTextNode(resXo.getUmkaKey()));
                        xo.appendChild(umkakey);
                        Element tableid = doc.createElement("TableID");
                        tableid.appendChild(doc.createTextNode(String.valueOf(resXo.getTableID())));                        
                        xo.appendChild(tableid); 
                        Element geozone = doc.createElement("Geozone");
                        geozone.appendChild(doc.createTextNode(resXo.getGeozoneCode())); 
                        xo.appendChild(geozone);    
                        String cntr;
                        try {
                            // Only the first contract from the responsible's contract collection
                            // is used, in that collection's iteration order. An empty collection,
                            // or a contract the factory cannot find, gives an empty
                            // ContractNumber.
                            cntr = resXo.getContracts().isEmpty() ? "" : GuardFactory.getInstance().getContract(resXo.getContracts().iterator().next().longValue()).getNumber();
                        } catch (ContractNotFoundException e) {
                            cntr = "";
                        }
                        Element cNumber = doc.createElement("ContractNumber"); 
                        cNumber.appendChild(doc.createTextNode(cntr)); 
                        xo.appendChild(cNumber);                        
                        Address address = resXo.getAddress();
                        Element addressxo = doc.createElement("Address_\u0425\u041e"); 
                        xo.appendChild(addressxo);
                        Element city = doc.createElement("City");
                        city.appendChild(doc.createTextNode(address.getCity()));
                        addressxo.appendChild(city);
                        Element building = doc.createElement("Building");
                        building.appendChild(doc.createTextNode(address.getBuilding()));
                        addressxo.appendChild(building);
                        Element codeintercom = doc.createElement("Code_intercom");
                        codeintercom.appendChild(doc.createTextNode(address.getCodeIntercom()));
                        addressxo.appendChild(codeintercom);
                        Element corpus = doc.createElement("Corpus");
                        corpus.appendChild(doc.createTextNode(address.getCorpus()));
                        addressxo.appendChild(corpus);
                        Element country = doc.createElement("Country");
                        country.appendChild(doc.createTextNode(address.getCountry()));
                        addressxo.appendChild(country);
                        Element doorway = doc.createElement("Doorway");
                        doorway.appendChild(doc.createTextNode(address.getDoorway()));
                        addressxo.appendChild(doorway);
                        Element flat = doc.createElement("Flat");
                        flat.appendChild(doc.createTextNode(address.getFlat()));
                        addressxo.appendChild(flat);
                        Element flor = doc.createElement("Floor");
                        flor.appendChild(doc.createTextNode(address.getFloor()));
                        addressxo.appendChild(flor);
                        Element house = doc.createElement("House");
                        house.appendChild(doc.createTextNode(address.getHouse()));
                        addressxo.appendChild(house);
                        Element street = doc.createElement("Street");
                        street.appendChild(doc.createTextNode(address.getStreet()));
                        addressxo.appendChild(street);
                        Element zip = doc.createElement("Zip");
                        zip.appendChild(doc.createTextNode(address.getZip()));
                        addressxo.appendChild(zip);
                        /* Создаем память для тега "Phones" > */
                        Element phones = doc.createElement("Phones");
                        // Phones is appended even when the responsible has no phones, unlike the
                        // lazily created device phone list.
                        xo.appendChild(phones);
                        
                        // Each phone is cast to ResponsiblePhone for its number text plus type_id,
                        // comment and active attributes.
                        for (Object ph : resXo.getPhones().toArray()) {
                          /*  Телефоны ХО Тега "Phones">*/
                        Element phone = doc.createElement("Phone");
                        phone.appendChild(doc.createTextNode(((ResponsiblePhone) ph).getPhone()));                        
                        phone.setAttribute("type_id", String.valueOf(((ResponsiblePhone) ph).getTypeID()));
                        phone.setAttribute("comment", ((ResponsiblePhone) ph).getComment());
                        phone.setAttribute("active", String.valueOf(((ResponsiblePhone) ph).isActive()));
                        phones.appendChild(phone);
                        }
                    }
                    // The company entry is handled inside the same key loop, so its Company
                    // element is appended under this Contract like Trust_faces.
                    if (key.equals("company")) {
                        Element company = doc.createElement("Company");
                        contract.appendChild(company);
                        // The cast relies on GetObjects storing a Customer under "company" only
                        // when the factory returned one.
                        Customer customer = (Customer) obj.get(key);
                        Element companyname = doc.createElement("Company_name");
                        companyname.appendChild(doc.createTextNode(customer.getName()));
                        company.appendChild(companyname);     
                        Element fullname = doc.createElement("Full_name");
                        fullname.appendChild(doc.createTextNode(customer.getFullName()));
                        company.appendChild(fullname);
                        Element chiefname = doc.createElement("ChiefName");
                        chiefname.appendChild(doc.createTextNode(customer.getChiefName()));
                        company.appendChild(chiefname);
                        Element buchname = doc.createElement("BuchName");
                        buchname.appendChild(doc.createTextNode(customer.getBuchName()));
                        company.appendChild(buchname);
                        Element inn = doc.createElement("Inn");
                        inn.appendChild(doc.createTextNode(customer.getInn()));
                        company.appendChild(inn);
                        Element kpp = doc.createElement("Kpp");
                        kpp.appendChild(doc.createTextNode(customer.getKpp()));
                        company.appendChild(kpp);
                        Element okpo = doc.createElement("Okpo");
                        okpo.appendChild(doc.createTextNode(customer.getOkpo()));
                        company.appendChild(okpo);
                        Element ogrn = doc.createElement("Ogrn");
                        ogrn.appendChild(doc.createTextNode(customer.getOgrn()));
                        company.appendChild(ogrn);
                        Element bik = doc.createElement("Bik");
                        bik.appendChild(doc.createTextNode(customer.getBik()));
                        company.appendChild(bik);
                        Element account = doc.createElement("Account");
                        account.appendChild(doc.createTextNode(customer.getAccount()));
                        company.appendChild(account);
                        Element remark = doc.createElement("Remark");
                        remark.appendChild(doc.createTextNode(customer.getRemark()));
                        company.appendChild(remark);
                        Element typeid = doc.createElement("TypeID");
                        typeid.appendChild(doc.createTextNode(String.valueOf(customer.getTypeID())));
                        company.appendChild(typeid);
                        Element birthday = doc.createElement("Birthday");
                        birthday.appendChild(doc.createTextNode(String.valueOf(customer.getBirthday())));
                        company.appendChild(birthday);
                        Element timezone = doc.createElement("TimeZone");
                        timezone.appendChild(doc.createTextNode(customer.getTimeZone()));
                        company.appendChild(timezone);
                            /* Адрес компании */
                        Address address = customer.getAddress();
                        // Address_company takes street, house, building, corpus, floor, city and
                        // zip. Country, doorway, flat and intercom code are written for object and
                        // responsible addresses but not here.
                        Element adcompany = doc.createElement("Address_company");
                        company.appendChild(adcompany);
                        Element street = doc.createElement("Street");
                        street.appendChild(doc.createTextNode(address.getStreet()));
                        adcompany.appendChild(street);
                        Element house = doc.createElement("House");
                        house.appendChild(doc.createTextNode(address.getHouse()));
                        adcompany.appendChild(house);              
                        Element build = doc.createElement("Building");
                        build.appendChild(doc.createTextNode(address.getBuilding()));
                        adcompany.appendChild(build);
                        Element corpus = doc.createElement("Corpus");
                        corpus.appendChild(doc.createTextNode(address.getCorpus()));
                        adcompany.appendChild(corpus);
                        Element florc = doc.createElement("Floor");
                        florc.appendChild(doc.createTextNode(address.getFloor()));
                        adcompany.appendChild(florc);
                        Element city = doc.createElement("City");
                        city.appendChild(doc.createTextNode(address.getCity()));
                        adcompany.appendChild(city);
                        Element zip = doc.createElement("Zip");
                        zip.appendChild(doc.createTextNode(address.getZip()));
                        adcompany.appendChild(zip);
                                /*Данные паспорта*/
                        Passport passport = customer.getPassport();
                        Element passnumber = doc.createElement("PassportNumber");
                        // The passport number is the element text; the issuing source and the date
                        // are attributes, with the date converted through String.valueOf.
                        passnumber.appendChild(doc.createTextNode(passport.getPassportNumber()));
                        passnumber.setAttribute("Source", passport.getSource());
                        passnumber.setAttribute("Date", String.valueOf(passport.getDate()));
                        company.appendChild(passnumber);
                                
                        // Company phones carry type_id and comment but no active attribute, unlike
                        // the responsible phones above.
                        Element phones = doc.createElement("Phones");
                        company.appendChild(phones);
                        for (Object ph : customer.getPhones().toArray()) {
                        /*  Телефоны Company*/
                            Element phone = doc.createElement("Phone");
                            phone.appendChild(doc.createTextNode(((CustomerPhone) ph).getPhone()));                        
                            phone.setAttribute("type_id", String.valueOf(((CustomerPhone) ph).getTypeID()));
                            phone.setAttribute("comment", ((CustomerPhone) ph).getComment());
                            phones.appendChild(phone);
                        }   
                    }
                }
            }
            /* Данные объекта*/
            if (obj.containsKey("pnumber")) {
                // An object map gets its own Object element. The contract it belongs to is a
                // separate sibling Object element, linked to it only through the Number_contract
                // text.
                Element object = doc.createElement("Object");
                parent.appendChild(object);
                Element pnumber = doc.createElement("Object_Number");
                pnumber.appendChild(doc.createTextNode(String.valueOf(obj.get("pnumber"))));
                object.appendChild(pnumber);
                Element objectname = doc.createElement("Object_Name");
                objectname.appendChild(doc.createTextNode(String.valueOf(obj.get("objectname"))));
                object.appendChild(objectname);
                Element ncontract = doc.createElement("Number_contract");
                // numbercontract is either the contract object or an empty string, as stored by
                // GetObjects, so this text is the contract's toString or empty.
                ncontract.appendChild(doc.createTextNode(String.valueOf(obj.get("numbercontract"))));
                object.appendChild(ncontract);
                Element typeob = doc.createElement("Type_object");
                typeob.appendChild(doc.createTextNode(String.valueOf(obj.get("typeobject"))));
                object.appendChild(typeob);
                Element description = doc.createElement("Description");
                description.appendChild(doc.createTextNode(String.valueOf(obj.get("description"))));
                object.appendChild(description);
                
                /*Создаем теги Images*/
                Element images = doc.createElement("Images");
                // The GuardObject stored under "object" supplies the id used for image, plan and
                // alarm lookups and the number used to name folders.
                GuardObject guard = (GuardObject) obj.get("object");
                byte[] data = null;                
                /* < Создаем папку в корне для изображений */
                Path pathroot = Paths.get(Toolbox.getWorkingDir() + File.separatorChar + "export"+watcher);
                Path path = Paths.get(pathroot.toString() + File.separatorChar + "img");
                if (!Files.exists(path)) {
                    new File(path.toString()).mkdir();
                }
                 try { 
                    List<IObjectImage> objectImages = ObjectImage.listByObjectID(guard.getId()); 
                    for(int i= 0; i < objectImages.size(); i++){
                        // Images go to img/<object number>/<image name>. Two objects with the same
                        // number share a folder, and a same-named image would replace the earlier
                        // file.
                        Path pathob = Paths.get(path.toString() + File.separatorChar + guard.getNumber());
                       if (!Files.exists(pathob)) {
                        new File(pathob.toString()).mkdir();
                        }
                        try {
                            IObjectImage objectImage = objectImages.get(i);
                            // data is reused across iterations and plays no part in the XML except
                            // through the bytes written to disk.
                            data = objectImage.getData();

                            // The stream is closed by try-with-resources even when the write
                            // fails. The Image element is added only after a successful write, so
                            // the XML lists only files that were written.
                            try (FileOutputStream fos = new FileOutputStream(new File(pathob.toString() + File.separatorChar + objectImage.getName()))) {
                                fos.write(data);
                                fos.flush();
                            }  
                            Element image = doc.createElement("Image");
                            image.appendChild(doc.createTextNode(objectImage.getName()));
                            images.appendChild(image); 

                        } catch (IOException ex) {
                            // An IOException on one image is logged, and the loop continues with
                            // the next image.
                            Log.log("HTTP", "export images").error(ex, ex);
                        }
                    }
                  } 
                  catch (Exception ex){
                     // Any other exception, for instance from listByObjectID, ends image export
                     // for this object. The Images element is still appended below, with whatever
                     // entries were collected.
                     Log.log("HTTP", "export images").error(ex, ex);
                  }
                object.appendChild(images);
                /* Получаем имя плана и создаем папку с именем */
                Element plans = doc.createElement("Plans");
               
                byte[] dataPlan = null;
                // The plan folder and the object's subfolder are created even when the object has
                // no plan, leaving an empty directory that pack stores as a directory entry.
                Path pathplan = Paths.get(pathroot.toString() + File.separatorChar + "plan");
                if (!Files.exists(pathplan)) {
                    new File(pathplan.toString()).mkdir();
                }
                    Path pathob = Paths.get(pathplan.toString() + File.separatorChar + guard.getNumber());
                    if (!Files.exists(pathob)) {
                    new File(pathob.toString()).mkdir();
                    }

                  // At most one plan per object is looked up. A null result means no plan, and
                  // Plans is then appended empty.
                  try { IObjectPlan planObject = ObjectPlan.findByObjectID(guard.getId());
                  if (planObject != null) {
                      dataPlan = planObject.getData();
                        try (FileOutputStream fos = new FileOutputStream(new File(pathob.toString() + File.separatorChar + planObject.getName()))) {
                        fos.write(dataPlan);
                        fos.flush();
                        fos.close();
                        }
                        Element plan = doc.createElement("Plan_object");
                        plan.appendChild(doc.createTextNode(planObject.getName()));
                        plans.appendChild(plan);
                    }
                } catch (IOException ex) {
                    // Only IOException is caught here; anything else thrown while fetching or
                    // writing the plan propagates out of WriteObjects.
                    Logger.getLogger(WriteXML.class.getName()).log(Level.SEVERE, null, ex);
                }
                
                object.appendChild(plans);
                /*Адрес объекта*/
                Address address = (Address) obj.get("address");
                // The address block is wrapped in a catch-all. If getAddress returned null or a
                // getter throws, the stack trace goes to standard error and the Address element
                // keeps only the children appended before the failure.
                try {
                    Element addressob = doc.createElement("Address");
                    object.appendChild(addressob);
                    Element city = doc.createElement("City");
                    city.appendChild(doc.createTextNode(address.getCity()));
                    addressob.appendChild(city);
                    Element building = doc.createElement("Building");
                    building.appendChild(doc.createTextNode(address.getBuilding()));
                    addressob.appendChild(building);
                    Element codeintercom = doc.createElement("Code_intercom");
                    codeintercom.appendChild(doc.createTextNode(address.getCodeIntercom()));
                    addressob.appendChild(codeintercom);
                    Element corpus = doc.createElement("Corpus");
                    corpus.appendChild(doc.createTextNode(address.getCorpus()));
                    addressob.appendChild(corpus);
                    Element country = doc.createElement("Country");
                    country.appendChild(doc.createTextNode(address.getCountry()));
                    addressob.appendChild(country);
                    Element doorway = doc.createElement("Doorway");
                    doorway.appendChild(doc.createTextNode(address.getDoorway()));
                    addressob.appendChild(doorway);
                    Element flat = doc.createElement("Flat");
                    flat.appendChild(doc.createTextNode(address.getFlat()));
                    addressob.appendChild(flat);
                    Element flor = doc.createElement("Floor");
                    flor.appendChild(doc.createTextNode(address.getFloor()));
                    addressob.appendChild(flor);
                    Element house = doc.createElement("House");
                    house.appendChild(doc.createTextNode(address.getHouse()));
                    addressob.appendChild(house);
                    Element street = doc.createElement("Street");
                    street.appendChild(doc.createTextNode(address.getStreet()));
                    addressob.appendChild(street);
                    Element zip = doc.createElement("Zip");
                    zip.appendChild(doc.createTextNode(address.getZip()));
                    addressob.appendChild(zip);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
                Element customname = doc.createElement("Custom_name");
                customname.appendChild(doc.createTextNode(String.valueOf(obj.get("customname"))));
                object.appendChild(customname);
                Element timezone = doc.createElement("Timezone");
                timezone.appendChild(doc.createTextNode(String.valueOf(obj.get("timezone"))));
                object.appendChild(timezone);
                /*Объект Телефоны*/
                Element phones = doc.createElement("Phones");      
                object.appendChild(phones);
                    // This unchecked cast takes the list stored from object.getPhones() in
                    // GetObjects, and each element is then cast to ObjectPhone. Phones is appended
                    // even when the list is empty.
                    List<ObjectPhone> pho = (List<ObjectPhone>) obj.get("phones");
                    Iterator iter = pho.iterator();
                    while (iter.hasNext()) {
                    ObjectPhone phon = (ObjectPhone) iter.next();
                        /*  Телефоны */
                        Element phone = doc.createElement("Phone");
                        phone.appendChild(doc.createTextNode(phon.getPhone()));
                        phone.setAttribute("type_id", String.valueOf(phon.getTypeID()));
                        phone.setAttribute("comment", phon.getComment());
                        phones.appendChild(phone);
                    }
                // Renders the object's own responsibles exactly like the contract block but
                // without ContractNumber, under a Trust_faces attached to this object. HashMap key
                // order again decides the XO order.
                Element trust = null;
                for (String key : obj.keySet()) {
                    if (key.startsWith("trust")) {
                        if (trust == null) {
                            trust = doc.createElement("Trust_faces");
                            object.appendChild(trust);
                        }
                        Element xo = doc.createElement("XO");
                        trust.appendChild(xo);
                        Responsible resXo = (Responsible) obj.get(key);
                        Element surname = doc.createElement("Surname");
                        surname.appendChild(doc.createTextNode(resXo.getSurname()));
                        xo.appendChild(surname);
                        Element name = doc.createElement("Name");
                        name.appendChild(doc.createTextNode(resXo.getName()));
                        xo.appendChild(name);
                        Element lastname = doc.createElement("Lastname");
                        lastname.appendChild(doc.createTextNode(resXo.getLastName()));
                        xo.appendChild(lastname);
                        Element fio = doc.createElement("Fio");
                        fio.appendChild(doc.createTextNode(resXo.getTitle()));
                        xo.appendChild(fio);
                        Element login = doc.createElement("Login");
                        login.appendChild(doc.createTextNode(resXo.getLogin()));
                        xo.appendChild(login);
                        Element pass = doc.createElement("Password");
                        pass.appendChild(doc.createTextNode(resXo.getMd5Password()));
                        xo.appendChild(pass);
                        Element flags = doc.createElement("Flags");
                        flags.appendChild(doc.createTextNode(String.valueOf(resXo.getFlags())));
                        xo.appendChild(flags);
                        Element umkakey = doc.createElement("UmkaKey");
                        umkakey.appendChild(doc.createTextNode(resXo.getUmkaKey()));
                        xo.appendChild(umkakey);    
                        Element tableid = doc.createElement("TableID");
                        tableid.appendChild(doc.createTextNode(String.valueOf(resXo.getTableID())));
                        xo.appendChild(tableid);
                        Element geozone = doc.createElement("Geozone");
                        geozone.appendChild(doc.createTextNode(resXo.getGeozoneCode()));
                        xo.appendChild(geozone);                          
                        Address addres = resXo.getAddress();
                        Element addressxo = doc.createElement("Address_\u0425\u041e");
                        xo.appendChild(addressxo);
                        Element city = doc.createElement("City");
                        city.appendChild(doc.createTextNode(addres.getCity()));
                        addressxo.appendChild(city);
                        Element building = doc.createElement("Building");
                        building.appendChild(doc.createTextNode(addres.getBuilding()));
                        addressxo.appendChild(building);
                        Element codeintercom = doc.createElement("Code_intercom");
                        codeintercom.appendChild(doc.createTextNode(addres.getCodeIntercom()));
                        addressxo.appendChild(codeintercom);
                        Element corpus = doc.createElement("Corpus");
                        corpus.appendChild(doc.createTextNode(addres.getCorpus()));
                        addressxo.appendChild(corpus);
                        Element country = doc.createElement("Country");
                        country.appendChild(doc.createTextNode(addres.getCountry()));
                        addressxo.appendChild(country);
                        Element doorway = doc.createElement("Doorway");
                        doorway.appendChild(doc.createTextNode(addres.getDoorway()));
                        addressxo.appendChild(doorway);
                        Element flat = doc.createElement("Flat");
                        flat.appendChild(doc.createTextNode(addres.getFlat()));
                        addressxo.appendChild(flat);
                        Element flor = doc.createElement("Floor");
                        flor.appendChild(doc.createTextNode(addres.getFloor()));
                        addressxo.appendChild(flor);
                        Element house = doc.createElement("House");
                        house.appendChild(doc.createTextNode(addres.getHouse()));
                        addressxo.appendChild(house);
                        Element street = doc.createElement("Street");
                        street.appendChild(doc.createTextNode(addres.getStreet()));
                        addressxo.appendChild(street);
                        Element zip = doc.createElement("Zip");
                        zip.appendChild(doc.createTextNode(addres.getZip()));
                        addressxo.appendChild(zip);
                        // As in the contract block, the responsible's Phones element is added even
                        // when it has no entries, and the phones carry an active attribute.
                        Element phonesxo = doc.createElement("Phones");
                        xo.appendChild(phonesxo);
                        for (Object ph : resXo.getPhones().toArray()) {
                          /*  Телефоны ХО Тега "Phones">*/
                            Element phone = doc.createElement("Phone");
                            phone.appendChild(doc.createTextNode(((ResponsiblePhone) ph).getPhone()));                        
                            phone.setAttribute("type_id", String.valueOf(((ResponsiblePhone) ph).getTypeID()));
                            phone.setAttribute("comment", ((ResponsiblePhone) ph).getComment());
                            phone.setAttribute("active", String.valueOf(((ResponsiblePhone) ph).isActive()));                            
                            phonesxo.appendChild(phone);
                        } 
                    }
                }
                // Order, Packet and Service come from the nOrder, nPacket and nService values. A
                // missing key would be written as the text "null".
                Element order = doc.createElement("Order");
                order.appendChild(doc.createTextNode(String.valueOf(obj.get("nOrder"))));
                object.appendChild(order);
                Element packet = doc.createElement("Packet");
                packet.appendChild(doc.createTextNode(String.valueOf(obj.get("nPacket"))));
                object.appendChild(packet);
                Element service = doc.createElement("Service");
                service.appendChild(doc.createTextNode(String.valueOf(obj.get("nService"))));
                object.appendChild(service);
                Element debt = doc.createElement("Debt");
                debt.appendChild(doc.createTextNode(String.valueOf(obj.get("debt"))));
                object.appendChild(debt);
                // Category gets the comma-joined id string, or "-", built in GetObjects.
                Element category = doc.createElement("Category");
                category.appendChild(doc.createTextNode(String.valueOf(obj.get("category"))));
                object.appendChild(category);                
                Element police = doc.createElement("Police");
                police.appendChild(doc.createTextNode(String.valueOf(obj.get("police"))));
                object.appendChild(police);
                Element rooms = doc.createElement("Rooms");
                rooms.appendChild(doc.createTextNode(String.valueOf(obj.get("rooms"))));
                object.appendChild(rooms);
                // Obj_arangment holds the value GetObjects stored under "location", taken from the
                // object's Xlocation.
                Element objarag = doc.createElement("Obj_arangment");
                objarag.appendChild(doc.createTextNode(String.valueOf(obj.get("location"))));
                object.appendChild(objarag);
                Element defen = doc.createElement("Defenceless");
                defen.appendChild(doc.createTextNode(String.valueOf(obj.get("defenseless"))));
                object.appendChild(defen);
                // Image_way carries the route value stored under "image_way".
                Element route = doc.createElement("Image_way");
                route.appendChild(doc.createTextNode(String.valueOf(obj.get("image_way"))));
                object.appendChild(route);
                Element dislocation = doc.createElement("Dislocation");
                dislocation.appendChild(doc.createTextNode(String.valueOf(obj.get("dislocation"))));
                object.appendChild(dislocation);
                Element entrance = doc.createElement("Entrance");
                entrance.appendChild(doc.createTextNode(String.valueOf(obj.get("entrance"))));
                object.appendChild(entrance);
                Element remark = doc.createElement("Remark");
                remark.appendChild(doc.createTextNode(String.valueOf(obj.get("remark"))));
                object.appendChild(remark);  
                /* Расстановка группы*/
                GuardObject gobjj = (GuardObject)obj.get("object");
                // The watch schedule is fetched by the object's watch id. When none is found, an
                // ObjectWatch built from the object is used instead, so Time_zones is still
                // written in that case.
                IWatch wat;
                try {
                    wat = GuardFactory.getInstance().getWatch(gobjj.getWatchID());
                } catch (WatchNotFoundException ex) {
                    wat = new ObjectWatch(gobjj);
                }
                Element watch = doc.createElement("Time_zones");
                // The element text is whatever Toolbox.createJsonPacket returns for the object's
                // timezone string and the watch's toMap result.
                watch.appendChild(doc.createTextNode(Toolbox.createJsonPacket(String.valueOf(obj.get("timezone")), wat.toMap())));
                object.appendChild(watch);
                long id = (Long)obj.get("objectid");
                // Only alarms not marked deleted are exported. An empty list adds no Alarms
                // element at all.
                List<IAlarm> listalarm = Alarm.findAllByObjectIDNotDeleted(id);                
                    if (!listalarm.isEmpty()) {
                    Element alarms = doc.createElement("Alarms"); 
                    object.appendChild(alarms); 
                    listalarm.forEach((item) -> {
                        Element alarm = doc.createElement("Alarm"); 
                        alarms.appendChild(alarm);
                        Element alarmid = doc.createElement("Alarm_id");
                        alarmid.appendChild(doc.createTextNode(String.valueOf(item.getId())));
                        alarm.appendChild(alarmid);
                        Element alarmdescript = doc.createElement("Alarm_description");
                        alarmdescript.appendChild(doc.createTextNode(String.valueOf(item.getDescription())));
                        alarm.appendChild(alarmdescript);
                        Element alarmstatus = doc.createElement("Alarm_status");
                        alarmstatus.appendChild(doc.createTextNode(String.valueOf(item.getStatus())));
                        alarm.appendChild(alarmstatus);
                        Element alarmtime = doc.createElement("Alarm_time");
                        alarmtime.appendChild(doc.createTextNode(String.valueOf(item.getTime())));
                        alarm.appendChild(alarmtime);
                        Element alarmreason = doc.createElement("Alarm_reason");
                        try {
                            // The reason text comes from passing Tz.getDefaultID() and the alarm's
                            // reason envelope to Toolbox.createJsonPacket, then through
                            // PGType("json").value. The result is concatenated to "", so a null
                            // result becomes the text "null".
                            String sample = ""+new PGType("json").value(Toolbox.createJsonPacket(Tz.getDefaultID(), item.getReasonEnvelope()));
                            alarmreason.appendChild(doc.createTextNode(sample));
                        } catch (SQLException e) {}
                        alarm.appendChild(alarmreason);                        
                    });
                    }
                // Faults are listed by object id, and an empty list adds no Faults element. Each
                // fault is rendered element for element like an alarm.
                List<IFault> listfaults = Fault.list(id);
                    if (!listfaults.isEmpty()) {
                    Element faults = doc.createElement("Faults"); 
                    object.appendChild(faults); 
                    listfaults.forEach((item) -> {
                        Element fault = doc.createElement("Fault"); 
                        faults.appendChild(fault);
                        Element faultid = doc.createElement("Fault_id");
                        faultid.appendChild(doc.createTextNode(String.valueOf(item.getId())));
                        fault.appendChild(faultid);
                        Element faultdescript = doc.createElement("Fault_description");
                        faultdescript.appendChild(doc.createTextNode(String.valueOf(item.getDescription())));
                        fault.appendChild(faultdescript);
                        Element faultstatus = doc.createElement("Fault_status");
                        faultstatus.appendChild(doc.createTextNode(String.valueOf(item.getStatus())));
                        fault.appendChild(faultstatus);
                        Element faulttime = doc.createElement("Fault_time");
                        faulttime.appendChild(doc.createTextNode(String.valueOf(item.getTime())));
                        fault.appendChild(faulttime);
                        Element faultreason = doc.createElement("Fault_reason");
                        try {
                            // Same reason rendering as for alarms; an SQLException leaves
                            // Fault_reason empty but present.
                            String sample = ""+new PGType("json").value(Toolbox.createJsonPacket(Tz.getDefaultID(), item.getReasonEnvelope()));
                            faultreason.appendChild(doc.createTextNode(sample));
                        } catch (SQLException e) {}
                        fault.appendChild(faultreason);                        
                    });
                    }                    
            }
            /* Данные Устройства*/
            if(obj.containsKey("device")) {
                // Device maps are rendered exactly like WriteDevices. A change to one block has to
                // be repeated in the other to keep both exports in the same shape.
                Device dev = (Device)obj.get("device");
                /* Создаем память для тега "Object"*/
                Element object = doc.createElement("Object");
                parent.appendChild(object);
                /* Устройство */
                Element device = doc.createElement("Device");
                object.appendChild(device);
                Element number = doc.createElement("Number");
                number.appendChild(doc.createTextNode(dev.getNumber()));
                device.appendChild(number);
                Element timezone = doc.createElement("Timezone");
                timezone.appendChild(doc.createTextNode(dev.getTimeZone()));
                device.appendChild(timezone);
                Element description = doc.createElement("Description");
                description.appendChild(doc.createTextNode(dev.getDescription()));
                device.appendChild(description);
                Element remark = doc.createElement("Remark");
                remark.appendChild(doc.createTextNode(dev.getRemark()));
                device.appendChild(remark);
                
                /* Устройство: Канал(ы)*/
                Set<IChannel> idChanels = dev.getChannels();
                for(IChannel chan : idChanels) {
                    Element chanel = doc.createElement("Channel");
                    device.appendChild(chanel);
                    Element chanelname = doc.createElement("Channel_name");
                    chanelname.appendChild(doc.createTextNode(chan.getDriverName()));
                    chanel.appendChild(chanelname);
                    Element chaneltype = doc.createElement("Channel_type");
                    chaneltype.appendChild(doc.createTextNode(String.valueOf(chan.getChannelType())));
                    chanel.appendChild(chaneltype);
                    Element chaneltimer = doc.createElement("Channel_timerfault");
                    chaneltimer.appendChild(doc.createTextNode(String.valueOf(chan.getFaultTimeout())));
                    chanel.appendChild(chaneltimer);
                    Element chaneltimerlink = doc.createElement("Channel_timerlink"); 
                    chaneltimerlink.appendChild(doc.createTextNode(String.valueOf(chan.getFaultLinkTimeout())));
                    chanel.appendChild(chaneltimerlink);
                    Element chaneltimermessage = doc.createElement("Channel_timermessage");
                    chaneltimermessage.appendChild(doc.createTextNode(String.valueOf(chan.getFaultMessagePeriod())));
                    chanel.appendChild(chaneltimermessage);
                    Element commandtimeout = doc.createElement("Channel_commandtimeout");
                    commandtimeout.appendChild(doc.createTextNode(String.valueOf(chan.getCommandTimeout())));
                    chanel.appendChild(commandtimeout);
                    
                    /*Канал: Параметры */
                    List<IParameter> iparam = chan.getParameters();
                    // Parameters is created on the first parameter, so parameterless channels
                    // carry no empty element, matching WriteDevices.
                    Element chanParametr = null;
                    for (IParameter param : iparam) {
                        if(chanParametr == null) {
                            chanParametr = doc.createElement("Parameters");
                            chanel.appendChild(chanParametr);
                        }
                        
                         Element namep = doc.createElement("Name");
                         namep.appendChild(doc.createTextNode(String.valueOf(param.getName())));
                         namep.setAttribute("Type", param.getType());
                         namep.setAttribute("Value", param.getValue());
                         namep.setAttribute("Description", param.getDescription());
                         chanParametr.appendChild(namep);
                    }
                }
                
                /* Телефоны СИМ*/
                List<IPhone> phonesdex = dev.getPhones();
                // Phones is created on the first SIM phone; a device without phones has no Phones
                // element.
                Element phones = null;
                for (IPhone param : phonesdex) {
                    DevicePhone dePhone = (DevicePhone)param;
                    if (phones == null) {
                        phones = doc.createElement("Phones");
                        device.appendChild(phones);
                    }

                    /* Телефоны */
                    Element ph = doc.createElement("Phone");
                    ph.appendChild(doc.createTextNode(dePhone.getPhone()));
                    ph.setAttribute("sim", String.valueOf(dePhone.getSimNumber()));
                    ph.setAttribute("active", String.valueOf(dePhone.isActive()));
                    ph.setAttribute("balance", String.valueOf(dePhone.getBalance()));
                    phones.appendChild(ph);
                }
                    
                    /* Собираем информацию по секциям и зонам*/
                    /* Объект Помещения */
                List<ISection> sections = dev.getSections();
                for (ISection secti : sections) {
                    Section devsect = (Section)secti;
                    Element section = doc.createElement("Section");
                    device.appendChild(section);
                        /*SECTION NUMBER*/

                    try {
                        // Object id -1 leaves out Section_number; otherwise the bound object's
                        // number is written, and a lookup failure is logged.
                        if (devsect.getObjectID() != -1) {
                            Element sectionnum = doc.createElement("Section_number");
                            GuardObject gobj = (GuardObject) GuardFactory.getInstance().getObject(devsect.getObjectID());
                            sectionnum.appendChild(doc.createTextNode(gobj.getNumber()));
                            section.appendChild(sectionnum);
                        }
                    } catch (ObjectNotFoundException ex) {
                        Logger.getLogger(WriteXML.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    Element descript = doc.createElement("Description");
                    descript.appendChild(doc.createTextNode(devsect.getDescription()));
                    section.appendChild(descript);
                    Element groupnum = doc.createElement("Group_number");
                    groupnum.appendChild(doc.createTextNode(String.valueOf(devsect.getIndex())));
                    section.appendChild(groupnum);
                        /*Здесь собираем информацию по зонам, которые прикреплены к оборудованию*/
                    Set<ISensor> zones = devsect.getSensors();
                    for (ISensor sens : zones) {
                        Sensor devsens = (Sensor)sens;
                        // Only sensors whose section index equals this section's index are written
                        // as its zones.
                        if (devsect.getIndex() == devsens.getSectionIndex()) {
                            Element zonn = doc.createElement("Zone");
                            section.appendChild(zonn);
                            Element zonenum = doc.createElement("Zone_number");
                            zonenum.appendChild(doc.createTextNode(String.valueOf(devsens.getIndex())));
                            zonn.appendChild(zonenum);
                            Element zonenam = doc.createElement("Zone_name");
                            zonenam.appendChild(doc.createTextNode(devsens.getDescription()));
                            zonn.appendChild(zonenam);
                            Element zonetype = doc.createElement("Zone_type");
                            zonetype.appendChild(doc.createTextNode(String.valueOf(devsens.getType())));
                            zonn.appendChild(zonetype);
                            Element zonestate = doc.createElement("Zone_state");
                            zonestate.appendChild(doc.createTextNode(String.valueOf(devsens.getState())));
                            zonn.appendChild(zonestate);
                            Element zonedelay = doc.createElement("Zone_delay");
                            zonedelay.appendChild(doc.createTextNode(String.valueOf(devsens.getDelay())));
                            zonn.appendChild(zonedelay);
                            Element zonedelayday = doc.createElement("Zone_delay_day");
                            zonedelayday.appendChild(doc.createTextNode(String.valueOf(devsens.getDayDelay())));
                            zonn.appendChild(zonedelayday);
                            Element zonedelaynight = doc.createElement("Zone_delay_night");
                            zonedelaynight.appendChild(doc.createTextNode(String.valueOf(devsens.getNightDelay())));
                            zonn.appendChild(zonedelaynight);
                        }
                    }
                }
            }
        }  
         /* Уходим в группы охраны */ 
         List<IGuardGroup> listgz = GuardFactory.getInstance().getGroupList();
          
            // The full group list from getGroupList is scanned, not just selected groups. Every
            // call therefore appends all of the watcher's guard groups after the selected entries,
            // even when the id list was null and nothing else was written.
            if (!listgz.isEmpty()) {
                listgz.forEach((group) -> {
               if (group.getWatcherId() == watcher) {
                Element object = doc.createElement("Object");
                parent.appendChild(object); 
                if(group.getWatcherId() == watcher ){  
                    Element gz = doc.createElement("Guardgroup");
                    object.appendChild(gz);
                    // Unlike WriteGroups, Number is skipped here when empty, so the same group can
                    // be exported with or without a Number element depending on the path.
                    if(!group.getNumber().isEmpty()) {
                       Element number = doc.createElement("Number");
                       number.appendChild(doc.createTextNode(group.getNumber()));
                       gz.appendChild(number);
                    }
                    if (!group.getDescription().isEmpty()) {
                        Element description = doc.createElement("Description");
                        description.appendChild(doc.createTextNode(group.getDescription()));
                        gz.appendChild(description);
                    }
                    // -1 means no condition; any other value is written as its decimal text.
                    if (group.getConditionID() != -1) {
                        Element condition = doc.createElement("Condition");
                        condition.appendChild(doc.createTextNode(String.valueOf(group.getConditionID())));
                        gz.appendChild(condition);
                    }
                    Element status = doc.createElement("Status");
                    status.appendChild(doc.createTextNode(String.valueOf(group.getStatus())));
                    gz.appendChild(status);            
                    if (!group.getPassword().isEmpty()){
                        Element password = doc.createElement("Password");
                        password.appendChild(doc.createTextNode(String.valueOf(group.getPassword())));
                        gz.appendChild(password);
                    }            
                    if (!group.getTimeZone().isEmpty()) {
                        Element timezone = doc.createElement("Timezone");
                        timezone.appendChild(doc.createTextNode(group.getTimeZone()));
                        gz.appendChild(timezone);
                    }            
                    // getGeozoneCode is reached through a cast to GuardGroup. A group of another
                    // class in the factory's list would throw ClassCastException out of forEach
                    // and end the export.
                    if(!((GuardGroup)group).getGeozoneCode().isEmpty()) {
                        Element geozone = doc.createElement("Geozone");
                        geozone.appendChild(doc.createTextNode(((GuardGroup)group).getGeozoneCode()));
                        gz.appendChild(geozone);
                    }
                    Element watcherid = doc.createElement("Watcher");
                    watcherid.appendChild(doc.createTextNode(String.valueOf(group.getWatcherId())));
                    gz.appendChild(watcherid);                    
                }
            }
                });
          
            }
        // Returns the same document that was passed in, now holding the selected entries followed
        // by the watcher's guard groups.
        return doc;
    }
}
