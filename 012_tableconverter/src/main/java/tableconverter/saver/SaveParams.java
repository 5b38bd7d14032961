/*
 * Mutable holder for everything needed to save a report: the structure, target folder, file name
 * and charset. The defaults are a report structure with an empty name, the process working folder,
 * the name "report" with no extension, and UTF-8, so a fresh instance is usable as is.
 */
package tableconverter.saver;

import java.io.File;
import java.nio.charset.Charset;

import branora.structure.ReportStructure;

/**
 * Структура параметров сохранения отчета
 */
public class SaveParams {

    // исходные данные для формирования документа
    private ReportStructure savingStructure = new ReportStructure("");
    // каталог для сохранения файла
    private String savePath = SaveParamsBuilder.localFolder();
    // имя файла
    private String fileName = "report";
    // кодировка файла
    private Charset charset = Charset.forName("UTF-8");

    public ReportStructure getSavingStructure() {
        return savingStructure;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getFileName() {
        return fileName;
    }

    public Charset getCharset() {
        return charset;
    }

    /**
     * Joins folder and name with the platform separator and adds no extension; for example, folder
     * "/tmp" and name "report" give "/tmp/report" on Unix.
     */
    public String getSaveFileFullPath() {
        return savePath + File.separator + fileName;
    }

    public void setSavingStructure(ReportStructure savingStructure) {
        this.savingStructure = savingStructure;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }
}
