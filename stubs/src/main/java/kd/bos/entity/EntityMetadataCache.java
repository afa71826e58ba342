// Stand-in for the platform API, written from this project's callers: the entity metadata, read from the metadata file.
package kd.bos.entity;

import java.util.Locale;
import java.util.Set;

import kd.bos.stub.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.entity(entity);
    }

    /** The type that reads the given fields; the stand-in reads whole objects, so it is the entity's type. */
    public static MainEntityType getSubDataEntityType(String entity, Set<String> fields) {
        return Meta.entity(entity);
    }

    public static TableDefine loadTableDefine(String entity, String entryOrEntity) {
        MainEntityType t = Meta.entity(entity);
        EntityType level = t.getAllEntities().get(entryOrEntity);
        return new TableDefine((level == null ? t : level).getAlias(), t.getName() + "." + (level == null ? t : level).getName());
    }

    /** A table of an entity, with its stable number (used in source-bill links). */
    public static final class TableDefine {
        private final String tableName;
        private final String key;

        TableDefine(String tableName, String key) {
            this.tableName = tableName;
            this.key = key;
        }

        public String getTableName() {
            return tableName;
        }

        /** A number derived from the entity and its level, so it is the same in every run and differs between two
         * entities on one table. */
        public Long getTableId() {
            long h = 1125899906842597L;
            for (char c : key.toLowerCase(Locale.ROOT).toCharArray()) {
                h = 31 * h + c;
            }
            return Math.abs(h % 1000000000L);
        }
    }
}
