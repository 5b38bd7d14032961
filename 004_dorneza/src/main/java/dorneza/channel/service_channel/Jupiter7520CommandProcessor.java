/*
 * Handles the service channel's binary packets, which ServiceChannel dispatches here by their
 * first byte. Each handler logs the packet's content. The ping, error and power handlers return an
 * acknowledgement: the ticket code, the code being answered, and bytes echoed from the packet.
 * Codes come from the ServiceChannel constants, and the processor keeps no state.
 */
package dorneza.channel.service_channel;

import java.nio.ByteBuffer;
import java.util.Arrays;

import garnolor.csd.DataTypesConverter;

import smpo.common.toolbox.Log;

public class Jupiter7520CommandProcessor {
    public byte[] processPingRequest(byte[] bytes) {
        Log.log("GSMModemDriver","Jupiter7520CommandProcessor").info("Ping...");
        // bytes[1] is the control byte, echoed back so the reply matches the request. For example,
        // FF 07 gives the reply FE FF 07. A one-byte packet throws here, and answer logs it.
        char controlByte = DataTypesConverter.byteToUnsigned(bytes[1]);
        ByteBuffer byteBuffer = ByteBuffer.allocate(3);
        byteBuffer.put((byte) ServiceChannel.TICKET_CODE_BYTE).put((byte) ServiceChannel.PING_CODE_BYTE).put((byte) controlByte);
        return byteBuffer.array();
    }

    public byte[] processErrorMessage(byte[] bytes) {
        char controlByte = DataTypesConverter.byteToUnsigned(bytes[1]);
        char logLevel = DataTypesConverter.byteToUnsigned(bytes[2]);
        char textLen = DataTypesConverter.byteToUnsigned(bytes[3]);
        int startIndex = 4;
        // The layout is code, control, log level, text length, then text. For example, a length of
        // 5 takes bytes 4 to 8.
        int endIndex = startIndex + textLen;
        try {
            // If the length runs past the packet, copyOfRange pads the text with zero bytes
            // instead of failing.
            byte[] copyOfRange = Arrays.copyOfRange(bytes, startIndex, endIndex);

            // The text is decoded with the platform default charset.
            String text = new String(copyOfRange);

            Log.log("GSMModemDriver","Jupiter7520CommandProcessor").error("Сообщение об ошибке: " + text);

        } catch (Exception ex) {
            Log.log("GSMModemDriver","Jupiter7520CommandProcessorStartIndex: " + startIndex +
                    ", EndIndex: " + endIndex).error(ex, ex);
        }

        // The acknowledgement FE 04, control byte, log level is sent even when the text could not
        // be read.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.put((byte) ServiceChannel.TICKET_CODE_BYTE).put((byte) ServiceChannel.ERROR_MESSAGE_CODE_BYTE).put((byte) controlByte).put((byte) logLevel);
        return byteBuffer.array();
    }

    /**
     * The bytes are the reboot code, the reboot-all code and the control byte P: 01 00 50.
     */
    public byte[] makeRebootMessage(int number) {
        Log.log("GSMModemDriver","Jupiter7520CommandProcessor").info("Сгенерировано сообщение о перезагрузке модема для модуля: " + number);
        ByteBuffer byteBuffer = ByteBuffer.allocate(3);
        // Always the same three bytes; number appears only in the log line.
        byteBuffer.put((byte) ServiceChannel.REBOOT_CODE_BYTE).put((byte) ServiceChannel.REBOOT_ALL_CODE).put((byte) ServiceChannel.CONTROL_BYTE);
        return byteBuffer.array();
    }

    /**
     * Incoming acknowledgements are only logged, so nothing is returned to send.
     */
    public void processTicketMessage(byte[] bytes) {
        Log.log("GSMModemDriver","Jupiter7520CommandProcessor").info("Пришел ответ на одно из предыдущих сообщений.");
        Log.log("GSMModemDriver","ServiceChannel").info("Данные: " + Arrays.toString(bytes));
    }

    public byte[] processPowerMessage(byte[] bytes) {
        Log.log("GSMModemDriver","Jupiter7520CommandProcessor").info("Пришло сообщение о питании");
        char messageByte = DataTypesConverter.byteToUnsigned(bytes[1]);
        char controlByte = DataTypesConverter.byteToUnsigned(bytes[2]);
        // Event codes 1 to 7 each log a warning. Any other value logs nothing but is still
        // acknowledged.
        switch (messageByte) {
            case 1: {
                Log.log("GSMModemDriver","Jupiter7520CommandProcessor").warn("Переход на резервное питание");
                break;
            }
            case 2: {
                Log.log("GSMModemDriver","Jupiter7520CommandProcessor").warn("Восстановление питания");
                break;
            }
            case 3: {
                Log.log("GSMModemDriver","Jupiter7520CommandProcessor").warn("Разрядка аккумулятора");
                break;
            }
            case 4: {
                Log.log("GSMModemDriver","Jupiter7520CommandProcessor").warn("Повышенное напряжение аккумулятора");
                break;
            }
            case 5: {
                Log.log("GSMModemDriver","Jupiter7520CommandProcessor").warn("Пониженное напряжение аккумулятора");
                break;
            }
            case 6: {
                Log.log("GSMModemDriver","Jupiter7520CommandProcessor").warn("Повышенное напряжение питания");
                break;
            }
            case 7: {
                Log.log("GSMModemDriver","Jupiter7520CommandProcessor").warn("Восстановление основного напряжения питания");
                break;
            }
        }
        // The reply echoes the event and control bytes. For example, 02 03 11 gives FE 02 03 11.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.put((byte) ServiceChannel.TICKET_CODE_BYTE).put((byte) ServiceChannel.RESERVE_POWER_RESTORE_MESSAGE_CODE_BYTE).put((byte) messageByte).put((byte) controlByte);
        return byteBuffer.array();
    }


}
