package dorneza.channel.channel_controller;

import dorneza.channel.IChannel;
import dorneza.channel.channel_controller.exception.ChannelAlreadyRegisterException;
import dorneza.channel.channel_controller.exception.ChannelNotFoundException;
import dorneza.channel.channel_state.ChannelState;

import java.util.Map;

/**
 * Интерфейс контроллера каналов
 *
 */
public interface IChannelController {

    /**
     * Регистрация канала
     */
    boolean registerChannel(IChannel channel) throws ChannelAlreadyRegisterException;

    /**
     * Получение состояния канала
     */
    ChannelState getChannelState(String channelName) throws ChannelNotFoundException;

    /**
     * Получение списка имен каналов
     */
    String[] getChannelNames();

    /**
     * Получение списка каналов с их состояниями
     */
    Map<String, ChannelState> getChannelStateMap();

}
