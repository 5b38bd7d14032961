/*
 * Starts the JavaFX update window from UI/sample.fxml and keeps the command-line arguments in a
 * static field, because JavaFX calls start without them; once the stage is shown they go to the
 * loaded Controller.
 */
package updater;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import updater.UI.Controller;

public class Main extends Application {

    private static String[] args = new String[0];

    @Override
    public void start(Stage primaryStage) throws Exception{

        FXMLLoader loader = new FXMLLoader(getClass().getResource("UI/sample.fxml"));
        Parent root = loader.load();

        Controller controller = loader.getController();

        primaryStage.setTitle("Обновление АРМ");
        primaryStage.setResizable(false);
        primaryStage.setScene(new Scene(root));
        primaryStage.show();

        controller.parse_params(args);
    }

    public static void main(String[] args) {
        // This must be stored before launch, because launch is what calls start, and start reads
        // the field.
        Main.args = args;
        launch(args);
    }
}
