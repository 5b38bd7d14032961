/*
 * Moves object images between the model and JSON, carrying the binary data as Base64 text. The
 * no-argument constructor starts from a new ObjectImage for creation, while the other constructor
 * wraps an existing image for updates. fromJson and fromImage both change and return that same
 * wrapped instance.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.util.Base64;

import smpo.common.interfaces.IObjectImage;
import smpo.server.primitives.ObjectImage;

public class ImageDTO {

    private final IObjectImage image;

    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        result.addProperty("id", image.getId());
        result.addProperty("img", Base64.getEncoder().encodeToString(image.getData()));
        result.addProperty("title", image.getName());
        result.addProperty("description", image.getDescription());
        return result;
    }

    public IObjectImage fromJson(JsonObject json) {
        if (json.has("id")) {
            // The id is applied only when it is all digits, so an empty or non-numeric id leaves
            // the current one in place.
            if (json.get("id").getAsString().matches("\\d+")) {
                this.image.setId(json.get("id").getAsLong());
            }
        }

        if (json.has("img")) {
            // An empty img string keeps the existing data, so a client can update the title or
            // description without resending the image. A string that is not valid Base64 makes
            // decode throw IllegalArgumentException.
            if (!json.get("img").getAsString().isEmpty()) {
                this.image.setData(Base64.getDecoder().decode(json.get("img").getAsString()));
            }
        }
        if (json.has("title")) {
            if (!json.get("title").getAsString().equals(this.image.getName())) {
                this.image.setName(json.get("title").getAsString());
            }
        }
        if (json.has("description")) {
            if (!json.get("description").getAsString().equals(this.image.getDescription())) {
                this.image.setDescription(json.get("description").getAsString());
            }
        }
        return this.image;
    }

    /**
     * Unlike fromJson, this copies the data unconditionally, while name and description are set
     * only when they differ.
     */
    public IObjectImage fromImage(IObjectImage image){
        if (!this.image.getName().equals(image.getName()))
            this.image.setName(image.getName());
        if (!this.image.getDescription().equals(image.getDescription()))
            this.image.setDescription(image.getDescription());
        this.image.setData(image.getData());
        return this.image;
    }

    public ImageDTO() {
        this.image = new ObjectImage();
    }

    public ImageDTO(IObjectImage image) {
        this.image = image;
    }

}
