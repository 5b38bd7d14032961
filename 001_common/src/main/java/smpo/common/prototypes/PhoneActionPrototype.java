/*
 * Pairs a phone number with a CsdAction and carries the pair in EPPSBuffer form: pack writes the
 * phone string and the action's ordinal as a word, and apply reads them back in the same order.
 */
package smpo.common.prototypes;

import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.CsdAction;
import smpo.common.interfaces.IPhoneAction;

/**
 * Прообраз для действий с телефонами
 */
public class PhoneActionPrototype implements IPhoneAction, IEPPSObject {

    protected String phone = ""; // Телефон
    protected CsdAction action = CsdAction.Unknown; // Действие

    public PhoneActionPrototype() {
    }

    public PhoneActionPrototype(String phone, CsdAction action) {
        this.phone = phone;
        this.action = action;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public void setPhone(String phoneId) {
        this.phone = phoneId;
    }

    @Override
    public CsdAction getAction() {
        return action;
    }

    @Override
    public void setAction(CsdAction action) {
        this.action = action;
    }

    @Override
    public EPPSBuffer pack(TimeZone timeZone) {
        // The action travels as its ordinal, so reordering the CsdAction constants changes what
        // received words mean.
        return new EPPSBuffer().
                putString(phone).
                putWord(action.ordinal()).
                createMarked();
    }

    @Override
    public boolean apply(UUID uuid, long originId, TimeZone timeZone, EPPSBuffer buffer) {
        // A short buffer still returns true; the phone may already be replaced while the action
        // keeps its previous value. release runs on every exit.
        try {
            buffer.mark();
            this.phone = buffer.getString();
            this.action = CsdAction.values()[buffer.getWord()];
        } catch (OutOfBufferException ex) {
            // Пока принимаем
            return true;
        } finally {
            buffer.release();
        }
        return true;
    }

    @Override
    public boolean apply(UUID uuid, long originId, TimeZone timeZone) {
        // Пока принимаем
        return true;
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.UNDEFINED;
    }

    @Override
    public String ident() {
        // Object.toString, so the ident holds the class name and this instance's identity hash, as
        // hashCode is not overridden here.
        return super.toString(); 
    }
    
}
