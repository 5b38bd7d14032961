/*
 * Owns one connection to a modem's service port and runs a thread that polls it every 200 ms. Each
 * non-blank string read goes to answer, which turns it back into bytes and dispatches on the first
 * byte to the command processor, sending any reply on the same connection.
 * setServiceChannelConnection must come before initServiceChannel, since it also creates the
 * processor. initServiceChannel starts the thread only if connect succeeds. Each handled packet
 * stamps lastPacketTime, which isActive checks against a two-minute window.
 */
package dorneza.channel.service_channel;

import dorneza.channel.IChannel;
import dorneza.channel.channel_controller.ChannelController;
import dorneza.channel.connection.IConnection;
import dorneza.channel.connection.exception.ConnectException;
import dorneza.channel.connection.tcp.InTCPConnection;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.toolbox.Log;

public class ServiceChannel extends Thread implements IServiceChannel {
    /**
     * Codes are chars so they match the unsigned first byte in answer's switch, and each is cast
     * to byte when written.
     */
    public static final char REBOOT_ALL_CODE = 0x00;
    public static final char CONTROL_BYTE = 0x50; // P

    public static final char REBOOT_CODE_BYTE = 0x01;
    public static final char TICKET_CODE_BYTE = 0xFE;
    public static final char PING_CODE_BYTE = 0xFF;

    public static final char RESERVE_POWER_RESTORE_MESSAGE_CODE_BYTE = 0x02;
    public static final char EMULATION_MESSAGE_CODE_BYTE = 0x03;
    public static final char ERROR_MESSAGE_CODE_BYTE = 0x04;

    private static final long READ_DATA_PERIOD_MS = 200;

    private IConnection serviceChannelConnection = null;

    private final Map<String,IChannel> channelMap = new ConcurrentHashMap<>();

    private String port = "";

    /**
     * Created in setServiceChannelConnection and null until then.
     */
    Jupiter7520CommandProcessor commandProcessor;

    /**
     * Milliseconds of the last non-blank packet. While it is 0, isActive is false.
     */
    private long lastPacketTime = 0;

    /**
     * Makes rebootServiceChannel refuse to start while a reboot is already under way.
     */
    private boolean rebooting = false;

    @Override
    public void initChannelReboot(int number) {
        try {
            sendCommand(commandProcessor.makeRebootMessage(number));
        } catch (Exception ex){
            Log.log("GSMModemDriver","ServiceChannel").error(ex,ex);
        }
    }

    @Override
    public void initModemReboot() {
        initChannelReboot(0);
    }

    /**
     * Requires an InTCPConnection, and any other connection type throws ClassCastException.
     */
    public void sendCommand(byte[] commandBytes) {
        ((InTCPConnection) serviceChannelConnection).sendBytes(commandBytes);
    }

    private String[] readData() throws Exception {
        return serviceChannelConnection.read();
    }

    public static final boolean ENABLE_SOUT = false;

    private void answer(String data) throws UnsupportedEncodingException {
        try {
            // The blank check uses the trimmed text, but the bytes come from the untrimmed data,
            // so low codes at the start are kept.
            String trim = data.trim();
            if (trim.isEmpty())
                return;

            // ISO-8859-1 maps each char from 0 to 255 to one byte, recovering the raw packet.
            byte[] bytes = data.getBytes("ISO-8859-1");
            // Masking gives a value from 0 to 255. For example, byte -1 becomes 255 and matches
            // PING_CODE_BYTE.
            int firstByte = 0xFF & bytes[0];

            // Any non-blank packet counts as activity, even one with an unknown code.
            lastPacketTime = Calendar.getInstance().getTime().getTime();

            switch (firstByte) {
                case PING_CODE_BYTE: {
                    sendCommand(commandProcessor.processPingRequest(bytes));
                    break;
                }
                case ERROR_MESSAGE_CODE_BYTE: {
                    sendCommand(commandProcessor.processErrorMessage(bytes));
                    break;
                }
                case RESERVE_POWER_RESTORE_MESSAGE_CODE_BYTE: {
                    sendCommand(commandProcessor.processPowerMessage(bytes));
                    break;
                }
                // Tickets acknowledge earlier messages, so no reply is sent.
                case TICKET_CODE_BYTE: {
                    commandProcessor.processTicketMessage(bytes);
                    break;
                }
                default: {
                    Log.log("GSMModemDriver",
                            "ServiceChannel").error("Неизвестный код " + firstByte + "/" + Integer.toHexString(firstByte) +
                            ", Данные: " + Arrays.toString(bytes));
                }
            }
        } catch (Exception ex) {
            Log.log("GSMModemDriver","ServiceChannel").error(ex,ex);
        }
    }

    @Override
    public void run() {
        // Read and dispatch errors are logged and polling continues. Only an interrupt during the
        // sleep ends the loop.
        while (true) {
            String[] readData;
            try {
                readData = readData();
                for (String data : readData) {
                    answer(data);
                }
            } catch (Exception ex) {
                Log.log("GSMModemDriver","ServiceChannel").error(ex, ex);
            }

            try {
                Thread.sleep(READ_DATA_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
        }

    }

    @Override
    public boolean rebootServiceChannel() {
        try {
            // A call made during a reboot returns false at once.
            if(rebooting)
                return false;
            rebooting = true;

            Log.log("GSMModemDriver","ServiceChannel").info("Trying to reboot service channel");
            serviceChannelConnection.disconnect();
            Log.log("GSMModemDriver","ServiceChannel").info("ServiceChannel stopped");
            serviceChannelConnection.connect();
            Log.log("GSMModemDriver","ServiceChannel").info("ServiceChannel rebooted");

            // Waits a second before checking whether the reconnect took hold.
            Thread.sleep(1000);

            boolean connected = serviceChannelConnection.isConnected();
            if (connected){
                Log.log("GSMModemDriver","ServiceChannel").info("ServiceChannel connected");
                rebooting = false;
                return true;
            }
            else{
                Log.log("GSMModemDriver","ServiceChannel").info("ServiceChannel still not connected");
                rebooting = false;
                return false;
            }
        } catch (Exception ex){
            // The flag is cleared on every exit so later reboots are not blocked.
            rebooting = false;
            Log.log("GSMModemDriver","ServiceChannel").error(ex,ex);
            return false;
        }
    }

    @Override
    public boolean stopServiceChannel() {
        try {
            // One try covers every step, so a failure, such as a missing controller entry for this
            // port, skips the rest including the disconnect.
            ChannelController.getInstance().removeServiceChannel(port);
            ChannelController.getInstance().getServiceChannelControllerMap().get(port).stopThis();
            ChannelController.getInstance().getServiceChannelControllerMap().remove(port);
            serviceChannelConnection.disconnect();
        } catch (Exception ex){
            Log.log("GSMModemDriver","ServiceChannel").error(ex,ex);

        }
        // run returns at its next sleep, which throws because the interrupt flag is set.
        this.interrupt();
        return true;
    }

    @Override
    public boolean initServiceChannel() {
        // Returns false without starting the thread if connect fails or throws ConnectException.
        // Thread.start works once, so a second successful call throws IllegalThreadStateException.
        boolean state = false;
        try {
            state = serviceChannelConnection.connect();
            if (state == true) {
                setName("ServiceChannelThread");
                start();
            }

        } catch (ConnectException ex) {
            Log.log("GSMModemDriver","ServiceChannel").error(ex,ex);
        }
        return state;
    }

    @Override
    public void setServiceChannelConnection(IConnection serviceChannelConnection) {
        this.serviceChannelConnection = serviceChannelConnection;
        // Each call replaces the processor.
        commandProcessor = new Jupiter7520CommandProcessor();
    }

    @Override
    public Map<String, IChannel> getChannelMap() {
        return channelMap;
    }

    @Override
    public void addChannel(IChannel channel) {
        // Channels are keyed by channel id, and a second channel with the same id is ignored.
        channelMap.putIfAbsent(channel.getChannelInfo().getChannelId(),channel);
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public boolean isActive() {
        // True when the last packet came less than 120000 ms ago. For example, 90 s ago gives true
        // and 3 min ago gives false.
        return Calendar.getInstance().getTime().getTime() - lastPacketTime < 2*60*1000;
    }

}
