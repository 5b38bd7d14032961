/*
 * Serves the device configurator under /tuning/<device id>. Both GET and POST start from
 * getDevice, which checks the session user, turns the path into a device and sends any error
 * itself. GET packs the device's id, its configurator status and the enabled flag, the stored
 * configurator values as JSON, and the configuration built for its card into one JSON answer. POST
 * first needs isConfiguratorEnabled to hold. It then parses the body into configuration values and
 * sends the whole text to the device as a raw command. It stores the parsed values only if that
 * command was accepted.
 */
package smpo.servlets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import config_parser.ValueDescription;
import config_parser.json.JSONConverter;
import config_parser.parser.Parser;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.StatusDeviceForConfigurator;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.cards.CardsHelper;
import smpo.server.api.utils.services.ApiHelperServer;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Device;
import smpo.server.primitives.User;
import smpo.server.toolbox.HttpHelper;

/**
 * The device configurator, /tuning/&lt;device id&gt;. GET gives the device's state for the
 * configurator and the configuration read from it; POST takes configuration tokens
 * ("KEYn-value ...") and sends them to the device.
 */
public class ConfiguratorServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A null user is not handled here; getDevice answers for it.
        User user = HttpHelper.getCurrentUser(req, resp);
        Device device = getDevice(user, req, resp);
        if (device == null) {
            return;
        }
        try {
            JsonObject result = new JsonObject();
            result.addProperty("deviceID", device.getId());
            result.addProperty("status", getStatus(device).getNum());
            result.addProperty("enabled", isConfiguratorEnabled(device));
            // The converter's output is parsed again with Gson so the "config" property holds a
            // JSON tree rather than a quoted string.
            result.add("config", JsonParser.parseString(JSONConverter.createFullJSON(device.getConfigForConfigurator().values()).toString()));
            result.add("ini", CardsHelper.makeConfiguration(device));
            HttpHelper.sendJson(resp, result.toString());
        } catch (Exception ex) {
            Log.log("HTTP", "tuning").warn(ex, ex);
            HttpHelper.sendError(resp, ex.toString());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        User user = HttpHelper.getCurrentUser(req, resp);
        Device device = getDevice(user, req, resp);
        if (device == null) {
            return;
        }
        // The same rule the device card uses, so a request for an offline or non-PK4 device is
        // refused before its body is read.
        if (!isConfiguratorEnabled(device)) {
            HttpHelper.sendError(resp, "Конфигурирование прибора недоступно");
            return;
        }
        try {
            // Body lines are joined with spaces, so "KEY1-a" and "KEY2-b" on two lines become the
            // single token string "KEY1-a KEY2-b".
            String text = req.getReader().lines().collect(Collectors.joining(" ")).trim();
            Map<String, ValueDescription> config = Parser.parseConfig(text);
            // An empty body, or one with no token the parser accepts, yields an empty map and is
            // refused here without anything being sent.
            if (config.isEmpty()) {
                HttpHelper.sendError(resp, "Неверный запрос");
                return;
            }
            // The stored configurator values change only when the command was accepted; on a
            // refused send they keep their old values.
            if (device.sendCommandNowait(new CommandDescriptor(Command.Raw, text, user))) {
                device.updateConfigForConfigurator(config);
                HttpHelper.sendJson(resp, "\"OK\"");
            } else {
                HttpHelper.sendError(resp, "Ошибка выполнения команды");
            }
        } catch (Exception ex) {
            Log.log("HTTP", "tuning").warn(ex, ex);
            HttpHelper.sendError(resp, ex.toString());
        }
    }

    /**
     * The device named by the path, if the user may see it; otherwise the error is sent and null
     * returned.
     */
    private static Device getDevice(User user, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Every refusal path sends its own error and returns null, so callers only need to stop on
        // null.
        if (user == null) {
            HttpHelper.sendError(resp, "Пользователь не авторизован");
            return null;
        }
        if (user.isKrosBlocked()) {
            HttpHelper.sendError(resp, "Недостаточно прав доступа. Авторизуйтесь, чтобы продолжить");
            return null;
        }
        try {
            // The path info is "/<id>", and the leading slash is dropped. A missing path gives a
            // NullPointerException, and "/" or "/abc" gives a NumberFormatException, both answered
            // as a bad request.
            long id = Long.parseLong(req.getPathInfo().substring(1));
            IDevice device = GuardFactory.getInstance().getDevice(id);
            // Runs before the cast is returned, so any exception it throws sends its text instead
            // of the device.
            user.applyFilters(device);
            return (Device) device;
        } catch (NumberFormatException | NullPointerException ex) {
            HttpHelper.sendError(resp, "Неверный запрос");
        } catch (Exception ex) {
            HttpHelper.sendError(resp, ex.toString());
        }
        return null;
    }

    /**
     * The rule of the configurator button on the device card: a PK4 device that may be configured
     * now.
     */
    static boolean isConfiguratorEnabled(Device device) {
        try {
            // Only the exception matters here; a device without a PK4 channel is never
            // configurable.
            device.getChannel(ChannelType.PK4);
        } catch (ChannelNotFoundException ex) {
            return false;
        }
        // Runs before the two flags are read. Enabling then needs configuring to be both not
        // blocked and enabled.
        ApiHelperServer.checkForConfiguringBlocked(device);
        return !device.isConfiguringBlocked() && device.isConfiguringEnable();
    }

    /**
     * The checks run in order and the first match wins. For example, an online device with 3
     * unloaded logs and unloaded events reports STATE_LOAD_LOGS. An offline device reports
     * NOT_ONLINE whatever else holds.
     */
    static StatusDeviceForConfigurator getStatus(Device device) {
        if (!device.isOnline()) {
            return StatusDeviceForConfigurator.NOT_ONLINE;
        }
        if (device.getLogsAmount() > 0 && !device.isLogsLoaded()) {
            return StatusDeviceForConfigurator.STATE_LOAD_LOGS;
        }
        if (device.getEventsAmount() > 0 && !device.isEventsLoaded()) {
            return StatusDeviceForConfigurator.STATE_LOAD_EVENTS;
        }
        if (device.isConfiguringStarted() && !device.isConfiguringComplete()) {
            return StatusDeviceForConfigurator.STATE_UNLOAD_CONFIGURATION;
        }
        // With nothing pending, the status only tells whether the configurator may be used now.
        return isConfiguratorEnabled(device) ? StatusDeviceForConfigurator.ONLINE_AUTHORIZED : StatusDeviceForConfigurator.ONLINE_UNAUTHORIZED;
    }
}
