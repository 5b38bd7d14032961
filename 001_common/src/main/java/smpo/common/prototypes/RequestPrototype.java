/*
 * Holds the bookkeeping of one request (its number, a user string and three timestamps) behind
 * plain getters and setters that do no validation. A new instance starts with number -1, an empty
 * user string, creation and start times taken from AtomTime.currentTime(), and no end time until
 * setEndTime is called.
 */
package smpo.common.prototypes;

import java.sql.Timestamp;

import smpo.common.toolbox.AtomTime;

//******************************************************************************************************************
public class RequestPrototype {
    /**
     * The fields are protected, so subclasses can read and write them directly without going
     * through the accessors.
     */
    protected long requestID;                   // номер запроса
    protected String userData;                  // имя юзера
    protected Timestamp startTime;              // время начала обработки запроса
    protected Timestamp endTime;                // время окончания обработки запроса
    protected Timestamp creationTime;           // время создания запроса

    //------------------------------------------------------------------------------------------------
    public RequestPrototype() {
        // -1 marks a request that has no number yet.
        requestID = -1;
        userData = "";
        // startTime and creationTime come from two separate clock calls, so they are not
        // guaranteed to be identical.
        startTime = AtomTime.currentTime();
        // endTime stays null until setEndTime is called, so readers of getEndTime must handle
        // null.
        endTime = null;
        creationTime = AtomTime.currentTime();
    }

    //------------------------------------------------------------------------------------------------
    public long getId() {
        return requestID;
    }

    //------------------------------------------------------------------------------------------------
    public void setId(long id) {
        this.requestID = id;
    }

    //------------------------------------------------------------------------------------------------
    public String getUserData() {
        return userData;
    }

    //------------------------------------------------------------------------------------------------
    public void setUserData(String data) {
        this.userData = data;
    }

    //------------------------------------------------------------------------------------------------
    public Timestamp getStartTime() {
        return startTime;
    }

    //------------------------------------------------------------------------------------------------
    public void setStartTime(Timestamp requestStartTime) {
        this.startTime = requestStartTime;
    }

    //------------------------------------------------------------------------------------------------
    public Timestamp getEndTime() {
        return endTime;
    }

    //------------------------------------------------------------------------------------------------
    public void setEndTime(Timestamp requestEndTime) {
        this.endTime = requestEndTime;
    }

    //------------------------------------------------------------------------------------------------
    public Timestamp getCreationTime() {
        return creationTime;
    }

    //------------------------------------------------------------------------------------------------
    public void setCreationTime(Timestamp requestCreationTime) {
        this.creationTime = requestCreationTime;
    }
}
//******************************************************************************************************************
