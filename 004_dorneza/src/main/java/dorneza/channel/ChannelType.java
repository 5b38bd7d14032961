package dorneza.channel;

/**
 * How the driver reaches a modem: a serial port (not supported), a TCP port the driver listens on
 * (IP), or a TCP server the driver connects to (IP_OUT). Written as its name in settings.json.
 */
public enum ChannelType {
    COM, IP, IP_OUT
}
