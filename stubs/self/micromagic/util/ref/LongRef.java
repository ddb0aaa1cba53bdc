// Stand-in for Eterna (self.micromagic), which no registry serves: a mutable long holder for out-parameters.
package self.micromagic.util.ref;

public class LongRef {

    public long value;

    public LongRef() {
    }

    public LongRef(long value) {
        this.value = value;
    }

    public long getValue() {
        return this.value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public String toString() {
        return String.valueOf(this.value);
    }

}
