package dorneza.configuration;

/**
 * 
 * Интерфейс для конфигурации служебного канала
 * 
 */
public interface IServiceChannelInfo extends INetworkAddressConfig {

	/**
	 * Index read from the service channel's "index" configuration key.
	 */
	int getChannelIndex();
}
