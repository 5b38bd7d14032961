/*
 * Channel lifecycle states, each with a fixed display description that ChannelState.asString
 * shows.
 */
package dorneza.channel.channel_state;

public enum ChannelStateType {

    New("Новый"),
    Initalizing("Инициализация"),
    Working("Активен"),
    Warning("Возможны проблемы"),
    Fault("Неисправность"),
    Stop("Остановлен");

    private final String description;

    private ChannelStateType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

}
