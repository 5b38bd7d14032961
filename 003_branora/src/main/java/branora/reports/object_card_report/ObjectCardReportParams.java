/*
 * Carries everything the object card report needs: the guard object, lookup maps for devices,
 * categories and object types, the contract, the images, the plan and which fields to show. The
 * guard object starts as null and must be set before building the report. The maps start empty, so
 * lookups simply find nothing, and the fields start as every ObjectCardField in declaration order.
 * Setters store the given references as they are, without copying.
 */
package branora.reports.object_card_report;

import java.util.HashMap;
import java.util.Map;

import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IObjectType;
import smpo.common.prototypes.CategoryPrototype;
import smpo.common.prototypes.GuardObjectPrototype;

public class ObjectCardReportParams {

    /**
     * Read by nearly every field value and by the report title, so leaving it null breaks report
     * creation.
     */
    private GuardObjectPrototype guardObject = null;
    private Map<Long, IDevice> deviceMap = new HashMap<>();
    private Map<Long, CategoryPrototype> categoriesMap = new HashMap<>();
    private Map<Long, IObjectType> objectsTypeMap = new HashMap<>();
    /**
     * Defines both which rows appear and their order.
     */
    private ObjectCardField[] selectedFields = ObjectCardField.values();
    /**
     * When null, the contract row falls back to the guard object's own contract number.
     */
    private IContract contract = null;
    private Map<Integer, ObjectImageInfo> objectImageMap = new HashMap<>();
    /**
     * Null means the report has no plan section.
     */
    private ObjectPlanInfo objectPlanInfo = null;

    public GuardObjectPrototype getGuardObject() {
        return guardObject;
    }


    public void setGuardObject(GuardObjectPrototype guardObject) {
        this.guardObject = guardObject;
    }

    public Map<Long, IDevice> getDeviceMap() {
        return deviceMap;
    }


    public void setDeviceMap(Map<Long, IDevice> deviceMap) {
        this.deviceMap = deviceMap;
    }

    public Map<Long, CategoryPrototype> getCategoriesMap() {
        return categoriesMap;
    }

    public void setCategoriesMap(Map<Long, CategoryPrototype> categoriesMap) {
        this.categoriesMap = categoriesMap;
    }


    public ObjectCardField[] getSelectedFields() {
        return selectedFields;
    }


    public void setSelectedFields(ObjectCardField[] selectedFields) {
        this.selectedFields = selectedFields;
    }

    public Map<Long, IObjectType> getObjectsTypeMap() {
        return objectsTypeMap;
    }

    public void setObjectsTypeMap(Map<Long, IObjectType> objectsTypeMap) {
        this.objectsTypeMap = objectsTypeMap;
    }

    public IContract getContract() {
        return contract;
    }

    public void setContract(IContract contract) {
        this.contract = contract;
    }

    public Map<Integer, ObjectImageInfo> getObjectImageMap() {
        return objectImageMap;
    }

    public void setObjectImageMap(Map<Integer, ObjectImageInfo> objectImageMap) {
        this.objectImageMap = objectImageMap;
    }

    public ObjectPlanInfo getObjectPlanInfo() {
        return objectPlanInfo;
    }

    public void setObjectPlanInfo(ObjectPlanInfo objectPlanInfo) {
        this.objectPlanInfo = objectPlanInfo;
    }

}
