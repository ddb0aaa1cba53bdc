// Stand-in for Eterna (self.micromagic), which no registry serves: the condition (SQL part and values) a search made from a request.
package self.micromagic.eterna.search;

import self.micromagic.eterna.dao.preparer.PreparerManager;
import self.micromagic.eterna.share.EternaException;

public interface SearchManager
{
    /**
     * The condition ("" when there is none), e.g. "A = ? and (B like ? escape '\' or C > ?)".
     */
    String getConditionPart() throws EternaException;

    /**
     * The values of the condition's '?' marks (null when there are none).
     */
    PreparerManager getPreparerManager() throws EternaException;
}
