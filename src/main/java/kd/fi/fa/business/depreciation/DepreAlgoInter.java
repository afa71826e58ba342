/*
 * Contract for a per-card depreciation calculation. The setters configure a run (business list,
 * dates, clear and ignore flags), depre() performs it, and the getters expose the book, the cards,
 * results, log and database update parameters. The string constants name result values such as
 * monthly depreciation, rate and accumulated depreciation.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface DepreAlgoInter {
    String RESULT_MONTH_DEPRE = "monthdepre";
    String RESULT_MONTH_RATE = "monthdeprerate";
    String RESULT_MONTH_DEPRE_ADJUST = "monthDepre_adjust";
    /**
     * "depredamount" covers both the used workload and the number of periods already depreciated.
     */
    String RESULT_TOTAL_PERIOD_COUNT = "depredamount";// 使用工作量 已折旧期间数
    /**
     * Holds the current period's workload or period count, paired with RESULT_TOTAL_PERIOD_COUNT.
     */
    String RESULT_MONTH_PERIOD_COUNT = "addidepreamount";// 使用工作量 本期折旧期间数

    String RESULT_ACCUMDEPRE = "accumdepre";
    String RESULT_ACCUMDEPRE_THISYEAR = "addupyeardepre";

    void depre();

    void setIgnoreDecVal(boolean ignoreDecVal);

    void setDispatchDate(Date dispatchDate);

    void setDynamicBeginDate(Date dynamicBeginDate);

    void setInitFromFinCard(boolean initFromFinCard);

    void setClearPreDepre(boolean clearPreDepre);

    void setBizInfoLst(List<FaBizInfo> bizInfoLst);

    boolean isNeedDepre();

    DepreBook getBook();

    DynamicObject getRealCard();

    DynamicObject getFinCard();

    BigDecimal getPredictDepre();

    String getAlterStr();

    String getCardNumber();

    Object[] getUpdateDBParam();

    boolean isClearPreDepre();

    boolean isNeedPredictData();

    BigDecimal getPreUseYear();

    BigDecimal getUsedYear();

    BigDecimal getPeriodNumber();

    DepreLogger getLogger();

    void setIgnoreUseStatus(boolean ignoreUseStatus);

    /**
     * The default body does nothing, so an implementation that doesn't override it ignores the
     * date.
     */
    default void setClearPreBizDate(Date clearPreBizDate) {
    }
}
