// Stand-in for the platform API, written from this project's callers: the value type of a DataSet field.
package kd.bos.algo;

public enum DataType {
    BigDecimalType("DECFLOAT"), LongType("BIGINT"), IntegerType("INT"), StringType("VARCHAR"), BooleanType("BOOLEAN"),
    DateType("TIMESTAMP");

    /** The H2 type that holds such values while a DataSet expression is evaluated. */
    final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }
}
