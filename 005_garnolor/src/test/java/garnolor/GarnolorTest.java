/*
 * The tests check the AT answer parser and SMS PDU decoding and encoding, using two fixed deliver
 * PDUs. The parser is fed mixed, joined or repeated answers, and the recognised commands are
 * picked out by type. Created PDUs are checked with the pduUtils PduParser.
 */
package garnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.ajwcc.pduUtils.gsm3040.PduParser;
import org.junit.jupiter.api.Test;

import garnolor.at_command.ATCommandParser;
import garnolor.at_command.IATCommand;
import garnolor.at_command.ParseResult;
import garnolor.at_command.list.CMEError_Command;
import garnolor.at_command.list.CMGL_Command;
import garnolor.at_command.list.CMPS_Command;
import garnolor.at_command.list.CRING_Command;
import garnolor.at_command.list.CSQ_Command;
import garnolor.sms.SMSInfo;
import garnolor.sms.SMSPDUCreator;
import garnolor.sms.SMSParser;

class GarnolorTest {

    /** SMS-DELIVER, UCS2, "Тревога 1" from +79001234567. */
    static final String UCS2_PDU = "07919720000000F0040B919700214365F70008425071010300001204220440043504"
            + "32043E0433043000200031";
    /** SMS-DELIVER, GSM 7-bit, "How are you?" from +31641600986. */
    static final String GSM7_PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    private static <T> T find(List<IATCommand> commands, Class<T> type) {
        // The first command of the type is returned; if there is none, NoSuchElementException
        // fails the test.
        return commands.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    @Test
    void parsesModemAnswersAndKeepsTheRest() {
        // The answer mixes CRLF and bare LF, and places a +CMGL header with its PDU on the next
        // line, an error code, three format lists and an unterminated "half-line".
        String answer = "+CSQ: 17,0\r\nOK\r\n+CPMS: \"SM\",3,50,\"SM\",3,50,\"SM\",3,50\r\n"
                + "+CMGL: 1,0,,37\n" + UCS2_PDU + "\n+CME ERROR: 10\r\n"
                + "+CBST: (0,7,71),(0),(1)\r\n+CMGL: (0-4)\r\n+CPMS: (\"SM\"),(\"SM\"),(\"SM\")\r\nhalf-line";
        ParseResult result = ATCommandParser.parseTextToResult(answer);
        List<IATCommand> commands = result.getParsedCommands();

        assertEquals(17, find(commands, CSQ_Command.class).getQuality());
        CMPS_Command storage = find(commands, CMPS_Command.class);
        // This reads the current count of the first storage entry, 3 of 50.
        assertEquals(3, storage.getSmsStorageSizeList().get(0).getCurrentCapacity());
        CMGL_Command sms = find(commands, CMGL_Command.class);
        assertEquals(1, sms.getIndex());
        assertEquals(UCS2_PDU, sms.getPDU());
        assertEquals(10, find(commands, CMEError_Command.class).getErrorCode());
        List<String> names = commands.stream().map(IATCommand::getName).collect(Collectors.toList());
        // Format answers are recognised and reported under these names.
        assertTrue(names.containsAll(List.of("CBSTFormatCommand", "CMGLFormatCommand", "CPMSFormatCommand")), names.toString());
        // Text with no line end is kept as leftover for the next read instead of being parsed.
        assertEquals("half-line", result.getTextLeft());
    }

    @Test
    void repeatedAnswersAreEachKept() {
        // Two identical lines give two commands, not one.
        List<IATCommand> commands = ATCommandParser.parseText("+CRING: VOICE\r\n+CRING: VOICE\r\n");
        assertEquals(2, commands.stream().filter(CRING_Command.class::isInstance).count());
    }

    @Test
    void cmglWithLengthAndPduOnOneLineIsSplitByGuess() {
        // The driver joins the lines of an answer without separators.
        List<IATCommand> commands = ATCommandParser.parseText("CMGL: 2,0,,37" + UCS2_PDU);
        // The index 2 and a PDU that decodes to the expected text show the split after the length
        // 37 was right.
        CMGL_Command sms = find(commands, CMGL_Command.class);
        assertEquals(2, sms.getIndex());
        assertEquals("Тревога 1", SMSParser.parseSMS(sms.getPDU()));
    }

    @Test
    void decodesDeliverPdusAndSkipsLeadingNoise() {
        SMSInfo ucs2 = SMSParser.parseSMSInfo(UCS2_PDU);
        assertEquals("Тревога 1", ucs2.getSmsContent());
        assertEquals("79001234567", ucs2.getSmsSender());
        // A stray leading "7" before the PDU is skipped, and decoding still succeeds.
        SMSInfo gsm7 = SMSParser.parseSMSInfo("7" + GSM7_PDU);
        assertEquals("How are you?", gsm7.getSmsContent());
        assertEquals("31641600986", gsm7.getSmsSender());
    }

    @Test
    void createdSubmitPduCarriesTextAndReceiver() throws Exception {
        String pdu = SMSPDUCreator.getPDUMessage("Снять с охраны 12", "+79001234567");
        // PduParser decodes the created PDU independently. The address comes back without the "+".
        var decoded = new PduParser().parsePdu(pdu);
        assertEquals("79001234567", decoded.getAddress());
        assertEquals("Снять с охраны 12", decoded.getDecodedText());
    }
}
