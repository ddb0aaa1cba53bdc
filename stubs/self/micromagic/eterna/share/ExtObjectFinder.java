// Stand-in for Eterna (self.micromagic), which no registry serves: finds objects outside the factory (attribute "ext.KEY").
package self.micromagic.eterna.share;

public interface ExtObjectFinder {

    /** The object for the name, or null when this finder doesn't know it. */
    Object findObject(String name);

    /** TRUE/FALSE when the finder knows the name, null when it doesn't. */
    Boolean isSingleton(String name);
}
