/*
 * Carries the options that ToHtmlConverter.toHTML reads: the charset named in the page meta tag,
 * whether table cells wrap their text in a pre element, and whether the output is a full html page
 * or a bare div fragment. The two factories preset only that last choice.
 */
package tableconverter;

import java.nio.charset.Charset;

public class HtmlConverterParams {
    private Charset charset = Charset.forName( "UTF-8" );
    private Boolean useFormatting;
    private Boolean useHTMLTag;

    /**
     * The defaults give an unformatted full page. Both Boolean flags must stay non-null, because
     * toHTML unboxes them.
     */
    public HtmlConverterParams(){
        this.useFormatting = false;
        this.useHTMLTag = true;
    }

    public Charset getCharset(){
        return charset;
    }

    public void setCharset( Charset charset ){
        this.charset = charset;
    }

    public Boolean getUseFormatting(){
        return useFormatting;
    }

    public void setUseFormatting( Boolean useFormatting ){
        this.useFormatting = useFormatting;
    }

    public Boolean getUseHTMLTag(){
        return useHTMLTag;
    }

    public void setUseHTMLTag( Boolean useHTMLTag ){
        this.useHTMLTag = useHTMLTag;
    }

    public static HtmlConverterParams divHtmlConverterParams(){
        HtmlConverterParams htmlConverterParams = new HtmlConverterParams();
        htmlConverterParams.setUseHTMLTag( false );
        return htmlConverterParams;
    }

    public static HtmlConverterParams pageHtmlConverterParams(){
        HtmlConverterParams htmlConverterParams = new HtmlConverterParams();
        htmlConverterParams.setUseHTMLTag( true );
        return htmlConverterParams;
    }
}
