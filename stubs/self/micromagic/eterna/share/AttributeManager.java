// Stand-in for Eterna (self.micromagic), which no registry serves: an ordered map of named attributes.
package self.micromagic.eterna.share;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AttributeManager {

    private final Map<String, Object> attrs = new LinkedHashMap<String, Object>();

    public synchronized Object getAttribute(String name) {
        return this.attrs.get(name);
    }

    /** Sets the attribute and returns the old value; a null value removes it. */
    public synchronized Object setAttribute(String name, Object value) {
        if (value == null) {
            return this.attrs.remove(name);
        }
        return this.attrs.put(name, value);
    }

    public synchronized Object removeAttribute(String name) {
        return this.attrs.remove(name);
    }

    public synchronized String[] getAttributeNames() {
        return this.attrs.keySet().toArray(new String[this.attrs.size()]);
    }

    public synchronized Set<Map.Entry<String, Object>> attributeEntrySet() {
        return Collections.unmodifiableSet(new LinkedHashMap<String, Object>(this.attrs).entrySet());
    }

    public synchronized int size() {
        return this.attrs.size();
    }

    public synchronized boolean hasAttribute(String name) {
        return this.attrs.containsKey(name);
    }

    /**
     * Converts the string attributes whose type the factory declares: a factory attribute
     * "{objType}.attrType.{attrName}" names a type of TypeManager (e.g. "int", "boolean", "Date").
     */
    public synchronized void convertType(EternaFactory factory, String objType) {
        if (factory == null) {
            return;
        }
        for (Map.Entry<String, Object> e : this.attrs.entrySet()) {
            if (!(e.getValue() instanceof String)) {
                continue;
            }
            Object typeName = factory.getAttribute(objType + ".attrType." + e.getKey());
            if (typeName != null) {
                int type = TypeManager.getTypeId(typeName.toString());
                e.setValue(TypeManager.convert((String) e.getValue(), type));
            }
        }
    }
}
