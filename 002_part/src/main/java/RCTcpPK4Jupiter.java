/*
 * Registers the TCP variant of the Jupiter PK4 receiver on ports 10000 to 19999, inactive by
 * default, and on load stores "handleStandby" back into the context as a boolean.
 */
import java.util.Map;

import ru.solnovex.libpk4driver.PK4BaseDriver;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Protocol;

public class RCTcpPK4Jupiter extends PK4BaseDriver {
    public RCTcpPK4Jupiter() {
        name        = "TcpPK4Jupiter";
        protocol    = Protocol.TCP;
        // Strips the keyword text: "$LastChangedRevision: 323 $" becomes "323", so version is
        // "2.5.323".
        version     = "2.5." + Integer.parseInt("$LastChangedRevision: 323 $"
                .replace("$LastChangedRevision:", "")
                .replace("$", "").trim());
        description = "Юпитер ППКОП/УОО TCP";
        ports       = new int[]{10000, 19999};
        ssl         = false;
        active      = false;
        auto        = true;
        channelType = ChannelType.PK4;
    }

    @Override
    public boolean load(Map<String, Object> context) {
        if (super.load(context)) {
            boolean handleStandby = false;
            if (context.containsKey("handleStandby")) {
                // A present value is parsed from its string form, so "TRUE" gives true and "yes"
                // gives false; an absent key becomes false.
                handleStandby       = Boolean.parseBoolean(context.get("handleStandby") + "");
            }
            context.put("handleStandby", handleStandby);
            return true;
        }
        return false;
    }
}
