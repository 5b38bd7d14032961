/*
 * Decides, for one device, whether remote configuration is allowed, whether remote firmware update
 * is allowed and whether a newer firmware is waiting to be installed. Two static tables map a
 * device's burn VC key or its upper-cased type ID to a pair of minimum firmware versions, and
 * findMinVersion picks the pair, trying the VC key first. The public checks read the device's
 * reported version and test it against one minimum of that pair through isFunctionSupported.
 * Version order comes from compareVersions, which formats both strings with Device.formatVersion
 * and compares the results with String.compareTo. The tables are filled once in the static
 * initializer and only read afterwards.
 */
package smpo.server.toolbox.firmware;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.interfaces.IDevice;
import smpo.server.primitives.Device;

/**
 * Holds only static state and static methods, so every caller shares the same two lookup tables
 * and no instance is needed.
 */
public class FirmwareChecker {

    /**
     * Raw version strings used as table values; they are trimmed and passed through
     * Device.formatVersion only when compareVersions runs, never when stored.
     */
    private static final String VERSION_0_8_A = "0.8a";
    private static final String VERSION_0_8_B = "0.8b";
    private static final String VERSION_1_0_A = "1.0a";
    private static final String VERSION_1_0_S = "1.0s";
    private static final String VERSION_1_0_C = "1.0c";
    private static final String VERSION_1_1_A = "1.1a";
    private static final String VERSION_1_1_I = "1.1i";
    private static final String VERSION_0_1_J = "0.1j";
    private static final String VERSION_2_0_A = "2.0a";
    private static final String VERSION_2_0_B = "2.0b";
    private static final String VERSION_2_0_L = "2.0l";
    private static final String VERSION_2_3_A = "2.3a";
    private static final String VERSION_2_4_A = "2.4a";
    /**
     * Sentinel minimum meaning the function is unavailable for that device whatever its version;
     * isFunctionSupported tests for it with equals before any version comparison, so it is never
     * formatted or ordered.
     */
    private static final String NOT_SUPPORTED = "notSupported";
    /**
     * Keyed by the exact burn VC key string, which is not trimmed or case-folded before lookup; an
     * absent key makes findMinVersion fall through to the type ID table rather than deny support.
     */
    private static final Map<String, DeviceFirmwareVersion> MIN_VERSIONS_BY_VC_KEY = new ConcurrentHashMap<>();
    /**
     * Keyed by upper-case type IDs; findMinVersion upper-cases the device's type ID before the
     * lookup, so "j2443" and "J2443" find the same entry.
     */
    private static final Map<String, DeviceFirmwareVersion> MIN_VERSIONS_BY_TD_KEY = new ConcurrentHashMap<>();

    static {
        // Each put creates its own DeviceFirmwareVersion pair, and the first argument is not
        // always equal to the second: entries built with 0.8a and 0.8b, or 2.0a and 2.0b, give the
        // two checks different minimums.
        MIN_VERSIONS_BY_VC_KEY.put("0",   new DeviceFirmwareVersion(VERSION_0_8_A, VERSION_0_8_B));
        MIN_VERSIONS_BY_VC_KEY.put("1",   new DeviceFirmwareVersion(VERSION_0_8_A, VERSION_0_8_B));
        MIN_VERSIONS_BY_VC_KEY.put("2",   new DeviceFirmwareVersion(VERSION_0_8_A, VERSION_0_8_B));
        MIN_VERSIONS_BY_VC_KEY.put("3",   new DeviceFirmwareVersion(VERSION_0_8_A, VERSION_0_8_B));
        MIN_VERSIONS_BY_VC_KEY.put("4",   new DeviceFirmwareVersion(VERSION_0_8_A, VERSION_0_8_B));
        MIN_VERSIONS_BY_VC_KEY.put("5",   new DeviceFirmwareVersion(VERSION_0_8_A, VERSION_0_8_B));
        // An entry holding NOT_SUPPORTED in both slots blocks both configuration and remote update
        // even though the key is known, and it also stops the lookup from trying the type ID
        // table.
        MIN_VERSIONS_BY_VC_KEY.put("6",   new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("7",   new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_VC_KEY.put("8",   new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_VC_KEY.put("9",   new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_VC_KEY.put("10",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("11",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("12",  new DeviceFirmwareVersion(VERSION_1_1_A, VERSION_1_1_A));
        MIN_VERSIONS_BY_VC_KEY.put("13",  new DeviceFirmwareVersion(VERSION_1_1_A, VERSION_1_1_A));
        MIN_VERSIONS_BY_VC_KEY.put("14",  new DeviceFirmwareVersion(VERSION_1_1_A, VERSION_1_1_A));
        MIN_VERSIONS_BY_VC_KEY.put("15",  new DeviceFirmwareVersion(VERSION_1_1_A, VERSION_1_1_A));
        MIN_VERSIONS_BY_VC_KEY.put("16",  new DeviceFirmwareVersion(VERSION_1_1_A, VERSION_1_1_A));
        MIN_VERSIONS_BY_VC_KEY.put("17",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("18",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("19",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("20",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("21",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("22",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("23",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("25",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("26",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("27",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("28",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("29",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("40",  new DeviceFirmwareVersion(VERSION_0_1_J, VERSION_0_1_J));
        MIN_VERSIONS_BY_VC_KEY.put("49",  new DeviceFirmwareVersion(VERSION_1_0_C, VERSION_1_0_C));
        MIN_VERSIONS_BY_VC_KEY.put("50",  new DeviceFirmwareVersion(VERSION_1_0_C, VERSION_1_0_C));
        MIN_VERSIONS_BY_VC_KEY.put("53",  new DeviceFirmwareVersion(VERSION_1_0_C, VERSION_1_0_C));
        MIN_VERSIONS_BY_VC_KEY.put("54",  new DeviceFirmwareVersion(VERSION_1_0_C, VERSION_1_0_C));
        MIN_VERSIONS_BY_VC_KEY.put("55",  new DeviceFirmwareVersion(VERSION_1_0_C, VERSION_1_0_C));
        MIN_VERSIONS_BY_VC_KEY.put("57",  new DeviceFirmwareVersion(VERSION_1_0_C, VERSION_1_0_C));
        MIN_VERSIONS_BY_VC_KEY.put("59",  new DeviceFirmwareVersion(VERSION_1_0_C, VERSION_1_0_C));
        MIN_VERSIONS_BY_VC_KEY.put("60",  new DeviceFirmwareVersion(VERSION_1_0_C, VERSION_1_0_C));
        MIN_VERSIONS_BY_VC_KEY.put("61",  new DeviceFirmwareVersion(VERSION_1_0_C, VERSION_1_0_C));
        MIN_VERSIONS_BY_VC_KEY.put("70",  new DeviceFirmwareVersion(VERSION_0_1_J, VERSION_0_1_J));
        MIN_VERSIONS_BY_VC_KEY.put("71",  new DeviceFirmwareVersion(VERSION_0_1_J, VERSION_0_1_J));
        MIN_VERSIONS_BY_VC_KEY.put("74",  new DeviceFirmwareVersion(VERSION_0_1_J, VERSION_0_1_J));
        MIN_VERSIONS_BY_VC_KEY.put("75",  new DeviceFirmwareVersion(VERSION_0_1_J, VERSION_0_1_J));
        MIN_VERSIONS_BY_VC_KEY.put("84",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("85",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("86",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("87",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("88",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("89",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("90",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("91",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("92",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("93",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("94",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_VC_KEY.put("95",  new DeviceFirmwareVersion(VERSION_2_3_A, VERSION_2_3_A));
        MIN_VERSIONS_BY_VC_KEY.put("100", new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("101", new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("102", new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("103", new DeviceFirmwareVersion(VERSION_1_1_I, VERSION_1_1_I));
        MIN_VERSIONS_BY_VC_KEY.put("104", new DeviceFirmwareVersion(VERSION_1_1_I, VERSION_1_1_I));
        MIN_VERSIONS_BY_VC_KEY.put("105", new DeviceFirmwareVersion(VERSION_1_1_I, VERSION_1_1_I));
        MIN_VERSIONS_BY_VC_KEY.put("106", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("107", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("108", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("110", new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_VC_KEY.put("111", new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_VC_KEY.put("112", new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_VC_KEY.put("113", new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_VC_KEY.put("114", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("115", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("116", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("117", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("120", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("121", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("122", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("123", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("124", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("125", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("126", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("127", new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_VC_KEY.put("128", new DeviceFirmwareVersion(VERSION_1_0_S, VERSION_1_0_S));
        MIN_VERSIONS_BY_VC_KEY.put("129", new DeviceFirmwareVersion(VERSION_1_0_S, VERSION_1_0_S));
        MIN_VERSIONS_BY_VC_KEY.put("140", new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("141", new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("142", new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_VC_KEY.put("145", new DeviceFirmwareVersion(VERSION_1_1_A, VERSION_1_1_A));
        MIN_VERSIONS_BY_VC_KEY.put("146", new DeviceFirmwareVersion(VERSION_1_1_A, VERSION_1_1_A));
        MIN_VERSIONS_BY_VC_KEY.put("147", new DeviceFirmwareVersion(VERSION_1_1_A, VERSION_1_1_A));
        MIN_VERSIONS_BY_VC_KEY.put("148", new DeviceFirmwareVersion(VERSION_1_1_A, VERSION_1_1_A));
        MIN_VERSIONS_BY_VC_KEY.put("149", new DeviceFirmwareVersion(VERSION_1_1_A, VERSION_1_1_A));
        MIN_VERSIONS_BY_VC_KEY.put("160", new DeviceFirmwareVersion(VERSION_2_3_A, VERSION_2_3_A));
        MIN_VERSIONS_BY_VC_KEY.put("161", new DeviceFirmwareVersion(VERSION_2_3_A, VERSION_2_3_A));
        MIN_VERSIONS_BY_VC_KEY.put("162", new DeviceFirmwareVersion(VERSION_2_3_A, VERSION_2_3_A));
        MIN_VERSIONS_BY_VC_KEY.put("163", new DeviceFirmwareVersion(VERSION_2_3_A, VERSION_2_3_A));
        MIN_VERSIONS_BY_VC_KEY.put("164", new DeviceFirmwareVersion(VERSION_2_3_A, VERSION_2_3_A));
        MIN_VERSIONS_BY_VC_KEY.put("165", new DeviceFirmwareVersion(VERSION_2_3_A, VERSION_2_3_A));
        MIN_VERSIONS_BY_VC_KEY.put("166", new DeviceFirmwareVersion(VERSION_2_3_A, VERSION_2_3_A));
        MIN_VERSIONS_BY_VC_KEY.put("167", new DeviceFirmwareVersion(VERSION_2_4_A, VERSION_2_4_A));
        MIN_VERSIONS_BY_VC_KEY.put("168", new DeviceFirmwareVersion(VERSION_2_4_A, VERSION_2_4_A));
        MIN_VERSIONS_BY_VC_KEY.put("169", new DeviceFirmwareVersion(VERSION_2_4_A, VERSION_2_4_A));
        MIN_VERSIONS_BY_VC_KEY.put("170", new DeviceFirmwareVersion(VERSION_2_4_A, VERSION_2_4_A));
        MIN_VERSIONS_BY_VC_KEY.put("171", new DeviceFirmwareVersion(VERSION_2_4_A, VERSION_2_4_A));
        MIN_VERSIONS_BY_VC_KEY.put("172", new DeviceFirmwareVersion(VERSION_2_4_A, VERSION_2_4_A));
        MIN_VERSIONS_BY_VC_KEY.put("173", new DeviceFirmwareVersion(VERSION_2_4_A, VERSION_2_4_A));

        // The type ID table is consulted only when the device's VC key is empty or absent from the
        // VC key table.
        MIN_VERSIONS_BY_TD_KEY.put("J2443",  new DeviceFirmwareVersion(VERSION_0_8_A, VERSION_0_8_B));
        MIN_VERSIONS_BY_TD_KEY.put("J2413",  new DeviceFirmwareVersion(VERSION_0_8_A, VERSION_0_8_B));
        MIN_VERSIONS_BY_TD_KEY.put("J2463",  new DeviceFirmwareVersion(VERSION_0_8_A, VERSION_0_8_B));
        MIN_VERSIONS_BY_TD_KEY.put("J2444",  new DeviceFirmwareVersion(VERSION_0_8_A, VERSION_0_8_B));
        MIN_VERSIONS_BY_TD_KEY.put("J2403",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2445",  new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_TD_KEY.put("J1429",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2420",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2426",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2320",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2326",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2421",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2427",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2428",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2422",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2321",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2424",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2425",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2429",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("S2413",  new DeviceFirmwareVersion(VERSION_0_1_J, VERSION_0_1_J));
        MIN_VERSIONS_BY_TD_KEY.put("S2813",  new DeviceFirmwareVersion(VERSION_0_1_J, VERSION_0_1_J));
        MIN_VERSIONS_BY_TD_KEY.put("S2814",  new DeviceFirmwareVersion(VERSION_0_1_J, VERSION_0_1_J));
        MIN_VERSIONS_BY_TD_KEY.put("S2818",  new DeviceFirmwareVersion(VERSION_0_1_J, VERSION_0_1_J));
        MIN_VERSIONS_BY_TD_KEY.put("S2819",  new DeviceFirmwareVersion(VERSION_0_1_J, VERSION_0_1_J));
        MIN_VERSIONS_BY_TD_KEY.put("J1431",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1831",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1931",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1433",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1833",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1933",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1439",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1839",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1939",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1443",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1843",  new DeviceFirmwareVersion(VERSION_2_0_A, VERSION_2_0_B));
        MIN_VERSIONS_BY_TD_KEY.put("J1943",  new DeviceFirmwareVersion(VERSION_2_3_A, VERSION_2_3_A));
        MIN_VERSIONS_BY_TD_KEY.put("J2021",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2028",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J2029",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        // Lookups match whole strings, so "J2021N" and "J2021" are separate entries with different
        // results: the first allows both functions from 1.1i, the second allows neither.
        MIN_VERSIONS_BY_TD_KEY.put("J2021N", new DeviceFirmwareVersion(VERSION_1_1_I, VERSION_1_1_I));
        MIN_VERSIONS_BY_TD_KEY.put("J2028N", new DeviceFirmwareVersion(VERSION_1_1_I, VERSION_1_1_I));
        MIN_VERSIONS_BY_TD_KEY.put("J2029N", new DeviceFirmwareVersion(VERSION_1_1_I, VERSION_1_1_I));
        MIN_VERSIONS_BY_TD_KEY.put("J2081",  new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_TD_KEY.put("J2082",  new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_TD_KEY.put("J2083",  new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_TD_KEY.put("J2084",  new DeviceFirmwareVersion(VERSION_1_0_A, VERSION_1_0_A));
        MIN_VERSIONS_BY_TD_KEY.put("S2081",  new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_TD_KEY.put("S2082",  new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_TD_KEY.put("S2083",  new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_TD_KEY.put("S2084",  new DeviceFirmwareVersion(VERSION_2_0_L, VERSION_2_0_L));
        MIN_VERSIONS_BY_TD_KEY.put("J6423",  new DeviceFirmwareVersion(VERSION_1_0_S, VERSION_1_0_S));
        MIN_VERSIONS_BY_TD_KEY.put("J6422",  new DeviceFirmwareVersion(VERSION_1_0_S, VERSION_1_0_S));
        MIN_VERSIONS_BY_TD_KEY.put("J3431",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J3438",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
        MIN_VERSIONS_BY_TD_KEY.put("J3439",  new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED));
    }

    /**
     * Reports true only when the device may be updated remotely at its current version and its
     * reported available version is newer than the one it runs.
     */
    public static boolean isUpdateAvailable(IDevice device) {
        String current = device.getVersion();
        String available = device.getAvailableVersion();

        // The && short-circuits, so compareVersions against the available version runs only after
        // remote update support is confirmed. For example, with a minimum of 1.0a, a current
        // version equal to 1.0a passes the support check, and the result then depends on whether
        // the current version sorts below the available one.
        return isRemoteUpdateSupported(device) && compareVersions(current, available);
    }

    /**
     * Expects non-null version, VC key and type ID on the device, since each is dereferenced with
     * trim, isEmpty or toUpperCase without a null check.
     */
    public static boolean isConfigurationSupported(IDevice device) {
        String current = device.getVersion();
        // Uses the configuration slot of whichever pair findMinVersion returns; the pair comes
        // from the VC key table, the type ID table or the all-NOT_SUPPORTED fallback.
        String minVersion = findMinVersion(device).getMinConfigurationVersion();

        return isFunctionSupported(minVersion, current);
    }

    /**
     * Mirrors isConfigurationSupported but reads the update minimum, and is used only as the gate
     * inside isUpdateAvailable.
     */
    private static boolean isRemoteUpdateSupported(IDevice device) {
        String current = device.getVersion();
        String minVersion = findMinVersion(device).getMinUpdateVersion();

        return isFunctionSupported(minVersion, current);
    }

    /**
     * Treats the device's version as meeting the minimum when it is equal to it or when it does
     * not sort below it.
     */
    private static boolean isFunctionSupported(String minVersion, String current) {
        // Checked first so the sentinel string never reaches compareVersions.
        if (minVersion.equals(NOT_SUPPORTED)) {
            return false;
        }

        // The equals test accepts an exact raw match even before formatting. Otherwise the
        // negation means "not older": with minimum "1.0a", a current version that compareVersions
        // finds older makes it false, and anything else, including a case where either formatted
        // string is empty, makes it true.
        return minVersion.equals(current) || !compareVersions(current, minVersion);
    }

    // True when both versions are known and current is older than target.
    private static boolean compareVersions(String current, String target) {
        // trim runs on the raw strings before formatting, so surrounding spaces in a reported
        // version do not change the result; a null argument would throw here.
        String currentFormated = Device.formatVersion(current.trim());
        String targetFormated = Device.formatVersion(target.trim());

        // String.compareTo orders the formatted strings character by character; when either one is
        // empty the method returns false, which callers read as "not older".
        return !currentFormated.isEmpty()
                && !targetFormated.isEmpty()
                && currentFormated.compareTo(targetFormated) < 0;
    }

    /**
     * Never returns null: a device found in neither table gets a fresh pair with NOT_SUPPORTED in
     * both slots.
     */
    private static DeviceFirmwareVersion findMinVersion(IDevice device) {
        String vcKey = device.getBurnVCKey();
        // Upper-casing matches the all-capital keys of the type ID table; the VC key on the line
        // above is used unchanged.
        String model = device.getTypeID().toUpperCase();

        // containsKey is checked before get because a ConcurrentHashMap returns null for a missing
        // key. The isEmpty test skips the lookup for an empty key, sending the device on to the
        // type ID table.
        if (!vcKey.isEmpty() && MIN_VERSIONS_BY_VC_KEY.containsKey(vcKey)) {
            return MIN_VERSIONS_BY_VC_KEY.get(vcKey);
        }

        // Reached only when the VC key gave no entry; an empty type ID skips this table too and
        // leads to the fallback.
        if (!model.isEmpty() && MIN_VERSIONS_BY_TD_KEY.containsKey(model)) {
            return MIN_VERSIONS_BY_TD_KEY.get(model);
        }

        // Both slots hold NOT_SUPPORTED, so an unknown device is denied configuration and remote
        // update, and isUpdateAvailable returns false for it.
        return new DeviceFirmwareVersion(NOT_SUPPORTED, NOT_SUPPORTED);
    }
}
