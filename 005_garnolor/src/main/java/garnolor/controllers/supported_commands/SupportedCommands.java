/*
 * Keeps one on/off flag for each of five command names and turns them into a short text report.
 * CPMS, CMGL and CMGF start enabled; CBST and CRC start disabled. Each flag has its own getter and
 * setter. getCommandsInfo reads the fields directly, so a setter call shows up in the next report.
 */
package garnolor.controllers.supported_commands;

public class SupportedCommands {
    /**
     * Defaults apply to every new instance; only the setters change them.
     */
    private boolean isCBSTSupported = false;
    private boolean isCPMSSupported = true;
    private boolean isCMGLSupported = true;
    private boolean isCMGFSupported = true;
    private boolean isCRCSupported = false;

    public boolean getIsCBSTSupported() {
        return this.isCBSTSupported;
    }

    public boolean getIsCPMSSupported() {
        return this.isCPMSSupported;
    }

    public boolean getIsCMGLSupported() {
        return this.isCMGLSupported;
    }

    public boolean getIsCMGFSupported() {
        return this.isCMGFSupported;
    }

    public boolean getIsCRCSupported() {
        return this.isCRCSupported;
    }

    public void setIsCBSTSupported(boolean isCBSTSupported) {
        this.isCBSTSupported = isCBSTSupported;
    }

    public void setIsCPMSSupported(boolean isCPMSSupported) {
        this.isCPMSSupported = isCPMSSupported;
    }

    public void setIsCMGLSupported(boolean isCMGLSupported) {
        this.isCMGLSupported = isCMGLSupported;
    }

    public void setIsCMGFSupported(boolean isCMGFSupported) {
        this.isCMGFSupported = isCMGFSupported;
    }

    public void setIsCRCSupported(boolean isCRCSupported) {
        this.isCRCSupported = isCRCSupported;
    }

    /**
     * Formats one report line as the name, a colon, then "OK" when the flag is true or "X" when
     * false, ending with a newline.
     */
    private String getSingeCommandInfo(String name, boolean flag) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(": ");
        if(flag)
            sb.append("OK");
        else
            sb.append("X");
        sb.append("\n");
        return sb.toString();
    }

    /**
     * The order is fixed as CBST, CPMS, CMGL, CMGF, CRC. With the defaults the report is "CBST:
     * X", "CPMS: OK", "CMGL: OK", "CMGF: OK", "CRC: X", one per line.
     */
    public String getCommandsInfo() {
        StringBuilder sb  = new StringBuilder();
        sb.append(getSingeCommandInfo("CBST", this.isCBSTSupported));
        sb.append(getSingeCommandInfo("CPMS", this.isCPMSSupported));
        sb.append(getSingeCommandInfo("CMGL", this.isCMGLSupported));
        sb.append(getSingeCommandInfo("CMGF", this.isCMGFSupported));
        sb.append(getSingeCommandInfo("CRC", this.isCRCSupported));
        return sb.toString();
    }
}
