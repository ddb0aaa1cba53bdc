// Stand-in for Eterna (self.micromagic), which no registry serves: makes the SpecialOpt for a function name used in an expression (null when the name isn't its own).
package self.micromagic.expression;

public interface SpecialCreater {

    /** args are the parsed arguments: constants, or Expression / DataHandler objects to evaluate later. */
    SpecialOpt create(String name, Object[] args);
}
