// Stand-in for Eterna (self.micromagic), which no registry serves: writes one bean property (a CellDescriptor's write processer); may convert the value first.
package self.micromagic.cg.proxy;

import java.lang.reflect.Member;

import self.micromagic.cg.BeanMap;
import self.micromagic.cg.CellDescriptor;

public interface BeanPropertyWriter {

    /** The setter method or field written. */
    Member getMember();

    /**
     * Writes value into bean; returns the number of properties set (0 when nothing was set).
     * indexs are array indexes (may be null), prefix the BeanMap's key prefix, originObj the
     * source the value came from, oldValue the value read before (may be null).
     */
    int setBeanValue(CellDescriptor cd, int[] indexs, Object bean, Object value, String prefix,
            BeanMap beanMap, Object originObj, Object oldValue);
}
