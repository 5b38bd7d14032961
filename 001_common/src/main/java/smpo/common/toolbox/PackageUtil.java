/*
 * Asks the class loader for every root that holds the package path. It reads folder listings for
 * "file" roots and jar entry names for "jar" roots, and passes over roots of other protocols. A
 * package found in several roots gets classes from each. Only then is every name loaded, without
 * running static initializers.
 */
package smpo.common.toolbox;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the classes of a package (not its sub-packages) from the class path, folders and jars.
 */
public class PackageUtil {

    public static List<Class> getClasses(String pkg) throws IOException, ClassNotFoundException {
        // The loader of this class is the fallback when the thread has no context loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = PackageUtil.class.getClassLoader();
        String path = pkg.replace('.', '/');
        List<String> names = new ArrayList<>();
        Enumeration<URL> urls = cl.getResources(path);
        while (urls.hasMoreElements()) {
            URL u = urls.nextElement();
            if ("file".equals(u.getProtocol())) {
                File[] files = new File(URLDecoder.decode(u.getFile(), StandardCharsets.UTF_8)).listFiles();
                if (files == null) continue;
                for (File f : files) {
                    if (f.isFile() && f.getName().endsWith(".class")) names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
                }
            } else if ("jar".equals(u.getProtocol())) {
                JarURLConnection con = (JarURLConnection) u.openConnection();
                // Without caching, closing the JarFile in the try block below cannot close a
                // shared cached copy.
                con.setUseCaches(false);
                try (JarFile jar = con.getJarFile()) {
                    Enumeration<JarEntry> en = jar.entries();
                    while (en.hasMoreElements()) {
                        String n = en.nextElement().getName();
                        // The indexOf check rejects deeper entries: with path a/b, "a/b/C.class"
                        // passes and "a/b/x/D.class" does not.
                        if (n.startsWith(path + "/") && n.endsWith(".class") && n.indexOf('/', path.length() + 1) < 0) {
                            names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        }
        List<Class> classes = new ArrayList<>();
        // The false argument keeps static initializers from running here; they run on first use.
        for (String n : names) classes.add(Class.forName(n, false, cl));
        return classes;
    }
}
