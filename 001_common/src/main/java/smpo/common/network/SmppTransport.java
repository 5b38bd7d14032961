/*
 * Builds an SMPP SubmitSM from the recipient, an optional source address and the text, then
 * submits it over a session from getSession. getSession reuses a cached session only while it is
 * both opened and bound; otherwise it binds a new transmitter. A failed bind closes the new
 * connection and rethrows. splitUnicodeMessage cuts a byte message into segments, each carrying a
 * six-byte concatenation header.
 */
package smpo.common.network;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.Address;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.WrongLengthOfStringException;

/**
 * Sends SMS over SMPP, reusing one bound transmitter session per SMSC and username across calls.
 */
public class SmppTransport {

    /**
     * Keyed by host, port and username, so each SMSC keeps its own session per username.
     */
    private static final Map<String, Session> sessionMap = new HashMap<>();

    /**
     * Short form: destination TON 1 and NPI 1, which in SMPP mark an international ISDN number. No
     * source address is set here, so the source TON and NPI of 0 go unused.
     */
    public static SubmitSMResp send(String smscHost, int smscPort, String smscUsername, String smscPassword, String recipientPhoneNumber, String messageText)
            throws IOException, WrongLengthOfStringException, Exception {
        return send(smscHost, smscPort, smscUsername, smscPassword, recipientPhoneNumber, messageText, 1, 1, null, 0, 0);
    }

    public static SubmitSMResp send(String smscHost, int smscPort, String smscUsername, String smscPassword,
            String recipientPhoneNumber, String messageText, int tonDest, int npiDest, String src, int tonSrc, int npiSrc)
            throws IOException, WrongLengthOfStringException, Exception {
        SubmitSMResp response = null;
        SubmitSM request = new SubmitSM();
        // The source address is set only for a non-empty src, and null or empty leaves the PDU's
        // default source in place.
        if (src != null && !src.isEmpty()) {
            request.setSourceAddr(createAddress(tonSrc, npiSrc, src));
        }
        request.setDestAddr(createAddress(tonDest, npiDest, recipientPhoneNumber));
        // Encoded as big-endian UTF-16 without byte order mark to match data coding 8 (UCS2) below; change the two together.
        request.setShortMessage(messageText, "UTF-16BE");
        request.setReplaceIfPresentFlag((byte) 0);
        request.setEsmClass((byte) 0);
        request.setProtocolId((byte) 0);
        request.setPriorityFlag((byte) 0);
        // In SMPP 3.4, registered delivery 1 asks the SMSC for a delivery receipt whether final
        // delivery succeeds or fails.
        request.setRegisteredDelivery((byte) 1);
        request.setDataCoding((byte) 8);
        request.setSmDefaultMsgId((byte) 0);

        // The session is fetched only after the PDU is fully built, so an address too long for its
        // field fails before any connection is opened.
        Session session = getSession(smscHost, smscPort, smscUsername, smscPassword);
        // Returns whatever submit returns without checking its command status, so callers must
        // inspect the response themselves.
        response = session.submit(request);

        return response;
    }

    private static Session getSession(String smscHost, int smscPort, String smscUsername, String smscPassword) throws Exception {
        // Example: host h, port 2775 and user u give the key h:2775:u. The password is not part of
        // the key, so a changed password keeps using a bound session until that session drops.
        String key = smscHost + ":" + smscPort + ":" + smscUsername;
        if (sessionMap.containsKey(key)) {
            Session s = sessionMap.get(key);
            // Only a session that is both opened and bound is reused, and anything else falls
            // through to a fresh bind.
            if (s.isOpened() && s.isBound()) {
                return s;
            }
            try {
                if (s.isOpened()) {
                    s.close();
                }
            } catch (Exception e) {
                // the stale session is replaced below either way
            }
        }
        BindRequest request = new BindTransmitter();
        request.setSystemId(smscUsername);
        request.setPassword(smscPassword);
        // 0x34 is the interface version byte for SMPP 3.4.
        request.setInterfaceVersion((byte) 0x34);

        TCPIPConnection connection = new TCPIPConnection(smscHost, smscPort);
        Session session = new Session(connection);
        // Stored before bind, so a failed bind leaves an unbound session in the map, which fails
        // the bound check on the next call and is replaced.
        sessionMap.put(key, session);
        try {
            session.bind(request);
        } catch (Exception e) {
            try {
                connection.close();
            } catch (IOException ce) {
                // the bind failure is reported below
            }
            // The original bind exception is rethrown, not any failure from closing the
            // connection.
            throw e;
        }
        return session;
    }

    /**
     * TON and NPI are narrowed to bytes, so values above 255 lose their high bits. setAddress
     * throws WrongLengthOfStringException for an address too long for the PDU field.
     */
    private static Address createAddress(int ton, int npi, String address) throws WrongLengthOfStringException {
        Address addressInst = new Address();
        addressInst.setTon((byte) ton);
        addressInst.setNpi((byte) npi);
        addressInst.setAddress(address);
        return addressInst;
    }

    /**
     * Each segment is a six-byte header followed by up to maximumMultipartMessageSegmentSize data
     * bytes. The header holds a concatenation element with a one-byte reference shared by all
     * segments, the total count and a one-based index.
     */
    private static byte[][] splitUnicodeMessage(byte[] aMessage, Integer maximumMultipartMessageSegmentSize) {
        byte UDHIE_HEADER_LENGTH = 5;
        byte UDHIE_IDENTIFIER_SAR = 0;
        byte UDHIE_SAR_LENGTH = 3;
        // A null size fails when unboxed, and zero fails with an ArithmeticException here.
        // Example: 300 bytes at size 134 give 2 full segments, and the remainder of 32 adds a
        // third.
        int numberOfSegments = aMessage.length / maximumMultipartMessageSegmentSize;

        int messageLength = aMessage.length;
        // Capped at 255 because the count and the index are single bytes. The message is then cut
        // to 255 full segments, and any bytes beyond them are dropped.
        if (numberOfSegments > 255) {
            numberOfSegments = 255;
            messageLength = numberOfSegments * maximumMultipartMessageSegmentSize;
        }
        // An exact multiple, such as 268 bytes at 134, gets no extra segment, and an empty message
        // gives zero segments and an empty array.
        if ((messageLength % maximumMultipartMessageSegmentSize) > 0) {
            numberOfSegments++;
        }

        byte[][] segments = new byte[numberOfSegments][];
        byte[] referenceNumber=new byte[1];
        Random ran = new Random();
        // One random byte serves as the reference, so the receiver can group the segments of this
        // message together.
        ran.nextBytes(referenceNumber);

        for(int i = 0; i< segments.length; i++){

            // determine length of data part
            int lengthOfData;
            // The last segment takes what is left: with 300 bytes and size 134, segment three
            // carries 300 - 2*134 = 32 bytes.
            if(numberOfSegments - i == 1){
                lengthOfData = messageLength - (i * maximumMultipartMessageSegmentSize);
            }else{
                lengthOfData = maximumMultipartMessageSegmentSize;
            }

            // new array to store the header
            segments[i] = new byte[6+lengthOfData];

            // UDH header
            // doesn't include itself, its header length
            segments[i][0] = UDHIE_HEADER_LENGTH;
            // SAR identifier
            segments[i][1] = UDHIE_IDENTIFIER_SAR;
            // SAR length
            segments[i][2] = UDHIE_SAR_LENGTH;
            // reference number (same for all messages)
            segments[i][3] = referenceNumber[0];
            // total number of segments
            segments[i][4] = (byte)numberOfSegments;
            // segment number
            segments[i][5] = (byte)(i+1);
            // copy the data into the array
            System.arraycopy(aMessage, (i * maximumMultipartMessageSegmentSize), segments[i], 6, lengthOfData);
        }
        return segments;
    }




}
