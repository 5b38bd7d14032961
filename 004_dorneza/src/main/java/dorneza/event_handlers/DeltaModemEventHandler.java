/*
 * Turns raw text read from a modem channel into parsed AT responses and reacts to them.
 * processCommand appends each chunk to the channel's leftover text, parses the result and keeps
 * the unparsed tail for the next call. It then sends each parsed command to a handler that records
 * state, asks for follow-up AT commands or builds events. Per-channel state lives in three
 * concurrent maps keyed by channel name: pending text, incoming-call tracking and
 * supported-command flags. Events either go into the returned ProcessResult or straight onto the
 * shared SendingEventsQueueController.
 */
package dorneza.event_handlers;

import dorneza.event.Event;
import dorneza.http_server.handlers.SMSStorageHandler;
import dorneza.http_server.handlers.SupportedCommandsHandler;
import dorneza.interfaces.IEventHandler;
import dorneza.interfaces.IEventSender;
import dorneza.terminal.Terminal;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import garnolor.CallType;
import garnolor.at_command.ATCommandParser;
import garnolor.at_command.IATCommand;
import garnolor.at_command.ParseResult;
import garnolor.at_command.info.SmsStorageSize;
import garnolor.at_command.list.CCID_Command;
import garnolor.at_command.list.CLIP_Command;
import garnolor.at_command.list.CMGF_Command;
import garnolor.at_command.list.CMGL_Command;
import garnolor.at_command.list.CMPS_Command;
import garnolor.at_command.list.CMTI_Command;
import garnolor.at_command.list.CRC_Command;
import garnolor.at_command.list.CRING_Command;
import garnolor.at_command.list.CSQ_Command;
import garnolor.at_command.list.NoCarrier_Command;
import garnolor.at_command.list.format.CBST_FormatCommand;
import garnolor.at_command.list.format.CMGF_FormatCommand;
import garnolor.at_command.list.format.CMGL_FormatCommand;
import garnolor.at_command.list.format.CPMS_FormatCommand;
import garnolor.at_command.list.format.CRC_FormatCommand;
import garnolor.controllers.InputCallController;
import garnolor.controllers.data_buffer.DataBuffer;
import garnolor.controllers.supported_commands.SupportedCommands;
import garnolor.csd.CRC16;
import garnolor.received_command.ReceivedCommand;
import garnolor.sms.SMSFrame;
import garnolor.sms.SMSInfo;
import garnolor.sms.SMSParser;
import garnolor.sms.SMSStorageInfo;

import smpo.common.toolbox.Log;

public class DeltaModemEventHandler implements IEventHandler {
    private final IEventSender eventSender;
    /**
     * Per-channel state keyed by channel name; entries are created lazily by the get helpers below
     * and then mutated in place.
     */
    Map<String,DataBuffer> bufferMap = new ConcurrentHashMap<>();
    Map<String,InputCallController> inputCallControllerMap =  new ConcurrentHashMap<>();
    Map<String, SupportedCommands> supportedCommandsMap = new ConcurrentHashMap<>();
    
    /**
     * One field for the whole handler, not per channel: it holds the regime from the last CMGF
     * reply on any channel.
     */
    int sms_regime = 0;
    /**
     * Constant true, so a second voice ring always queues ATA before ATH.
     */
    private static final boolean ANSWER_CALL = true;

    /**
     * Registering with the singleton starts its sending thread if it is not yet alive; a later
     * handler's sender replaces this one there.
     */
    public DeltaModemEventHandler(IEventSender eventSender) {
        this.eventSender = eventSender;
        SendingEventsQueueController.getInstance().registerSender(eventSender);
    }

    /**
     * Returns the channel's controller, creating and storing a fresh one the first time a channel
     * is seen.
     */
    private InputCallController getChannelInputCallController(String channelName) {
        if (inputCallControllerMap.containsKey(channelName))return inputCallControllerMap.get(channelName);

        InputCallController inputCallController = new InputCallController();
        inputCallControllerMap.put(channelName, inputCallController);
        return inputCallController;
    }

    /**
     * replace only acts on an existing key; since the getter already stored the instance that was
     * mutated, this puts the same object back.
     */
    private void updateInputCallController(String channelName, InputCallController inputCallController) {
        inputCallControllerMap.replace(channelName, inputCallController);
    }

    private DataBuffer getChannelBuffer(String channelName) {
        if (bufferMap.containsKey(channelName))return bufferMap.get(channelName);

        DataBuffer dataBuffer = new DataBuffer();
        bufferMap.put(channelName, dataBuffer);
        return dataBuffer;
    }

    private void updateChannelBuffer(String channelName, DataBuffer dataBuffer) {
        bufferMap.replace(channelName, dataBuffer);
    }
    
    private SupportedCommands getSupportedCommands(String channelName) {
        if (supportedCommandsMap.containsKey(channelName)) return supportedCommandsMap.get(channelName);

        SupportedCommands supportedCommands = new SupportedCommands();
        supportedCommandsMap.put(channelName, supportedCommands);
        return supportedCommands;
    }

    /**
     * Besides the local map, pushes the flags to SupportedCommandsHandler so the HTTP side sees
     * the change.
     */
    private void updateSupportedCommands(String channelName, SupportedCommands supportedCommands) {
        supportedCommandsMap.replace(channelName, supportedCommands);
        SupportedCommandsHandler.updateSupportedCommands(channelName, supportedCommands);
    }

    /**
     * Handles one read from a channel and returns the commands to send, events and
     * received-command records produced by it; output from several parsed commands accumulates in
     * the same ProcessResult.
     */
    @Override
    public ProcessResult processCommand(String event, String channelName) throws Exception {
        ProcessResult processResult = new ProcessResult();
        // Null or empty input returns an empty result and leaves the channel buffer untouched.
        if (event==null||event.isEmpty())return processResult;

        //Добавляем новый вход к буферу из предыдущих команд
        DataBuffer dataBuffer = getChannelBuffer(channelName);
        String buffer = dataBuffer.getBuffer();
        // Joining the saved tail with the new chunk lets a response split across reads be parsed
        // whole, e.g. tail "AB" from the last call plus "CD" now gives "ABCD".
        String extendedEvent =buffer+event;

        //Получаем результат парсинга
        ParseResult parseTextToResult = ATCommandParser.parseTextToResult(extendedEvent);
        List<IATCommand> parsedCommands = parseTextToResult.getParsedCommands();
        String textLeft = parseTextToResult.getTextLeft();

        //Обновляем данные в буфере
        textLeft = dataBuffer.updateBuffer(textLeft);
        updateChannelBuffer(channelName,dataBuffer);
        Terminal.getInstance().setBuffer(channelName, textLeft);
        
        // Matching is by exact class, so a subclass of any listed command reaches no branch; the
        // ifs are independent and commands are handled in parse order.
        parsedCommands.stream().filter(Objects::nonNull).forEach(t->{
            if (t.getClass().equals(CSQ_Command.class)){
                CSQ_Command csq = (CSQ_Command)t;
                processCSQCommand(csq, channelName);
            }
            if (t.getClass().equals(CMGL_Command.class)){
                CMGL_Command cmgl = (CMGL_Command)t;
                processCMGLCommand(cmgl, channelName, processResult);
            }
            if (t.getClass().equals(CMPS_Command.class)){
                CMPS_Command cmps = (CMPS_Command)t;
                processCMPSCommand(cmps, channelName,processResult);
            }

            if (t.getClass().equals(CCID_Command.class)){
                CCID_Command ccid_c = (CCID_Command)t;
                processCCIDCommand(ccid_c, channelName, processResult);
            }

            if (t.getClass().equals(CMTI_Command.class)){
                CMTI_Command cmti = (CMTI_Command)t;
                processCMTICommand(cmti, channelName, processResult);
            }

            if (t.getClass().equals(CRC_Command.class)){
                CRC_Command crc = (CRC_Command)t;
                processCRCCommad(crc, channelName, processResult);
                
            }
            
            if (t.getClass().equals(CLIP_Command.class)){
                CLIP_Command clip = (CLIP_Command)t;
                processCLIPCommand(clip, channelName, processResult);
            }
            if (t.getClass().equals(CRING_Command.class)){
                CRING_Command cring = (CRING_Command)t;
                processCRINGCommand(cring, channelName, processResult);
            }
            if (t.getClass().equals(CMGF_Command.class)){
                CMGF_Command cmgf = (CMGF_Command)t;
                processCMGFCommand(cmgf, channelName, processResult);
            }
            if (t.getClass().equals(CMGL_FormatCommand.class)){
                CMGL_FormatCommand cmglfc = (CMGL_FormatCommand)t;
                processCMGLFormatCommand(cmglfc, channelName);
            }
            if (t.getClass().equals(CMGF_FormatCommand.class)){
                CMGF_FormatCommand cmgffc = (CMGF_FormatCommand)t;
                processCMGFFormatCommand(cmgffc, channelName);
            }
            if (t.getClass().equals(CBST_FormatCommand.class)){
                CBST_FormatCommand cbstfc = (CBST_FormatCommand)t;
                processCBSTFormatCommand(cbstfc, channelName);
            }
            if (t.getClass().equals(CRC_FormatCommand.class)){
                CRC_FormatCommand crcfc = (CRC_FormatCommand)t;
                processCRCFormatCommand(crcfc, channelName);
            }
            if (t.getClass().equals(CPMS_FormatCommand.class)){
                CPMS_FormatCommand cpmsfc = (CPMS_FormatCommand)t;
                processCPMSFormatCommand(cpmsfc, channelName);
            }
            // NO CARRIER clears the call state, so the ring count for the next call starts afresh.
            if (t.getClass().equals(NoCarrier_Command.class)){
                InputCallController inputCallController = getChannelInputCallController(channelName);
                inputCallController.reset();
                updateInputCallController(channelName, inputCallController);
            }
        });
        // Every non-null parsed command, handled above or not, is also converted and reported;
        // addReceivedCommand drops null conversions.
        List<ReceivedCommand> collect = parsedCommands.stream().filter(Objects::nonNull).map(it -> it.toReceiverCommand()).collect(Collectors.toList());
        collect.forEach(rc->{
            processResult.addReceivedCommand(rc);
        });
        
        return processResult;
    }


    /**
     * Tries skipping 0 to 3 leading characters and returns a frame over the first remainder that
     * passes the PK4 check; e.g. failing at 0 and 1 but passing at 2 gives a frame of
     * text.substring(2). With no match it returns an empty SMSFrame.
     */
    public static SMSFrame isPk4SMS(String text){
        for (int i = 0; i < 4; i++) {
            if (isPk4SMS(text, i)){
                return new SMSFrame(text.substring(i));
            }
        }
        return new SMSFrame();
    }

    /**
     * Any exception counts as "not PK4": a cutCount past the end of text throws
     * StringIndexOutOfBoundsException, and a null text throws a NullPointerException that the
     * generic catch turns into false.
     */
    public static boolean isPk4SMS(String text, int cutCount){
        text = text.substring(cutCount);
        try {
            Integer[] textWithoutHead = SMSParser.getTextWithoutHead(text);
            return CRC16.checkIsPK4Package(textWithoutHead);
        } catch (NumberFormatException e) {
            return false;
        } catch (StringIndexOutOfBoundsException e) {
            return false;
        }  catch (Exception e) {
            return false;
        }
    }

    @Override
    public void processChannelFault(String channelName) throws Exception {
        Event faultEvent = eventSender.createFaultEvent(channelName);
        SendingEventsQueueController.getInstance().addEvent(faultEvent);
        Log.log("GSMModemDriver", "DeltaModemEventHandler").info(faultEvent.toString());
    }

    /**
     * Signal quality is queued for sending directly; nothing is added to the caller's result.
     */
    private void processCSQCommand(CSQ_Command csq, String channelName) {
        Event createQualityEvent = eventSender.createQualityEvent(channelName, csq.getQuality());
        SendingEventsQueueController.getInstance().addEvent(createQualityEvent);
    }

    /**
     * Records the decoded message in the channel's storage view at its index, then emits either a
     * PK4 event or a plain SMS event. Any exception is logged and no event is added for this
     * message; other commands in the same read still run.
     */
    private void processCMGLCommand(CMGL_Command cmgl, String channelName, ProcessResult processResult) {
        try {
            SMSInfo smsInfo = SMSParser.parseSMSInfo(cmgl.getPDU());
            SMSFrame pk4SMSFrame = isPk4SMS(cmgl.getPDU());

            int smsIndex = cmgl.getIndex();
            SMSStorageInfo smsStorageInfo = SMSStorageHandler.getSmsStorageInfo(channelName);
            smsStorageInfo.setSMS(smsIndex, smsInfo);
            SMSStorageHandler.updateSMSStorageInfo(channelName, smsStorageInfo);
            Event smsEvent;
            // For PK4 frames the event carries the integer payload from the frame's value;
            // otherwise it carries the decoded sender and text content.
            if (pk4SMSFrame.isSMS()){
                String text = pk4SMSFrame.getSmsValue();
                Integer[] textWithoutHead = SMSParser.getTextWithoutHead(text);

                smsEvent = eventSender.createPK4SMSEvent(smsInfo.getSmsSender(), channelName, textWithoutHead,smsIndex);
            }else {
                smsEvent = eventSender.createSMSEvent(smsInfo.getSmsSender(), channelName, smsInfo.getSmsContent(),smsIndex);
            }
            processResult.addEvent(smsEvent);

        }catch (Exception ex){
            Log.log("GSMModemDriver", "DeltaModemEventHandler").error(ex,ex);
        }
    }

    /**
     * The listing request is queued first, so it is sent even when the reply holds no storage
     * sizes. Only the first storage entry updates the channel's counts and produces the storage
     * event, which goes straight to the sending queue.
     */
    private void processCMPSCommand(CMPS_Command cmps, String channelName, ProcessResult processResult) {
        processResult.addSendingCommand("AT+CMGL=0");
        List<SmsStorageSize> smsStorageSizeList = cmps.getSmsStorageSizeList();
        if (smsStorageSizeList.isEmpty())return;

        SmsStorageSize smsStorageSize = smsStorageSizeList.get(0);
        SMSStorageInfo smsStorageInfo = SMSStorageHandler.getSmsStorageInfo(channelName);
        smsStorageInfo.setCurrentSMSCount(smsStorageSize.getCurrentCapacity());
        smsStorageInfo.setMaxSMSCount(smsStorageSize.getMaxCapacity());
        SMSStorageHandler.updateSMSStorageInfo(channelName, smsStorageInfo);

        Event smsStorageEvent = eventSender.createSMSStorageEvent(channelName,smsStorageSize.getCurrentCapacity(), smsStorageSize.getMaxCapacity());
        SendingEventsQueueController.getInstance().addEvent(smsStorageEvent);

        // When smsStorageMoreThenPercent(0.5) returns true, a warning is logged and two AT+CMGD
        // deletions are queued after the listing request.
        if (cmps.smsStorageMoreThenPercent(0.5)) {
            Log.log("GSMModemDriver", "DeltaModemEventHandler").warn("SMS storage is overloaded");
            processResult.addSendingCommand("AT+CMGD=0,1");
            processResult.addSendingCommand("AT+CMGD=1,4");
        }
    }

    private void processCCIDCommand(CCID_Command ccid_c, String channelName, ProcessResult processResult) {
        String ccid = ccid_c.getCCID();
        
        Event createChannelCCIDEvent = eventSender.createChannelCCIDEvent(channelName, ccid);
        processResult.addEvent(createChannelCCIDEvent);
    }

    /**
     * A new-message indication only triggers a fresh listing; the messages themselves come back
     * later as CMGL replies.
     */
    public void processCMTICommand(CMTI_Command cmti_c, String channelName, ProcessResult processResult) {
        processResult.addSendingCommand("AT+CMGL=0");
    }

    /**
     * Regime 0 queues AT+CRC=1; any other regime queues nothing.
     */
    private void processCRCCommad(CRC_Command crc, String channelName, ProcessResult processResult) {
        if (crc.getCrcRegime()==0)processResult.addSendingCommand("AT+CRC=1");
    }

    /**
     * Stores the caller number shown by CLIP so a later voice ring event can report it.
     */
    private void processCLIPCommand(CLIP_Command clip, String channelName, ProcessResult processResult) {
        String phoneNumber = clip.getPhoneNumber();
        InputCallController inputCallController = getChannelInputCallController(channelName);
        inputCallController.onInputCall(phoneNumber);
        updateInputCallController(channelName, inputCallController);
    }

    /**
     * A text-regime reply queues a switch to PDU mode (AT+CMGF=0) and then a query; the query's
     * reply comes back through processCommand and is checked again here.
     */
    public void processCMGFCommand(CMGF_Command cmgf_c, String channelName, ProcessResult processResult) {
        sms_regime = cmgf_c.getRegime();
        
        if (cmgf_c.isTextRegime()) {
            processResult.addSendingCommand("AT+CMGF=0");
            processResult.addSendingCommand("AT+CMGF?");
        }
    }

    /**
     * Counts rings and records the call type for the channel. On a voice ring once getCringCount()
     * is at least 2, it queues ATA then ATH, emits an input-call event with the stored number and
     * resets the controller; e.g. the first VOICE ring only counts, while the second queues both
     * commands and the event.
     */
    private void processCRINGCommand(CRING_Command cring, String channelName, ProcessResult processResult) {
        InputCallController inputCallController = getChannelInputCallController(channelName);
        
        inputCallController.increaseCringCount();
        CRING_Command.CRING_TYPE cring_type = cring.getCring_type();
        // Ring types other than REL_ASYNC and VOICE keep the counted controller but leave the call
        // type unchanged.
        switch (cring_type){
            case REL_ASYNC:
                inputCallController.onGetCallType(CallType.CSD);
                updateInputCallController(channelName, inputCallController);
                break;
            case VOICE:
                inputCallController.onGetCallType(CallType.VOICE);
                updateInputCallController(channelName, inputCallController);
                break;
        }
        
        if (cring_type.equals(CRING_Command.CRING_TYPE.VOICE) && inputCallController.getCringCount() >= 2){
            if (ANSWER_CALL){
                processResult.addSendingCommand("ATA");
            }
            processResult.addSendingCommand("ATH");
            
            String phoneNumber = inputCallController.getPhoneNumber();
            Event createInputCallEvent = eventSender.createInputCallEvent(channelName, phoneNumber);
            processResult.addEvent(createInputCallEvent);
            inputCallController.reset();
            updateInputCallController(channelName, inputCallController);
        }
    }

    /**
     * Each format reply marks its command as supported for the channel; flags are only ever set to
     * true here.
     */
    private void processCMGLFormatCommand(CMGL_FormatCommand cmglfc, String channelName) {
        
        SupportedCommands supportedCommands = getSupportedCommands(channelName);
        supportedCommands.setIsCMGLSupported(true);
        updateSupportedCommands(channelName, supportedCommands);
    }

    private void processCMGFFormatCommand(CMGF_FormatCommand cmgffc, String channelName) {
        SupportedCommands supportedCommands = getSupportedCommands(channelName);
        supportedCommands.setIsCMGFSupported(true);
        updateSupportedCommands(channelName, supportedCommands);
    }

    private void processCBSTFormatCommand(CBST_FormatCommand cbstfc, String channelName) {
        SupportedCommands supportedCommands = getSupportedCommands(channelName);
        supportedCommands.setIsCBSTSupported(true);
        updateSupportedCommands(channelName, supportedCommands);
    }

    private void processCRCFormatCommand(CRC_FormatCommand crcfc, String channelName) {
        SupportedCommands supportedCommands = getSupportedCommands(channelName);
        supportedCommands.setIsCRCSupported(true);
        updateSupportedCommands(channelName, supportedCommands);
    }

    private void processCPMSFormatCommand(CPMS_FormatCommand cpmsfc, String channelName) {
        SupportedCommands supportedCommands = getSupportedCommands(channelName);
        supportedCommands.setIsCPMSSupported(true);
        updateSupportedCommands(channelName, supportedCommands);
    }
}
