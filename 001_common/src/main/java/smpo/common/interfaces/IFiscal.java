/*
 * Contract for an event-log entry that records a login, a type, a status and a description, with a
 * time, a source id and a free-text remark. The entry refers to another object both through a
 * typed pair of refType and refID and directly through getRef. Every setter returns the entry, so
 * a record can be filled in one chained expression.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;

import smpo.common.enums.BroadcastType;
import smpo.common.enums.FiscalType;
import smpo.common.enums.LogStatus;

/**
 * Запись журнала событий
 */
public interface IFiscal extends INested<IFiscal>,
                                 IIdentifiable<IFiscal>
{
    public String getDescription();
    public String getLogin();

    public long getRefID();
    /**
     * Возвращает тип объекта, на который ссылается запись
     * @return тип
     */
    public BroadcastType getRefType();
    /**
     * Возвращает текстовую заметку
     * @return
     */
    public String getRemark();
    public long getSourceID();
    public Timestamp getTime();
    public FiscalType getType();
    public LogStatus getStatus();
    /**
     * Возвращает ссылку на объект
     * @return
     */
    public Object getRef();

    public IFiscal setDescription(String description);
    public IFiscal setLogin(String login);
    public IFiscal setRefID(long refID);
    public IFiscal setRefType(BroadcastType refType);
    public IFiscal setRemark(String remark);
    public IFiscal setSourceID(long sourceID);
    public IFiscal setTime(Timestamp time);
    public IFiscal setType(FiscalType type);
    public IFiscal setStatus(LogStatus status);
    public IFiscal setRef(Object ref);
}
