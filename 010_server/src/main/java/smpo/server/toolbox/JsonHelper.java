/*
 * Converts objects to and from JSON text with Gson, building a new Gson for every parse or create
 * call, so no Gson object is shared between calls. Date and Timestamp values are written in UTC as
 * date, 'T', time with milliseconds and a numeric offset. They are read back from that form, or
 * from a space-separated form without an offset when the first form fails. LocalTime values are
 * written as hours and minutes only. The adapter classes hold the format objects, and
 * constructJsonProcessor wires the ones it registers into the builder.
 */
package smpo.server.toolbox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.Reader;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JsonHelper {

    /**
     * Writes a LocalTime as "HH:mm", which drops seconds and fractions, so 09:05:30 becomes
     * "09:05". Reading accepts any ISO local time, so "09:05" parses back to 09:05.
     */
    private static class GmtLocalTimeTypeAdapter implements JsonSerializer<LocalTime>, JsonDeserializer<LocalTime> {
        TimeZone tz;

        private GmtLocalTimeTypeAdapter(TimeZone tz) {
            this.tz = tz;
        }

        @Override
        public JsonElement serialize(LocalTime src, Type typeOfSrc, JsonSerializationContext context) {
            final String str = src.format(DateTimeFormatter.ofPattern("HH:mm"));
            return new JsonPrimitive(str);
        }

        @Override
        public LocalTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Text that is not an ISO local time makes LocalTime.parse throw
            // DateTimeParseException, which reaches Gson unwrapped.
            return LocalTime.parse(json.getAsString());
        }
    }

    private static class GmtDateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        private DateFormat dateFormat;
        private TimeZone tz;

        private GmtDateTypeAdapter(TimeZone tz) {
            this.tz = tz;
            // The trailing Z in the pattern prints the numeric offset, which is always +0000 here
            // because the zone is set to UTC on the next line.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat.setLenient(true);
        }

        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            // One SimpleDateFormat serves every call on this adapter, and that class is not
            // thread-safe, so each format and parse holds its lock.
            synchronized (dateFormat) {
                String dateFormatAsString = dateFormat.format(date);
                return new JsonPrimitive(dateFormatAsString);
            }
        }

        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                synchronized (dateFormat) {
                    return dateFormat.parse(jsonElement.getAsString());
                }
            } catch (ParseException e) {
                // Fallback for text without the 'T' and offset, such as "... 12:00:00.000", read
                // as UTC. If this also fails, the JsonSyntaxException carries the text and the
                // first parse error.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                dateFormat.setLenient(true);
                try {
                    return dateFormat.parse(jsonElement.getAsString());
                } catch (ParseException fallbackE) {
                    throw new JsonSyntaxException(jsonElement.getAsString(), e);
                }
            }
        }
    }

    /**
     * Works like GmtDateTypeAdapter but returns java.sql.Timestamp. Parsing goes through Date and
     * keeps only millisecond time, and the SSS pattern writes only milliseconds, so any finer
     * nanoseconds are not kept.
     */
    private static class GmtTimestampTypeAdapter implements JsonSerializer<Timestamp>, JsonDeserializer<Timestamp> {
        private DateFormat dateFormat;
        private TimeZone tz;

        private GmtTimestampTypeAdapter(TimeZone tz) {
            this.tz = tz;
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            dateFormat.setLenient(true);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public synchronized JsonElement serialize(Timestamp date, Type type, JsonSerializationContext jsonSerializationContext) {
            synchronized (dateFormat) {
                String dateFormatAsString = dateFormat.format(date);
                return new JsonPrimitive(dateFormatAsString);
            }
        }

        public synchronized Timestamp deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                synchronized (dateFormat) {
                    return new Timestamp(dateFormat.parse(jsonElement.getAsString()).getTime());
                }
            } catch (ParseException e) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                dateFormat.setLenient(true);
                try {
                    return new Timestamp(dateFormat.parse(jsonElement.getAsString()).getTime());
                } catch (ParseException fallbackE) {
                    throw new JsonSyntaxException(jsonElement.getAsString(), e);
                }
            }
        }
    }

    private static class EscapeStringAdapter
            implements JsonSerializer<String>, JsonDeserializer {
        /**
         * Pairs of raw text and escaped text, applied in this order. The backslash comes first so
         * that backslashes added by later pairs are not doubled again; for example, a"b becomes
         * a\"b and not a\\"b.
         */
        private static String[][] escapes = {{"\\", "\\\\"}, {"\"", "\\\""}, {"\n", "\\n"}, {"\r", "\\r"},
                {"\b", "\\b"}, {"\f", "\\f"}, {"\t", "\\t"}};

        @Override
        public JsonElement serialize(String s, Type type,
                                     JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(escapeJS(s));
        }

        @Override
        public String deserialize(JsonElement json, Type typeOfT,
                                  JsonDeserializationContext context) throws JsonParseException {
            return unescapeJS(json.getAsString());
        }

        public static String escapeJS(String string) {
            for (String[] esc : escapes) {
                string = string.replace(esc[0], esc[1]);
            }
            return string;
        }

        public static String unescapeJS(String string) {
            for (String[] esc : escapes) {
                string = string.replace(esc[1], esc[0]);
            }
            return string;
        }
    }

    /**
     * serializeNulls writes null fields as JSON null. Transient, final and static fields are
     * skipped both ways, so final fields are neither written nor filled. Map keys that are objects
     * are written as arrays of key and value pairs.
     */
    private static Gson constructJsonProcessor(TimeZone tz) {

        Gson gson = new GsonBuilder()
                .serializeNulls()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC)
                .enableComplexMapKeySerialization()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .registerTypeAdapter(Date.class, new GmtDateTypeAdapter(tz))
                .registerTypeAdapter(Timestamp.class, new GmtTimestampTypeAdapter(tz))
                .registerTypeAdapter(LocalTime.class, new GmtLocalTimeTypeAdapter(tz))
                .create();
        return gson;
    }

    /**
     * Each overload builds its own Gson from tz through constructJsonProcessor, so changes to the
     * builder affect all parse overloads and createJsonPacket alike.
     */
    public static <T> T parseJsonPacket(TimeZone tz, String source, java.lang.Class<T> type) {
        return constructJsonProcessor(tz).fromJson(source, type);
    }

    public static <T> T parseJsonPacket(TimeZone tz, Reader source, java.lang.Class<T> type) {
        return constructJsonProcessor(tz).fromJson(source, type);
    }

    public static <T> T parseJsonPacket(TimeZone tz, JsonReader source, java.lang.Class<T> type) {
        return constructJsonProcessor(tz).fromJson(source, type);
    }

    public static String createJsonPacket(TimeZone tz, Object object) {
        return constructJsonProcessor(tz).toJson(object);
    }

}
