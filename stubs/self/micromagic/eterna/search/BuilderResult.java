// Stand-in for Eterna (self.micromagic), which no registry serves: an SQL condition part with the values of its ? marks.
package self.micromagic.eterna.search;

import self.micromagic.eterna.dao.preparer.ValuePreparer;

public class BuilderResult
{
    public final String scriptPart;
    public final ValuePreparer[] preparers;

    public BuilderResult(String scriptPart, ValuePreparer[] preparers)
    {
        this.scriptPart = scriptPart;
        this.preparers = preparers == null ? new ValuePreparer[0] : preparers;
    }
}
