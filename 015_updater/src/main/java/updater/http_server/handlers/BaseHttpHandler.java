/*
 * Base for the status handlers: static helpers build JSON envelopes keyed by "result" (or
 * "result":"error" plus "description"), wrap text in minimal HTML, split query strings and send a
 * reply. Subclasses implement handle and finish by passing their text to writeAnswer. Every reply
 * goes out with status 200, so an error can be signalled only in the body.
 */
package updater.http_server.handlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public abstract class BaseHttpHandler implements HttpHandler
{

    protected static String createErrorResponse(String errorText)
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("result", "error");
        jsonObject.addProperty("description", errorText);
        return jsonObject.toString();
    }
    
    public static String createOKResponse(){  
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("result", "OK");
        return jsonObject.toString();
    }
    
    public static String createResponse(String response){  
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("result", response);
        return jsonObject.toString();
    }
    
    
    /**
     * Each string becomes one array element in order, so {"a","b"} gives {"result":["a","b"]} and
     * an empty array gives {"result":[]}.
     */
    public static String createResponse(String[] responses){  
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        Stream.of(responses)
        .forEach((resp) -> {
            jsonArray.add(new JsonPrimitive(resp));
        });
        jsonObject.add("result", jsonArray);
        return jsonObject.toString();
    }
    
    /**
     * The given object is nested rather than merged, e.g. {"result":{"x":1}}.
     */
    public static String createResponse(JsonObject response){  
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("result", response);
        return jsonObject.toString();
    }
    
    /**
     * The text is rendered as a single paragraph of a full HTML page, which suits replies meant to
     * be read in a browser.
     */
    public static String wrapPlainTextToHtml(String text){
        return j2html.TagCreator.html(
                    j2html.TagCreator.head(),
                    j2html.TagCreator.body(
                        j2html.TagCreator.meta().attr("http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\""), 
                        j2html.TagCreator.p(text)
                    )
                )
                .render();
    }
    
    /**
* returns the url parameters in a map
* @param query
* @return map
*/
    protected static Map<String, String> queryToMap(String query){
        // A null query yields an empty map; "a=1&b" gives {a=1, b=""}, a repeated key keeps its
        // last value, "a=1=2" keeps only "1", and no URL decoding is done.
        Map<String, String> result = new HashMap<>();
        if(query==null) return result;
        for(String param : query.split("&")){
            String pair[] = param.split("=");
            if(pair.length>1){
                result.put(pair[0], pair[1]);
            }else{
                result.put(pair[0], "");
            }
        }
        return result;
    }

    protected static void writeAnswer(HttpExchange httpExchange, String answer)
            throws IOException
    {
        // The length sent is the UTF-8 byte count rather than the character count, so text with
        // multi-byte characters such as Cyrillic gets a correct Content-Length.
        byte[] bytes = answer.getBytes("UTF-8");
        httpExchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = httpExchange.getResponseBody();
        os.write(bytes);
        // Closing the body stream ends the exchange; without it the client would wait for more
        // data.
        os.close();
    }
}
