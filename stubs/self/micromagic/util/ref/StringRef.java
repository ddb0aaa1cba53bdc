// Stand-in for Eterna (self.micromagic), which no registry serves: a mutable string holder for out-parameters.
package self.micromagic.util.ref;

public class StringRef {

    private String value;

    public StringRef() {
    }

    public StringRef(String value) {
        this.value = value;
    }

    public String getString() {
        return this.value;
    }

    public void setString(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

}
