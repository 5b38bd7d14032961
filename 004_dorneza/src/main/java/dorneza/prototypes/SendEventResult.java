/*
 * Immutable record of one delivery attempt, built only through the static factories. The time is
 * taken when the object is constructed, so it marks when the result was created.
 */
package dorneza.prototypes;

import dorneza.event.Event;

import java.sql.Timestamp;

import branora.util.DateTimeFormatUtil;

/**
 * Outcome of one attempt to deliver an event: where it went and, on failure, why.
 */
public class SendEventResult {

    private final boolean success;
    private final Event event;
    private final String address;
    private final Exception exception;
    private final long time = System.currentTimeMillis();

    /**
     * The constructor is private so the factories keep the fields consistent: success results
     * carry a null exception, and failure results carry the exception passed in.
     */
    private SendEventResult(boolean success, Event event, String address, Exception exception) {
        this.success = success;
        this.event = event;
        this.address = address;
        this.exception = exception;
    }

    public static SendEventResult createSuccessResult(Event event) {
        // No address is given, so the address column of asString is empty for these results.
        return new SendEventResult(true, event, "", null);
    }

    public static SendEventResult createSuccessResult(Event event, String address) {
        return new SendEventResult(true, event, address, null);
    }

    public static SendEventResult createFailResult(Exception exception, Event event, String address) {
        return new SendEventResult(false, event, address, exception);
    }

    public boolean isSuccess() {
        return success;
    }

    public String asString() {
        // The line is tab-separated: time, address, then OK or the exception's text, then the
        // event. String.valueOf prints "null" if a failure was created with a null exception.
        return DateTimeFormatUtil.timeFirstFormat(new Timestamp(time)) + "\t" + address
                + "\t" + (success ? "OK" : String.valueOf(exception)) + "\t" + event;
    }
}
