/*
 * Wraps one IChannel so its settings can be sent out and edited as JSON. toJson writes the core
 * fields and selected named parameters, substituting fixed defaults when a parameter is absent.
 * fromJson applies an incoming JsonObject back onto the same channel in place and records Russian
 * labels for most of the changes it makes. Timeouts are held on the channel in milliseconds but
 * exchanged in whole seconds in both directions. Which parameters fromJson touches depends on the
 * channel id and on the channel type, which may itself be changed earlier in the same call.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import smpo.common.enums.ChannelType;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IParameter;
import smpo.common.toolbox.Toolbox;

/**
 * Dto class describing the communication channel
 *
 * - Dto класс  для описания канала связи
 */
public class ChannelDTO {
    private final IChannel channel;
    /**
     * Only fromJson fills this list, and nothing ever clears it, so repeated calls on one instance
     * accumulate labels; getChanges returns this same list, not a copy.
     */
    private final List<String> changes = new ArrayList<>();


    /**
     * Converting information about the control panel communication channel to JSON
     *
     * - Прообразование информации по каналу связи ПКУ в вид JSON
     * @return JsonObject
     */
    public JsonObject toJson(){
        // Timeouts are converted to seconds by integer division, e.g. 90500 ms is written as 90. A
        // missing parameter falls back to an empty string, or to -1 for tableId.
        JsonObject result = new JsonObject();
        result.addProperty("channelId", channel.getId());
        result.addProperty("driverName", channel.getDriverName()); // Это может быть не установлено
        result.addProperty("channelType", channel.getChannelType().name());
        result.addProperty("faultTimeOut", channel.getFaultTimeout() / 1000);
        result.addProperty("faultLinkTimeout", channel.getFaultLinkTimeout() / 1000);
        result.addProperty("faultMessagePeriod", channel.getFaultMessagePeriod() / 1000);


        /*
         * Идентификационный номер 6ой версии
         */
        String id6 = "";
        if (channel.getParameter("id6") != null)
            id6 = Toolbox.toHex(Toolbox.packId6((Long) channel.getParameter("id6")));
        result.addProperty("identId6", id6);

        // Any line breaks in the hex form of the key are replaced with "-" so the value stays on a
        // single line.
        String keyCipher = "";
        if (channel.getParameter("keyCipher") != null)
            keyCipher = Toolbox.toHex((byte[]) channel.getParameter("keyCipher")).replace("\n", "-");
        result.addProperty("keyCipher", keyCipher);

        long presetID = -1;                                  // Таблица фильтра
        if (channel.getParameter("presetID") != null)
            presetID = (Long) channel.getParameter("presetID");
        result.addProperty("tableId", presetID); // tableId - Таблица фильтра

        String identContractId = "";
        // An oid of -1 is shown as an empty string, and fromJson ignores an empty identContractId,
        // so such a channel keeps its oid when the JSON comes back unchanged.
        if (channel.getParameter("oid") != null && !channel.getParameter("oid").toString().equals("-1"))
            identContractId = channel.getParameter("oid").toString();
        result.addProperty("identContractId", identContractId);

        String port = "";
        if (channel.getParameter("port") != null)
            port = channel.getParameter("port").toString();
        result.addProperty("port", port);

        String distConf = "";
        if (channel.getParameter("distconf") != null)
            distConf = channel.getParameter("distconf").toString();
        result.addProperty("distСonf", distConf);

        return result;
    }

    /**
     * Information about the communication channel is stored from JSON
     *
     * - Сохранение информации по каналу связи из JSON
     * @param json JsonObject
     * @return IChannel
     */
    public IChannel fromJson(JsonObject json){
        // Driver name and channel type are updated without adding any label to changes.
        if(json.has("driverName") && !json.get("driverName").getAsString().equals(channel.getDriverName()))
            channel.setDriverName(json.get("driverName").getAsString());                // Имя драйвера

        // The type is applied before the parameter checks below, which read getChannelType(), so a
        // type change in the same JSON already decides whether the filter table and the CID fields
        // are processed.
        if (json.has("channelType") && !json.get("channelType").getAsString().isEmpty() &&
                !json.get("channelType").getAsString().equals(channel.getChannelType().name()))
            channel.setChannelType(ChannelType.valueOf(json.get("channelType").getAsString()));  // Тип канала связи

        // Both sides are compared in whole seconds, so a stored 90500 ms against an incoming 90
        // counts as unchanged and keeps its extra 500 ms, while an incoming 91 stores 91000.
        if(json.has("faultTimeOut") && ! json.get("faultTimeOut").getAsString().isEmpty() && channel.getFaultTimeout() / 1000 != json.get("faultTimeOut").getAsLong()) {
            channel.setFaultTimeout(json.get("faultTimeOut").getAsLong() * 1000);
            changes.add("Время до вывода сообщения о неисправности канала связи");
        }

        if(json.has("faultLinkTimeout") && !json.get("faultLinkTimeout").getAsString().isEmpty() && channel.getFaultLinkTimeout() / 1000 != json.get("faultLinkTimeout").getAsLong()) {
            channel.setFaultLinkTimeout(json.get("faultLinkTimeout").getAsLong() * 1000);
            changes.add("Время до вывода сообщения о потере связи с устройством");
        }

        if(json.has("faultMessagePeriod") && !json.get("faultMessagePeriod").getAsString().isEmpty() && channel.getFaultMessagePeriod() / 1000 != json.get("faultMessagePeriod").getAsLong()) {
            channel.setFaultMessagePeriod(json.get("faultMessagePeriod").getAsLong() * 1000);
            changes.add("Период оповещения о потере связи с устройством");
        }

        // The identifier and key are written only while the channel id is -1, and neither adds a
        // label; for any other id these keys in the JSON are ignored.
        if (channel.getId() == -1) {

            if (json.has("identId6") && !json.get("identId6").getAsString().isEmpty())
                channel.setParameter("id6", Toolbox.unpackId6(Toolbox.toBytes(json.get("identId6").getAsString()), 0));

            if (json.has("keyCipher") && !json.get("keyCipher").getAsString().isEmpty())
                channel.setParameter("keyCipher", Toolbox.toBytes(json.get("keyCipher").getAsString()));
        }

        // Names are collected once, after id6 and keyCipher may have been set, and are used below
        // to tell a missing parameter apart from one whose value differs.
        List<String> nameOfParams = channel.getParameters().stream().map(IParameter::getName).collect(Collectors.toList());

        // This runs when the type is EPPS or CID and presetID is either missing or its string form
        // differs from tableId. For example, a stored 5 is left alone against "5", but against "7"
        // it becomes 7L and "Таблица фильтра" is recorded.
        if ((channel.getChannelType() == ChannelType.EPPS || channel.getChannelType() == ChannelType.CID) &&
                ((nameOfParams.contains("presetID") && !channel.getParameter("presetID").toString().equals(json.get("tableId").getAsString())) || !nameOfParams.contains("presetID"))){

            channel.setParameter("presetID", json.get("tableId").getAsLong());
            changes.add("Таблица фильтра");
        }

        if (channel.getChannelType() == ChannelType.CID){

            if (json.has("port") && !json.get("port").getAsString().isEmpty() &&
                    ((nameOfParams.contains("port") && !channel.getParameter("port").toString().equals(json.get("port").getAsString())) || !nameOfParams.contains("port"))) {
                // The port is stored as an int and the oid below as a long, while distconf stays a
                // string; each check compares string forms before writing.
                channel.setParameter("port", json.get("port").getAsInt());
                changes.add("Порт");
            }

            if (json.has("identContractId") && !json.get("identContractId").getAsString().isEmpty() &&
                    ((nameOfParams.contains("oid") && !channel.getParameter("oid").toString().equals(json.get("identContractId").getAsString())) || !nameOfParams.contains("oid"))){

                channel.setParameter("oid", json.get("identContractId").getAsLong());
                changes.add("Идентификатор contract ID");
            }

            if (json.has("distconf") && !json.get("distconf").getAsString().isEmpty() &&
                    ((nameOfParams.contains("distconf") && !channel.getParameter("distconf").toString().equals(json.get("distconf").getAsString())) || !nameOfParams.contains("distconf"))){

                channel.setParameter("distconf", json.get("distconf").getAsString());
                changes.add("Код удалённого управления");
            }
        }

        // Returns the same IChannel that was given to the constructor, modified in place rather
        // than copied.
        return channel;
    }

    public ChannelDTO(IChannel channel) {
        this.channel = channel;
    }

    public List<String> getChanges() {
        return changes;
    }
}
