/*
 * Builds the notification texts that the contract watchdog sends to watchers. Most messages share
 * a prefix from getMessage, a fixed word followed by the contract number, and append one fixed
 * phrase for the event, all joined by single spaces. getMessageForNotify builds its own sentence
 * around the contract number and the day count.
 */
package smpo.server.toolbox.watchdog;

import java.util.StringJoiner;

import smpo.common.interfaces.IContract;

/**
 * Contains technical text for alert notification to watchers in case of contract exception
 * 
 */
public class MessageHelper {
    public static String getMessageClosedContract(IContract contract){
        return getMessage(contract).add("закрыт в виду окончания срока действия").toString();
    }

    public static String getMessageAutoRenewedContract(IContract contract){
    return getMessage(contract).add("автоматически продлён").toString();
    }

    public static String getMessageActiveContract(IContract contract){
        return getMessage(contract).add("вступил в действие").toString();
    }

    public static String getMessagePauseTimeIsOver(IContract contract){
        return getMessage(contract).add("возобновлен. Время приостановки закончилось.").toString();
    }

    /**
     * The day count is inserted as a plain integer between fixed phrases, with the contract number
     * in the middle of the sentence rather than at the start.
     */
    public static String getMessageForNotify(IContract contract, long notifyPeriod){
        return new StringJoiner(" ")
        .add("До окончания срока действия договора")
        .add(contract.getNumber())
        .add("осталось меньше")
        .add(String.valueOf(notifyPeriod))
        .add("дней").toString();                
    }

    public static String getMessageContractLowBalance(IContract contract){
        return getMessage(contract).add("приостановлен в связи с неоплатой").toString();
    }

    public static String getMessageResumedContract(IContract contract){
        return getMessage(contract).add("возобновлен в связи с поступившей оплатой").toString();
    }

    public static String getMessageWaitingMode(IContract contract){
        return getMessage(contract).add("переведен в режим ожидания").toString();
    }


    /**
     * A new joiner is returned on each call, so each caller adds its phrase without affecting
     * other messages. A null contract number is added as the text null.
     */
    private static StringJoiner getMessage(IContract contract){
        return new StringJoiner(" ")
        .add("Договор")
        .add(contract.getNumber());
    }

}
