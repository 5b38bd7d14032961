/*
 * Builds the two tables of the guard-object state report: a main table with one row per object,
 * optionally followed by one row per known section of that object, and a statistics table of
 * counts. createTable sorts the objects held in the parameters, writes the sorted array back into
 * them, then turns every configured field into a cell. Object rows get their cells from
 * getElementValue and section rows from getObjectSectionCell, so both kinds of row follow the
 * header's column order. Sections are looked up by ID in the parameters' section map, and IDs
 * missing from it are skipped. The status predicates at the end drive the statistics counts and
 * the KTS column.
 */
package branora.guard_object_state_report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ISection;

import branora.Table;
import branora.TableCell;
import branora.util.ComparatorUtil;
import branora.util.MosaicObjectComporator;
import branora.util.StringValueGenerator;

public class GuardObjectStateData {

    /**
     * Passed as the third Table argument by both createTable and createUnderTable.
     */
    private static final String EMPTY_TABLE_VALUE = "Охраняемые объекты отсутствуют";
    /**
     * Cell text for the KTS column in object and section rows; every other case there gets an
     * empty string.
     */
    private static final String HAS_KTS_TEXT = "Имеется";

    /**
     * Returns the objects in the chosen order: UIN and State use the external comparators, and
     * ChangeTime puts the latest packet time first. For these three a new array is returned and
     * the input array keeps its order, while any other constant returns the same array unchanged.
     * A null sort type makes the switch throw NullPointerException, and the parameters start with
     * it null, so it must be set before a table is built.
     */
    public static IGuardObject[] sortObjects(IGuardObject[] objects, ObjectStateSortType objectStateSortType) {
        switch (objectStateSortType) {
            case UIN:
                return Arrays.stream(objects).sorted(ComparatorUtil.getUINComparator()).toArray(IGuardObject[]::new);
            case State:
                return Arrays.stream(objects).sorted(new MosaicObjectComporator()).toArray(IGuardObject[]::new);
            case ChangeTime:
                // reversed() flips the ascending order of getLastPacketTime, so an object whose
                // last packet came at 10:05 is placed before one whose last packet came at 09:40.
                return Arrays.stream(objects).sorted(Comparator.comparing(IGuardObject::getLastPacketTime).reversed()).toArray(IGuardObject[]::new);
            default:
                return objects;
        }
    }

    /**
     * Needs the object array and the sort type set in the parameters, because Arrays.stream fails
     * on a null array. With an empty array the header is still built from the fields and the table
     * has no rows.
     */
    public static Table createTable(GuardObjectsStateReportParams guardObjectsStateReportParams) {
        /* Формирование заголовков */
        String[] header = Arrays.stream(guardObjectsStateReportParams.getFields()).map(ObjectField::getHeaderValue).toArray(String[]::new);
        /* Формирование ячеек данных */
        // Данные основной таблицы и заданных значений
        ArrayList<TableCell[]> data = new ArrayList<>();

            // Данные объектов
            IGuardObject[] iGuardObjects = guardObjectsStateReportParams.getiGuardObjects();
            // Выполнение сортировки объектов
            iGuardObjects = sortObjects(iGuardObjects, guardObjectsStateReportParams.getObjectStateSortType());
            // Stores the sorted array back into the parameters, replacing the caller's array
            // reference; createUnderTable later reads this sorted array, though its counts do not
            // depend on order.
            guardObjectsStateReportParams.setiGuardObjects(iGuardObjects);

            // Счетчик порядка объектов
            final int[] number = {1};
            // Заполнение таблицы данных объектов
            Arrays.stream(iGuardObjects)
                    .forEach(guardObject -> {
                        // Заполнение данных объекта
                        data.add(getAllObjectValues(guardObject, guardObjectsStateReportParams, number[0]++));
                        // Добавление данных о разделах, если включено
                        if(guardObjectsStateReportParams.isShowSectionState()) {
                            // Section rows are appended right after their object's row, so each
                            // object's sections stay grouped under it. The counter advances only
                            // once per object, so section rows take no row number: object A with
                            // two known sections followed by object B gives rows A(1), A-section,
                            // A-section, B(2).
                            TableCell[][] objectSectionsCells = getObjectSectionsCells(guardObjectsStateReportParams.getFields(), guardObject, guardObjectsStateReportParams);
                            Arrays.stream(objectSectionsCells)
                                    .forEach(cellArray -> data.add(cellArray));
                        }
                    });
        // toArray with a zero-length array allocates a TableCell[][] of the right size, holding
        // every collected row in insertion order.
        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        // Построение структуры таблицы
        return new Table(header, tableCells, EMPTY_TABLE_VALUE);
    }

    /**
     * Builds the statistics table with seven fixed rows in this order: total, armed, disarmed,
     * long guard, alarm, fault and KTS. With no objects every count is zero. One object can add to
     * several rows: an armed object in alarm with type ID 11 adds one each to the armed, alarm and
     * KTS rows.
     */
    public static Table createUnderTable(GuardObjectsStateReportParams guardObjectsStateReportParams) {
        /* Формирование заголовков */
        String[] header = {"Состояние", "Количество"};
        /* Формирование ячеек данных */
        // Данные основной таблицы и заданных значений
        ArrayList<TableCell[]> data = new ArrayList<>();

        // Данные объектов
        List<IGuardObject> objectList = new ArrayList<>();
        // Reads the array as createTable left it, possibly sorted; a null array makes
        // Collections.addAll throw.
        Collections.addAll(objectList, guardObjectsStateReportParams.getiGuardObjects());
        // Всего объектов
        data.add(new TableCell[]{new TableCell("Всего объектов"),
                new TableCell(String.valueOf(objectList.size()))});
        // Объеты на охране
        long armedCount = objectList.stream().filter(GuardObjectStateData::isArmed).count();
        // Counts Guard and Partial together, so a partly armed object is counted here and not
        // under disarmed, which counts only NotGuard.
        data.add(new TableCell[]{new TableCell("Всего на охране(взят/взят частично)"),
                new TableCell(String.valueOf(armedCount))});
        // Объекты НЕ на охране
        long disarmedCount = objectList.stream().filter(GuardObjectStateData::isDisarmed).count();
        data.add(new TableCell[]{new TableCell("Всего в состоянии снят"),
                new TableCell(String.valueOf(disarmedCount))});
        // Объекты на длительной охране
        long onLongGuard = 0;
        data.add(new TableCell[]{new TableCell("Всего на длительной охране"),
                new TableCell(String.valueOf(onLongGuard))});
        // Объекты на которых тревога
        long onAlarmStatus = objectList.stream().filter(GuardObjectStateData::isOnAlarmState).count();
        data.add(new TableCell[]{new TableCell("Всего в тревоге"),
                new TableCell(String.valueOf(onAlarmStatus))});
        // Объекты в неисправности
        long onFaultStateCount = objectList.stream().filter(GuardObjectStateData::isOnFault).count();
        data.add(new TableCell[]{new TableCell("Всего в аварии(неисправности)"),
                new TableCell(String.valueOf(onFaultStateCount))});
        // Объекты с кнопкой тревожной сигнализации
        long ktsCount = objectList.stream().filter(guardObject -> isKTS(guardObject, guardObjectsStateReportParams.getSectionMap())).count();
        // Uses the same isKTS test as the KTS column, so this count equals the number of object
        // rows whose KTS cell shows HAS_KTS_TEXT.
        data.add(new TableCell[]{new TableCell("Всего объектов, оборудованных КТС"),
                new TableCell(String.valueOf(ktsCount))});

        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        // Построение структуры таблицы
        return new Table(header, tableCells, EMPTY_TABLE_VALUE);
    }

    /**
     * Метод получения всех значений объекта по заданным полям
     */
    private static TableCell[] getAllObjectValues(IGuardObject guardObject, GuardObjectsStateReportParams guardObjectsStateReportParams, int number) {
        // Gives one cell per configured field in field order, matching the header built in
        // createTable; the sequence number appears only in the NN column.
        return Arrays.stream(guardObjectsStateReportParams.getFields())
                .map(it -> getElementValue(it, guardObject, guardObjectsStateReportParams, number))
                .toArray(TableCell[]::new);
    }

    // Создание в таблице строк по количеству разделов заданного объекта
    private static TableCell[][] getObjectSectionsCells(ObjectField[] objectFields,
                                                        IGuardObject guardObject,
                                                        GuardObjectsStateReportParams guardObjectsStateReportParams) {

        // The result has one row per section ID that resolves in the section map, in the iteration
        // order of the object's section set. An object with no sections, or only unknown IDs, adds
        // no rows.
        List<TableCell[]> listOfSectionInfoCells = new ArrayList<>();
        // Проход по известным разделам объекта
        guardObject.getSectionList()
                .stream().map(sectionId -> guardObjectsStateReportParams.getSectionMap().getOrDefault(sectionId, null))
                .filter(section -> section != null)
                .forEach(section -> listOfSectionInfoCells.add(
                        getObjectSectionCells(objectFields, section, guardObject, guardObjectsStateReportParams)));

        return listOfSectionInfoCells.toArray(new TableCell[0][]);
    }

    // Создание ячеек таблицы для записи информации о заданном разделе заданного объекта
    private static TableCell[] getObjectSectionCells(ObjectField[] objectFields,
                                                     ISection section,
                                                     IGuardObject guardObject,
                                                     GuardObjectsStateReportParams guardObjectsStateReportParams) {
        // Iterates the parameters' field array, the same one that built the header, so a section
        // row has exactly as many cells as the header has columns.
        return Arrays.stream(guardObjectsStateReportParams.getFields())
                .map(it -> getObjectSectionCell(it, section, guardObject, guardObjectsStateReportParams))
                .toArray(TableCell[]::new);
    }

    // Создание ячейки таблицы заданного поля для определенного раздела
    private static TableCell getObjectSectionCell(ObjectField field,
                                                  ISection section,
                                                  IGuardObject guardObject,
                                                  GuardObjectsStateReportParams guardObjectsStateReportParams) {
        // Section rows leave the object-level columns blank and put the object's number in
        // OBJECT_ID. They add the section's own name, description, condition text, index label and
        // KTS flag; for example, a section with index 2 shows "Раздел №2" in the SECTION_ID
        // column.
        switch (field) {
            case NN:
                return new TableCell("");
            case OBJECT_ID:
                return new TableCell(guardObject.getNumber());
            case OBJECT_NAME:
                return new TableCell("");
            case CONTRACT_ID:
                return new TableCell("");
            case LAST_CHANGE_TIME:
                return new TableCell("");
            case OBJECT_TYPE:
                return new TableCell("");
            case OBJECT_ADDRESS:
                return new TableCell("");
            case OBJECT_USER_NAME:
                return new TableCell(section.getCustomName());
            case OBJECT_DESCRIPTION:
                return new TableCell(section.getDescription());
            case OBJECT_STATUS:
                return new TableCell(StringValueGenerator.getAllSectionConditions(section));
            case SECTION_ID:
                return new TableCell("Раздел №" + section.getIndex());
            case HAS_KTS:
                String ktsInfo = section.isKts() ? HAS_KTS_TEXT : "";
                return new TableCell(ktsInfo);
            default:
                return new TableCell("");
        }
    }

    /**
     * Метод получения значения определенного поля для объекта
     *
     * @return TableCell - ячейка таблицы; для поля NN содержит порядковый номер number
     */
    private static TableCell getElementValue(ObjectField field, IGuardObject guardObject, GuardObjectsStateReportParams guardObjectsStateReportParams, int number) {
        // Maps a field to the object's value, taking the type and condition lookup maps from the
        // parameters. SECTION_ID gets the generator's empty value, since sections are shown in
        // rows of their own.
        switch (field) {
            case NN:
                return new TableCell(String.valueOf(number));
            case OBJECT_ID:
                return new TableCell(StringValueGenerator.getObjectUIN(guardObject));
            case OBJECT_NAME:
                return new TableCell(StringValueGenerator.getObjectName(guardObject));
            case CONTRACT_ID:
                return new TableCell(guardObject.getnContract());
            case LAST_CHANGE_TIME:
                return new TableCell(StringValueGenerator.getLastChangeTime(guardObject));
            case OBJECT_TYPE:
                return new TableCell(StringValueGenerator.getObjectType(guardObject,
                        guardObjectsStateReportParams.getObjectTypesMap()));
            case OBJECT_ADDRESS:
                return new TableCell(StringValueGenerator.getObjectAddress(guardObject));
            case OBJECT_USER_NAME:
                return new TableCell(guardObject.getCustomName());
            case OBJECT_DESCRIPTION:
                return new TableCell(guardObject.getDescription());
            case OBJECT_STATUS:
                return new TableCell(StringValueGenerator.getAllObjectConditions(guardObject,
                        guardObjectsStateReportParams.getObjectConditionsMap()));
            case SECTION_ID:
                return new TableCell(StringValueGenerator.getEmptyValue());
            case HAS_KTS:
                // Same test as the KTS statistics row, so the column and the count agree.
                if (isKTS(guardObject, guardObjectsStateReportParams.getSectionMap()))
                    return new TableCell(HAS_KTS_TEXT);
                return new TableCell("");

            default:
                return new TableCell("");
        }
    }

    // Проверка наличия у охраняемого объекта устройства КТС
    private static boolean isKTS(IGuardObject guardObject, Map<Long, ISection> sectionMap) {
        // True if the object's type ID alone qualifies or any of its resolvable sections has the
        // KTS flag; the type check runs first and short-circuits. Example: type ID 5 with sections
        // {1, 2}, where only section 2 has isKts true, returns true.
        return isObjectHasKTSType(guardObject) || isObjectHasSensorsWithKTS(guardObject, sectionMap);
    }

    // Проверка типа охраняемого объекта
    private static boolean isObjectHasKTSType(IGuardObject object) {
        long typeID = object.getTypeID();
        // Only type IDs 11 and 12 return true; GuardObjectStateResolver repeats the same check.
        return typeID == 11 || typeID == 12;
    }

    // Проверка наличия в списке разделов раздела с КТС
    private static boolean isObjectHasSensorsWithKTS(IGuardObject guardObject, Map<Long, ISection> sectionMap) {
        Set<Long> sectionIdList = guardObject.getSectionList();

        // Section IDs absent from the map are dropped before the test, and anyMatch stops at the
        // first KTS section; an empty section set gives false.
        return sectionIdList.stream()
                .map(sectionId -> sectionMap.getOrDefault(sectionId, null))
                .filter(section -> section != null)
                .anyMatch(section -> section.isKts());
    }

    public static boolean isObjectOnCondition(IGuardObject object, long conditionId) {
        return object.getConditionID() == conditionId;
    }

    public static boolean isObjectOnConditions(IGuardObject object, List<Long> conditionIdList) {
        return conditionIdList.contains(object.getConditionID());
    }

    // Тревога
    public static boolean isOnAlarmState(IGuardObject object) {
        return object.getAlarmStatus().equals(AlarmStatus.Alarm);
    }

    // Состояние "норма":
    public static boolean isOnNormalState(IGuardObject object) {
        // Treats condition ID 3 as normal, whereas GuardObjectStateResolver decides normal from
        // the alarm and fault statuses.
        return isObjectOnCondition(object, 3);
    }

    // Взят
    public static boolean isArmed(IGuardObject object) {
        GuardStatus guardStatus = object.getGuardStatus();
        // Partial counts as armed, the same rule the statistics table uses.
        return guardStatus.equals(GuardStatus.Guard) || guardStatus.equals(GuardStatus.Partial);
    }

    // Снят
    public static boolean isDisarmed(IGuardObject object) {
        GuardStatus guardStatus = object.getGuardStatus();
        return guardStatus.equals(GuardStatus.NotGuard);
    }

    // Неисправность
    public static boolean isOnFault(IGuardObject object) {
        FaultStatus faultStatus = object.getFaultStatus();
        return faultStatus.equals(FaultStatus.Fault);
    }


}
