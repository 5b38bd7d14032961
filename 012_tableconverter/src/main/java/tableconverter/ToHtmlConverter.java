/*
 * Renders a report structure as HTML text with a rendersnake canvas. toHTML can open a full page
 * with head, title and charset meta. It always writes the generated style block and a report div,
 * then walks the elements in order, writing headings, paragraphs, tables, images or SVG, and
 * closes what it opened. The private helpers write table headers, empty-table rows and single
 * cells into the same canvas and return it, so correct tag nesting depends on the order in which
 * toHTML calls them.
 */
package tableconverter;

import java.io.IOException;
import java.util.List;

import org.rendersnake.HtmlAttributes;
import org.rendersnake.HtmlAttributesFactory;
import org.rendersnake.HtmlCanvas;

import branora.Table;
import branora.TableCell;
import branora.structure.DiagnosticResultElement;
import branora.structure.HeaderElement;
import branora.structure.ImageElement;
import branora.structure.ReportElement;
import branora.structure.ReportStructure;
import branora.structure.SVGElement;
import branora.structure.SubHeaderElement;
import branora.structure.TableElement;
import branora.structure.TextElement;

import tableconverter.style.CreateStyle;
import tableconverter.style.StyleClassFactory;

public class ToHtmlConverter {
    /**
     * Функция проверки на пустую строку.
     * Условие срабатывания: строка null, или строка состоит из пробелов или пустая.
     * @param color - строка представление цвета
     */
    public static boolean isColorEmptyOrBlank( String color ) {
        // Only the space character is stripped, so a string of spaces counts as blank but a
        // tab-only string does not. Null is checked first, so length is never called on it.
        return color == null ||
                color.length() == 0 ||
                color.replace( " ", "" ).length() == 0;
    }


    /**
     * Сконвертировать структуру отчета в HTML поток
     */
    public static String toHTML( ReportStructure reportStructure, HtmlConverterParams htmlConverterParams )
            throws IOException {
        List<ReportElement> structure = reportStructure.getStructure();
        HtmlCanvas canvas = new HtmlCanvas();
        // The page wrapper is added only for full-page output. The closing tags at the end are
        // guarded by the same flag, so the markup stays balanced.
        if ( htmlConverterParams.getUseHTMLTag() ) {
            canvas.html();
            canvas.head();
            canvas.title().content( reportStructure.getTitle() );
            canvas.meta( HtmlAttributesFactory.charset( htmlConverterParams.getCharset().name() ) );
            canvas._head();
            canvas.body();
        }


        //Стиль страниц генерируемого отчета
        String style = CreateStyle.createStyle();
        // The style block is written in both modes, so a div fragment still carries its own
        // styling.
        canvas.style().content( style );

        //Блок содержимого отчета
        canvas.div( HtmlAttributesFactory.class_( StyleClassFactory.removeClassPoint( StyleClassFactory.WEB_REPORT_DIV_CLASS ) ) );

        for ( ReportElement element : structure ) {
            switch ( element.getElementType() ) {
                case Header:
                    HeaderElement headerElement = (HeaderElement)element;
                    canvas.h1( HtmlAttributesFactory.class_( StyleClassFactory.removeClassPoint( StyleClassFactory.H1_CLASS ) ) ).content( headerElement.getTitle() );
                    break;
                case SubHeader:
                    SubHeaderElement subHeaderElement = (SubHeaderElement)element;
                    canvas.h3().content( subHeaderElement.getTitle() );
                    break;
                case Text:
                    TextElement textElement = (TextElement)element;
                    // The alignment constant's name is lower-cased for the align attribute, so a
                    // constant named RIGHT would give "right".
                    String textAlign = textElement.getTextAlign().name().toLowerCase();
                    canvas.p( HtmlAttributesFactory
                            .align( textAlign )
                            .class_(  StyleClassFactory.removeClassPoint( StyleClassFactory.P_CLASS ) )
                    ).content( textElement.getTitle() );
                    break;
                case VerticalSpace:
                    // An empty paragraph with the spacing class stands for the gap. _p closes it,
                    // because no content call does.
                    canvas.p( HtmlAttributesFactory.class_(  StyleClassFactory.removeClassPoint( StyleClassFactory.V_SPACE_CLASS ) ) )._p();
                    break;
                case Table:
                    canvas.table( HtmlAttributesFactory.class_( StyleClassFactory.removeClassPoint( StyleClassFactory.TABLE_CLASS ) ) );
                    // This row is opened here but closed inside createTableHeaderCanvas, after the
                    // th cells are written.
                    canvas.tr();

                    TableElement tableElement = (TableElement)element;
                    Table table = tableElement.getTable();


                    //Создать заголовок таблицы для отчета
                    canvas = createTableHeaderCanvas( canvas, table );

                    // A table without data gets one placeholder row instead of data rows.
                    if ( table.isEmpty() ) {
                        //таблица без данных
                        canvas = createEmptyTableCanvas( canvas, table );
                    } else {
                        TableCell[][] tableData = table.getData();
                        for ( TableCell[] line : tableData ) {
                            canvas.tr();
                            for ( TableCell cell : line ) {
                                // Each cell is written by the helper, which leaves the td closed
                                // whether or not formatting is on.
                                canvas = createTableCellCanvas( canvas, cell, htmlConverterParams.getUseFormatting() );
                            }
                            canvas._tr();
                        }
                    }

                    canvas._table();

                    break;
                case Image:
                    ImageElement imageElement = (ImageElement)element;
                    String base64Image = imageElement.getBase64Image();
                    String description = imageElement.getDescription();
                    String extension =  imageElement.getExtension();
                    int imageIndex = imageElement.getImageIndex();


                    // Each image is preceded by a caption paragraph with its index. Its
                    // description follows only when that is non-null and non-empty.
                    canvas.p().content( ( "Изображение " + imageIndex ) );
                    if ( description != null && description.length() > 0 ){
                        canvas.p().content( description );
                    }
                    // The picture is inlined as a data URI. For example, extension png gives a src
                    // of "data:image/png;base64," followed by the encoded text.
                    canvas.img( HtmlAttributesFactory.src( "data:image/" + extension + ";base64," + base64Image ) );
                    break;
                case Diagnostic:
                    DiagnosticResultElement diagnosticResultElement = (DiagnosticResultElement)element;
                    boolean result = diagnosticResultElement.getDiagnosticResult().getResult();
                    String notification = diagnosticResultElement.getDiagnosticResult().getNotification();
                    String title  = diagnosticResultElement.getDiagnosticResult().getTitle();

                    String resultText;
                    if ( result ) {
                        resultText = "[ OK ]";
                    } else {
                        resultText = "[ X ]";
                    }
                    // For example, a failed check titled Disk with notification Full produces "[ X
                    // ]", Disk and Full joined by newline characters.
                    String text = resultText + "\n" + title + "\n" + notification;
                    canvas.p( HtmlAttributesFactory.class_( StyleClassFactory.removeClassPoint( StyleClassFactory.P_CLASS ) ) ).content( text );
                    break;
                case SVG:
                    SVGElement svgElement = (SVGElement)element;
                    String svgCode = svgElement.getSvgCode();
                    canvas.div().content( svgCode, false );
                    break;
                default:
                    break;
            }
        }

        // Closes the report div opened before the loop. It must come after every element so that
        // all output stays inside that div.
        canvas._div();
        if ( htmlConverterParams.getUseHTMLTag() ) {
            canvas._body();
            canvas._html();
        }

        return canvas.toHtml();
    }

    private static HtmlAttributes createTableCellAttributes( TableCell cell ) {
        // The background goes to the bgcolor attribute and the text color to an inline style, each
        // only when the value is not blank. For example, text color red adds style "color:red".
        boolean hasBackroundColor = !isColorEmptyOrBlank( cell.getColor() );
        boolean hasTextColor = !isColorEmptyOrBlank( cell.getTextColor() );
        HtmlAttributes htmlAttributes = HtmlAttributesFactory.class_( StyleClassFactory.removeClassPoint( StyleClassFactory.TD_CLASS ) );

        if ( hasBackroundColor ) {
            htmlAttributes = htmlAttributes.bgcolor( cell.getColor() );
        }
        if ( hasTextColor ) {
            htmlAttributes = htmlAttributes.style( "color:" + cell.getTextColor() );
        }
        return htmlAttributes;
    }
    
    private static HtmlCanvas createTableCellCanvas( HtmlCanvas canvas, TableCell cell, boolean useFormatting )
            throws IOException {
        // Cell text comes from toString, unlike the getValue used by the spreadsheet export.
        // Without formatting, the later content call is what ends this td.
        canvas.td( createTableCellAttributes( cell ) );
        if ( useFormatting ) {
            canvas = canvas.pre();
        }
        // content() закрывает последний открытый тег; при форматировании ячейку закрываем отдельно
        canvas = canvas.content( cell.toString() );
        if ( useFormatting ) {
            canvas._td();
        }
        return canvas;
    }

    private static HtmlCanvas createTableHeaderCanvas( HtmlCanvas canvas, Table table ) throws IOException {
        // Writes one th per header title into the row that toHTML opened, then closes that row.
        for ( String title : table.getHeader() ) {
            HtmlAttributes htmlAttributes = HtmlAttributesFactory
                    .class_( StyleClassFactory.removeClassPoint( StyleClassFactory.TH_CLASS ) );

            canvas.th( htmlAttributes ).content( title );
        }
        canvas._tr();
        return canvas;
    }

    private static HtmlCanvas createEmptyTableCanvas( HtmlCanvas canvas, Table table ) throws IOException {
        canvas.tr();
        // The placeholder spans all header columns and shows the table's empty text. For example,
        // a three-column header gives colspan "3".
        canvas.td( HtmlAttributesFactory
                .colspan( String.valueOf( table.getHeader().length ) )
                .class_( StyleClassFactory.removeClassPoint( StyleClassFactory.EMPTY_CELL_CLASS ) ) )
                .content( table.getEmptyTableText() );
        canvas._tr();
        return canvas;
    }
    
}
