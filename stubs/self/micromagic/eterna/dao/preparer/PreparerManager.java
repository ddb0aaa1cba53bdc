// Stand-in for Eterna (self.micromagic), which no registry serves: ordered ValuePreparers of a statement, with nested managers (sub-scripts).
package self.micromagic.eterna.dao.preparer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import self.micromagic.eterna.share.EternaException;

public class PreparerManager
{
    private ValuePreparer[] preparers;
    private boolean[] ignored;
    private final List<Inserted> inserted = new ArrayList<Inserted>();

    public PreparerManager(int count)
    {
        this.preparers = new ValuePreparer[count];
        this.ignored = new boolean[count];
    }

    /**
     * Count of own parameters (nested managers not included).
     */
    public int getParamCount()
    {
        return this.preparers.length;
    }

    /**
     * Puts the preparer at its relative index (1-based).
     */
    public void setValuePreparer(ValuePreparer preparer)
    {
        int index = preparer.getRelativeIndex();
        if (index < 1 || index > this.preparers.length)
        {
            throw new EternaException("Preparer index [" + index + "] out of range [1, "
                    + this.preparers.length + "].");
        }
        this.preparers[index - 1] = preparer;
        this.ignored[index - 1] = false;
    }

    public ValuePreparer getValuePreparer(int index)
    {
        return this.preparers[index - 1];
    }

    public boolean isValueSetted(int index)
    {
        return this.preparers[index - 1] != null || this.ignored[index - 1];
    }

    public void setIgnore(int index)
    {
        this.preparers[index - 1] = null;
        this.ignored[index - 1] = true;
    }

    public boolean isIgnore(int index)
    {
        return this.ignored[index - 1];
    }

    /**
     * Inserts another manager: its values are bound after <code>afterParam</code> own values;
     * managers inserted at the same place are ordered by <code>order</code>.
     */
    public void inserPreparerManager(PreparerManager manager, int afterParam, int order)
    {
        if (manager == null)
        {
            return;
        }
        for (int i = 0; i < this.inserted.size(); i++)
        {
            Inserted tmp = this.inserted.get(i);
            if (tmp.afterParam == afterParam && tmp.order == order)
            {
                this.inserted.remove(i);
                break;
            }
        }
        this.inserted.add(new Inserted(manager, afterParam, order));
        Collections.sort(this.inserted);
    }

    /**
     * Removes all inserted managers.
     */
    public void clearInserted()
    {
        this.inserted.clear();
    }

    /**
     * Values in binding order (ignored own parameters skipped).
     */
    public List<ValuePreparer> listPreparers()
    {
        List<ValuePreparer> result = new ArrayList<ValuePreparer>();
        this.collect(result);
        return result;
    }

    private void collect(List<ValuePreparer> result)
    {
        int pos = 0;
        for (int i = 0; i <= this.preparers.length; i++)
        {
            while (pos < this.inserted.size() && this.inserted.get(pos).afterParam <= i)
            {
                this.inserted.get(pos++).manager.collect(result);
            }
            if (i < this.preparers.length && !this.ignored[i])
            {
                if (this.preparers[i] == null)
                {
                    throw new EternaException("The parameter at index [" + (i + 1) + "] hasn't been setted.");
                }
                result.add(this.preparers[i]);
            }
        }
        while (pos < this.inserted.size())
        {
            this.inserted.get(pos++).manager.collect(result);
        }
    }

    /**
     * Binds all values to the statement from index 1; returns the count bound.
     */
    public int prepareValues(PreparedStatement stmt) throws SQLException
    {
        List<ValuePreparer> list = this.listPreparers();
        int index = 1;
        for (ValuePreparer p : list)
        {
            p.setValueToStatement(index++, stmt);
        }
        return list.size();
    }

    /**
     * A copy with the same values, own arrays and the same nested managers.
     */
    public PreparerManager copy()
    {
        PreparerManager result = new PreparerManager(this.preparers.length);
        System.arraycopy(this.preparers, 0, result.preparers, 0, this.preparers.length);
        System.arraycopy(this.ignored, 0, result.ignored, 0, this.ignored.length);
        result.inserted.addAll(this.inserted);
        return result;
    }

    private static class Inserted implements Comparable<Inserted>
    {
        final PreparerManager manager;
        final int afterParam;
        final int order;

        Inserted(PreparerManager manager, int afterParam, int order)
        {
            this.manager = manager;
            this.afterParam = afterParam;
            this.order = order;
        }

        public int compareTo(Inserted o)
        {
            return this.afterParam != o.afterParam ? this.afterParam - o.afterParam : this.order - o.order;
        }
    }
}
