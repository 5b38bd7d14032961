/*
 * Renders HTML pages over the per-channel command log held by the Terminal singleton. myHandle
 * reads the query string. Without a "channel" key it builds an index page linking to every channel
 * key in the terminal map. With one, it builds that channel's page, showing the terminal's buffer
 * for the name and a bordered table with one row per received command. Pages are built with j2html
 * and returned through writeAnswer from the base handler.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.terminal.Terminal;

import j2html.tags.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import garnolor.received_command.ReceivedCommand;

import static j2html.TagCreator.*;

public class TerminalHandler extends BaseHttpHandler {
    private static final String CHANNEL_KEY = "channel";

    /**
     * Builds one table row with cells in the fixed order timestamp, value, command type name,
     * short info; the type name comes from the enum constant's name().
     */
    private static Tag receivedCommandToTag(ReceivedCommand receivedCommand) {
        String typeName = receivedCommand.getReceivedCommandType().name();
        String value = receivedCommand.getValue();
        String shortInfo = receivedCommand.getShortInfo();

        String timestamp = receivedCommand.getTimestamp();

        return tr(td(timestamp), td(value), td(typeName), td(shortInfo));
    }

    /**
     * Wraps every row from receivedCommandToTag into a single table in list order; an empty list
     * yields a table with no rows.
     */
    private static Tag createDivWithTextEvents(List<ReceivedCommand> events) {
        Tag[] toArray = events.stream()
                .map(TerminalHandler::receivedCommandToTag)
                .toArray(Tag[]::new);
        return table(toArray)
                .attr("border", 1)
                .attr("cellspacing", 2)
                .attr("cellpadding", 5);
    }

    private String getPageToChannel(Map<String, List<ReceivedCommand>> terminalMap, String channelName) {
        // A channel name absent from the map yields an empty list, so the page still renders with
        // the buffer line and an empty table instead of failing.
        List<ReceivedCommand> eventsList = terminalMap.getOrDefault(channelName, new ArrayList<>());

        return document(html(
                head(meta().attr("charset=\"utf-8\"")),
                body(
                        p(a("К списку каналов").withHref("/terminal")),
                        p("буфер:" + Terminal.getInstance().getBuffer(channelName)),
                        createDivWithTextEvents(eventsList)
                )
        ));
    }

    public static Tag getChannelTerminalRef(String channelName) {
        // Builds the link whose channel parameter myHandle later reads under CHANNEL_KEY, so
        // following it opens that channel's page.
        return a(channelName).withHref("/terminal?channel=" + channelName);
    }

    private String getPageToAllChannels(Map<String, List<ReceivedCommand>> terminalMap) {
        Set<String> channelsName = terminalMap.keySet();

        List<Tag> channelsRefTags = new ArrayList<>(channelsName.size());

        // The home link comes first; each channel then contributes its link followed by a line
        // break, in the key set's iteration order.
        Tag mainRef = p(a("На главную").withHref("/"));
        channelsRefTags.add(mainRef);

        for (String channelName : channelsName) {
            Tag channelRefTag = getChannelTerminalRef(channelName);
            channelsRefTags.add(channelRefTag);
            channelsRefTags.add(br());
        }

        return document(html(
                head(meta().attr("charset=\"utf-8\"")),
                body(channelsRefTags.toArray(new Tag[0]))
        ));
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        Map<String, String> params = queryToMap(httpExchange.getRequestURI().getQuery());

        Map<String, List<ReceivedCommand>> terminalMap = Terminal.getInstance().getTerminalMap();

        // Presence of the channel key alone selects the single-channel page; any other query
        // parameters are ignored.
        if (!params.containsKey(CHANNEL_KEY)) {
            writeAnswer(httpExchange, getPageToAllChannels(terminalMap));
            return;
        }

        String channelName = params.get(CHANNEL_KEY);

        writeAnswer(httpExchange, getPageToChannel(terminalMap, channelName));
    }
}
