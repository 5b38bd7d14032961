/*
 * Defines the string keys that name configurable settings; each key is the constant's literal
 * value, not its Java name. WatcherParametersMap uses these same constants to attach descriptions
 * to part of them. The class has no state and no methods, so any code that reads or stores a
 * setting by key depends only on these literal strings staying the same.
 */
package smpo.common.toolbox.watchers;

public class WatcherParameters {

  public static final String ENABLE_SANDBOX = "enableSandbox";
  public static final String DEVICE_KILLER_ENABLE = "deviceKillerEnable";
  /**
   * WatcherParametersMap's description for this key gives the value in seconds.
   */
  public static final String DEVICE_KILLER_TIMEOUT = "deviceKillerTimeout";
  public static final String AUTO_CREATE_CID = "autoCreateCID";
  public static final String CREATE_CSD_FROM_J7_IMPORT = "createCSDFromJ7Import";
  public static final String FORCE_DEVICE_PASSWORD = "forceDevicePassword";
  public static final String FORCE_DEVICE_SAFE_ARM = "forceDeviceSafeArm";
  public static final String CHECK_CSD_CHANNEL_ONLINE = "checkCSDChannelOnline";
  public static final String ARM_EMPTY_SECTIONS = "armEmptySections";
  public static final String ARM_KTS_SECTIONS = "armKTSSections";
  public static final String AUTO_CREATE_SECTIONS = "autoCreateSections";
  public static final String AUTO_CREATE_SENSORS = "autoCreateSensors";
  public static final String ALLOW_ARM_ALARMED_SECTIONS = "allowArmAlarmedSections";
  public static final String BLOCK_DOUBLE_ACCOUNTS = "blockDoubleAccounts";
  public static final String BLOCK_MESSAGES_TO_DO = "blockMessagesToDO";
  /**
   * The matching description gives this timeout in seconds.
   */
  public static final String ACCEPT_ALARM_TIMEOUT = "acceptAlarmTimeout";
  /**
   * The literal values of this key and the next two end in "Contrats". A lookup by raw string must
   * use that exact spelling; referring to the constant avoids the mismatch.
   */
  public static final String BLOCK_INACTIVE_CONTRACTS = "blockInactiveContrats";
  public static final String BLOCK_PAUSED_CONTRACTS = "blockPausedContrats";
  public static final String BLOCK_CLOSED_CONTRACTS = "blockClosedContrats";
  /**
   * The matching description gives this period in days.
   */
  public static final String CONTRACT_NOTIFY_PERIOD = "contractNotifyPeriod";
  public static final String SMPP_ENABLED = "smppEnabled";
  public static final String SMPP_SHORT_ENABLED = "smppShortEnabled";
  public static final String SMPP_HOST = "smppHost";
  public static final String SMPP_PORT = "smppPort";
  public static final String SMPP_LOGIN = "smppLogin";
  public static final String SMPP_PASSWORD = "smppPassword";
  public static final String SMPP_TON = "smppTon";
  public static final String SMPP_NPI = "smppNpi";
  public static final String SMPP_SOURCE = "smppSource";
  public static final String SMPP_TON_SRC = "smppTonSrc";
  public static final String SMPP_NPI_SRC = "smppNpiSrc";
  public static final String SMPP_USE_TRANSLITERATION = "smppUseTransliteration";
  public static final String RESERVED_POWER_ALARM = "reservedPowerAlarm";
  /**
   * The matching description gives this timeout in seconds; it applies alongside
   * RESERVED_POWER_ALARM above.
   */
  public static final String RESERVED_POWER_ALARM_TIMEOUT = "reservedPowerAlarmTimeout";
  public static final String PROCESS_SHAKED = "processShaked";
  public static final String PROCESS_KTS = "processKts";
  /**
   * The literal is "createAlarms…", plural, although the constant name says ALARM. Stored data is
   * keyed by the literal.
   */
  public static final String CREATE_ALARM_FOR_UNGUARDED_OBJECTS = "createAlarmsForUnguardedObjects";
  public static final String CHAN_FAULT_ALARM = "chanFaultAlarm";
  public static final String CANCEL_ALARMS_WITH_FAULT = "cancelAlarmsWithFault";
  public static final String FAULT_FOR_RESERVED_CHANNEL  = "faultForReservedChannel";
  /**
   * The matching description gives minutes and reserves 0 for no repeated alarm generation.
   */
  public static final String GRAPH_CONTROL_GENERATION_TIME = "graphControlGenerationTime";
  /**
   * EPPS_ENABLED and EPPS_DISABLED are two separate keys with different literals; nothing here
   * links their values.
   */
  public static final String EPPS_ENABLED = "eppsEnabled";
  public static final String EPPS_DISABLED = "eppsDisabled";
  public static final String EPPS_TOKEN = "eppsToken";
  public static final String LAST_RECEIVED_EPPS_PACKET = "lastReceivedEppsPacket";
  public static final String IS_TARIFICATED="isTarificated";
  public static final String TARIFF_ID="tariffID";                     //! Идентификатор тарифа
  public static final String TARIFF_OPTIONS_ID="tariffOptionsID";      //! Идентификатор опции в тарифе
  public static final String CHAN_FAULT_ALARM_TK="chanFaultAlarmTK";

}
