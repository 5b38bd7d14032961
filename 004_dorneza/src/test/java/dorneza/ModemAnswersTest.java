/*
 * The tests check, without starting the driver, which follow-up commands the event handler sends
 * for given modem answers, and how the outgoing and incoming TCP connections split what a socket
 * delivers. Each connection test plays the other end itself with a loopback socket.
 */
package dorneza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorneza.channel.ChannelType;
import dorneza.channel.connection.tcp.InTCPConnection;
import dorneza.channel.connection.tcp.OutTCPConnection;
import dorneza.configuration.ChannelInfo;
import dorneza.event_handlers.DeltaModemEventHandler;
import dorneza.event_handlers.ProcessResult;
import dorneza.event_handlers.SendingEventsQueueController;
import dorneza.prototypes.ConsoleEventSender;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ModemAnswersTest {

    private static List<String> commandsAfter(String... lines) throws Exception {
        // A fresh handler with a console sender is built per call. Commands from each line are
        // collected in line order.
        DeltaModemEventHandler handler = new DeltaModemEventHandler(new ConsoleEventSender());
        List<String> commands = new ArrayList<>();
        for (String line : lines) {
            ProcessResult result = handler.processCommand(line, "79001112233");
            commands.addAll(result.getSendingCommandList());
        }
        return commands;
    }

    @Test
    void modemSettingsAndFullStorageAreCorrected() throws Exception {
        // +CRC: 0 makes the handler turn extended ring reports on, while +CRC: 1 needs nothing.
        assertEquals(List.of("AT+CRC=1"), commandsAfter("+CRC: 0"));
        assertEquals(List.of(), commandsAfter("+CRC: 1"));
        // Text mode (+CMGF: 1) is switched back to PDU mode and then queried again.
        assertEquals(List.of("AT+CMGF=0", "AT+CMGF?"), commandsAfter("+CMGF: 1"));
        // 25 of 50 is exactly half, so only the unread list is requested. 26 of 50 is over half,
        // so deletes follow.
        assertEquals(List.of("AT+CMGL=0"), commandsAfter("+CPMS: \"SM\",25,50,\"SM\",25,50,\"SM\",25,50"));
        assertEquals(List.of("AT+CMGL=0", "AT+CMGD=0,1", "AT+CMGD=1,4"),
                commandsAfter("+CPMS: \"SM\",26,50,\"SM\",26,50,\"SM\",26,50"));
        // the storage events went to the shared send queue: let the console sender take them
        for (int i = 0; i < 50 && SendingEventsQueueController.getInstance().hasEventsInQueue(); i++) {
            // The wait lasts at most 50 × 100 ms = 5 s.
            Thread.sleep(100);
        }
    }

    @Test
    void everyLineOfABurstIsRead() throws Exception {
        // The test's server socket plays the modem that the IP_OUT connection dials.
        try (ServerSocket modem = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ChannelInfo channelInfo = new ChannelInfo("79001112233", ChannelType.IP_OUT, modem.getLocalPort());
            channelInfo.setServerAddress("127.0.0.1");
            OutTCPConnection connection = new OutTCPConnection(channelInfo);
            connection.connect();
            try (Socket client = modem.accept()) {
                // The burst holds a blank line between the two answers; the expected result shows
                // it split on line ends with empty lines dropped.
                client.getOutputStream().write("+CSQ: 20,0\r\n\r\nOK\r\n".getBytes(StandardCharsets.US_ASCII));
                // The 300 ms pause lets the whole burst arrive before the read.
                Thread.sleep(300);
                assertArrayEquals(new String[]{"+CSQ: 20,0", "OK"}, connection.read());
                // A second read with nothing new returns an empty array.
                assertArrayEquals(new String[0], connection.read());
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Connecting is retried every 20 ms, because the asynchronous connect may not be listening
     * yet.
     */
    private static Socket connectTo(int port) throws InterruptedException {
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException ex) {
                Thread.sleep(20);
            }
        }
    }

    @Test
    void aSilentClientOfAnIpChannelDoesNotHoldUpTheOthers() throws Exception {
        // The properties file exists only for this test and is deleted, along with its folder, in
        // finally.
        File settings = new File("conf/smpo.properties");
        settings.getParentFile().mkdirs();
        Files.writeString(settings.toPath(), "receiver.GsmModem.active=true\n");
        int port;
        // Opening and closing a socket on port 0 finds a free port for the IP channel to listen
        // on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        InTCPConnection connection = new InTCPConnection(new ChannelInfo("79001112233", ChannelType.IP, port));
        try {
            // the clients connect while connect waits for them
            CompletableFuture<Boolean> connected = CompletableFuture.supplyAsync(connection::connect);
            // The silent client connects first, then the one that writes.
            try (Socket silent = connectTo(port); Socket modem = connectTo(port)) {
                assertTrue(connected.get());
                modem.getOutputStream().write("+CSQ: 20,0\r\nOK\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread.sleep(300);
                // The incoming connection returns the raw text unsplit. The 5-second limit fails
                // the test if read stays blocked on the silent client.
                assertArrayEquals(new String[]{"+CSQ: 20,0\r\nOK\r\n"}, assertTimeoutPreemptively(Duration.ofSeconds(5), connection::read));
            }
        } finally {
            connection.disconnect();
            // The folder is deleted after the file, so it is removed only if it is empty.
            settings.delete();
            settings.getParentFile().delete();
        }
    }
}
