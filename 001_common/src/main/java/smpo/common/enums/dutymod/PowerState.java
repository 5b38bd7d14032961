package smpo.common.enums.dutymod;

/**
 * Combined constants pair power source with battery health; POWERED, ACCUMULATOR and BATTERY give
 * the source only.
 */
public enum PowerState {
    UNKNOWN,                    // тип питания неизвестен
    POWERED_BATTERY_FINE,       // на питании исправная батарея
    BATTERY,                    // на батарее
    POWERED_BATTERY_FAIL,       // на питании неисправная батарея
    ACCUMULATOR_BATTERY_FINE,   // на аккумуляторах исправная батарея
    ACCUMULATOR_BATTERY_FAIL,   // на аккумуляторах неисправная батарея
    POWERED,                    // внешнее питание
    ACCUMULATOR                 // резервное питание
}
