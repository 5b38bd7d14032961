/*
 * Splits a REST path into segments and reads the body as a JSON object. Answers go through
 * HttpHelper, either an OK packet in the user's time zone or an error text with status 400, 403,
 * 404 or 500.
 */
package smpo.server.api.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.interfaces.IUser;
import smpo.common.toolbox.Toolbox;
import smpo.server.toolbox.HttpHelper;

/**
 * Request parsing and the standard answers of the REST API (/api/v1/*).
 */
public class APIUtils {

    /** "/contracts/12/objects" gives [contracts, 12, objects]; empty parts are skipped. */
    public static List<String> getPartsOfPath(String pathInfo) {
        // A null path or "/" gives an empty list; " 12 " is kept as "12".
        List<String> parts = new ArrayList<>();
        if (pathInfo != null) {
            for (String part : pathInfo.split("/")) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }

    /** The request body read as UTF-8 JSON; a body that is not a JSON object throws. */
    public static JsonObject getAsJsonObject(HttpServletRequest req) throws IOException {
        // Closing the reader also closes the request's input stream.
        try (Reader reader = new InputStreamReader(req.getInputStream(), StandardCharsets.UTF_8)) {
            // Malformed JSON or a non-object body throws an unchecked Gson exception, not
            // IOException.
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public static void sendOK(HttpServletResponse resp, IUser user) {
        // The user must be non-null, since its time zone stamps the packet.
        HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), "OK"));
    }

    public static void sendBadRequest(HttpServletResponse resp) throws IOException {
        HttpHelper.sendError(resp, "Неверный запрос", HttpServletResponse.SC_BAD_REQUEST);
    }

    public static void sendNotAllowed(HttpServletResponse resp, String text) throws IOException {
        HttpHelper.sendError(resp, text, HttpServletResponse.SC_FORBIDDEN);
    }

    public static void sendNotFound(HttpServletResponse resp, Exception ex) throws IOException {
        // toString puts the exception's class name before its message.
        HttpHelper.sendError(resp, ex.toString(), HttpServletResponse.SC_NOT_FOUND);
    }

    public static void sendServerError(HttpServletResponse resp) throws IOException {
        HttpHelper.sendError(resp, "Внутренняя ошибка сервера", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
}
