package ru.solnovex.libpk4;

public interface IPK4AbstractSender {
    /**
     * отправка сырых данных устройству.
     * @param data данные для отправки.
     * @return true, если данные удалось отправить. иначе - false.
     */
    public boolean send(byte[] data);
}
