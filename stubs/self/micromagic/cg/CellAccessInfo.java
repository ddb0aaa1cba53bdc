// Stand-in for Eterna (self.micromagic), which no registry serves: where a BeanMap key leads (the property's descriptor).
package self.micromagic.cg;

public class CellAccessInfo {

    public final CellDescriptor cellDescriptor;

    public CellAccessInfo(CellDescriptor cellDescriptor) {
        this.cellDescriptor = cellDescriptor;
    }

}
