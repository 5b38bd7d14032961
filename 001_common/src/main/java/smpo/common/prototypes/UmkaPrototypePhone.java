/*
 * Holds one phone's settings as mutable strings, along with an id, a responsible id and a key,
 * which default to -1 or an empty string. Each setter replaces its own field. The watcher id is
 * not stored here: getWatcherId resolves it on every call through the responsible record from the
 * factory singleton. resetToFactory clears only the number fields.
 */
package smpo.common.prototypes;

import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.interfaces.IUmkaPhone;

public class UmkaPrototypePhone implements IUmkaPhone {
	/**
	 * -1 marks an id that has not been assigned; within this class only setId changes it.
	 */
	protected long id = -1;
	/**
	 * Has no setter in this class; getWatcherId uses it as the key for the responsible lookup.
	 */
	protected long idResponsible = -1;
	protected String umkaKey = "";
	
	protected String centerNumber = "";
	protected String assistNumber = "";
	protected String sosNumber1 = "";
	protected String sosNumber2 = "";
	protected String sosNumber3 = "";
	protected String sossmsSwitch = "";
	protected String smsOn = "";
	protected String autoCall = "";
	protected String phbNumber = "";
	protected String phbNumber2 = "";
	protected String phbNumber3 = "";
	protected String phbNumber4 = "";
	
	@Override
	public long getId() {
		return id;
	}

	@Override
	public long getIDResponsible() {
		return idResponsible;
	}

	@Override
	public String getUmkaKey() {
		return umkaKey;
	}

	@Override
	public void setCenterNumber(String number) {
		this.centerNumber = number;		
	}

	@Override
	public String getCenterNumber() {
		return centerNumber;
	}

	@Override
	public void setSosNumber1(String number) {
		this.sosNumber1 = number;
	}

	@Override
	public String getSosNumber1() {
		return sosNumber1;
	}

	@Override
	public void setSosNumber2(String number) {
		this.sosNumber2 = number;
	}

	@Override
	public String getSosNumber2() {
		return sosNumber2;
	}

	@Override
	public void setSosNumber3(String number) {
		this.sosNumber3 = number;		
	}

	@Override
	public String getSosNumber3() {
		return sosNumber3;
	}

	@Override
	public void setAssistNumber(String number) {
		this.assistNumber = number;
	}

	@Override
	public String getAssistNumber() {
		return assistNumber;
	}

	@Override
	public void setSosSmsSwitch(String value) {
		this.sossmsSwitch = value;		
	}

	@Override
	public String getSosSmsSwitch() {
		return sossmsSwitch;
	}

	@Override
	public void setSMSONOFF(String value) {
		this.smsOn = value;		
	}

	@Override
	public String getSMSONOFF() {
		return smsOn;
	}

	@Override
	public void setAutomaticCall(String value) {
		this.autoCall = value;		
	}

	@Override
	public String getAutomaticCall() {
		return autoCall;
	}

	@Override
	public void setPHBNumber(String number) {
		this.phbNumber = number; 
	}

	@Override
	public String getPHBNumber() {
		return phbNumber;
	}

	@Override
	public void setPHBNumber2(String number) {
		this.phbNumber2 = number; 		
	}

	@Override
	public String getPHBNumber2() {
		return phbNumber2;
	}

	@Override
	public void setPHBNumber3(String number) {
		this.phbNumber3 = number; 		
	}

	@Override
	public String getPHBNumber3() {
		return phbNumber3;
	}

	@Override
	public void setPHBNumber4(String number) {
		this.phbNumber4 = number; 	
		
	}

	@Override
	public String getPHBNumber4() {
		return phbNumber4;
	}

	@Override
	public IUmkaPhone setId(long id) {
		this.id = id;
		// Returns this so that calls can be chained.
		return this;
	}

	@Override
	public long getWatcherId() {
		try{
			// Looks up the watcher again on every call, so the result follows the factory's
			// current data. A missing responsible gives -1, the same value as an unset id.
			return GuardFactoryAbstract.getInstance().getResponsible(idResponsible).getWatcherId();
		} catch (ResponsibleNotFoundException ex) {
			return -1;
		}
	}	

	@Override
	public IUmkaPhone setWatcherId(long id) {
		return this;
	}
	
	@Override
	public void resetToFactory(){
		// Clears only the nine number fields. sossmsSwitch, smsOn, autoCall and the ids keep their
		// values.
		assistNumber = "";
		centerNumber = "";
		phbNumber = "";
		phbNumber2 = "";
		phbNumber3 = "";
		phbNumber4 = "";
		sosNumber1 = "";
		sosNumber2 = "";
		sosNumber3 = "";
	}
}
