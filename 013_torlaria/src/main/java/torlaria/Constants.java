/*
 * Shared settings for the modem service: the log name and prefix, buffer sizes, timeouts in
 * milliseconds and the names of the nine sound files. ModemServThread reads the log and service
 * buffer values.
 */
package torlaria;

import java.util.Arrays;
import java.util.List;

public class Constants {
    static final String LOG_NAME = "rc-TorlaRia";
    /**
     * Passed with LOG_NAME to every Log.log call in ModemServThread.
     */
    static final String LOG_PREFIX_SERVICE = "ModemServThread";
    
    /**
     * ModemServThread allocates a new read buffer of this size on each loop pass, so one read
     * returns at most 3200 bytes.
     */
    static final int MAX_REC_BUF_SIZE_SERVICE = 3200;//максимальный размер буфера приема (служебное)
    /**
     * Size of the reply buffer; the echo loop for request code 3 stops when the reply reaches this
     * length.
     */
    static final int MAX_WRT_BUF_SIZE_SERVICE = 3200;//максимальный размер буфера отправки (служебное)
    static final int MAX_REC_BUF_SIZE_CHANNEL = 4096;//максимальный размер буфера приема (канальное)
    
    /**
     * 180 * 1000 is computed as an int and then widened to long, giving 180 s.
     */
    static final long MAX_SENDING_DOWNTIME = 180 * 1000;//таймаут неактивности при отправке
    //таймаут для фиксированных команд без подтверждения ТМ
    static final long MAX_FIXED_TIME = 120 * 1000;
    /**
     * 60 * 1000 ms, i.e. 60 s.
     */
    static final long MAX_TIME_WAIT_CHOICE = 60 * 1000;
    
    static final String PRESS_FOR_START_CHECK = "1.amr";
    static final String PRESS_ALARM_BUTTON = "2.amr";
    static final String ALARM_BUTTON_CHECK_SUCCEED = "3.amr";
    static final String ALARM_BUTTON_CHECK_FAILED = "4.amr";
    static final String RESPONSIBLE_NOT_FOUND = "5.amr"; 
    static final String CALL_END = "6.amr";
    static final String OBJECT_ALARMED = "7.amr";
    static final String DIAL_PIN = "8.amr";
    static final String PIN_ENTERED_INCORRECTLY = "9.amr";
    
    /**
     * A fixed-size list of the nine sound names in declaration order; add or remove throws
     * UnsupportedOperationException.
     */
    static final List<String> SOUNDS = Arrays.asList(PRESS_FOR_START_CHECK, 
                                                     PRESS_ALARM_BUTTON, 
                                                     ALARM_BUTTON_CHECK_SUCCEED, 
                                                     ALARM_BUTTON_CHECK_FAILED, 
                                                     RESPONSIBLE_NOT_FOUND,
                                                     CALL_END,
                                                     OBJECT_ALARMED,
                                                     DIAL_PIN,
                                                     PIN_ENTERED_INCORRECTLY);
}
