// Stand-in for Eterna (self.micromagic), which no registry serves: a config file or folder on the class path ("cp:/...") or disk.
package self.micromagic.eterna.digester2;

import java.io.IOException;
import java.io.InputStream;

public interface ConfigResource {

    /** getType() of a file. */
    int TYPE_FILE = 1;
    /** getType() of a folder. */
    int TYPE_DIR = 2;

    /** The config text that opens this resource again, e.g. "cp:/a/b.xml" or "/abs/dir/". */
    String getConfig();

    /** The last name of the path (a folder's without the trailing slash). */
    String getName();

    /** 1 for a file, 2 for a folder. */
    int getType();

    /** The URI of the resource ("jar:file:...!/..." inside a jar), or null when it doesn't exist. */
    String getURI();

    /** The content, or null when the resource doesn't exist. */
    InputStream getAsStream() throws IOException;

    /** Last modified time in ms, 0 when unknown. */
    long getLastModified();

    /**
     * A resource at a path: "cp:..." is on the class path, a path starting with "/" (or a drive letter,
     * or "file:") is on disk, else it's relative to this folder (or to this file's folder).
     */
    ConfigResource getResource(String path);

    /** The files and folders in this folder (all levels when recursive); null if this isn't a folder. */
    ConfigResource[] listResources(boolean recursive);
}
