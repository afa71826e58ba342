// Stand-in for the platform API, written from this project's callers: one property of a DynamicObjectType: its kind, column, and the entity it refers to.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    /** Kinds: s text, m multi-language text, l long, i int, d decimal, t date, b boolean, r reference, e entry, n multi-basedata. */
    private char kind = 's';
    private String name;
    private String alias;
    private String table;
    private String refEntity;
    private IDataEntityType parent;
    private LocaleString displayName;

    public DynamicProperty() {
    }

    /** Fills this property; table is the secondary table holding the column, or null for the owner's. */
    public DynamicProperty init(String name, char kind, String alias, String table, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.alias = alias;
        this.table = table;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(name);
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public char getKind() {
        return kind;
    }

    public String getTable() {
        return table;
    }

    public String getRefEntity() {
        return refEntity;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public boolean isDbIgnore() {
        return alias == null;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case 'l':
                return Long.class;
            case 'i':
                return Integer.class;
            case 'd':
                return BigDecimal.class;
            case 't':
                return Date.class;
            case 'b':
                return Boolean.class;
            case 'r':
                return DynamicObject.class;
            case 'e':
            case 'n':
                return DynamicObjectCollection.class;
            default:
                return String.class;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
