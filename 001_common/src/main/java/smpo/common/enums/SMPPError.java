/*
 * Maps numeric SMPP status codes to constants with short English descriptions, and turns a code
 * back into its constant through a linear search. The two fields are fixed per constant, and
 * getValue never returns null.
 */
package smpo.common.enums;

/**
 * Возможные ошибки combined_status
 */
public enum SMPPError {

    /**
     * Codes are not contiguous: gaps such as 0x09 and 0x10 have no constant, so getValue maps them
     * to ESME_RUNKNOWNERR.
     */
    ESME_ROK(0x00000000, "OK"),
    ESME_RINVMSGLEN(0x00000001, "Invalid Message Length"),
    ESME_RINVCMDLEN(0x00000002, "Invalid Command Length"),
    ESME_RINVCMDID(0x00000003, "Invalid Command ID"),
    ESME_RINVBNDSTS(0x00000004, "Invalid bind status"),
    ESME_RALYBND(0x00000005, "Bind attempted when already bound"),
    ESME_RINVPRTFLG(0x00000006, "Invalid priority flag"),
    ESME_RINVREGDLVFLG(0x00000007, "Invalid registered-delivery flag"),
    ESME_RSYSERR(0x00000008, "SMSC system error"),
    ESME_RINVSRCADR(0x0000000A, "Invalid source address"),
    ESME_RINVDSTADR(0x0000000B, "Invalid destination address"),
    ESME_RINVMSGID(0x0000000C, "Invalid message-id"),
    ESME_RBINDFAIL(0x0000000D, "Generic bind failure"),
    ESME_RINVPASWD(0x0000000E, "Invalid password"),
    ESME_RINVSYSID(0x0000000F, "Invalid System-ID"),
    ESME_RCANCELFAIL(0x00000011, "Cancel failure"),
    ESME_RREPLACEFAIL(0x00000013, "Replace failure"),
    ESME_RMSGQFUL(0x00000014, "Too many messages in queue, at present"),
    ESME_RINVSERTYP(0x00000016, "Invalid services type"),
    ESME_RINVNUMDESTS(0x00000033, "Invalid number of destination addresses"),
    ESME_RINVDLNAME(0x00000034, "Invalid name"),
    ESME_RINVDESTFLAG(0x00000040, "Invalid Destination Flag Option"),
    ESME_RINVSUBREP(0x00000042, "Invalid value for submit with replace option"),
    ESME_RINVESMCLASS(0x00000043, "Invalid value for esm_class field"),
    ESME_RCNTSUBDL(0x00000044, "Cannot submit to a distribution list"),
    ESME_RSUBMITFAIL(0x00000045, "Generic submission failure"),
    ESME_RINVSRCTON(0x00000048, "Invalid type of number for source"),
    ESME_RINVSRCNPI(0x00000049, "Invalid numbering plan indicator for source"),
    ESME_RINVDSTTON(0x0000004A, "Invalid type of number for destination"),
    ESME_RINVDSTNPI(0x0000004B, "Invalid numbering plan indicator for destination"),
    ESME_RINVSYSTYP(0x0000004D, "Invalid esm type"),
    ESME_RINVREPFLAG(0x0000004E, "Invalid submit with replace flag option"),
    ESME_RINVNUMMSGS(0x00000055, "Invalid number of messages specified for query_last_msgs primitive"),
    ESME_RTHROTTLED(0x00000058, "SMSC is throttling inbound messages"),
    ESME_RINVEXPIRY(0x00000062, "Invalid Validity Date"),
    ESME_RQUERYFAIL(0x00000067, "Quota violation, add credit to account"),
    ESME_RINVPARLEN(0x000000C2, "Invalid optional parameter length"),
    ESME_RMISSINGOPTPARAM(0x000000C3, "Missing optional parameter"),
    ESME_RINVOPTPARAMVAL(0x000000C4, "Invalid optional parameter value"),
    ESME_RDELIVERYFAILURE(0x000000FE, "Generic delivery failure"),
    ESME_RUNKNOWNERR(0x000000FF, "Unknown Error");

    /**
     * Each constant has a different code, so the first match in getValue is the only possible
     * match.
     */
    private final int code;
    private final String desc;

    SMPPError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.desc;
    }

    /**
     * Scans every constant in declaration order. For example, getValue(0x0B) returns
     * ESME_RINVDSTADR, while getValue(0x09) finds nothing and returns ESME_RUNKNOWNERR.
     */
    public static SMPPError getValue(int value) {
        for (SMPPError m : SMPPError.values())
            if (m.getCode() == value)
                return m;
        // The fallback is also the constant for 0xFF, so the result alone cannot distinguish an
        // explicit 0xFF from an unlisted code.
        return ESME_RUNKNOWNERR;
    }
}
