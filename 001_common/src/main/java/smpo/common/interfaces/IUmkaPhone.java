/*
 * Describes the phone numbers and call and SMS switches held for a device record, all kept as
 * strings with paired getters and setters. The responsible ID and the key are read-only here, and
 * resetToFactory is the one operation that is not a plain accessor.
 */
package smpo.common.interfaces;

public interface IUmkaPhone extends smpo.common.interfaces.IIdentifiable<IUmkaPhone> {

    public long getIDResponsible();

    public String getUmkaKey();

    public void setCenterNumber(String centerNumber);

    public String getCenterNumber();

    public void setSosNumber1(String sosNumber1);

    public String getSosNumber1();

    public void setSosNumber2(String sosNumber2);

    public String getSosNumber2();

    public void setSosNumber3(String sosNumber3);

    public String getSosNumber3();

    public void setAssistNumber(String assistNumber);

    public String getAssistNumber();

    /**
     * The switch is text like every other setting, so its accepted spellings are fixed by
     * implementations.
     */
    public void setSosSmsSwitch(String sosSmsSwitch);

    public String getSosSmsSwitch();

    public void setSMSONOFF(String SMSONOFF);

    public String getSMSONOFF();

    public void setAutomaticCall(String automaticCall);

    public String getAutomaticCall();

    public void setPHBNumber(String PHBNumber);

    public String getPHBNumber();

    public void setPHBNumber2(String PHBNumber2);

    public String getPHBNumber2();

    public void setPHBNumber3(String PHBNumber3);

    public String getPHBNumber3();

    public void setPHBNumber4(String PHBNumber4);

    public String getPHBNumber4();

    /**
     * Takes no arguments and returns nothing, so which settings it resets and how is wholly up to
     * the implementation.
     */
    public void resetToFactory();
}
