/*
 * Builds a guarded-object state report from three in-memory objects and writes it twice, as an
 * HTML page and as an Excel sheet, into one folder. createReport feeds the objects made by
 * guardObject to the report builder. main passes the same report structure to both savers and then
 * prints whether both succeeded.
 */
package tableconverter;

import java.io.File;
import java.util.HashMap;

import branora.guard_object_state_report.GuardObjectStateReport;
import branora.guard_object_state_report.GuardObjectsStateReportParamsBuilder;
import branora.guard_object_state_report.ObjectField;
import branora.guard_object_state_report.ObjectStateSortType;
import branora.structure.ReportStructure;
import smpo.common.enums.AlarmStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.interfaces.IGuardObject;
import smpo.common.primitives.Address;
import smpo.common.prototypes.GuardObjectPrototype;
import tableconverter.saver.ExcelSaver;
import tableconverter.saver.HTMLSaver;
import tableconverter.saver.SaveParams;
import tableconverter.saver.SaveParamsBuilder;

/**
 * Example: the state report of three guarded objects, saved as report.html and report.xls in the
 * folder given as the argument (default: the working directory).
 */
public class ReportExample {

    /**
     * Fills only the fields the report columns below read; the city is fixed, and the saver test
     * expects each address to appear as the city followed by the given street.
     */
    static GuardObjectPrototype guardObject(long id, String number, String name, String street, GuardStatus guardStatus) {
        GuardObjectPrototype object = new GuardObjectPrototype();
        object.setId(id);
        object.setNumber(number);
        object.setName(name);
        Address address = new Address();
        address.setCity("Тверь");
        address.setStreet(street);
        object.setAddress(address);
        object.setGuardStatus(guardStatus);
        return object;
    }

    static ReportStructure createReport() throws Exception {
        GuardObjectPrototype shop = guardObject(1, "101", "Магазин", "ул. Советская", GuardStatus.Guard);
        GuardObjectPrototype office = guardObject(2, "102", "Офис", "пр. Чайковского", GuardStatus.NotGuard);
        GuardObjectPrototype store = guardObject(3, "103", "Склад", "ул. Лесная", GuardStatus.Guard);
        // Only the store gets an alarm status in addition to its guard status, and the saver test
        // expects both in its status cell.
        store.setAlarmStatus(AlarmStatus.Alarm);
        // The objects go in as store, office, shop, that is 103, 102, 101; the UIN sort should put
        // 101 first, which the saver test checks. The type and condition maps are left empty.
        return GuardObjectStateReport.getReportStructure(GuardObjectsStateReportParamsBuilder.aGuardObjectsStateReportParams()
                .withFields(new ObjectField[]{ObjectField.NN, ObjectField.OBJECT_ID, ObjectField.OBJECT_NAME,
                        ObjectField.OBJECT_ADDRESS, ObjectField.OBJECT_STATUS})
                .withObjectTypesMap(new HashMap<>()).withObjectConditionsMap(new HashMap<>())
                .withOfficerName("Иванов И.И.").withObjectStateSortType(ObjectStateSortType.UIN)
                .withGuardObjects(new IGuardObject[]{store, office, shop}).build());
    }

    public static void main(String[] args) throws Exception {
        // Without an argument, the folder from SaveParamsBuilder.localFolder is used.
        String folder = args.length > 0 ? args[0] : SaveParamsBuilder.localFolder();
        ReportStructure report = createReport();
        SaveParams html = new SaveParamsBuilder().setSavingStructure(report).setSaveFolder(folder).setFileName("report.html").build();
        SaveParams xls = new SaveParamsBuilder().setSavingStructure(report).setSaveFolder(folder).setFileName("report.xls").build();
        // The && short-circuits: if the HTML save returns false, the Excel file is not written and
        // saved stays false.
        boolean saved = HTMLSaver.saveReportHtmlPage(html) && ExcelSaver.saveToExcel(xls);
        System.out.println((saved ? "saved " : "NOT saved ") + new File(folder, "report.html") + " and " + new File(folder, "report.xls"));
    }
}
