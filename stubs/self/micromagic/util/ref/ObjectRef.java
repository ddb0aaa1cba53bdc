// Stand-in for Eterna (self.micromagic), which no registry serves: a mutable object holder for out-parameters.
package self.micromagic.util.ref;

public class ObjectRef {

    private Object value;

    public ObjectRef() {
    }

    public ObjectRef(Object value) {
        this.value = value;
    }

    public Object getObject() {
        return this.value;
    }

    public void setObject(Object value) {
        this.value = value;
    }

    public String toString() {
        return String.valueOf(this.value);
    }

}
