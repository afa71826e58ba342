/*
 * Static helpers for fixed-asset code that look up accounting periods and asset books, set a
 * form's business-date range from an organization's main book, compare before and after values,
 * and query rows in existing bills. Period navigation works on bd_period rows of one period type.
 * The next or previous non-adjustment period is the nearest greater or smaller id, and
 * getNextPeriodByDepre and getPeriodDistanceByBook build on that step. Book lookups read
 * fa_assetbook through QueryServiceHelper. getAsstBookByOrg and getAllBookByOrg memoize per
 * organization in ThreadCache, so repeated calls in one thread reuse the first result. The
 * date-setting methods read the begindate and enddate aliases that assetBookFields selects from
 * each book's current period, and they enable or disable the panel named by title.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.FaAssetBookDaoOrmImpl;
import kd.fi.fa.common.util.DateUtil;

public class FaBizUtils {
    /**
     * Divisor that getPreviousYearSamePeriod uses to split a period id into a quotient part and a
     * remainder part.
     */
    public static final Long YEAR_PERIOD_L = 10000L;

    private static final Log logger = LogFactory.getLog(FaBizUtils.class);

    /**
     * Loads the given period and keeps its period type and period number. It then looks up the
     * period with the same type and number in the year one above (dir > 0) or one below (dir <=
     * 0). The first match is returned, or null when none exists. For example, a period of year y
     * and number 5 with dir -1 yields the period of year y-1, number 5, of the same type.
     */
    public static DynamicObject queryYoYPeriod(Object currentPeriodId, int dir) {
        DynamicObject currentPeriod = FaBaseDaoFactory.getInstance("bd_period").queryOne(currentPeriodId);
        int periodYear = currentPeriod.getInt("periodYear");
        int periodNumber = currentPeriod.getInt("periodNumber");
        Object periodTypePk = currentPeriod.getDynamicObject("periodType").getPkValue();
        // A dir of zero counts as backward, like any negative value.
        int prevPeriodYear = dir > 0 ? periodYear + 1 : periodYear - 1;
        QFilter[] filters = {new QFilter("periodtype", QCP.equals, periodTypePk),
                new QFilter("periodyear", QCP.equals, prevPeriodYear),
                new QFilter("periodnumber", QCP.equals, periodNumber)};
        DynamicObject[] periods = FaBaseDaoFactory.getInstance("bd_period").query(filters);
        if (periods != null && periods.length > 0) {
            return periods[0];
        } else {
            return null;
        }
    }

    /**
     * Returns the nearest non-adjustment period of the same type by id order only. dir > 0 takes
     * the smallest id above curPeriodId; otherwise it takes the largest id below it. Null means no
     * such period exists. Because the step follows ids, the ids within one period type must rise
     * in period order for the result to be the period's real neighbour.
     */
    public static DynamicObject queryNeighborPeriod(Object curPeriodId, int dir) {
        String entityName = "bd_period";
        String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);
        Object periodtypeid = currPeriod.get("periodtype_id");
        String oper = dir > 0 ? ">" : "<";
        String orderby = dir > 0 ? "id asc" : "id desc";
        QFilter filterDate = new QFilter("id", oper, curPeriodId);
        QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
        // 过滤调整期间
        QFilter isadjustperiod = new QFilter("isadjustperiod", "=", Boolean.FALSE);
        // Sorting ascending with ">" or descending with "<", with a row limit of 1, picks the
        // closest id on that side.
        DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector,
                new QFilter[] {filterDate, filterType, isadjustperiod}, orderby, 1);
        return coll != null && !coll.isEmpty() ? (DynamicObject) coll.get(0) : null;
    }

    /**
     * params:期间,推移方向，大于0取后一个期间，否则取前一个期间。
     */
    public static DynamicObject queryNeighborPeriodByDo(DynamicObject curPeriod, int dir) {
        String entityName = "bd_period";
        String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
        // No load is made here, unlike queryNeighborPeriod. curPeriod must already carry
        // periodtype_id and id, as the rows returned by the neighbour queries do under their
        // selector, so a result can be fed back in to keep stepping.
        Object periodtypeid = curPeriod.get("periodtype_id");
        String oper = dir > 0 ? ">" : "<";
        String orderby = dir > 0 ? "id asc" : "id desc";
        // 期间id
        Long curPeriodId = curPeriod.getLong("id");
        QFilter filterDate = new QFilter("id", oper, curPeriodId);
        QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
        // 过滤调整期间
        QFilter isadjustperiod = new QFilter("isadjustperiod", "=", Boolean.FALSE);
        DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector,
                new QFilter[] {filterDate, filterType, isadjustperiod}, orderby, 1);
        return coll != null && !coll.isEmpty() ? (DynamicObject) coll.get(0) : null;
    }

    /**
     * 获取按折旧使用的当前期间及下一期间
     *
     * @param orgId 组织主键
     * @param depreUserId 折旧使用主键
     * @param dir 未使用
     * @return 长度为2的数组，第一个元素当前期间，第二个元素下一期间
     */
    public static Long[] getNextPeriodByDepre(long orgId, long depreUserId, int dir) {
        // The first fa_assetbook row for the organization and depreciation use supplies the
        // current period. A missing book or a zero curperiod gives {0, 0}, and a current period
        // with no later period gives {current, 0}. dir is never read.
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter depreFilter = new QFilter("depreuse", QCP.equals, depreUserId);
        DynamicObjectCollection periods =
                QueryServiceHelper.query("fa_assetbook", "curperiod", new QFilter[] {orgFilter, depreFilter});
        Long curPeriodId = 0L;
        if (periods != null && periods.size() > 0) {
            DynamicObject dyn = (DynamicObject) periods.get(0);
            curPeriodId = dyn.getLong("curperiod");
        }
        if (curPeriodId.longValue() == 0) {
            return new Long[] {0L, 0L};
        }
        // The next period is always searched forward, whatever dir holds.
        DynamicObject nextPeriod = queryNeighborPeriod(curPeriodId, 1);
        if (nextPeriod == null) {
            return new Long[] {curPeriodId, 0L};
        }
        return new Long[] {curPeriodId, nextPeriod.getLong("id")};
    }

    /**
     * Moves the period id down by one YEAR_PERIOD_L step while keeping the remainder, then returns
     * the result only if a bd_period row with that id exists; otherwise it returns 0. Example:
     * 123450007 gives remainder 7 and quotient 12345, so the candidate is 12344 * 10000 + 7 =
     * 123440007.
     */
    public static long getPreviousYearSamePeriod(long curPeriodId) {
        long samePeriod = 0L;
        if (!ObjectUtils.isEmpty(Long.valueOf(curPeriodId))) {
            long num = curPeriodId % YEAR_PERIOD_L;
            samePeriod = (curPeriodId / YEAR_PERIOD_L - 1L) * YEAR_PERIOD_L + num;
            boolean exists = QueryServiceHelper.exists("bd_period", Long.valueOf(samePeriod));
            if (!exists) {
                samePeriod = 0L;
            }
        }
        return samePeriod;
    }

    /**
     * Finds the period of the given type whose begin and end dates enclose date, then steps from
     * it with the id-based queryNeighborPeriod. A period of that type has to cover the date,
     * because the found row is read without a null check.
     */
    public static DynamicObject queryNeighborPeriod(Object periodtypeid, Date date, int dir) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[] {new QFilter("periodtype.id", QCP.equals, periodtypeid),
                        new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", date)});
        return queryNeighborPeriod(period.get("id"), dir);
    }

    /**
     * Counts the neighbour steps between the book's current period and inputPeriodPK and returns
     * the count as a signed string. It returns "0" when both are the same period. When
     * compare2period gives 1 it walks backward and returns "-n"; when it gives -1 it walks forward
     * and returns "+n". Null comes back when the input period does not exist, has a different
     * period type, compare2period gives any other value, or the walk runs out of neighbours.
     * Example: an input period two steps back from the current one gives "-2".
     */
    public static String getPeriodDistanceByBook(Long bookPK, Long inputPeriodPK) {

        // 1. 获取当前账簿的当前期间
        Long currentPeriodPK = (Long) new FaAssetBookDaoOrmImpl().queryCurrentPeriodByBook(bookPK).getPkValue();
        DynamicObject currentPeriod = FaBaseDaoFactory.getInstance("bd_period").queryOne(currentPeriodPK);

        // 2.2 获取输入期间 endPeriod
        DynamicObject endPeriod = null;
        if (FaBaseDaoFactory.getInstance("bd_period").isExist(inputPeriodPK)) {

            endPeriod = FaBaseDaoFactory.getInstance("bd_period").queryOne(inputPeriodPK);
        }

        // 3. 期间类型判断
        if (endPeriod != null
                && currentPeriod.get("periodtype").toString().equals(endPeriod.get("periodtype").toString())) {
            // 4. 期间对比 if currentPeriod > endPeriod 则向后滚动 if currentPeriod < endPeriod 则向前滚动 if 相等，则返回
            // "0"
            int flag = FaPeriodUtils.compare2period(currentPeriodPK, inputPeriodPK);
            int count = 0;

            if (flag == 0) {
                return "0";
            } else if (flag == 1) {
                // Each pass moves one non-adjustment period and counts it, so adjustment periods
                // never add to the distance. A null neighbour means the chain ended before
                // reaching the target.
                while (currentPeriod.getLong("id") != endPeriod.getLong("id")) {
                    count++;
                    currentPeriod = queryNeighborPeriod(Long.valueOf(currentPeriod.getLong("id")), -1);
                    if (currentPeriod == null) {
                        return null;
                        // 找不到相邻期间，此时认为无法进行对比
                    }
                }
                return "-" + count;
            } else if (flag == -1) {
                while (currentPeriod.getLong("id") != endPeriod.getLong("id")) {
                    count++;
                    currentPeriod = queryNeighborPeriod(Long.valueOf(currentPeriod.getLong("id")), 1);
                    if (currentPeriod == null) {
                        // 找不到相邻期间，此时认为无法进行对比
                        return null;
                    }
                }
                return ("+" + count);
            }
        }

        return null;
    }

    /**
     * Loads the financial card, takes the key of its realcard reference and loads the real card
     * with that key. The financial card must exist and carry a realcard value.
     */
    public static DynamicObject queryRealCardByFinCard(Object finPK) {
        DynamicObject finCard = FaFinCardDaoFactory.getInstance().queryOne(finPK);
        return FaRealCardDaoFactory.getInstance().queryOne(finCard.getDynamicObject("realcard").getPkValue());
    }

    /**
     * Memoizes the main book per organization id in the thread cache, under a key built from the
     * id, reading the columns in assetBookFields. Within one thread, later calls for the same
     * organization reuse the first lookup.
     */
    public static DynamicObject getAsstBookByOrg(final Long orgId) {
        return ThreadCache.get("FaBizUtils.getAssetBookByOrg" + orgId,
                () -> getAsstBookByOrg(orgId, assetBookFields));
    }

    /**
     * Queries the organization's book flagged as main, with the caller's field list. The setDate
     * variants treat a null result as a missing main book.
     */
    public static DynamicObject getAsstBookByOrg(final Long orgId, final String fields) {
        QFilter mainAssbookf = new QFilter("ismainbook", QCP.equals, true);
        QFilter orgf = new QFilter("org", QCP.equals, orgId);
        DynamicObject assBook =
            QueryServiceHelper.queryOne("fa_assetbook", fields, new QFilter[]{mainAssbookf, orgf});
        return assBook;
    }

    /**
     * Returns all books of one organization with the caller's fields, with no main-book or status
     * filter.
     */
    public static DynamicObjectCollection getAsstBookFieldsByOrg(final Long orgId, final String fields) {
        QFilter org = new QFilter("org", QCP.equals, orgId);
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", fields, new QFilter[] {org});
        return assBooks;
    }

    /**
     * Same as the single-organization form, but matches any id in orgIds in one query.
     */
    public static DynamicObjectCollection getAsstBookFieldsByOrg(final Set<Long> orgIds, final String fields) {
        QFilter org = new QFilter("org", QCP.in, orgIds);
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", fields, new QFilter[] {org});
        return assBooks;
    }

    /**
     * Returns all books of the organization with assetBookFields, copied into a plain list.
     * isCurrentDate(Date, Long) checks every one of them.
     */
    public static List<DynamicObject> getAsstBooksByOrg(final Long orgId) {
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("org", QCP.equals, orgId));
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", assetBookFields,
            filters.toArray(new QFilter[0]));
        List<DynamicObject> result = assBooks.stream().collect(Collectors.toList());
        return result;
    }

    /**
     * Like getAsstBooksByOrg, but the status column must also equal 'C'.
     */
    public static List<DynamicObject> getEnableAsstBooksByOrg(final Long orgId) {
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("org", QCP.equals, orgId));
        filters.add(new QFilter("status", QCP.equals, 'C'));
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", assetBookFields,
            filters.toArray(new QFilter[0]));
        List<DynamicObject> result = assBooks.stream().collect(Collectors.toList());
        return result;
    }

    /**
     * Returns the books of any listed organization whose enable column equals '1', as a new list.
     */
    public static List<DynamicObject> getEnableAssetBooksByOrgs(List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.in, orgIds));
        filters.add(new QFilter("enable", QCP.equals, '1'));
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", assetBookFields,
            filters.toArray(new QFilter[0]));
        return new ArrayList<>(assBooks);
    }

    /**
     * Adds a depreciation-use match to the getEnableAssetBooksByOrgs filters and also selects
     * startperiod ahead of assetBookFields.
     */
    public static List<DynamicObject> getEnableAssetBooksByOrgsAndDepreuse(List<Long> orgIds, Long depreuseId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.in, orgIds));
        filters.add(new QFilter("depreuse", QCP.equals, depreuseId));
        filters.add(new QFilter("enable", QCP.equals, '1'));
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook",
            "startperiod," + assetBookFields, filters.toArray(new QFilter[0]));
        return new ArrayList<>(assBooks);
    }

    /**
     * Returns one book for the organization and depreciation use with the caller's fields, without
     * the main-book filter.
     */
    public static DynamicObject getAsstBookByOrgAndDepreuse(final Long orgId, final Long depreuseId,
        final String fields) {
        QFilter depreuseF = new QFilter("depreuse", QCP.equals, depreuseId);
        QFilter orgf = new QFilter("org", QCP.equals, orgId);
        DynamicObject assBook = QueryServiceHelper.queryOne("fa_assetbook", fields, new QFilter[] {depreuseF, orgf});
        return assBook;
    }

    /**
     * Memoizes all books of the organization per thread, under a key built from the id. It selects
     * the current period's begin and end dates, number, code and year alongside org, id,
     * periodtype, curperiod, startperiod, depreuse and ismainbook. The filter is built on every
     * call, but the query runs only when the cache has no entry.
     */
    public static DynamicObjectCollection getAllBookByOrg(Long orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        return ThreadCache.get("FaBizUtils.getAllBookByOrg" + orgId,
            () -> QueryServiceHelper.query("fa_assetbook",
                "org,id,periodtype,curperiod,startperiod,"
                    + "curperiod.beginDate begindate,curperiod.enddate enddate,"
                    + "curperiod.periodnumber periodNumber,curperiod.number number,"
                    + "curperiod.periodyear periodyear,depreuse,ismainbook",
                new QFilter[] {orgFilter}));
    }

    /**
     * 根据组织id获取子组织中被业务核算组织引用的叶子业务核算组织
     *
     * @param orgId 业务核算组织id
     * @return 子组织id
     */
    public static List<Long> getAllChildLeafOrg(Long orgId) {
        // Walks the default org-structure view of tree type "09" downward from orgId. Leaf
        // children are collected, and each non-leaf child is expanded by a recursive call, with
        // one query per visited parent. The HashSet drops organizations reached twice, so the
        // result order is not defined. orgId itself is never included, and an organization with no
        // children yields an empty list.
        Set<Long> res = new HashSet<>();
        DynamicObjectCollection childOrgs = QueryServiceHelper.query("bos_org_structure", "org, isleaf, fullname",
            new QFilter[] {new QFilter("parent", QCP.equals, orgId), new QFilter("view.treetype", QCP.equals, "09"),
                new QFilter("view.isdefault", QCP.equals, "1")});
        for (DynamicObject org : childOrgs) {
            if (org.getBoolean("isleaf")) {
                res.add(org.getLong("org"));
            } else {
                res.addAll(getAllChildLeafOrg(org.getLong("org")));
            }
        }
        return new ArrayList<>(res);
    }

    /**
     * 设置交易日期的取值范围以及当前时间
     *
     * @param view 界面视图
     * @param buinessDate 交易日期属性名称
     * @param dateEndEdit 交易日期控件
     * @param futureBusiness 是否允许未来业务录入
     * @param ifUpdateDate 是否更新日期控件值
     */
    public static void setDate(IFormView view, String buinessDate, DateEdit dateEndEdit, boolean futureBusiness,
        boolean ifUpdateDate) {
        // Each early exit disables the title panel: no organization, no main book, or a main book
        // whose current period has no begin date. Otherwise the control's earliest date is the
        // current period's begin date. Unless future business is allowed, its latest date is the
        // period's end date. The panel is then enabled.
        IDataModel model = view.getModel();
        Date now = new Date();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            view.setEnable(Boolean.FALSE, new String[] {title});
            return;
        }
        Date maxBeginDate = null;
        Date minEndDate = null;
        DynamicObject mainBook = getAsstBookByOrg(org.getLong("id"));
        if (mainBook != null) {
            maxBeginDate = (Date)mainBook.get("begindate");
            minEndDate = mainBook.getDate("enddate");
            if (maxBeginDate == null) {
                view.showTipNotification(String.format(
                    ResManager.loadKDString("%s未设置启用期间。", "FaBizUtils_0", "fi-fa-business", new Object[0]),
                    org.getString("name")));
                view.setEnable(Boolean.FALSE, new String[] {title});
                return;
            }
            dateEndEdit.setMinDate(maxBeginDate);
            if (!futureBusiness) {
                dateEndEdit.setMaxDate(minEndDate);
            }
            // The stored value is held inside the current period. Before the begin date it becomes
            // the begin date; after the end date it becomes the end date with its time stripped;
            // otherwise it is the current time with its time stripped. For example, with a period
            // covering days 1 to 30, a current time on day 31 stores day 30.
            if (ifUpdateDate) {
                if (now.before(maxBeginDate)) {
                    model.setValue(buinessDate, maxBeginDate);
                } else if (now.after(minEndDate)) {
                    model.setValue(buinessDate, DateUtil.stripTime(minEndDate));
                } else {
                    model.setValue(buinessDate, DateUtil.stripTime(now));
                }
            }
            view.setEnable(Boolean.TRUE, new String[] {title});
        } else {
            view.showTipNotification(String
                .format(ResManager.loadKDString("“%s”未设置主账簿。", "FaBizUtils_1", "fi-fa-business", new Object[0]),
                    org.getString("name")));
            view.setEnable(Boolean.FALSE, new String[] {title});
        }
    }

    /**
     * Follows the same rules as the five-argument setDate, with two differences. The value is
     * written to entry row index of the buinessDate field, and neither the end date nor the
     * current time has its time stripped. getAllBookByOrg is also called here, which fills its
     * thread cache for this organization.
     */
    public static void setDate(IFormView view, String buinessDate, DateEdit dateEndEdit, boolean futureBusiness,
        boolean ifUpdateDate, int index) {
        IDataModel model = view.getModel();
        Date now = new Date();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            view.setEnable(Boolean.FALSE, new String[] {title});
            return;
        }
        Date maxBeginDate = null;
        Date minEndDate = null;
        DynamicObject mainBook = getAsstBookByOrg(org.getLong("id"));
        getAllBookByOrg(org.getLong("id"));
        if (mainBook != null) {
            maxBeginDate = (Date)mainBook.get("begindate");
            minEndDate = (Date)mainBook.get("enddate");
            if (maxBeginDate == null) {
                view.showTipNotification(String.format(
                    ResManager.loadKDString("%s未设置启用期间。", "FaBizUtils_0", "fi-fa-business", new Object[0]),
                    org.getString("name")));
                view.setEnable(Boolean.FALSE, new String[] {title});
                return;
            }
            dateEndEdit.setMinDate(maxBeginDate);
            boolean flag = true;
            if (futureBusiness) {
                flag = now.after(maxBeginDate);
            } else {
                dateEndEdit.setMaxDate(minEndDate);
                flag = now.after(maxBeginDate) && now.before(minEndDate);
            }
            if (ifUpdateDate) {
                if (now.before(maxBeginDate)) {
                    model.setValue(buinessDate, maxBeginDate, index);
                } else if (now.after(minEndDate)) {
                    model.setValue(buinessDate, minEndDate, index);
                } else {
                    model.setValue(buinessDate, now, index);
                }
            }
            view.setEnable(Boolean.TRUE, new String[] {title});
        } else {
            view.showTipNotification(String
                .format(ResManager.loadKDString("“%s”未设置主账簿。", "FaBizUtils_1", "fi-fa-business", new Object[0]),
                    org.getString("name")));
            view.setEnable(Boolean.FALSE, new String[] {title});
        }
    }

    /**
     * 设置交易日期
     *
     * @param view 界面视图
     * @param buinessDate 交易日期属性名称
     * @param dateEndEdit 交易日期控件
     * @param futureBusiness 是否允许未来业务录入
     * @param ifUpdateDate 是否更新日期控件值
     *            当改变组织时，且用户当前时间不在启用期间内，且允许/禁止未来业务录入时，是否修改日期控件的值
     */
    public static void setDateDifPeriod(IFormView view, String buinessDate, DateEdit dateEndEdit,
        boolean futureBusiness, boolean ifUpdateDate) {
        IDataModel model = view.getModel();
        Date now = new Date();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            view.setEnable(Boolean.FALSE, new String[] {title});
            return;
        }
        DynamicObject mainBook = getAsstBookByOrg(org.getLong("id"));
        if (mainBook != null) {
            Date begindate = (Date)mainBook.get("begindate");
            Date enddate = (Date)mainBook.get("enddate");
            if (begindate == null) {
                view.showTipNotification(String.format(
                    ResManager.loadKDString("%s未设置启用期间。", "FaBizUtils_0", "fi-fa-business", new Object[0]),
                    org.getString("name")));
                view.setEnable(Boolean.FALSE, new String[] {title});
                return;
            }
            dateEndEdit.setMinDate(begindate);
            boolean flag = true;
            // With future business allowed, flag is true once the current time is past the begin
            // date. Otherwise the current time must also be before the end date, and the control's
            // latest date is set to that end date.
            if (futureBusiness) {
                flag = now.after(begindate);
            } else {
                dateEndEdit.setMaxDate(enddate);
                flag = now.after(begindate) && now.before(enddate);
            }
            // The date is set to the current time when flag holds and to the period end date
            // otherwise, so a current time before the begin date also lands on the end date.
            // Example: for a period covering days 1 to 30 with future business off, a current time
            // on day 31 stores the end date. With future business on, day 31 keeps the current
            // time.
            if (ifUpdateDate) {
                if (flag) {
                    model.setValue(buinessDate, now);
                } else {
                    model.setValue(buinessDate, enddate);
                }
            }
            view.setEnable(Boolean.TRUE, new String[] {title});
        } else {
            // Unlike the setDate variants, this message names a missing asset main book and uses
            // its own resource key.
            view.showTipNotification(String
                .format(ResManager.loadKDString("%s组织未设置资产主账簿。", "FaBizUtils_2", "fi-fa-business",
                    new Object[0]), org.getString("name")));
            view.setEnable(Boolean.FALSE, new String[] {title});
        }

    }

    /**
     * Loads every book of the organization and applies the list form of the check.
     */
    public static boolean isCurrentDate(Date bizDate, Long orgId) {
        List<DynamicObject> assetBooks = getAsstBooksByOrg(orgId);
        Boolean result = isCurrentDate(bizDate, assetBooks);
        return result;
    }

    /**
     * Returns true only if bizDate falls within every book's current period, with both ends
     * inclusive. The first book outside its range returns false at once, and an empty list returns
     * true. Each book must carry the begindate and enddate aliases that assetBookFields selects.
     */
    public static boolean isCurrentDate(Date bizDate, List<DynamicObject> assetBooks) {
        for (DynamicObject book : assetBooks) {
            Date beginDate = book.getDate("begindate");
            Date endDate = book.getDate("enddate");
            if (!(bizDate.compareTo(beginDate) >= 0 && bizDate.getTime() <= endDate.getTime())) {
                return false;
            }
        }
        return true;
    }

    public static DynamicObject checkAllBooksCurPeriod(Long orgId) {
        // Uses the cached book list. It throws KDBizException when the organization has no books
        // and returns null when the books are in more than one current period. Otherwise it
        // returns the first book row, which carries the shared current period and its dates.
        DynamicObjectCollection allBookByOrg = getAllBookByOrg(orgId);
        if (allBookByOrg.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("根据核算组织找不到资产账簿，请检查资产账簿。", "FaBizUtils_3",
                "fi-fa-business", new Object[0]));
        }
        Set<Long> curPeriods = allBookByOrg.stream().map(v -> v.getLong("curperiod")).collect(Collectors.toSet());
        if (curPeriods.size() > 1) {
            return null;
        }
        return allBookByOrg.get(0);
    }

    /**
     * Loads the organization's books through the cached loader, ordered with the main book first,
     * and copies them into a list in the map's iteration order.
     */
    public static List<DynamicObject> loadAssetBookByOrgOrder(Long orgId) {
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("org", QCP.equals, orgId));
        Map<Object, DynamicObject> bookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                assetBookFields, filters.toArray(new QFilter[0]), "ismainbook desc");
        List<DynamicObject> assetBookList = new ArrayList<>(bookMap.size());
        for (Map.Entry<Object, DynamicObject> entry : bookMap.entrySet()) {
            assetBookList.add(entry.getValue());
        }
        return assetBookList;
    }

    /**
     * Returns null when the organization's books agree on one current period, which includes a
     * single book. It returns a localized error text when there are no books or the current
     * periods differ.
     */
    public static String checkOrgBookCurPeriodEqual(Long orgId) {
        // 获取指定核算组织下的资产账簿
        DynamicObjectCollection allBook = getAllBookByOrg(orgId);
        if (allBook == null || allBook.isEmpty()) {
            return ResManager.loadKDString("根据核算组织找不到资产账簿，请检查资产账簿。", "FaBizUtils_4",
                    "fi-fa-business", new Object[0]);
        }
        if (allBook.size() == 1) {
            return null;
        }
        Set<Long> curPeriodIds = allBook.stream().map(v -> v.getLong("curperiod")).collect(Collectors.toSet());
        // 资产账簿下当前期间都一致
        if (curPeriodIds.size() == 1) {
            return null;
        }
        // 返回错误信息
        return ResManager.loadKDString("当前核算组织多账簿当前期间不一致。", "FaBizUtils_5", "fi-fa-business",
                new Object[0]);
    }

    /**
     * Reports whether a field counts as changed. For Integer or Long before values, both sides are
     * parsed from their text and compared as longs, and an after value of 0 counts as unchanged.
     * BigDecimal pairs are compared with compareTo, so 1.0 and 1.00 are equal. Any other values
     * are compared as text, and a null or empty after value counts as unchanged. befValue must be
     * non-null, and in the numeric branch aftValue must be non-null and parse as a long. Example:
     * 5 to 0 gives false, and 5 to 6 gives true.
     */
    public static Boolean checkChangeStatus(Object befValue, Object aftValue) {
        Boolean result = true;
        if (befValue instanceof Integer || befValue instanceof Long) {
            Long bef = Long.parseLong(befValue.toString());
            Long aft = Long.parseLong(aftValue.toString());
            if (aft.equals(0L) || bef.equals(aft)) {
                result = false;
            }
        } else if (befValue instanceof BigDecimal && aftValue instanceof BigDecimal) {
            BigDecimal bef = new BigDecimal(befValue.toString());
            BigDecimal aft = new BigDecimal(aftValue.toString());
            if (bef.compareTo(aft) == 0) {
                result = false;
            }
        } else {
            String bef = befValue.toString();
            String aft = aftValue != null ? aftValue.toString() : null;
            if (aft == null) {
                result = false;
            } else if (bef.equals(aft) || aft.isEmpty()) {
                result = false;
            }
        }

        return result;
    }

    /**
     * @param changeNo true-只比较前后值是否相同 false-新值为空或为0时也视为未更改
     */
    public static Boolean checkChangeStatus(Object befValue, Object aftValue, boolean changeNo) {
        Boolean result = true;
        if (befValue instanceof Integer || befValue instanceof Long) {
            Long bef = Long.parseLong(befValue.toString());
            Long aft = Long.parseLong(aftValue.toString());
            if (changeNo) {
                if (bef.equals(aft)) {
                    result = false;
                }
            } else {
                if (aft.equals(0L)) {
                    result = false;
                }
                if (bef.equals(aft)) {
                    result = false;
                }
            }
        } else if (befValue instanceof BigDecimal && aftValue instanceof BigDecimal) {
            BigDecimal bef = new BigDecimal(befValue.toString());
            BigDecimal aft = new BigDecimal(aftValue.toString());
            if (bef.compareTo(aft) == 0) {
                result = false;
            }
        } else {
            String bef = befValue.toString();
            String aft = aftValue != null ? aftValue.toString() : null;
            if (changeNo) {
                if (bef.equals(aft)) {
                    result = false;
                }
            } else {
                if (aft == null) {
                    result = false;
                } else if (bef.equals(aft) || aft.isEmpty()) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * 判断是否是始用客户
     *
     * @return true-始用客户 false-非始用客户
     */
    public static boolean isNewCustomer() {
        // 如果实物卡片未开始使用 则是始用客户
        SqlBuilder querySql = new SqlBuilder();
        // Any row in the real card table means cards are already in use. The query returns at most
        // one id, and the try block closes the DataSet.
        querySql.append("select top 1 fid from t_fa_card_real;");
        try (DataSet dataSet = DB.queryDataSet("kd.fi.fa.business.utils.FaBizUtils.isNewCustomer", DBRoute.of("fa"), querySql)) {
            return !dataSet.hasNext();
        }
    }

    /**
     * 过滤期间对应出来中已存在 合并开票/清理开票 当前期间 业务单据的业务主数据id
     *
     * @param periodId2RealMasterIdsMap key-期间id value-实物卡片中资产数据master状态是业务的业务主数据id
     * @param entityName 业务单据名称
     * @return 过滤掉期间中已存在该期间的业务单据的业务主数据id
     */
    public static Set<Long> filterHasCurPeriodBizFinIds(Map<Long, Set<Long>> periodId2RealMasterIdsMap, String entityName) {
        // For each period, queries which of its ids already appear in a bill of entityName for
        // that period, and collects all of them into one set. The result holds the ids that were
        // found. A null or empty map returns an empty set. Periods with an empty id set are
        // skipped, so no query runs for them.
        Set<Long> resultRealMasterIds = new HashSet<>(16);
        if (periodId2RealMasterIdsMap == null || periodId2RealMasterIdsMap.isEmpty()) {
            return resultRealMasterIds;
        }
        for (Map.Entry<Long, Set<Long>> entry : periodId2RealMasterIdsMap.entrySet()) {
            Long periodId = entry.getKey();
            Set<Long> realMasterIds = entry.getValue();
            if (CollectionUtils.isEmpty(realMasterIds)) {
                continue;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            switch (entityName) {
                case "fa_mergebill":
                    // 查询出来期间中已经存在 合并开票 单据的资产数据
                    sqlBuilder.append("select a.finrealcardid realmasterid from t_fa_merge_in a inner join "
                        + "t_fa_mergebill b on a.fid = b.fid where ");
                    // appendIn adds an IN condition over this period's ids, so the statement grows
                    // with the size of each set.
                    sqlBuilder.appendIn(" a.finrealcardid ", realMasterIds.toArray(new Long[0]));
                    sqlBuilder.append(" and b.fmergeperiodid = ?;", new Object[] {periodId});
                    break;
                case "fa_clearbill":
                    // 已整单完成情况不计算
                    // 查询出来期间中已经存在 清理 单据的资产数据
                    sqlBuilder.append("select a.frealcardid realmasterid from t_fa_clrbillentry_d a inner join "
                        + "t_fa_clrbill b on a.fid = b.fid where ");
                    sqlBuilder.appendIn(" a.frealcardid ", realMasterIds.toArray(new Long[0]));
                    sqlBuilder.append(" and b.fclearperiodid = ? and a.fisclearall != '1';",
                        new Object[] {periodId});
                    break;
                default:
                    logger.error("filterHasCurPeriodBizFinIds -> 暂不支持的entityName[{}]", entityName);
            }
            // One query runs per period. Every returned realmasterid is added, and the set removes
            // duplicates across periods.
            try (DataSet dataSet = DB.queryDataSet("kd.fi.fa.business.utils.FaBizUtils.filterHasCurPeriod"
            + "BizFinIds", DBRoute.of("fa"), sqlBuilder)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    resultRealMasterIds.add(row.getLong("realmasterid"));
                }
            }
        }
        return resultRealMasterIds;
    }

    /**
     * 获取operationresult中的错误信息
     *
     * @param result operationresult
     * @return 错误信息(结果为null则是异常，为空则表示成功，不为空则表示是失败)
     */
    public static String getOpResErrorMsg(OperationResult result) {
        // 结果为null 表示背后有异常,不为null表示没有异常
        if (result == null) {
            return null;
        }
        // 结果为成功 则为空
        if (result.isSuccess()) {
            return StringUtils.getEmpty();
        }
        // 结果为失败 获取错误信息
        List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
        // Messages from every error or validation entry are appended in list order, with no
        // separator between them.
        StringBuilder sbMsg = new StringBuilder();
        for (IOperateInfo info : allError) {
            sbMsg.append(info.getMessage());
        }
        return sbMsg.toString();
    }

    /**
     * Builds a new object of realBaseType and copies each property whose name also exists on the
     * real card's type. Properties the card lacks keep whatever createInstance gave them. A null
     * card returns null.
     */
    public static DynamicObject realCard2RealCardBaseData(DynamicObject realCard, DynamicObjectType realBaseType) {
        if (realCard == null) {
            return null;
        }
        DynamicObject realCardBase = (DynamicObject) realBaseType.createInstance();
        DataEntityPropertyCollection realBaseDataProperties = realBaseType.getProperties();
        DataEntityPropertyCollection realCardProperties = realCard.getDataEntityType().getProperties();
        for (IDataEntityProperty property : realBaseDataProperties) {
            String propName = property.getName();
            if (realCardProperties.containsKey(propName)) {
                realCardBase.set(propName, realCard.get(propName));
            }
        }
        return realCardBase;
    }

    /**
     * Key of the title panel that the date-setting methods enable or disable.
     */
    static final String title = "titlepanelflex";
    static final String content = "contentpanelflex";
    /**
     * Field list for book queries. begindate, enddate, periodNumber and periodyear are aliases for
     * columns of the book's current period, and the date methods and isCurrentDate read them by
     * these alias names.
     */
    static final String assetBookFields =
        "id,periodtype,curperiod,org,status,depreuse,name,curperiod.beginDate begindate,"
            + "curperiod.enddate enddate,curperiod.periodnumber periodNumber,curperiod.periodyear periodyear";
}
