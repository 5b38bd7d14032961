/*
 * Moves object plans between the model and JSON, carrying binary data as Base64, the same way as
 * the image mapping. The no-argument constructor starts a new ObjectPlan for creation, while the
 * other wraps an existing plan. fromJson and fromPlan both change and return that instance.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.util.Base64;

import smpo.common.interfaces.IObjectPlan;
import smpo.server.primitives.ObjectPlan;

public class PlanDTO {

    private final IObjectPlan plan;

    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        result.addProperty("id", plan.getId());
        result.addProperty("img", Base64.getEncoder().encodeToString(plan.getData()));
        result.addProperty("title", plan.getName());
        result.addProperty("description", plan.getDescription());
        return result;
    }

    /**
     * Unlike the image mapping, no id is read from the JSON, so the wrapped plan keeps its own id.
     * An empty img keeps the existing data.
     */
    public IObjectPlan fromJson(JsonObject json) {
        if (json.has("img")) {
            if (!json.get("img").getAsString().isEmpty()) {
                this.plan.setData(Base64.getDecoder().decode(json.get("img").getAsString()));
            }
        }
        if (json.has("title")) {
            if (!json.get("title").getAsString().equals(this.plan.getName())) {
                this.plan.setName(json.get("title").getAsString());
            }
        }
        if (json.has("description")) {
            if (!json.get("description").getAsString().equals(this.plan.getDescription())) {
                this.plan.setDescription(json.get("description").getAsString());
            }
        }
        return this.plan;
    }

    /**
     * Data is always overwritten from the source, while name and description are set only when
     * they differ.
     */
    public IObjectPlan fromPlan(IObjectPlan plan) {
        if (!this.plan.getName().equals(plan.getName()))
            this.plan.setName(plan.getName());
        if (!this.plan.getDescription().equals(plan.getDescription()))
            this.plan.setDescription(plan.getDescription());
        this.plan.setData(plan.getData());
        return this.plan;
    }

    public PlanDTO() {
        this.plan = new ObjectPlan();
    }

    public PlanDTO(IObjectPlan plan) {
        this.plan = plan;
    }

}
