// Stand-in for the platform API, written from this project's callers: metadata lookups; in this stand-in a metadata id is its number.
package kd.bos.metadata.dao;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }
}
