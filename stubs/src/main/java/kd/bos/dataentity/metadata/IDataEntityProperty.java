// Stand-in for the platform API, written from this project's callers: the metadata of one property.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The column name. */
    String getAlias();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    Class<?> getPropertyType();
}
