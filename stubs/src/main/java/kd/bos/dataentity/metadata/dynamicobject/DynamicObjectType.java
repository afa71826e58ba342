// Stand-in for the platform API, written from this project's callers: the type of a DynamicObject: its properties, table and keys.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Properties are looked up by name ignoring case, and the first match wins; addProperty makes this
 * type the property's parent, pkColumn starts as fid and parentColumn starts as null.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** The store's key columns: this type's primary key and the key of its parent row. */
    private String pkColumn = "fid";
    private String parentColumn;

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty p) {
        p.setParent(this);
        properties.add(p);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
