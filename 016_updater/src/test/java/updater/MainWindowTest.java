/*
 * Loads the main window and the install dialog into real JavaFX stages and drives them from the
 * test thread. Every read or change of a control goes through onFx, which runs it on the FX thread
 * and waits for its result. Open alerts are found by scanning all windows for a DialogPane root.
 * The first test checks the status labels, then a reconnect to a closed port, its error alert and
 * the rollback of the port. The second test checks that a failed install shows an error and leaves
 * no dialog open.
 */
package updater;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import update.update_controller.SettingsController;
import updater.UI.Controller;
import updater.UI.FXMLInstallArmDialogController;

/**
 * The main window from sample.fxml, on the display that DISPLAY names (Xvfb in CI).
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class MainWindowTest {

    @BeforeAll
    static void startFx() {
        // Starts the FX toolkit once for the class; implicit exit is turned off so closing a
        // test's stage does not shut the toolkit down before the next test.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    /**
     * Queues the call on the FX thread and waits up to 20 seconds; anything it throws completes
     * the future exceptionally, so get rethrows it wrapped in an ExecutionException instead of
     * timing out.
     */
    static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, SECONDS);
    }

    static DialogPane openDialog() throws Exception {
        return openDialog("");
    }

    /** The first dialog shown whose text starts with the given one. */
    static DialogPane openDialog(String text) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds, since the alert opens only after the
        // handler queued with runLater has run.
        for (int i = 0; i < 100; i++) {
            DialogPane pane = onFx(() -> dialogs().stream()
                    .filter(d -> d.getContentText().startsWith(text))
                    .findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    /**
     * Reads the window list and scenes, which are FX state, so callers run it through onFx.
     */
    static List<DialogPane> dialogs() {
        return Window.getWindows().stream()
                .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .toList();
    }

    @Test
    void showsStatusAndReportsFailedReconnect(@TempDir Path arm) throws Exception {
        File armJar = new File(arm.toFile(), "branora.jar");
        Files.write(armJar.toPath(), TestUpdateServer.jar("1.2.0"));
        TestUpdateServer.connect(armJar);
        int port = TestUpdateServer.port();

        Stage[] stage = new Stage[1];
        Controller controller = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("UI/sample.fxml"));
            Parent root = loader.load();
            stage[0] = new Stage();
            stage[0].setScene(new Scene(root));
            stage[0].show();
            return loader.getController();
        });
        assertEquals("Активен", onFx(() -> controller.labelServerStatus.getText()));
        assertEquals("1.10.0", onFx(() -> controller.labelLastAvailableVersion.getText()));
        assertEquals("1.2.0", onFx(() -> controller.labelCurrentVersion.getText()));

        // Learns a port number and closes its socket, so nothing listens there and the reconnect
        // must fail.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Queued without waiting, because firing the button opens a modal alert whose showAndWait
        // would keep onFx from returning until the alert closed.
        Platform.runLater(() -> {
            controller.portField.setText(String.valueOf(closedPort));
            controller.buttonReconnect.fire();
        });
        DialogPane dialog = openDialog();
        // The message names the address together with the port that was tried.
        assertTrue(onFx(dialog::getContentText).contains("127.0.0.1:" + closedPort));
        // Pressing OK closes the alert so the reconnect handler can finish.
        onFx(() -> {
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });

        // The old values come back, in the window and in the settings.
        assertEquals(String.valueOf(port), onFx(() -> controller.portField.getText()));
        // The status still shows the failed attempt even though the old port is back in the field.
        assertEquals("Не доступен", onFx(() -> controller.labelServerStatus.getText()));
        assertEquals(port, SettingsController.getInstance().get_connection_port());
        onFx(() -> {
            stage[0].close();
            return null;
        });
    }

    @Test
    void failedInstallIsNotReportedDone(@TempDir Path arm) throws Exception {
        TestUpdateServer.connect(new File(arm.toFile(), "branora.jar"));
        Stage[] stage = new Stage[1];
        FXMLInstallArmDialogController dialog = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(FXMLInstallArmDialogController.class.getResource("FXMLInstallArmDialog.fxml"));
            stage[0] = new Stage();
            stage[0].setScene(new Scene(loader.load()));
            stage[0].show();
            return loader.getController();
        });
        // A version the server does not have.
        onFx(() -> {
            // 9.9.9 is not among the versions in the test server's dist folder.
            dialog.labelInstallingVersion.setText("9.9.9");
            return null;
        });
        // Fired without waiting; the failure alert is then polled for by its leading text.
        Platform.runLater(dialog.buttonInstall::fire);
        DialogPane failure = openDialog("Ошибка");
        onFx(() -> {
            ((Button) failure.lookupButton(ButtonType.OK)).fire();
            return null;
        });

        // The wait alert is closed and no "Готово" follows.
        assertEquals(List.of(), onFx(() -> dialogs().stream().map(DialogPane::getContentText).toList()));
        onFx(() -> {
            stage[0].close();
            return null;
        });
    }
}
