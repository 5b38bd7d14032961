package update.update_controller.IO;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import update.update_controller.UpdateInfo;

public class DownloadedVersionParser {

    //region Приватные методы

    /**
     * Создает экземпляр UpdateInfo, используя данные из переданного String;
     *
     * @param info строка, содержащая данные обновления;
     * @return экземпляр UpdateInfo;
     */
    private static UpdateInfo parseUpdateInfo (String info) throws ParseException {
        // Fields are tab-separated: date, ip, version and an optional hash. For example,
        // "d\tip\t1.2" gives an empty hash. Fewer than three fields throws, with the field count
        // as the error offset.
        String [] split = info.split("\t");
        if (split.length < 3) {
            throw new ParseException(info, split.length);
        }

        String date = split[0];
        String ip = split[1];
        String version = split[2];
        String hash = "";

        if (split.length > 3)
            hash = split[3];

        return new UpdateInfo(ip, hash, version, date);
    }

    //endregion

    //region Публичные методы

    public static UpdateInfo[] parseAllUpdateInfo(File file) throws IOException {
        byte[] bytes = FileLoader.load_file(file);
        // Bytes are decoded with the platform default charset.
        String info = new String(bytes);
        return parseAllUpdateInfo(info);
    }

    /**
     * Парсит данные обновлений из строки, по одному обновлению на строку;
     *
     * @return массив UpdateInfo, содержащий данные обновлений;
     */
    private static UpdateInfo[] parseAllUpdateInfo (String info) {
        // The split is on "\n" only. With CRLF line endings, a trailing "\r" stays in the last
        // field of each line.
        String [] split = info.split("\n");
        List<UpdateInfo> updateInfoList = new ArrayList<>();

        for(String line: split) {
            try {
                UpdateInfo updateInfo = parseUpdateInfo(line);
                updateInfoList.add(updateInfo);
            } catch (ParseException e) {
                // Malformed and blank lines are skipped silently. A file with no valid line gives
                // an empty array.
                continue;
            }
        }
        return updateInfoList.toArray(new UpdateInfo[updateInfoList.size()]);
    }

    //endregion
}
