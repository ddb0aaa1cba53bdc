// Stand-in for Eterna (self.micromagic), which no registry serves: a config file or folder on disk.
package self.micromagic.eterna.digester2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class FileResource implements ConfigResource {

    private final File file;
    private final boolean dir;
    private final ClassLoader loader;

    FileResource(String path, ClassLoader loader) {
        String p = path.startsWith("file:") ? path.substring(5) : path;
        this.dir = p.endsWith("/") || p.endsWith(File.separator) || new File(p).isDirectory();
        this.file = new File(p).getAbsoluteFile();
        this.loader = loader;
    }

    /** Drops "." and resolves ".." in a slash separated path. */
    static String normalize(String path) {
        if (path.indexOf("./") == -1) {
            return path;
        }
        List<String> parts = new ArrayList<String>();
        for (String s : path.split("/", -1)) {
            if (".".equals(s)) {
                continue;
            }
            if ("..".equals(s) && !parts.isEmpty()) {
                parts.remove(parts.size() - 1);
                continue;
            }
            parts.add(s);
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                buf.append('/');
            }
            buf.append(parts.get(i));
        }
        if (path.endsWith("/") && buf.length() > 0 && buf.charAt(buf.length() - 1) != '/') {
            buf.append('/');
        }
        return buf.toString();
    }

    @Override
    public String getConfig() {
        String p = this.file.getPath();
        return this.dir && !p.endsWith(File.separator) ? p + File.separator : p;
    }

    @Override
    public String getName() {
        return this.file.getName();
    }

    @Override
    public int getType() {
        return this.dir ? TYPE_DIR : TYPE_FILE;
    }

    @Override
    public String getURI() {
        return this.file.exists() ? this.file.toURI().toString() : null;
    }

    @Override
    public InputStream getAsStream() throws IOException {
        return this.file.isFile() ? new FileInputStream(this.file) : null;
    }

    @Override
    public long getLastModified() {
        return this.file.lastModified();
    }

    @Override
    public ConfigResource getResource(String path) {
        if (ContainerManager.isAbsolute(path)) {
            return ContainerManager.createResource(path, this.loader);
        }
        File base = this.dir ? this.file : this.file.getParentFile();
        String rel = normalize(path.replace('\\', '/'));
        String full = new File(base, rel).getPath();
        if (rel.endsWith("/") && !full.endsWith(File.separator)) {
            full += File.separator;
        }
        return new FileResource(full, this.loader);
    }

    @Override
    public ConfigResource[] listResources(boolean recursive) {
        if (!this.dir) {
            return null;
        }
        List<ConfigResource> result = new ArrayList<ConfigResource>();
        list(this.file, recursive, result);
        return result.toArray(new ConfigResource[result.size()]);
    }

    private void list(File d, boolean recursive, List<ConfigResource> result) {
        File[] files = d.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            String p = f.getPath() + (f.isDirectory() ? File.separator : "");
            result.add(new FileResource(p, this.loader));
            if (recursive && f.isDirectory()) {
                list(f, true, result);
            }
        }
    }

    @Override
    public String toString() {
        return this.getConfig();
    }
}
