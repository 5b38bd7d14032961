/*
 * Accepts a channel name and a command text as query parameters, builds a send command for that
 * channel and adds it to the shared command queue. It then answers with an HTML page that reports
 * the outcome and links to the channel's terminal. A missing parameter is answered with a short
 * HTML message, and nothing is queued.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.http_server.handlers.meta_info.HandlerMetaInfo;
import dorneza.send_command.CommandQueue;
import dorneza.send_command.SendCommand;
import dorneza.send_command.SendCommandBuilder;

import j2html.tags.ContainerTag;

import java.io.IOException;
import java.util.Map;

import static j2html.TagCreator.*;

public class SendCommandHandler extends BaseHttpHandler {
    private static final String CHANNEL_NAME_KEY = "channel"; //имя канала, куда направлять команду
    private static final String COMMAND_KEY = "command"; //текс команды для отправки

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        Map<String, String> params = queryToMap(httpExchange.getRequestURI().getQuery());
        // The channel is checked before the command, so a request missing both gets only the
        // channel message.
        if (!params.containsKey(CHANNEL_NAME_KEY)) {
            writeAnswer(httpExchange, wrapPlainTextToHtml("Не задан канал"));
            return;
        }
        if (!params.containsKey(COMMAND_KEY)) {
            writeAnswer(httpExchange, wrapPlainTextToHtml("Не определена команда"));
            return;
        }
        String channelName = params.get(CHANNEL_NAME_KEY);
        String command = params.get(COMMAND_KEY);
        String result;
        // The result text embeds the command and channel exactly as they came from the query.
        if (sendCommand(channelName, command))
            result = "Успешно отправлена команда " + command + " в канал " + channelName;
        else
            result = "Ошибка отправки команды " + command + " в канал " + channelName;
        // The head declares utf-8 so the Cyrillic text in the page renders correctly.
        String htmlAnswer = document(html(head(meta().attr("charset=\"utf-8\"")),
                body(createSendCommandResultWithTerminalRef(result, channelName))));
        writeAnswer(httpExchange, htmlAnswer);
    }

    /**
     * Places the result paragraph first, then the terminal link that TerminalHandler builds for
     * the same channel.
     */
    private ContainerTag createSendCommandResultWithTerminalRef(String result, String channelName) {
        return div(
                p(result)
                , p("Открыть терминал:")
                , TerminalHandler.getChannelTerminalRef(channelName)
        );
    }

    /**
     * отправить команду в канал
     *
     * @param channelName  имя канала
     * @param commandValue текст команды для отправки
     * @return результат создания команды - она успешно создана и отправлена
     */
    private boolean sendCommand(String channelName, String commandValue) {
        //todo возможна проверится на возможность создать команду и доступность канала
        SendCommand sendCommand = new SendCommandBuilder().setChannel(channelName).setCommandValue(commandValue).createCommand();
        // Returns true as soon as add returns, without waiting for the command to reach the
        // channel; an exception from the builder or the queue propagates out of myHandle instead.
        CommandQueue.getInstance().add(sendCommand);
        return true;
    }

    @Override
    public HandlerMetaInfo[] getHandlersParams() {
        // Declares the two query keys this handler reads.
        return new HandlerMetaInfo[]{new HandlerMetaInfo(COMMAND_KEY), new HandlerMetaInfo(CHANNEL_NAME_KEY)};
    }
}
