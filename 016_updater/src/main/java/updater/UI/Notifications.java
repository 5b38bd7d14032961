/*
 * Shows modal JavaFX alerts with an empty header, an error or information type, and the given
 * text; showAndWait blocks the calling code until the user closes the alert.
 */
package updater.UI;

import javafx.scene.control.Alert;

/**
 * Окна с сообщениями для пользователя; вызываются из потока JavaFX и ждут, пока их закроют;
 */
public class Notifications {

    public static void showFailDialog(String text)
    {
        show(Alert.AlertType.ERROR, text);
    }

    public static void showSuccessDialog(String text)
    {
        show(Alert.AlertType.INFORMATION, text);
    }

    public static void showConnectionFailDialog(String address, String port)
    {
        // Joins the address and port as address:port in the message.
        showFailDialog("Не удалось подключиться к серверу обновления " + address + ":" + port);
    }

    private static void show(Alert.AlertType type, String text)
    {
        Alert alert = new Alert(type, text);
        alert.setHeaderText("");
        alert.showAndWait();
    }
}
