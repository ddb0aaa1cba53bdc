// Stand-in for Eterna (self.micromagic), which no registry serves: one value bound to a JDBC statement parameter.
package self.micromagic.eterna.dao.preparer;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface ValuePreparer
{
    /**
     * Binds the value to the statement at the given (absolute) index.
     */
    void setValueToStatement(int index, PreparedStatement stmt) throws SQLException;

    /**
     * The index of this value inside its PreparerManager (1-based).
     */
    void setRelativeIndex(int index);

    int getRelativeIndex();

    /**
     * The value that will be bound (used for logging).
     */
    Object getValue();
}
