/*
 * Starts the opensmpp SMSC simulator on a free loopback port with one user account, a message
 * store that records each submit, and a receipt sender. It then calls SmppTransport.send and
 * checks both the returned response and what the store recorded. The listener and receipt sender
 * are stopped in finally, so the port and threads are released even when an assertion fails.
 */
package smpo.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.smpp.Data;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.smscsim.DeliveryInfoSender;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessorFactory;
import org.smpp.smscsim.util.Record;
import org.smpp.smscsim.util.Table;

/** SmppTransport binds to an SMSC (the opensmpp simulator) and submits an SMS in UCS2. */
@Timeout(20)
class SmppTransportTest {

    @Test
    void submitsAnSmsAndReadsTheAnswer() throws Exception {
        int port;
        // A ServerSocket is opened and closed only to learn a free port, on which the simulator
        // opens its own listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        List<String[]> received = new ArrayList<>();
        // After the usual store step, each submit records system id, destination, the text decoded
        // as UTF-16 and the message length.
        ShortMessageStore store = new ShortMessageStore() {
            @Override
            public synchronized void submit(SubmitSM sm, String messageId, String systemId) throws java.io.UnsupportedEncodingException {
                super.submit(sm, messageId, systemId);
                // getSmLength counts bytes of the encoded text, so the 18-character message gives
                // 36.
                received.add(new String[]{systemId, sm.getDestAddr().getAddress(), sm.getShortMessage(Data.ENC_UTF16), String.valueOf(sm.getSmLength())});
            }
        };
        // The account the simulator checks binds against; its name and password match the ones
        // passed to send.
        Table users = new Table();
        Record user = new Record();
        user.set("name", "smpo");
        user.set("password", "secret");
        users.add(user);
        // the SMSC answers a submit asking for a receipt only once it has a receipt sender
        DeliveryInfoSender receipts = new DeliveryInfoSender();
        receipts.start();
        SMSCListenerImpl smsc = new SMSCListenerImpl(port, true);
        SimulatorPDUProcessorFactory factory = new SimulatorPDUProcessorFactory(new PDUProcessorGroup(), store, receipts, users);
        factory.setDisplayInfo(false);
        smsc.setPDUProcessorFactory(factory);
        // stop() waits for the accept timeout
        smsc.setAcceptTimeout(200);
        smsc.start();
        try {
            // Binds as smpo, submits the text to the number and returns the SMSC's SubmitSMResp.
            SubmitSMResp resp = SmppTransport.send("127.0.0.1", port, "smpo", "secret", "79161234567", "Тревога: объект 12");
            assertEquals(Data.ESME_ROK, resp.getCommandStatus());
            assertFalse(resp.getMessageId().isEmpty());
            assertEquals(1, received.size());
            assertEquals("smpo", received.get(0)[0]);
            assertEquals("79161234567", received.get(0)[1]);
            assertEquals("Тревога: объект 12", received.get(0)[2]);
            // UCS2 carries two bytes a character and no byte order mark
            assertEquals(String.valueOf(2 * "Тревога: объект 12".length()), received.get(0)[3]);
        } finally {
            smsc.stop();
            receipts.stop();
        }
    }
}
