/*
 * Holds one contract row as a mutable bean: each setter stores its argument unchanged with no
 * checks, so a null date, name or status stays null and the dates keep their full Timestamp
 * precision.
 */
package smpo.server.primitives;

import java.sql.Timestamp;
import smpo.common.enums.ContractStatus;

/**
 * Flat summary of one contract for listings; objects holds the object numbers joined by ", ".
 */
public class ContractShort {

    /**
     * Database id of the contract; as a primitive long it reads 0 until setId is called.
     */
    private long id;
    private String number;
    private Timestamp dateStart;
    private Timestamp dateEnd;
    private String customerName;
    private String executorName;
    private String objects;
    private ContractStatus status;

    public void setId(long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDateStart(Timestamp dateStart) {
        this.dateStart = dateStart;
    }

    public void setDateEnd(Timestamp dateEnd) {
        this.dateEnd = dateEnd;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setExecutorName(String executorName) {
        this.executorName = executorName;
    }

    /**
     * Takes the text already joined; this class never splits or joins object numbers itself.
     */
    public void setObjects(String objects) {
        this.objects = objects;
    }

    public void setStatus(ContractStatus status) {
        this.status = status;
    }
}
