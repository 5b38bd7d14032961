package dorneza.channel.channel_controller;

import dorneza.channel.IChannel;
import dorneza.channel.channel_controller.exception.ChannelAlreadyRegisterException;
import dorneza.channel.channel_controller.exception.ChannelNotFoundException;
import dorneza.channel.channel_state.ChannelState;
import dorneza.channel.channel_state.ChannelStateController;
import dorneza.channel.channel_state.ChannelStateType;
import dorneza.channel.channel_state.IChannelStateController;
import dorneza.channel.init.ChannelInitializer;
import dorneza.channel.init.ChannelRestarter;
import dorneza.channel.init.ChannelStopper;
import dorneza.channel.init.IChannelInitializer;
import dorneza.channel.init.IChannelRestarter;
import dorneza.channel.init.IChannelStopper;
import dorneza.channel.raw_at.cyclable.Cyclable;
import dorneza.channel.service_channel.IServiceChannel;
import dorneza.configuration.ChannelInfo;
import dorneza.interfaces.IEventHandler;
import dorneza.interfaces.IEventSender;
import dorneza.tasks.ScheduleTaskController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Класс управляет работой каналов: регистрация, инициализация каналов,
 * проверка состояния канала и пр.
 *
 */
public class ChannelController extends Cyclable implements IChannelController {

    /**
     * список обработчиков каналов - канал под управлением
     */
    private final Map<String, SingleChannelController> singleChannelControllerMap = new ConcurrentHashMap<>();
    /**
     * список обработчиков сервис каналов
     */
    private final Map<String, ServiceChannelController> serviceChannelControllerMap = new ConcurrentHashMap<>();
    /**
     * Список сервис-каналов по портам
     */
    private final Map<String, IServiceChannel> serviceChannelMap = new ConcurrentHashMap<>();
    /**
     * Declared before the initializer, stopper and restarter because field initializers run in
     * textual order. Moving it below them would hand them null. The initializer and stopper share
     * this one instance.
     */
    private ScheduleTaskController scheduleTaskController = new ScheduleTaskController();
    /**
     * обработчик инициализации канала
     */
    private IChannelInitializer channelInitializer = new ChannelInitializer(scheduleTaskController);
    /**
     * обработчик остановки канала
     */
    private IChannelStopper channelStopper = new ChannelStopper(scheduleTaskController);
    /**
     * обработчик выполнения перезагрузки канала
     */
    private IChannelRestarter channelRestarter = new ChannelRestarter(channelStopper, channelInitializer);
    /**
     * Обработчик статуса канала
     */
    private IChannelStateController channelStateController = new ChannelStateController();
    /**
     * обработчик полученных данных от канала
     */
    private IChannelDataController channelDataController = new ChannelDataController();

    /**
     * обработчик событий
     */
    IEventHandler eventHandler;

    /**
     * обработчик отправки событий
     */
    IEventSender eventSender;

    /**
     * Сохранение обработчика событий
     *
     * @param eventHandler обработчик событий
     */
    public void setEventHandler(IEventHandler eventHandler) {
        // Read only inside registerChannel, so channels registered before this call keep the
        // handler they were given then.
        this.eventHandler = eventHandler;
    }

    /**
     * Сохранение обработчика отправки событий
     *
     * @param eventSender обработчик отправки событий
     */
    public void setEventSender(IEventSender eventSender) {
        // Like the event handler, already registered channels keep the sender they received at
        // registration.
        this.eventSender = eventSender;
    }

    /**
     * Регистрация канала: сохранение в списке каналов, подготовка к работе
     *
     * @param channel канал
     * @return Истина - канал успешно зарегистрирован; Ложь - канал не
     * зарегистрирован
     * @throws ChannelAlreadyRegisterException исключение - канал уже
     * существует
     */
    @Override
    public boolean registerChannel(IChannel channel) throws ChannelAlreadyRegisterException {
        // A null channel or a channel without info is refused with false rather than an exception.
        if (channel == null) {
            return false;
        }
        ChannelInfo channelInfo = channel.getChannelInfo();
        if (channelInfo == null) {
            return false;
        }
        String channelId = channelInfo.getChannelId();
        // A repeated channel id throws before any controller thread is created or started.
        if (singleChannelControllerMap.containsKey(channelId)) {
            throw new ChannelAlreadyRegisterException(channelId);
        }

        // Every registered channel starts in the New state, whatever it was before.
        ChannelState newChannelState = new ChannelState(ChannelStateType.New);
        SingleChannelController singleChannelController = new SingleChannelController(channel);
        singleChannelController.setChannelState(newChannelState);
        singleChannelController.setControllers(
                channelInitializer, channelRestarter,
                channelDataController,
                channelStateController);
        // Passes the handlers as they are now; a later setter call does not reach this controller.
        singleChannelController.setEventHandlers(eventHandler, eventSender);
        // The thread is started before the map entry exists, so lookups by this id throw
        // ChannelNotFoundException until the put below.
        singleChannelController.start();
        singleChannelControllerMap.put(channelId, singleChannelController);
        return true;
    }

    /**
     * Returns null for an unknown port. ConcurrentHashMap throws NullPointerException on a null
     * port.
     */
    public IServiceChannel getServiceChannel(String port) {
        return serviceChannelMap.getOrDefault(port, null);
    }

    public void addServiceChannel(IServiceChannel serviceChannel) {
        // A second service channel on the same port replaces the first. A null port throws
        // NullPointerException.
        serviceChannelMap.put(serviceChannel.getPort(), serviceChannel);
    }

    public void removeServiceChannel(String port) {
        serviceChannelMap.remove(port);
    }

    /**
     * Получение имён зарегистрированных каналов
     *
     * @return список имён каналов
     */
    @Override
    public String[] getChannelNames() {
        // Returns a snapshot array; channels registered later are not in it.
        return singleChannelControllerMap.keySet().toArray(new String[0]);
    }

    /**
     * Получение объекта - статуса канала.
     *
     * @param channelName имя канала
     * @return объект состояние канала
     * @throws ChannelNotFoundException исключение - канал не найден
     */
    @Override
    public ChannelState getChannelState(String channelName) throws ChannelNotFoundException {
        // An unknown name throws rather than returning null.
        if (!singleChannelControllerMap.containsKey(channelName)) {
            throw new ChannelNotFoundException(channelName);
        }
        return singleChannelControllerMap.get(channelName).getChannelState();

    }

    /**
     * Получение мапы объектов - статуса каналов по именам каналов.
     *
     * @return список состояний каналов
     */
    @Override
    public Map<String, ChannelState> getChannelStateMap() {
        // Builds a new map on each call. Collectors.toMap throws NullPointerException if any
        // controller's state is null.
        return singleChannelControllerMap.entrySet().stream()
                .collect( Collectors.toMap(Map.Entry::getKey,
                        e -> (e.getValue()).getChannelState()));
    }

    /**
     * Runs once, on the first getInstance call. The name is set before start so the thread gets it
     * from the beginning.
     */
    private ChannelController() {
        setName( getThreadName());
        start();
    }

    /**
     * Holder idiom: the instance and its thread are created lazily, and JVM class initialization
     * makes this thread-safe.
     */
    public static ChannelController getInstance() {
        return ChannelContollerHolder.INSTANCE;
    }

    /**
     * The controller's own cycle does nothing; per-channel work runs in each
     * SingleChannelController thread.
     */
    @Override
    public void doAction() {

    }

    @Override
    public boolean cycleCheck() {
        return true;
    }

    @Override
    public long getCycleDelay() {
        return 1000L;
    }

    @Override
    public String getThreadName() {
        return"channelController";
    }


    private static class ChannelContollerHolder {
        private final static ChannelController INSTANCE = new  ChannelController();
    }

    public ScheduleTaskController getScheduleTaskController() {
        return scheduleTaskController;
    }

    /**
     * Returns the live map, not a copy, so callers' changes affect this controller.
     */
    public Map<String, ServiceChannelController> getServiceChannelControllerMap() {
        return serviceChannelControllerMap;
    }
}
