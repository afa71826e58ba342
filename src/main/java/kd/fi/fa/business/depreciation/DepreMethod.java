/*
 * Base class for depreciation methods. A subclass implements compute to return the amount for one
 * segment, using the given algorithm. The base keeps the book, the method type code and the day
 * segment being worked on. The day segment starts null and is set by callers through
 * setDepreDaySegment.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;

// 折旧方法基类
public abstract class DepreMethod {
    protected final DepreBook book;

    /**
     * Stays null when the one-argument constructor is used.
     */
    private String type;

    private DepreDaySegment depreDaySegment;

    // 平均使用期限
    public static final String AVE_USING_AGE = "7";
    // 双倍余额递减法
    public static final String DOUBLE_SUBTRACT = "4";
    // 年数总和法
    public static final String TOTAL_YEAR = "6";
    // 工作量法
    public static final String WORKLOAD = "5";
    public static final String TABLE = "1";
    // 公式法
    public static final String FORMULA = "2";
    public static final String SUBTRACT = "3";
    // 旧系统用来转换数据的公式
    public static final String DAYDEPRE = "51";

    public abstract BigDecimal compute(DepreAlgoInter algo, DepreSegment segment);

    // 工作量法和表格法以外的折旧方法受折旧时间影响
    public boolean getDepretimeEffective() {
        // Compares against the codes, so "5" gives false and "7" gives true; a null type also
        // gives true.
        return !WORKLOAD.equals(this.type) && !TABLE.equals(this.type);
    }

    public String getDepreMethodType() {
        return this.type;
    }

    public DepreMethod(DepreBook book) {
        this.book = book;
    }

    public DepreMethod(DepreBook book, String type) {
        this.book = book;
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public DepreDaySegment getDepreDaySegment() {
        return this.depreDaySegment;
    }

    public void setDepreDaySegment(DepreDaySegment depreDaySegment) {
        this.depreDaySegment = depreDaySegment;
    }
}
