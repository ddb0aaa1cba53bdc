// Stand-in for Eterna (self.micromagic), which no registry serves: a mutable int holder for out-parameters.
package self.micromagic.util.ref;

public class IntegerRef {

    public int value;

    public IntegerRef() {
    }

    public IntegerRef(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String toString() {
        return String.valueOf(this.value);
    }

}
