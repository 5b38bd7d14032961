/*
 * Fluent builder over one SaveParams instance. Each setter writes straight into that instance and
 * returns the builder, and build returns the same instance, so setter calls made after build still
 * change the object already handed out.
 */
package tableconverter.saver;

import java.nio.charset.Charset;
import java.nio.file.Paths;

import branora.structure.ReportStructure;

public class SaveParamsBuilder {

    private SaveParams saveParams;

    public SaveParamsBuilder() {
        saveParams = new SaveParams();
    }

    public SaveParamsBuilder setSavePath(String savePath) {
        return setSaveFolder(savePath);
    }

    public SaveParamsBuilder setSaveFolder(String saveFolder) {
        saveParams.setSavePath(saveFolder);
        return this;
    }

    /**
     * The argument is appended to the working folder without a separator, so "/out" gives
     * "<working folder>/out" while "out" gives "<working folder>out".
     */
    public SaveParamsBuilder setLocalSaveFolder(String saveFolder) {
        saveParams.setSavePath(localFolder() + saveFolder);
        return this;
    }

    public SaveParamsBuilder setFileName(String fileName) {
        saveParams.setFileName(fileName);
        return this;
    }

    public SaveParamsBuilder setCharset(String charset) {
        // Charset.forName throws for unknown or unsupported names, so a bad name fails here rather
        // than at save time.
        return setCharset(Charset.forName(charset));
    }

    public SaveParamsBuilder setCharset(Charset charset) {
        saveParams.setCharset(charset);
        return this;
    }

    public SaveParamsBuilder setSavingStructure(ReportStructure savingStructure) {
        saveParams.setSavingStructure(savingStructure);
        return this;
    }

    public SaveParams build() {
        return saveParams;
    }

    public static String localFolder() {
        // Resolves the empty relative path against the current working directory and returns its
        // absolute form.
        return Paths.get("").toFile().getAbsolutePath();
    }
}
