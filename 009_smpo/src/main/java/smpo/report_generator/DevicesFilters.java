/*
 * Defines the device filters a report can apply. Each constant pairs a SQL column or function
 * expression over devices with an operator and value delimiters. IN is used for lists, = for
 * single quoted values, and like with ('% and %') for substring search.
 */
package smpo.report_generator;

public enum DevicesFilters implements IFilter {
    deviceIN("devices.pnumber ", "IN", "(", ")"),
    deviceType("devices.device_type ", "IN", "(", ")"),
    /**
     * Service status comes from the SQL function device_service_status with a kind argument. The
     * column side is lowercased before comparison.
     */
    deviceOnlineStatus("lower(device_service_status(devices.id, 'Online')) ", "= ", "'", "'"),
    deviceBlockedStatus("lower(device_service_status(devices.id, 'Blocked')) ", "= ", "'", "'"),
    deviceSuspendedStatus("lower(device_service_status(devices.id, 'Suspended')) ", "= ", "'", "'"),
    deviceGuardStatus("devices.guard_status ", "= ", "'", "'"),
    deviceFaultStatus("devices.fault_status ", "= ", "'", "'"),
    deviceAlarmStatus("devices.alarm_status ", "= ", "'", "'"),
    /**
     * The link status filter is stored under the name deviceChannel.
     */
    deviceChannel("devices.link_status ", "= ", "'", "'"),
    /**
     * The column side is lowercased, and the ('% and %') delimiters make like match the value
     * anywhere in the string.
     */
    deviceVersion("lower(devices.version) ", "like", "('%", "%')"),
    devicePhones("lower(device_phones(devices.id)) ", "like", "('%", "%')");

    private final String columnName;
    private final String operator;
    private final String left;
    private final String right;

    DevicesFilters(String columnName, String operator, String left, String right) {
        this.columnName = columnName;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public String getColoumnName() {
        return columnName;
    }

    @Override
    public String getOperator() {
        return operator;
    }

    @Override
    public String getLeft() {
        return left;
    }

    @Override
    public String getRight() {
        return right;
    }
}
