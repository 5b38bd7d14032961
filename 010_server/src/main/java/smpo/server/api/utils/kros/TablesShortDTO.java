/*
 * Reduces an event table to a short JSON form holding its id as tableId and its name as title.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import smpo.common.interfaces.IEventTable;

public class TablesShortDTO {

    private final IEventTable table;

    public JsonObject toJson() {
        JsonObject result = new JsonObject();

        result.addProperty("tableId", table.getId());
        result.addProperty("title", table.getName());

        return result;
    }

    public TablesShortDTO(IEventTable table) {
        this.table = table;
    }
}
