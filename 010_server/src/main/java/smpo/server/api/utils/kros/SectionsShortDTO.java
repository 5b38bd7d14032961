/*
 * Builds a compact JSON entry for a section in a selection list: section id, device id, a title
 * from the section index and a caller-supplied checked flag.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import smpo.common.interfaces.ISection;

public class SectionsShortDTO {

    private final ISection section;


    /**
     * checked is boxed; Gson writes a null Boolean as JSON null.
     */
    public JsonObject toJson(Boolean checked) {
        var result = new JsonObject();
        result.addProperty("sectionId", section.getId());
        result.addProperty("deviceId", section.getDeviceID());

        String objectNumber = "";

        var title = "Раздел № " + section.getIndex();
        if (!objectNumber.isEmpty())
            title += ", Объект " + objectNumber;
        result.addProperty("title", title);

        result.addProperty("checked", checked);
        return result;
    }


    public SectionsShortDTO(ISection section) {
        this.section = section;
    }
}
