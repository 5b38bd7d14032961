/*
 * Finds a dialog's FXML resource from its controller class, dropping the root package from the
 * class's package path and "Controller" from its simple name. For example,
 * updater.UI.FXMLInstallArmDialogController resolves to UI/FXMLInstallArmDialog.fxml relative to
 * Main.
 */
package updater.UI;

import java.net.URL;

import updater.Main;

public class FXMLDialogLoaderHelper {

    private static String getFXMLPath(Class FXMLclass)
    {
        String packageName = FXMLclass.getPackage().getName();
        packageName = packageName.replace(".", "/");
        packageName = packageName.replace(Main.class.getPackage().getName().replace(".", "/") + "/", "");

        String className = FXMLclass.getSimpleName();
        // This removes every occurrence of "Controller" in the name, not only a suffix.
        className = className.replace("Controller", "");
        className += ".fxml";

        return packageName + "/" + className;
    }

    public static URL getFXMLUrl(Class FXMLClass)
    {
        return Main.class.getResource(getFXMLPath(FXMLClass));
    }
}
