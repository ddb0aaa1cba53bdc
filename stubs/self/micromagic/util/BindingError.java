// Stand-in for Eterna (self.micromagic), which no registry serves: one member that PropertiesManager.autoBind could not fill.
package self.micromagic.util;

import java.lang.reflect.Member;

public class BindingError {

    private final Member member;
    private final String configName;
    private final Throwable error;

    public BindingError(Member member, String configName, Throwable error) {
        this.member = member;
        this.configName = configName;
        this.error = error;
    }

    public String toString() {
        return "member [" + this.member.getName() + "] config [" + this.configName + "]: " + this.error;
    }

}
