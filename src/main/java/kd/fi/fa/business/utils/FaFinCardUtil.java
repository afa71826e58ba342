/*
 * Helper checks on financial cards. One check is whether any current card uses a type 5
 * depreciation method with no workload unit; another reads whether the workload unit is required
 * from a bill parameter; a third treats a card whose period id is zero as an initial card.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 财务卡片工具类
 */
public class FaFinCardUtil {
    /**
     * 判断是否存在折旧方法类型为5、未录入工作量单位的当前财务卡片
     * 
     * @param orgIdList 组织id集合
     * @param depreUseId 折旧用途id，可为空
     * @return 存在时为true
     */
    public static boolean isHaveWorkLoadNoUnitCard(List<Long> orgIdList, Long depreUseId) {
        // A null or empty org list returns false without querying.
        if (orgIdList == null || orgIdList.size() == 0) {
            return Boolean.FALSE;
        }
        List<QFilter> qFilterList = new ArrayList<>(5);
        // The depreciation method ids of type 5 come from FaUtils, and the cards are matched by
        // membership in that set.
        Set<Object> depreMethodIds = FaUtils.getDepreMethodByType("5");
        qFilterList.add(new QFilter("depremethod", QCP.in, depreMethodIds));
        // A workload unit of 0L means no unit has been entered.
        qFilterList.add(new QFilter("workloadunit", QCP.equals, 0L));
        qFilterList.add(new QFilter("org", QCP.in, orgIdList));
        // With a null depreUseId the depreciation use filter is omitted, so cards of every use are
        // checked.
        if (Objects.nonNull(depreUseId)) {
            QFilter qDepreUse = new QFilter("depreuse", QCP.equals, depreUseId);
            qFilterList.add(qDepreUse);
        }
        // An endperiod equal to FaConstants.ENDPERIOD selects only the current version of each
        // card.
        qFilterList.add(new QFilter("endperiod", QCP.equals, 99999999999L));
        return QueryServiceHelper.exists("fa_card_fin", qFilterList.toArray(new QFilter[0]));
    }

    /**
     * @Description 返回是否必录工作量单位[默认]
     */
    public static boolean isMustInputWorkLoadUnit() {
        // The parameter is read with all three scope arguments null and the result is inverted: a
        // true workLoadUnitNotMustInput means the unit is not required.
        boolean workLoadUnitNotMustInput =
            FaBillParamUtils.getBooleanValue(null, null, null, "workLoadUnitNotMustInput");
        if (workLoadUnitNotMustInput) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * @Description 判断卡片是否为初始化卡片
     */
    public static boolean isInitFinCard(long finCardPeriodId) {
        // A period id of zero counts as an initial card; any other value does not.
        if (finCardPeriodId == FaConstants.ZERO) {
            return true;
        }
        return false;
    }
}
