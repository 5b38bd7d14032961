package dorneza.channel.init;

import dorneza.channel.IChannel;
import dorneza.channel.channel_state.ChannelState;

/**
 * Интерфейс для классов, котоорые выполняют иницализация каналов
 */
public interface IChannelInitializer {
    
    /**
     * Инициализация канала. Выполняется только для каналов, которые требуют инициализации,
     * для этого используется метод needInitialize. После успешной инициализации канал 
     * переходит в состояние Working. Если инициализация не произошла после нескольких попыток,
     * канал переходит в состояние Fault
     * @return - новое состояние канала после попытки инициализации
     */
    ChannelState initChannel(IChannel channel);      
    
    /**
     * Called after a successful connect. It starts receiving and sending for the channel and
     * queues its first commands.
     */
    public void onAfterSuccessInit(IChannel channel);
    
    //Проверка канала на необходимость инициализации
    public boolean needInitialize(IChannel channel, ChannelState channelState);
}
