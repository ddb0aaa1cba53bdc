// Stand-in for Eterna (self.micromagic), which no registry serves: a parse rule whose object's class is named by the element's "generator" attribute.
package self.micromagic.eterna.digester2;

import org.dom4j.Element;

/**
 * Like a "new:" rule, but the element's attribute "generator" (when given) names the class of the new
 * object instead of the rule's new: class; the other attributes go to its setters. E.g. with
 * {@code dao-logger = rule:self.micromagic.eterna.digester2.GeneratorRule ; new:CLASS}:
 * {@code <dao-logger name="log1" generator="com.example.MyLogger"/>}.
 */
public class GeneratorRule extends ParseRule {

    public static final String GENERATOR_ATTRIBUTE = "generator";

    public GeneratorRule(Digester digester) {
        super(digester);
    }

    @Override
    protected Object createObject(Element node) {
        String className = node.attributeValue(GENERATOR_ATTRIBUTE);
        if (className == null) {
            return super.createObject(node);
        }
        try {
            Class<?> c = Class.forName(className.trim(), true, this.digester.getClassLoader());
            return c.newInstance();
        } catch (Exception ex) {
            throw new ParseException("Can't create [" + className + "] for element <" + node.getName() + ">.", ex);
        }
    }

    @Override
    protected boolean isRuleAttribute(String name) {
        return GENERATOR_ATTRIBUTE.equals(name);
    }
}
