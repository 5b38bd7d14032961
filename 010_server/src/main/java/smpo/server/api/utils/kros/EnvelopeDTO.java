/*
 * Serializes one envelope into JSON for display. The receive time is first shifted into the
 * caller's time zone, then formatted as day.month.two-digit-year with 24-hour time.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import smpo.common.interfaces.IEnvelope;
import smpo.common.toolbox.AtomTime;

public class EnvelopeDTO {

    private final IEnvelope envelope;

    public JsonObject toJson(String timezone) {
        JsonObject result = new JsonObject();

        result.addProperty("envelopeId", envelope.getId());
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared. The
        // formatter works in the JVM default zone, which is why makeTime shifts the time first.
        result.addProperty("receiveTime", new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(makeTime(timezone, envelope.getReceiveTime())));
        result.addProperty("source", envelope.getKey());
        result.addProperty("description", envelope.getFormattedMessage());
        result.addProperty("color", envelope.getColor());
        result.addProperty("bgColor", envelope.getBgColor());

        return result;
    }

    /**
     * TimeZone.getTimeZone falls back to GMT for an unrecognized id, so a bad timezone string
     * yields GMT-based time rather than an error.
     */
    private Timestamp makeTime(String timezone, Timestamp time) {
        return AtomTime.toLocal(TimeZone.getTimeZone(timezone), time);
    }

    public EnvelopeDTO(IEnvelope envelope) {
        this.envelope = envelope;
    }

}
