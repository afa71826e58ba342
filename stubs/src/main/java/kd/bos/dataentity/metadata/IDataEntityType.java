// Stand-in for the platform API, written from this project's callers: the metadata of an entity, entry or sub-entry.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    /** The table name. */
    String getAlias();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    IDataEntityProperty getPrimaryKey();
}
