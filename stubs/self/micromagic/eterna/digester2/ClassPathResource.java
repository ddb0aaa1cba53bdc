// Stand-in for Eterna (self.micromagic), which no registry serves: a "cp:/" resource read through a class loader.
package self.micromagic.eterna.digester2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class ClassPathResource implements ConfigResource {

    static final String PREFIX = "cp:/";

    /** Path inside the class path, without a leading slash ("" is the root); folders end with "/". */
    private final String path;
    private final ClassLoader loader;
    /** Where the entry was found when it came from a listing (null: ask the loader). */
    private final URL url;

    ClassPathResource(String path, ClassLoader loader) {
        this(path, loader, null);
    }

    private ClassPathResource(String path, ClassLoader loader, URL url) {
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        this.path = FileResource.normalize(p);
        this.loader = loader;
        this.url = url;
    }

    /** The path part of a "cp:" config. */
    static String pathOf(String config) {
        return config.substring(3);
    }

    private URL findURL() {
        if (this.url != null) {
            return this.url;
        }
        return this.loader.getResource(this.path);
    }

    @Override
    public String getConfig() {
        return PREFIX + this.path;
    }

    @Override
    public String getName() {
        String p = this.path.endsWith("/") ? this.path.substring(0, this.path.length() - 1) : this.path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    @Override
    public int getType() {
        return this.path.length() == 0 || this.path.endsWith("/") ? TYPE_DIR : TYPE_FILE;
    }

    @Override
    public String getURI() {
        URL u = this.findURL();
        return u == null ? null : u.toString();
    }

    @Override
    public InputStream getAsStream() throws IOException {
        if (this.getType() == TYPE_DIR) {
            return null;
        }
        URL u = this.findURL();
        if (u == null) {
            return null;
        }
        URLConnection conn = u.openConnection();
        conn.setUseCaches(false);
        return conn.getInputStream();
    }

    @Override
    public long getLastModified() {
        URL u = this.findURL();
        if (u == null) {
            return 0L;
        }
        try {
            if ("file".equals(u.getProtocol())) {
                return new File(u.toURI()).lastModified();
            }
            URLConnection conn = u.openConnection();
            conn.setUseCaches(false);
            long t = conn.getLastModified();
            if (conn instanceof JarURLConnection) {
                ((JarURLConnection) conn).getJarFile().close();
            }
            return t;
        } catch (Exception ex) {
            return 0L;
        }
    }

    @Override
    public ConfigResource getResource(String path) {
        if (ContainerManager.isAbsolute(path)) {
            return ContainerManager.createResource(path, this.loader);
        }
        String base = this.getType() == TYPE_DIR ? this.path : this.path.substring(0, this.path.lastIndexOf('/') + 1);
        return new ClassPathResource(base + path, this.loader);
    }

    @Override
    public ConfigResource[] listResources(boolean recursive) {
        if (this.getType() != TYPE_DIR) {
            return null;
        }
        // entry path -> url, the first class path root wins
        Map<String, URL> found = new LinkedHashMap<String, URL>();
        try {
            List<URL> roots = new ArrayList<URL>();
            Enumeration<URL> e = this.loader.getResources(this.path);
            while (e.hasMoreElements()) {
                roots.add(e.nextElement());
            }
            for (URL root : roots) {
                if ("file".equals(root.getProtocol())) {
                    listDir(new File(root.toURI()), this.path, recursive, found);
                } else if ("jar".equals(root.getProtocol())) {
                    listJar(jarFileOf(root), this.path, recursive, found);
                }
            }
            if (this.path.length() == 0) {
                // the root of jars isn't given by getResources(""): read the loaders' jar files
                for (File jar : jarFiles(this.loader)) {
                    listJar(jar, "", recursive, found);
                }
            }
        } catch (IOException ex) {
            throw new ParseException("Can't list [" + this.getConfig() + "].", ex);
        } catch (URISyntaxException ex) {
            throw new ParseException("Can't list [" + this.getConfig() + "].", ex);
        }
        List<ConfigResource> result = new ArrayList<ConfigResource>(found.size());
        for (Map.Entry<String, URL> entry : found.entrySet()) {
            result.add(new ClassPathResource(entry.getKey(), this.loader, entry.getValue()));
        }
        return result.toArray(new ConfigResource[result.size()]);
    }

    private static void listDir(File dir, String prefix, boolean recursive, Map<String, URL> found)
            throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = prefix + f.getName() + (f.isDirectory() ? "/" : "");
            if (!found.containsKey(name)) {
                found.put(name, f.toURI().toURL());
            }
            if (recursive && f.isDirectory()) {
                listDir(f, name, true, found);
            }
        }
    }

    private static File jarFileOf(URL jarUrl) throws IOException, URISyntaxException {
        String s = jarUrl.getPath();
        int index = s.indexOf("!/");
        return new File(new URL(s.substring(0, index)).toURI());
    }

    private static void listJar(File jar, String prefix, boolean recursive, Map<String, URL> found)
            throws IOException {
        if (!jar.isFile()) {
            return;
        }
        String base = "jar:" + jar.toURI().toString() + "!/";
        JarFile jf = new JarFile(jar);
        try {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (!name.startsWith(prefix) || name.length() == prefix.length()) {
                    continue;
                }
                String rest = name.substring(prefix.length());
                int slash = rest.indexOf('/');
                if (!recursive && slash != -1 && slash != rest.length() - 1) {
                    // deeper entry: keep only its first folder
                    name = prefix + rest.substring(0, slash + 1);
                }
                if (!found.containsKey(name)) {
                    found.put(name, new URL(base + name));
                }
            }
        } finally {
            jf.close();
        }
    }

    private static List<File> jarFiles(ClassLoader loader) {
        List<File> result = new ArrayList<File>();
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader) l).getURLs()) {
                    if ("file".equals(u.getProtocol()) && u.getPath().endsWith(".jar")) {
                        try {
                            result.add(new File(u.toURI()));
                        } catch (URISyntaxException ex) {
                            // skip a strange URL
                        }
                    }
                }
            }
        }
        if (result.isEmpty()) {
            for (String p : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (p.endsWith(".jar")) {
                    result.add(new File(p));
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return this.getConfig();
    }
}
