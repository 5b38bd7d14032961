/*
 * Carries out an update in two stages: it requests a version archive over the shared socket and
 * saves it to the download folder, then unzips it into the ARM folder. Each failure shows a dialog
 * and returns false, so the caller gets a single boolean. Both public entry points run the same
 * download-then-unzip sequence using the PathCollection's version.
 */
package updater;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import update.update_controller.IO.FileSaver;
import update.update_controller.IO.PathCollection;
import update.update_controller.IO.ZipperController;
import update.update_controller.Result;
import update.update_controller.SocketController;

import updater.UI.Notifications;

public class UpdateController {

    /**
     * Returns true only when the archive bytes reached FileSaver; each earlier failure reports its
     * own message.
     */
    private static boolean download_zip_file(PathCollection pathCollection, String downloading_version)  {

        JsonObject jsonObject = RequestGenerator.download_version_json(downloading_version);


        try
        {
            // The download folder is created, with missing parents, before any network traffic, so
            // a bad target path fails without sending a request.
            if(!Files.exists(pathCollection.download_folder.toPath()))
            {
                    try {
                        Files.createDirectories(pathCollection.download_folder.toPath());
                    } catch (Exception e)
                    {
                        Notifications.showFailDialog("Не удалось создать папку загрузки в выбранной папке");
                        return false;
                    }
            }

            boolean send_data = SocketController.getInstance().send_data(jsonObject.toString());

            if(!send_data)
            {
                Notifications.showFailDialog("Не удалось отправить запрос");
                return false;
            }

            // Sending and reading happen in sequence on the same singleton socket; the reply is
            // expected to be a JSON answer carrying the file.
            String data = SocketController.getInstance().read_data();

            JsonObject answer_json = AnswerParser.convert_to_JSON(data);

            if(!AnswerParser.is_answer_file(answer_json))
            {
                Notifications.showFailDialog("Не получен ответ с файлом");
                return false;
            }

            byte[] file_data = AnswerParser.get_file_from_answer(answer_json);

            // A null result from the parser counts as an empty file, not as an I/O error.
            if(file_data == null)
            {
                Notifications.showFailDialog("Получен пустой файл");
                return false;
            }

            // The file is saved under the download file's own name inside the download folder,
            // which is where unzip_download_version later reads it from.
            FileSaver.save_file(pathCollection.download_file.getName(), pathCollection.download_folder, file_data);
            return true;

        } catch (IOException e)
        {
            e.printStackTrace();
            Notifications.showFailDialog("Ошибка ввода вывода");
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            // A NullPointerException, for example from a null JSON reply, is reported to the user
            // the same way as an I/O error.
            Notifications.showFailDialog("Ошибка ввода вывода");
        }
        return false;
    }

    private static boolean unzip_download_version(PathCollection pathCollection)
    {
       File arm_folder = pathCollection.arm_folder_path;

       File zip_file = pathCollection.download_file;

       // The archive is extracted straight into the ARM folder; the Result text is shown to the
       // user only on failure.
       Result result = ZipperController.unzip(zip_file, arm_folder);

       if(!result.result)
       {
           Notifications.showFailDialog(result.result_text);
       }
       return result.result;
    }

    public static boolean start_install(PathCollection pathCollection)
    {
        // Unzipping happens only after the download succeeded, so a failed download never touches
        // the ARM folder.
        if (download_zip_file(pathCollection, pathCollection.version))
        {
            return unzip_download_version(pathCollection);
        }
        return false;
    }


    public static boolean start_update(PathCollection pathCollection)
    {
        if (download_zip_file(pathCollection, pathCollection.version))
        {
            return unzip_download_version(pathCollection);
        }
        return false;
    }
}
