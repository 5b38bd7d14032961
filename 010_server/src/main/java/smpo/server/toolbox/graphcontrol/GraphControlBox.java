/*
 * Mutable per-object record of the last alarm's time and guard type.
 */
package smpo.server.toolbox.graphcontrol;

import lombok.Data;
import smpo.common.enums.GuardType;

@Data
public class GraphControlBox {
    private long lastAlarmTime = 0;
    private GuardType alarmGuardType = GuardType.Unused;
}
