/*
 * Serves an HTML page of links to the diagnostic endpoints. On each request a path-to-label map is
 * rebuilt in insertion order, each entry becomes an anchor wrapped in a paragraph, and all of them
 * sit in one div. Because the map is a LinkedHashMap, links appear in the order they are put.
 */
package updater.http_server.handlers;

import static j2html.TagCreator.a;
import static j2html.TagCreator.body;
import static j2html.TagCreator.div;
import static j2html.TagCreator.document;
import static j2html.TagCreator.head;
import static j2html.TagCreator.html;
import static j2html.TagCreator.meta;
import static j2html.TagCreator.p;

import com.sun.net.httpserver.HttpExchange;

import j2html.tags.Tag;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainPageEventHandler extends BaseHttpHandler{
    /**
     * These paths repeat the contexts the server registers; changing one side without the other
     * leaves a dead link.
     */
    public static final String DIST_VERSIONS_KEY = "/dist_versions";
    public static final String OWN_VERSION_KEY = "/own_version";
    public static final String PID_KEY = "/pid";
    public static final String MEMORY_INFO_KEY = "/memory_info";
    public static final String THREAD_INFO_KEY = "/thread_info";

    private static Map<String, String> getAllMainReferencesMap(){
        Map<String, String> allReferencesMap = new LinkedHashMap<>();
        allReferencesMap.put(DIST_VERSIONS_KEY, "Список доступных версий АРМ");
        allReferencesMap.put(OWN_VERSION_KEY, "Версия сервера обновления");
        allReferencesMap.put(PID_KEY, "Идентификатор процесса");
        allReferencesMap.put(MEMORY_INFO_KEY, "Использование памяти");
        allReferencesMap.put(THREAD_INFO_KEY, "Потоки");
        return allReferencesMap;
    }
    
    /**
     * An entry ("/pid", label) becomes <p><a href="/pid">label</a></p>, so each link sits on its
     * own line.
     */
    private static Tag[] convertMapToTagArray(Map<String, String> referencesMap){
        return referencesMap.entrySet().stream()
                .map(entry -> a(entry.getValue())
                .withHref(entry.getKey()))
                .map(anchor ->  p (anchor))
                .toArray(Tag[]::new);
    }
    
    private String createMainPageLinksList() {
        Map<String, String> allReferencesMap = getAllMainReferencesMap();
        // document() renders the tree with a doctype prepended and returns it as a string.
        return document(
                html(
                    head(
                        meta().attr("charset=\"utf-8\"")
                    ),
                    body(
                        div(
                                convertMapToTagArray(allReferencesMap)
                        )
                    )
                )
        );
    }
    
    
    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        // This runs for any path the server has no more specific context for, so unknown URLs also
        // get the links page.
        writeAnswer(httpExchange, createMainPageLinksList());
    }

}
