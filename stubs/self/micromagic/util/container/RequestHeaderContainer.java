// Stand-in for Eterna (self.micromagic), which no registry serves: the request's headers as a ValueContainer (read-only).
package self.micromagic.util.container;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class RequestHeaderContainer implements ValueContainer {

    private final HttpServletRequest request;
    private final String charset;

    /** charset is kept for callers; header values are returned as the container gives them. */
    public RequestHeaderContainer(HttpServletRequest request, String charset) {
        this.request = request;
        this.charset = charset;
    }

    public Object getValue(Object key) {
        return this.request.getHeader(String.valueOf(key));
    }

    public boolean containsKey(Object key) {
        return this.request.getHeader(String.valueOf(key)) != null;
    }

    public void setValue(Object key, Object value) {
        throw new UnsupportedOperationException("Request headers are read only.");
    }

    public void removeValue(Object key) {
        throw new UnsupportedOperationException("Request headers are read only.");
    }

    public Enumeration getKeys() {
        return this.request.getHeaderNames();
    }

    public Object[] getKeyValuePairs() {
        return null;
    }

}
