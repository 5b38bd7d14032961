package ru.solnovex.libpk4;

import java.io.Serializable;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.solnovex.gost28147_89.GostKey256;
import ru.solnovex.libpk4.commands.IPK4Command;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;

import smpo.common.enums.Protocol;
import smpo.common.interfaces.IDevice;

public class PK4Device implements Serializable {

    /**
     * Состояние ВП.
     */
    public enum State {

        /**
         * состояние в момент создания класса.
         */
        INITIAL,
        /**
         * ВП отключился.
         */
        OFFLINE,
        /**
         * авторизация ВП еще не завершена.
         */
        CONNECTING,
        /**
         * ВП на связи.
         */
        ONLINE
    }
    /**
     * Идентификатор ВП (обычно строчный эквивалент числового идентификатора).
     */
    private final String id;
    /**
     * идентификатор "железа", из которого сделано ВП.
     */
    private String hw;
    private int version;
    private int flags;   
    /**
     * время получения последнего пакета от ВП.
     */
    private Date lastPacketTs = new Date(0);
    private byte[] lastPacket;
    /**
     * время отсыла последней команды на ВП.
     */
    private Date commandTs = new Date(0);
    private Date temporaryKeyTs = new Date(0);
    /**
     * метки ВП.
     */
    private final PK4LabelSet labels = new PK4LabelSet();
    /**
     * маркеры составных пакетов ВП.
     */
    private final PK4MarkerSet markers = new PK4MarkerSet(10);
    /**
     * состояние ВП.
     */
    private State state = State.INITIAL;
    /**
     * хост, на котором висит ВП
     */
    private String host;
    /**
     * номер порта
     */
    private int port = 0;
    private int modemCode = 0;
    
    /**
     * попытки отправить пакет со старой меткой
     */
    private int wrongLabelCounter = 0;
    /**
     * временная метка, еще не занесенная в хранилище меток.
     */
    private Long temporaryLabel = null;
    /**
     * последняя присвоенная ВП метка.
     */
    private long currentLabel;
    private int protocolType;
    private Protocol protocol = Protocol.Unknown;
    /**
     * маркер составного пакета. для каждого отправленного на ВП составного
     * пакета маркер соответствия должен быть разным.
     */
    private final AtomicInteger subpacketMarker = new AtomicInteger((int) (Math.random() * 255));
    /**
     * отправитель информации.
     *
     * @see IPK4AbstractSender
     */
    private IPK4AbstractSender sender = null;
    /**
     * последняя отправленная ВП команда.
     */
    private IPK4Command command = null;
    /**
     * маркер отправленной команды.
     */
    private int commandMarker = 0;
    /**
     * количество повторных отправок команды ВП.
     */
    private int commandCounter = 0;
    /**
     * для синхронизации между потоками отправки сигналов ВП.
     */
    private final Object commandSync = new Object();
    /**
     * номер устройства.
     */
    private String deviceNumber = null;
    /**
     * отношение к менеджеру ключей ВП.
     */
    private final PK4Protocol.IDeviceManager keyManager;
    /**
     * флаг оповещения о невалидном ключе ВП.
     */
    private boolean keyFailNotified = true;
    /**
     * признак действительности ВП.
     */
    private boolean valid = true;
    /**
     * ключ ГОСТ ВП.
     */
    private volatile GostKey256 key = GostKey256.DEFAULT;
    private volatile IDevice descriptor = null;
    private boolean todelete = false;    
    private static int MAX_ID_HOLDER_SIZE = 100;
    private final Queue<Long> idHolder = new ConcurrentLinkedQueue<>();

    /**
     * создание класса устройства.
     *
     * @param keyManager отношение к ключам ГОСТ устройств.
     * @param id идентификатор ВП. Для PK4 обычно является строчным
     * представлением id6 ВП.
     * @param hw идентификатор "железа", из которого сделано ВП.
     */
    public PK4Device(PK4Protocol.IDeviceManager keyManager, String id, String hw, String host, int port, Protocol prot) {
        this.keyManager = keyManager;
        this.id = id;
        this.hw = hw;
        this.host = host;
        this.port = port;
        commandTs = new Date(0);
        lastPacketTs = new Date(0);
        this.protocol = prot;
    }

    public void dropProcessed() {
        idHolder.clear();
    }
    
    public boolean isProcessed(PK4DeviceMessage m) {
        if (m.getId() < 0) {
            return false;
        }
        if (idHolder.contains(m.getId())) {
            return true;
        }
        idHolder.add(m.getId());
        while (idHolder.size() > MAX_ID_HOLDER_SIZE) {
            idHolder.poll();
        }
        return false;
    }

    /**
     * время последней отправленной ВП команды.
     *
     * @return время отправки команды.
     */
    public Date getCommandTs() {
        return commandTs;
    }

    /**
     * установить время отсыла последней команды.
     *
     * @param commandTs время отсыла.
     */
    public void setCommandTs(Date commandTs) {
        this.commandTs = commandTs;
    }

    /**
     * проверить, не повторяемый ли пакет пришел от ВП, по маркеру соответствия.
     *
     * @param marker маркер соответствия.
     * @return true - пакет повторяемый, иначе false.
     */
    public boolean containsMarker(int marker) {
        synchronized (markers) {
            return markers.contains(marker);
        }
    }

    /**
     * добавить маркер соответствия в хранилище маркеров ВП.
     *
     * @param marker маркер соответствия.
     */
    public void addMarker(int marker) {
        synchronized (markers) {
            markers.add(marker);
        }
    }

    /**
     * проверить, есть ли метка в хранилище меток ВП.
     *
     * @param label метка
     * @return true - метка существует, иначе false.
     */
    public boolean containsLabel(long label) {
        synchronized (labels) {
            return labels.contains(label);
        }
    }

    /**
     * получить хост, на котором сидит ВП
     */
    public String getHost() {
        return host;
    }

    /**
     * установить хост, на котором сидит устройство
     *
     * @param host
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * получить порт
     *
     * @return port
     */
    public int getPort() {
        return port;
    }

    /**
     * Установить порт
     *
     * @param port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * получить счетчик попыток отсылать пакеты устройству со старой меткой
     *
     * @return wrongLabelCounter
     */
    public int getWrongLabelCounter() {
        return wrongLabelCounter;
    }

    /**
     * инкрементировать счетчик отправки пакетов со старой меткой и вернуть
     * текущее значение счетчика
     */
    public int incrementWrongLabelCounter() {
        wrongLabelCounter++;
        return wrongLabelCounter;
    }

    /**
     * обнулить счетчик отправки пакетов со старой меткой
     */
    public void resetWrongLabelCounter() {
        wrongLabelCounter = 0;
    }

    /**
     * получить временную метку ВП.
     *
     * @return метка.
     */
    public Long getTemporaryLabel() {
        return temporaryLabel;
    }

    /**
     * получить текущую метку ВП.
     *
     * @return метка.
     */
    public long getCurrentLabel() {
        return currentLabel;
    }

    /**
     * объявить метку ВП действительной и сохранить ее в хранилище меток.
     */
    public void redeemTemporaryLabel() {
        synchronized (labels) {
            assert null != temporaryLabel;
            labels.add(temporaryLabel);
            currentLabel = temporaryLabel;
            temporaryLabel = null;
        }
    }
    
    public long emitNewLabel() {
        emitTemporaryLabel();
        redeemTemporaryLabel();
        return getCurrentLabel();        
    }

    /**
     * сгенерировать временную метку для ВП.
     *
     * @return временная метка.
     */
    public long emitTemporaryLabel() {
        synchronized (labels) {
            temporaryLabel = new Date().getTime() / 1000;
            return temporaryLabel;
        }
    }

    /**
     * установить метку для ВП.
     *
     * @param temporaryLabel метка.
     */
    public void setTemporaryLabel(Long temporaryLabel) {
        this.temporaryLabel = temporaryLabel;
    }

    /**
     * получение идентификатора устройства в числовом виде.
     *
     * @return идентификатор или 0, если его не удалось разобрать.
     */
    public long getIdLong() {
        try {
            return Long.parseLong(this.id, 10);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * получение идентификатора "железа" устройства в числовом виде.
     *
     * @return идентификатор или 0, если его не удалось разобрать.
     */
    public long getHwLong() {
        try {
            return Long.parseLong(this.hw, 10);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
    
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
    
    /**
     * установить состояние ВП.
     *
     * @param state
     * @return предыдущее состояние.
     */
    public State setState(State state) {
        State old = this.state;
        this.state = state;
        return old;
    }

    public State setOnline() {
        State s = setState(State.ONLINE);
        if (s != State.ONLINE) {
            resetWrongLabelCounter();
            lastPacketTs = new Date();
            lastPacket = null;
            commandTs = new Date(0);
            commandCounter = 0;
            this.command = null;
            keyFailNotified = true;
        }
        return s;
    }

    public State setOffline() {
        return setState(State.OFFLINE);
    }

    public State setConnecting() {
        return setState(State.CONNECTING);
    }

    public State getState() {
        return state;
    }

    public boolean isOnline() {

        return (State.ONLINE == state);
    }

    public boolean isConnecting() {
        return (State.CONNECTING == state);
    }

    /**
     * идентификатор протокола.
     *
     * @return
     */
    public int getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(int protocolType) {
        if (PK4Protocol.isInputProtocolAllowed(protocolType)) {
            this.protocolType = protocolType;
        }
    }

    /**
     * выдать очередной маркер составного пакета.
     */
    public int emitSubpacketMarker() {
        if (getProtocolType() == PK4Protocol.PROTOCOL_PK5) {
            return subpacketMarker.incrementAndGet() & 0xFFFFFFFF;
        }
        return subpacketMarker.incrementAndGet() % 255;
    }

    /**
     * идентификатор ВП.
     *
     * @return
     */
    public String getId() {
        return id;
    }

    public IPK4AbstractSender getSender() {
        return sender;
    }

    /**
     * установить отправителя для отдачи данных ВП.
     *
     * @param sender отправитель данных.
     */
    public void setSender(IPK4AbstractSender sender) {
        this.sender = sender;
    }

    public boolean send(byte[] data) {
        if (isOnline()) {
            return sender.send(data);
        } else {
            return false;
        }
    }

    public boolean forceSend(byte[] data) {
        if (isConnecting() || isOnline()) {
            return sender.send(data);
        } else {
            return false;
        }
    }

    public Date getLastPacketTs() {
        return lastPacketTs;
    }

    public void updateLastPacketTs() {
        this.lastPacketTs = new Date();
    }

    public byte[] getLastPacket() {
        return lastPacket;
    }

    public void setLastPacket(byte[] lastPacket) {
        this.lastPacket = lastPacket;
    }
        
    /**
     * отправка ВП новой команды.
     *
     * @param command команда для отправки.
     * @throws PK4Exception ошибка отправки команды.
     */
    public boolean sendCommand(IPK4Command command) throws PK4Exception {
        if (null == command) {
            throw new PK4Exception("sendCommand(): IPK4Command can not be null");
        }
        synchronized (commandSync) {
            if (null != this.command) {
                return false;
            }
            commandCounter = 0;
            return sendCommandInternal(command);
        }
    }

    private boolean sendCommandInternal(IPK4Command command) throws PK4Exception {
        PK4OutPacket packet = command.compile(this);
        if (sender.send(packet.getData())) {
            commandTs = new Date();
            this.command = command;
            commandMarker = packet.getDescriptor().getCommandMarker();
            return true;
        } else {
            return false;
        }
    }

    /**
     * распознавание доставленности последней отправленной ВП команды.
     *
     * @param delivered true - команда доставлена; false - команда
     * недоставлена.
     */
    public void doneCommand(boolean delivered, PK4MessageSubpacket result) {
        IPK4Command cmd;
        synchronized (commandSync) {
            if (null == this.command) {
                return;
            }
            cmd = command;
            command = null;

            commandTs = new Date();
            commandCounter = 0;
            commandMarker = 0;
        }
        if (null != cmd.getCallback()) {
            cmd.getCallback().onDelivered(this, delivered, cmd, result);
        }
    }

    public boolean isCommandSent(int marker) {
        synchronized (commandSync) {
            if (null == command) {
                return false;
            }
            return commandMarker == marker;
        }
    }

    /**
     * проверить не превышение таймаута отправленной на ВП команды.
     *
     * @param ts дата проверки.
     * @param timeout таймаут в секундах.
     * @param limit количество перепосылок после таймаута.
     * @return true, если попытки исчерпаны или повторная отправка не удалась. иначе - false.
     */
    public boolean checkCommandTimedOut(Date ts, long timeout, long limit) {
        synchronized (commandSync) {
            if (null == command) {
                return false;
            }
            long diff = PK4Utils.secondsBetween(ts, commandTs);
            if (diff > timeout) {
                commandCounter++;
                if (commandCounter >= limit) {
                    return true;
                }
                try {
                    return !sendCommandInternal(command);
                } catch (PK4Exception ex) {
                    Logger.getLogger(PK4Device.class.getName()).log(Level.SEVERE, null, ex);
                    return true;
                }
            }

            return false;
        }
    }

    public void updateHw(String hw) {
        if (this.id.equals(this.hw)) {
            this.hw = hw;
        }
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public Date getTemporaryKeyTs() {
        return temporaryKeyTs;
    }

    public void setTemporaryKeyTs(Date temporaryKeyTs) {
        this.temporaryKeyTs = temporaryKeyTs;
    }

    public GostKey256 getKey() {
        return key;
    }

    public void setKey(GostKey256 key) {
        this.key = key;
    }

    public boolean isKeyFailNotified() {
        return keyFailNotified;
    }

    public void setKeyFailNotified(boolean keyFailNotified) {
        this.keyFailNotified = keyFailNotified;
    }

    public boolean isValid() {

        return valid;
    }

    public void invalidate() {
        valid = false;

    }

    public void clearData() {
        labels.clear();
        markers.clear();
        temporaryLabel = null;
        currentLabel = 0;
        subpacketMarker.set((int) (Math.random() * 255));
        state = State.INITIAL;
        protocolType = 0;
        lastPacket = null;
        updateLastPacketTs();
    }

    @Override
    public String toString() {
        return "PK4Device{" + "id=" + id + ", hw=" + hw + ", version=" + version + ", flags=" + flags + ", lastPacketTs=" + lastPacketTs + ", lastPacket=" + lastPacket + ", commandTs=" + commandTs + ", temporaryKeyTs=" + temporaryKeyTs + ", labels=" + labels + ", markers=" + markers + ", state=" + state + ", host=" + host + ", port=" + port + ", wrongLabelCounter=" + wrongLabelCounter + ", temporaryLabel=" + temporaryLabel + ", currentLabel=" + currentLabel + ", protocolType=" + protocolType + ", subpacketMarker=" + subpacketMarker + ", sender=" + sender + ", command=" + command + ", commandMarker=" + commandMarker + ", commandCounter=" + commandCounter + ", commandSync=" + commandSync + ", deviceNumber=" + deviceNumber + ", keyManager=" + keyManager + ", keyFailNotified=" + keyFailNotified + ", valid=" + valid + '}';
    }

    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * @return the descriptor
     */
    public IDevice getDescriptor() {
        return descriptor;
    }

    /**
     * @param obj the descriptor to set
     */
    public void setDescriptor(IDevice obj) {
        descriptor = obj;
    }

    /**
     * @return the todelete
     */
    public boolean isTodelete() {
        return todelete;
    }

    /**
     * @param todelete the todelete to set
     */
    public void setTodelete(boolean todelete) {
        this.todelete = todelete;
    }
    
    public void setModemCode(int number) {
        modemCode = number;
    }
    
    public int getModemCode() {
        return modemCode;
    }
}
