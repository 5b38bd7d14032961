package torlaria;

import torlaria.enums.Ticket;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import smpo.common.enums.ITState;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.KtsEntity;

/**
 * State of one check run. isNew and toDefault cover only the scalar fields, and shouldAskPin keeps
 * its value through toDefault.
 */
public class KtsCheckData {
    private final List<KtsEntity> entitiesForCheck;//КТС для проверки
    private final List<KtsEntity> successful;//успешные
    private Timestamp started;//время начала проверки
    private String phoneNumber;
    private ITState itState;//текущее состояние ИТСО
    private Ticket ticket;
    private IResponsible caller;//ответственный, который звонил
    private boolean shouldAskPin;//нужно ли запрашивать пин
                                            
    public KtsCheckData() {
        entitiesForCheck = new ArrayList<>();
        successful = new ArrayList<>();
        started = null;
        phoneNumber = null;
        itState = null;
        ticket = null;
        shouldAskPin = false;
        caller = null;
    }
    
    /**
     * The two lists and shouldAskPin are not consulted, so data with entities but nothing else set
     * still counts as new.
     */
    public boolean isNew() {
        return started == null && itState == null && ticket == null && phoneNumber == null && caller == null;
    }
    
    /**
     * After this, isNew returns true. shouldAskPin is left as it was.
     */
    public void toDefault() {
        entitiesForCheck.clear();
        started = null;
        successful.clear();
        phoneNumber = null;
        itState = null;
        ticket = null;
        caller = null;
    }

    /**
     * @return the started
     */
    public Timestamp getStarted() {
        return started;
    }

    /**
     * @param started the started to set
     */
    public void setStarted(Timestamp started) {
        this.started = started;
    }

    /**
     * @return the entitiesForCheck
     */
    public List<KtsEntity> getEntitiesForCheck() {
        // Returns the live list, so changes made by the caller change this object.
        return entitiesForCheck;
    }

    /**
     * @param entityForCheck the entities to check
     */
    public void setEntitiesForCheck(List<KtsEntity> entityForCheck) {
        // Contents are copied. Passing this object's own list empties it, since clear runs before
        // addAll. A null argument throws after the list is already cleared.
        this.entitiesForCheck.clear();
        this.entitiesForCheck.addAll(entityForCheck);
    }

    /**
     * @return the successful
     */
    public List<KtsEntity> getSuccessful() {
        // Returns the live list, as getEntitiesForCheck does.
        return successful;
    }

    /**
     * @param successful the successful to set
     */
    public void setSuccessful(List<KtsEntity> successful) {
        // Same copying rule as setEntitiesForCheck.
        this.successful.clear();
        this.successful.addAll(successful);
    }

    /**
     * @return the phoneNumber
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @param phoneNumber the phoneNumber to set
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * @return the itState
     */
    public ITState getItState() {
        return itState;
    }

    /**
     * @param itState the itState to set
     */
    public void setItState(ITState itState) {
        this.itState = itState;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public boolean isShouldAskPin() {
        return shouldAskPin;
    }

    public void setShouldAskPin(boolean shouldAskPin) {
        this.shouldAskPin = shouldAskPin;
    }

    /**
     * @return the caller
     */
    public IResponsible getCaller() {
        return caller;
    }

    /**
     * @param caller the caller to set
     */
    public void setCaller(IResponsible caller) {
        this.caller = caller;
    }
}
