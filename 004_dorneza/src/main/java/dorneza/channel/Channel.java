/*
 * Holds one modem channel's fixed configuration and the parts attached to it at runtime: a
 * connection, a raw AT sender and receiver, and a service channel that may be shared with other
 * channels. The init methods attach parts, removeConnection and removeServiceChannel tear them
 * down, and checkState looks only at the connection. Every field except the configuration is null
 * until its init method runs.
 */
package dorneza.channel;

import dorneza.channel.channel_controller.ChannelController;
import dorneza.channel.connection.IConnection;
import dorneza.channel.raw_at.IRawATReceiver;
import dorneza.channel.raw_at.IRawATSender;
import dorneza.channel.raw_at.RawATReceiver;
import dorneza.channel.raw_at.RawATSender;
import dorneza.channel.service_channel.IServiceChannel;
import dorneza.configuration.ChannelInfo;

import smpo.common.toolbox.Log;

/**
 *Канал работы с GSM модемом
 *
 */
public class Channel implements IChannel {

    private final ChannelInfo channelInfo;
    /**
     * Null until initConnection and again after removeConnection.
     */
    private IConnection connection;
    private IRawATSender rawATSender;
    private IRawATReceiver rawATReceiver;
    private IServiceChannel serviceChannel;

    /**
     * Инициализация канала по переданной информации о канале
     */
    public Channel(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    /**
     *Получение информации о канале
     */
    @Override
    public ChannelInfo getChannelInfo() {

        return channelInfo;
    }

    /**
     *Получение соединения канала
     */
    @Override
    public IConnection getConnection() {

        return connection;
    }


    /**
     * Получение интерфейса отправки данных
     */
    @Override
    public IRawATSender getRawATSender() {
        return rawATSender;
    }

    /**
     * Получение интерфейса получения данных
     */
    @Override
    public IRawATReceiver getRawATReceiver() {
        return rawATReceiver;
    }

    /**
     * Проверка состояния канала
     */
    @Override
    public StateCheckResult checkState() {

        // The null check comes first so isConnected is never called on null; the fail text tells a
        // missing connection apart from a disconnected one.
        if(connection == null)
            return StateCheckResult.createFailResult("connection is null");

        boolean connected = connection.isConnected();

        if(!connected)
            return StateCheckResult.createFailResult("disconnected");

        return StateCheckResult.createSuccessResult();
    }

    /**
     *Инициализация соединения
     * @param connection - интерфейс соединения
     */
    @Override
    public void initConnection(IConnection connection) {
        // Replaces the field without disconnecting any connection held before.
        this.connection = connection;
    }

    /**
     *Остановка соединения
     */
    private void stopConnection(){

        if(connection != null){
            // A disconnect error is logged and the field is still cleared, so the receiver and
            // sender are still stopped afterwards.
            try {
                connection.disconnect();
                Log.log("GSMModemNumber_" + channelInfo.getChannelId(),"Channel").info("disconnect");
            } catch (Exception ex) {
                Log.log("GSMModemDriver", "Channel").error(ex,ex);
            }
            connection = null;
        }
    }

    /**
     *Установка нового служебного канала
     * @param serviceChannel - служебный канал
     */
    @Override
    public void initServiceChannel(IServiceChannel serviceChannel){
        this.serviceChannel = serviceChannel;
    }

    /**
     *Остановка обработчика получения данных RAW AT
     */
    private void stopRawATReceiver(){

        if(rawATReceiver != null){

            rawATReceiver.stopReceiver();
            rawATReceiver = null;

            Log.log("GSMModemNumber_" + channelInfo.getChannelId(), "Channel").info("RawATReceiver stopped");
        }
    }

    /**
     *Остановка отправщика RAW AT
     */
    private void stopRawAtSender(){

        if(rawATSender != null){

            rawATSender.stopSender();
            rawATSender = null;

            Log.log("GSMModemNumber_" + channelInfo.getChannelId(), "Channel").info("RawAtSender stopped");
        }
    }

    /**
     *Остановка канала, обработчиков RAW AT
     */
    @Override
    public void removeConnection() {

        // Each step does nothing when its field is already null, so a second call has no effect.
        stopConnection();
        stopRawATReceiver();
        stopRawAtSender();
    }

    /**
     * Инициализация приемшика Raw AT
     */
    @Override
    public void initRawATReceiver(IConnection connection) {

        // Uses the connection passed in, not the field, and starts the receiver at once.
        rawATReceiver = new RawATReceiver(connection, channelInfo);
        rawATReceiver.startReceiver();
    }

    /**
     * Инициализация отправщика Raw AT
     */
    @Override
    public void initRawATSender(IConnection connection) {

        rawATSender = new RawATSender(connection, channelInfo);
        rawATSender.startSender();
    }

    /**
     *Удаление служебного канала
     */
    @Override
    public void removeServiceChannel() {

        if(serviceChannel != null){
            // The service channel's map is keyed by port; this channel's entry is removed under
            // its configured port.
            serviceChannel.getChannelMap().remove(getChannelInfo().getPort());

            // The service channel can serve several channels; only when its map becomes empty is
            // it removed from the controller by its own port, stopped and dropped here.
            if(serviceChannel.getChannelMap().isEmpty()){
                ChannelController.getInstance().removeServiceChannel(serviceChannel.getPort());
                serviceChannel.stopServiceChannel();
                serviceChannel = null;
            }
        }
    }
}
