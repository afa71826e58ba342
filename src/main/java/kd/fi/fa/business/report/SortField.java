package kd.fi.fa.business.report;

import java.util.Objects;

/**
 * One row of a report's sort entry: the field (e.g. "org.number") and its order ("asc"/"desc").
 * Two rows are equal when they sort on the same field.
 */
public class SortField {
    private String sortField;
    private String sortType;

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SortField && Objects.equals(sortField, ((SortField) obj).sortField);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(sortField);
    }
}
