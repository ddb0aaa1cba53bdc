// Stand-in for Eterna (self.micromagic), which no registry serves: the plain query config bean (see the setter list below).
package self.micromagic.eterna.dao.impl;

import self.micromagic.eterna.share.EternaException;

/**
 * A query, built from config by setters/adders (for the reflective digester):
 * <pre>
 *   setName(String)                  name the factory registers it under
 *   setPreparedSQL(String)           the SQL (same as setPreparedScript); "?" parameters, "#sub" /
 *                                    "#sub[.. $ ..]" sub-scripts, "#param(name)[..]" dynamic parts,
 *                                    "#const(name)" constants
 *   addParameter(ParameterGeneratorImpl)   one per "?" in order; its setters: setName, setType /
 *                                    setTypeName, setColumnName, setPattern, setPrepare / setPrepareName,
 *                                    setPermission, setAttribute
 *   addEntityRef(EntityRef)          parameters from the items of an entity (EntityRefImpl: setEntityName,
 *                                    setInclude, setExclude, setIgnoreSame, setTableAlias)
 *   addResultReader(ResultReader)    readers; setName, setColumnName, setColumnIndex, setAlias, setCaption,
 *                                    setType / setTypeName, setFormat (object) / setFormatName, setOrderName,
 *                                    setVisible, setAttribute
 *   addReaderEntityRef(EntityRef)    readers from the items of an entity
 *   setOrderIndex(int)               index of the #sub that gets the order ("#sub[order by $]")
 *   setMaxCount(int), setStartRow(int), setTotalCountModel(int)   defaults for paging / total count
 *   setLogTypeName(String)           a DaoLogger object of the factory; setLogType(int)
 *   setAttribute(String, Object)
 * </pre>
 * UpdateImpl takes the same without readers, order and paging. Others: EntityImpl (setName, setOrder,
 * addItem(EntityItem), addEntityRef), EntityItemGenerator (setName, setColumnName, setCaption,
 * setTypeName, setPermission, setAttribute), SearchImpl (setName, addEntityRef, setConditionIndex,
 * setQueryName, setPageSize, setAttribute), BuilderGenerator (setName, setCaption, setOperator,
 * setPrepareName).
 */
public class QueryImpl extends AbstractQuery
{
    public Object create() throws EternaException
    {
        QueryImpl other = new QueryImpl();
        this.copy(other);
        return other;
    }
}
