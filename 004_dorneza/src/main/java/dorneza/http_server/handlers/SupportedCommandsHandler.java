package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import garnolor.controllers.supported_commands.SupportedCommands;

/**
 * выдает информацию по поддерживаемым каналами командам
 */
public class SupportedCommandsHandler extends BaseHttpHandler {
    private static final Map<String, SupportedCommands> supportedCommandsMap = new ConcurrentHashMap<>(); //данные по поддерживаемым командам для всех каналов

    /**
     * обновить данные по поддерживаемым командам
     *
     * @param channelName       имя канала
     * @param supportedCommands данные по поддерживаемым модемом командам
     */
    public static void updateSupportedCommands(String channelName, SupportedCommands supportedCommands) {
        if (supportedCommandsMap.containsKey(channelName))
            supportedCommandsMap.replace(channelName, supportedCommands);
        else
            supportedCommandsMap.put(channelName, supportedCommands);
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        String collect = supportedCommandsMap.entrySet().stream().map(entry -> entry.getKey() + "\n" + entry.getValue().getCommandsInfo()).collect(Collectors.joining("\n"));
        writeAnswer(httpExchange, collect);
    }
}
