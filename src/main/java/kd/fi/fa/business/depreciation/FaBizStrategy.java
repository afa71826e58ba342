/*
 * Serves as the base for per-bill-type strategies used by FaBizInfoPool. Subclasses supply the
 * entity name, select fields, field names and build(), and this class assembles the queries.
 * queryCurPeriodBizBill reads bills of the book's current period. queryBizBill reads bills from a
 * given period onward for a given set of cards. Both start from getFilter and both return null
 * when the subclass has no depreciation-use field and the book is not the main book; the caller
 * closes any DataSet returned.
 */
package kd.fi.fa.business.depreciation;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * 变动业务时间策略，这个类有2个作用:
 *   1. 计算区间
 *   2. 折旧取数
 */
public abstract class FaBizStrategy {
  
  /**
   * 实体对象
   */
  public abstract String getEntityName();
  
  public abstract List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet,
      Set<Object> realcardMasterIdSet);

  protected abstract String getSelectFields();

  /**
   * 业务日期字段，要加上字段前缀
   * @return 如果返回null, 表示没有业务日期，直接使用单据日期
   */
  protected abstract String getBizDateFieldName();

  /**
   * 折旧用途字段，如果没有折旧用途，返回null
   */
  protected abstract String getDepreUseFieldName();

  protected abstract String getRealCardMasterIdFieldName();

  /**
   * 单据日期字段
   * @return item1为true时字段是期间字段，否则是日期字段；item2为字段名
   */
  public abstract Tuple<Boolean, String> getBillDateTuple();

  /**
   * 查询本期的业务单据
   * @param pool
   * @param includeAll - 为true时不按单据日期过滤
   */
  public DataSet queryCurPeriodBizBill(FaBizInfoPool pool, Boolean includeAll) {
      DepreBook book = pool.getBook();
      // Strategies without a depreciation-use field are queried only for the main book.
      if (getDepreUseFieldName() == null && !book.getBook().getBoolean("ismainbook")) {
          return null;
      }

      DynamicObject curPeriod = book.getCurPeriod();
      Date beginDate = curPeriod.getDate("beginDate");
      Date endDate = curPeriod.getDate("endDate");
      String selectFields = getSelectFields();
      QFilter filter = getFilter(book);
      if(!includeAll) {
      	Tuple<Boolean, String> billDateTuple = getBillDateTuple();
          String billDateFieldName = billDateTuple.item2;
          // item1 true means the bill date is a period reference, so it is compared against period
          // ids rather than dates.
          if (billDateTuple.item1) {
              
        	  // DecValStrategy covers the previous and current periods, both inclusive. When
        	  // getPrePeriodId returns 0, only the upper bound on the current period id applies.
        	  if (this instanceof DecValStrategy) {
				
            	  Long prePeriodId = book.getPeriodGroup().getPrePeriodId(curPeriod.getLong("id"));
            	  if (prePeriodId == 0L) {
            		  filter = filter.and(new QFilter(billDateFieldName, "<=", curPeriod.get("id")));
            	  } else {
            		  filter = filter.and(new QFilter(billDateFieldName, ">=", prePeriodId));
                      filter = filter.and(new QFilter(billDateFieldName, "<=", curPeriod.get("id")));
            	  }
              } else {
            	  // Other period-field strategies match the current period exactly.
            	  filter = filter.and(new QFilter(billDateFieldName, "=", curPeriod.get("id")));
            	  
              }
          } else {
              // A date field must lie within the current period's begin and end dates, inclusive.
              filter = filter.and(new QFilter(billDateFieldName, ">=", beginDate))
                             .and(new QFilter(billDateFieldName, "<=", endDate));
          }
      }
      
      // The strategy's class name is passed as the query's name.
      return QueryServiceHelper.queryDataSet(this.getClass().getName(), getEntityName(), selectFields,
          filter.toArray(), null);
  }

  /**
   * 查询业务单据。在这里查询的是单据，而非折旧取数
   * @param pool
   * @param beginPeriod
   * @param realcardMasterIdSet
   */
  public DataSet queryBizBill(FaBizInfoPool pool, DynamicObject beginPeriod,
      Set<Object> realcardMasterIdSet) {
    DepreBook book = pool.getBook();

    if (getDepreUseFieldName() == null && !book.getBook().getBoolean("ismainbook")) {
      return null;
    }

    String selectFields = getSelectFields();
    QFilter filter = getFilter(book);

    Date beginDate = beginPeriod.getDate("beginDate");
    Date endDate = beginPeriod.getDate("endDate");
    // 注意这里的扫描范围，因为业务日期可以跨期间，这里只能搜索得更大，程序里再判断是否为这次需要变动的
    QFilter timeFilter;
    String bizDateFieldName = getBizDateFieldName();
    // With a business-date field, every bill whose business date is on or after the start period's
    // begin date qualifies. Without one, the bill period or bill date is compared instead.
    if (bizDateFieldName != null) {
      timeFilter = new QFilter(bizDateFieldName, ">=", beginDate);
    } else {
      // 没有业务日期时，单据期间 >= 本期 或 单据日期 >= 本期开始
      Tuple<Boolean, String> billDateTuple = getBillDateTuple();
      String billDateFieldName = billDateTuple.item2;
      if (billDateTuple.item1) {
        timeFilter = new QFilter(billDateFieldName, ">=", beginPeriod.get("id"));
      } else {
        timeFilter = new QFilter(billDateFieldName, ">=", beginDate);
      }
    }
    // This is ORed with "billed in the start period", so bills entered then with an earlier
    // business date are still returned.
    Tuple<Boolean, String> billDateTuple = getBillDateTuple();
    String billDateFieldName = billDateTuple.item2;
    if(billDateTuple.item1) {
      // 期间字段
      timeFilter = timeFilter.or(new QFilter(billDateFieldName, "=", beginPeriod.get("id")));
    } else {
      timeFilter = timeFilter.or(new QFilter(billDateFieldName, ">=", beginDate)
          .and(new QFilter(billDateFieldName, "<=", endDate)));
    }

    // The array's three filters are combined with AND: common conditions, time window and the
    // given cards.
    QFilter realcardMasterIdFilter =
        new QFilter(getRealCardMasterIdFieldName(), "in", realcardMasterIdSet);

    return QueryServiceHelper.queryDataSet(this.getClass().getName(), getEntityName(), selectFields,
        new QFilter[] {filter, timeFilter, realcardMasterIdFilter}, null);
  }

  /**
   * 不需要包括时间和 卡片范围的过滤，这部分是存在差异，场景不同
   * 例如，单据查询、折旧取数
   * 
   * @param book
   */
  protected QFilter getFilter(DepreBook book) {
    DynamicObject org = book.getOrg();

    // Only bills of the book's org whose billstatus equals "C" are read; the book's depreciation
    // use is added only when the subclass names a field for it.
    QFilter filter = new QFilter("org", "=", org.getPkValue()).and(new QFilter("billstatus", "=", "C"));
    if (getDepreUseFieldName() != null) {
      DynamicObject depreUse = book.getDepreUse();
      filter = filter.and(new QFilter(getDepreUseFieldName(), "=",
          depreUse.getPkValue()));
    }
    return filter;
  }
}
