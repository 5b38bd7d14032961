/*
 * Parses the download records that AnswerController appends to updateEvents.txt in the working
 * directory into UpdateInfo entries.
 */
package updater;

import java.io.File;
import java.io.IOException;

import update.update_controller.IO.DownloadedVersionParser;
import update.update_controller.UpdateInfo;

public class StatisticController {

    public static UpdateInfo[] getStatistic() throws IOException {
        File file = new File(EventLogger.UPDATE_EVENTS_FILE);
        return DownloadedVersionParser.parseAllUpdateInfo(file);
    }
}
