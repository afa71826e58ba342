/*
 * Loads the non-adjustment periods of one period type and answers date-to-period and
 * neighbouring-period questions about them for depreciation. The constructor runs init, which
 * queries bd_period and groups the rows by their period outline into PeriodYear objects ordered by
 * year begin date. It then hands that list to PeriodDataStructure, which answers the date lookups
 * and getPrePeriodId. The deprecated neighbour lookups instead flatten periodYearLst themselves
 * and scan it linearly. The code here fills the year list once, in the constructor, and does not
 * change it afterwards.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class PeriodGroup{
    private final Object periodTypeId;
    /**
     * Years in ascending order of outline begin date, each holding its periods in ascending order
     * of numeric id; only init fills it.
     */
    private final List<PeriodYear> periodYearLst=new ArrayList<PeriodYear>();

    private PeriodDataStructure periodDataStr = null;

    private static final Log logger = LogFactory.getLog(PeriodGroup. class);

    public PeriodGroup(Object periodTypeId){
        this.periodTypeId = periodTypeId;
        // init must run before PeriodDataStructure is built, because that structure is created
        // from the filled year list.
        init();
        periodDataStr = new PeriodDataStructure(periodYearLst);
    }

    private void init(){
        String selectFields = "id,number,periodnumber,periodtype,begindate,enddate,periodoutline.id,periodoutline.outlinebegindate,periodoutline.outlineenddate";
        QFilter[] filters = new QFilter[]{
                new QFilter("periodtype", "=", periodTypeId),
                new QFilter("isadjustperiod", "=", false)};
        DynamicObjectCollection allPeriods = QueryServiceHelper.query("bd_period", selectFields, filters, "id desc");

        // Each period outline id becomes one group, and so one PeriodYear. The year's dates are
        // read from the group's first row because every row in the group carries the same outline.
        Map<Object, List<DynamicObject>> grp = allPeriods.stream().collect(Collectors.groupingBy(v -> v.get("periodoutline.id")));
        Set<Map.Entry<Object, List<DynamicObject>>> entrySet = grp.entrySet();
        for(Map.Entry<Object, List<DynamicObject>> entry : entrySet){
            List<DynamicObject> periods = entry.getValue();
            Date yearBeginDate = periods.get(0).getDate("periodoutline.outlinebegindate");
            Date yearEndDate = periods.get(0).getDate("periodoutline.outlineenddate");
            // A group whose outline lacks either date is left out entirely, so no lookup here can
            // find its periods.
            if (yearBeginDate == null || yearEndDate == null) {
                continue;
            }
            // Ids are compared as numbers, not strings: "9" sorts before "10", whereas a string
            // compare would put "10" first. This sort replaces the descending order of the query.
            periods.sort((v1,v2) -> Long.valueOf(v1.getString("id")).compareTo(Long.valueOf((v2.getString("id")))));
            PeriodYear periodYear = new PeriodYear(yearBeginDate, yearEndDate, periods);
            periodYearLst.add(periodYear);
        }
        periodYearLst.sort((v1,v2) -> DateUtil.compareDate(v1.getYearBeginDate(), v2.getYearBeginDate()));

    }

    /**
     * Unlike getPeriod, the error message always includes the card number, even when it is null.
     */
    public DynamicObject getPeriodByDate(Date date, String cardNumber){
        DynamicObject period =  periodDataStr.getPeriod(date, cardNumber);
        if(period == null){
            throw new KDBizException(String.format(ResManager.loadKDString("卡片“%1$s”根据日期“%2$s”找不到期间。","PeriodGroup_0",
                    "fi-fa-business",new Object[0]),cardNumber, Fa.getTF().format(date)));
        }
        return period;
    }


    @Deprecated
    public PeriodYear getPeriodYear(Object periodId){
        for(PeriodYear periodYear : periodYearLst){
            // Linear search over every year's periods. Ids are compared with equals, so periodId
            // must have the same boxed type as the stored id to match.
            Optional<DynamicObject> findFirst = periodYear.getPeriodLst().stream().filter(v -> v.get("id").equals(periodId)).findFirst();
            if(findFirst.isPresent()){
                return periodYear;
            }
        }
        throw new RuntimeException(String.format("cannot find periodYear by periodId: %s", periodId));
    }

    @Deprecated
    public DynamicObject getPrevPeriod(Object periodId) {
        List<DynamicObject> periodAllLst = periodYearLst.stream().flatMap(v -> v.getPeriodLst().stream()).collect(Collectors.toList());
        int size = periodAllLst.size();
        for(int i=0; i < size; i++){
            // The first period in the flattened order has no predecessor, so a match at index 0
            // falls through to null, as does an unknown id.
            if( i > 0 && periodAllLst.get(i).get("id").equals(periodId) ){
                return periodAllLst.get(i-1);
            }
        }
        return null;
    }

    public Long getPrePeriodId(Long periodId) {
        return periodDataStr.getPrePeriodId(periodId);
    }


    @Deprecated
    public DynamicObject getNextPeriod(Object periodId) {
        List<DynamicObject> periodAllLst = periodYearLst.stream().flatMap(v -> v.getPeriodLst().stream()).collect(Collectors.toList());
        int size = periodAllLst.size();
        for(int i=0; i < size; i++){
            // The last period has no successor, so a match there, or no match at all, returns
            // null.
            if(i < size -1 && periodAllLst.get(i).get("id").equals(periodId)){
                return periodAllLst.get(i+1);
            }
        }
        return null;
    }


    public List<DynamicObject> getPeriods(Date begindate, Date enddate, String cardNumber ){
        return periodDataStr.getPeriods(begindate, enddate, cardNumber);
    }

    /**
     * A null cardNumber selects the message without a card. Either way, a missing period is raised
     * as a KDBizException rather than returned as null.
     */
    public DynamicObject getPeriod(Date date, String cardNumber){
        DynamicObject periodByDate = periodDataStr.getPeriod(date, cardNumber);
        if(periodByDate == null){
            if (cardNumber == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("根据日期(%s)找不到期间", "PeriodGroup_1",
                        "fi-fa-business", new Object[0]), Fa.getTF().format(date)));
            } else {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("卡片“%1$s”根据日期“%2$s”找不到期间。", "PeriodGroup_0",
                                "fi-fa-business", new Object[0]), cardNumber, Fa.getTF().format(date)));
            }
        }
        return periodByDate;
    }

    public BigDecimal getYearPeriodCount() {
        // Requires at least one loaded year. The count is taken from the earliest year only, so
        // years with other counts are not consulted.
        return  periodYearLst.get(0).getPeriodCount();
    }

    /**
     * Both bounds are inclusive: a date equal to begindate or enddate counts as inside and yields
     * 0.
     */
    public int dateCmpToPeriod(Date date, DynamicObject period){
        if(DateUtil.compareDate(date, period.getDate("begindate")) < 0){
            return -1;
        }else if(DateUtil.compareDate(date, period.getDate("enddate")) > 0){
            return 1;
        }
        return 0;
    }

    public int dateCmpToPeriod(Date date, Date begindate, Date enddate){
        if(DateUtil.compareDate(date, begindate) < 0){
            return -1;
        }else if(DateUtil.compareDate(date, enddate) > 0){
            return 1;
        }
        return 0;
    }



    /**
     * Orders two dates by the periods that contain them, so two dates in the same period compare
     * as 0 even when they differ, for example the 3rd and the 20th of one month-long period.
     * Lookup failures are logged and swallowed, leaving that side null.
     */
    public int cmdPeriodByDate(Date date1, Date date2, String cardNumber){
        DynamicObject period1 = null;
        DynamicObject period2 = null;
        try{
            period1 = getPeriod(date1,cardNumber);
        }catch (KDBizException e){
            logger.error("卡片" +cardNumber + "找不到日期【" + date1 + "】所在期间", e);
        }
        try{
            period2 = getPeriod(date2,cardNumber);
        }catch (KDBizException e){
            logger.error("卡片" +cardNumber + "找不到日期【" + date2 + "】所在期间", e);
        }

        if(period1 != null && period2 != null){
            return DateUtil.compareDate(period1.getDate("endDate"), period2.getDate("endDate"));
        }else if(period1 == null && period2 == null){

            // When neither date has a period, they compare equal if both fall before the first
            // period or both fall after the last; otherwise the raw dates decide.
            if (periodYearLst.isEmpty()) {
                return 0;
            }
            PeriodYear firstPeriodYear = periodYearLst.get(0);
            DynamicObject firstPeriod = firstPeriodYear.getPeriodLst().get(0);
            Date firstPeriodBeginDate = firstPeriod.getDate("begindate");

            PeriodYear lastPeriodYear = periodYearLst.get(periodYearLst.size() - 1);
            DynamicObject lastPeriod = lastPeriodYear.getPeriodLst()
                    .get(lastPeriodYear.getPeriodLst().size() - 1);
            Date lastPeriodEndDate = lastPeriod.getDate("endDate");

            // both dates lie on the same side outside all known periods
            if ((DateUtil.compareDate(date1, firstPeriodBeginDate) < 0 && DateUtil.compareDate(date2, firstPeriodBeginDate) < 0)
                    || (DateUtil.compareDate(date1, lastPeriodEndDate) > 0 && DateUtil.compareDate(date2, lastPeriodEndDate) > 0)) {
                return 0;
            } else {
                return DateUtil.compareDate(date1, date2);
            }
        }else{
            // When only one date has a period, the raw dates are compared instead of period end
            // dates.
            return DateUtil.compareDate(date1, date2);
        }
    }

}
