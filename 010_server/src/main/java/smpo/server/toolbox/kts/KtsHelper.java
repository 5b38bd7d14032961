package smpo.server.toolbox.kts;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.enums.Event;
import smpo.common.exceptions.BlockedException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.PassKeyNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPassKey;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.KtsEntity;
import smpo.common.primitives.KtsCheckBox;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.PassKey;

/**
 * Методы для сквозной проверки КТС.
 */
public class KtsHelper {
    /**
     * Имя лога для проверки КТС
     */
    private static final String LOG_NAME = "rc-TorlaRia";

    /**
     * Данные для постановки на контроль и снятия КТС
     */
    private static final Map<KtsEntity, KtsCheckBox> ktsData = new ConcurrentHashMap<>();

    /**
     * Считанные из приборов данные КТС по ключам
     */
    private static final Map<Long, Map<String, KtsParseBox>> ktsKeysData = new ConcurrentHashMap<>();

    /**
     * После рестарта сервера ставит на контроль все сущности, помеченные как находящиеся в проверке
     */
    public static void startCheckAfterServerRestart() {
        final List<KtsEntity> entities = new ArrayList<>();

        // Sensors and sections are taken only from devices that are neither deleted nor blocked.
        // Objects are taken without that filter.
        GuardFactory.getInstance().getDeviceList().stream().filter((dev) -> (!dev.isDeleted() && !dev.isBlocked())).forEach((dev) -> {
            dev.getSensors().stream().filter((s) -> (s.isTest())).forEach((s) -> entities.add(s));
            dev.getSections().stream().filter((s) -> (s.isTest())).forEach((s) -> entities.add(s));
        });
        GuardFactory.getInstance().getObjectList().stream().filter((o) -> (o.isTest())).forEach((o) -> entities.add(o));

        for (KtsEntity entity : entities) {
            try {
                // A null starter makes the message name the server as the initiator. Entities that
                // are not ready are skipped by addToKtsCheck.
                KtsHelper.addToKtsCheck(entity, null);
            } catch (SQLException ex) {
                // A failure on one entity is logged and does not stop the others.
                Log.log(LOG_NAME, "kts-check").warn(ex, ex);
            }
        }
    }

    /**
     * Если истекло время контроля, то сущность снимается с проверки
     *
     * @param checkPeriod
     * @throws SQLException
     */
    public static void restoreIfTimeHasCome(long checkPeriod) throws SQLException {
        // Expired entities are collected first and ended in a second loop, because restoreKts
        // removes them from ktsData.
        Set<KtsEntity> toDelete = new HashSet<>();

        for (KtsEntity s : ktsData.keySet()) {
            // An entity expires once the current time passes its start time plus checkPeriod, both
            // in milliseconds. For example, a check started at 10:00:00 with checkPeriod 600000 is
            // ended by the first call after 10:10:00.
            if (AtomTime.currentTime().getTime() > ktsData.get(s).getStartTime().getTime() + checkPeriod) {
                toDelete.add(s);
            }
        }
        for (KtsEntity s : toDelete) {
            // Ending by timeout passes result 0, so the message reports an unsuccessful check and
            // the history records 0, not a skipped check.
            restoreKts(s, null, 0);
        }
    }

    /**
     * Применяет считанные из приборов данные ключей; незавершённые устаревшие данные удаляются
     *
     * @param deletePeriod время хранения незавершённых данных ключа (мс)
     */
    public static void updateKtsKeysData(Long deletePeriod) {
        for (Entry<Long, Map<String, KtsParseBox>> data : ktsKeysData.entrySet()) {
            long deviceID = data.getKey();
            try {
                updateDeviceKtsKeys(deviceID, data.getValue(), deletePeriod);
            } catch (SQLException ex) {
                Log.log(LOG_NAME, "DeviceID = " + deviceID).error(ex, ex);
            }
        }
    }

    /**
     * Обработка считанных данных ключей одного прибора
     *
     * @param deviceID
     * @param value
     * @param deletePeriod
     * @throws SQLException
     */
    private static void updateDeviceKtsKeys(long deviceID, Map<String, KtsParseBox> value, Long deletePeriod) throws SQLException {
        if (!value.isEmpty()) {
            List<IPassKey> deviceKeys = null;
            List<String> boxesToDelete = new ArrayList<>();
            for (Entry<String, KtsParseBox> boxEntry : value.entrySet()) {
                String key = boxEntry.getKey();
                KtsParseBox box = boxEntry.getValue();
                // Only finished boxes are applied. Device keys are loaded once per device, and
                // only when at least one box is finished.
                if (box.isDone()) {
                    if (deviceKeys == null) {
                        deviceKeys = PassKey.findByDeviceId(deviceID);
                    }
                    updateDeviceKtsKey(deviceKeys, box);
                    boxesToDelete.add(key);
                } else if (System.currentTimeMillis() - box.getCreationTime() > deletePeriod) {
                    boxesToDelete.add(key);
                }
            }
            // Boxes are removed after the loop, so boxes that are still fresh and unfinished stay
            // for a later pass.
            for (String key : boxesToDelete) {
                value.remove(key);
            }
        }
    }

    /**
     * Обновление ключа прибора, если его данные отличаются от считанных
     *
     * @param keys
     * @param box
     */
    private static void updateDeviceKtsKey(List<IPassKey> keys, KtsParseBox box) {
        for (IPassKey key : keys) {
            if (box.getKeyNumber().equals(key.getKey())) {
                if (!box.hasSameData(key)) {
                    try {
                        IResponsible resp = GuardFactory.getInstance().getResponsible(key.getResponsibleID());
                        // The change is written to the responsible's own key with the same id, so
                        // the broadcast of the responsible carries the updated key.
                        for (IPassKey responsibleKey : resp.getPassKeys()) {
                            if (responsibleKey.getId() == key.getId()) {
                                updateFromBox(responsibleKey, resp, box);
                            }
                        }
                    } catch (ResponsibleNotFoundException ex) {
                        Log.log(LOG_NAME, "key = " + key.toString()).error(ex, ex);
                    }
                }
            }
        }
    }

    /**
     * Запись считанных данных в ключ ответственного лица
     *
     * @param key
     * @param responsible
     * @param box
     */
    private static void updateFromBox(IPassKey key, IResponsible responsible, KtsParseBox box) {
        try {
            // Sections are cleared first. A disabled key therefore ends up with no sections and
            // KTS turned off, whatever else the box holds.
            key.getSections().clear();
            if (box.isEnabled()) {
                key.getSections().addAll(box.getSections());
                key.setKts(box.isHasKts());
            } else {
                key.setKts(false);
            }
            ((PassKey) key).update();
            BroadcastFactory.getInstance().broadcast(responsible);
        } catch (SQLException ex) {
            Log.log(LOG_NAME, "key = " + key.toString()).error(ex, ex);
        }
    }

    /**
     * Начало сквозной проверки КТС для уже существующей сущности.
     *
     * @param entity
     * @param starter
     * @return
     * @throws SQLException
     */
    public static boolean addToKtsCheck(KtsEntity entity, Object starter) throws SQLException {
        if (cantStartKtsCheck(entity)) {
            return false;
        }

        // The box returned by prepareToCheck is kept under the entity itself. Membership in the
        // check is decided only by this map, so entity equality defines "already in check".
        ktsData.put(entity, entity.prepareToCheck());
        // Sets the test flag and clears tested. Tested becomes true only when a matching event
        // reaches setTested.
        entity.setTest(true);
        entity.setTested(false);

        Log.log(LOG_NAME, "kts-check").debug("Add to KTS check " + entity);
        makeKtsMessage(entity, ": Начало проверки КТС " + findWhoMadeThis(starter));
        return true;
    }

    /**
     * Конец сквозной проверки КТС для уже существующей сущности
     *
     * @param entity
     * @param ender
     * @param result
     * @return
     * @throws SQLException
     */
    public static boolean restoreKts(KtsEntity entity, Object ender, int result) throws SQLException {
        if (isInKtsCheck(entity)) {
            entity.setTest(false);
            entity.setTested(false);
            // restoreAfterCheck needs the box saved at start, so it must run before the entry is
            // removed from ktsData.
            entity.restoreAfterCheck(ktsData.get(entity));

            ktsData.remove(entity);

            Log.log(LOG_NAME, "kts-check").debug("Remove from KTS check " + entity);
            KtsHelper.makeKtsMessage(entity, KtsHelper.makeTextForResult(result) + findWhoMadeThis(ender));

            // A negative result means the entity was not checked. It produces a message but leaves
            // the check history untouched; 0 (failure) and positive values (success) are recorded.
            if (result >= 0) {
                entity.updateCheckHistory(result);
            }
            return true;
        }
        return false;
    }

    /**
     * Пересчёт статусов прибора и объекта после проверки
     *
     * @param deviceID
     * @param sectionIndex
     * @throws SQLException
     */
    public static void recalcStatus(long deviceID, int sectionIndex) throws SQLException {
        try {
            IDevice dev = GuardFactory.getInstance().getDevice(deviceID);
            // The device is recalculated and broadcast even if its section or object cannot be
            // found afterwards. Those lookups fail silently.
            dev.calcCondition();
            BroadcastFactory.getInstance().broadcast(dev);
            try {
                final ISection section = dev.getSectionByIndex(sectionIndex);
                // Requires the object to be a GuardObject, because calcCondition(null) is called
                // on that class.
                final GuardObject o = (GuardObject) GuardFactory.getInstance().getObject(section.getObjectID());
                o.calcCondition(null);
                BroadcastFactory.getInstance().broadcast(o);
            } catch (SectionNotFoundException | ObjectNotFoundException e) {
            }
        } catch (DeviceNotFoundException e) {
        }
    }

    /**
     * Формируется соответствующее сообщение для сквозной проверки
     *
     * @param o
     * @param info
     * @throws SQLException
     */
    public static void makeKtsMessage(KtsEntity o, String info) throws SQLException {
        // -1 stays in any field the entity cannot supply. For example, an object gets no device,
        // section or sensor, and a sensor whose device or section is missing gets no object.
        long deviceId = -1, objectId = -1;
        int sensorIndex = -1, sectionIndex = -1;

        // Sensors are tested before sections and objects, and any other entity type produces no
        // message.
        if (o instanceof ISensor) {
            ISensor s = (ISensor) o;
            deviceId = s.getDeviceID();
            sectionIndex = s.getSectionIndex();
            sensorIndex = s.getIndex();
            try {
                final IDevice dev = GuardFactory.getInstance().getDevice(s.getDeviceID());
                final ISection section = dev.getSectionByIndex(s.getSectionIndex());
                objectId = section.getObjectID();
            } catch (DeviceNotFoundException | SectionNotFoundException e) {
            }
        } else if (o instanceof ISection) {
            ISection s = (ISection) o;
            objectId = s.getObjectID();
            deviceId = s.getDeviceID();
            sectionIndex = s.getIndex();
        } else if (o instanceof IGuardObject) {
            IGuardObject x = (IGuardObject) o;
            objectId = x.getId();
        } else {
            return;
        }

        try {
            Envelope env = new Envelope(1L, Event.MANUAL_TEST.getCode());
            env.setGenerated(true);
            env.setObjectID(objectId);
            env.setDeviceID(deviceId);
            env.setSection(sectionIndex);
            env.setSensor(sensorIndex);
            env.setInfo(info);
            // Any failure while building or handling the envelope is logged as a warning and not
            // rethrown.
            EventFactory.getInstance().handle(env);
            Log.log(LOG_NAME, "kts-check").debug("Generated message: " + env.toString());
        } catch (Exception ex) {
            Log.log(LOG_NAME, "kts-check").warn(ex, ex);
        }
    }

    /**
     * Нужно ли запрашивать пин: у возможных звонящих в сумме больше одного ключа или датчика КТС
     *
     * @param possibleCallers
     * @param logName
     * @param logPrefix
     * @return
     * @throws ResponsibleNotFoundException
     */
    public static boolean shouldAskPin(Set<Long> possibleCallers, String logName, String logPrefix)
            throws ResponsibleNotFoundException {
        long ktsCounter = 0;
        for (Long callerId : possibleCallers) {
            IResponsible caller = GuardFactory.getInstance().getResponsible(callerId);

            ktsCounter += caller.getPassKeys().stream().filter((key) -> (key.isKts())).count();
            // The counter is shared across all callers and the loop exits as soon as it exceeds
            // one. For example, one caller with one KTS key and another with one KTS sensor gives
            // 2, so a PIN is asked.
            if (ktsCounter > 1) {
                return true;
            }

            // Keys are counted before sensors. The sensor count stops at 2, so each caller adds at
            // most two here.
            ktsCounter += shouldAskAfterCountingSensors(caller, logName, logPrefix);
            if (ktsCounter > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Поиск датчиков для постановки на КТС со всего объекта (без фильтра по пину) с проверкой готовности к этой постановке
     *
     * @param resp
     * @param logName
     * @param logPrefix
     * @return
     * @throws BlockedException
     */
    public static List<ISensor> findSensorsForCheck(IResponsible resp, String logName, String logPrefix)
            throws BlockedException {
        return findSensorsForCheck(resp, null, logName, logPrefix);
    }

    /**
     * Поиск датчиков для постановки на КТС со всего объекта с проверкой готовности к этой постановке. Когда пин задан,
     * тогда только для данного пина вычисляются
     *
     * @param resp
     * @param pin
     * @param logName
     * @param logPrefix
     * @return
     * @throws BlockedException
     */
    public static List<ISensor> findSensorsForCheck(IResponsible resp, Long pin, String logName, String logPrefix)
            throws BlockedException {
        List<ISensor> sensorsForCheck = new ArrayList<>();
        for (long objectID : resp.getObjects()) {
            try {
                IGuardObject guardObject = GuardFactory.getInstance().getObject(objectID);
                for (long sectionID : guardObject.getSectionList()) {
                    try {
                        Set<ISensor> sensors = GuardFactory.getInstance().getSection(sectionID).getSensors();
                        for (ISensor sensor : sensors) {
                            // A null pin means no filtering; otherwise sensors with a different
                            // pin are skipped.
                            if (pin != null && !pin.equals(sensor.getPin())) {
                                continue;
                            }

                            if (sensor.isKtsSensor()) {
                                // Throws BlockedException on the first sensor or object that is
                                // not ready, which aborts the whole search. No partial list is
                                // returned.
                                isReadyForCheck(sensor);
                                isReadyForCheck(guardObject);
                                sensorsForCheck.add(sensor);
                            }
                        }
                    } catch (SectionNotFoundException ex) {
                        logError(ex, logName, logPrefix);
                    }
                }
            } catch (ObjectNotFoundException ex) {
                logError(ex, logName, logPrefix);
            }
        }
        return sensorsForCheck;
    }

    /**
     * Поиск шлейфов для постановки на КТС со всего объекта (без фильтра по пину) с проверкой готовности к этой постановке
     *
     * @param resp
     * @param logName
     * @param logPrefix
     * @return
     * @throws BlockedException
     */
    public static List<ISection> findSectionsForCheck(IResponsible resp, String logName, String logPrefix)
            throws BlockedException {
        return findSectionsForCheck(resp, null, logName, logPrefix);
    }

    /**
     * Поиск шлейфов для постановки на КТС со всего объекта с проверкой готовности к этой постановке. Когда пин задан, тогда
     * только для данного пина вычисляются
     *
     * @param resp
     * @param pin
     * @param logName
     * @param logPrefix
     * @return
     * @throws BlockedException
     */
    public static List<ISection> findSectionsForCheck(IResponsible resp, Long pin, String logName, String logPrefix)
            throws BlockedException {
        // Keyed by section id so that a section reached through several keys is returned once.
        Map<Long, ISection> sectionsForCheck = new ConcurrentHashMap<>();
        for (IPassKey passKey : resp.getPassKeys()) {
            if (pin == null || pin.equals(passKey.getPin())) {
                if (passKey.isKts()) {
                    try {
                        List<ISection> sections = findDeviceSections(passKey);
                        for (ISection section : sections) {
                            isReadyForCheck(section);
                            sectionsForCheck.put(section.getId(), section);
                        }
                    } catch (DeviceNotFoundException ex) {
                        logError(ex, logName, logPrefix);
                    }
                }
            }
        }
        return new ArrayList<>(sectionsForCheck.values());
    }

    /**
     * Поиск шлейфов для постановки на КТС по ключу с проверкой готовности к этой постановке
     *
     * @param passKeyId
     * @return
     * @throws SQLException
     * @throws PassKeyNotFoundException
     * @throws DeviceNotFoundException
     * @throws BlockedException
     */
    public static List<ISection> findSectionsForCheck(Long passKeyId)
            throws SQLException, PassKeyNotFoundException, DeviceNotFoundException, BlockedException {
        List<ISection> sectionsForCheck = findSections(passKeyId);
        // Copied because a List<ISection> cannot be passed where a List<KtsEntity> is expected.
        // The first section that is not ready throws.
        isReadyForCheck(new ArrayList<>(sectionsForCheck));
        return sectionsForCheck;
    }

    /**
     * Поиск шлейфов для снятия с КТС по ключу
     *
     * @param passKeyId
     * @return
     * @throws SQLException
     * @throws PassKeyNotFoundException
     * @throws DeviceNotFoundException
     */
    public static List<ISection> findSectionsForRestore(Long passKeyId)
            throws SQLException, PassKeyNotFoundException, DeviceNotFoundException {
        return findSections(passKeyId);
    }

    /**
     * Добавление списка сущностей на контроль
     *
     * @param entity
     * @param user
     * @param logName
     * @param logPrefix
     * @throws SQLException
     */
    public static void addEntityForCheck(List<KtsEntity> entity, Object user, String logName, String logPrefix) throws SQLException {
        for (KtsEntity s : entity) {
            // Entities that cannot start are skipped silently, but they are still logged as
            // entities for test.
            KtsHelper.addToKtsCheck(s, user);
            Log.log(logName, logPrefix).debug("Entity for test " + s.toString());
        }
    }

    /**
     * Метод проверки по событию, стоит ли объект или датчик на контроле
     *
     * @param guardObject
     * @param sourceEnvelope
     * @return
     */
    public static boolean isItInKtsCheck(IGuardObject guardObject, IEnvelope sourceEnvelope) {
        int sectionIndex = sourceEnvelope.getSection();
        int sensorIndex = sourceEnvelope.getSensor();

        // Index rules: a sensor index above 0 selects the sensor; otherwise a section index above
        // 0 selects the section; if both are 0 or below, the object is selected. At most one of
        // the three checks can be true for a given envelope.
        if (shouldCheckObject(guardObject, sectionIndex, sensorIndex)) {
            return true;
        }
        try {
            IDevice dev = GuardFactory.getInstance().getDevice(sourceEnvelope.getDeviceID());
            return shouldCheckSection(dev, sectionIndex, sensorIndex) || shouldCheckSensor(dev, sensorIndex);
        } catch (DeviceNotFoundException ex) {
            return false;
        }
    }

    /**
     * Метод обработки сквозной проверки для каждого конкретного события
     *
     * @param envelope
     * @return
     */
    public static boolean handleTorlaRiaEnvelope(IEnvelope envelope) {
        boolean isItTest = false;
        int sensorIndex = envelope.getSensor();
        int sectionIndex = envelope.getSection();

        try {
            IDevice device = GuardFactory.getInstance().getDevice(envelope.getDeviceID());
            isItTest = setSensorTested(device, sensorIndex);
            // The || short-circuits, so after one entity is marked tested the later setters are
            // not called and nothing else is marked.
            isItTest = isItTest || setSectionTested(device, sectionIndex, sensorIndex);
        } catch (DeviceNotFoundException ex) {
        }
        try {
            // The object is looked up even when a sensor or section was already marked, but it is
            // not marked in that case.
            IGuardObject object = GuardFactory.getInstance().getObject(envelope.getObjectID());
            isItTest = isItTest || setObjectTested(object, sectionIndex, sensorIndex);
        } catch (ObjectNotFoundException ex) {
        }

        return isItTest;
    }

    /**
     * Специальный метод, чтобы проверить, содержится ли кто-нибудь из поставляемого списка на КТС
     *
     * @param something
     * @throws BlockedException
     */
    public static void makeExceptionIfItAlreadyInTest(List<KtsEntity> something) throws BlockedException {
        for (KtsEntity entity : something) {
            if (isInKtsCheck(entity)) {
                // Stops at the first entity that is already in check.
                throw new BlockedException("Сущность уже находится в статусе проверки: " + entity.toString());
            }
        }
    }

    /**
     * Метод для считывания для каждого ключа данных из прибора
     *
     * @param deviceID
     * @param key
     * @param enabled
     */
    public static void addKeyEnabledData(Long deviceID, String key, boolean enabled) {
        getKtsParseBox(deviceID, key).setEnabled(enabled);
    }

    /**
     * Метод для считывания для каждого ключа данных из прибора
     *
     * @param deviceID
     * @param key
     * @param sections
     */
    public static void addSectionsData(Long deviceID, String key, List<Integer> sections) {
        getKtsParseBox(deviceID, key).setSections(sections);
    }

    /**
     * Метод для считывания для каждого ключа данных из прибора
     *
     * @param deviceID
     * @param key
     */
    public static void addKtsData(Long deviceID, String key) {
        getKtsParseBox(deviceID, key).setHasKts(true);
    }

    /**
     * Метод для считывания для каждого ключа данных из прибора
     *
     * @param deviceID
     */
    public static void addEndConfigData(Long deviceID) {
        Map<String, KtsParseBox> keys = ktsKeysData.get(deviceID);
        if (keys != null) {
            // Marks only the boxes already collected for the device. Keys reported later are
            // created without this mark. Nothing happens if the device has no boxes.
            keys.values().forEach(box -> box.setWasEndConfigKey(true));
        }
    }

    /**
     * Проверка невозможности добавления сущности на контроль
     *
     * @param entity
     * @return
     */
    public static boolean cantStartKtsCheck(KtsEntity entity) {
        // An entity is refused if it is not ready or if it is already in ktsData.
        return !entity.isReadyToCheck() || isInKtsCheck(entity);
    }

    /**
     * Внутренний метод проверки, что сущность находится под проверкой
     *
     * @param s
     * @return
     */
    private static boolean isInKtsCheck(KtsEntity s) {
        return ktsData.containsKey(s);
    }

    /**
     * Внутренний метод, для каждого ключа формирует специальную коробку с данными из прибора
     *
     * @param deviceID
     * @param key
     * @return
     */
    private static KtsParseBox getKtsParseBox(Long deviceID, String key) {
        // The per-device map and the per-key box are created on first use. putIfAbsent keeps the
        // existing one when a key is reported several times.
        ktsKeysData.putIfAbsent(deviceID, new ConcurrentHashMap<>());
        ktsKeysData.get(deviceID).putIfAbsent(key, new KtsParseBox(deviceID, key));

        return ktsKeysData.get(deviceID).get(key);
    }

    /**
     * Внутренний метод подсчёта датчиков КТС; счёт прекращается, как только их больше одного
     *
     * @param caller
     * @param logName
     * @param logPrefix
     * @return
     */
    private static int shouldAskAfterCountingSensors(IResponsible caller, String logName, String logPrefix) {
        int start = 0;
        for (long objectID : caller.getObjects()) {
            try {
                IGuardObject object = GuardFactory.getInstance().getObject(objectID);
                for (long sectionId : object.getSectionList()) {
                    try {
                        ISection section = GuardFactory.getInstance().getSection(sectionId);
                        Set<ISensor> sensors = section.getSensors();
                        for (ISensor s : sensors) {
                            if (s.isKtsSensor()) {
                                start++;
                                // Stops at 2 because the caller only needs to know whether the
                                // total exceeds one.
                                if (start > 1) {
                                    return start;
                                }
                            }
                        }
                    } catch (SectionNotFoundException ex) {
                        logError(ex, logName, logPrefix);
                    }
                }
            } catch (ObjectNotFoundException ex) {
                logError(ex, logName, logPrefix);
            }
        }
        return start;
    }

    /**
     * Внутренний метод проверки готовности сущности КТС поставки на контроль
     *
     * @param entity
     * @throws BlockedException
     */
    private static void isReadyForCheck(KtsEntity entity) throws BlockedException {
        if (!entity.isReadyToCheck()) {
            throw new BlockedException("Сущность с ТК в тревоге " + entity.toString());
        }
    }

    /**
     * Внутренний метод проверки готовности сущности КТС для поставки одного или нескольких шлейфов на контроль
     *
     * @param entities
     * @throws BlockedException
     */
    private static void isReadyForCheck(List<KtsEntity> entities) throws BlockedException {
        for (KtsEntity ktsEntity : entities) {
            if (!ktsEntity.isReadyToCheck()) {
                throw new BlockedException("Сущность с ТК в тревоге " + ktsEntity.toString());
            }
        }
    }

    /**
     * Внутренний метод поиска шлейфов для ключа
     *
     * @param passKeyId
     * @return
     * @throws SQLException
     * @throws PassKeyNotFoundException
     * @throws DeviceNotFoundException
     */
    private static List<ISection> findSections(Long passKeyId)
            throws SQLException, PassKeyNotFoundException, DeviceNotFoundException {
        List<ISection> sectionsForCheck = new ArrayList<>();
        IPassKey key = new PassKey(passKeyId);
        // A key without KTS yields an empty list rather than an exception.
        if (key.isKts()) {
            return findDeviceSections(key);
        }
        return sectionsForCheck;
    }

    /**
     * Внутренний метод логирования
     *
     * @param ex
     * @param logName
     * @param logPrefix
     */
    private static void logError(Throwable ex, String logName, String logPrefix) {
        Log.log(logName, logPrefix).error(ex, ex);
    }

    /**
     * Внутренний метод - поиск того, кто поставил\снял КТС
     *
     * @param starter
     * @return
     */
    private static String findWhoMadeThis(Object starter) {
        if (starter == null) {
            return "Сервер";
        } else if (starter instanceof IResponsible) {
            return "Ответственное лицо " + starter.toString();
        } else if (starter instanceof IUser) {
            return "Оператор " + starter.toString();
        }
        // Starters of any other type add no text to the message.
        return "";
    }

    /**
     * Внутренний метод - генерация текста для сообщения о тесте КТС
     *
     * @param result
     * @return
     */
    private static String makeTextForResult(int result) {
        // Negative: not checked; zero: unsuccessful; positive: successful.
        if (result < 0) {
            return ": Окончание проверки КТС. КТС не проверена. ";
        } else if (result == 0) {
            return ": Окончание проверки КТС. Неуспешная проверка. ";
        } else {
            return ": Окончание проверки КТС. Успешная проверка. ";
        }
    }

    private static boolean setSensorTested(IDevice device, int index) {
        if (shouldCheckSensor(device, index)) {
            try {
                return setTested(device.getSensorByIndex(index));
            } catch (SensorNotFoundException ex) {
                Log.log(LOG_NAME, "kts-check").error(ex, ex);
            }
        }
        return false;
    }

    private static boolean shouldCheckSensor(IDevice device, int sensorIndex) {
        try {
            // Index 0 or below means no sensor, so no sensor is looked up.
            return sensorIndex > 0 && isInKtsCheck(device.getSensorByIndex(sensorIndex));
        } catch (SensorNotFoundException e) {
            return false;
        }
    }

    private static boolean setSectionTested(IDevice device, int sectionIndex, int sensorIndex) {
        if (shouldCheckSection(device, sectionIndex, sensorIndex)) {
            try {
                return setTested(device.getSectionByIndex(sectionIndex));
            } catch (SectionNotFoundException ex) {
                Log.log(LOG_NAME, "kts-check").error(ex, ex);
            }
        }
        return false;
    }

    private static boolean shouldCheckSection(IDevice device, int sectionIndex, int sensorIndex) {
        try {
            // The section counts only when the event has no sensor index.
            return sensorIndex <= 0 && sectionIndex > 0 && isInKtsCheck(device.getSectionByIndex(sectionIndex));
        } catch (SectionNotFoundException e) {
            return false;
        }
    }

    private static boolean setObjectTested(IGuardObject object, int sectionIndex, int sensorIndex) {
        if (shouldCheckObject(object, sectionIndex, sensorIndex)) {
            return setTested(object);
        }
        return false;
    }

    private static boolean shouldCheckObject(IGuardObject object, int sectionIndex, int sensorIndex) {
        // The object counts only when the event names neither a section nor a sensor.
        return sensorIndex <= 0 && sectionIndex <= 0 && isInKtsCheck(object);
    }

    private static boolean setTested(KtsEntity entity) {
        entity.setTested(true);
        // Records when the entity was marked tested.
        entity.setTestedTime(AtomTime.currentTime());
        return true;
    }

    private static List<ISection> findDeviceSections(IPassKey passKey) throws DeviceNotFoundException {
        List<ISection> sections = new ArrayList<>();
        IDevice device = GuardFactory.getInstance().getDevice(passKey.getDeviceID());
        // An empty section list on the key means every section of the device. Listed indices that
        // the device lacks are skipped.
        if (!passKey.getSections().isEmpty()) {
            for (int sectionIndex : passKey.getSections()) {
                try {
                    ISection section = device.getSectionByIndex(sectionIndex);
                    sections.add(section);
                } catch (SectionNotFoundException ex) {

                }
            }
        } else {
            sections.addAll(device.getSections());
        }
        return sections;
    }
}
