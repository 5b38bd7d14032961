/*
 * Holds a modem's IP string, int number, phone string, main port and service port, each with a
 * plain getter and a void setter.
 */
package smpo.common.interfaces;

public interface IModem
{
    String getIp();

    int getNumber();

    String getPhone();
    
    int getPort();

    int getServicePort();

    void setIp(String string);

    void setNumber(int modemNumber);

    void setPhone(String string);

    void setPort(int modemPort);

    void setServicePort(int modemServicePort);
}
