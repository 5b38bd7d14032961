/*
 * Serves channel state read from an IChannelController. Without the channel query key it renders
 * an HTML page with a link back to the main page and one table row per channel. Each row holds a
 * colored SVG circle, the channel name, the state description and the comment. With channel=NAME
 * it answers plain text "NAME:description", or a not-found message when the name is absent. Colors
 * come from a fixed mapping of ChannelStateType to hex RGB, and a null state type is shown as New.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.channel.channel_controller.IChannelController;
import dorneza.channel.channel_controller.exception.ChannelNotFoundException;
import dorneza.channel.channel_state.ChannelState;
import dorneza.channel.channel_state.ChannelStateType;
import dorneza.http_server.handlers.meta_info.HandlerMetaInfo;

import j2html.tags.ContainerTag;

import java.io.IOException;
import java.util.Map;

import static j2html.TagCreator.*;

public class ChannelsStateHandler extends BaseHttpHandler {
    /**
     * Query key read by myHandle and advertised through getHandlersParams.
     */
    private static final String CHANNEL_NAME_KEY = "channel";
    IChannelController channelController;

    /**
     * Returns six hex digits without '#', which createSVG prepends. The default branch covers any
     * other enum constant and gives grey.
     */
    private static String getChannelStateTypeColor(ChannelStateType channelStateType) {
        switch (channelStateType) {
            case Fault:
                return "cc0000";
            case Working:
                return "4CAF50";
            case New:
                return "FFFFFF";
            case Initalizing:
                return "dfff80";
            case Warning:
                return "ff944d";
            case Stop:
                return "000000";
            default:
                return "c0c0c0";
        }
    }

    public ChannelsStateHandler(IChannelController channelController) {
        this.channelController = channelController;
    }

    private String getChannelsPage() {
        return html(head(), body(meta().attr("http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\""), p(a("На главную").withHref("/"))
                , table(getAllChannelsInfoLine()))).render();
    }

    private ContainerTag[] getAllChannelsInfoLine() {
        Map<String, ChannelState> channelStateMap = channelController.getChannelStateMap();
        // An empty map yields a single "no channels" paragraph inside the table instead of an
        // empty table.
        if (channelStateMap.isEmpty()) {
            return new ContainerTag[]{p("Каналы отсутствуют")};
        }
        // Row order follows the iteration order of the map returned by the controller.
        return channelStateMap.entrySet().stream().map(t -> getChannelInfoLine(t.getKey(), t.getValue()))
                .toArray(ContainerTag[]::new);
    }

    /**
     * If getChannelState throws ChannelNotFoundException, the same not-found text that myHandle
     * uses is returned.
     */
    private String getChannelStateInfo(String channelName) {
        try {
            ChannelState channelState = channelController.getChannelState(channelName);
            return channelName + ":" + channelState.getChannelStateType().getDescription();
        } catch (ChannelNotFoundException ex) {
            return "Канал не найден";
        }
    }

    private ContainerTag getChannelInfoLine(String channelName, ChannelState channelState) {
        ChannelStateType channelStateType = channelState.getChannelStateType();
        // A null type is treated as New so the description and color are always defined.
        if (channelStateType == null) channelStateType = ChannelStateType.New;

        return tr(td(div(getSVGCircle(channelStateType)).attr("align=\"center\"")),
                td(channelName).attr("align=\"center\""),
                td(channelStateType.getDescription()).attr("align=\"center\""),
                td(channelState.getComment()).attr("align=\"center\""));
    }

    private static ContainerTag getSVGCircle(ChannelStateType channelStateType) {
        if (channelStateType == null) channelStateType = ChannelStateType.New;
        String color = getChannelStateTypeColor(channelStateType);
        return createSVG(color);
    }

    private static ContainerTag createSVG(String color) {
        // With radius 12 the padding is 3, so the SVG is 30x30 and the circle is centered at
        // (15,15), leaving 3 px around it for the 1 px stroke.
        int radius = 12;
        int padding = radius / 4;
        return tag("svg")
                .attr("xmlns=\"http://www.w3.org/2000/svg\"")
                .attr("version=\"1.1\"")
                .attr("width=" + (radius + padding) * 2)
                .attr("height=" + (radius + padding) * 2)
                .with(
                        tag("circle")
                                .attr("cx=" + (radius + padding))
                                .attr("cy=" + (radius + padding))
                                .attr("r=" + radius)
                                .attr("stroke=\"#333\"")
                                .attr("stroke-width=\"1\"")
                                .attr("fill=#" + color)
                );
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        Map<String, String> params = queryToMap(httpExchange.getRequestURI().getQuery());
        // Only the key's presence is checked; "?channel" with no value looks up the name "".
        if (!params.containsKey(CHANNEL_NAME_KEY)) {
            //выводим состояние всех каналов
            writeAnswer(httpExchange, getChannelsPage());
        } else {
            String channelName = params.get(CHANNEL_NAME_KEY);
            Map<String, ChannelState> channelStateMap = channelController.getChannelStateMap();
            //если канал существует в списке текущих каналов
            if (channelStateMap.containsKey(channelName)) {
                // Plain text rather than HTML, built by getChannelStateInfo.
                writeAnswer(httpExchange, getChannelStateInfo(channelName));
            } else {
                writeAnswer(httpExchange, "Канал не найден");
            }
        }

    }

    @Override
    public HandlerMetaInfo[] getHandlersParams() {
        // Lists the channel key for the /all page.
        return new HandlerMetaInfo[]{new HandlerMetaInfo(CHANNEL_NAME_KEY)};
    }
}
