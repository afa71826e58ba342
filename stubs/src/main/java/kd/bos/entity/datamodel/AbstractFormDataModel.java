// Stand-in for the platform API, written from this project's callers: a form data model holding its values in its data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private boolean initializing;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    /** Sets the field on the row of the entry that holds the field. */
    @Override
    public void setValue(String key, Object value, int row) {
        getEntryEntity(entryOf(key)).get(row).set(key, value);
    }

    private String entryOf(String key) {
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException("No entry field " + key + " in " + dataEntity.getDataEntityType().getName());
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    /** Adds one entry row per row of the setter, with its values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            setter.getRow(i).forEach(row::set);
        }
    }
}
