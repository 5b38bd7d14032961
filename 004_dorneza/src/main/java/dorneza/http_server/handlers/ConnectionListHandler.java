/*
 * Keeps a process-wide synchronized list of IConnection objects, which other code registers
 * through addConnection and updateConnection. Requests render that list as an HTML table of
 * connected status and last-packet time. The active query key restricts the table to connected
 * entries.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.channel.connection.IConnection;
import dorneza.http_server.handlers.meta_info.HandlerMetaInfo;
import branora.util.DateTimeFormatUtil;

import j2html.tags.ContainerTag;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static j2html.TagCreator.*;

public class ConnectionListHandler extends BaseHttpHandler {
    /**
     * Static and shared by every instance. Iterating it requires holding its lock, as
     * getAllConnectionsInfoLine does.
     */
    public static List<IConnection> connectionList = Collections.synchronizedList(new ArrayList<>());

    private static final String CHANNEL_NAME_KEY = "channel";
    private static final String ACTIVE_KEY = "active";

    public static void addConnection(IConnection connection) {
        connectionList.add(connection);
    }

    /**
     * Removal relies on IConnection.equals. The entry then moves to the end of the list, and one
     * that was not present is simply added.
     */
    public static void updateConnection(IConnection connection) {
        connectionList.remove(connection);
        connectionList.add(connection);
    }

    private ContainerTag getConnectionInfoLine(IConnection connection) {
        boolean connected = connection.isConnected();
        long lastPacketTime = connection.getLastPacketTime();
        // The value is passed to Timestamp, so it is read as epoch milliseconds.
        String timeFirstFormat = DateTimeFormatUtil.timeFirstFormat(new Timestamp(lastPacketTime));
        String connectedText = connected ? "Подключен" : "Отключен";
        return tr(td(connectedText), td(timeFirstFormat));
    }

    private ContainerTag[] getAllConnectionsInfoLine(boolean onlyActive) {
        // Holding the list's monitor keeps adds and removes from other threads out while
        // streaming, which synchronizedList requires for iteration.
        synchronized (connectionList) {
            return getConnectionsInfoLine(connectionList, onlyActive);
        }
    }

    private ContainerTag[] getConnectionsInfoLine(List<IConnection> connectionList, boolean onlyActive) {
        String noConnectionText = onlyActive ? "Активные подкючения отсутствуют" : "Подключения отсутствуют";
        // In active mode the empty message appears whenever no entry is connected, not only when
        // the list is empty.
        boolean noConnections = onlyActive ? !connectionList.stream().anyMatch(IConnection::isConnected) : connectionList.isEmpty();
        if (noConnections) {
            return new ContainerTag[]{
                    p(noConnectionText)
            };
        }
        return connectionList.stream().filter(Objects::nonNull).filter(t -> {
                    if (onlyActive)
                        return t.isConnected();
                    return true;
                }
        ).sorted((o1, o2) -> Boolean.compare(o1.isConnected(), o2.isConnected()))
                .map(conn -> getConnectionInfoLine(conn))
                .toArray(ContainerTag[]::new);
    }

    private String getConnectionsPage(boolean onlyActive) {
        return html(head(), body(meta().attr("http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\""), p(a("На главную").withHref("/"))
                , table(getAllConnectionsInfoLine(onlyActive)))).render();
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        Map<String, String> params = queryToMap(httpExchange.getRequestURI().getQuery());
        boolean hasChannelKey = params.containsKey(CHANNEL_NAME_KEY);
        // Presence alone enables filtering, so ?active, ?active=0 and ?active=yes behave the same.
        boolean hasActiveKey = params.containsKey(ACTIVE_KEY);

        if (!hasChannelKey) {
            //выводим список подключений
            writeAnswer(httpExchange, getConnectionsPage(hasActiveKey));
        } else {
            writeAnswer(httpExchange, getConnectionsPage(hasActiveKey));
        }

    }

    @Override
    public HandlerMetaInfo[] getHandlersParams() {
        // Advertises only the active key on the /all page.
        return new HandlerMetaInfo[]{
                new HandlerMetaInfo(ACTIVE_KEY)
        };
    }
}
