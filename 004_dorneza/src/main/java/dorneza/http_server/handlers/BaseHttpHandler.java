/*
 * Base class for the server's handlers. It supplies JSON and HTML response builders, query-string
 * parsing and a writer that sends UTF-8 text with status 200. handle runs each request off the
 * server's dispatch thread: a worker thread calls the subclass's myHandle and turns any exception
 * into a JSON error body. A second watchdog thread waits getInterruptTimeout milliseconds, answers
 * "request timeout" if the worker is still alive, then interrupts it. getHandlersParams lets
 * subclasses describe their query keys for the /all listing.
 */
package dorneza.http_server.handlers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import dorneza.http_server.handlers.meta_info.HandlerMetaInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import static j2html.TagCreator.*;

public abstract class BaseHttpHandler implements HttpHandler {
    /**
     * Meant to be returned from getInterruptTimeout; handle skips the watchdog for any value of 0
     * or less.
     */
    protected static final long INFINITE_TIMEOUT = 0;

    /**
     * Produces {"result":"error","description":...}, with Gson escaping the message text.
     */
    protected static String createErrorResponse(String errorMessage) {
        JsonObject returnedObject = new JsonObject();
        returnedObject.addProperty("result", "error");
        returnedObject.addProperty("description", errorMessage);
        return returnedObject.toString();
    }

    public static String createOKResponse() {
        JsonObject returnedObject = new JsonObject();
        returnedObject.addProperty("result", "OK");
        return returnedObject.toString();
    }

    /**
     * The argument becomes the value of "result", e.g. {"result":"busy"}.
     */
    public static String createResponse(String fieldName) {
        JsonObject returnedObject = new JsonObject();
        returnedObject.addProperty("result", fieldName);
        return returnedObject.toString();
    }

    /**
     * Nests the given object under "result" without copying its fields out.
     */
    public static String createResponse(JsonObject resultJsonObject) {
        JsonObject returnedObject = new JsonObject();
        returnedObject.add("result", resultJsonObject);
        return returnedObject.toString();
    }

    public static String wrapPlainTextToHtml(String text) {
        // Puts the text in a single paragraph; j2html escapes it when rendering.
        return html(head(), body(meta().attr("http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\""), p(text))).render();
    }

    /**
     * getQuery returns the decoded query, or null when the URI has none, which the overload turns
     * into an empty map.
     */
    protected static Map<String, String> queryToMap(HttpExchange he) {
        String query = he.getRequestURI().getQuery();
        return queryToMap(query);
    }

    /**
     * Возвращает словарь ключ-значение из url параметров запроса.
     * Если параметер не в формате ключ=значение, то считается, что это ключ со значением -пустая строка
     *
     * @param query - строка с параметрами запроса
     * @return - словарь ключ-значение из парматеров запроса
     */
    protected static Map<String, String> queryToMap(String query) {
        Map<String, String> result = new HashMap<>();
        if (query == null) return result;
        for (String param : query.split("&")) {
            // A doubled "==" is swapped for a placeholder before splitting so it survives as a
            // literal '='. For example, "a==b=c" becomes key "a=b" and value "c".
            String replaceSymbol = "\u30b7";
            param = param.replace("==", replaceSymbol);
            // Only the first two pieces are used, so "a=b=c" gives value "b". A bare "flag", or
            // "flag=", gives key "flag" with value "".
            String pair[] = param.split("=");
            String value = "";
            // Reached for a parameter made only of '=' signs: "=".split("=") returns an empty
            // array.
            if (pair.length == 0) {
                continue;
            }
            String key;
            if (pair.length > 1) {
                key = pair[0].replace(replaceSymbol, "=");
                value = pair[1].replace(replaceSymbol, "=");
            } else {
                key = pair[0].replace(replaceSymbol, "=");
            }
            // A repeated key keeps the value from its last occurrence.
            result.put(key, value);
        }
        return result;
    }

    protected static void writeAnswer(HttpExchange httpExchange, String responseText) throws IOException {
        // The declared length is the UTF-8 byte count, not the character count, so Cyrillic text
        // is sized correctly. The status is 200 even for error bodies, and an empty text gives
        // length 0, which this API treats as chunked.
        byte[] response = responseText.getBytes("UTF-8");
        httpExchange.sendResponseHeaders(200, response.length);
        OutputStream os = httpExchange.getResponseBody();
        os.write(response);
        // Closing the body stream completes the exchange.
        os.close();
    }

    /**
     * If writing fails, for example because headers were already sent, the exchange is simply
     * closed.
     */
    private static void writeErrorAnswer(HttpExchange httpExchange, String errorMessage) {
        try {
            writeAnswer(httpExchange, createErrorResponse(errorMessage));
        } catch (IOException e) {
            httpExchange.close();
        }
    }

    /**
     * Watchdog delay in milliseconds (12 s by default); subclasses override it, and 0 or less
     * disables the watchdog.
     */
    protected long getInterruptTimeout() {
        return 12000;
    }

    /**
     * Implementations produce the whole response themselves, normally through writeAnswer.
     */
    public abstract void myHandle(HttpExchange httpExchange) throws IOException;

    /**
     * Метод для дополниетельного описания этого handler
     *
     * @return возвращает тело параметоров для этого хэндлэра
     */
    public HandlerMetaInfo[] getHandlersParams() {
        return new HandlerMetaInfo[0];
    }

    public void handle(HttpExchange he) throws IOException {
        // The worker runs myHandle, so handle returns at once and the dispatch thread is freed.
        Thread thread = new Thread(() -> {
            try {
                myHandle(he);
            } catch (IOException ex) {
                writeErrorAnswer(he, ex.toString());
            } catch (Exception ex) {
                // Catches runtime failures in myHandle as well, reporting them with the same JSON
                // error shape.
                writeErrorAnswer(he, ex.toString());
            }
        });
        thread.setName("handle http request");
        thread.start();
        Thread interruptThread = new Thread(() -> {
            long timeout = getInterruptTimeout();
            if (timeout<=0){
                return;
            }
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException ex) {
                // An interrupt of the watchdog itself ends it without answering or touching the
                // worker.
                return;
            }
            // If the worker has already finished, no second answer is written; interrupting a
            // finished thread has no effect.
            if (thread.isAlive()) {
                writeErrorAnswer(he, "request timeout");
            }
            // The interrupt stops the worker only if myHandle blocks in an interruptible call or
            // checks the flag.
            thread.interrupt();
        });
        interruptThread.setName("interrupt http request thread");
        interruptThread.start();
    }
}
