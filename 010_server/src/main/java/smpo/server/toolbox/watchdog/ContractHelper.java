/*
 * Drives a periodic pass over every non-deleted contract, moving each between waiting (Unknown),
 * Active, Pause and Closed by its start date, end date, suspension timer and balance, and sending
 * a watcher notification on each transition. runScheduler calls checkParameters for each contract,
 * which runs four checks in a fixed order on the same contract object and combines their change
 * flags. It saves and broadcasts the contract once if any check changed it. The balance path also
 * deducts the periodic cost, pushes light commands to the contract's devices and, when a setting
 * allows, force-disarms armed sections of non-active contracts. isContractBlocked is a separate
 * public query that decides from watcher flags whether a contract's device events are blocked.
 */
package smpo.server.toolbox.watchdog;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import smpo.common.enums.Command;
import smpo.common.enums.ContractStatus;
import smpo.common.enums.LightStatus;
import smpo.common.enums.NotificationType;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.Log;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Device;
import smpo.server.toolbox.notification.NotificationHelper;

/**
 * The class for periodic checking parameters of all contracts
 * depending on time period value and a balance value
 * (For example: start to execute the contract by DateStart,
 * close the contract by DateEnd).
 * After checking the contract parameters, the appropriate notification
 * will be sent.
 * 
 */
public class ContractHelper {
    /**
     * Log category shared by every log call in this class.
     */
    private static final String LOG_NAME = "watchdog";

    /**
     * run scheduler
     */
    public static void runScheduler(){
        // Deleted contracts are skipped, and each remaining one is checked on its own, so a
        // missing watcher for one contract is logged inside checkParameters and does not stop the
        // pass.
        GuardFactory.getInstance().getContractList()
        .stream()
        .filter(contract ->!contract.isDeleted())
        .forEach(contract -> checkParameters(contract)); 
    }

    /**
     * Shifts the payment day by one or six months depending on the payment period
     */
    public static void shiftPaymentDay(IContract contract, Timestamp paymentDay){
        // Without balance control the payment day is left untouched. The calendar is UTC and
        // Calendar.add clamps the day of month, so a payment day on the 31st shifted by one month
        // lands on the last day of a 30-day month. Any period other than Month or SixMonth still
        // writes back the same instant.
        if (contract.isBalanceControl()){
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(paymentDay.getTime());
            switch (contract.getPaymentPeriod()){
                case Month: cal.add(Calendar.MONTH, 1); break;
                case SixMonth: cal.add(Calendar.MONTH, 6); break;
                default: break;
            }
            contract.setPaymentDay(new Timestamp(cal.getTimeInMillis()));   
        }
    } 

    private static void checkParameters(IContract contract){
        try {
            // Each check is called before the || so it always runs; putting isChanged first would
            // short-circuit and skip the later checks once one had changed the contract. The
            // balance checks see whatever status the date checks left, so a contract activated
            // here by its start date can be charged and paused in the same pass.
            boolean isChanged = false;
            IWatcher watcher = GuardFactory.getInstance().getWatcher(contract.getWatcherId());
            isChanged = checkStatus(watcher, contract) || isChanged;   
            isChanged = startIfNeeded(watcher, contract) || isChanged;
            isChanged = checkParamsByBalance(watcher, contract) ||  isChanged;          
            isChanged = checkNotifyPeriod(watcher, contract) || isChanged;
            // Persisting happens once per pass, and only when at least one check reported a
            // change.
            refreshContract(contract, isChanged);
        } catch(WatcherNotFoundException ex) {
            Log.log(LOG_NAME, "contract "+contract.getNumber()+" watcher "+contract.getWatcherId()).error(ex, ex);
        }
    }
    
    /**
     * checkStatus
     */
    private static boolean checkStatus(IWatcher watcher, IContract contract){
        // Closed and any other status fall through to false, so closed contracts never change
        // state here.
        switch (contract.getStatus()) {
            case Active: return checkContractByDateEnd(watcher, contract);
            case Unknown: return checkContractByDateStart(watcher, contract);
            case Pause: return checkContractBySuspendTime(watcher, contract);            
        } 
        return false;
    }  
    

    private static boolean checkBalance(IWatcher watcher, IContract contract){
        // pasued / unpause contract
        // disarm, set to disarm the phisycal devices belonging
        // to the contract by transmitted commands.
        boolean isContractChanged = false;
        // Only Active contracts can be paused and only paused ones resumed here. The lights and
        // disarm steps below run on every call, even when no status changed, so devices are
        // brought back in line with the contract status each pass.
        switch (contract.getStatus()){
           
        case Active:  isContractChanged = pauseByBalance(watcher, contract); break;
        case Pause: isContractChanged = resumeContractByBalance(watcher, contract); break;              
        }
        sendCommandLightsToDevice(contract);
        makeForceDisarmDevicesBySpecialContracts(contract);      
        return isContractChanged;
    }


    /**
     * Sends a notification when the end of a contract without auto-renewal is near
     */
    private static boolean checkNotifyPeriod(IWatcher watcher, IContract contract){
        // For running contracts, when a specified number of days remain before the end of the contract,
        // a notification with the remaining days is sent
        long notifyPeriod = getNotifyPeriod(watcher);
        // Days are converted to milliseconds, e.g. 3 days gives 3 × 86,400,000 = 259,200,000 ms.
        // time is the span left until the end date and is negative once that date has passed,
        // which also counts as inside the window.
        long periodInMillis = notifyPeriod * 24*60*60*1000; // number of days
        long time = contract.getDateEnd().getTime() - System.currentTimeMillis();
        
        // A zero period, including the fallback from getNotifyPeriod, or auto-renewal turns the
        // warning off.
        if ((notifyPeriod > 0) && !contract.isAutoRenewal() && (time < periodInMillis)){
            return setNotified(watcher, contract, notifyPeriod);
        } 
        // Outside the window the flag is cleared, so a contract whose end date was moved can be
        // warned again when it next enters the window.
        if (contract.isNotified()){
          contract.setNotified(false);
          return true;
        }      
        return false;
    }


    
    /**
     * Puts the contract into waiting mode while its start date is in the future
     */
    private static boolean startIfNeeded(IWatcher watcher, IContract contract){
        // Returns a contract whose start date is still in the future to waiting mode, even if it
        // was Active, Paused or Closed, and the status reset also clears any suspension. An
        // already waiting contract is left alone, so the notification is not repeated each pass.
        if ((contract.getStatus() != ContractStatus.Unknown)
        && contract.getDateStart().after(getCurrentTime())){  
            changeContractParams(contract, ContractStatus.Unknown);
            NotificationHelper.sendContractNotification(watcher, contract,
                NotificationType.Warning,
                MessageHelper.getMessageWaitingMode(contract));
            Log.log(LOG_NAME, "check status of contract "+contract.getId()+" number "+contract.getNumber()).debug("Changed status to Unknown"); 
            return true;
        }
        return false;
    }


    /**
     * Roll-over end payment day
     */
    private static boolean decreaseBalance(IContract contract){
        // Roll-over end payment day
        // Decrease contract balance
        if ((contract.getStatus() == ContractStatus.Active ) 
        && contract.getPaymentDay().before(getCurrentTime())){
            // Charges one period's cost only when an Active contract's payment day has passed,
            // e.g. balance 150 and cost 100 leave 50. Moving the payment day forward is what stops
            // the same period being charged on the next pass. If several periods are overdue, one
            // is charged per pass.
            contract.setBalance(contract.getBalance() - contract.getCost());
            shiftPaymentDay(contract, contract.getPaymentDay());
            return true;
        }
        return false;
    }


    private static long getNotifyPeriod(IWatcher watcher){
        try {
            // The watcher parameter is read as text and parsed. A missing parameter, a null value
            // or a non-numeric value is logged and yields 0, which turns the end-of-term warning
            // off.
            return Long.parseLong(watcher.getParam("contractNotifyPeriod").toString());
        } catch(Exception ex) {
            Log.log(LOG_NAME,  "get notifyPeriod of watcher "+watcher.getId()).error(ex, ex);
            return 0;
        }
    }

    private static void changeContractParams(IContract contract, ContractStatus status){
        // Used for transitions that carry no pause date, which also clears any stored pause date.
        changeContractParams(contract, status, null); 
    }

    /**
     * Sets the status, clears the suspension and stores the pause date
     */
    private static void changeContractParams(IContract contract, ContractStatus status, Timestamp datePause){
        // Every status change goes through here, so the suspension flag and its deadline are
        // always cleared together with the transition. Only pauseByBalance supplies a pause date.
        contract.setStatus(status)
        .setSuspendTill(null)
        .setDatePause(datePause)
        .setSuspended(false);        
    }

    /**
     * contract auto re-newal
     */
    private static void renewContract(IWatcher watcher, IContract contract){
        // Renewal extends the end date by one calendar year from the old end date, not from now,
        // and keeps the status Active.
        contract.setDateEnd(getNewDateEnd(contract));
        NotificationHelper.sendContractNotification(watcher, contract,
                NotificationType.Warning,
                MessageHelper.getMessageAutoRenewedContract(contract));
        Log.log(LOG_NAME, "contract-status").debug("Contract is renewed: "+contract.toString()); 
    }   
    
  

    /**
     * CheckByBalance
     * commands for devices LED control
     */
    private static void sendCommandLightsToDevice(IContract contract){
        // Each device is handled on its own: a missing device or a rejected command is logged and
        // the loop moves on to the next device.
        for (long deviceId : contract.getDeviceList()){           
            try {
                IDevice device = GuardFactory.getInstance().getDevice(deviceId);
                LightStatus lightStatus = device.getLightStatus();
                // Devices reporting an Unknown light status are skipped entirely.
                if (lightStatus == LightStatus.Unknown) {continue;}
                switch (contract.getStatus()) {
                case Active:        
                    // An active contract shows Warning when the balance is under its limit and
                    // Norma otherwise, e.g. balance 20 with limit 50 gives Warning. A command is
                    // sent only when the device's current status differs, so repeated passes do
                    // not resend it.
                    LightStatus ls = getLightStatus(contract);
                    if (lightStatus != ls) {sendCommandLights(device, createCmdLights(ls));}
                    break;
                // Paused and closed contracts force Critical. Waiting (Unknown) contracts send
                // nothing.
                case Pause: case Closed:     
                        if (lightStatus != LightStatus.Critical) {
                            sendCommandLights(device, createCmdLights(LightStatus.Critical));                               
                         }
                    break;
                }   
            } catch (DeviceNotFoundException ex) {
                Log.log(LOG_NAME, "").error(ex, ex);
            } catch (CommandDoesNotAcceptedException ex) {
                Log.log(LOG_NAME, "device " + deviceId).error(ex, ex);
            }
        } 
    }

   
    private static void makeForceDisarmDevicesBySpecialContracts(IContract contract){
        // The setting defaults to false, so forced disarm is off unless configured. When it is on,
        // every section of every object of a non-Active contract, waiting ones included, is
        // disarmed. A missing object is logged and the other objects still proceed.
        boolean statement = Settings.getInstance().get("server.balance.control.disarm", false);
        if ((contract.getStatus() != ContractStatus.Active) && statement ){
            contract.getObjects().forEach(guardObjectId ->{
                try {
                    GuardFactory.getInstance().getObject(guardObjectId)
                    .getSectionList().stream()
                    .forEach(sectionId -> forceDisarmSection(contract, sectionId));
                } catch (ObjectNotFoundException ex) {
                    Log.log(LOG_NAME, "").error(ex, ex);
                }
            });
        }
    }

 
    private static LightStatus getLightStatus(IContract contract){
        // The comparison is strict, so a balance equal to the limit still counts as normal.
        return (contract.getBalance() < contract.getBalanceLimit())?LightStatus.Warning:LightStatus.Norma;
    }

   

    private static CommandDescriptor createCmdLights(LightStatus ls){
        // The command argument is the enum's ordinal as a string, so its meaning on the device
        // depends on the declaration order of LightStatus.
        return new CommandDescriptor(Command.Lights, String.valueOf(ls.ordinal()));
    }

    /**
     * Send command force disarm to one section of an object of the contract
     */
    private static void forceDisarmSection(IContract contract, Long sectionId){
        try {
            // A missing section is logged and skipped, so the remaining sections of the object are
            // still processed.
            sendCommandForceDisarm(contract, GuardFactory.getInstance().getSection(sectionId));
        } catch (SectionNotFoundException ex) {
            Log.log(LOG_NAME, "").error(ex, ex);
        }
    }

    /**
     * Make force disarm for section or device
     */
    private static void sendCommandForceDisarm(IContract contract, ISection section){
        try{
            // Only armed sections are sent a disarm, addressed by the section's index on its
            // device. The command is sent without waiting for a reply and logged as a warning.
            if (section.isStatusArmed()){
                CommandDescriptor cmd = new CommandDescriptor(Command.Disarm, section.getIndex());
                Long deviceId = section.getDeviceID();
                ((Device)GuardFactory.getInstance().getDevice(deviceId)).sendCommandNowait(cmd); 
                Log.log(LOG_NAME, "force disarm by contract "+contract.getId()+" number "+contract.getNumber()).warn("Device "+deviceId+" section "+section.getId()+" force DISARM");
            }
        } catch (DeviceNotFoundException ex) {
            Log.log(LOG_NAME, "").error(ex, ex);
        } catch (CommandDoesNotAcceptedException ex) {
            Log.log(LOG_NAME, "device " + section.getDeviceID()).error(ex, ex);     
        }        
    }
    
    private static Timestamp getCurrentTime(){
        // Each call reads the clock again, so the checks in one pass may compare against slightly
        // different instants.
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Sends the lights command to the device
     */
    private static void sendCommandLights(IDevice device, CommandDescriptor cmd) throws CommandDoesNotAcceptedException{
        ((Device)device).sendCommandNowait(cmd);
        Log.log(LOG_NAME, "send command to device "+device.getId()).debug("Sent command "+cmd.toString());       
    }
  
    private static boolean isSuspendTimeIsOver(IContract contract){
        // A suspension without a deadline never expires by time here.
        if (contract.getSuspendTill() != null){
            return getCurrentTime().after(contract.getSuspendTill());
        }
        return false;
    }
 
    private static boolean checkParamsByBalance(IWatcher watcher, IContract contract){
        boolean isChanged = false;
        // Deduction runs before the balance check so that a charge that drops the balance to zero
        // or below pauses the contract in the same pass, e.g. balance 100 and cost 100 leave 0,
        // which pauseByBalance treats as unpaid.
        if (contract.isBalanceControl()){  
            // Roll-over end payment day AND Decrease contract balance
            isChanged = decreaseBalance(contract);
            isChanged =  checkBalance(watcher, contract) || isChanged;
        }          
       return isChanged;
    }

    private static void refreshContract(IContract contract, boolean isChanged){
        if (isChanged){
            // Saving goes through the server Contract class, and the broadcast happens only after
            // a successful save. A failed save is logged, and the contract is saved again only on
            // a later pass that changes it.
            try {
                ((Contract)contract).update();
                BroadcastFactory.getInstance().broadcast(contract);
            } catch (SQLException ex) {
                Log.log(LOG_NAME, "Update of the contract failed"+contract.getId()+contract.getNumber()).error(ex, ex);
            }
        }
    }

 
    private static boolean checkContractByDateEnd(IWatcher watcher, IContract contract){
        // An expired Active contract is either closed or, with auto-renewal, renewed, and both
        // count as a change.
        if (contract.getDateEnd().before(getCurrentTime())){
            if (!contract.isAutoRenewal()){
                changeContractParams(contract, ContractStatus.Closed);
                NotificationHelper.sendContractNotification(watcher, contract,
                     NotificationType.Urgent,
                    MessageHelper.getMessageClosedContract(contract));
                Log.log(LOG_NAME, "check status of contract "+contract.getId()+contract.getNumber()).debug("Changed status to Closed");
            } else {
                renewContract(watcher, contract);
            }
            return true;
        }
        return false;
    }

    private static boolean checkContractByDateStart(IWatcher watcher, IContract contract){
        // A waiting contract becomes Active once its start date has passed.
        if (contract.getDateStart().before(getCurrentTime())){
            changeContractParams(contract, ContractStatus.Active);
            NotificationHelper.sendContractNotification(watcher, contract,
                NotificationType.Warning,
                    MessageHelper.getMessageActiveContract(contract));
            Log.log(LOG_NAME, "check status of contract "+contract.getId()+ contract.getNumber()).debug("Changed status to Active");
            return true;
        }
        return false;
    }

    private static boolean checkContractBySuspendTime(IWatcher watcher, IContract contract){
        // Automatically wakening from a pause timed
        if (contract.isSuspended() && isSuspendTimeIsOver(contract)){
            // A timed pause ends only if the contract is marked suspended and its deadline has
            // passed. The payment day restarts one period from now, so the paused time is not
            // charged. The balance is not checked here, so a contract with no funds resumed this
            // way can be paused again by the balance checks later in the same pass.
            changeContractParams(contract, ContractStatus.Active);
            shiftPaymentDay(contract, getCurrentTime());
            NotificationHelper.sendContractNotification(watcher, contract,
                NotificationType.Warning,
                MessageHelper.getMessagePauseTimeIsOver(contract));
            Log.log(LOG_NAME, "check status of contract "+contract.getId()+" number "+contract.getNumber()).debug("Changed status to Active by timer");                
            return true;
        }
        return false;
    }

    private static boolean setNotified(IWatcher watcher, IContract contract, long notifyPeriod){
        // The flag makes the warning fire once per window, and checkNotifyPeriod clears it when
        // the contract leaves the window.
        if (!contract.isNotified()){
            contract.setNotified(true);
            NotificationHelper.sendContractNotification(watcher, contract,
                NotificationType.Urgent,
                MessageHelper.getMessageForNotify(contract, notifyPeriod));
            Log.log(LOG_NAME, "check notifyPeriod of contract "+contract.getId()+contract.getNumber()).debug("Days left notification "+notifyPeriod);    
            return true;
        }
        return false;
    }

    private static boolean pauseByBalance(IWatcher watcher, IContract contract){
        double balance = contract.getBalance();
        // A zero balance counts as unpaid, and the pause date records when the balance ran out.
        if (balance <= 0){
            changeContractParams(contract, ContractStatus.Pause, getCurrentTime());
            NotificationHelper.sendContractNotification(watcher, contract,
                 NotificationType.Urgent,
                MessageHelper.getMessageContractLowBalance(contract));
            Log.log(LOG_NAME, "checkBalance of contract "+contract.getId()+contract.getNumber()).debug("Contract "+contract.getNumber()+" balance "+balance+" cost "+contract.getCost()+ " set status to Pause");         
            return true;
        }
        return false;
    }

    private static boolean resumeContractByBalance(IWatcher watcher, IContract contract){
        double balance = contract.getBalance();
        // Resuming needs a positive balance and either no suspension or an expired one, e.g. a
        // paused contract with balance 10 that is suspended with a deadline still ahead stays
        // paused.
        if (balance > 0){
            // check timer of contract suspending
            if (!contract.isSuspended() || isSuspendTimeIsOver(contract)){
                changeContractParams(contract, ContractStatus.Active);
                // A payment day that passed during the pause is set one period after now.
                if (contract.getPaymentDay().before(getCurrentTime())){
                    shiftPaymentDay(contract, getCurrentTime());
                }
                NotificationHelper.sendContractNotification(watcher, contract, 
                    NotificationType.Urgent,
                    MessageHelper.getMessageResumedContract(contract));
                Log.log(LOG_NAME, "checkBalance of contract "+contract.getId()+contract.getNumber()).debug("Contract "+contract.getNumber()+" balance "+balance+" cost "+contract.getCost()+" set status to Active");     
                return true;
            }
        }
        return false;
    }

    private static Timestamp getNewDateEnd(IContract contract){
        // Uses a UTC calendar so the year is added without local daylight-saving shifts, and
        // Calendar.add clamps an invalid day, so a leap-day end date moves to the last day of
        // February.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(contract.getDateEnd().getTime());
        cal.add(Calendar.YEAR, 1);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Returns false when there is no watcher. With no contract, blocking depends only on the
     * blockInactiveContrats flag. Otherwise the pause, closed and inactive flags are tested in
     * turn, and any one that applies blocks; a waiting (Unknown) contract is blocked only through
     * the inactive flag. A missing parameter makes the method return true, so incomplete watcher
     * settings block events.
     */
    public static boolean isContractBlocked(IContract contract, IWatcher watcher, IGuardObject object){
        try{
            if (watcher == null) return false;
                    
            if (contract == null){
                if ((Boolean)watcher.getParam("blockInactiveContrats")) {return true;}
                return false;
            }
            // when contract is not active control events from devices are blocked
            ContractStatus status = contract.getStatus();
            if ((Boolean)watcher.getParam("blockPausedContrats") && (status == ContractStatus.Pause)) {return true;}
            if ((Boolean)watcher.getParam("blockClosedContrats") && (status == ContractStatus.Closed)) {return true;}
            if ((Boolean)watcher.getParam("blockInactiveContrats") && (status != ContractStatus.Active)) {return true;}
            return  false;
        }
        catch (ParameterNotFoundException ex){
            return true;
        }
    }

}
