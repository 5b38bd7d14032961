/*
 * Holds one route: its ids, number, date, responsible person, contract, watcher, a list of
 * per-object maps and a flag word. Three bits of the flag word carry meaning through paired
 * getters and setters (active, past and deleted), and each setter sets or clears its bit without
 * disturbing the others. The object list is a synchronized list created once in the constructor,
 * and setObjects appends into it rather than replacing it. Nothing here packs or unpacks the
 * route; the class only keeps state.
 */
package smpo.common.prototypes;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import smpo.common.toolbox.AtomTime;

//******************************************************************************************************************
public class RoutePrototype {
    // идентификатор маршрута
    protected long routeID;
    // номер запроса
    protected long requestID;
    // номерная часть идентификатора
    protected String routeNumber;
    // дата маршрута
    protected Timestamp routeDate;
    // фио ответственного
    protected String responsible;
    // идентификатор контракта
    protected String contractID;
    // идентификатор счетчика
    protected long watcherID;
    // идентификатор ответственного
    protected long responsibleID;
    // список идентификаторов объектов и смещений к текущей дате
    protected List<Map<Long, Timestamp>> objects;
    // флаг маршрута
    protected int flag;

    // флаг для обработки маршрутов в реальном времени
    private final static int          FLAG_ACTIVE      = 0x0001;
    // флаг прошедших маршрутов
    private final static int          FLAG_PAST        = 0x0002;
    // удаленнные маршруты
    private final static int          FLAG_DELETED     = 0x0004;

    //------------------------------------------------------------------------------------------------------------------
    public RoutePrototype() {
        // -1 in routeID, requestID, watcherID and responsibleID means not yet assigned.
        routeID = -1;
        requestID = -1;
        routeNumber = "";
        // The route date defaults to the moment of construction.
        routeDate = AtomTime.currentTime();
        responsible = "";
        contractID = "";
        watcherID = -1;
        responsibleID = -1;
        flag = 0;
        // Collections.synchronizedList makes single calls such as add and get synchronized, but
        // iterating over the list still requires the caller to hold the list's own lock.
        objects = Collections.synchronizedList(new ArrayList<>());
    }

    //------------------------------------------------------------------------------------------------------------------
    public long getId() {
        return routeID;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setId(long id) {
        this.routeID = id;
    }
    //------------------------------------------------------------------------------------------------------------------
    public long getWatcherID() {
        return watcherID;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setWatcherID(long watcherID) {
        this.watcherID = watcherID;
    }

    //------------------------------------------------------------------------------------------------------------------
    public long getRequestID() {
        return requestID;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setRequestID(long reqID) {
        this.requestID = reqID;
    }

    //------------------------------------------------------------------------------------------------------------------
    public String getRouteNumber() {
        return routeNumber;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setRouteNumber(String routeNumber) {
        this.routeNumber = routeNumber;
    }

    //------------------------------------------------------------------------------------------------------------------
    public String getContractID() {
        return contractID;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setContractID(String contractID) {
        this.contractID = contractID;
    }

    //------------------------------------------------------------------------------------------------------------------
    public long getResponsibleID() {
        return responsibleID;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setResponsibleID(long responsibleID) {
        this.responsibleID = responsibleID;
    }

    //------------------------------------------------------------------------------------------------------------------
    public Timestamp getRouteDate() {
        return routeDate;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setRouteDate(Timestamp routeDate) {
        this.routeDate = routeDate;
    }

    //------------------------------------------------------------------------------------------------------------------
    public String getResponsible() {
        return responsible;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setResponsible(String responsible) {
        this.responsible = responsible;
    }

    //------------------------------------------------------------------------------------------------------------------
    public List<Map<Long, Timestamp>> getObjects() {
        // Returns the shared list itself, not a copy.
        return objects;
    }

    //------------------------------------------------------------------------------------------------------------------
    public RoutePrototype setObjects(List<Map<Long, Timestamp>> objects) {
        // Each map is appended to the existing list, so two calls accumulate entries and an empty
        // argument changes nothing; the argument must not be null.
        for (Map<Long, Timestamp> map : objects)
            this.objects.add(map);
        return this;
    }

    //------------------------------------------------------------------------------------------------------------------
    public int getFlag() {
        return flag;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setFlag(int flag) {
        // Replaces every bit at once, including active, past and deleted.
        this.flag = flag;
    }

    //------------------------------------------------------------------------------------------------------------------
    public boolean isDeleted() {
        // Deleted is bit 0x0004 of flag.
        return (flag & FLAG_DELETED) != 0;
    }

    //------------------------------------------------------------------------------------------------------------------
    public RoutePrototype setDeleted(boolean on) {
        // Each setter changes only its own bit: from flag 0, setActive(true) gives 1, then
        // setPast(true) gives 3 and setDeleted(true) gives 7; setActive(false) then leaves 6.
        if (on)
            flag |= FLAG_DELETED;
        else
            flag &= ~FLAG_DELETED;
        return this;
    }

    //------------------------------------------------------------------------------------------------------------------
    public boolean isPast() {
        // Past is bit 0x0002 of flag.
        return (flag & FLAG_PAST) != 0;
    }

    //------------------------------------------------------------------------------------------------------------------
    public RoutePrototype setPast(boolean on) {
        if (on)
            flag |= FLAG_PAST;
        else
            flag &= ~FLAG_PAST;
        return this;
    }

    //------------------------------------------------------------------------------------------------------------------
    public boolean isActive() {
        // Active is bit 0x0001 of flag.
        return (flag & FLAG_ACTIVE) != 0;
    }

    //------------------------------------------------------------------------------------------------------------------
    public RoutePrototype setActive(boolean on) {
        if (on)
            flag |= FLAG_ACTIVE;
        else
            flag &= ~FLAG_ACTIVE;
        return this;
    }
}
//******************************************************************************************************************
