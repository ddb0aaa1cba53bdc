// Stand-in for Eterna (self.micromagic), which no registry serves: an in-memory byte store with an output stream to fill it and input streams to read it back.
package self.micromagic.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MemoryStream {

    private final Buffer buf = new Buffer();

    public OutputStream getOutputStream() {
        return this.buf;
    }

    /** A new stream over everything written so far. */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(this.buf.bytes(), 0, this.buf.size());
    }

    /** Nothing to release; the bytes stay readable. */
    public void close() throws IOException {
    }

    private static class Buffer extends ByteArrayOutputStream {
        byte[] bytes() {
            return this.buf;
        }
    }

}
