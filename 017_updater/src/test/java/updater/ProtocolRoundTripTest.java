/*
 * Round-trips protocol messages through their JSON text. Each message from RequestGenerator or
 * AnswerGenerator is turned into a string, converted back with the matching parser's
 * convert_to_JSON, and then checked for its kind and its contents.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ProtocolRoundTripTest {

    @Test
    void v1RequestIsReadBackByRequestParser() {
        // Going through toString and back checks the text form, not only the object in memory.
        JsonObject request = RequestParser.convert_to_JSON(RequestGenerator.download_version_json("1.10.0").toString());

        assertTrue(RequestParser.is_request_file(request));
        // A file request must not also pass as a last-version request.
        assertFalse(RequestParser.is_request_last_version(request));
        assertEquals("1.10.0", RequestParser.parse_request_version_file(request));
        assertEquals(null, RequestParser.parse_app_type(request));

        JsonObject protocol = RequestParser.convert_to_JSON(RequestGenerator.request_protocol_version(3).toString());
        assertTrue(RequestParser.is_request_protocol(protocol));
        assertEquals(3, RequestParser.parse_protocolo_version(protocol));
    }

    @Test
    void answerIsReadBackByAnswerParser() {
        // Zero and 0xff are included so the byte data must come back intact over the whole byte
        // range, not only as printable characters.
        byte[] data = {0, 1, 2, (byte) 0xff, 'z'};
        JsonObject file = AnswerParser.convert_to_JSON(AnswerGenerator.answer_file_json(data).toString());
        assertTrue(AnswerParser.is_answer_file(file));
        assertArrayEquals(data, AnswerParser.get_file_from_answer(file));

        VersionFile[] versions = {new VersionFile("01.02.2024 10:00:00", new Version("1.10.0"))};
        JsonObject dated = AnswerParser.convert_to_JSON(AnswerGenerator.answer_all_versions_with_dates_json(versions).toString());
        assertTrue(AnswerParser.is_answer_request_all_with_date(dated));
        VersionFile[] read = AnswerParser.get_all_version_and_date(dated);
        assertEquals("1.10.0", read[0].get_version().get_version_text());
        assertEquals("01.02.2024 10:00:00", read[0].get_create_time());
    }
}
