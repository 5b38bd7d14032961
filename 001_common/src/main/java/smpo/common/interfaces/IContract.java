/*
 * Contract record tying a customer and an executor to dates, cost, balance and status, plus linked
 * objects, devices and responsibles. Setters mix styles: most return void, while those for pause
 * date, status, suspension, payment day and payment period return the contract for chaining.
 */
package smpo.common.interfaces;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import smpo.common.enums.ContractPayment;
import smpo.common.enums.ContractStatus;

public interface IContract extends INested<IContract>, IIdentifiable<IContract> {

  public double getCost();

  public double getBalance();

  /**
   * The customer is reachable both by id and as an object, each with its own setter, so the
   * interface does not keep the two in step.
   */
  public long getCustomerID();

  public ICustomer getCustomer();

  public Timestamp getDateEnd();

  public Timestamp getDateStart();

  public Timestamp getDatePause();

  public long getExecutorID();

  public String getNumber();

  public Set<Long> refreshObjectList();

  public Set<Long> getDeviceList();

  public void setCost(double cost);

  public void setBalance(double balance);

  public void setCustomerID(long customerID);

  public void setDateEnd(Timestamp dateEnd);

  public void setDateStart(Timestamp dateStart);

  public IContract setDatePause(Timestamp datePause);

  public void setExecutorID(long executorID);

  public void setNumber(String number);

  public ContractStatus getStatus();

  public IContract setStatus(ContractStatus status);

  public String getTimeZone();

  public void setDeleted(boolean b);

  public boolean isDeleted();

  public List<IResponsible> getResponsibles();

  public Set<Long> getObjects();

  public boolean isEPPSContract();

  public void setEPPSContract(boolean b);

  public boolean isBalanceControl();

  public void setBalanceControl(boolean b);

  public double getBalanceLimit();

  public void setBalanceLimit(double b);

  public boolean isSelfGuard();

  public void setSelfGuard(boolean b);

  public boolean isCollection();

  public void setCollection(boolean b);

  public void refreshResponsibles();

  void setCustomer(ICustomer customer);

  /**
   * Suspension appears both as a timestamp and as a boolean flag, each with a separate setter.
   */
  public Timestamp getSuspendTill();

  public IContract setSuspendTill(Timestamp suspendTill);

  public boolean isAutoRenewal();

  public void setAutoRenewal(boolean state);

  /**
   * isRemoveAllowed and getTimeZone have no setters, so only implementations decide their values.
   */
  public boolean isRemoveAllowed();

  public boolean isNotified();

  public void setNotified(boolean notified);

  public boolean isSuspended();

  public IContract setSuspended(boolean suspend);

  public Timestamp getPaymentDay();

  public IContract setPaymentDay(Timestamp d);

  public ContractPayment getPaymentPeriod();

  public IContract setPaymentPeriod(ContractPayment paymentPeriod);
}
