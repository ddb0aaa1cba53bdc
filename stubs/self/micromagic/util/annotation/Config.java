// Stand-in for Eterna (self.micromagic), which no registry serves: marks a static field or a static one-String-argument method to be filled from a setting (see PropertiesManager.autoBind).
package self.micromagic.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Config {

    /** Name of the setting. */
    String name();

    /** Free text describing the setting. */
    String description() default "";

    /** Value used when the setting is absent; empty means "leave the member as it is". */
    String defaultValue() default "";
}
