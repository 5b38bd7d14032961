/*
 * Formats channel events as JSON payloads and delivers them to a remote server over short-lived
 * TCP connections. Each create method puts an eventType name, the channelKey and event-specific
 * fields into a JsonObject and wraps its string in an Event. sendEvent opens a socket per event,
 * writes the event text ending in "\n\0", and waits for one reply with the same ending. A reply
 * with a "commands" array is parsed into translation commands for the shared
 * TranslationCommandController. If the main port fails, one retry goes to the alternative port
 * when that port is positive.
 */
package dorneza.prototypes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import dorneza.event.Event;
import dorneza.event.EventType;
import dorneza.interfaces.IEventSender;
import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Base64;

public class KROSDriverEventSender extends KROSDriver implements IEventSender {
    private final String serverAddress;
    private final int port;
    //альт. порт, на который событие отправляется при неудаче отправки на основной
    private int alternativePort = 0;

    private static final int WAIT_NETWORK_ANSWER_TIME = 12000;

    public KROSDriverEventSender(String serverAddress, int port) {
        this.serverAddress = serverAddress;
        this.port = port;
    }

    @Override
    public Event createQualityEvent(String channelName, int qualityValue) {
        // For channel "ch1" at level 20 the payload is
        // {"eventType":"signal-level","level":20,"channelKey":"ch1"}, because Gson keeps insertion
        // order.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "signal-level");
        jsonObject.addProperty("level", qualityValue);
        jsonObject.addProperty("channelKey", channelName);
        return new Event(EventType.QUALITY, jsonObject.toString(), channelName);
    }

    @Override
    public Event createReadyEvent(String channelName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "ready");
        jsonObject.addProperty("channelKey", channelName);
        return new Event(EventType.READY, jsonObject.toString(), channelName);
    }

    @Override
    public Event createFaultEvent(String channelName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "fault");
        jsonObject.addProperty("channelKey", channelName);
        return new Event(EventType.FAULT, jsonObject.toString(), channelName);
    }

    @Override
    public Event createInputCallEvent(String channelName, String callingPhone) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "voice-call");
        jsonObject.addProperty("channelKey", channelName);
        jsonObject.addProperty("phoneNumber", callingPhone);
        return new Event(EventType.INPUT_CALL, jsonObject.toString(), channelName);
    }

    /**
     * Adds a plus sign to numbers that begin with 7, so "71234" becomes "+71234"; other numbers
     * pass through unchanged. A null number throws NullPointerException.
     */
    private static String setUpPhoneNumber( String phoneNumber){
        if(  phoneNumber.startsWith( "7"))
            phoneNumber = "+" + phoneNumber;
        return phoneNumber;
    }

    @Override
    public Event createSMSEvent(String smsPhone, String channelName, String smsContent, long smsId) {
        smsPhone = setUpPhoneNumber( smsPhone);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "sms");
        // The SMS text is sent Base64-encoded through encode, so the content field holds only
        // ASCII characters.
        jsonObject.addProperty("content", encode(smsContent));
        jsonObject.addProperty("smsID", smsId);
        jsonObject.addProperty("channelKey", channelName);
        jsonObject.addProperty("phoneNumber", smsPhone);
        return new Event(EventType.SMS, jsonObject.toString(), channelName);
    }

    @Override
    public Event createPK4SMSEvent(String smsPhone, String channelName, Integer[] data, long smsId) {
        smsPhone = setUpPhoneNumber( smsPhone);
        JsonArray dataJsonArray = new JsonArray();
        // Each packet value becomes a JSON number, so the content is a numeric array such as
        // [1,2,3], not Base64 text.
        for (Integer packetItem : data) {
            JsonElement jsonElement = new JsonPrimitive(packetItem);
            dataJsonArray.add(jsonElement);
        }


        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "pk4-SMS");
        jsonObject.add("content", dataJsonArray);
        jsonObject.addProperty("smsID", smsId);
        jsonObject.addProperty("channelKey", channelName);
        jsonObject.addProperty("phoneNumber", smsPhone);
        return new Event(EventType.PK4_SMS, jsonObject.toString(), channelName);
    }

    @Override
    public Event createCSDEvent(String callPhone, String channelName, String content) {
        // Unlike SMS events, the calling number is used as given, without the plus-prefix rule.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "csd");
        jsonObject.addProperty("content", encode(content));
        jsonObject.addProperty("channelKey", channelName);
        jsonObject.addProperty("phoneNumber", callPhone);
        return new Event(EventType.CSD, jsonObject.toString(), channelName);
    }

    @Override
    public Event createNeedChannelReconfigure(String channelName, String message) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "");
        jsonObject.addProperty("channelKey", channelName);
        return new Event(EventType.RECONFIGURE, jsonObject.toString(), channelName);
    }

    @Override
    public Event createNeedConfingReconfigure( String message) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "");
        return new Event(EventType.RECONFIGURE, jsonObject.toString(), "");
    }

    /**
     * Reads one byte at a time, maps each to a char in the 0..255 range, and stops once the text
     * so far contains until; every \n is then removed, but \0 stays. For the bytes {, }, \n, \0
     * with until "\n\0", the result is "{}\0". End of stream raises EOFException, and a socket
     * timeout comes out as an IOException.
     */
    public String readString(String until, DataInputStream dataInputStream) throws IOException {
        String result = "";
        do {
            result += ((char) dataInputStream.readUnsignedByte());
        } while (!result.contains(until));

        return result.replace("\n", "");
    }

    /**
     * Strips the newlines and NUL characters left by the framing, then parses. Malformed text
     * throws JsonSyntaxException, and JSON that is not an object throws IllegalStateException.
     */
    public static JsonObject parseAnswer(String answer) {
        answer = answer.replace("\n", "").replace("\0", "");
        JsonParser jsonParser = new JsonParser();
        return jsonParser.parse(answer).getAsJsonObject();
    }

    /**
     * Renders the remote end as host:port for results. Returns an empty string for a null socket
     * and the socket's own string form if reading the address fails.
     */
    private String getConnectAddress( Socket socket){
        if( socket == null)
            return "";

        try {
            InetAddress address = socket.getInetAddress();
            int port = socket.getPort();
            return address.getHostAddress() + ":" + port;
        }
        catch (Exception ex){
            return socket.toString();
        }
    }

    /**
     * Any reply that arrives counts as success: one with commands, one with a ticket, one with
     * other fields, or one that is not parseable JSON. Only an IOException while reading, such as
     * a timeout or a closed stream, gives a fail result.
     */
    private SendEventResult readTicket(Socket socket, Event event) {
        String connectAddress = getConnectAddress( socket);
        try {
            InputStream inputStream = socket.getInputStream();
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            socket.setSoTimeout(5000);
            String serverAnswer = readString("\n\0", dataInputStream);
            try {
                JsonObject jsonElement = parseAnswer(serverAnswer);
                if (jsonElement.has("commands")) {
                    JsonArray jsonArray = jsonElement.get("commands").getAsJsonArray();
                    // Commands in the reply are parsed with the receiver's parser and queued in
                    // the controller singleton before success is returned.
                    TranslationCommand[] translationCommands = KROSDriverEventReceiver.parseAllTranslationCommands(jsonArray);
                    TranslationCommandController.getInstance().addTranslations(translationCommands);
                    return SendEventResult.createSuccessResult(event, connectAddress);
                } else if (jsonElement.has("ticket")) {
                    return SendEventResult.createSuccessResult(event, connectAddress);
                } else {
                    return SendEventResult.createSuccessResult(event, connectAddress);
                }

            } catch (JsonSyntaxException | IllegalStateException jsonSyntaxException) {
                return SendEventResult.createSuccessResult(event, connectAddress);
            }


        } catch (IOException ioException) {
            return SendEventResult.createFailResult(ioException, event, connectAddress);
        }
    }

    /**
     * Resolves the host and connects. Writes the event's string form plus the "\n\0" ending in the
     * platform default charset, then reads the reply on the same socket before try-with-resources
     * closes it. Any exception, from name lookup to reply, becomes a fail result tagged with
     * serverAddress:port.
     */
    private SendEventResult trySendTo(String serverAddress, int port, Event event) {
        String connectAddress = serverAddress + ":" + port;
        try {
            InetAddress ipAddress = InetAddress.getByName(serverAddress); //создаем объект который отображает вышеописанный IP-адрес.

            try (Socket socket = new Socket(ipAddress, port)) {
                socket.setSoTimeout( WAIT_NETWORK_ANSWER_TIME);

                OutputStream outputStream = socket.getOutputStream();
                String jsonString = event.toString() + "\n\0";
                outputStream.write(jsonString.getBytes());
                outputStream.flush();

                return readTicket(socket, event);
            } catch (Exception ex) {
                return SendEventResult.createFailResult(ex, event, connectAddress);
            }
        } catch (IOException ex) {
            return SendEventResult.createFailResult(ex, event, connectAddress);
        } catch (Exception ex) {
            return SendEventResult.createFailResult(ex, event, connectAddress);
        }
    }

    @Override
    public SendEventResult sendEvent(Event event) {
        // If main port 5000 fails and alternative port 5001 is set, the 5001 result is returned,
        // whether it succeeds or not. With no alternative port, the main failure is returned.
        SendEventResult trySendToMainPort = trySendTo(serverAddress, port, event);
        if (trySendToMainPort.isSuccess())
            return trySendToMainPort;

        if( alternativePort > 0){
            return trySendTo(serverAddress, alternativePort, event);
        }

        return trySendToMainPort;
    }

    /**
     * Base64 of the UTF-8 bytes, so "hi" becomes "aGk=". The default-charset branch runs only if
     * UTF-8 is unsupported, which the Java platform does not allow.
     */
    public static String encode(String text) {
        try {
            final byte[] b = text.getBytes("UTF-8");
            return new String(Base64.getEncoder().encode(b));
        } catch (UnsupportedEncodingException ex) {
            return new String(Base64.getEncoder().encode(text.getBytes()));
        }
    }

    @Override
    public Event createChannelCCIDEvent(String channelName, String CCID) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "ccid");
        jsonObject.addProperty("content", CCID);
        jsonObject.addProperty("channelKey", channelName);
        return new Event(EventType.CCID, jsonObject.toString(), channelName);
    }

    @Override
    public Event createSMSStorageEvent(String channelName, int currentCapacity, int maxCapacity) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventType", "sms_storage");
        jsonObject.addProperty("current_capacity", currentCapacity);
        jsonObject.addProperty("max_capacity", maxCapacity);
        jsonObject.addProperty("channelKey", channelName);
        return new Event(EventType.SMS_STORAGE, jsonObject.toString(), channelName);
    }

    /**
     * Zero or a negative value leaves the fallback off, since sendEvent retries only when this
     * port is positive.
     */
    public void setAlternativePort( int alternativePort){
        this.alternativePort = alternativePort;
    }

}
