/*
 * Decodes a six-byte status block into boolean and enum fields, and carries those fields through
 * two wire forms. The block covers communication channels, power, the tamper cover and service
 * state. compile stores a raw array and runs one decoder per byte, and each decoder is guarded by
 * both bytesAmount and the array length, so a short block updates only the leading groups. copy,
 * equals, hashCode and all packing methods work on the decoded fields, not on the raw array.
 * createPacket and the byte-array constructor share a length-prefixed layout of 27 words in a
 * fixed order, pack and apply use the same order on an EPPSBuffer, and every enum travels as its
 * ordinal.
 */
package smpo.common.primitives;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.dutymod.ChannelCheckState;
import smpo.common.enums.dutymod.DutyModChannel;
import smpo.common.enums.dutymod.MainChannel;
import smpo.common.enums.dutymod.PowerState;
import smpo.common.enums.dutymod.ServiceState;
import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.Toolbox;

/**
 * Holds two kinds of state: the raw block (data, bytesAmount) with its ready flag, and the decoded
 * fields built from it. Only compile links the two sides; a setter on either side leaves the other
 * untouched, so the decoded fields can drift from the stored array.
 */
public class DutyModData implements IEPPSObject, IPackable
{
    
    /**
     * The decoders index this array from 1, so data[k] holds the k-th described byte and data[0]
     * is never decoded here.
     */
    private byte[] data; // Системные данные
    /**
     * Checked separately from data.length: byte k is decoded only when bytesAmount > k - 1 and
     * data.length > k. For example, bytesAmount 3 with a ten-element array decodes bytes 1 to 3
     * and leaves bytes 4 to 6 alone.
     */
    private int bytesAmount; // Количество байт в Системных данных
    /**
     * Cleared at the start of compile and set at its end, so it stays false if a decoder throws
     * partway; the byte-array constructor, apply and setReady also write it.
     */
    private boolean ready = false; // Обработан ли (распакован ли) пакет
    /**
     * Written only by the byte-array constructor, which leaves it equal to the declared length,
     * and by setPackedSize; it stays 0 for an object built any other way.
     */
    protected transient int packedSize = 0; // Размер упакованных данных

    // Переменные для распаковки данных

    // Поле "Разрешёные каналы" 1-го байта
    private boolean ethernetAllowed; // Для Ethernet
    private boolean wifiAllowed; // Для WiFi
    private boolean gprsSim1Allowed; // Для GPRS на SIM1
    private boolean gprsSim2Allowed; // Для GPRS на SIM2
    private boolean smsSim1Allowed; // Для SMS на SIM1
    private boolean smsSim2Allowed; // Для SMS на SIM2
    private boolean csdSim1Allowed; // Для CSD на SIM1
    private boolean csdSim2Allowed; // Для CSD на SIM2
    
    // Поле "Общее" 2-го байта
    private DutyModChannel activeChannel = DutyModChannel.UNKNOWN; // Активный канал
    // Наличие SIM1
    private boolean sim1Exists; // Наличие SIM1
    // Наличие SIM2
    private boolean sim2Exists; // Наличие SIM2
    // Ethernet кабель подключён
    private boolean ethernetLinked; // Ethernet кабель подключён
    // WiFi подключен
    private boolean wifiLinked; // WiFi подключен
    
    // Поле "EhernetState" 3-го байта
    private ChannelCheckState ethernetState = ChannelCheckState.UNKNOWN; // Состояние Ethernet канала

    // Поле "WiFiState" 3-го байта
    private ChannelCheckState wifiState = ChannelCheckState.UNKNOWN; // Состояние Wi-Fi канала

    // Поле "GPRS1State" 3-го байта
    private ChannelCheckState gprsSim1State = ChannelCheckState.UNKNOWN; // Состояние канала GPRS на SIM1

    // Поле "GPRS2State" 3-го байта
    private ChannelCheckState gprsSim2State = ChannelCheckState.UNKNOWN; // Состояние канала GPRS на SIM2

    // Данные 4-го байта

    // Поле "SMS1State" 4-го байта
    private ChannelCheckState smsSim1State = ChannelCheckState.UNKNOWN; // Состояние канала SMS на SIM1

    // Поле "SMS2State" 4-го байта
    private ChannelCheckState smsSim2State = ChannelCheckState.UNKNOWN; // Состояние канала SMS на SIM2

    // Поле "CSD1State" 4-го байта
    private ChannelCheckState csdSim1State = ChannelCheckState.UNKNOWN; // Состояние канала CSD на SIM1

    // Поле "CSD2State" 4-го байта
    private ChannelCheckState csdSim2State = ChannelCheckState.UNKNOWN; // Состояние канала CSD на SIM2

    // Данные 5-го байта

    // Поле "PowesState" 5-го байта
    private PowerState powerState = PowerState.UNKNOWN; // Состояние питания счётчика
    
    // Поле "TamperOpen" 5-го байта
    private boolean tamperOpened; // Открыта ли крышка

    // Поле "ServiceState" 5-го байта
    private ServiceState serviceState = ServiceState.UNKNOWN; // Остаток оперативного ресурса
    
    // Поле "ReservedSim" 5-го байта
    private boolean reservedSim; // SIM-карта зарезервирована

    // Данные 6-го байта

    // Поле "maimChannel" 6-го байта 
    private MainChannel mainChannel = MainChannel.UNKNOWN; // Основной канал
    

    /**
     * Leaves every decoded field at its default; fill it through compile or through the chained
     * setters, as copy does.
     */
    public DutyModData()
    {

    }

    
    /**
     * Stores the raw block, then decodes bytes 1 to 6 in order. The decoders do not depend on one
     * another, but all of them read data and bytesAmount, so refreshData must run first. A second
     * call with a shorter block updates only the bytes it covers.
     */
    public void compile(int bytesAmount, byte[] data)
    {
        // Cleared before any decoding, so a failure partway leaves ready false. One such failure
        // is a null array with a positive bytesAmount, where data.length throws
        // NullPointerException.
        ready = false;
        refreshData(bytesAmount, data);
        makeFirstByteInfo();
        makeSecondByteInfo();
        makeThirdByteInfo();
        makeFourthByteInfo();
        makeFifthByteInfo();
        makeSixthByteInfo();
        ready = true;
    }


    /**
     * Stores both values as given, without copying the array. Later writes by the caller to that
     * array show through getData, but the decoded fields change only on the next compile.
     */
    private void refreshData(int bytesAmount, byte[] data)
    {
        this.bytesAmount = bytesAmount;
        this.data = data;
    }

    /**
     * 1-й байт. Обработка битовых полей
     * При установке в 1 соответствующего бита разрешается использовать канал в качестве активного.
     */
    private void makeFirstByteInfo()
    {
        // The byte sits at index 1, so the array needs at least two elements; bytesAmount must
        // also announce at least one byte.
        if (bytesAmount > 0 &&
            data.length > 1)
        {
            // BitSet.valueOf numbers bits from the least significant, so get(0) is bit 0 of the
            // byte. For example, data[1] = 0x05 sets ethernetAllowed and gprsSim1Allowed and
            // clears the other six flags.
            BitSet bitSet = BitSet.valueOf(new byte[] 
            {
                data[1]
            });
            ethernetAllowed = bitSet.get(0);
            wifiAllowed = bitSet.get(1);
            gprsSim1Allowed = bitSet.get(2);
            gprsSim2Allowed = bitSet.get(3);
            smsSim1Allowed = bitSet.get(4);
            smsSim2Allowed = bitSet.get(5);
            csdSim1Allowed = bitSet.get(6);
            csdSim2Allowed = bitSet.get(7);
        }
    }

    /**
     * 2-й байт. Обработка битовых полей
     * Младшие 3 бита - активный канал:
     * 0 - ETHERNET
     * 1 - WiFi
     * 2 - GPRS_SIM1
     * 3 - GPRS_SIM2
     * 4 - SMS_SIM1
     * 5 - SMS_SIM2
     * 6 - CSD_SIM1
     * 7 - CSD_SIM2
     * bit4 - наличие SIM1, bit5 - наличие SIM2,
     * bit6 - Ethernet кабель подключён, bit7 - WiFi подключен
     */
    private void makeSecondByteInfo()
    {
        // Byte 2 is at index 2, so the array needs three elements and bytesAmount must be at least
        // 2.
        if (bytesAmount > 1 &&
            data.length > 2)
        {
            // Example: data[2] = 0x53 (binary 0101 0011). Its low bits 011 give channel code 3,
            // GPRS_SIM2; bit 4 is set (sim1Exists), bit 5 is clear, bit 6 is set (ethernetLinked)
            // and bit 7 is clear. Bit 3 is read into no field.
            BitSet bitSet = BitSet.valueOf(new byte[]
            {
                data[2]
            });
            // makeActiveChannel reads data[2] directly and masks the low three bits instead of
            // using the BitSet.
            activeChannel = makeActiveChannel();
            sim1Exists = bitSet.get(4);
            sim2Exists = bitSet.get(5);
            ethernetLinked = bitSet.get(6);
            wifiLinked = bitSet.get(7);
        }
    }

    /**
     * Разбор активного канала по 3 младшим битам 2-го байта:
     * 0 = ETHERNET
     * 1 = WiFi
     * 2 = GPRS на SIM1
     * 3 = GPRS на SIM2
     * 4 = SMS на SIM1
     * 5 = SMS на SIM2
     * 6 = CSD на SIM1
     * 7 = CSD на SIM2
     *
     * @return активный канал
     */
    private DutyModChannel makeActiveChannel()
    {
        // The mask leaves a value from 0 to 7, and each value has its own case. A negative byte is
        // sign-extended when promoted to int, but the mask discards every bit above bit 2.
        switch (data[2] & 0b111)
        {
            case 0:
            {
                return DutyModChannel.ETHERNET;
            }
            case 1:
            {
                return DutyModChannel.WIFI;
            }
            case 2:
            {
                return DutyModChannel.GPRS_SIM1;
            }
            case 3:
            {
                return DutyModChannel.GPRS_SIM2;
            }
            case 4:
            {
                return DutyModChannel.SMS_SIM1;
            }
            case 5:
            {
                return DutyModChannel.SMS_SIM2;
            }
            case 6:
            {
                return DutyModChannel.CSD_SIM1;
            }
            case 7:
            {
                return DutyModChannel.CSD_SIM2;
            }
            default:
            {
                return DutyModChannel.UNKNOWN;
            }
        }
    }

    /**
     * 3-й байт. Обработка разно битовых полей
     * Первые 2 бита(0,1) - EthernetState - Проверка Ethernet канала 
     * Вторые 2 бита(2,3) - WiFiState - Проверка WiFi канала
     * Третьи 2 бита(С 4 по 5) - GPRS1State - Проверка GPRS на SIM1
     * Четвертые 2 бита(С 6 по 7) - GPRS2State - Проверка GPRS на SIM2

     * Код 0 - проверка не проводилась
     * Код 1 - нет соединения
     * Код 2 - было соединение
     */
     
     private void makeThirdByteInfo()
     {
         // Byte 3 at data[3] packs four two-bit codes, and each helper below picks one of them
         // with its own shift.
         if (bytesAmount > 2 &&
             data.length > 3)
         {
             ethernetState = makeEthernetState();
             wifiState = makeWifiState();
             gprsSim1State = makeGprsSim1State();
             gprsSim2State = makeGprsSim2State();            
         }
     }
    
    
     // Проверка наличия соединения
     private ChannelCheckState makeEthernetState()
     {
        // Example: data[3] = (byte) 0xB4 (binary 1011 0100). Bits 0-1 are 00, so Ethernet is
        // NOT_CHECKED; bits 2-3 are 01, so WiFi is NO_CONNECTION; bits 4-5 are 11, so GPRS SIM1 is
        // UNKNOWN; bits 6-7 are 10, so GPRS SIM2 is CHECKED. Code 3 has no case of its own and
        // falls to default.
        switch (data[3] & 0b11)
        {
            case 0:
            {
                return ChannelCheckState.NOT_CHECKED;
            }
            case 1:
            {
                return ChannelCheckState.NO_CONNECTION;
            }
            case 2:
            {
                return ChannelCheckState.CHECKED;
            }
            default:
            {
                return ChannelCheckState.UNKNOWN;
            }
        }      
     }
     private ChannelCheckState makeWifiState()
     {
        // Shift binds tighter than &, so this reads as (data[3] >> 2) & 0b11 and takes bits 2 and
        // 3. Sign extension of a negative byte only affects bits the mask drops.
        switch (data[3] >> 2 & 0b11)
        {
            case 0:
            {
                return ChannelCheckState.NOT_CHECKED;
            }
            case 1:
            {
                return ChannelCheckState.NO_CONNECTION;
            }
            case 2:
            {
                return ChannelCheckState.CHECKED;
            }
            default:
            {
                return ChannelCheckState.UNKNOWN;
            }
        } 
     } 
     private ChannelCheckState makeGprsSim1State()
     {
        
        // Bits 4 and 5 of byte 3. With 0xB4 both bits are set, so the code is 3 and the result is
        // UNKNOWN.
        switch (data[3] >> 4 & 0b11)
        {
            case 0:
            {
                return ChannelCheckState.NOT_CHECKED;
            }
            case 1:
            {
                return ChannelCheckState.NO_CONNECTION;
            }
            case 2:
            {
                return ChannelCheckState.CHECKED;
            }
            default:
            {
                return ChannelCheckState.UNKNOWN;
            }
        } 
     }
     private ChannelCheckState makeGprsSim2State()
     {
        // Bits 6 and 7. For a negative byte the arithmetic shift fills from the top with the sign
        // bit, but the mask keeps only the two bits that started at positions 6 and 7.
        switch (data[3] >> 6 & 0b11)
        {
            case 0:
            {
                return ChannelCheckState.NOT_CHECKED;
            }
            case 1:
            {
                return ChannelCheckState.NO_CONNECTION;
            }
            case 2:
            {
                return ChannelCheckState.CHECKED;
            }
            default:
            {
                return ChannelCheckState.UNKNOWN;
            }
        } 
     }
    

     /**
     * 4-й байт. Обработка разно битовых полей
     * Первые 2 бита(0,1) - SMS1State - Проверка SMS на SIM1
     * Вторые 2 бита(2,3) - SMS2State - Проверка SMS на SIM2
     * Третьи 2 бита(4,5) - CSD1State - Проверка CSD на SIM1
     * Четвертые 2 бита(6,7) - CSD2State - Проверка CSD на SIM2
     * 
     * Код 0 - проверка не проводилась
     * Код 1 - нет соединения
     * Код 2 - было соединение
     */
     
     private void makeFourthByteInfo()
     {
         // Byte 4 at data[4] requires bytesAmount > 3 and a five-element array; it uses the same
         // two-bit code table as byte 3.
         if (bytesAmount > 3 &&
            data.length > 4)
         {
            smsSim1State = makeSmsSim1State();
            smsSim2State = makeSmsSim2State();
            csdSim1State = makeCsdSim1State();
            csdSim2State = makeCsdSim2State();            
         }
     }    

     private ChannelCheckState makeSmsSim1State()
     {
        // Bits 0-1 of byte 4. Codes 0, 1 and 2 map to the three states, and 3 falls to UNKNOWN.
        switch (data[4] & 0b11)
        {
            case 0:
            {
                return ChannelCheckState.NOT_CHECKED;
            }
            case 1:
            {
                return ChannelCheckState.NO_CONNECTION;
            }
            case 2:
            {
                return ChannelCheckState.CHECKED;
            }
            default:
            {
                return ChannelCheckState.UNKNOWN;
            }
        }  
     }
     private ChannelCheckState makeSmsSim2State()
     {
        // Bits 2-3 of byte 4. For example, data[4] = 0x08 (binary 0000 1000) gives code 2,
        // CHECKED, for SMS on SIM2.
        switch (data[4] >> 2 & 0b11)
        {
            case 0:
            {
                return ChannelCheckState.NOT_CHECKED;
            }
            case 1:
            {
                return ChannelCheckState.NO_CONNECTION;
            }
            case 2:
            {
                return ChannelCheckState.CHECKED;
            }
            default:
            {
                return ChannelCheckState.UNKNOWN;
            }
        }
     }
     private ChannelCheckState makeCsdSim1State()
     {
        // Bits 4-5 of byte 4, taken the same way as the other helpers.
        switch (data[4] >> 4 & 0b11)
        {
            case 0:
            {
                return ChannelCheckState.NOT_CHECKED;
            }
            case 1:
            {
                return ChannelCheckState.NO_CONNECTION;
            }
            case 2:
            {
                return ChannelCheckState.CHECKED;
            }
            default:
            {
                return ChannelCheckState.UNKNOWN;
            }
        } 
     }
     private ChannelCheckState makeCsdSim2State()
     {
        // Bits 6-7 of byte 4. The mask makes the result independent of the byte's sign.
        switch (data[4] >> 6 & 0b11)
        {
            case 0:
            {
                return ChannelCheckState.NOT_CHECKED;
            }
            case 1:
            {
                return ChannelCheckState.NO_CONNECTION;
            }
            case 2:
            {
                return ChannelCheckState.CHECKED;
            }
            default:
            {
                return ChannelCheckState.UNKNOWN;
            }
        } 
     }
     
     
    /**
     * 5-й байт. Обработка битовых полей и многоразрядных значений
     * Первые три бита(0,1,2) - PowerState - состояние питания счетчика
     * 000 - непонятно от какого напряжения питается
     * 001 - питание + батарея - обе в норме
     * 010 - питание от батареи
     * 011 - питание + батарея - батарея с проблемами
     * 100 - питание от аккумулятора + батарея - все в норме
     * 101 - питание от аккумулятора + батарея - проблемы с батареей
     * 110 - питается всегда от сети (других источников нет)
     * 111 - питание от аккумулятора
     * Четвертый бит - (bit4) TamperOpen - открыта ли крышка
     * Пятый (bit5) + шестой (bit6) биты 5-го байта - состояние сервисного остатка:
     * 00 - неиспользуемый сервисный остаток
     * 01 - сервисный остаток в норме 
     * 10 - кончается остаток
     * 11 - останов счетчика по сервисному остатку
     * Седьмой бит - (bit7) ReservedSim - SIM-карта зарезервирована
     */
      
    private void makeFifthByteInfo()
    {
         // Byte 5 at data[5] needs bytesAmount > 4 and a six-element array. It holds a three-bit
         // power code, the tamper flag in bit 4, a two-bit service code in bits 5-6 and the
         // reservedSim flag in bit 7.
         if (bytesAmount > 4 &&
            data.length > 5)
         {
            // Example: data[5] = 0x35 (binary 0011 0101). The power code 101 = 5 gives
            // ACCUMULATOR_BATTERY_FAIL; bit 4 is set, so tamperOpened is true; bits 5-6 are 01,
            // giving FINE; bit 7 is clear, so reservedSim is false. Bit 3 is read into no field.
            BitSet bitSet = BitSet.valueOf(new byte[] 
            {
                data[5]
            }); 
            // The multi-bit fields come from masked shifts of data[5]; only the single-bit flags
            // use the BitSet.
            powerState = makePowerState();
            tamperOpened = bitSet.get(4);
            serviceState = makeServiceState();
            reservedSim = bitSet.get(7);         
         }
    } 
        
    private PowerState makePowerState()
    {
        // Three bits give eight codes, and each has a case. Code 0 maps to UNKNOWN, the same
        // result as default.
        switch (data[5] & 0b111)
        {
            case 0:
            {
                return PowerState.UNKNOWN;
            }
            case 1:
            {
                return PowerState.POWERED_BATTERY_FINE;
            }
            case 2:
            {
                return PowerState.BATTERY;
            }
            case 3:
            {
                return PowerState.POWERED_BATTERY_FAIL;
            }
            case 4:
            {
                return PowerState.ACCUMULATOR_BATTERY_FINE;
            }
            case 5:
            {
                return PowerState.ACCUMULATOR_BATTERY_FAIL;
            }
            case 6:
            {
                return PowerState.POWERED;
            }
            case 7:
            {
                return PowerState.ACCUMULATOR;
            }
            default:
            {
                return PowerState.UNKNOWN;
            }
        }
    }  
    
    private ServiceState makeServiceState()
    {
        // Shift 5 and mask 0b11 select bits 5 and 6. Bit 7 is outside the mask, so a set
        // reservedSim bit does not change this value.
        switch (data[5] >> 5 & 0b11)
        {
            case 0:
            {
                return ServiceState.UNUSED;
            }
            case 1:
            {
                return ServiceState.FINE;
            }
            case 2:
            {
                return ServiceState.STOP_SOON;
            }
            case 3:
            {
                return ServiceState.STOPPED;
            }
            default:
            {
                return ServiceState.UNKNOWN;
            }
        }
    }

    /**
     * 6-й байт. Обработка битовых полей и многоразрядных значений
     * Первые два бита(0,1) - mainChannel - Основной канал
     * 00 - основной канал = Ethernet
     * 01 - основной канал = WiFi
     * 10 - основной канал = GPRS
     * 11 - неизвестно
     */
    private void makeSixthByteInfo()
    {
        // Byte 6 at data[6] needs bytesAmount > 5 and a seven-element array.
        if (bytesAmount > 5 &&
            data.length > 6)
        {
            mainChannel = makeMainChannel();            
        }
    }   

    private MainChannel makeMainChannel()
    {
        // Only bits 0-1 of data[6] count, and bits 2 to 7 are ignored. Code 3 has no case and
        // yields UNKNOWN through default.
        switch (data[6] & 0b11)
        {
            case 0:
            {
                return MainChannel.ETHERNET;
            }
            case 1:
            {
                return MainChannel.WIFI;
            }
            case 2:
            {
                return MainChannel.GPRS;
            }
            default:
            {
                return MainChannel.UNKNOWN;
            }
        }        
    }


    /**
     * Builds a new object from the 26 decoded fields only. data, bytesAmount, ready and packedSize
     * keep the defaults of a fresh instance, so the copy equals its source under equals while its
     * isReady is false and its getData is null.
     */
    public DutyModData copy()
    {
        return new DutyModData()
        .setEthernetAllowed(ethernetAllowed)
        .setWifiAllowed(wifiAllowed)
        .setGprsSim1Allowed(gprsSim1Allowed)
        .setGprsSim2Allowed(gprsSim2Allowed)
        .setSmsSim1Allowed(smsSim1Allowed)
        .setSmsSim2Allowed(smsSim2Allowed)
        .setCsdSim1Allowed(csdSim1Allowed)
        .setCsdSim2Allowed(csdSim2Allowed)
        .setActiveChannel(activeChannel)
        .setSim1Exists(sim1Exists)
        .setSim2Exists(sim2Exists)
        .setEthernetLinked(ethernetLinked)
        .setWifiLinked(wifiLinked)
        .setEthernetState(ethernetState)
        .setWifiState(wifiState)
        .setGprsSim1State(gprsSim1State)
        .setGprsSim2State(gprsSim2State)
        .setSmsSim1State(smsSim1State)
        .setSmsSim2State(smsSim2State)
        .setCsdSim1State(csdSim1State)
        .setCsdSim2State(csdSim2State)
        .setPowerState(powerState)
        .setTamperOpened(tamperOpened)
        .setServiceState(serviceState)
        .setReservedSim(reservedSim)
        .setMainChannel(mainChannel);
    }


	/**
	 * Two objects are equal when all 26 decoded fields match. The raw array, bytesAmount, ready
	 * and packedSize are not compared, so objects compiled from different arrays that decode alike
	 * are equal. Enum fields are compared with !=, which for enum constants is identity.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// DutyModData, even when every field matches.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final DutyModData other = (DutyModData)obj;
		if (this.ethernetAllowed != other.ethernetAllowed)
		{
			return false;
		}
		if (this.wifiAllowed != other.wifiAllowed)
		{
			return false;
		}
		if (this.gprsSim1Allowed != other.gprsSim1Allowed)
		{
			return false;
		}
		if (this.gprsSim2Allowed != other.gprsSim2Allowed)
		{
			return false;
		}
		if (this.smsSim1Allowed != other.smsSim1Allowed)
		{
			return false;
		}
		if (this.smsSim2Allowed != other.smsSim2Allowed)
		{
			return false;
		}
		if (this.csdSim1Allowed != other.csdSim1Allowed)
		{
			return false;
		}
		if (this.csdSim2Allowed != other.csdSim2Allowed)
		{
			return false;
		}
		if (this.sim1Exists != other.sim1Exists)
		{
			return false;
		}
		if (this.sim2Exists != other.sim2Exists)
		{
			return false;
		}
		if (this.ethernetLinked != other.ethernetLinked)
		{
			return false;
		}
		if (this.wifiLinked != other.wifiLinked)
		{
			return false;
		}
		if (this.tamperOpened != other.tamperOpened)
		{
			return false;
		}
		if (this.reservedSim != other.reservedSim)
		{
			return false;
		}
		if (this.activeChannel != other.activeChannel)
		{
			return false;
		}
		if (this.ethernetState != other.ethernetState)
		{
			return false;
		}
		if (this.wifiState != other.wifiState)
		{
			return false;
		}
		if (this.gprsSim1State != other.gprsSim1State)
		{
			return false;
		}
		if (this.gprsSim2State != other.gprsSim2State)
		{
			return false;
		}
		if (this.smsSim1State != other.smsSim1State)
		{
			return false;
		}
		if (this.smsSim2State != other.smsSim2State)
		{
			return false;
		}
		if (this.csdSim1State != other.csdSim1State)
		{
			return false;
		}
		if (this.csdSim2State != other.csdSim2State)
		{
			return false;
		}
		if (this.powerState != other.powerState)
		{
			return false;
		}
		if (this.serviceState != other.serviceState)
		{
			return false;
		}
		if (this.mainChannel != other.mainChannel)
		{
			return false;
		}
		return true;
	}


	/**
	 * Mixes the same 26 fields that equals compares, so equal objects get equal hashes. Booleans
	 * contribute 1 or 0, enum fields contribute through Objects.hashCode (0 for null), and each
	 * step multiplies by 73 with ordinary int overflow wrap-around.
	 */
	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 73 * hash + (this.ethernetAllowed ? 1 : 0);
		hash = 73 * hash + (this.wifiAllowed ? 1 : 0);
		hash = 73 * hash + (this.gprsSim1Allowed ? 1 : 0);
		hash = 73 * hash + (this.gprsSim2Allowed ? 1 : 0);
		hash = 73 * hash + (this.smsSim1Allowed ? 1 : 0);
		hash = 73 * hash + (this.smsSim2Allowed ? 1 : 0);
		hash = 73 * hash + (this.csdSim1Allowed ? 1 : 0);
		hash = 73 * hash + (this.csdSim2Allowed ? 1 : 0);
		hash = 73 * hash + Objects.hashCode(this.activeChannel);
		hash = 73 * hash + (this.sim1Exists ? 1 : 0);
		hash = 73 * hash + (this.sim2Exists ? 1 : 0);
		hash = 73 * hash + (this.ethernetLinked ? 1 : 0);
		hash = 73 * hash + (this.wifiLinked ? 1 : 0);
		hash = 73 * hash + Objects.hashCode(this.ethernetState);
		hash = 73 * hash + Objects.hashCode(this.wifiState);
		hash = 73 * hash + Objects.hashCode(this.gprsSim1State);
		hash = 73 * hash + Objects.hashCode(this.gprsSim2State);
		hash = 73 * hash + Objects.hashCode(this.smsSim1State);
		hash = 73 * hash + Objects.hashCode(this.smsSim2State);
		hash = 73 * hash + Objects.hashCode(this.csdSim1State);
		hash = 73 * hash + Objects.hashCode(this.csdSim2State);
		hash = 73 * hash + Objects.hashCode(this.powerState);
		hash = 73 * hash + (this.tamperOpened ? 1 : 0);
		hash = 73 * hash + Objects.hashCode(this.serviceState);
		hash = 73 * hash + (this.reservedSim ? 1 : 0);
		hash = 73 * hash + Objects.hashCode(this.mainChannel);
		return hash;
	}


	/**
	 * Delegates to the three-argument form with a null time zone.
	 */
	public DutyModData(byte[] packet,
                       int offset)
    {
        this(packet,
             offset,
             null);
    }


    /**
     * Reads the form createPacket writes, starting at offset: a two-byte length, or the 0xFFFF
     * marker followed by a four-byte length, then 27 words. packedSize tracks the read position
     * relative to offset. Example: for a createPacket result, sz is 56, the header takes 2 bytes
     * and the 27 words end at 56.
     */
    public DutyModData(byte[] packet,
                       int offset,
                       TimeZone tz)
    {
        int sz = Toolbox.unpackWord(packet,
                                    offset);
        packedSize = 2;
        // 0xFFFF marks the long form. The real length follows in four bytes, so the header grows
        // to six bytes.
        if (sz == 0xFFFF)
        {
            sz = (int)Toolbox.unpackDWord(packet,
                                          offset + packedSize);
            packedSize += 4;
        }
        // A declared length no greater than the header means an empty body: nothing more is read
        // and every field keeps its default.
        if (sz > packedSize)
        {
            // Any nonzero word counts as true, here and for every boolean read below.
            ready = Toolbox.unpackWord(packet,
                                       offset + packedSize) > 0;
            packedSize += 2;
            ethernetAllowed = Toolbox.unpackWord(packet,
                                                 offset + packedSize) > 0;
            packedSize += 2;
            wifiAllowed = Toolbox.unpackWord(packet,
                                             offset + packedSize) > 0;
            packedSize += 2;
            gprsSim1Allowed = Toolbox.unpackWord(packet,
                                                 offset + packedSize) > 0;
            packedSize += 2;
            gprsSim2Allowed = Toolbox.unpackWord(packet,
                                                 offset + packedSize) > 0;
            packedSize += 2;
            smsSim1Allowed = Toolbox.unpackWord(packet,
                                                offset + packedSize) > 0;
            packedSize += 2;
            smsSim2Allowed = Toolbox.unpackWord(packet,
                                                offset + packedSize) > 0;
            packedSize += 2;
            csdSim1Allowed = Toolbox.unpackWord(packet,
                                                offset + packedSize) > 0;
            packedSize += 2;
            csdSim2Allowed = Toolbox.unpackWord(packet,
                                                offset + packedSize) > 0;
            packedSize += 2;
            // The word is used as an index into values(), so the enum constants must keep their
            // order for stored packets to decode. A word past the last constant throws
            // ArrayIndexOutOfBoundsException.
            activeChannel = DutyModChannel.values()[Toolbox.unpackWord(packet,
                                                                       offset + packedSize)];
            packedSize += 2;
            sim1Exists = Toolbox.unpackWord(packet,
                                            offset + packedSize) > 0;
            packedSize += 2;
            sim2Exists = Toolbox.unpackWord(packet,
                                            offset + packedSize) > 0;
            packedSize += 2;
            ethernetLinked = Toolbox.unpackWord(packet,
                                                offset + packedSize) > 0;
            packedSize += 2;
            wifiLinked = Toolbox.unpackWord(packet,
                                            offset + packedSize) > 0;
            packedSize += 2;
            ethernetState = ChannelCheckState.values()[Toolbox.unpackWord(packet,
                                                 offset + packedSize)];
            packedSize += 2;
            wifiState = ChannelCheckState.values()[Toolbox.unpackWord(packet,
                                             offset + packedSize)];
            packedSize += 2;
            gprsSim1State = ChannelCheckState.values()[Toolbox.unpackWord(packet,
                                                 offset + packedSize)];
            packedSize += 2;
            gprsSim2State = ChannelCheckState.values()[Toolbox.unpackWord(packet,
                                                 offset + packedSize)];
            packedSize += 2;
            smsSim1State = ChannelCheckState.values()[Toolbox.unpackWord(packet,
                                                offset + packedSize)];
            packedSize += 2;
            smsSim2State = ChannelCheckState.values()[Toolbox.unpackWord(packet,
                                                offset + packedSize)];
            packedSize += 2;
            csdSim1State = ChannelCheckState.values()[Toolbox.unpackWord(packet,
                                                offset + packedSize)];
            packedSize += 2;
            csdSim2State = ChannelCheckState.values()[Toolbox.unpackWord(packet,
                                                offset + packedSize)];
            packedSize += 2;
            powerState = PowerState.values()[Toolbox.unpackWord(packet,
                                              offset + packedSize)];
            packedSize += 2;
            tamperOpened = Toolbox.unpackWord(packet,
                                                offset + packedSize) > 0;
            packedSize += 2;
            serviceState = ServiceState.values()[Toolbox.unpackWord(packet,
                                                offset + packedSize)];
            packedSize += 2;
            reservedSim = Toolbox.unpackWord(packet,
                                                offset + packedSize) > 0;
            packedSize += 2;
            mainChannel = MainChannel.values()[Toolbox.unpackWord(packet,
                                                offset + packedSize)];
            packedSize += 2;
        }
        // Forces packedSize to the declared length, so getPackedSize reports exactly sz even when
        // the body holds more or fewer bytes than the 54 read here.
        if (packedSize != sz)
        {
            packedSize = sz;
        }
    }


    @Override
    public byte[] createPacket()
    {
        // Delegates with a null time zone.
        return createPacket(null);
    }


    /**
     * Writes the 27 words in the order the byte-array constructor reads them. A field that is
     * added or moved must change in both places, and also in pack and apply, which share the same
     * order.
     */
    @Override
    public byte[] createPacket(TimeZone tz)
    {
        // ready goes out first as a word, so the receiver restores the flag as sent rather than
        // recomputing it from raw data, which is never packed.
        byte[] packet = Toolbox.packWord(ready
                                         ? 1
                                         : 0);
        packet = Toolbox.append(packet,
                                Toolbox.packWord(ethernetAllowed
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(wifiAllowed
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(gprsSim1Allowed
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(gprsSim2Allowed
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(smsSim1Allowed
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(smsSim2Allowed
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(csdSim1Allowed
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(csdSim2Allowed
                                                 ? 1
                                                 : 0));
        // The enum goes out as its ordinal, so the wire value depends on the order of the enum
        // constants.
        packet = Toolbox.append(packet,
                                Toolbox.packWord(activeChannel.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(sim1Exists
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(sim2Exists
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(ethernetLinked
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(wifiLinked
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(ethernetState.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(wifiState.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(gprsSim1State.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(gprsSim2State.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(smsSim1State.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(smsSim2State.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(csdSim1State.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(csdSim2State.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(powerState.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(tamperOpened
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(serviceState.ordinal()));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(reservedSim
                                                 ? 1
                                                 : 0));
        packet = Toolbox.append(packet,
                                Toolbox.packWord(mainChannel.ordinal()));
        // The length counts the prefix itself. A short-form value of 0xFFFF would be read back as
        // the long-form marker, hence the >= test. In the long form, 6 covers the two-byte marker
        // and the four-byte length. With the fixed 54-byte body of 27 words, the short form is
        // taken and the prefix is 56.
        if (packet.length + 2 >= 0xFFFF)
        {
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF),
                                                 Toolbox.packDWord(packet.length + 6)),
                                  packet);
        }
        else
        {
            return Toolbox.append(Toolbox.packWord(packet.length + 2),
                                  packet);
        }
    }


    /**
     * Reports the length declared in the packet this object was read from, not the size
     * createPacket would produce now; it is 0 unless that constructor or setPackedSize set it.
     */
    @Override
    public int getPackedSize()
    {
        return packedSize;
    }


    /**
     * Puts the same 27 words as createPacket's body, in the same order, and writes no length
     * prefix here; apply reads these words back.
     */
    @Override
    public EPPSBuffer pack(TimeZone tz)
    {
        return new EPPSBuffer()
        .putWord(ready
                 ? 1
                 : 0)
        .putWord(ethernetAllowed
                 ? 1
                 : 0)
        .putWord(wifiAllowed
                 ? 1
                 : 0)
        .putWord(gprsSim1Allowed
                 ? 1
                 : 0)
        .putWord(gprsSim2Allowed
                 ? 1
                 : 0)
        .putWord(smsSim1Allowed
                 ? 1
                 : 0)
        .putWord(smsSim2Allowed
                 ? 1
                 : 0)
        .putWord(csdSim1Allowed
                 ? 1
                 : 0)
        .putWord(csdSim2Allowed
                 ? 1
                 : 0)
        .putWord(activeChannel.ordinal())
        .putWord(sim1Exists
                 ? 1
                 : 0)
        .putWord(sim2Exists
                 ? 1
                 : 0)
        .putWord(ethernetLinked
                 ? 1
                 : 0)
        .putWord(wifiLinked
                 ? 1
                 : 0)
        .putWord(ethernetState.ordinal())
        .putWord(wifiState.ordinal())
        .putWord(gprsSim1State.ordinal())
        .putWord(gprsSim2State.ordinal())
        .putWord(smsSim1State.ordinal())
        .putWord(smsSim2State.ordinal())
        .putWord(csdSim1State.ordinal())
        .putWord(csdSim2State.ordinal())
        .putWord(powerState.ordinal())
        .putWord(tamperOpened
                 ? 1
                 : 0)
        .putWord(serviceState.ordinal())
        .putWord(reservedSim
                 ? 1
                 : 0)
        .putWord(mainChannel.ordinal())
        .createMarked();
    }


    /**
     * Reads the layout written by pack. mark is set before reading, and release runs in finally on
     * every path. If the buffer ends early, OutOfBufferException is caught and false is
     * returned. Fields read before that point then hold the new values, and the rest keep their
     * old ones. An out-of-range ordinal throws ArrayIndexOutOfBoundsException, which is not caught
     * here.
     */
    @Override
    public boolean apply(UUID remote,
                         long originID,
                         TimeZone tz,
                         EPPSBuffer packet)
    {
        try
        {
            packet.mark();
            // The reads must follow the order pack writes, word for word. ready is taken from the
            // stream, not derived from data.
            ready = packet.getWord() > 0;
            ethernetAllowed = packet.getWord() > 0;
            wifiAllowed = packet.getWord() > 0;
            gprsSim1Allowed = packet.getWord() > 0;
            gprsSim2Allowed = packet.getWord() > 0;
            smsSim1Allowed = packet.getWord() > 0;
            smsSim2Allowed = packet.getWord() > 0;
            csdSim1Allowed = packet.getWord() > 0;
            csdSim2Allowed = packet.getWord() > 0;
            activeChannel = DutyModChannel.values()[packet.getWord()];
            sim1Exists = packet.getWord() > 0;
            sim2Exists = packet.getWord() > 0;
            ethernetLinked = packet.getWord() > 0;
            wifiLinked = packet.getWord() > 0;
            ethernetState = ChannelCheckState.values()[packet.getWord()];
            wifiState = ChannelCheckState.values()[packet.getWord()];
            gprsSim1State = ChannelCheckState.values()[packet.getWord()];
            gprsSim2State = ChannelCheckState.values()[packet.getWord()];
            smsSim1State = ChannelCheckState.values()[packet.getWord()];
            smsSim2State = ChannelCheckState.values()[packet.getWord()];
            csdSim1State = ChannelCheckState.values()[packet.getWord()];
            csdSim2State = ChannelCheckState.values()[packet.getWord()];
            powerState = PowerState.values()[packet.getWord()];
            tamperOpened = packet.getWord() > 0;
            serviceState = ServiceState.values()[packet.getWord()];
            reservedSim = packet.getWord() > 0;
            mainChannel = MainChannel.values()[packet.getWord()];
            
        } catch (OutOfBufferException e)
        {
            return false;
        } finally
        {
            packet.release();
        }
        return true;
    }


    /**
     * Reads nothing, changes nothing and returns true every time.
     */
    @Override
    public boolean apply(UUID remote,
                         long originID,
                         TimeZone tz)
    {
        return true;
    }


    @Override
    public EPPSObjectType type()
    {
        // Every instance reports the same type constant, whatever its contents.
        return EPPSObjectType.UNDEFINED;
    }


    @Override
    public String ident()
    {
        // Uses toString, so the identifier includes the raw array, packedSize and every field, and
        // changes whenever any of them changes.
        return toString();
    }


    @Override
    public Object createInstance(byte[] packet,
                                 int offset)
    {
        // Goes through the two-argument constructor, so the packet is read with a null time zone.
        return new DutyModData(packet,
                               offset);
    }
    

    /**
     * Returns the stored array itself, the one passed to compile or setData, or null if neither
     * has run.
     */
    public byte[] getData()
    {
        return data;
    }


    public int getBytesAmount()
    {
        return bytesAmount;
    }


    /**
     * True after compile completes, or when a packet, apply or setReady stored a true value.
     */
    public boolean isReady()
    {
        return ready;
    }


    public boolean isEthernetAllowed()
    {
        return ethernetAllowed;
    }


    public boolean isWifiAllowed()
    {
        return wifiAllowed;
    }


    public boolean isGprsSim1Allowed()
    {
        return gprsSim1Allowed;
    }


    public boolean isGprsSim2Allowed()
    {
        return gprsSim2Allowed;
    }


    public boolean isSmsSim1Allowed()
    {
        return smsSim1Allowed;
    }


    public boolean isSmsSim2Allowed()
    {
        return smsSim2Allowed;
    }


    public boolean isCsdSim1Allowed()
    {
        return csdSim1Allowed;
    }


    public boolean isCsdSim2Allowed()
    {
        return csdSim2Allowed;
    }


    /**
     * UNKNOWN until byte 2 is decoded or a packet supplies a value.
     */
    public DutyModChannel getActiveChannel()
    {
        return activeChannel;
    }


    public boolean isSim1Exists()
    {
        return sim1Exists;
    }


    public boolean isSim2Exists()
    {
        return sim2Exists;
    }


    public boolean isEthernetLinked()
    {
        return ethernetLinked;
    }


    public boolean isWifiLinked()
    {
        return wifiLinked;
    }


    public ChannelCheckState getEthernetState()
    {
        return ethernetState;
    }


    public ChannelCheckState getWifiState()
    {
        return wifiState;
    }


    public ChannelCheckState getGprsSim1State()
    {
        return gprsSim1State;
    }


    public ChannelCheckState getGprsSim2State()
    {
        return gprsSim2State;
    }


    public ChannelCheckState getSmsSim1State()
    {
        return smsSim1State;
    }


    public ChannelCheckState getSmsSim2State()
    {
        return smsSim2State;
    }


    public ChannelCheckState getCsdSim1State()
    {
        return csdSim1State;
    }


    public ChannelCheckState getCsdSim2State()
    {
        return csdSim2State;
    }


    public PowerState getPowerState()
    {
        return powerState;
    }

    public boolean isTamperOpened()
    {
        return tamperOpened;
    }


    public ServiceState getServiceState()
    {
        return serviceState;
    }

    public boolean isReservedSim()
    {
        return reservedSim;
    }


    public MainChannel getMainChannel()
    {
        return mainChannel;
    }

    

    /**
     * Replaces the raw array without decoding it; the decoded fields and ready stay as they were
     * until compile runs.
     */
    public DutyModData setData(byte[] data)
    {
        this.data = data;
        return this;
    }


    /**
     * Changes only the bound the decoders check; nothing is decoded until compile runs, and
     * compile overwrites this value with its own argument.
     */
    public DutyModData setBytesAmount(int bytesAmount)
    {
        this.bytesAmount = bytesAmount;
        return this;
    }


    /**
     * Sets the flag directly, so it can report true for fields that were never decoded. The value
     * travels through createPacket and pack.
     */
    public DutyModData setReady(boolean ready)
    {
        this.ready = ready;
        return this;
    }


    /**
     * Changes only what getPackedSize reports; none of the packing methods read this field.
     */
    public DutyModData setPackedSize(int packedSize)
    {
        this.packedSize = packedSize;
        return this;
    }


    public DutyModData setEthernetAllowed(boolean ethernetAllowed)
    {
        this.ethernetAllowed = ethernetAllowed;
        return this;
    }


    public DutyModData setWifiAllowed(boolean wifiAllowed)
    {
        this.wifiAllowed = wifiAllowed;
        return this;
    }


    public DutyModData setGprsSim1Allowed(boolean gprsSim1Allowed)
    {
        this.gprsSim1Allowed = gprsSim1Allowed;
        return this;
    }


    public DutyModData setGprsSim2Allowed(boolean gprsSim2Allowed)
    {
        this.gprsSim2Allowed = gprsSim2Allowed;
        return this;
    }


    public DutyModData setSmsSim1Allowed(boolean smsSim1Allowed)
    {
        this.smsSim1Allowed = smsSim1Allowed;
        return this;
    }


    public DutyModData setSmsSim2Allowed(boolean smsSim2Allowed)
    {
        this.smsSim2Allowed = smsSim2Allowed;
        return this;
    }


    public DutyModData setCsdSim1Allowed(boolean csdSim1Allowed)
    {
        this.csdSim1Allowed = csdSim1Allowed;
        return this;
    }


    public DutyModData setCsdSim2Allowed(boolean csdSim2Allowed)
    {
        this.csdSim2Allowed = csdSim2Allowed;
        return this;
    }


    /**
     * Must not be null before createPacket or pack runs, since both call ordinal on it; equals and
     * hashCode accept null.
     */
    public DutyModData setActiveChannel(DutyModChannel activeChannel)
    {
        this.activeChannel = activeChannel;
        return this;
    }


    public DutyModData setSim1Exists(boolean sim1Exists)
    {
        this.sim1Exists = sim1Exists;
        return this;
    }


    public DutyModData setSim2Exists(boolean sim2Exists)
    {
        this.sim2Exists = sim2Exists;
        return this;
    }


    public DutyModData setEthernetLinked(boolean ethernetLinked)
    {
        this.ethernetLinked = ethernetLinked;
        return this;
    }


    public DutyModData setWifiLinked(boolean wifiLinked)
    {
        this.wifiLinked = wifiLinked;
        return this;
    }


    /**
     * Like the other enum setters, this stores the value as given; the stored constant's ordinal
     * is what createPacket and pack write.
     */
    public DutyModData setEthernetState(ChannelCheckState ethernetState)
    {
        this.ethernetState = ethernetState;
        return this;
    }


    public DutyModData setWifiState(ChannelCheckState wifiState)
    {
        this.wifiState = wifiState;
        return this;
    }


    public DutyModData setGprsSim1State(ChannelCheckState gprsSim1State)
    {
        this.gprsSim1State = gprsSim1State;
        return this;
    }


    public DutyModData setGprsSim2State(ChannelCheckState gprsSim2State)
    {
        this.gprsSim2State = gprsSim2State;
        return this;
    }


    public DutyModData setSmsSim1State(ChannelCheckState smsSim1State)
    {
        this.smsSim1State = smsSim1State;
        return this;
    }


    public DutyModData setSmsSim2State(ChannelCheckState smsSim2State)
    {
        this.smsSim2State = smsSim2State;
        return this;
    }


    public DutyModData setCsdSim1State(ChannelCheckState csdSim1State)
    {
        this.csdSim1State = csdSim1State;
        return this;
    }


    public DutyModData setCsdSim2State(ChannelCheckState csdSim2State)
    {
        this.csdSim2State = csdSim2State;
        return this;
    }


    /**
     * Any PowerState constant is accepted, including ones the byte-5 decoder never produces, and
     * its ordinal is what gets packed.
     */
    public DutyModData setPowerState(PowerState powerState)
    {
        this.powerState = powerState;
        return this;
    }


    public DutyModData setTamperOpened(boolean tamperOpened)
    {
        this.tamperOpened = tamperOpened;
        return this;
    }


    public DutyModData setServiceState(ServiceState serviceState)
    {
        this.serviceState = serviceState;
        return this;
    }


    public DutyModData setReservedSim(boolean reservedSim)
    {
        this.reservedSim = reservedSim;
        return this;
    }


    public DutyModData setMainChannel(MainChannel mainChannel)
    {
        this.mainChannel = mainChannel;
        return this;
    }


    /**
     * Built from the getters, so the raw array appears through Arrays.toString, which prints null
     * when no array is set, and packedSize shows the declared length rather than a computed one.
     */
    @Override
    public String toString()
    {
        return "DutyModData(data=" + Arrays.toString(getData()) + ", bytesAmount=" + getBytesAmount() + ", ready=" + isReady() + ", packedSize=" + getPackedSize() + ", ethernetAllowed=" + isEthernetAllowed() + ", wifiAllowed=" + isWifiAllowed() + ", gprsSim1Allowed=" + isGprsSim1Allowed() + ", gprsSim2Allowed=" + isGprsSim2Allowed() + ", smsSim1Allowed=" + isSmsSim1Allowed() + ", smsSim2Allowed=" + isSmsSim2Allowed() + ", csdSim1Allowed=" + isCsdSim1Allowed() + ", csdSim2Allowed=" + isCsdSim2Allowed() + ", activeChannel=" + getActiveChannel() + ", sim1Exists=" + isSim1Exists() + ", sim2Exists=" + isSim2Exists() + ", ethernetLinked=" + isEthernetLinked() + ", wifiLinked=" + isWifiLinked() + ", ethernetState=" + getEthernetState() + ", wifiState=" + getWifiState() + ", gprsSim1State=" + getGprsSim1State() + ", gprsSim2State=" + getGprsSim2State() + ", smsSim1State=" + getSmsSim1State() + ", smsSim2State=" + getSmsSim2State() + ", csdSim1State=" + getCsdSim1State() + ", csdSim2State=" + getCsdSim2State() + ", powerState=" + getPowerState() + ", tamperOpened=" + isTamperOpened() + ", serviceState=" + getServiceState() + ", reservedSim=" + isReservedSim() + ", mainChannel=" + getMainChannel() + ")";
    }
    

}
