package dorneza.configuration;

/**
 * 
 * Интерфейс для конфигурации сетевого адреса 
 * 
 */
public interface INetworkAddressConfig  {

	/**
	 * Ports are exchanged as text even where they are stored as numbers.
	 */
	String getPort();

    String getServerAddress();

    void setPort(String port);

    void setServerAddress(String serverAddress);

}
