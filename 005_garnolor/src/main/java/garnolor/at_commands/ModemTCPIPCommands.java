/*
 * Builds AT command strings for TCP settings: a query form, an AUTOTCP on/off switch, and IPTCP
 * parameter lines for client or server mode.
 */
package garnolor.at_commands;

public class ModemTCPIPCommands {

    public static final String IPTCP_COMMAND = "IPTCP";

    public static String getRequestCommand(String command){
        // For example, passing IPTCP_COMMAND gives "AT+IPTCP?".
        return String.format("AT+%s?", command);

    }

    public static String getEnableDisableAutoTCPCommand(boolean enable){
        String enableFlag = enable ? "1" : "0";
        return String.format("AT+AUTOTCP=%s",enableFlag);
    }

    /**
     * Joins port, mode letter, address and delay with commas; port 5000, 'C', "server" and delay
     * 100 give "AT+IPTCP=5000,C,server,100".
     */
    private static String getTCPSocketClientParams(int port, String serverAddress,Character regime,int delay){
        StringBuilder paramsStringBuilder = new StringBuilder();
        paramsStringBuilder.append("AT+").append(IPTCP_COMMAND).append("=")
                .append(port).append(",")
                .append(regime).append(",")
                .append(serverAddress).append(",")
                .append(delay);

        return paramsStringBuilder.toString();
    }

    public static String getTCPSocketClientParams(int port,String serverAddress){
        return getTCPSocketClientParams(port,serverAddress,'C',100);
    }

    /**
     * Same layout as the client form, with mode letter S and the same delay of 100.
     */
    public static String getTCPSocketServerParams(int port,String serverAddress){
        return getTCPSocketClientParams(port,serverAddress,'S',100);
    }
}
