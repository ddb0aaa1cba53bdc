// Stand-in for Eterna (self.micromagic), which no registry serves: a named list of items (columns) shared by daos and searches.
package self.micromagic.eterna.dao;

import java.util.Iterator;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public interface Entity
{
    boolean initialize(EternaFactory factory) throws EternaException;

    EternaFactory getFactory() throws EternaException;

    String getName() throws EternaException;

    Object getAttribute(String name) throws EternaException;

    String[] getAttributeNames() throws EternaException;

    /**
     * Default order config ("item1,-item2"), may be null.
     */
    String getOrder() throws EternaException;

    int getItemCount() throws EternaException;

    EntityItem getItem(String name) throws EternaException;

    /**
     * Item by index (0-based, as the project's models and callers use it).
     */
    EntityItem getItem(int index) throws EternaException;

    Iterator<? extends EntityItem> getItemIterator() throws EternaException;
}
