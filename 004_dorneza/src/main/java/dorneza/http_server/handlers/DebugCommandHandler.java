/*
 * Renders an HTML index of the server's registered contexts, with one link per path. For handlers
 * derived from BaseHttpHandler it adds a bullet list of query keys and help text taken from
 * getHandlersParams. It keeps the list it was given rather than a copy, so contexts added after
 * construction also appear.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import j2html.tags.ContainerTag;
import j2html.tags.Tag;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import static j2html.TagCreator.*;

public class DebugCommandHandler extends BaseHttpHandler {
    List<HttpContext> allContext;

    public DebugCommandHandler(List<HttpContext> allContext) {
        this.allContext = allContext;
    }

    /**
     * Handlers that do not extend BaseHttpHandler get only the link, with no parameter list.
     */
    private Tag getHttpContextTag(HttpContext httpContext) {
        HttpHandler handler = httpContext.getHandler();
        ContainerTag div = div();
        ContainerTag ref = a(httpContext.getPath()).withHref(httpContext.getPath());
        div.with(ref);
        if (handler instanceof BaseHttpHandler) {
            BaseHttpHandler baseHttpHandler = (BaseHttpHandler) handler;

            ContainerTag list = ul();
            Stream.of(baseHttpHandler.getHandlersParams())
                    .forEach(t -> {
                        // The key and the help text are separated by a tab.
                        String value = t.getParamKey() + "\t" + t.getHelp();
                        list.with(li(value));
                    });
            div.with(list);
        }
        return div;
    }

    /**
     * Entries appear in the list's order, which is the registration order.
     */
    private Tag[] convertListToTagArray(List<HttpContext> list) {
        return list.stream().map(this::getHttpContextTag).toArray(Tag[]::new);
    }

    private String creatPageLinksList() {
        // document() prepends the HTML doctype to the rendered page.
        return document(
                html(head(meta().attr("charset=\"utf-8\"")),
                        body(div(
                                convertListToTagArray(allContext)
                        ))));
    }


    @Override
    public void myHandle(HttpExchange he) throws IOException {
        writeAnswer(he, creatPageLinksList());
    }
}
