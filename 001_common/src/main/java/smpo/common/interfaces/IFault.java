/*
 * Contract for a fault on a guarded object, tied to it by object id and to the envelope that
 * caused it. A fault keeps a time and a local time, an active flag and a history list that can be
 * replaced or appended to one entry at a time. It also holds handling flags (accepted, move,
 * arrive, done), and getStatus returns one number composed from the statuses. Separate flags mark
 * it as sending or sent to DO, withdrawn, deleted or blocked, and linked groups are resolved on
 * demand.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import smpo.common.exceptions.ObjectNotFoundException;

/**
 * Неисправность
 */
public interface IFault extends INested<IFault>,
								IIdentifiable<IFault>
{
	/**
	 * Возвращает ИД объекта
	 * @return
	 */
	public long getObjectID();
	public void setObjectID(long objectID);
	public String getDescription();
	public void setDescription(String description);
	public Timestamp getTime();
	public Timestamp getLocalTime();
	public void setTime(Timestamp time);
	public void setLocalTime(Timestamp localTime);
	public boolean isActive();
	public void setActive(boolean active);
	public List<IHistory> getHistory();
	public void setHistory(List<IHistory> history);
	public void addHistory(IHistory history);
	/**
	 * Возвращает ИД всех связанных групп
	 * @return
	 * @throws smpo.common.exceptions.ObjectNotFoundException
	 */
	public Set<Long> getLinkedGroups() throws ObjectNotFoundException;
	public String getTimeZone();
	/**
	 * Возвращает конверт, который породил неисправность
	 * @return
	 */
	public IEnvelope getReasonEnvelope();
	public void setReasonEnvelope(IEnvelope reasonEnvelope);
	public void setStatusAccepted(boolean statusAccepted);
	public boolean isStatusAccepted();
	public void setStatusMove(boolean statusMove);
	public boolean isStatusMove();
	public void setStatusArrive(boolean statusArrive);
	public boolean isStatusArrive();
	public void setStatusDone(boolean bStatusDone);
	public boolean isStatusDone();
	public boolean isSentToDO();
	public void setSentToDO(boolean sentToDO);
	/**
	 * Возвращает число, составленное из статусов
	 * @return
	 */
	public int getStatus();
	public void setWithdrawed(boolean withdrawed);
	public boolean isWithdrawed();
	public void setSendingToDO(boolean sendingToDO);
	public boolean isSendingToDO();
	public void setDeleted(boolean deleted);
	public boolean isDeleted();
	public void setBlocked(boolean blocked);
	public boolean isBlocked();
    /**
     * Only this setter returns the fault; every other setter in the interface returns void.
     */
    boolean isJustCreated();
    IFault setJustCreated(boolean justCreated);
}
