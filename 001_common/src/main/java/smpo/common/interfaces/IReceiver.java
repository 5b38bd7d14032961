package smpo.common.interfaces;

import java.util.Map;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Protocol;
import smpo.common.primitives.CommandDescriptor;

/**
 * The lifecycle methods load, init, receive, wakeUp and unload take a configuration map. All of
 * them except unload report the outcome as a boolean.
 */
public interface IReceiver {

    /**
     * loads the protocol plugin
     *
     * @param params the configuration
     * @return true if ok
     */
    boolean load(Map<String, Object> params);

    /**
     * initializes the protocol plugin
     *
     * @param params the configuration
     * @return true if ok
     */
    boolean init(Map<String, Object> params);

    /**
     * Starts the protocol plugin
     *
     * @return true if ok
     */
    boolean receive(IConnector connector, Map<String, Object> params);

    /**
     * This overload also takes a response id and a language besides the connector and
     * configuration.
     */
    boolean receive(IConnector connector, String responseId, String language, Map<String, Object> params);

    /**
     * gets the list of ports for listening protocol
     *
     * @return a list of ports
     */
    int[] getActivePorts();

    /**
     * Three port queries exist: active ports, active ports for a vendor id, and all ports. Do not
     * assume they return the same array.
     */
    int[] getActivePorts(long vendorID);

    int[] getPorts();

    /**
     * Gets the Protocol.
     *
     * @return The Protocol.
     */
    Protocol getProtocol();

    /**
     * Gets if the protocol is SSL.
     *
     * @return true if the protocol if ssl.
     */
    boolean isSsl();

    /**
     * gets protocol plugin name
     *
     * @return the protocol plugin name as a string
     */
    String getName();

    /**
     * gets protocol plugin description
     *
     * @return a protocol plugin description
     */
    String getDescription();

    /**
     * gets the protocol plugin version
     *
     * @return a version of protocol plugin
     */
    String getVersion();

    String getAvailableVersion(String vendor);

    void checkAvailableVersions();

    /**
     * gets the description of a vendor type
     *
     * @param vendor the vendor
     * @return the description of vendor type
     */
    String getTypeDescription(String vendor);

    /**
     * unloads the protocol plugin
     *
     * @param params a configuration
     */
    void unload(Map<String, Object> params);

    boolean isProtected();

    boolean isActive();

    void setActive(boolean active);

    boolean checkCommandResult(CommandDescriptor cmdDesc, IEnvelope env);

    ChannelType getChannelType();

    /**
     * Each of these three channel identities is returned as Object. Callers must know the concrete
     * type a given receiver produces.
     */
    Object getKeyIdent(IChannel channel);

    Object getComparableIdent(IChannel channel);

    Object  getHardwareIdent(IChannel channel);

    boolean isAuto();

    void unregister(IDevice device);

    boolean isRegistered(IDevice device);

    boolean wakeUp(Map<String, Object> params);


    boolean isCommandSupport();


    /**
     * Timeouts and periods are plain longs with no unit declared here. Keep each getter and setter
     * pair in the same unit.
     */
    long getFaultTimeout();
    void setFaultTimeout(long timeout);
    long getFaultLinkTimeout();
    void setFaultLinkTimeout(long timeout);
    long getFaultMessagePeriod();
    void setFaultMessagePeriod(long timeout);
    long getCommandTimeout();
    void setCommandTimeout(long value);

}
