package tableconverter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import branora.structure.ReportStructure;

/**
 * Класс преобразователь структуры отчета в HTML и табличный вид.
 */
public class Converter {

    private static final Charset UTF_8  = Charset.forName("UTF-8");


    /**
     * Сконвертировать структуру отчета в HTML поток.
     * Структура отчета представляется, как последовательность элементов ReportElement.
     * При ошибке вывода возвращается пустая строка.
     */
    public static String convertToHTML(ReportStructure reportStructure, HtmlConverterParams htmlConverterParams){
        try {
            return ToHtmlConverter.toHTML( reportStructure, htmlConverterParams );
        } catch ( IOException e ) {
            return "";
        }
    }

    /**
     * Конвертировать обобщенный отчет в формат xls
     */
    public static ArrayList<List<String>> convertToExcelTable(ReportStructure reportStructure) {
        return ToExcelConverter.toXLS(reportStructure);
    }

    private static String[] splitTextByLine(String text, String delimiter) {
        return text.split(delimiter);
    }
}
