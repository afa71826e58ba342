/*
 * Indexes accounting periods so that a date can be mapped to its period, and a run of periods can
 * be listed or counted. The constructor expands every period into one map entry per day. It also
 * builds a list of all period ids sorted in ascending order and a map from each id to its position
 * in that list. getPeriod looks a date up in the day map. getPeriods and getPeriodCount turn the
 * two periods they find into positions, then read or count the range between them. All state is
 * built in the constructor and only read afterwards.
 */
package kd.fi.fa.business.depreciation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.common.util.Fa;

/**
 * 封装会计期间数据的数据结构
 * 
 *
 */
public class PeriodDataStructure {
	//会计期间的年列表
	private List<PeriodYear> periodYearLst=new ArrayList<>(10);
	//日期  -> 会计期间
	private final Map<Long, DynamicObject> dateToPeriod = new HashMap<>(16);
	//期间id列表
	private final List<Long> periodIdList = new ArrayList<>(10);
	//期间id -> 期间的index
	private final Map<Long, Integer> periodIdToIndex = new HashMap<>(16);
	//期间id -> period
	private final Map<Long, DynamicObject> periodIdToPeriod = new HashMap<>(16);
	
	private static final Log log = LogFactory.getLog(PeriodDataStructure.class);
	
	/**
	 * 这个期间必须是排序过的,包括年,和每月的期间.
	 * */
	public PeriodDataStructure(List<PeriodYear> periodYearLst) {
		// Years with a null or empty period list are skipped, so they contribute neither ids nor
		// dates.
		this.periodYearLst = periodYearLst;
		for(PeriodYear periodYear : periodYearLst){
			if(periodYear.getPeriodLst()==null||periodYear.getPeriodLst().size()==0){
				continue;
			}
			for(DynamicObject period : periodYear.getPeriodLst()){
				Date begindate = period.getDate("begindate");
				Date enddate = period.getDate("enddate"); 
				Calendar begindateCal = Calendar.getInstance();
				begindateCal.setTime(begindate);
				// Adds the start instant and each following day before enddate, then adds the end
				// instant. A period from day 1 to day 31 of a month, both at midnight, therefore
				// gives 31 keys, and other times of day are not keys.
				while(begindate.getTime()< enddate.getTime()){
					dateToPeriod.put(begindate.getTime(),period);
					begindateCal.add(Calendar.DATE, 1);
					begindate = begindateCal.getTime();
				}
				dateToPeriod.put(enddate.getTime(),period);
				
				periodIdList.add(period.getLong("id"));
				periodIdToPeriod.put(period.getLong("id"), period);
			}
		}
		
		// Positions follow numeric id order, and getPeriods and getPeriodCount treat those
		// positions as the order of the periods.
		Collections.sort(periodIdList);
		for(int i=0;i<periodIdList.size();i++){
			periodIdToIndex.put(periodIdList.get(i),i);
		}
	}
	
	/**
	 * @param date 卡片单据中某个日期字段
	 * @return 日期所在的会计期间
	 * */
	public DynamicObject getPeriod(Date date,String cardNumber) {
		// The first lookup is exact on the millisecond value.
		DynamicObject period = dateToPeriod.get(date.getTime());
		if (period != null) {
			return period;
		}
		String dateFmt = Fa.getDF().format(date);
		Date formatDate = null;
		try {
			// On a miss, the date is formatted and re-parsed with Fa.getDF(), which drops whatever
			// that format leaves out, and looked up again. Null is returned if this lookup also
			// misses.
			formatDate = Fa.getDF().parse(dateFmt);
		} catch (ParseException e) {
			log.error(String.format("卡片%s转换日期%s异常", cardNumber, dateFmt), e);
			throw new KDBizException(String.format(ResManager.loadKDString("卡片%1$s转换日期%2$s异常。","PeriodDataStructure_0","fi-fa-business", new Object[0]),cardNumber,dateFmt));
		}
		period = dateToPeriod.get(formatDate.getTime());
		return period;
	}

	/**
	 * 返回两个日期所在期间之间(含首尾)的全部期间
	 * */
	public List<DynamicObject> getPeriods(Date begindate,Date enddate,String cardNumber){
		
		DynamicObject begindatePeriod = getPeriod(begindate,cardNumber);
		if(begindatePeriod==null){
			throw new KDBizException(String.format(ResManager.loadKDString("卡片\u201c%1$s\u201d根据日期\u201c%2$s\u201d找不到期间。","PeriodDataStructure_1","fi-fa-business", new Object[0]),cardNumber,Fa.getTF().format(begindate)));
		}
		DynamicObject enddatePeriod = getPeriod(enddate,cardNumber);
		if(enddatePeriod==null){
			throw new KDBizException(String.format(ResManager.loadKDString("卡片\u201c%1$s\u201d根据日期\u201c%2$s\u201d找不到期间。","PeriodDataStructure_1","fi-fa-business", new Object[0]),cardNumber,Fa.getTF().format(enddate)));
		}
		
		Long beginDatePk =  (Long)begindatePeriod.getLong("id");
		Long endDatePk = (Long)enddatePeriod.getLong("id");
		
		// Both ids are present in periodIdToIndex because every period stored in dateToPeriod was
		// also added to the id list.
		int begindateIndex = periodIdToIndex.get(beginDatePk);
		int enddateIndex = periodIdToIndex.get(endDatePk);
		
		List<DynamicObject> rangPeriods = new ArrayList<>(2);
		// The range is inclusive. If the end period's position comes before the begin position,
		// the loop does not run and the list is empty.
		for(int i=begindateIndex;i<=enddateIndex;i++){
			Long periodId = periodIdList.get(i);
			DynamicObject peirod = periodIdToPeriod.get(periodId);
			rangPeriods.add(peirod);
		}
		
		return rangPeriods;
		
	}

    /**
     * 返回两个日期相隔的期间差(开累差)
     * */
    public int getPeriodCount(Date begindate,Date enddate,String cardNumber){

        DynamicObject begindatePeriod = getPeriod(begindate,cardNumber);
        if(begindatePeriod==null){
            throw new KDBizException(String.format(ResManager.loadKDString("卡片\u201c%1$s\u201d根据日期\u201c%2$s\u201d找不到期间。","PeriodDataStructure_1","fi-fa-business", new Object[0]),cardNumber,Fa.getTF().format(begindate)));
        }
        DynamicObject enddatePeriod = getPeriod(enddate,cardNumber);
        if(enddatePeriod==null){
            throw new KDBizException(String.format(ResManager.loadKDString("卡片\u201c%1$s\u201d根据日期\u201c%2$s\u201d找不到期间。","PeriodDataStructure_1","fi-fa-business", new Object[0]),cardNumber,Fa.getTF().format(enddate)));
        }
        Long beginDatePk =  (Long)begindatePeriod.getLong("id");
        Long endDatePk = (Long)enddatePeriod.getLong("id");
        int begindateIndex = periodIdToIndex.get(beginDatePk);
        int enddateIndex = periodIdToIndex.get(endDatePk);
        // Both end periods are counted: positions 2 and 4 give 3, and two dates in the same period
        // give 1.
        return enddateIndex-begindateIndex+1;

    }

	/**
	 * 获取上一期间的期间 id
	 * @param periodid 期间 id
	 * @return 上一期间期间 id
	 */
	public Long getPrePeriodId(Long periodid) {
		Long prePeriodId = 0L;
		// Returns the id just before periodid in sorted order. It returns 0 when periodid is the
		// first id, and the last id in the list when periodid is absent.
		for(Long periodIdTemp : periodIdList){
			if(periodid.longValue() == periodIdTemp.longValue()){
				return prePeriodId;
			}else{
				prePeriodId = periodIdTemp;
			}
		}
		return prePeriodId;
	}
}
