/*
 * Runs the report example into a temporary folder, reads back both files and checks their cells.
 * It also checks that a write which fails only at close is reported as not saved.
 */
package tableconverter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tableconverter.io.FileSaver;

class SaversTest {

    @Test
    void reportIsSavedAsHtmlAndXlsWithItsCells(@TempDir Path folder) throws Exception {
        ReportExample.main(new String[]{folder.toString()});

        String html = Files.readString(folder.resolve("report.html"), StandardCharsets.UTF_8);
        assertTrue(html.contains("<td class=\"tdReport\">Склад</td>"), html);
        assertTrue(html.contains("Тверь, ул. Лесная"), html);
        // Object 101 must come before 103, even though the objects were passed in reverse order.
        assertTrue(html.indexOf(">101<") < html.indexOf(">103<"), "sorted by number");

        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(folder.resolve("report.xls").toFile()))) {
            HSSFSheet sheet = workbook.getSheet("Отчет");
            StringBuilder cells = new StringBuilder();
            // Every cell of every row is read as a string and followed by a bar, so the cells of
            // one row form one searchable run; a numeric cell would make getStringCellValue throw.
            sheet.forEach(row -> row.forEach(cell -> cells.append(cell.getStringCellValue()).append('|')));
            assertTrue(cells.toString().contains("3|103|Склад|Тверь, ул. Лесная|Тревога,Взят|"), cells.toString());
            assertTrue(cells.toString().contains("Дежурный офицер: Иванов И.И.|"), cells.toString());
        }
    }

    @Test
    void fullDiskIsNotReportedAsSaved() {
        // /dev/full accepts the open and fails the flush at close
        assertFalse(FileSaver.saveToFileWithConfirm("/dev", "full", "отчет", StandardCharsets.UTF_8));
    }
}
