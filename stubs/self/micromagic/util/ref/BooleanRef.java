// Stand-in for Eterna (self.micromagic), which no registry serves: a mutable boolean holder for out-parameters.
package self.micromagic.util.ref;

public class BooleanRef {

    public boolean value;

    public BooleanRef() {
    }

    public BooleanRef(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public String toString() {
        return String.valueOf(this.value);
    }

}
