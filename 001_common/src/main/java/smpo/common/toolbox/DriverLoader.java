package smpo.common.toolbox;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads driver classes (RC*, TR* and their inner classes) from a folder of class files. Classes
 * found in the folder come from it; all others (the server's) from the loader that loaded this
 * class.
 */
public class DriverLoader extends URLClassLoader {

    public DriverLoader(String dir) {
        super(new URL[]{toUrl(dir)}, DriverLoader.class.getClassLoader());
    }

    private static URL toUrl(String dir) {
        try {
            return new File(dir).getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(dir, ex);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
                c = findClass(name);
            }
            if (c == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
