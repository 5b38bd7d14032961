/*
 * Builds a complete HTML page from the report structure, without formatting and wrapped in an html
 * tag, then hands the text to FileSaver; the same charset goes to both the converter and the file
 * writer, and FileSaver's result is returned unchanged.
 */
package tableconverter.saver;

import tableconverter.Converter;
import tableconverter.HtmlConverterParams;
import tableconverter.io.FileSaver;

public class HTMLSaver {

    /**
     * Формирование и сохранение HTML страницы с отчетом
     */
    public static Boolean saveReportHtmlPage(SaveParams saveParams) {
        HtmlConverterParams htmlConverterParams = new HtmlConverterParams();
        htmlConverterParams.setCharset(saveParams.getCharset());
        htmlConverterParams.setUseFormatting(false);
        htmlConverterParams.setUseHTMLTag(true);
        String htmlPage = Converter.convertToHTML(saveParams.getSavingStructure(), htmlConverterParams);
        return FileSaver.saveToFileWithConfirm(saveParams.getSavePath(), saveParams.getFileName(), htmlPage, saveParams.getCharset());
    }
}
