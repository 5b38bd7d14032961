/*
 * Applies commands posted by Uarm clients to a guard object's devices. doPost parses the object,
 * command and section from the body and finds the object through an active Uarm broadcast whose
 * address matches the caller. It then either cancels the object's active alarms or sends a no-wait
 * command to each device. Errors are only logged.
 */
package smpo.servlets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.enums.Command;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ISection;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.Log;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Alarm;
import smpo.server.primitives.Device;


public class UarmHandlerServlet extends HttpServlet
{

    private String logName = "tr-Uarm";

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String logContext = req.getRemoteAddr();
        String json = req.getReader().readLine();
        if (json == null) return;
        Log.log(this.logName, logContext).debug("Received command: " + json);
        Command commandToDevice = null;
        String objectIN = "";
        String command = "";
        String parameter = "";
        // Parsing works on plain text: quotes and braces are removed and pairs are split on
        // commas, so values cannot contain commas. Whitespace stays in the text and breaks the
        // prefix match. Example: {"object":"12","command":"1057","section":"3"} becomes
        // object:12,command:1057,section:3, which gives object 12, command 1057 and section 3.
        json = json.replaceAll("[\"{}]", "");
        String[] arr = json.split("[,]");
        for (String data : arr) {
            if (data.startsWith("object")) objectIN = data.substring("object:".length());
            if (data.startsWith("command")) command = data.substring("command:".length());
            if (data.startsWith("section")) parameter = data.substring("section:".length());
        }

        if (objectIN.isEmpty()) return;
        try {
            IGuardObject object = null;
            // Find the object through the first active Uarm broadcast bound to the caller's address
            for (Broadcast br : BroadcastFactory.getInstance().getBroadcasts()) {
                if (br.isActive()) {
                    if ((br.getTransmitter() != null) && "Uarm".equals(br.getTransmitter().getName())) {
                        try {
                            // The address value may list several addresses, and the caller's IP or
                            // host name must appear in it as a whole token. A broadcast whose
                            // watcher lacks the object is skipped, and the first hit ends the
                            // search.
                            if (containsAddress(br.getContextValue("address").toString(), req.getRemoteAddr()) || containsAddress(br.getContextValue("address").toString(), req.getRemoteHost())) {
                                try {
                                    object = GuardFactory.getInstance().getWatcher(br.getWatcherId()).getObject(objectIN);
                                } catch (ObjectNotFoundException e) {
                                    continue;
                                }
                                break;
                            }
                        } catch (ParameterNotFoundException ex) {
                            // A broadcast with no address value is reported on standard error, and
                            // the search goes on.
                            ex.printStackTrace(System.err);
                        }
                    }
                }
            }

            if ((object != null) && (!command.isEmpty())) {
                // Codes map as written: 1057 is Arm, 1064 is GetCondition, 1056 is Disarm and 0 is
                // Cancel. Any other code leaves the command null, and nothing is sent.
                if (command.equals("1057")) commandToDevice = Command.Arm;
                if (command.equals("1064")) commandToDevice = Command.GetCondition;
                if (command.equals("1056")) commandToDevice = Command.Disarm;
                if (command.equals("0")) commandToDevice = Command.Cancel;
                if (commandToDevice != null) {
                    // Cancel acts on the object's active alarms rather than its devices, then
                    // returns. If there are no active alarms, it only logs.
                    if (commandToDevice == Command.Cancel) {
                        List<IAlarm> alarms = Alarm.findActiveByObjectID(object.getId());
                        if (alarms.isEmpty()) {
                            Log.log(this.logName, logContext).debug("No alarms found for command Cancel: " + json);
                            return;
                        }
                        for (IAlarm alarm : alarms) {
                            Log.log(this.logName, logContext).debug("Alarm canceled by command Cancel " + alarm);
                            ((Alarm) alarm).cancel(null);
                        }
                        return;
                    }
                    for (Long deviceId : object.getDeviceList()) {
                        try {
                        long id = deviceId;
                        IDevice dev = GuardFactory.getInstance().getDevice(id);
                        // Arm or Disarm without a section goes to every section of the device by
                        // its index. With a section, that text is sent as the parameter.
                        if ((commandToDevice == Command.Disarm) || (commandToDevice == Command.Arm)) {
                            if (parameter.isEmpty()) {
                                for (ISection s : dev.getSections()) {
                                    Log.log(this.logName, logContext).debug("Sending to device " + dev.getNumber() + " " + commandToDevice + " (" + s.getIndex() + ")");
                                    ((Device) dev).sendCommandNowait(new CommandDescriptor(commandToDevice, Integer.valueOf(s.getIndex())));
                                }
                            } else {
                                Log.log(this.logName, logContext).debug("Sending to device " + dev.getNumber() + " " + commandToDevice + " (" + parameter + ")");
                                ((Device) dev).sendCommandNowait(new CommandDescriptor(commandToDevice, parameter));
                            }
                        } else if (commandToDevice != Command.Cancel) {
                            // The only command reaching this branch is GetCondition, which carries
                            // the section text, or null if none was given.
                            Log.log(this.logName, logContext).debug("Sending to device " + dev.getNumber() + " " + commandToDevice + " (" + parameter + ")");
                            ((Device) dev).sendCommandNowait(new CommandDescriptor(commandToDevice, parameter.isEmpty() ? null : parameter));
                        }
                        } catch (DeviceNotFoundException | CommandDoesNotAcceptedException ex) {
                            // A missing device or a refused command is logged, and the loop moves
                            // on to the next device.
                            Log.log(this.logName, logContext).error(ex, ex);
                        }
                    }
                }
            }
        } catch (WatcherNotFoundException | SQLException | GroupNotFoundException | TableNotFoundException | ConvertNotFoundException | ParameterNotFoundException | ObjectNotFoundException ex) {
            // Lookup and database errors are logged and end the request. The response is never
            // written on this path or any other.
            Log.log(this.logName, logContext).error(ex, ex);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // A GET request is only logged as a warning, and no reply is written.
        Log.log(this.logName, "UarmHandlerServlet").warn("get");
    }

    private static boolean containsAddress(String configured, String address)
    {
        if (configured == null || address == null || address.isEmpty()) return false;
        int from = 0;
        int idx;
        while ((idx = configured.indexOf(address, from)) >= 0) {
            int end = idx + address.length();
            boolean startOk = idx == 0 || !isAddressChar(configured.charAt(idx - 1));
            boolean endOk = end == configured.length() || !isAddressChar(configured.charAt(end));
            if (startOk && endOk) return true;
            from = idx + 1;
        }
        return false;
    }

    private static boolean isAddressChar(char c)
    {
        // Letters, digits, dots and hyphens count as part of an address. Any other character, such
        // as a comma, space or semicolon, separates entries.
        return Character.isLetterOrDigit(c) || c == '.' || c == '-';
    }
}
