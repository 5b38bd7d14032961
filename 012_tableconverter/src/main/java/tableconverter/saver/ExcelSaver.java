/*
 * Writes a report structure to an Excel workbook file as plain text cells. Converter flattens the
 * structure into rows of strings, and each string becomes one cell on a single sheet. The workbook
 * is then written to the folder and file name taken from SaveParams. The result is true on success
 * and false when writing fails with an IOException.
 */
package tableconverter.saver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import tableconverter.Converter;

/**
 * Сохранение структуры отчета в Excel
 * (без учета формул)
 */
public class ExcelSaver {

    public static Boolean saveToExcel(SaveParams saveParams) {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Отчет");
        ArrayList<List<String>> excelTable = Converter.convertToExcelTable(saveParams.getSavingStructure());
        // Row and column indexes map one to one onto the flattened table, so rows of different
        // lengths give a ragged sheet where missing cells are not created.
        for (int lineIndex = 0; lineIndex < excelTable.size(); lineIndex++) {
            HSSFRow row = sheet.createRow(lineIndex);
            List<String> line = excelTable.get(lineIndex);
            for (int columnInRowIndex = 0; columnInRowIndex < line.size(); columnInRowIndex++) {
                HSSFCell cell = row.createCell(columnInRowIndex);
                cell.setCellValue(line.get(columnInRowIndex));
            }
        }
        try {
            File file = new File(saveParams.getSavePath(), saveParams.getFileName());
            // Missing parent folders are created before the stream opens the file; if creation
            // fails, the stream below raises the IOException.
            file.getParentFile().mkdirs();
            // try-with-resources closes the stream even when writing throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        } catch (IOException e) {
            // The exception is only printed, so callers see just false.
            e.printStackTrace(System.err);
            return false;
        }
        return true;
    }
}
