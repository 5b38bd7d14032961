/*
 * Models one guarded site on the server, loading it from an objects row, writing it back and
 * working out its alarm, fault and guard condition from incoming envelopes. construct fills the
 * fields from a ResultSet and pulls related rows (phones, categories, special days, sections,
 * responsibles). calcCondition is the central path: it compares before and after statuses, opens,
 * extends or closes Alarm and Fault records, writes billing events, and then persists and
 * broadcasts only when something changed. The cached condition, type and equipmentType objects are
 * looked up in GuardFactory from their ids, and every id setter keeps the two in step. Sections
 * queued through getSectionAdd and getSectionRemove are applied only on the next rawUpdate.
 */
package smpo.server.primitives;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import kros.common.tariff.interfaces.IBilling;
import kros.common.tariff.primitives.Billing;
import kros.common.tariff.primitives.BillingType;

import ru.solnovex.epps.toolbox.EPPSBuffer;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.BillingEvent;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.HistoryType;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IAlarm;
import smpo.common.interfaces.IConditionSource;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IFault;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IHistory;
import smpo.common.interfaces.IObjectType;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IReactor;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IRouter;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.Address;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.KtsCheckBox;
import smpo.common.primitives.Location;
import smpo.common.prototypes.GuardObjectPrototype;
import smpo.common.prototypes.ResponsiblePrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.data.EquipmentType;
import smpo.server.data.ObjectCondition;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.Watchdog;
import smpo.server.network.websocket.WebSocketFactory;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;
import smpo.server.toolbox.kts.KtsHelper;

/**
 * Identity is the database id, so a freshly built instance keeps objectID -1 until rawUpdate
 * inserts it and reads back the generated key.
 */
public class GuardObject extends GuardObjectPrototype implements Cloneable, IGuardObject, IConfigurable, IDBObject {

    /**
     * Field initializers run after the superclass constructor, so every constructor starts from
     * the GuardFactory entries for id -1 unless it reassigns these afterwards.
     */
    protected ObjectCondition condition = GuardFactory.getInstance().getObjectCondition(-1L);
    protected IObjectType type = GuardFactory.getInstance().getObjectType(-1L);
    /**
     * Stays null until an equipment type id is resolved by construct, the packet constructor,
     * apply, clone or a setter.
     */
    protected EquipmentType equipmentType = null;
    /**
     * Sections handed in by callers to be attached to this object; rawUpdate drains the queue
     * through updateSectionsData, after the object has its final id.
     */
    private final transient Queue<Section> sectionAdd = new ConcurrentLinkedQueue<>();
    /**
     * Sections to be detached; drained in the same rawUpdate pass, after the additions.
     */
    private final transient Queue<Section> sectionRemove = new ConcurrentLinkedQueue<>();
    /**
     * Selects ids for one watcher whose status has the 0x8000 bit set and whose updated time lies
     * strictly between the two bounds.
     */
    private static final String FIND_DELETED_BY_TIME_AND_WATCHER_ID = "SELECT id FROM objects WHERE id_watcher = ? AND (status & x'8000'::integer) != 0 AND updated > ? AND updated < ?";
    /**
     * Returns the newest row by id among event codes 5 and 6, which bill stores as BillingEvent
     * ordinals; findBillingEvent maps the code back to the enum.
     */
    private static final String FIND_BILLING_EVENT = "SELECT event FROM objects_billing WHERE id_object = ? AND event in (5,6) order by id DESC limit 1";

    /**
     * Leaves condition and type at the -1 lookups from the field initializers.
     */
    public GuardObject() throws SQLException {
    }

    public GuardObject(String description) throws SQLException {
        super(description);
    }

    /**
     * The superclass reads the ids from the packet, but the field initializers have already
     * replaced the cached objects with the -1 defaults, so they are resolved again here from the
     * parsed ids.
     */
    public GuardObject(byte[] packet, int offset) throws SQLException {
        super(packet, offset);
        this.condition = GuardFactory.getInstance().getObjectCondition(this.conditionID);
        this.type = GuardFactory.getInstance().getObjectType(this.typeID);
        this.equipmentType = GuardFactory.getInstance().getEquipmentType(this.equipmentTypeID);
    }

    /**
     * Expects a row with every objects column (list uses SELECT *), then runs further queries for
     * watch, phones, categories, special days and sections, and returns this so callers can chain
     * it after new GuardObject().
     */
    public GuardObject construct(ResultSet rs) throws SQLException {
        // Timestamp columns are read through a UTC calendar, so last_packet, last_alarm,
        // blocked_start and updated are taken as UTC values.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.objectID = rs.getLong("id");
        // A NULL pnumber becomes an empty string; rawUpdate turns an empty number back into SQL
        // NULL, so the value survives a save and reload.
        this.number = rs.getString("pnumber")==null?"":rs.getString("pnumber");
        this.nContract = rs.getString("contract_number")==null?"":rs.getString("contract_number");
        this.address =  new Address();
        this.address.setCountry(rs.getString("country"));
        this.address.setCity(rs.getString("city"));
        this.address.setStreet(rs.getString("street"));
        this.address.setHouse(rs.getString("house"));
        this.address.setBuilding(rs.getString("building"));
        this.address.setCorpus(rs.getString("corpus"));
        this.address.setFloor(rs.getString("floor"));
        this.address.setZip(rs.getString("zip"));
        this.address.setFlat(rs.getString("flat"));
        this.address.setDoorway(rs.getString("doorway"));
        this.address.setCodeIntercom(rs.getString("code_intercom"));
        this.address.setRegion(rs.getString("region"));
        this.address.setDistrict(rs.getString("district"));
        this.address.setPlaceType(rs.getString("place_type"));
        // Enum.valueOf throws on a null or unknown name, and these exceptions are not caught here,
        // so such a row makes construct fail.
        this.alarmStatus = AlarmStatus.valueOf(rs.getString("alarm_status"));
        this.faultStatus = FaultStatus.valueOf(rs.getString("fault_status"));
        this.guardStatus = GuardStatus.valueOf(rs.getString("guard_status"));
        this.conditionID = rs.getLong("id_condition");
        this.remark = rs.getString("remark");
        this.description =rs.getString("description");
        this.typeID = rs.getLong("id_type");
        this.bearing = rs.getDouble("bearing");
        this.distance = rs.getDouble("distance");
        this.location = new Location();
        this.location.setLatitude(rs.getDouble("lat"));
        this.location.setLongitude(rs.getDouble("lon"));
        this.status = rs.getInt("status");
        this.nOrder = rs.getString("n_order");
        this.nPacket = rs.getString("n_packet");
        this.name = rs.getString("object_name");
        this.customName = rs.getString("custom_name");
        this.entCode = rs.getString( "ent_code" );
        this.rooms = rs.getString( "rooms" );
        this.xlocation = rs.getString( "location" );
        this.defenseless = rs.getString( "defenseless" );
        this.route = rs.getString( "route" );
        this.dislocation = rs.getString( "dislocation" );
        this.entrance = rs.getString( "entrance" );
        this.nService = rs.getString( "n_service" );
        this.debt = rs.getDouble ( "debt" );
        this.lastPacketTime = rs.getTimestamp("last_packet",cal);
        this.lastAlarmTime = rs.getTimestamp("last_alarm",cal);
        this.police = rs.getString("police");
        this.lampPlace = rs.getString("lamp_place");
        this.onBlocked=rs.getString("on_blocked");
        this.talks=rs.getString("talks");
        this.serviceOrgName=rs.getString("service_name");
        this.equipmentTypeID=rs.getLong("id_equipment_type");
        this.blockedStart=rs.getTimestamp("blocked_start",cal);
        this.blockedTime=rs.getLong("blocked_time");
        this.watcherID=rs.getLong("id_watcher");
        this.responsibleID=rs.getLong("id_responsible");
        this.jupiter7RefToDevice = rs.getLong("jupiter7_ref_todevice");
        this.contractId = rs.getLong("id_contract");
        // If no watch exists for this object, getNewWatchID creates and stores one, so loading an
        // object can write a new watch as a side effect.
        try{
            watchID = GuardFactory.getInstance().getWatchIDByObjectID(objectID);
        }catch(WatchNotFoundException ex){
            Log.log("server", "watch not found for ObjectID: " + this.objectID).warn(ex,ex);
            watchID = getNewWatchID();
        }
        this.phones=ObjectPhone.list(objectID);
        // Cleared first so a reload replaces the categories and does not add to them.
        this.categories.clear();
        try (Statement st=DB.connect("data").createStatement()){
        ResultSet rss=st.executeQuery("SELECT category_id FROM object_categories WHERE object_id = "+objectID);
        while (rss.next()){
            this.categories.add(rss.getLong("category_id"));
        }
        }
        // Resolved only after all the id columns above have been read.
        this.condition = GuardFactory.getInstance().getObjectCondition(this.conditionID);
        this.type = GuardFactory.getInstance().getObjectType(this.typeID);
        this.equipmentType = GuardFactory.getInstance().getEquipmentType(this.equipmentTypeID);
        this.updated = rs.getTimestamp("updated", cal);
        // A NULL updated column falls back to the current atomic time, so rawUpdateCondition never
        // writes a null.
        if (this.updated == null) {
            this.updated = AtomTime.currentTime();
        }
        // A missing or malformed nest falls back to this server's nest from Settings.
        try {
            this.nest = UUID.fromString(rs.getString("nest"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            this.nest = Settings.getInstance().getNest();
        }
        try {
            // host uses the same fallback, the local nest, when the column is empty or not a UUID.
            this.host = UUID.fromString(rs.getString("host"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            this.host = Settings.getInstance().getNest();
        }
        try {
            // A null uuid is left null here; rawUpdate creates one on the next save.
            this.uuid = UUID.fromString(rs.getString("uuid"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            this.uuid = null;
        }
        this.specialDays.clear();
        specialDays.addAll(SpecialDays.findSpecialDays(watcherID, this.objectID, true));
        // Tags are stored comma-joined, so for example "red, blue" gives "red" and "blue" after
        // trimming; empty pieces are skipped.
        for(String s: rs.getString("tags").split(",")){
            if (!s.trim().replaceAll("^\\s+", "").isEmpty()){
                this.tags.add(s.trim().replaceAll("^\\s+", "" ));
            }
        }
        // These refreshes run after objectID and watcherID are set because each filters by them;
        // restoreCondition comes last because it reads the resolved condition and may write and
        // broadcast.
        refreshSectionsList();
        refreshResponsibles();
        
        refreshCalendar();
        
        restoreCondition();
        return this;
    }

        /**
         * Rebuilds the list from GuardFactory's global responsibles: only entries that are not
         * deleted, belong to the same watcher and list this object id are kept.
         */
        public void refreshResponsibles() {
        synchronized (this.responsibles) {
            this.responsibles.clear();
            for (IResponsible r : GuardFactory.getInstance().getResponsibleList()) {
                if ((!r.isDeleted()) && (r.getWatcherId() == this.watcherID) && (r.getObjects().contains(this.objectID))) {
                    this.responsibles.add(r);
                }
            }
        }
        // Sorts case-insensitively on last name, name, surname and title joined without
        // separators; for example "a","b","","" sorts before "a","c","","". The sort runs after
        // the synchronized block ends.
        Collections.sort(this.responsibles, new Comparator<IResponsible>() {
            @Override
            public int compare(IResponsible o1, IResponsible o2) {
                return (o1.getLastName() + o1.getName() + o1.getSurname() + o1.getTitle()).toLowerCase().compareTo((o2.getLastName() + o2.getName() + o2.getSurname() + o2.getTitle()).toLowerCase());
            }
        });
    }

    /**
     * Walks every section of every non-deleted device in GuardFactory and keeps the ids pointing
     * at this object, so the cost grows with the total number of sections.
     */
    public void refreshSectionsList() {
        synchronized (this.sectionList) {
            this.sectionList.clear();
            for (IDevice dev : GuardFactory.getInstance().getDeviceList()) {
                if (!dev.isDeleted()) {
                    for (ISection s : dev.getSections()) {
                        if (s.getObjectID() == this.objectID) {
                            this.sectionList.add(s.getId());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Brings the condition in line with stored alarms. A condition id other than 2 with active
     * alarms becomes Alarm and condition 2, and is persisted and broadcast. Condition 2 with no
     * active alarms goes back to -1 and NotAlarm in memory only. Any other case is left as it is.
     */
    public ObjectCondition restoreCondition() throws SQLException {
        List<IAlarm> activeAlarms = Alarm.findActiveByObjectID(objectID);
        if((this.condition.getId()!=2) && (!activeAlarms.isEmpty())){
            this.setAlarmStatus(AlarmStatus.Alarm);
            this.setConditionID(2);
            updateCondition();
            BroadcastFactory.getInstance().broadcast(this.getCondition());
        }
        else if((this.condition.getId()==2) && (activeAlarms.isEmpty())){
            this.setConditionID(-1);
            this.setAlarmStatus(AlarmStatus.NotAlarm);
        }
        
        return this.condition;
    }

    /**
     * Synchronized on the instance so concurrent envelopes cannot interleave status changes.
     * Passing null means an internal recalculation: history is then not appended, and the
     * calculated envelope serves as the source.
     */
    public synchronized ObjectCondition calcCondition(Envelope sourceEnvelope) throws SQLException {
        // A blocked or deleted object has all three statuses cleared and takes condition 5
        // directly; conditionID is not touched, and nothing is persisted or broadcast in this
        // branch.
        if ((this.isBlocked()) || (this.isDeleted())) {
            this.setAlarmStatus(AlarmStatus.NotAlarm);
            this.setFaultStatus(FaultStatus.NotFault);
            this.setGuardStatus(GuardStatus.NotGuard);
            this.condition = GuardFactory.getInstance().getObjectCondition(5);
        } else {
            // Both options default to off when the watcher or the parameter is missing; w then
            // stays null, and the helper methods treat a null watcher as having no options.
            boolean createAlarmsForUnguardedObjects = false;
            IWatcher w = null;
            try {
                w = GuardFactory.getInstance().getWatcher(this.watcherID);
                createAlarmsForUnguardedObjects = (boolean) w.getParam("createAlarmsForUnguardedObjects");
            } catch (WatcherNotFoundException | ParameterNotFoundException e) {
            }
            // Taken before the calls below so that any guard status change they make can be
            // detected and billed.
            GuardStatus before = this.guardStatus;

            refreshSectionsList();
            // Holds the reserved-power flag before recalculation; further down it is turned into
            // "did the flag flip".
            boolean changed = this.isReservedPower();
            // Recorded before sourceEnvelope may be replaced by the calculated envelope, since
            // later checks must know whether a real message arrived.
            boolean generated = sourceEnvelope == null;

            AlarmStatus saveAlarm = this.alarmStatus;
            GuardStatus saveGuard = this.guardStatus;
            FaultStatus saveFault = this.faultStatus;

            
            // The superclass builds the envelope describing the current state; its type decides
            // the condition chosen below.
            IEnvelope ex = super.getConditionEnvelope();
            // Partial and Guard both bill ARMED and NotGuard bills DISARMED; other statuses write
            // nothing. A database error is logged so that the condition update still goes ahead.
            if (before != this.guardStatus) {
                try {
                    switch (this.guardStatus) {
                        case Partial:
                        case Guard:
                            bill(BillingEvent.ARMED);
                            break;
                        case NotGuard:
                            bill(BillingEvent.DISARMED);
                            break;
                    }
                } catch (SQLException e) {
                    Log.log( "server", "object").warn(e,e);
                }
            }
            changed = this.isReservedPower() != changed;
            // Any change in alarm, guard or fault status against the snapshot also makes the
            // object persist and broadcast.
            changed = changed
                    || (this.alarmStatus != saveAlarm)
                    || (this.guardStatus != saveGuard)
                    || (this.faultStatus != saveFault);
            
            int type = ex.getType();
            // A copy is taken so that setting the type and colors does not change the envelope the
            // superclass returned.
            Envelope calculatedEnvelope = new Envelope(ex);
            calculatedEnvelope.setType(type);
            calculatedEnvelope.updateColorsByType(type);
            ObjectCondition c = GuardFactory.getInstance().getObjectCondition(calculatedEnvelope);
            this.condition = c;
            if (sourceEnvelope == null) {
                sourceEnvelope = calculatedEnvelope;
            }
            // While KtsHelper reports the object in a check for this envelope, no new alarm is
            // raised below.
            boolean ktsCheck = KtsHelper.isItInKtsCheck(this, sourceEnvelope);
            boolean devBlocked = false;
            boolean devSuspended = false;
            boolean isReservedPowerAlarm = false;
            boolean devReserved = false;
            boolean devChanFault = false;
            // Blocked (also by license) and suspended flags come from any device. Reserved power
            // alarm, reserved channel and channel fault count only from devices that are neither
            // blocked nor suspended. Ids with no device in GuardFactory are skipped.
            for (long id : this.getDeviceList()) {
                try {
                    IDevice dev = GuardFactory.getInstance().getDevice(id);
                    if (dev.isBlocked() || dev.isBlockedByLicense()) {
                        devBlocked = true;
                    }
                    if (dev.isSuspended()) {
                        devSuspended = true;
                    }
                    if (!(dev.isBlocked() || dev.isBlockedByLicense() || dev.isSuspended())) {
                        if (dev.isReservedPowerAlarm()) {
                            isReservedPowerAlarm = true;
                        }
                    }
                    if (!(dev.isBlocked() || dev.isBlockedByLicense() || dev.isSuspended())) {
                        if (dev.isReservedChannel()) {
                            devReserved = true;
                        }
                    }

                    if (!(dev.isBlocked() || dev.isBlockedByLicense() || dev.isSuspended())) {
                        if (dev.isChanFault()) {
                            devChanFault = true;
                        }
                    }
                } catch (DeviceNotFoundException e) {
                }
            }
            // Only differences from the stored flags mark the object as changed, so repeat
            // envelopes with the same device state do not cause a write.
            if (this.isDevBlocked() != devBlocked) {
                changed = true;
                this.setDevBlocked(devBlocked);
            }
            if (this.isDevSuspended() != devSuspended) {
                changed = true;
                this.setDevSuspended(devSuspended);
            }
            if (this.isDevReserved() != devReserved) {
                changed = true;
                this.setDevReserved(devReserved);
            }
            if (this.isDevChanFault() != devChanFault) {
                changed = true;
                this.setDevChanFault(devChanFault);
            }
            List<IAlarm> active = Alarm.findActiveByObjectID(this.objectID);


            // With no active alarm, a new one is considered only outside a check and when
            // something alarms: the object's own flags, a reserved-power alarm, or either envelope
            // having type 2 or 11.
            if (active.isEmpty()) {
                if (!ktsCheck && ((isAlarmed()) || (isArmAlarmed()) || (isReservedPowerAlarm) || (sourceEnvelope.getType() == 2) || (sourceEnvelope.getType() == 11) || (calculatedEnvelope.getType() == 2) || (calculatedEnvelope.getType() == 11))) {
                    // Reasons to alarm even when the object is not armed: watcher-controlled event
                    // codes, device conditions, an out-of-time area disarm, penetration or a SIM
                    // change.
                    boolean shouldAlarmAnyway = isAlarmedByKtsOption(w, sourceEnvelope) || isAlarmedByDifferentOptions(w, sourceEnvelope) || (isItAreaDisarmedOutOfTimeMessage(sourceEnvelope))
                            || (sourceEnvelope.getCode() == Event.ALARM_PENETRATION.getCode()) || (sourceEnvelope.getCode() == Event.SIM_CHANGED.getCode());
                    // A HACK event from a device set to ignore tamper never opens an alarm; every
                    // other event passes this filter.
                    boolean alarmedByTamper = isAlarmedByTamperMessage(sourceEnvelope);
                    if(alarmedByTamper) {
                        if (shouldAlarmAnyway || createAlarmsForUnguardedObjects || (this.getGuardStatus() == GuardStatus.Guard) || (this.getGuardStatus() == GuardStatus.Partial)) {
                            this.setAlarmStatus(AlarmStatus.Alarm);
                            this.setConditionID(2L);
                            changed = true;
                            // The source envelope is kept as the reason when it is itself of alarm
                            // type 2 or 11; otherwise the calculated envelope is recorded.
                            IEnvelope alarmedEnvelope = ((sourceEnvelope.getType() == 2) || (sourceEnvelope.getType() == 11)) ? sourceEnvelope : calculatedEnvelope;
                            IAlarm createdAlarm = createAlarm(alarmedEnvelope);
                            // createAlarm returns null when the object, device or sensor
                            // suppresses alarms; the status is then reverted and fixCondition
                            // picks the condition from the remaining statuses, and the conditionID
                            // sync further down overwrites the 2 set above.
                            if (createdAlarm == null) {
                                this.setAlarmStatus(AlarmStatus.NotAlarm);
                                fixCondition();
                            }
                        }
                    }
                }
            } else if ((this.getAlarmStatus() != AlarmStatus.Alarm) || (this.getConditionID() != 2L)) {
                this.setAlarmStatus(AlarmStatus.Alarm);
                this.setConditionID(2L);
                changed = true;
            }
            // History is appended to open alarms only for a real envelope that names a device. The
            // type mapping is 2 or 11 to Alarm, 4 to Arm or Disarm by event, 6 to Fault, and 8
            // with ENTER or ZONE_RESTORE to Unknown; any other type adds nothing.
            if ((!generated) && (!active.isEmpty()) && (sourceEnvelope.getDeviceID() > 0L)) {
                HistoryType ht = null;
                switch (sourceEnvelope.getType()) {
                    case 2:
                    case 11:
                        ht = HistoryType.Alarm;
                        break;
                    case 4:
                        ht = Event.getValue(sourceEnvelope.getCode()).isArm() ? HistoryType.Arm : HistoryType.Disarm;
                        break;
                    case 6:
                        ht = HistoryType.Fault;
                        break;
                    case 8:
                        switch (Event.getValue(sourceEnvelope.getCode())) {
                            case ENTER:
                                ht = HistoryType.Unknown;
                                break;
                            case ZONE_RESTORE:
                                ht = HistoryType.Unknown;
                                break;
                        }
                        break;
                }
                if (ht != null) {
                    // Each active alarm receives its own History instance, stored and broadcast;
                    // an Alarm entry also clears the DPU-accepted flag on that alarm and saves and
                    // broadcasts it again.
                    for (IAlarm a : active) {
                        IHistory h = new History(ht, sourceEnvelope.getKey() + " " + sourceEnvelope.getFormattedMessage());
                        a.addHistory(h);
                        h.setReasonEnvelope(sourceEnvelope);
                        ((Alarm) a).updateHistory();
                        BroadcastFactory.getInstance().broadcast(h);
                        if (ht == HistoryType.Alarm) {
                            a.setStatusAcceptedDPU(false);
                            ((Alarm) a).update();
                            BroadcastFactory.getInstance().broadcast(a);
                        }
                    }
                }
            }
            
            
            // The superclass returns null when there is no fault; otherwise a copy is worked on.
            IEnvelope f = super.getFaultEnvelope();
            if (f != null) {
                f = new Envelope(f);
            }
            List<IFault> active1 = Fault.findActiveByObjectID(this.objectID);
            // Three cases: a fault with no open record creates one (from the source if it is type
            // 6, else from the fault envelope); no fault with open records closes them all; both
            // present with a real type 6 source add history to each open fault.
            if ((f != null) && (active1.isEmpty())) {
                Envelope ee = (Envelope) (sourceEnvelope.getType() == 6 ? sourceEnvelope : f);
                this.setFaultStatus(FaultStatus.Fault);
                createFault(ee);
                changed = true;
            } else if ((f == null) && (!active1.isEmpty())) {
                removeFault(null);
                this.setFaultStatus(FaultStatus.NotFault);
                changed = true;
            } else if ((!generated) && (f != null) && (!active1.isEmpty()) && (sourceEnvelope.getType() == 6)) {
                this.setFaultStatus(FaultStatus.Fault);
                for (IFault fault : active1) {
                    IHistory h = new History(HistoryType.Fault, sourceEnvelope.getKey() + " " + sourceEnvelope.getFormattedMessage());
                    fault.addHistory(h);
                    ((Fault) fault).updateHistory();
                    changed = true;
                    BroadcastFactory.getInstance().broadcast(h);
                }
            }
            // An unresolved condition is replaced by fixCondition, which always returns true, so
            // this always counts as a change.
            if (this.condition.getId() == -1) {
                changed = fixCondition();
            }
            // Keeps the persisted id in step with whatever condition the steps above chose.
            if (this.conditionID != this.condition.getId()) {
                this.conditionID = this.condition.getId();
                changed = true;
            }

            // Only a change is written and pushed; a failure in the WebSocket push is logged so
            // that the broadcast still happens.
            if (changed) {
                updateCondition();
                try{
                    WebSocketFactory.getInstance().addObject(this);
                }catch(Exception e) {
                    Log.log( "HTTP","WebsocketFactory").error("Ошибка обновления информации об объекте"+e);
                }
                BroadcastFactory.getInstance().broadcast(getCondition());
            }

            // Device conditions in the inherited toBroadcast collection go out on every call that
            // reaches this branch, changed or not.
            for (IDevice dev : toBroadcast) {
                BroadcastFactory.getInstance().broadcast(dev.getCondition());
            }
        }
        return this.condition;
    }

    /**
     * processKts defaults to true when there is no watcher or parameter, so these event codes
     * alarm unless a watcher turns the option off.
     */
    private  boolean isAlarmedByKtsOption(IWatcher w, IEnvelope source) {
        boolean processKts = true;
        try {
            if (w != null) {
                processKts = (boolean)w.getParam("processKts");
            }
        } catch (ParameterNotFoundException e) { }
        return processKts && (source.getCode() == Event.SILENT_ALARM.getCode()
                || source.getCode() == Event.ALARM_BY_BUTTON.getCode()
                || source.getCode() == Event.FIRE_WARNING.getCode()
                || source.getCode() == Event.DRAWDOWN.getCode()
                || source.getCode() == Event.FLAME.getCode()
                || source.getCode() == Event.GAS.getCode()
                || source.getCode() == Event.FLOOD.getCode()
                || source.getCode() == Event.FIRE.getCode());
    }

    /**
     * Besides the check, this clears each device's in-memory reserved-power alarm flag when the
     * watcher option is off or missing. It returns true if any device still has a reserved-power
     * alarm, is cold or hot, or has a box open, extender hacked or case shaken without tamper
     * being ignored.
     */
    private boolean isAlarmedByDifferentOptions(IWatcher w, IEnvelope source) {
        boolean reservedPowerAlarm = false;
        try {
            if (w != null) {
                reservedPowerAlarm = (boolean)w.getParam("reservedPowerAlarm");
            }
        } catch (ParameterNotFoundException e) { }
        boolean force = false;
        for (long id : getDeviceList()) {
            try {
                IDevice dev = GuardFactory.getInstance().getDevice(id);
                if (!reservedPowerAlarm && dev.isReservedPowerAlarm()) {
                    dev.setReservedPowerAlarm(false);
                }
                if (dev.isReservedPowerAlarm() ||
                        dev.isCold() || dev.isHot() ||
                        ((dev.isBoxOpened() || dev.isExtenderHacked() ||
                        isAlarmedByCaseShakedOption(dev, source)) &&
                        !dev.isTamperIgnored())) {
                    force = true;
                }
            } catch (DeviceNotFoundException e) { }
        }
        return force;
    }

    /**
     * Case shaking counts only for the device that sent the envelope, not for the object's other
     * devices.
     */
    private boolean isAlarmedByCaseShakedOption(IDevice device, IEnvelope source) {
        return (device.getId() == source.getDeviceID())
                && (source.getCode() == Event.CASE_SHAKED.getCode());
    }

    /**
     * Defaults to true, and also returns true when the sending device is unknown; only a HACK
     * event from a device that ignores tamper gives false.
     */
    private boolean isAlarmedByTamperMessage(IEnvelope source) {
        boolean alarmed = true;
        if (source.getCode() == Event.HACK.getCode()) {
            try {
                IDevice dev = GuardFactory.getInstance().getDevice(source.getDeviceID());
                alarmed = !dev.isTamperIgnored();
            } catch (DeviceNotFoundException e) { }
        }
        return alarmed;
    }

    private boolean isItAreaDisarmedOutOfTimeMessage(IEnvelope source) {
        return source.getCode() == Event.AREA_DISARMED_OUT_OF_TIME.getCode();
    }

    public ObjectCondition getVisualCondition() {
        return this.condition;
    }

    @Override
    public String toString() {
        // An unsaved object (id -1) shows only its name; otherwise it shows number and name, for
        // example "0123: Warehouse".
        return this.objectID == -1L ? this.name : getNumber() + ": " + this.name;
    }

    public IObjectType getType() {
        return this.type;
    }

    /**
     * Replaces all routes with one Router per group in GuardFactory; the set is cleared under its
     * lock and refilled after the lock is released.
     */
    public void findNearGroups(IReactor reactor) {
        synchronized (this.routeSet) {
            this.routeSet.clear();
        }
        for (IGuardGroup g : GuardFactory.getInstance().getGroupList()) {
            Router n = new Router(this, (GuardGroup) g, reactor);
            this.routeSet.add(n);
        }
    }

    /**
     * Adds a route only when none exists for that group; an unknown group id is logged and nothing
     * is added.
     */
    public void addRouteFromGroup(long id, IReactor reactor) {
        if (getRouteByGroup(id) == null) {
            try {
                Router n = new Router(this, (GuardGroup) GuardFactory.getInstance().getGroup(id), reactor);
                synchronized (this.routeSet) {
                    this.routeSet.add(n);
                }
            } catch (GroupNotFoundException ex) {
                Log.log( "server", "object").warn(ex,ex);
            }
        }
    }

    /**
     * Linear search by group id; null when the object has no route to that group.
     */
    public IRouter getRouteByGroup(long id) {
        synchronized (routeSet) {
            for (IRouter n : routeSet) {
                if (n.getGroup().getId() == id) {
                    return (Router) n;
                }
            }
            return null;
        }
    }

    /**
     * Equality is by objectID alone, so two unsaved objects with id -1 compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if ((o != null) && ((o instanceof GuardObject))) {
            return ((GuardObject) o).objectID == this.objectID;
        }
        return false;
    }

    /**
     * Builds a new instance field by field: location, address and each responsible are cloned,
     * sections and categories are copied, and phones start as a new empty list. Returns null if
     * the constructor throws SQLException.
     */
    @Override
    public IGuardObject clone() {
        GuardObject guardObject;
        try {
            guardObject = new GuardObject();
        } catch (SQLException ex) {
            return null;
        }
        guardObject.objectID = this.objectID;
        guardObject.typeID = this.typeID;
        guardObject.conditionID = this.conditionID;
        guardObject.clusterID = this.clusterID;
        guardObject.status = this.status;

        guardObject.number = this.number;
        guardObject.description = this.description;
        guardObject.remark = this.remark;
        guardObject.location = this.location.clone();

        guardObject.nContract = this.nContract;
        guardObject.contractId = this.contractId;
        guardObject.address = this.address.clone();

        guardObject.bearing = this.bearing;
        guardObject.distance = this.distance;
        guardObject.nOrder = this.nOrder;
        guardObject.nPacket = this.nPacket;
        guardObject.name = this.name;
        guardObject.customName = this.customName;
        guardObject.equipmentTypeID = this.equipmentTypeID;

        guardObject.entCode = this.entCode;
        guardObject.rooms = this.rooms;
        guardObject.xlocation = this.xlocation;
        guardObject.defenseless = this.defenseless;
        guardObject.route = this.route;
        guardObject.dislocation = this.dislocation;
        guardObject.entrance = this.entrance;
        guardObject.nService = this.nService;
        guardObject.serviceOrgName = this.serviceOrgName;
        guardObject.debt = this.debt;
        guardObject.lastPacketTime = this.lastPacketTime;
        guardObject.lastAlarmTime = this.lastAlarmTime;
        guardObject.police = this.police;
        guardObject.lampPlace = this.lampPlace;
        guardObject.onBlocked = this.onBlocked;
        guardObject.watcherID = this.watcherID;
        guardObject.responsibleID = this.responsibleID;
        guardObject.talks = this.talks;
        
        guardObject.watchID = this.watchID;

        synchronized (this.sectionList) {
            this.sectionList.forEach((id) -> {
                guardObject.sectionList.add(id);
            });
        }
        guardObject.categories.addAll(this.categories);
        guardObject.responsibles = (List) (this.responsibles.stream().map((responsible) -> {
            return ((ResponsiblePrototype)responsible).clone();
        }).collect(Collectors.toList()));

        guardObject.phones = new ArrayList<>();
        // Cached objects are looked up again from the copied ids, not shared with the source
        // instance.
        guardObject.condition = GuardFactory.getInstance().getObjectCondition(this.conditionID);
        guardObject.type = GuardFactory.getInstance().getObjectType(this.typeID);
        guardObject.equipmentType = GuardFactory.getInstance().getEquipmentType(this.equipmentTypeID);

        guardObject.alarmStatus = this.alarmStatus;
        guardObject.faultStatus = this.faultStatus;
        guardObject.guardStatus = this.guardStatus;
        guardObject.specialDays.clear();
        guardObject.specialDays.addAll(this.specialDays);
        guardObject.uuid = this.uuid;
        guardObject.reservedChannel = this.reservedChannel;
        guardObject.chanFault = this.chanFault;
        return guardObject;
    }

    /**
     * Returns the new Alarm, or null when no alarm is created. Device, section and sensor are
     * resolved from the envelope; any lookup failure simply leaves that one null. The envelope's
     * object id is filled in when it is -1.
     */
    public IAlarm createAlarm(IEnvelope env) throws SQLException {
        Alarm a = null;
        IHistory h = null;
        IDevice dev = null;
        ISection sec = null;
        ISensor sen = null;


        if (env != null) {
            try {
                dev = GuardFactory.getInstance().getDevice(env.getDeviceID());
                try {
                    sec = dev.getSectionByIndex(env.getSection());
                } catch (SectionNotFoundException e) {
                }
                try {
                    sen = dev.getSensorByIndex(env.getSensor());
                } catch (SensorNotFoundException e) {
                }
            } catch (DeviceNotFoundException e) {
            }

            if (env.getObjectID() == -1L) {
                env.setObjectID(this.objectID);
            }
        }
        // No alarm for a foreign or blocked object, a blocked or suspended device, a blocked or
        // test sensor, or a test sensor in a test section.
        if ((isForeign()) || (isBlocked()) || ((dev != null) && ((dev.isBlocked()) || (dev.isSuspended()))) || ((sen != null) && ((sen.isBlocked()) || (sen.isTest()))) || ((sec != null) && (sec.isTest()) && (sen != null) && (sen.isTest()))) {
        } else {
            // A CHANNEL_FAIL event alarms only when the object is armed or partly armed; any other
            // event, or no envelope, alarms whatever the guard status.
            if ((getGuardStatus() == GuardStatus.Guard) || (getGuardStatus() == GuardStatus.Partial) || (env == null) || (env.getCode() != Event.CHANNEL_FAIL.getCode())) {
                a = new Alarm();
                a.setActive(true);
                a.setObjectID(this.objectID);
                a.setWatcherId(this.watcherID);
                h = new History(HistoryType.Alarm, env == null ? -1L : env.getResponsibleID(), env == null ?
                        "ОБНАРУЖЕНО ТРЕВОЖНОЕ СОСТОЯНИЕ" : env.getKey() + " " + env.getFormattedMessage());
                if (env != null) {
                    h.setReasonEnvelope(env);
                }
                a.addHistory(h);
                a.setTime(AtomTime.currentTime());
                a.setDescription(env == null ?
                        "ОБНАРУЖЕНО ТРЕВОЖНОЕ СОСТОЯНИЕ" : env.getKey() + " " + env.getFormattedMessage());

                // The reason envelope is set on the alarm only for types 2, 11 and 6, while the
                // history entry keeps it for every type.
                if (((env != null) && ((env.getType() == 2) || (env.getType() == 11) || (env.getType() == 6)))) {
                    a.setReasonEnvelope(env);
                }
                // The alarm is stored before its history, and both are broadcast after both
                // writes.
                a.update();
                a.updateHistory();
                BroadcastFactory.getInstance().broadcast(a);
                BroadcastFactory.getInstance().broadcast(h);
            }
        }
        return a;
    }

    /**
     * Like createAlarm but without the guard-status and test-section rules, and with the reason
     * set for any envelope; returns null only when the object, device or sensor suppresses it.
     */
    public IFault createFault(IEnvelope env) throws SQLException {
        Fault fault = null;
        IDevice dev = null;
        ISection sec = null;
        ISensor sen = null;


        if (env != null) {
            try {
                dev = GuardFactory.getInstance().getDevice(env.getDeviceID());
                try {
                    sec = dev.getSectionByIndex(env.getSection());
                } catch (SectionNotFoundException e) {
                }
                try {
                    sen = dev.getSensorByIndex(env.getSensor());
                } catch (SensorNotFoundException e) {
                }
            } catch (DeviceNotFoundException e) {
            }

            if (env.getObjectID() == -1L) {
                env.setObjectID(this.objectID);
            }
        }

        if ((isForeign()) || (isBlocked()) || ((dev != null) && ((dev.isBlocked()) || (dev.isSuspended()))) || ((sen != null) && ((sen.isBlocked() || sen.isTest())))) {
        } else {
            fault = new Fault();
            fault.setActive(true);
            fault.setObjectID(this.objectID);
            fault.setWatcherId(this.watcherID);
            IHistory h = new History(HistoryType.Fault, env == null ? -1L : env.getResponsibleID(), env == null ?
                    "ОБНАРУЖЕНО НЕИСПРАВНОЕ СОСТОЯНИЕ" : env.getKey() + " " + env.getFormattedMessage());
            fault.addHistory(h);
            fault.setTime(AtomTime.currentTime());
            fault.setDescription(env == null ?
                    "ОБНАРУЖЕНО НЕИСПРАВНОЕ СОСТОЯНИЕ" : env.getKey() + " " + env.getFormattedMessage());
            if (env != null) {
                fault.setReasonEnvelope(env);
            }
            fault.update();
            fault.updateHistory();
            BroadcastFactory.getInstance().broadcast(fault);
            BroadcastFactory.getInstance().broadcast(h);
        }
        return fault;
    }

    /**
     * Closes every active fault with a Done history (default text when env is null), stores and
     * broadcasts it, then sends object, contract, devices and fault to each active broadcast whose
     * console.mode is 1. A missing parameter, device or contract silently skips the rest of that
     * broadcast's sends.
     */
    public void removeFault(Envelope env) throws SQLException {
        for (IFault a : Fault.findActiveByObjectID(this.objectID)) {
            if (a.isActive()) {
                a.setActive(false);
                IHistory h = new History(HistoryType.Done, -1L, env == null ? "ВОССТАНОВЛЕНИЕ ПОСЛЕ НЕИСПРАВНОСТИ" : env.getKey() + " " + env.getFormattedMessage());
                a.addHistory(h);
                ((Fault) a).update();
                ((Fault) a).updateHistory();

                BroadcastFactory.getInstance().broadcast(a);
                BroadcastFactory.getInstance().broadcast(h);

                for (Broadcast br : BroadcastFactory.getInstance().getBroadcasts()) {
                    try {
                        if (br.isActive() && (int)br.getContextValue("console.mode") == 1) {
                            IContract c = GuardFactory.getInstance().getContract(this.contractId);
                            br.send(this);
                            br.send(c);
                            for (long id : this.getDeviceList()) {
                                IDevice dev = GuardFactory.getInstance().getDevice(id);
                                br.send(dev);
                            }
                            br.send(a);
                        }
                    } catch (ParameterNotFoundException | DeviceNotFoundException | ContractNotFoundException e) {
                    }
                }
            }
        }
    }

    /**
     * Builds the summary used for lists. It refreshes the section list first, so the device column
     * reflects current GuardFactory data.
     */
    public GuardObjectShort getShort() throws SQLException {
        GuardObjectShort o = new GuardObjectShort();
        o.setAddress(this.address.toReadeableString());
        o.setDescription(description);
        o.setNumber(getNumber());
        o.setName(name);
        o.setObjectID(objectID);
        o.setType(type.toString());
        o.setStatus(this.status);
        o.setTags(String.join(", ", tags));
        // An id of -1 means no contract, shown with the fixed manager-mode text; any failure
        // loading the contract or customer leaves both fields unset.
        if (this.contractId != -1L) {
            try {
                Contract ct = (Contract)GuardFactory.getInstance().getContract(this.contractId);
                o.setnContract(ct.getNumber());
                Customer customer = (Customer)GuardFactory.getInstance().getCustomer(ct.getCustomerID());
                o.setContractOwner(customer.getName());
            } catch (Exception e) { }
        } else {
            o.setnContract("");
            o.setContractOwner("Объект в режиме менеджера");
        }

        // Device numbers are joined with ", " and deduplicated by device id; for example two
        // sections on device "100" and one on "200" give "100, 200".
        o.setDevices("");
        refreshSectionsList();
        Set<Long> listedDevices = new HashSet<>();
        for (long id : sectionList) {
            try {
                ISection sec = GuardFactory.getInstance().getSection(id);
                if ((sec.getObjectID() == this.objectID)
                        && (!listedDevices.contains(sec.getDeviceID()))) {
                    if (!o.getDevices().isEmpty()) {
                        o.setDevices(o.getDevices() + ", ");
                    }
                    o.setDevices(o.getDevices() + GuardFactory.getInstance().getDevice(sec.getDeviceID()).getNumber());
                    listedDevices.add(sec.getDeviceID());
                }
            } catch (SectionNotFoundException e) {
            } catch (DeviceNotFoundException e) {
            }
        }
        o.setReservedChannel(this.reservedChannel);
        o.setChanFault(this.chanFault);
        o.setCondition(this.condition);
        
        // Each facet gets its own condition: alarm maps to 2 or -1, fault to 6 or -1, guard to 4,
        // 11, 5 or -1 for Guard, Partial, NotGuard and anything else.
        if(alarmStatus==AlarmStatus.Alarm) 
            o.setAlarmCondition(GuardFactory.getInstance().getObjectCondition(2));
        else o.setAlarmCondition(GuardFactory.getInstance().getObjectCondition(-1));
        
        if(faultStatus==FaultStatus.Fault) {
            // A clone is taken so that the image and description set below change only this
            // summary's copy, not the instance GuardFactory returned. A channel fault takes
            // priority over a reserved channel.
            o.setFaultCondition((ObjectCondition) GuardFactory.getInstance().getObjectCondition(6 ).clone());
            if(chanFault) {
                o.getFaultCondition().setImage("one-brown-stroke.png");
                o.getFaultCondition().setDescription("Неисправность канала связи");
            
            }
            else if(reservedChannel) {
                o.getFaultCondition().setImage("one-brown-lined.png");
                o.getFaultCondition().setDescription("Резервный канал связи");
            }
            
        }
        else o.setFaultCondition(GuardFactory.getInstance().getObjectCondition(-1));
        
        if(guardStatus==GuardStatus.Guard) 
            o.setArmCondition(GuardFactory.getInstance().getObjectCondition(4));
        else if(guardStatus==GuardStatus.Partial)
            o.setArmCondition(GuardFactory.getInstance().getObjectCondition(11));
        else if(guardStatus==GuardStatus.NotGuard)
            o.setArmCondition(GuardFactory.getInstance().getObjectCondition(5));
        else o.setArmCondition(GuardFactory.getInstance().getObjectCondition(-1));
        return o;
    }

    /**
     * Always throws; this type has no configuration descriptor.
     */
    public ConfigDescriptor getConfig() {
        throw new UnsupportedOperationException();
    }

    public void setConfig(ConfigDescriptor config) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Loads every row without the 0x8000 status bit, highest id first; each row runs construct, so
     * each object adds several further queries.
     */
    public static List<GuardObject> list() throws SQLException {
        List<GuardObject> ret = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM objects WHERE (status & x'8000'::integer) = 0 ORDER BY id DESC");
            while (rs.next()) {
                ret.add(new GuardObject().construct(rs));
            }
        }
        return ret;
    }
    
    /**
     * Replaces categories by deleting all rows and inserting one per id; a failed insert is logged
     * and the remaining categories are still inserted.
     */
    public void updateCategories() throws SQLException{
        try (Statement st=DB.connect("data").createStatement()){
            st.executeUpdate("DELETE FROM object_categories  WHERE object_id = "+this.objectID);
        }
        categories.forEach((item)-> {
            try (PreparedStatement ps=DB.connect("data").prepareStatement("INSERT INTO object_categories (category_id, object_id) VALUES(?,?)")) {
                ps.setLong(1, item);
                ps.setLong(2, this.objectID);
                ps.execute();
            } catch (SQLException ex) {
                Logger.getLogger(GuardObject.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /**
     * Removes blank numbers from memory, deletes stored phones whose exact number is no longer in
     * the list, then saves each remaining phone under this object id. The loop restarts after each
     * removal because removing from a list while iterating it with for-each would throw
     * ConcurrentModificationException.
     */
    private void updatePhones() throws SQLException {
        boolean found;
        do {
            found = false;
            for (IPhone c : this.phones) {
                if (c.getPhone().trim().isEmpty()) {
                    found = true;
                    this.phones.remove(c);
                    break;
                }
            }
        } while (found);
        for (IPhone x : ObjectPhone.list(this.objectID)) {
            found = false;
            for (IPhone c : this.phones) {
                if (x.getPhone().equals(c.getPhone())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ((ObjectPhone) x).delete();
            }
        }
        for (IPhone c : this.phones) {
            ((ObjectPhone) c).setObjectID(this.objectID);
            ((ObjectPhone) c).update();
        }
    }

    /**
     * Marks this server as host before writing the condition columns.
     */
    @Override
    public IConditionSource updateCondition() throws SQLException {
        this.host = Settings.getInstance().getNest();
        return rawUpdateCondition();
    }

    /**
     * Writes only condition, status and the three status enums plus updated, nest and host; nest
     * and host must be non-null here because toString is called on them. Enums go through PGType
     * as named database types.
     */
    @Override
    public IConditionSource rawUpdateCondition() throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE objects SET id_condition = ?, status = ?, alarm_status = ?, fault_status = ?, guard_status = ?, updated = ?, nest = ?, host = ? WHERE id = ?")) {
            ps.setLong(1, this.conditionID);
            ps.setInt(2, this.status);
            ps.setObject(3, new PGType("AlarmStatus").value(this.alarmStatus.name()));
            ps.setObject(4, new PGType("FaultStatus").value(this.faultStatus.name()));
            ps.setObject(5, new PGType("GuardStatus").value(this.guardStatus.name()));

            ps.setTimestamp(6, this.updated);
            ps.setString(7, this.nest.toString());
            ps.setString(8, this.host.toString());
            ps.setLong(9, this.objectID);
            ps.executeUpdate();
        }
        return this;
    }

    /**
     * Stamps this server's nest and the current time, then performs the full write.
     */
    @Override
    public Object update() throws SQLException {
        this.nest = Settings.getInstance().getNest();
        this.updated = AtomTime.currentTime();
        return rawUpdate();
    }

    /**
     * Saves all columns by UPDATE when objectID is 0 or more, or by INSERT ... RETURNING id for a
     * new object. Parameters 1 to 67 are shared by both statements and the UPDATE adds the id as
     * 68. After the write it saves sections, categories, phones and special days, and reloads the
     * derived lists.
     */
    @Override
    public IGuardObject rawUpdate() throws SQLException {
        // A missing uuid, nest or host is filled before the statement so the toString calls below
        // never see null.
        if (this.uuid == null) {
            this.uuid = GuardFactory.getInstance().createUuid();
        }
        if (this.nest == null) {
            this.nest = Settings.getInstance().getNest();
            this.updated = AtomTime.currentTime();
        }

        if (this.host == null) {
            this.host = this.nest;
        }
        // Must be read before the insert replaces the -1 id.
        setJustCreated(this.objectID < 0L);
        try (PreparedStatement ps = DB.connect("data").prepareStatement(this.objectID >= 0L ? "UPDATE objects SET "
                + "pnumber = ?, contract_number = ?, country = ?, city = ?, street = ?, house = ?, building = ?, corpus = ?, floor = ?, zip = ?, flat = ?, doorway = ?, code_intercom = ?, "
                + "id_condition = ?, remark = ?, description = ?, "
                + "id_type = ?, bearing = ?, distance = ?, lat = ?, lon = ?, status = ?, "
                + "n_order = ?, n_packet = ?, object_name = ?, ent_code = ?, rooms = ?, location = ?, defenseless = ?, route = ?, dislocation = ?, entrance = ?, "
                + "n_service = ?, debt = ?, stoped = ?, last_packet = ?, last_alarm = ?, last_change = ?, time_received = ?,police=?, lamp_place = ?, on_blocked = ?, "
                + "date_contract_start = ?, date_contract_stop = ?, date_contract_end = ?, id_equipment_type = ?, "
                + "timezone = ?, id_watcher = ?, custom_name = ?, alarm_status = ?, fault_status = ?, guard_status = ?, blocked_start = ?, blocked_time = ?, updated = ?, nest = ?, id_responsible = ?, host = ?, "
                + "uuid = ?, jupiter7_ref_todevice = ?, tags = ?, talks = ?, service_name = ?, id_contract = ?, region = ?, district = ?, place_type = ? WHERE id = ?"
                : "INSERT INTO objects (pnumber, contract_number, country, city, street, house, building, corpus, floor, zip, flat, doorway, code_intercom, id_condition, remark, description, id_type, bearing, distance, "
                + "lat, lon, status, n_order, n_packet, object_name, ent_code, rooms, location, defenseless, route, dislocation, entrance, n_service, "
                + "debt, stoped, last_packet, last_alarm, last_change, time_received,police, lamp_place, on_blocked, date_contract_start, date_contract_stop, date_contract_end, id_equipment_type, timezone, id_watcher, custom_name, "
                + "alarm_status, fault_status, guard_status, blocked_start, blocked_time, updated, nest,id_responsible, host, uuid, jupiter7_ref_todevice, tags, talks, service_name, id_contract, region, district, place_type) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id")) {
            // Stores an empty number as SQL NULL, matching how construct reads NULL back as "".
            if (this.number.isEmpty()) {
                ps.setObject(1, null);
            } else {
                ps.setString(1, this.number);
            }
            ps.setString(2, this.nContract);
            ps.setString(3, this.address.getCountry());
            ps.setString(4, this.address.getCity());
            ps.setString(5, this.address.getStreet());
            ps.setString(6, this.address.getHouse());
            ps.setString(7, this.address.getBuilding());
            ps.setString(8, this.address.getCorpus());
            ps.setString(9, this.address.getFloor());
            ps.setString(10, this.address.getZip());
            ps.setString(11, this.address.getFlat());
            ps.setString(12, this.address.getDoorway());
            ps.setString(13, this.address.getCodeIntercom());
            ps.setLong(14, this.conditionID);
            ps.setString(15, this.remark);
            ps.setString(16, description);
            ps.setLong(17, this.typeID);
            ps.setDouble(18, this.bearing);
            ps.setDouble(19, this.distance);
            ps.setDouble(20, this.location.getLatitude());
            ps.setDouble(21, this.location.getLongitude());
            ps.setInt(22, this.status);
            ps.setString(23, this.nOrder);
            ps.setString(24, this.nPacket);
            ps.setString(25, this.name);
            ps.setString(26, entCode);
            ps.setString(27, rooms);
            ps.setString(28, xlocation);
            ps.setString(29, defenseless);
            ps.setString(30, route);
            ps.setString(31, dislocation);
            ps.setString(32, entrance);
            ps.setString(33, nService);
            // Debt is written rounded to two decimals with Toolbox.round.
            ps.setDouble(34, Toolbox.round (this.debt, 2));
            // stoped, last_change, time_received and the three contract date columns are always
            // written as the epoch instant, Timestamp(0).
            ps.setTimestamp(35, new Timestamp(0L));
            ps.setTimestamp(36, this.lastPacketTime);
            ps.setTimestamp(37, this.lastAlarmTime);
            ps.setTimestamp(38, new Timestamp(0L));
            ps.setTimestamp(39, new Timestamp(0L));
            ps.setString(40, this.police);
            ps.setString(41, this.lampPlace);
            ps.setString(42, this.onBlocked);
            ps.setTimestamp(43, new Timestamp(0L));
            ps.setTimestamp(44, new Timestamp(0L));
            ps.setTimestamp(45, new Timestamp(0L));
            ps.setLong(46, this.equipmentTypeID);
            ps.setString(47, getTimeZone());
            ps.setLong(48, this.watcherID);
            ps.setString(49, customName);
            ps.setObject(50, new PGType("AlarmStatus").value(this.alarmStatus.name()));
            ps.setObject(51, new PGType("FaultStatus").value(this.faultStatus.name()));
            ps.setObject(52, new PGType("GuardStatus").value(this.guardStatus.name()));
            ps.setTimestamp(53, this.blockedStart);
            ps.setLong(54, this.blockedTime);
            ps.setTimestamp(55, this.updated);
            ps.setString(56, this.nest.toString());
            ps.setLong(57, this.responsibleID);
            ps.setString(58, this.host.toString());
            ps.setString(59, this.uuid.toString());
            ps.setLong(60, this.jupiter7RefToDevice);
            ps.setString(61, String.join(", ", tags));
            ps.setString(62, talks);
            ps.setString(63, serviceOrgName);
            ps.setLong(64,contractId);
            ps.setString(65, this.address.getRegion());//region
            ps.setString(66, this.address.getDistrict());//district
            ps.setString(67, this.address.getPlaceType());//place_type
             // On insert the generated key becomes objectID before bill runs, because bill records
             // objectID in its row.
             if (this.objectID >= 0L) {
                ps.setLong(68, this.objectID);
                ps.executeUpdate();
            } else {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    this.objectID = rs.getLong(1);
                    this.bill(BillingEvent.CREATED);
                }
            }
        }
              
        // These follow the row write so that sections, categories, phones and special days are
        // saved under the final id, including one just generated.
        updateSectionsData();
	updateCategories();
        refreshSectionsList();
        updatePhones();
        refreshResponsibles();
        refreshCalendar();
        // Copies the object's blocked flag onto its open alarms and faults.
        updateActiveAlarmsAndFaults();
        // Special days are written and then reread with the flag set to true, the same way
        // construct loads them.
        SpecialDays.setSpecialDayForObject(this.watcherID, this.objectID, this.specialDays);
        this.specialDays.clear();
        this.specialDays.addAll(SpecialDays.findSpecialDays(watcherID, this.objectID, true));
        return this;
    }

    /**
     * Attaches queued sections to this object and detaches removed ones. Devices in engineer mode
     * get the watcher and nest, are saved and broadcast, and eligible ones receive key changes.
     * Each device appears at most once in the sets.
     */
    private void updateSectionsData() throws SQLException {
        Set<IDevice> devsAdd = new HashSet<>();
        Set<IDevice> devsRemove = new HashSet<>();

        Section s;
        while ((s = this.sectionAdd.poll()) != null) {
            // A section already on this object is just saved again, with no device changes.
            if (s.getObjectID() != this.objectID) {
                try {

                    Device dev = (Device) GuardFactory.getInstance().getDevice(s.getDeviceID());
                    if (dev.isEngineerMode()) {
                        devsAdd.add(dev);
                        dev.setWatcherId(this.watcherID);
                    }
                    s.setObjectID(this.objectID);
                } catch (DeviceNotFoundException ex) {
                    Log.log( "server", "device").warn(ex,ex);
                }
            }
            s.update();
        }
        while ((s = this.sectionRemove.poll()) != null) {
            try {
                Device dev = (Device) GuardFactory.getInstance().getDevice(s.getDeviceID());
                s.setObjectID(-1L);
                if (dev.isEngineerMode()) {
                    devsRemove.add(dev);
                }
            } catch (DeviceNotFoundException ex) {
                Log.log( "server", "device").warn(ex,ex);
            }
            s.update();
        }

        for (IDevice dev : devsAdd) {
            dev.setNest(this.nest);
            dev.rawUpdate();
            BroadcastFactory.getInstance().broadcast(dev);
        }
        // Only devices that are not EPPS, not foreign and whose key may change get a new temporary
        // PK4 key; they are then saved, force-broadcast to the watcher and added to the watchdog
        // survey. Devices with no PK4 channel are skipped.
        for (IDevice dev : devsAdd) {
            if ((!dev.isEPPSDevice()) && (!dev.isForeign()) && (!dev.isKeyNoChange())) {
                try {
                    Channel channel = (Channel) dev.getChannel(ChannelType.PK4);
                    channel.setParameter("keyTemporary", Toolbox.generateKeyCipher());
                    ((Device) dev).update();

                    BroadcastFactory.getInstance().forceBroadcast(this.watcherID, dev);

                    Watchdog.getInstance().addToSurvey(dev);
                } catch (ChannelNotFoundException e) {
                }
            }
        }
        // Detached devices are sent a ConfPassword "0" command without waiting, and a failure is
        // only logged; the PK4 key is then reset to Toolbox's default.
        for (IDevice dev : devsRemove) {
            if ((!dev.isEPPSDevice()) && (!dev.isForeign()) && (!dev.isKeyNoChange())) {
                try {
                    Channel channel = (Channel) dev.getChannel(ChannelType.PK4);
                    try {
                        ((Device) dev).sendCommandNowait(new CommandDescriptor(Command.ConfPassword, "0"));
                    } catch (Exception ex) {
                        Log.log( "server", "updateSectionsData").error(ex,ex);
                    }

                    channel.setParameter("keyTemporary", Toolbox.defaultKeyCipher());
                    ((Device) dev).update();
                    BroadcastFactory.getInstance().forceBroadcast(this.watcherID, dev);
                    Watchdog.getInstance().addToSurvey(dev);
                } catch (ChannelNotFoundException e) {
                }
            }
        }
    }

    /**
     * Only records whose blocked flag differs from the object's are saved and broadcast.
     */
    private void updateActiveAlarmsAndFaults()
            throws SQLException {
        for (IAlarm a : Alarm.findActiveByObjectID(this.objectID)) {
            if (a.isBlocked() != isBlocked()) {
                a.setBlocked(isBlocked());
                ((Alarm) a).update();
                BroadcastFactory.getInstance().broadcast(a);
            }
        }
        for (IFault f : Fault.findActiveByObjectID(this.objectID)) {
            if (f.isBlocked() != isBlocked()) {
                f.setBlocked(isBlocked());
                ((Fault) f).update();
                BroadcastFactory.getInstance().broadcast(f);
            }
        }
    }

    public String getnService() {
        return this.nService;
    }

    public void setnService(String nService) {
        this.nService = nService;
    }

    /**
     * Deletes the row, the plans and images folders under the working directory named by the
     * object id, the factory's plan and image entries, and the watch; a missing watch is logged
     * and the delete still counts. Returns the deleted id.
     */
    @Override
    public Object delete() throws SQLException {
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate("DELETE FROM objects WHERE id = " + this.objectID);

            Toolbox.removeFolder(new File(Toolbox.getWorkingDir()
                    + File.separatorChar + "plans" + File.separatorChar
                    + this.objectID));
            Toolbox.removeFolder(new File(Toolbox.getWorkingDir()
                    + File.separatorChar + "images" + File.separatorChar
                    + this.objectID));
            GuardFactory.getInstance().removeObjectPlan(this.objectID);
            GuardFactory.getInstance().removeObjectImages(this.objectID);
            try {
                GuardFactory.getInstance().removeWatch(GuardFactory.getInstance().getWatch(this.watchID));
            } catch (WatchNotFoundException ex) {
                Log.log( "server", "object " + this.objectID).error(ex,ex);
            }
        }
        return this.objectID;
    }

    /**
     * Returns the live queue; entries added by callers take effect only on the next rawUpdate.
     */
    public Queue<Section> getSectionAdd() {
        return this.sectionAdd;
    }

    public Queue<Section> getSectionRemove() {
        return this.sectionRemove;
    }

    /**
     * Resolves the cached type at once so getType matches the id.
     */
    @Override
    public void setTypeID(long id) {
        this.typeID = id;
        this.type = GuardFactory.getInstance().getObjectType(this.typeID);
    }

    @Override
    public void setConditionID(long id) {
        this.conditionID = id;
        this.condition = GuardFactory.getInstance().getObjectCondition(this.conditionID);
    }

    public void setEquipmentType(long equipmentTypeID) {
        this.equipmentTypeID = equipmentTypeID;
        this.equipmentType = GuardFactory.getInstance().getEquipmentType(this.equipmentTypeID);
    }

    /**
     * A null condition leaves the previous id in place.
     */
    public void setCondition(ObjectCondition condition) {
        this.condition = condition;
        if (condition != null) {
            this.conditionID = condition.getId();
        }
    }

    public void setType(IObjectType type) {
        this.type = type;
        if (type != null) {
            this.typeID = type.getId();
        }
    }

    public void setEquipmentType(EquipmentType equipmentType) {
        this.equipmentType = equipmentType;
        if (equipmentType != null) {
            this.equipmentTypeID = equipmentType.getId();
        }
    }

    public EquipmentType getEquipmentType() {
        return this.equipmentType;
    }

    /**
     * Stamps the current id, which is -1 for an unsaved object; updatePhones assigns the real id
     * when the object is saved.
     */
    public void addPhone(ObjectPhone p) {
        p.setObjectID(this.objectID);
        this.phones.add(p);
    }

    public void removePhone(ObjectPhone p) {
        this.phones.remove(p);
    }

    /**
     * The displayed point is the stored location moved by bearing and distance, using Location's
     * own calculation.
     */
    public Location getMapPoint() {
        return this.location.getDestinationPoint(this.bearing, this.distance);
    }

    /**
     * Replaces the stored offset with the bearing and distance that Location computes between loc
     * and the stored location; location itself stays unchanged.
     */
    public void setMapPoint(Location loc) {
        this.bearing = loc.getBearing(this.location);
        this.distance = loc.distanceFrom(this.location);
    }

    /**
     * Returns true whenever the insert succeeds and throws on failure; flags stores 1 for a valid
     * fix and 0 otherwise.
     */
    @Override
    public boolean writeTrack(Location loc) throws SQLException {
        try (PreparedStatement ps = DB.connect("data").
                prepareStatement("INSERT INTO tracks (id_object,time,lat,lng,speed,dir,alt,flags,sats) VALUES (?,?,?,?,?,?,?,?,?)")) {
            ps.setLong(1, this.objectID);
            ps.setTimestamp(2, loc.getTime());
            ps.setDouble(3, loc.getLatitude());
            ps.setDouble(4, loc.getLongitude());
            ps.setDouble(5, loc.getSpeed());
            ps.setDouble(6, loc.getDir());
            ps.setDouble(7, loc.getAlt());
            ps.setInt(8, (loc.isValid() ? 1 : 0));
            ps.setInt(9, loc.getSats());
            ps.executeUpdate();
        }
        return true;
    }

    /**
     * Reads the half-open range from start inclusive to stop exclusive in time order, capped at
     * 100000 rows, with times taken as UTC; bit 0 of flags becomes the valid flag.
     */
    @Override
    public List<Location> readTrack(Timestamp start, Timestamp stop) throws SQLException {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Location> list = new ArrayList<>();
        try (PreparedStatement ps = DB.connect("data").
                prepareStatement("SELECT * FROM tracks WHERE id_object = ? AND time >= ? AND time < ? ORDER BY time limit 100000")) {
            ps.setLong(1, this.objectID);
            ps.setTimestamp(2, start);
            ps.setTimestamp(3, stop);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Location loc = new Location();
                    loc.setLatitude(rs.getDouble("lat"));
                    loc.setLongitude(rs.getDouble("lng"));
                    loc.setTime(rs.getTimestamp("time", cal));
                    loc.setAlt(rs.getDouble("alt"));
                    loc.setSpeed(rs.getDouble("speed"));
                    loc.setDir(rs.getDouble("dir"));
                    loc.setValid((rs.getInt("flags") & 0x1) != 0);
                    loc.setSats(rs.getInt("sats"));
                    list.add(loc);
                }
            }
        }
        return list;
    }

    /**
     * An empty list counts tracks of all objects in the range; for example [3, 8] adds "AND
     * id_object IN(3, 8)". COUNT always returns one row, so the single next() finds it.
     */
    public static int countTracks(Timestamp start, Timestamp stop, List<Long> objects) throws SQLException {
        String objectsString = "";
        if (!objects.isEmpty()) {
            StringJoiner joiner = new StringJoiner(", ", "(", ")");
            objects.forEach((id) -> {
                joiner.add(id.toString());
            });
            objectsString = "AND id_object IN" + joiner.toString();
        }
        try (PreparedStatement ps = DB.connect("data").
                prepareStatement("SELECT COUNT(*) AS rowCount FROM tracks WHERE time >= ? AND time < ? " + objectsString)) {
            ps.setTimestamp(1, start);
            ps.setTimestamp(2, stop);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt("rowCount");
            }
        }

    }

    /**
     * Converts the object to JSON and back using the object's time zone, so the map holds exactly
     * what the JSON form exposes.
     */
    public Map<String, Object> getAsMap() {
        return (Map<String, Object>) Toolbox.parseJsonPacket(getTimeZone(),
                Toolbox.createJsonPacket(getTimeZone(), this), Map.class);
    }

    /**
     * Maps special_days types 2, 3 and 4 to codes 10, 11 and 12, keyed by the date as yyyy-MM-dd;
     * for example a type 3 day becomes code 11. Other types are skipped, and a later row for the
     * same date overwrites an earlier one.
     */
    public void refreshCalendar() throws SQLException {
        this.calendar.clear();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM special_days WHERE object_id = " + this.objectID);
            while (rs.next()) {
                int code = 0;
                switch (rs.getInt("type")) {
                    case 2:
                        code = 10;
                        break;
                    case 3:
                        code = 11;
                        break;
                    case 4:
                        code = 12;
                        break;
                }
                if (code != 0) {
                    this.calendar.put(new SimpleDateFormat("yyyy-MM-dd").format(rs.getDate("date")), Integer.valueOf(code));
                }
            }
        }
    }

    public long getJupiter7RefToDevice() {
        return this.jupiter7RefToDevice;
    }

    public void setJupiter7RefToDevice(long jupiter7RefToDevice) {
        this.jupiter7RefToDevice = jupiter7RefToDevice;
    }

    /**
     * The packet may change the ids, so the cached condition, type and equipment type are resolved
     * again afterwards.
     */
    @Override
    public boolean apply( UUID remote, long originID, TimeZone tz, EPPSBuffer packet ) {
        boolean ret = super.apply( remote, originID, tz, packet );
        this.condition = GuardFactory.getInstance().getObjectCondition( this.conditionID );
        this.type = GuardFactory.getInstance().getObjectType( this.typeID );
        this.equipmentType = GuardFactory.getInstance().getEquipmentType( this.equipmentTypeID );
        return ret;
    }

    /**
     * Reloads special days with the flag set to false before the superclass packs them; because
     * the list is cleared first, a query failure packs an empty list.
     */
    @Override
    public EPPSBuffer pack( TimeZone tz ) {
        try {
            this.specialDays.clear();
            specialDays.addAll(SpecialDays.findSpecialDays(watcherID, objectID, false));
        } catch ( SQLException ex ) {
            Log.log( "rc-TcpEPPS", "specialDays" ).error( ex, ex );
        }
        return super.pack( tz );
    }

    /**
     * Writes nothing when the setting is 0 or lower (the default is 1). The event is stored as its
     * ordinal, which getBilling and findBillingEvent turn back into BillingEvent values, so
     * changing the enum's order changes how stored rows are read.
     */
    public void bill( BillingEvent event ) throws SQLException {
        if( Settings.getInstance().get( "watchdog.biling.collect.level", 1 ) > 0 ) {


            try (PreparedStatement ps = DB.connect("data").prepareStatement("INSERT INTO objects_billing (id_object, number, event, flags) VALUES (?,?,?,?)")) {
                ps.setLong(1, objectID);
                ps.setString(2, number);
                ps.setInt(3, event.ordinal());
                ps.setInt(4, 0);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Returns true when it writes a row. An armed or partial object is billed ARMED unless the
     * last stored event is already ARMED. A disarmed object is billed DISARMED only when a
     * previous event exists and is not DISARMED, so an object with no history gets nothing.
     */
    public boolean fixObjectStatus ()
            throws SQLException {
        BillingEvent billingEvent = findBillingEvent();
        switch( guardStatus ) {
            case Partial:
            case Guard:
                if( billingEvent == null || billingEvent != BillingEvent.ARMED ) {
                    bill( BillingEvent.ARMED );
                    return true;
                }
                break;
            case NotGuard:
                if( billingEvent != null && billingEvent != BillingEvent.DISARMED ) {
                    bill( BillingEvent.DISARMED );
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Both bounds are clamped to now. The state at start comes from the last ARMED, DISARMED or
     * DELETED event before it, with DELETED and no event both read as DISARMED.
     */
    public IBilling getBilling(Timestamp start, Timestamp stop)
            throws SQLException {
        Timestamp now = AtomTime.currentTime();
        if (start.after(now)) {
            start = now;
        }
        if (stop.after(now)) {
            stop = now;
        }
        BillingEvent currentGuard = BillingEvent.DISARMED;
        Timestamp timeGuard = start;

        long guard = 0L;


        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT event FROM objects_billing WHERE id_object = ? AND time = (SELECT MAX(time)     FROM objects_billing      WHERE id_object = ?      AND time < ?      AND event IN (?,?,?))")) {
            ps.setLong(1, objectID);
            ps.setLong(2, objectID);
            ps.setTimestamp(3, start);
            ps.setInt(4, BillingEvent.ARMED.ordinal());
            ps.setInt(5, BillingEvent.DISARMED.ordinal());
            ps.setInt(6, BillingEvent.DELETED.ordinal());
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                currentGuard = BillingEvent.values()[rs.getInt(1)];
                if (currentGuard == BillingEvent.DELETED) {
                    currentGuard = BillingEvent.DISARMED;
                }
            }
        }
        long arms = 0L;
        long disarms = 0L;

        // Walks the events in order, adding milliseconds while armed. Example: DISARMED at start
        // 10:00, ARMED at 10:30, DISARMED at 11:00 gives arms 1, disarms 1 and guard 1800000 ms.
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM objects_billing WHERE id_object = ? AND time >= ? AND time < ? ORDER BY time")) {
            ps.setLong(1, objectID);
            ps.setTimestamp(2, start);
            ps.setTimestamp(3, stop);
            ResultSet rs = ps.executeQuery();

            BillingEvent e = BillingEvent.SILENCE;
            Timestamp t = now;
            while (rs.next()) {
                e = BillingEvent.values()[rs.getInt("event")];
                t = rs.getTimestamp("time");
                long guardPeriod = t.getTime() - timeGuard.getTime();
                // An event equal to the current state, such as a second ARMED while already armed,
                // is not counted as a new arm or disarm.
                if (e != currentGuard) {
                    if (e == BillingEvent.ARMED) {
                        arms += 1L;
                    } else if (e == BillingEvent.DISARMED) {
                        disarms += 1L;
                    }
                }

                switch (e) {
                    case ARMED:
                    case DISARMED:
                        switch (currentGuard) {
                            case ARMED:
                                guard += guardPeriod;
                                break;
                        }
                        currentGuard = e;
                        timeGuard = t;
                        break;
                    // DELETED closes any armed period just like DISARMED does.
                    case DELETED:
                        switch (currentGuard) {
                            case ARMED:
                                guard += guardPeriod;
                                break;
                        }
                        currentGuard = BillingEvent.DISARMED;
                        timeGuard = t;
                }


            }

            if (now.after(t)) {
                long guardPeriod = now.getTime() - timeGuard.getTime();
                switch (currentGuard) {
                    case ARMED:
                        guard += guardPeriod;
                }

            }
        }

        // countGuard is 1 when any armed time was found and 0 otherwise.
        IBilling b = new Billing().setTime(start).setType(BillingType.ALL).setWatcherId(this.watcherID).setTimeGuard(guard).setCountArms(arms).setCountDisarms(disarms).setCountGuard(guard > 0L ? 1L : 0L);
        return b;
    }

    /**
     * Case-insensitive intersection after trimming, returning the object's own spelling; for
     * example the set {" alpha ", "Beta"} against tags ["ALPHA", "gamma"] gives {"ALPHA"}.
     */
    public Set<String> retainTags(Set<String> set) {
        Set<String> result = new HashSet<>();
        Set<String> tmp = new HashSet<>();
        for (String s : set) {
            if (!s.trim().isEmpty()) {
                tmp.add(s.trim().toUpperCase());
            }
        }
        for (String s : this.tags) {
            if ((!s.trim().isEmpty()) && (tmp.contains(s.trim().toUpperCase()))) {
                result.add(s.trim());
            }
        }
        return result;
    }

    /**
     * Before the watch deadline the answer is always true; after it the superclass decides. A
     * missing watch is logged and gives false.
     */
    @Override
    public boolean isGraphControl() {
        try {
            Timestamp deadline = GuardFactory.getInstance().getWatch(this.watchID).getDeadline();
            if (AtomTime.currentTime().after(deadline)) {
                return super.isGraphControl();
            }
            return true;
        } catch (WatchNotFoundException ex) {
            Log.log( "server", "object " + this.objectID).error(ex,ex);
        }
        return false;
    }

    /**
     * Writes an object-level row: device, index and responsible are -1, and only watcher, object
     * and result carry values.
     */
    @Override
    public void updateCheckHistory(int result) throws SQLException {
        try (PreparedStatement ps = DB.connect("data").
                prepareStatement(
                        "INSERT INTO sensors_check_history (id_watcher, id_device, index, id_responsible, id_object, result) VALUES (?,?,?,?,?,?)")) {
            ps.setLong(1, this.watcherID);
            ps.setLong(2, -1);
            ps.setInt(3, -1);
            ps.setLong(4, -1L);
            ps.setLong(5, this.objectID);
            ps.setInt(6, result);
            ps.executeUpdate();
        }
    }
    /**
     * Priority is alarm (2), then fault (6), then Guard (4), then Partial (11), then 5. Only the
     * cached condition changes, so callers must copy its id into conditionID themselves. Always
     * returns true.
     */
    private boolean fixCondition() {
        if (getAlarmStatus() == AlarmStatus.Alarm) {
            this.condition = GuardFactory.getInstance().getObjectCondition(2L);
            } else if (getFaultStatus() == FaultStatus.Fault) {
                this.condition = GuardFactory.getInstance().getObjectCondition( 6 );
            } else if (getGuardStatus() == GuardStatus.Guard) {
                this.condition = GuardFactory.getInstance().getObjectCondition(4L);
            } else if (getGuardStatus() == GuardStatus.Partial) {
                this.condition = GuardFactory.getInstance().getObjectCondition(11L);
            } else {
                this.condition = GuardFactory.getInstance().getObjectCondition(5L);
        }
        return true;
    }

    /**
     * The box keeps the current time and alarm status so restoreAfterCheck can put the alarm
     * status back afterwards.
     */
    @Override
    public KtsCheckBox prepareToCheck() throws SQLException {
        KtsCheckBox box = new KtsCheckBox(AtomTime.currentTime(), getAlarmStatus());
        calcCondition(null);
        
        BroadcastFactory.getInstance().broadcast( this );
        return box;
    }

    /**
     * Restores the saved alarm status, clears the alarmed flag and recalculates without an
     * envelope. The condition is written even when calcCondition found no change.
     */
    @Override
    public void restoreAfterCheck(KtsCheckBox box) throws SQLException {
        setAlarmStatus((AlarmStatus) box.getStatus());
        setAlarmed(false);
        calcCondition(null);
        updateCondition();
        BroadcastFactory.getInstance().broadcast( this );
    }
    
    /**
     * Saves a new ObjectWatch for this object and registers it with GuardFactory before returning
     * its id.
     */
    private Long getNewWatchID() throws SQLException {
        IWatch watch = new ObjectWatch(this).update();
        GuardFactory.getInstance().addWatch(watch);
        return watch.getId();
    }

    /**
     * Null-aware comparison; because construct stores a NULL number as "", a null argument never
     * matches a loaded object.
     */
    public boolean isNumbersEquals(String number) {
        return Objects.equals(number, this.number);
    }

    /**
     * Both time bounds are exclusive and the 0x8000 status bit must be set; the statement text is
     * the same as FIND_DELETED_BY_TIME_AND_WATCHER_ID.
     */
    public static List<Long> findDeletedByTime(Long watcherID, Timestamp start,
            Timestamp stop) throws SQLException {
        List<Long> ret = new ArrayList<>();
        try (PreparedStatement st = DB.connect("data").prepareStatement(
                "SELECT id FROM objects WHERE id_watcher = ? AND (status & x'8000'::integer) != 0 AND updated > ? AND updated < ?")) {
            st.setLong(1, watcherID);
            st.setTimestamp(2, start);
            st.setTimestamp(3, stop);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                ret.add(rs.getLong("id"));
            }
        }
        return ret;
    }

    /**
     * Returns null when the object has no row with code 5 or 6; otherwise the newest one by id,
     * mapped back through the enum ordinal.
     */
    private BillingEvent findBillingEvent() throws SQLException {
        try ( PreparedStatement ps = DB.connect( "data" ).prepareStatement( FIND_BILLING_EVENT ) ) {
            ps.setLong( 1, objectID );
            ResultSet rs = ps.executeQuery();
            if( !rs.next() ) {
                return null;
            }
            return BillingEvent.values()[ rs.getInt( 1 ) ];
        }
    }
}
