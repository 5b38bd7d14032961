/*
 * Maps one contract to and from the JSON used by the API and records what an edit changed. toJson
 * builds a flat object: dates are written as yyyy-MM-dd, optional dates become empty strings, two
 * permission flags come from the requesting user, and the customer is nested through CustomerDTO.
 * fromJson applies only the fields that are present and differ from the wrapped contract, changing
 * it in place and adding a label for each change. Customer edits are delegated to CustomerDTO and
 * logged in a separate list. A status change is remembered in isStatusChanged so that
 * checkContractStatus can then adjust pause and payment dates.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import smpo.common.enums.ContractPayment;
import smpo.common.enums.ContractStatus;
import smpo.common.enums.UserAccess;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IUser;
import smpo.server.api.utils.APIHelper;
import smpo.server.toolbox.watchdog.ContractHelper;

public class ContractDTO {
    /**
     * The same instance is changed by fromJson and returned from it, so callers see the edits on
     * the object they passed in.
     */
    private final IContract contract;
    private boolean isStatusChanged = false;
    /**
     * Labels build up across calls because nothing clears these lists; a DTO reused for two
     * fromJson calls reports the edits of both.
     */
    private final List<String> contractChanges = new ArrayList<>();
    private final List<String> customerChanges = new ArrayList<>();
    /**
     * Date fields are compared as formatted day strings, so a stored timestamp with any time of
     * day matches an input that names the same day, and no change is recorded.
     */
    private final SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Only datePause, paymentDay and suspendTill are null-checked; dateStart, dateEnd, status,
     * payment period and customer are read without a check.
     */
    public JsonObject toJson (IUser user){
        final JsonObject result = new JsonObject();
        result.addProperty("contractNumber", contract.getNumber());
        result.addProperty("contractId", contract.getId());
        result.addProperty("dateStart", shortFormat.format(contract.getDateStart()));
        String datePause = "";
        if (contract.getDatePause() != null) {
            datePause = shortFormat.format(contract.getDatePause());
        }
        result.addProperty("datePause", datePause);
        result.addProperty("dateEnd", shortFormat.format(contract.getDateEnd()));
        result.addProperty("contractStatus", contract.getStatus().toString());
        result.addProperty("autoRenewal", contract.isAutoRenewal());
        // Both flags describe the user passed in, not the contract, so the same contract can
        // serialize differently for different users.
        result.addProperty("isUserCollector", user.isPermitted(UserAccess.COLLECTOR_MODE.getNumber()));
        result.addProperty("accessEdit", user.isPermitted(UserAccess.EDIT_CONTRACTS.getNumber()));
        result.addProperty("isCollection", contract.isCollection());
        result.addProperty("balanceControl", contract.isBalanceControl());
        result.addProperty("cost", contract.getCost());
        result.addProperty("balance", contract.getBalance());
        result.addProperty("balanceLimit", contract.getBalanceLimit());
        result.addProperty("paymentPeriod", contract.getPaymentPeriod().name());
        // This key carries the boolean suspended flag rather than a date; fromJson reads it back
        // under the same key.
        result.addProperty("isSuspendTill", contract.isSuspended());
        String paymentDay = "";
        if (contract.getPaymentDay() != null) {
            paymentDay = shortFormat.format(contract.getPaymentDay());
        }
        result.addProperty("paymentDay", paymentDay);
        String suspendTill = "";
        if (contract.getSuspendTill() != null) {
            suspendTill = shortFormat.format(contract.getSuspendTill());
        }
        result.addProperty("suspendTill", suspendTill);
        result.add("customer", (new CustomerDTO(contract.getCustomer())).toJson());
        return result;
    }

    public IContract fromJson(JsonObject json)
            throws ParseException, RequestErrorException {
        // The old number is captured before the setter so that the label names the number being
        // replaced.
        String oldNumber = contract.getNumber();
        // The comparison uses the untrimmed input but the stored value is trimmed, so " A1 "
        // against a stored "A1" stores "A1" and still records a change.
        if (json.has("contractNumber") && !json.get("contractNumber").getAsString().equals(oldNumber)) {
            contract.setNumber(json.get("contractNumber").getAsString().trim());
            contractChanges.add(new StringJoiner(" ")
                    .add("№ Договора")
                    .add(oldNumber)
                    .add("изменён")
                    .toString());
        }
        // An empty string leaves the date unchanged instead of clearing it.
        if (json.has("dateStart") && !json.get("dateStart").getAsString().isEmpty()) {
            if (!shortFormat.format(contract.getDateStart()).equals(json.get("dateStart").getAsString())) {
                // The day string is parsed in the JVM default time zone, so the stored timestamp
                // is that zone's midnight.
                contract.setDateStart(Timestamp.from(shortFormat.parse(json.get("dateStart").getAsString()).toInstant()));
                contractChanges.add("Дата заключения");
            }
        }
        if (json.has("dateEnd") && !json.get("dateEnd").getAsString().isEmpty()) {
            if (!shortFormat.format(contract.getDateEnd()).equals(json.get("dateEnd").getAsString())) {
                contract.setDateEnd(Timestamp.from(shortFormat.parse(json.get("dateEnd").getAsString()).toInstant()));
                contractChanges.add("Дата окончания");
            }
        }
        // Reset on every call so the flag reflects only this request, because checkContractStatus
        // relies on it.
        isStatusChanged = false;
        if (json.has("contractStatus") && !json.get("contractStatus").getAsString().isEmpty()) {
            // Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
            ContractStatus contractStatusNew = ContractStatus.valueOf(json.get("contractStatus").getAsString());
            if (!contractStatusNew.equals(contract.getStatus())) {
                isStatusChanged = true;
                contract.setStatus(contractStatusNew);
                contractChanges.add("Состояние");
            }
        }
        if (json.has("autoRenewal") && contract.isAutoRenewal() != json.get("autoRenewal").getAsBoolean()) {
            contract.setAutoRenewal(json.get("autoRenewal").getAsBoolean());
            contractChanges.add("Продлевать автоматически");
        }
        if (json.has("isCollection") && contract.isCollection() != json.get("isCollection").getAsBoolean()) {
            contract.setCollection(json.get("isCollection").getAsBoolean());
            contractChanges.add("Доступ к СМС оповещениям");
        }
        if (json.has("balanceControl") && contract.isBalanceControl() != json.get("balanceControl").getAsBoolean()) {
            contract.setBalanceControl(json.get("balanceControl").getAsBoolean());
            contractChanges.add("Контроль баланса");
        }
        // Tested after balanceControl may have been set above, so one request can enable balance
        // control and set its values together.
        if (contract.isBalanceControl()) { // Если включено управление балансом, то нужно взять следующие параметры
            if (json.has("cost") && !json.get("cost").getAsString().isEmpty()) {
                // Doubles are compared exactly, so any difference in the parsed value counts as a
                // change.
                if (contract.getCost() != json.get("cost").getAsDouble()) {
                    contract.setCost(json.get("cost").getAsDouble());
                    contractChanges.add("Стоимость обслуживания");
                }
            }
            if (json.has("balance") && !json.get("balance").getAsString().isEmpty()) {
                if (contract.getBalance() != json.get("balance").getAsDouble()) {
                    contract.setBalance(json.get("balance").getAsDouble());
                    contractChanges.add("Баланс на текущее время");
                }
            }
            if (json.has("balanceLimit") && !json.get("balanceLimit").getAsString().isEmpty()) {
                if (contract.getBalanceLimit() != json.get("balanceLimit").getAsDouble()) {
                    contract.setBalanceLimit(json.get("balanceLimit").getAsDouble());
                    contractChanges.add("Порог предупреждения о блокировке");
                }
            }
            if (json.has("paymentPeriod") && !json.get("paymentPeriod").getAsString().isEmpty()
                    && !json.get("paymentPeriod").getAsString().equals(contract.getPaymentPeriod().name())) {
                contract.setPaymentPeriod(ContractPayment.valueOf(json.get("paymentPeriod").getAsString()));
                contractChanges.add("Учётный период");
            }
            // A missing or empty paymentDay is not ignored: the else branch resets the payment day
            // to the contract start date.
            if (json.has("paymentDay") && !json.get("paymentDay").getAsString().isEmpty()) {
                if (contract.getPaymentDay() == null
                        || !shortFormat.format(contract.getPaymentDay()).equals(json.get("paymentDay").getAsString())) {
                    contract.setPaymentDay(Timestamp.from(shortFormat.parse(json.get("paymentDay").getAsString()).toInstant()));
                    contractChanges.add("Дата списания стоимости обслуживания");
                }
            } else {
                if (!Objects.equals(contract.getPaymentDay(), contract.getDateStart())) {
                    contract.setPaymentDay(contract.getDateStart());
                    contractChanges.add("Дата списания стоимости обслуживания");
                }
            }
        }
        // Uses the status after this request's update, so suspension fields are only accepted
        // while the contract is paused.
        if (contract.getStatus() == ContractStatus.Pause) {
            if (json.has("isSuspendTill") && contract.isSuspended() != json.get("isSuspendTill").getAsBoolean()) {
                contract.setSuspended(json.get("isSuspendTill").getAsBoolean());
                if (contract.isSuspended()) {
                    contractChanges.add("Приостановлен договор");
                } else {
                    // Resuming also drops the suspension end date so that no stale date remains.
                    contractChanges.add("Договор возобновлён");
                    contract.setSuspendTill(null);
                }
            }
            // Runs after the flag may have been set above, so one request can suspend the contract
            // and give its end date.
            if (json.has("suspendTill") && contract.isSuspended()) {
                String newSuspendTill = json.get("suspendTill").getAsString();
                if (!newSuspendTill.isEmpty()) {
                    Timestamp oldSuspendTill = contract.getSuspendTill();
                    if (oldSuspendTill == null) {
                        contractChanges.add("Установлена дата окончания приостановки");
                    } else if (!shortFormat.format(oldSuspendTill).equals(newSuspendTill)) {
                        contractChanges.add("Изменена дата окончания приостановки");
                    }
                    // The date is written even when unchanged; in that case no label is added.
                    contract.setSuspendTill(Timestamp.from(shortFormat.parse(newSuspendTill).toInstant()));
                } else {
                    contract.setSuspendTill(null);
                    contract.setSuspended(false);
                    contractChanges.add("Убрана дата окончания приостановки");
                }
            }
        } else {
            // Any status other than Pause clears the pause date, whether or not the status changed
            // in this call.
            contract.setDatePause(null);
        }
        // Must run after status and suspension fields are applied, because for Active it clears
        // the suspension values set above.
        checkContractStatus();
        // All object-related changes are added as one entry, the list's toString such as "[a, b]".
        List<String> objectsChanges = APIHelper.getChangesRelatedToObjects(json, contract.getObjects(), "contract");
        if (!objectsChanges.isEmpty()) {
            contractChanges.add(objectsChanges.toString());
        }
        // The customer reference is reassigned without a change label.
        if (json.has("companyId") && !json.get("companyId").getAsString().isEmpty()) {
            contract.setCustomerID(json.get("companyId").getAsLong());
        }
        // A JSON null customer is skipped; customer labels go to customerChanges with a prefix,
        // not to contractChanges.
        if (json.has("customer") && !json.get("customer").isJsonNull()) {
            CustomerDTO customerDTO = new CustomerDTO(contract.getCustomer());
            customerDTO.fromJson(json.get("customer").getAsJsonObject());
            if (!customerDTO.getChanges().isEmpty()) {
                customerChanges.add("Реквизиты: " + customerDTO.getChanges().toString());
            }
        }
        return contract;
    }

    /**
     * Does nothing unless fromJson changed the status in this call, so saving an already paused
     * contract keeps its original pause date.
     */
    private void checkContractStatus() {
        if (!isStatusChanged) {
            return;
        }
        // The current time is used as both the pause date and the reference for shifting the
        // payment day.
        Timestamp currentDay = new Timestamp(System.currentTimeMillis());
        switch (contract.getStatus()) {
            case Active:
                //При возобновлении договора сменить день списания стоимости обслуживания
                ContractHelper.shiftPaymentDay(contract, currentDay);
                contract.setSuspendTill(null);
                contract.setSuspended(false);
                break;
            // Entering Pause stamps the pause date with the current time and records it as a
            // separate change.
            case Pause:
                contract.setDatePause(currentDay);
                contractChanges.add("Дата приостановки");
                break;
            default:
                break;
        }
    }

    public ContractDTO(IContract contract){
        this.contract = contract;
    }

    public IContract getContract() {
        return contract;
    }

    public boolean isStatusChanged() {
        return isStatusChanged;
    }

    /**
     * The live lists are returned, so callers can read or change the accumulated labels.
     */
    public List<String> getContractChanges() {
        return contractChanges;
    }

    public List<String> getCustomerChanges() {
        return customerChanges;
    }
}
