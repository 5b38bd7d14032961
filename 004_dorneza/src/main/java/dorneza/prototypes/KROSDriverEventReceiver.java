package dorneza.prototypes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dorneza.translation_command.TranslationCommand;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Reads what the server sends back to the driver.
 */
public class KROSDriverEventReceiver {

    /**
     * Each item is {"eventType": "sms"|"csd", "phoneNumber": ..., "content": base64 of UTF-8};
     * items without a type or number are skipped.
     */
    public static TranslationCommand[] parseAllTranslationCommands(JsonArray jsonArray) {
        List<TranslationCommand> commands = new ArrayList<>();
        for (JsonElement element : jsonArray) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            if (!item.has("eventType") || !item.has("phoneNumber")) {
                continue;
            }
            String content = "";
            if (item.has("content")) {
                content = new String(Base64.getDecoder().decode(item.get("content").getAsString()), StandardCharsets.UTF_8);
            }
            commands.add(new TranslationCommand(item.get("eventType").getAsString(), item.get("phoneNumber").getAsString(), content));
        }
        return commands.toArray(new TranslationCommand[0]);
    }
}
