package smpo.common.primitives;

import java.sql.Timestamp;

/**
 * What an entity held before a panic-button check: when the check started and the status to put
 * back afterwards.
 */
public class KtsCheckBox {
    private final Timestamp startTime;
    private final Object status;

    public KtsCheckBox(Timestamp startTime, Object status) {
        this.startTime = startTime;
        this.status = status;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public Object getStatus() {
        return status;
    }
}
