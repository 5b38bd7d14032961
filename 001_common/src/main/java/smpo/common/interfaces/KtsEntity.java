package smpo.common.interfaces;

import java.sql.SQLException;

import smpo.common.primitives.KtsCheckBox;

/**
 * Выделенный функционал проверки объектов
 *
 */
public interface KtsEntity {

    /**
     * The test flag and the tested flag are separate properties with separate setters.
     */
    public void setTest(boolean isTest);

    public boolean isTest();

    public boolean isTested();

    public void setTested(boolean isTested);

    public java.sql.Timestamp getTestedTime();

    public void setTestedTime(java.sql.Timestamp testedTime);

    public boolean isReadyToCheck();    // есть все данные для проверки

    /**
     * Keep the returned box: restoreAfterCheck takes it back to restore the settings saved here.
     */
    public KtsCheckBox prepareToCheck() throws SQLException; // сохраняет настройки, убирает отчетность, убирает изоляцию

    public void restoreAfterCheck(smpo.common.primitives.KtsCheckBox checkBox) throws SQLException; // восстанавливает настройки

    public void updateCheckHistory(int config) throws SQLException; // пишет результаты проверки
}
