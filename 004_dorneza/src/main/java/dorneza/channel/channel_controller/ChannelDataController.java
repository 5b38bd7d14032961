/*
 * Pulls the raw lines a channel has received since the last call, runs each one through the event
 * handler and merges the per-line results into one ProcessResult. That combined result is then
 * split three ways: events go to the shared sending queue, received commands go to the terminal
 * under the channel id, and reply strings are written back through the channel's raw sender.
 * needProcessNewData decides from the channel state whether this pass runs at all.
 */
package dorneza.channel.channel_controller;

import dorneza.channel.IChannel;
import dorneza.channel.channel_state.ChannelState;
import dorneza.channel.channel_state.ChannelStateType;
import dorneza.channel.raw_at.IRawATReceiver;
import dorneza.channel.raw_at.IRawATSender;
import dorneza.event.Event;
import dorneza.event_handlers.ProcessResult;
import dorneza.event_handlers.SendingEventsQueueController;
import dorneza.interfaces.IEventHandler;
import dorneza.interfaces.IEventSender;
import dorneza.terminal.Terminal;

import java.util.List;
import java.util.Objects;

import garnolor.received_command.ReceivedCommand;

import smpo.common.toolbox.Log;

public class ChannelDataController implements IChannelDataController {

    /**
     * 1. Получить сырые данные от модема, 2. обработать каждую строку
     * обработчиком событий, 3. поставить события в очередь отправки,
     * 4. передать полученные команды в терминал, 5. отправить ответные
     * команды в модем
     *
     * @param channel канал
     * @param eventHandler обработчик событий
     * @param eventSender обработчик отправки событий
     * @return всегда Истина
     */
    @Override
    public boolean processNewData(IChannel channel, IEventHandler eventHandler, IEventSender eventSender) {
        // The channel id is read once and passed to the handler for every line, so all results of
        // one call are tagged with the same channel.
        String channelId =  channel.getChannelInfo().getChannelId();

        IRawATReceiver rawATReceiver = channel.getRawATReceiver();
        List<String> newRawAT = rawATReceiver.getNewRawAT();

        ProcessResult processResult = new ProcessResult();
        // Lines are handled in the order the receiver returned them, and their results are joined
        // into one accumulator before anything is dispatched.
        newRawAT.forEach(at -> {

            try {
                ProcessResult processResultPart = eventHandler.processCommand(at, channelId);
                processResult.join(processResultPart);
            } catch (Exception ex) {
                Log.log("GSMModemDriver", "ChannelDataController").error(ex, ex);
            }
        });
        // Dispatch order is fixed: events first, then terminal commands, then replies to the
        // modem; processNewData returns true whatever these steps return.
        List<Event> eventList = processResult.getEventList();
        processEventList(eventList, channel, eventSender);

        List<ReceivedCommand> processCommandList = processResult.getProcessCommandList();
        processReceivedCommand(processCommandList, channel);

        List<String> sendingCommandList = processResult.getSendingCommandList();
        processSendingCommands(sendingCommandList, channel);

        return true;
    }

    /**
     * Проверка, надо ли обрабатывать новые данные канала. Игнорирование неактивных
     * каналов
     *
     * @param channel канал
     * @param channelState состояние канала
     * @return Истина - канал в состоянии Warning или Working, Ложь - нет
     */
    @Override
    public boolean needProcessNewData(IChannel channel, ChannelState channelState) {
        if (channel != null) {
            ChannelStateType channelStateType = channelState.getChannelStateType();
            // Only Warning and Working let data through; New, Fault or any other type leave
            // received lines unread this cycle.
            return channelStateType.equals( ChannelStateType.Warning) || channelStateType.equals( ChannelStateType.Working);
        }
        return false;
    }

    @Override
    public boolean processEventList(List<Event> eventList, IChannel channel, IEventSender eventSender) {
        eventList.forEach(event -> {
            Log.log("GSMModemNumber_" + channel.getChannelInfo().getChannelId(), "ChannelDataController").info("get event:" + event.getValue());
            SendingEventsQueueController.getInstance().addEvent(event);
        });

        return true;
    }

    @Override
    public boolean processReceivedCommand(List<ReceivedCommand> receivedCommandList, IChannel channel) {
        receivedCommandList.forEach(rc ->
                Terminal.getInstance().addEventToTerminal( channel.getChannelInfo().getChannelId(), rc));
        return true;
    }

    @Override
    public boolean processSendingCommands(List<String> commandsList, IChannel channel) {
        IRawATSender rawATSender = channel.getRawATSender();
        // Without a raw sender nothing is sent and false is returned; otherwise null and empty
        // strings are skipped, so a list of "AT", "" and null sends only "AT".
        if( rawATSender != null){
            commandsList.stream()
                    .filter(Objects::nonNull)
                    .filter(at -> !at.isEmpty())
                    .forEach( rawATSender::sendRawAT);
            return true;
        }
        return false;
    }
}
