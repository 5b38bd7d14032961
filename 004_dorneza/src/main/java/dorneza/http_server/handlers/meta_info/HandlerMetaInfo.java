/*
 * Holds help metadata for one handler parameter: a fixed key plus help and example texts that can
 * be changed later. Help and example start as empty strings, so the getters return null only if
 * null is set.
 */
package dorneza.http_server.handlers.meta_info;

public class HandlerMetaInfo {
    private final String paramKey;
    private String help = "";
    private String exampleText = "";

    public HandlerMetaInfo(String paramKey) {
        this.paramKey = paramKey;
    }

    public HandlerMetaInfo(String paramKey, String help) {
        this.paramKey = paramKey;
        this.help = help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public void setExampleText(String exampleText) {
        this.exampleText = exampleText;
    }

    public String getParamKey() {
        return paramKey;
    }

    public String getHelp() {
        return help;
    }

    public String getExampleText() {
        return exampleText;
    }

}
