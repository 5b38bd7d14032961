package dorneza.channel.channel_controller;

import dorneza.channel.IChannel;
import dorneza.channel.channel_state.ChannelState;
import dorneza.event.Event;
import dorneza.interfaces.IEventHandler;
import dorneza.interfaces.IEventSender;

import java.util.List;

import garnolor.received_command.ReceivedCommand;

/**
 *
 * Интерфейс обработки данных по каналам: управление приёмом, обработкой и информированием по действиям модема.
 * От получения данных по модему, их первичной обработке, запуску работы обработчиков информации и её информирование.
 *
 */
public interface IChannelDataController {

    /**
     * Получение новых данных с канала и их обработка: события, команды
     * для терминала и команды для отправки в модем
     */
    boolean processNewData(IChannel channel, IEventHandler eventHandler, IEventSender eventSender);

    /**
     * Проверка, надо ли обрабатывать новые данные канала (неактивные
     * каналы не обрабатываются)
     */
    boolean needProcessNewData(IChannel channel, ChannelState channelState);

    /**
     * @param eventSender отправитель событий (sender)
     */
    boolean processEventList(List<Event> eventList, IChannel channel, IEventSender eventSender);

    /**
     * Passes received commands to the terminal under the channel's id.
     */
    boolean processReceivedCommand(List<ReceivedCommand> receivedCommandList, IChannel channel);

    /**
     * Sends the non-empty commands to the modem; returns false if the channel has no sender.
     */
    boolean processSendingCommands(List<String> sendingCommandList, IChannel channel);

}
