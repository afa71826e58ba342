// Stand-in for the platform API, written from this project's callers: a kind of property.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    @Override
    public java.text.DateFormat getDateFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
