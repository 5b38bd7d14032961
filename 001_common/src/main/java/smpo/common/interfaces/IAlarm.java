/*
 * Contract for a nestable, identifiable alarm. It carries object, user and initiator ids, wall and
 * local timestamps, boolean status flags next to an int status, an attached history and an
 * optional parent alarm. Its setters return void, so calls cannot be chained as they can on
 * IActivity.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import smpo.common.exceptions.ObjectNotFoundException;

public interface IAlarm extends INested<IAlarm>, IIdentifiable<IAlarm> {

  /**
   * The count has its own setter, separate from the history list, so the interface does not bind
   * it to getHistory().size().
   */
  void setHistoriesCount(int count);

  int getHistoriesCount();
  
  public long getObjectID();

  public void setObjectID(long objectID);

  public String getDescription();

  public void setDescription(String description);

  public Timestamp getTime();

  public Timestamp getLocalTime();
  
  public void setTime(Timestamp time);

  public void setLocalTime(Timestamp time);

  public boolean isActive();

  public boolean isChannelFail();

  public boolean isReservePower();

  public void setChannelFail(boolean channelFail);

  public void setReservePower(boolean reservePower);

  public void setActive(boolean active);

  public List<IHistory> getHistory();

  public void setHistory(List<IHistory> history);

  public void addHistory(IHistory history);

  /**
   * Declared to throw ObjectNotFoundException, so callers must handle a failed lookup when asking
   * for linked group ids.
   */
  public Set<Long> getLinkedGroups() throws ObjectNotFoundException;

  /**
   * Time zone and initiator id have no setters here, so only implementations decide where their
   * values come from.
   */
  public String getTimeZone();

  public long getInitiatorID();

  public boolean isReasonEnvelopeCodeLike(int code);
  
  public IEnvelope getReasonEnvelope();
  
  public void setReasonEnvelope(IEnvelope envelope);

  /**
   * Each status flag is its own boolean pair; the interface does not tie any of them to the int
   * returned by getStatus.
   */
  public void setStatusAccepted(boolean b);

  public boolean isStatusAccepted();

  public void setStatusMove(boolean b);

  public boolean isStatusMove();

  public void setStatusArrive(boolean b);

  public boolean isStatusArrive();

  public void setStatusDone(boolean b);

  public boolean isStatusDone();

  public boolean isStatusUserCancel();

  public void setStatusUserCancel(boolean b);

  public boolean isSentToDO();

  public void setSentToDO(boolean b);

  public int getStatus();

  public void setStatus(int status);

  public void setWithdrawed(boolean b);

  public boolean isWithdrawed();

  public void setSendingToDO(boolean b);

  public boolean isSendingToDO();

  public void setDeleted(boolean b);

  public boolean isDeleted();

  public boolean isBlocked();

  public void setBlocked(boolean b);

  public boolean isStatusTest();

  public void setStatusTest(boolean b);

  public long getUserID();

  public void setUserID(long userID);
  
  public boolean isExp();
  
  public void setExp(boolean exp);
  
  public boolean isChild();
  
  public String getIn();

  public void setIn(String in);
  
  public void setParent(IAlarm parent);
  
  public IAlarm getParent();

  public void setStatusAcceptedDPU(boolean b);

  public boolean isStatusAcceptedDPU();

  public Timestamp getLastAlarming();

  public void setLastAlarming(Timestamp time);
}
