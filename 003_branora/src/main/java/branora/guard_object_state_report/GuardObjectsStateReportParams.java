/*
 * Carries every input the guard-object state report needs between the caller,
 * GuardObjectStateReport and GuardObjectStateData. Callers fill it through setters and the report
 * code reads it back. GuardObjectStateData.createTable also writes the sorted object array into
 * it, so the object order seen after a table build can differ from the one set. Setters store the
 * given references as they are and getters return them, so later changes to a passed map or array
 * reach the report.
 */
package branora.guard_object_state_report;

import java.util.HashMap;
import java.util.Map;

import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.primitives.Descriptor;

public class GuardObjectsStateReportParams {
    /* Поля для отображения */
    private ObjectField[] fields = ObjectField.values();
    /* Данные  */
    // Охраняемые объекты
    private IGuardObject[] iGuardObjects = null;
    // Типы объекта
    private Map<Long, IObjectType> objectTypesMap = null;
    // Возможные состояния объекта по порядку
    private Map<Long, Descriptor> objectConditionsMap = null;
    // Наименование оператора, сформировавшего отчет
    private String officerName = null;
    // Наименование метода сортировки списка объектов
    private ObjectStateSortType objectStateSortType = null;
    // Коллекция устройств
    private Map<Long, IDevice> devicesMap = new HashMap<>();
    // Коллекция ШС
    private Map<Long, ISensor> sensorMap = new HashMap<>();
    // Коллекция разделов
    private Map<Long, ISection> sectionMap = new HashMap<>();
    // Признак необходимости отображения состояний разделов в таблице
    private boolean showSectionState = false;

    public ObjectField[] getFields() {
        return fields;
    }

    public void setFields(ObjectField[] fields) {
        this.fields = fields;
    }

    public IGuardObject[] getiGuardObjects() {
        return iGuardObjects;
    }

    public void setiGuardObjects(IGuardObject[] iGuardObjects) {
        this.iGuardObjects = iGuardObjects;
    }

    public Map<Long, IObjectType> getObjectTypesMap() {
        return objectTypesMap;
    }

    public void setObjectTypesMap(Map<Long, IObjectType> objectTypesMap) {
        this.objectTypesMap = objectTypesMap;
    }

    public Map<Long, Descriptor> getObjectConditionsMap() {
        return objectConditionsMap;
    }

    public void setObjectConditionsMap(Map<Long, Descriptor> objectConditionsMap) {
        this.objectConditionsMap = objectConditionsMap;
    }

    public String getOfficerName() {
        return officerName;
    }

    public void setOfficerName(String officerName) {
        this.officerName = officerName;
    }

    public ObjectStateSortType getObjectStateSortType() {
        return objectStateSortType;
    }

    public void setObjectStateSortType(ObjectStateSortType objectStateSortType) {
        this.objectStateSortType = objectStateSortType;
    }

    public Map<Long, IDevice> getDevicesMap() {
        return devicesMap;
    }

    public void setDevicesMap(Map<Long, IDevice> devicesMap) {
        this.devicesMap = devicesMap;
    }

    public Map<Long, ISensor> getSensorMap() {
        return sensorMap;
    }

    public void setSensorMap(Map<Long, ISensor> sensorMap) {
        this.sensorMap = sensorMap;
    }

    public Map<Long, ISection> getSectionMap() {
        return sectionMap;
    }

    public void setSectionMap(Map<Long, ISection> sectionMap) {
        this.sectionMap = sectionMap;
    }

    public boolean isShowSectionState() {
        return showSectionState;
    }

    public void setShowSectionState(boolean showSectionState) {
        this.showSectionState = showSectionState;
    }
}
