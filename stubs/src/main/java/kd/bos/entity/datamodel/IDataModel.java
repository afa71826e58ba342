// Stand-in for the platform API, written from this project's callers: the data model of a form: its data entity and the entries in it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int createNewEntryRow(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);
}
