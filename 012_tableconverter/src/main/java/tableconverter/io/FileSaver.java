package tableconverter.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import tableconverter.saver.SaveParams;

public class FileSaver {
    /**
     * Сохранить текстовый поток в файл.
     * @param savePath путь к папке, в котором будет сохранен файл
     * @param fileName имя файла
     * @param text текстовый поток
     * @param charset кодировка текста
     * @return признак успешного сохранения
     */
    public static boolean saveToFileWithConfirm( String savePath, String fileName, String text, Charset charset ) {
        File saveFile = new File( savePath, fileName );
        saveFile.getParentFile().mkdirs();

        BufferedWriter out = null;
        boolean success = true;

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter( new FileOutputStream( saveFile ), charset.name() );
            out = new BufferedWriter( outputStreamWriter );
                                          
            out.write( text );
        } catch ( Exception e ) {
            success = false;
        } finally {
            try {
                if ( out != null ) {
                    out.close();
                }
            } catch ( IOException e ) {
                e.printStackTrace(System.err);
                success = false;
            }
        }
        return success;
    }

    /**
     * Сохранить текстовый поток в файл.
     * @param saveParams параметры сохранения файла: путь к папке, имя файла и кодировка текста
     * @param text текстовый поток
     * @return признак успешного сохранения
     */
    public static boolean saveToFileWithConfirm( SaveParams saveParams, String text ) {
        return saveToFileWithConfirm( saveParams.getSavePath(), saveParams.getFileName(), text, saveParams.getCharset() );
    }
}
