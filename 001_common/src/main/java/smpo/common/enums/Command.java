/*
 * Commands that can be issued, ranging from arming and status queries to sensor setup, firmware,
 * logs, reboot and reset. Declaration order sets each ordinal, so inserting a constant mid-list
 * shifts the ordinals of all constants after it.
 */
package smpo.common.enums;

public enum Command {
    Check,
    Arm,
    Disarm,
    GetConfig,
    GetCondition,
    GetBalance,
    GetNoiseLevel,
    GetSignalLevel,
    GetSignalQuality,
    GetGSMLevel,
    GetPower,
    GetLinkQuality,
    AddDevice,
    AddPk4Channel,
    ChangeSn6Pk4Channel,
    ChangeId6Pk4Channel,
    AddSection,
    AddSensor,
    SetSensorType,
    SetSensorSection,
    SetSensorDelay,
    Raw,
    FirmwareDownload,
    FirmwareBurn,
    FirmwareURL,
    GetEvents,
    SetTime,
    RemoteControl,
    Lights,
    ConfPassword,
    Reboot,
    GetLog,
    FactoryReset,
    GetDoings,
    GetPing,
    BlockSensor,
    Cancel,
    SetLogsLoadTime,
    LoadStop,
    DeleteLogs
}
