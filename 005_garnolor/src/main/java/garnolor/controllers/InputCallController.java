/*
 * Tracks one incoming call as callbacks arrive: the number and the call type are set separately,
 * and the answer and CSD flags are raised as they happen. onCallEnd clears only the flags, while
 * reset also clears the number, the type and the ring count.
 */
package garnolor.controllers;

import garnolor.CallType;

/**
 * Состояние входящего вызова: номер абонента, тип вызова, ответ, начало CSD и окончание вызова.
 * */
public class InputCallController {

    private String phoneNumber = null;
    private CallType callType = null;

    private boolean isAnswer = false;
    private  boolean isCSDStart = false;
    /**
     * Starts true, so no call counts as in progress until onInputCall.
     */
    private  boolean isCallEnd = true;

    private int cringCount = 0;

    public void onInputCall(String phoneNumber){
        this.phoneNumber = phoneNumber;
        isCallEnd = false;
    }

    public void onGetCallType(CallType callType){
        this.callType = callType;
    }

    public void onAnswer(){
        isAnswer = true;
    }

    public void onCSDStart(){
        isCSDStart = true;
    }

    public void onCallEnd(){
        isAnswer = false;
        isCSDStart = false;
        isCallEnd = true;
    }

    public void reset(){
        isAnswer = false;
        isCSDStart = false;
        isCallEnd = true;

        this.phoneNumber = null;
        this.callType = null;
        this.cringCount = 0;
    }

    /**
     * A call can be accepted only once both the number and the call type are set, in either order;
     * onCallEnd leaves both set.
     */
    public boolean isCanAcceptCall(){
        return getPhoneNumber() != null && getCallType() != null;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public CallType getCallType() {
        return callType;
    }

    public boolean isAnswer() {
        return isAnswer;
    }

    public boolean isCSDStart() {
        return isCSDStart;
    }

    public boolean isCallEnd() {
        return isCallEnd;
    }

    /**
     * Counts ring notifications; only reset sets it back to zero.
     */
    public void increaseCringCount(){
        ++cringCount;
    }

    public int getCringCount() {
        return cringCount;
    }
}
