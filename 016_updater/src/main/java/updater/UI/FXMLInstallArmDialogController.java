package updater.UI;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import update.update_controller.AvailableVersionChecker;
import update.update_controller.IO.PathCollection;
import update.update_controller.SettingsController;

import updater.UpdateController;
import updater.VersionFile;

public class FXMLInstallArmDialogController implements Initializable
{
    public Button                               buttonSelectFolder;
    public Label                                labelInstallingVersion;
    public Button                               buttonSelectAnotherVersion;
    public TextField                            textFieldInstallPath;
    public Button                               buttonInstall;
    public Label                                labelInstallVersion;
    public Label                                labelSelectFolder;



    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        String arm_folder = SettingsController.getInstance().get_arm_folder();
        textFieldInstallPath.setText(arm_folder);

        //Настраиваем кнопку проводника
        buttonSelectFolder.setOnAction((event)->
        {
            openFolderChooser();
        });

        //Настраиваем кнопку выбора найденой версии
        buttonSelectAnotherVersion.setOnAction((event)->
        {
            selectInstallVersion();
        });

        String last_version = AvailableVersionChecker.get_last_version();
        labelInstallingVersion.setText(last_version);

        updateRegime();
    }

    //Метод, проверяющий содержит ли указанная папка файл АРМа. Ищет файл с именем branora.jar
    //Если такой файл есть, то его путь записывается в настройки и требуется обновление данной версии, а не установка новой
    private void updateRegime(){
        boolean armFound = false;
        File file = new File(textFieldInstallPath.getText());
        if(!file.isDirectory()){
            // A path that is not an existing directory leaves the button text and action as they
            // were.
            return;
        }

        for (File oneFile : file.listFiles()){
            // The name must match exactly, so a differently named or differently cased jar leaves
            // the window in install mode.
            if(oneFile.getName().equals("branora.jar")){
                armFound = true;
                // This stored path is the file updateArm later checks and updates.
                SettingsController.getInstance().set_arm_path(oneFile.getPath());
            }
        }

        if (armFound){
            // Mode setup runs later on the FX thread, after initialize returns or the chooser
            // closes. A folder containing the jar selects update mode, anything else install mode.
            Platform.runLater(this::setUpdateRegime);
        }
        else{
            Platform.runLater(this::setInstallRegime);
        }

    }

    //Метод, который вызывает проводник, и выбранный путь записывает в поле установки
    public void openFolderChooser()
    {
        DirectoryChooser chooser = new DirectoryChooser();

        File arm_folder = new File(textFieldInstallPath.getText());
        if(arm_folder.exists())
        {
            if(arm_folder.isDirectory())
            {
                chooser.setInitialDirectory(arm_folder);
            }
            else
            {
                File parent = arm_folder.getParentFile();
                if(parent != null && parent.exists() && parent.isDirectory())
                {
                    chooser.setInitialDirectory(parent);
                }
            }
        }

        //Показываем проводник
        File selectedFolder = chooser.showDialog(null);
        if(selectedFolder != null)
        {
            SettingsController.getInstance().set_arm_folder(selectedFolder.getPath());
            // The jar path is stored even if no such file exists yet; updateRegime below decides
            // the mode from the folder contents.
            SettingsController.getInstance().set_arm_path(selectedFolder.getPath()+File.separator+"branora.jar");

            textFieldInstallPath.setText(selectedFolder.getPath());
        }

        // This runs even when the chooser is cancelled, re-checking whatever path the field
        // already holds.
        updateRegime();
    }

    //Метод для установки АРМа, не зависимо от его версии
    private void installArm(){
        String installingVersion = labelInstallingVersion.getText();
        String installPath = textFieldInstallPath.getText();
        File install_folder = new File(installPath);

        //Если папка выбрана, но она не является папкой
        if(install_folder.exists()&&!(install_folder.isDirectory())) {
            Notifications.showFailDialog("Необходимо выбрать папку для установки");
            return;
        }

        // The target file is always branora.jar directly inside the chosen folder.
        PathCollection pathCollection = PathCollection.generateCollection(installingVersion, new File(install_folder, "branora.jar"), install_folder);

        //Запоминаем последние установленные пути АРМа и его файла
        SettingsController.getInstance().set_arm_folder(pathCollection.arm_folder_path.getPath());
        SettingsController.getInstance().set_arm_path(pathCollection.arm_file_path.getPath());

        Alert alert = new Alert(Alert.AlertType.INFORMATION, "Установка, ожидайте");
        alert.setHeaderText("");
        alert.show();

        //запускаем непосредственно установку
        boolean done = UpdateController.start_install(pathCollection);
        // The wait alert closes only after start_install returns.
        alert.close();

        if(done) {
            Notifications.showSuccessDialog("Готово");
        }
    }

    //Установка обновления. Обновляемый файл берётся из настроек (пример *arm_folder*/branora.jar), загрузка идёт в папку download внутри папки АРМа
    private void updateArm(){
        String installingVersion = labelInstallingVersion.getText();
        String installPath = SettingsController.getInstance().get_arm_path();
        File updating_jar_file = new File(installPath);
        // The child "/download" resolves under the stored folder, e.g. folder "arm" gives
        // "arm/download".
        File download_folder = new File(SettingsController.getInstance().get_arm_folder(), "/download");

        //если обновляемый файл не существует
        if(!updating_jar_file.exists()) {
            Notifications.showFailDialog("Обновляемый файл АРМ не существует");
            return;
        }

        //если обновляемый файл не является файлом
        if(!(updating_jar_file.isFile())) {
            Notifications.showFailDialog("Обновляемый файл АРМ не найден");
            return;
        }

        //если обновляемый файл не является джарником
        if(!updating_jar_file.getName().endsWith(".jar")) {
            Notifications.showFailDialog("Обновляемый файл не является АРМом");
            return;
        }

        PathCollection pathCollection = PathCollection.generateCollection(installingVersion, download_folder);

        Alert alert = new Alert(Alert.AlertType.INFORMATION, "Обновление, ожидайте");
        alert.setHeaderText("");
        alert.show();

        //запускаем обновление
        boolean done = UpdateController.start_update(pathCollection);
        // The wait alert closes only after start_update returns.
        alert.close();

        if(done) {
            Notifications.showSuccessDialog("Готово");
        }
    }

    //Метод вызываемый по нажатию кнопки выбора версии обновления
    public void selectInstallVersion(){
        VersionFile[] version_with_dates = AvailableVersionChecker.get_all_available_version_with_dates();
        List<VersionFile> versionFiles = Arrays.asList(version_with_dates);

        //Сортируем версии, чтобы новые версии числились наверху
        versionFiles = versionFiles.stream()
                .sorted(Comparator.comparing(VersionFile::get_version).reversed())
                .collect(Collectors.toList());
        // With no available versions this is null and the dialog opens with nothing preselected.
        VersionFile defaultVersion = versionFiles.stream().findFirst().orElse(null);  // Выбор первого элемента, если он существует

        ChoiceDialog<VersionFile> dialog = new ChoiceDialog<>(defaultVersion, versionFiles);
        dialog.setTitle("Выбор версии АРМа");
        dialog.setHeaderText(null);  // Убираем заголовок
        dialog.setContentText("Выберите устанавливаемую версию АРМа");

        // Показываем диалог со всеми доступными версиями
        Optional<VersionFile> result = dialog.showAndWait();

        //Если была выбрана версия, то заносим её в лейбл, чтобы она была принята в расчёт при установке
        result.ifPresent(versionFile -> {
            // Only the version text is kept; installArm and updateArm read it back from this
            // label.
            labelInstallingVersion.setText(versionFile.get_version().get_version_text());
        });
    }

    //Проверяет, что файл АРМа существует и является jar-файлом; окрашивает поле пути в зелёный или красный
    private boolean checkArmFileExist(File armFile){

        // A null file, a missing path, a directory or a non-.jar name all make the field red.
        boolean notNull = armFile != null;

        if(notNull){
            boolean exist = armFile.exists();
            boolean isFile = armFile.isFile();
            boolean isJarFile = armFile.getName().endsWith(".jar");

            if(exist && isFile && isJarFile){
                textFieldInstallPath.setStyle("-fx-text-fill : green");
                return true;
            }
        }

        textFieldInstallPath.setStyle("-fx-text-fill : red");
        return false;
    }

    //Настраиваем режим работы окна. Обновление
    private void setUpdateRegime(){
        buttonInstall.setText("Обновить");
        // setOnAction replaces the previous handler, so switching modes never leaves two actions
        // on the button.
        buttonInstall.setOnAction((event) -> {
            updateArm();
        });

        String arm_path = SettingsController.getInstance().get_arm_path();
        // The field shows the folder, not the jar path, matching what the user picks in the
        // chooser.
        textFieldInstallPath.setText(SettingsController.getInstance().get_arm_folder());
        File armFile = new File(arm_path);

        //Если файла нет, то поле окрашивается в красный
        checkArmFileExist(armFile);
    }

    //Настраиваем режим работы окна. Установка
    private void setInstallRegime(){
        buttonInstall.setText("Установить");
        buttonInstall.setOnAction((event) -> {
            installArm();
        });

        String arm_folder = SettingsController.getInstance().get_arm_folder();
        textFieldInstallPath.setText(arm_folder);
    }

    public static void showInstallArmDialog()
    {
        FXMLLoader loader = new FXMLLoader();
        // The FXML is resolved relative to this class's package.
        loader.setLocation(FXMLInstallArmDialogController.class.getResource("FXMLInstallArmDialog.fxml"));

        try
        {
            AnchorPane page = loader.load();
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            Scene scene = new Scene(page);
            stage.setScene(scene);
            stage.show();
        }
        catch (IOException ex)
        {
            // On a load failure the trace is printed and no window opens.
            ex.printStackTrace();
        }
    }
}
