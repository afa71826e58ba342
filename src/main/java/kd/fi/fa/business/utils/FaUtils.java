/*
 * Gathers static helpers that fixed-asset forms and services call to look up asset books,
 * accounting periods, real cards and financial cards, and to show card error messages. Most card
 * checks follow one chain. getMainBookByOrg finds an organization's main book, and its periodtype
 * feeds getPeriodByDate, which finds the non-adjustment period containing a date. That period's id
 * and dates then filter fa_card_fin rows. Financial-card lists are trimmed by filterFinCards
 * against each book's current period, which also zeroes month and year change fields on cards
 * booked earlier. All static fields are final; showDepreAnalyzeButton keeps its click count in the
 * form's page cache.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

public class FaUtils {
    public static final String ALGOKEY = "kd.fi.fa.utils.FaUtils";
    /**
     * 存放tab页签的标签ID
     */
    public static final String TABAP = "tabap";
    /**
     * Field and entity keys that getVouncherId uses to read ai_daptracker relation rows and their
     * voucher id; BILLNO, ID and GL_VOUCHER are public for callers and are not read by the methods
     * here.
     */
    public static final String SOURCEBILLID = "sourcebillid";
    public static final String AI_DAPTRACKER = "ai_daptracker";
    public static final String VOUCHERID = "voucherid";
    public static final String BILLNO = "billno";
    public static final String ID = "id";
    public static final String GL_VOUCHER = "gl_voucher";
    /**
     * 清理单标识
     */
    public static final String FA_CLRBILL = "fa_clrbill";
    /**
     * 超出则分批查询
     */
    private static final int BATCH_SELECT_NUM = 999;

    /**
     * Column list shared by getMainBookByOrg, getMainBookDyByOrg, getMainBookDyByOrgIds and
     * getMainBookByOrgIds; the card lookups below read periodtype from the returned row, so that
     * column must stay in the list.
     */
    private static final String QUERY_MAIN_BOOK_FIELD = Fa.comma("id", "periodtype", "basecurrency", "curperiod", "startperiod", "depresystem", "status", "org", "enable", "depreuse");
    private static final Log logger = LogFactory.getLog(FaUtils.class);

    /**
     * 判断字段是否为空
     * @param model
     * @param field
     * @return
     */
    public static Boolean isFieldEmpty(IDataModel model,String field){
        // True both when the model has no data entity and when the field value is null; an empty
        // string or a zero counts as filled.
        DynamicObject dynObj = model.getDataEntity();
        return dynObj == null || dynObj.get(field) == null;
    }

    /**
     * 移除 _id
     * @param str
     * @return
     */
    public static String removeString_id(String str){
        // Needs more than three characters, so "_id" alone comes back unchanged; the suffix test
        // ignores case, so "org_ID" gives "org" while "orgid" stays as it is.
        if(str.length()>3&&str.substring(str.length()-3).equalsIgnoreCase("_id")){
            return str.substring(0,str.length()-3);
        }
        return str;
    }

    /**
     * 判断是否为零
     * @param num
     * @return
     */
    public static Boolean isZero(Object num){
        // Matches only strings made of zeros, optionally followed by a dot and more zeros: "0",
        // "00", "0." and "0.000" give true, while "0.01", "-0", ".0" or a BigDecimal printed as
        // "0E-8" give false. A null argument throws from toString.
        return Pattern.matches("(0+\\.0*)|(0+)", num.toString());
    }

    public static String parseDateByFormatString(Date date,String format){
        // A null date yields null rather than an empty string; a new SimpleDateFormat is built on
        // each call, so no formatter instance is shared between threads.
        if(date==null) return null;
        SimpleDateFormat simple = new SimpleDateFormat(format);
        return simple.format(date);
    }
    /**
     * 获取选择行主键(要求对应列表必须使用主键)
     * @param view
     * @return
     */
    public static Object[] getSelectedPks(IFormView view) {
        // 判断是否选择
        Object[] pkArr = null;
        // The cast requires a list view; any other view type throws ClassCastException. No
        // selection gives an empty array, never null, and each slot holds the row's primary key in
        // selection order.
        ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
        if (selectedRows.size() > 0) {
            pkArr = new Object[selectedRows.size()];
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow selectedRow = selectedRows.get(i);
                pkArr[i] = selectedRow.getPrimaryKeyValue(); // 获取数据的主键
            }
        } else {
            pkArr = new Object[0];
        }
        return pkArr;
    }

    public static boolean isF7(IFormView view) {
        // Casts the show parameter, so the view must have been opened as a list; the result is
        // whether that list was opened in lookup mode.
        ListShowParameter listShowParameter = (ListShowParameter)view.getFormShowParameter();
        return listShowParameter.isLookUp();
    }

    /**
     * Tab方式打开表单
     *
     * @param formId 表单标识(plugin id)
     * @param formName 表单名称
     * @param pkValue 创建的表单的主键
     * @param view 当前视图view
     */
    public static void showTabForm(String formId, String formName, Object pkValue, IFormView view) {
        // Opens the form in a new main tab in edit status. The parent form id is copied from the
        // current view's own parent, so the new tab hangs under the same parent as this view
        // rather than under this view.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setCaption(formName);
        parameter.getOpenStyle().setTargetKey(FaUtils.TABAP);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);
        view.showForm(parameter);
    }

    public static void showTabForm(String formId, String formName, Object pkValue, IFormView view , OperationStatus opStatus , boolean hasRight) {
        // Same as the four-argument overload except that the caller chooses the operation status
        // and the hasRight flag set on the show parameter.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setCaption(formName);
        parameter.getOpenStyle().setTargetKey(FaUtils.TABAP);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(opStatus);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setHasRight(hasRight);
        parameter.setFormId(formId);
        view.showForm(parameter);
    }

    /**
     * 查询rowPK对应的凭证ID(ListView)
     * @param rowPk
     * @return
     */
    public static Object getRowPk(Object rowPk) {
        // The key is turned into text and parsed as a long inside getVouncherId, so a non-numeric
        // key throws NumberFormatException.
        String rowPkv = rowPk.toString();
        return getVouncherId(rowPkv);
    }

    /**
     * 查询rowPK对应的实物卡片ID(ListView)
     * 要求列表模型必须使用分录传参数
     * @param rowIndex
     * @return
     */
    public static Object getRowRealCardNo(int rowIndex, IFormView view) {
        // rowIndex indexes the list's full current row collection, not only the selected rows; the
        // row must carry both a bill key and an entry key, otherwise toString throws.
        ListSelectedRow selectedRow = ((IListView) view).getCurrentListAllRowCollection().get(rowIndex);
        String rowPk = selectedRow.getPrimaryKeyValue().toString();
        String rowEntryPk = selectedRow.getEntryPrimaryKeyValue().toString();
        return getRealCardId(rowPk, rowEntryPk);
    }

    /**
     * 根据源单id从关系表中将凭证id查出来
     *
     * @param fid
     * @return
     */
    public static String getVouncherId(String fid) {
        // Reads the ai_daptracker rows whose source bill id equals fid and returns the voucher id
        // of the first row only; no row gives an empty string, never null. fid must be numeric
        // text or parseLong throws.
        String voucherid = "";
        QFilter filterRe = new QFilter(SOURCEBILLID, "=", Long.parseLong(fid));
        QFilter[] filte1 = new QFilter[]{filterRe};
        ORM orm = ORM.create();
        List<DynamicObject> listDO = orm.query(AI_DAPTRACKER, filte1);
        DynamicObject relation = null;
        if(listDO == null || listDO.size() == 0) {
            return voucherid;
        } else{
            relation = listDO.get(0);
            voucherid = relation.getString(VOUCHERID);
        }
        return voucherid;
    }

    /**
     * 从清理单中将实物卡片id查出来
     *
     * @param fid
     * @return
     */
    public static String getRealCardId(String fid, String rowEntryPk) {
        // A blank bill id gives null. Otherwise the fa_clearbill record is loaded and its
        // detail_entry rows are scanned for the entry whose key text equals rowEntryPk. The result
        // is that entry's realcard key as text, null when the entry has no real card, or an empty
        // string when no entry matches.
        if(StringUtils.isEmpty(fid)) {
            return null;
        }
        ORM.create();
        DynamicObject realcardId = BusinessDataServiceHelper.loadSingle(fid, "fa_clearbill");
        DynamicObjectCollection entrys = (DynamicObjectCollection)realcardId.get("detail_entry");
        String realCardPk = "";
        for (DynamicObject entry : entrys) {
            if (rowEntryPk.equals(String.valueOf(entry.getPkValue()))) {
                DynamicObject realCard = entry.getDynamicObject("realcard");
                if (realCard == null) {
                    return null;
                }
                realCardPk = String.valueOf(realCard.getPkValue());
                break;
            }
        }
        return realCardPk;
    }

    /**
     * 获取凭证号，已由标准控件处理，这里只返回空结果
     * @param fids
     * @return
     */
    public static Map<String,String> getVouncherNumber(List<String> fids){
        // Returns an empty, mutable map whatever fids holds; the info log line is the only side
        // effect.
        Map<String, String> map = new HashMap<String, String>(1);
        logger.info("不通过业务方获取凭证号，已集成标准控件处理");
        return map;
    }

    /**
     * 设置默认核算组织
     * 当前组织在可选范围内时取当前组织，否则取第一个
     * @param items
     * @return
     */
    public static String getDefaultOrgId(List<ComboItem> items) {
        // Returns the current request organization's id as text when any item's value equals it.
        // Null items and empty values are skipped; a non-numeric value throws
        // NumberFormatException. With no match the first item's value is returned, so an empty
        // list throws IndexOutOfBoundsException. Example: items "10" and "20" with current org 20
        // give "20"; with current org 30 they give "10".
        Long currOrgId = RequestContext.get().getOrgId();
        for (int i = 0; i < items.size(); i++) {
            if(null != items.get(i) && items.get(i).getValue().length() != 0){
                Long nextId = Long.parseLong(items.get(i).getValue());
                // 判断当前登录组织是否在权限范围
                if (nextId.longValue() == currOrgId.longValue()){
                    return currOrgId.toString();
                }
            }
        }
        String defaultStr = items.get(0).getValue();
        //不管有没有, 都是第一个
        return defaultStr;
    }

    /**
     * 根据日期获取其取值的期间
     * @param date
     * @param periodType
     * @return
     */
    public static DynamicObject getPeriodByDate(Date date, long periodType) {
        // Delegates to the query overload with a fixed column list and returns the first period by
        // number, or null when no non-adjustment period of this type contains the date.
        String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
        DynamicObjectCollection period = getPeriodByDate(date, selectField, periodType);
        if(!period.isEmpty()) {
            return (DynamicObject)period.get(0);
        }
        return null;
    }

    /**
     * 根据日期获取其取值的期间
     * @param date
     * @param selectField
     * @param periodType
     * @return
     */
    public static DynamicObjectCollection getPeriodByDate(Date date, String selectField,long periodType) {
        // Keeps periods of the given type whose begin and end dates enclose the date, inclusive at
        // both ends, and excludes adjustment periods. Rows are sorted by number. For a period
        // running from the 1st to the 31st, dates on the 1st and on the 31st both match.
        QFilter f = new QFilter("beginDate", "<=", date);
        QFilter g = new QFilter("enddate", ">=", date);
        QFilter t = new QFilter("periodtype", "=", periodType);
        QFilter i = new QFilter("isadjustperiod", "=", false);
        return QueryServiceHelper.query("bd_period", selectField, new QFilter[] { f,g,t,i }, "number");
    }

    /**
     * 判断组织下是否存在租赁合同初始化生成的实物卡片
     * @param orgId
     * @return
     */
    public static boolean existsLeaseRealCard(long orgId) {
        // Filters on org and on the sourceflag value named INITLEASECONTRACT; true as soon as any
        // fa_card_real row matches.
        QFilter[] initContractCardFilter = {
            new QFilter("org", "=", orgId),
            new QFilter("sourceflag", "in", new String[]{SourceFlagEnum.INITLEASECONTRACT.name()})};
        return QueryServiceHelper.exists("fa_card_real", initContractCardFilter);
    }

    /**
     * 判断该组织和折旧用途下是否存在财务卡片
     *
     * @param org
     * @param depreuse
     * @return
     */
    public static boolean existsFincardByOrgAndDepreuse(long org, long depreuse){
        // Counts only financial cards whose endperiod equals 99999999999, the same value
        // filterFinCards falls back to when a card has no end period; rows closed at another end
        // period are ignored.
        QFilter orgFil = new QFilter("org", "=", org);
        QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
        QFilter endperiodFil = new QFilter("endperiod", "=", 99999999999L);
        return QueryServiceHelper.exists("fa_card_fin", new QFilter[] { orgFil, depreuseFil, endperiodFil });
    }

    /**
     * 获取该组织和折旧用途下的财务卡片
     *
     * @param org
     * @param depreuse
     */
    public static DynamicObjectCollection getFincardByOrgAndDepreuse(long org, long depreuse){
        // Same filter as existsFincardByOrgAndDepreuse, but returns the matching rows with only
        // their id column.
        QFilter orgFil = new QFilter("org", "=", org);
        QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
        QFilter endperiodFil = new QFilter("endperiod", "=", 99999999999L);
        DynamicObjectCollection fincard = QueryServiceHelper.query("fa_card_fin", "id", new QFilter[] { orgFil, depreuseFil, endperiodFil });
        return fincard;
    }

    /**
     * 通过资产组织id获取主账簿数据
     * @param orgId
     * @return
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        // Reads the organization's main book (ismainbook = "1") with the columns in
        // QUERY_MAIN_BOOK_FIELD; null when the organization has none. The getCurRealCard family
        // takes periodtype from this row.
        QFilter mainF = new QFilter("ismainbook", "=", "1");
        QFilter orgF = new QFilter("org", "=", orgId);
        DynamicObject mainBook = QueryServiceHelper.queryOne("fa_assetbook", FaUtils.QUERY_MAIN_BOOK_FIELD, new QFilter[]{mainF, orgF});
        return mainBook;
    }

    /**
     * 通过组织获取主账簿数据
     * @param orgId
     * @return
     */
    public static DynamicObject loadMainBookByOrg(Long orgId) {
        // Loads the main book through the cache helper as a full object rather than a column
        // query, so every fa_assetbook field can be read.
        QFilter mainF = new QFilter("ismainbook", "=", "1");
        QFilter orgF = new QFilter("org", "=", orgId);
        return BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", new QFilter[]{mainF, orgF});
    }

    /**
     * 通过资产组织id获取主账簿数据
     * @param orgId
     * @return
     */
    public static DynamicObject getMainBookDyByOrg(Long orgId) {
        QFilter mainF = new QFilter("ismainbook", "=", "1");
        QFilter orgF = new QFilter("org", "=", orgId);
        // Loads through the cache with the shared column list and returns the first value of the
        // resulting map, or null when it is empty; if several books match, which one comes first
        // depends on the map's iteration order.
        Map<Object, DynamicObject> mainBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", QUERY_MAIN_BOOK_FIELD, new QFilter[]{mainF, orgF});
        Collection<DynamicObject> mainBook = mainBookMap.values();
        if(mainBook.size()>0){
            return (DynamicObject)mainBook.toArray()[0];
        }
        return null;
    }

    /**
     * 通过资产组织id集合获取主账簿数据
     * @param orgIds
     * @return
     */
    public static Collection<DynamicObject> getMainBookDyByOrgIds(Set<Long> orgIds) {
        QFilter mainF = new QFilter("ismainbook", "=", "1");
        // Filters with "in" over the organization ids and returns the values of the cache map
        // keyed by book id.
        QFilter orgF = new QFilter("org", "in", orgIds);
        Map<Object, DynamicObject> mainBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", QUERY_MAIN_BOOK_FIELD, new QFilter[]{mainF, orgF});
        return mainBookMap.values();
    }

    /**
     * 获取主账簿数据
     */
    public static DynamicObjectCollection getMainBookByOrgIds(Set<Long> orgIds) {
        QFilter mainF = new QFilter("ismainbook", "=", "1");
        QFilter orgF = new QFilter("org", "in", orgIds);
        // Column-query counterpart of getMainBookDyByOrgIds, returning plain query rows instead of
        // cached objects.
        DynamicObjectCollection mainBooks = QueryServiceHelper.query("fa_assetbook", QUERY_MAIN_BOOK_FIELD, new QFilter[]{mainF, orgF});
        return mainBooks;
    }

    /**
     * 获取截至业务日期下没清理的实物卡片
     *
     * @param date
     * @param orgId
     * @return
     */
    public static List<Long> getCurRealCard(Date date, Long orgId) {
        // Delegates with includeBef false, so only cards whose business period is not later than
        // the date's period are returned.
        return  getCurRealCard(date, orgId, Boolean.FALSE);
    }

    /**
     * 获取截至业务日期下没清理（可以包含本期）的实物卡片
     * 取后续的时候, 本期数据算在其中
     * @param date
     * @param orgId
     * @return
     */
    public static List<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef) {
        // Returns null, not an empty list, when the organization has no main book; a date outside
        // every period of the book's period type throws KDBizException quoting the date.
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            return null;
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。", "FaUtils_0", "fi-fa-business", new Object[0]), date == null ? " " : date));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        if (!includeBef) {// 只取业务期间不晚于本期的数据
            filters.add(new QFilter("bizperiod", "<=", period.get("id")));
        }
        // endperiod >= period keeps cards still open in the date's period; with includeBef true
        // the bizperiod bound above is dropped, so cards booked in later periods come back too.
        // The list is not deduplicated, so a real card with several matching financial rows
        // appears once per row.
        filters.add(new QFilter("endperiod", ">=", period.get("id")));
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin", "realcard", filterArr);
        ArrayList<Long> cardList = new ArrayList<Long>();
        for (DynamicObject card : cards) {
            cardList.add(Long.valueOf(card.getLong("realcard")));
        }
        return cardList;
    }

    /**
     * 获取可以减值的实物卡片
     * @param orgId
     * @return
     */
    public static Set<Long> getDecValCard(DynamicObject dataEntity, Long orgId, Boolean includeBef, Set<Long> readCardIds) {
        // The org and depreuse references are read from dataEntity. Books of that pair with status
        // C are loaded through the cache and the first one is used; no book, or a book without a
        // current period, throws KDBizException. The depreciation system's assetpolicy_entry rows
        // then decide in filterNoDecCards which of readCardIds may be devalued.
        Set<Long> existsIds = new HashSet<>();
        final DynamicObject org = dataEntity.getDynamicObject("org");
        final DynamicObject depreuse = dataEntity.getDynamicObject("depreuse");
        Map<Object, DynamicObject> assetBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook", "curperiod, depresystem", new QFilter[]{new QFilter("org", "=", org.getLong("id")),
                new QFilter("status", "=", BillStatus.C.toString()),
                new QFilter("depreuse", "=", depreuse.getLong("id"))});
        if (assetBooks == null || assetBooks.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("获取资产账簿出错。", "FaUtils_1", "fi-fa-business", new Object[0]));
        } else {
            DynamicObject assetBook = (DynamicObject)assetBooks.values().iterator().next();
            DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
            if (currentPeriod == null) {
                throw new KDBizException(ResManager.loadKDString("请先维护资产组织的启用期间。", "FaUtils_2", "fi-fa-business", new Object[0]));
            } else {
                DynamicObject depresystem = assetBook.getDynamicObject("depresystem");
                List<DynamicObject> assetPolicy = depresystem.getDynamicObjectCollection("assetpolicy_entry");
                existsIds = filterNoDecCards(dataEntity, org, depreuse, assetPolicy, readCardIds);
                return existsIds;
            }
        }
    }

    /**
     * Returns the realcardmasterid of each financial card that passes the period filters and whose
     * closest matching asset category policy allows devaluation. Cards must have status C, match
     * org and depreuse, be among readCardIds, and satisfy bizperiod <= devalueperiod < endperiod.
     */
    private static Set<Long> filterNoDecCards(DynamicObject dataEntity, DynamicObject org, DynamicObject depreuse, List<DynamicObject> assetPolicy, Set<Long> readCardIds) {
        Set<Long> realcardids = new HashSet<>(10);
        DynamicObject devalueperiod = dataEntity.getDynamicObject("devalueperiod");
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter periodFilter = new QFilter("bizperiod", "<=", devalueperiod.getPkValue());
        QFilter endperiodFilter = new QFilter("endperiod", ">", devalueperiod.getPkValue());
        QFilter finStatus = new QFilter("billstatus", "=", BillStatus.C.toString());
        QFilter depreuseFilter = new QFilter("depreuse", "=", depreuse.getPkValue());
        QFilter realCardFilter = new QFilter("realcardmasterid", "in", readCardIds);
        QFilter[] filters = new QFilter[]{orgFilter, periodFilter, endperiodFilter, finStatus, depreuseFilter, realCardFilter};
        String selectorStr = String.join(",", "realcard", "assetcat.longnumber  longnumber", "number", "realcardmasterid");
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
            selectorStr,
            filters);
        // Collects the policy rows' category ids so that all their long numbers are fetched in one
        // query instead of once per card.
        Set<Long> catId = new HashSet<>(assetPolicy.size());
        for(DynamicObject row: assetPolicy) {
            DynamicObject entry = row.getDynamicObject("assetcat");
            catId.add(entry.getLong("id"));
        }

        DynamicObjectCollection catoryColls = QueryServiceHelper.query("fa_assetcategory", "id, longnumber", new QFilter[]{
            new QFilter("id", "in", catId)});
        Map<Long, String> catLongNumberMap = new HashMap<>(catoryColls.size());
        for(DynamicObject cat: catoryColls) {
            catLongNumberMap.put(cat.getLong("id"), cat.getString("longnumber"));

        }
        // A policy row allows devaluation when its decpolicy is "2", "3" or "4"; any other value
        // leaves isdevalue false.
        final String DEV1 = "2";
        final String DEV2 = "3";
        final String DEV4 = "4";
        for(DynamicObject finCard: finCards) {
            // flg holds the smallest length difference found so far; starting at 999 lets the
            // first matching row win. A later row replaces it only with a strictly smaller
            // difference, so when two rows name the same category the first one listed is kept.
            int flg = 999;
            boolean isdevalue = false;
            String assetcat = finCard.getString("longnumber");
            // Cards whose category has no long number are skipped and never returned.
            if (assetcat == null){
                continue;
            }
            String catLongNumber = null;
            // 取长编码匹配最近的资产类别的减值政策
            for(DynamicObject row: assetPolicy) {
                DynamicObject cat = row.getDynamicObject("assetcat");
                catLongNumber = catLongNumberMap.get(cat.getLong("id"));
                // This picks the closest matching category. Among policy rows whose long number is
                // the card's or a dot-separated ancestor of it, the one with the smallest length
                // difference wins. Example: card "01.02.03" against policies "01" (difference 6)
                // and "01.02" (difference 3) takes the "01.02" policy.
                final int diff = assetcat.length() - catLongNumber.length();
                if ((assetcat.equals(catLongNumber) || assetcat.startsWith(catLongNumber + ".")) && diff < flg) {
                    flg = diff;
                    String dec = row.getString("decpolicy");
                    isdevalue = (DEV1.equals(dec) || DEV2.equals(dec) || DEV4.equals(dec));
                    // A difference of 0 means the row is for the card's own category, which no
                    // other row can beat, so the scan stops.
                    if (flg == 0){
                        break;
                    }
                }
            }
            if (isdevalue) {
                realcardids.add(finCard.getLong("realcardmasterid"));
            }
        }
        return realcardids;
    }

    /**
     * 预判后续业务时调取的根据卡片编码取卡片信息的方法
     * @param date
     * @param orgId
     * @param includeBef
     * @param readCardIds
     * @param cardNumbers 检查的卡片信息
     * @param businessType 业务类型
     * @return
     */
    public static Set<String> getCurRealCard4Future(Date date, Long orgId, Boolean includeBef, Set<Long> readCardIds, Set<String> cardNumbers, BusyTypeDetailEnum businessType) {
        // Number-based variant of the six-argument getCurRealCard. It keeps the cardNumbers that
        // are still open after the date's period and whose finaccountdate is on or before the
        // period's begin date (includeBef true) or end date (false). It then drops the numbers of
        // real cards reported by the future-business check. No main book gives an empty set; no
        // period for the date throws.
        Set<String> existsNumbers = new HashSet<>(cardNumbers.size());
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            logger.info(String.format("主账簿为空，orgId：%s",orgId));
            return existsNumbers;
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。", "FaUtils_0", "fi-fa-business", new Object[0]), date == null ? " " : date));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("endperiod", ">", period.get("id")));
        filters.add(new QFilter("number", "in", cardNumbers));
        if(includeBef) {
            filters.add(new QFilter("finaccountdate", "<=", period.getDate("begindate")));
        } else {
            filters.add(new QFilter("finaccountdate", "<=", period.getDate("enddate")));
        }
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        // The DataSet sits in try-with-resources so its cursor is closed even when reading a row
        // throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("fa_card_fin", "fa_card_fin", "number", filterArr, null)) {
            while (ds.hasNext()) {
                existsNumbers.add(ds.next().getString("number"));
            }
        }
        logger.info(String.format("不是未来期间入账的实物卡片id：%s", existsNumbers));
        // 检查是否存在后续业务
        Set<Object> futureBizRealCards = new FutureBizChecker(null, orgId, new HashSet<>(readCardIds), date, businessType).checkAndReturnRealCard();
        logger.info(String.format("存在后续业务的实物卡片id：%s", futureBizRealCards));
        QFilter[] futureRealFilters = new QFilter[]{new QFilter("id", "in", futureBizRealCards)};
        // The checker returns real card ids, so they are translated to numbers through
        // fa_card_real before being removed from the number set.
        DynamicObjectCollection futureNumberList = QueryServiceHelper.query("fa_card_real", "number", futureRealFilters);
        Set<String> futureNumberSet = futureNumberList.stream().map(v -> v.getString("number")).collect(Collectors.toSet());
        existsNumbers.removeAll(futureNumberSet);
        logger.info(String.format("校验通过的实物卡片id：%s", existsNumbers));
        return existsNumbers;
    }

    @Deprecated
    public static Set<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef, Set<Long> readCardIds) {
        // Keeps the older signature by fixing the business type to REAL_FIN_CHG and passing no
        // depreciation-use id.
        return getCurRealCard(date, orgId, includeBef, readCardIds, BusyTypeDetailEnum.REAL_FIN_CHG, null);
    }

    /**
     * 获取截至业务日期下没清理（可以包含本期）的实物卡片,并排除未来期间入账和存在后续业务的实物卡片
     * @param date
     * @param orgId
     * @return
     */
    public static Set<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef, Set<Long> readCardIds,
                                           BusyTypeDetailEnum businessType, Long billDepreUseId) {
        // Collects the readCardIds whose financial cards are still open after the date's period
        // (endperiod strictly greater). They must also be booked no later than the period's begin
        // date when includeBef is true, or its end date otherwise. Example: for a period from the
        // 1st to the 31st, a card booked on the 15th is kept with includeBef false and dropped
        // with true. Ids from FutureBizChecker are removed afterwards.
        Set<Long> existsIds = new HashSet<>();
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            logger.info(String.format("主账簿为空，orgId：%s",orgId));
            return existsIds;
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。", "FaUtils_3", "fi-fa-business", new Object[0]), date == null ? " " : date));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("endperiod", ">", period.get("id")));
        filters.add(new QFilter("realcardmasterid", "in", readCardIds));
        if(includeBef) {// 只取本期开始前入账的数据
            filters.add(new QFilter("finaccountdate", "<=", period.getDate("begindate")));
        } else {
            filters.add(new QFilter("finaccountdate", "<=", period.getDate("enddate")));
        }

        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        try (DataSet ds = QueryServiceHelper.queryDataSet("fa_card_fin", "fa_card_fin", "realcardmasterid", filterArr, null)) {
            while (ds.hasNext()) {
                existsIds.add(ds.next().getLong("realcardmasterid"));
            }
        }
        logger.info(String.format("不是未来期间入账的实物卡片id：%s", existsIds));
        // 检查是否存在后续业务
        Set<Object> futureBizRealCards = new FutureBizChecker(null, orgId, new HashSet<>(readCardIds), date, businessType, billDepreUseId).checkAndReturnRealCard();
        logger.info(String.format("存在后续业务的实物卡片id：%s", futureBizRealCards));
        // removeAll uses equals, so a reported id removes an entry only when it is a Long equal to
        // the stored value.
        existsIds.removeAll(futureBizRealCards);
        logger.info(String.format("校验通过的实物卡片id：%s", existsIds));
        return existsIds;
    }

    /**
     * 获取实时期数据
     * @param date
     * @param orgId
     * @param readCardIds
     */
    public static Set<Long> getRealCardCurFin(Date date, Long orgId, Set<Long> readCardIds) {
        // Filters on the realcard field rather than realcardmasterid and always uses the period's
        // end date, with no future-business check; the result is the part of readCardIds booked by
        // the end of the date's period and still open after it.
        Set<Long> existsIds = new HashSet<>();
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            logger.info(String.format("主账簿为空，orgId：%s",orgId));
            return existsIds;
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。", "FaUtils_3", "fi-fa-business", new Object[0]), date == null ? " " : date));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("endperiod", ">", period.get("id")));
        filters.add(new QFilter("realcard", "in", readCardIds));
        filters.add(new QFilter("finaccountdate", "<=", period.getDate("enddate")));

        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        try (DataSet ds = QueryServiceHelper.queryDataSet("fa_card_fin", "fa_card_fin", "realcard", filterArr, null)) {
            while (ds.hasNext()) {
                existsIds.add(ds.next().getLong("realcard"));
            }
        }
        logger.info(String.format("不是未来期间入账的实物卡片id：%s", existsIds));
        return existsIds;
    }

    /**
     * 获取实时期数据
     * @param date
     * @param orgId
     * @param numbers
     */
    public static Set<String> getRealCardCurFin4Numbers(Date date, Long orgId, Set<String> numbers) {
        // Same checks as getRealCardCurFin, but it matches and returns asset numbers instead of
        // real card ids.
        Set<String> existsNumbers = new HashSet<>();
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            logger.info(String.format("主账簿为空，orgId：%s",orgId));
            return existsNumbers;
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。", "FaUtils_3", "fi-fa-business", new Object[0]), date == null ? " " : date));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("endperiod", ">", period.get("id")));
        filters.add(new QFilter("number", "in", numbers));
        filters.add(new QFilter("finaccountdate", "<=", period.getDate("enddate")));

        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        try (DataSet ds = QueryServiceHelper.queryDataSet("fa_card_fin", "fa_card_fin", "number", filterArr, null)) {
            while (ds.hasNext()) {
                existsNumbers.add(ds.next().getString("number"));
            }
        }
        logger.info(String.format("不是未来期间入账的实物卡片编码：%s", existsNumbers));
        return existsNumbers;
    }

    /**
     * 统一提示卡片不能做业务
     *
     * @param errCount
     * @param msg
     */
    public static void showErrorRealCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // Without a card, msg is shown under the asset-number label; with a card, msg is replaced
        // by its billno and the card-number label is used. One error gives a short notification of
        // label, text and reason. More errors open a dialog titled heading plus reason, with label
        // plus msg as detail, so msg must already hold every number.
        String part3 = ResManager.loadKDString("资产编码：", "FaUtils_22", "fi-fa-business", new Object[0]);
        if (card != null) {
            part3 = ResManager.loadKDString("卡片编号：", "FaUtils_21", "fi-fa-business", new Object[0]);
            msg = card.getString("billno");
        }

        String part1 = ResManager.loadKDString("下列卡片", "FaUtils_4", "fi-fa-business", new Object[0]);
        String part2 = ResManager.loadKDString("存在后续业务或者是未来期间入账的卡片，不可做当前业务。", "FaUtils_5", "fi-fa-business", new Object[0]);
        if (errCount == 1) {
            view.showErrorNotification(part3 + msg + " " + part2);
        } else {
            view.showMessage(part1 + part2, part3 + msg, MessageTypes.Default);
        }
    }

    /**
     * 获取卡片不能做业务的提示信息
     *
     * @param errCount
     * @param msg
     * @return java.lang.String
     */
    public static String getErrorRealCardMsg(int errCount, String msg) {
        // Returns the same wording as text instead of showing it; for several errors the heading,
        // reason, label and msg are joined with no separator between them.
        String part1 = ResManager.loadKDString("下列卡片", "FaUtils_4", "fi-fa-business", new Object[0]);
        String part2 = ResManager.loadKDString("是未来期间入账的卡片，不可做当前业务。", "FaUtils_7", "fi-fa-business", new Object[0]);
        String part3 = ResManager.loadKDString("卡片编码：", "FaUtils_6", "fi-fa-business", new Object[0]);
        if (errCount == 1) {
            return part3 + msg + " " + part2;
        } else {
            return part1 + part2 + part3 + msg;
        }
    }

    /**
     * 无法进行减值的提示信息
     *
     * @param errCount
     * @param msg
     * @param card
     * @param view
     */
    public static void showErrorNoDevRealCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // Same layout as showErrorRealCardMsg with the devaluation reason; the card-code label is
        // used whether or not a card is passed.
        if (card != null) {
            msg = card.getString("billno");
        }

        String part1 = ResManager.loadKDString("下列卡片", "FaUtils_4", "fi-fa-business", new Object[0]);
        String part2 = ResManager.loadKDString("是未来期间入账的卡片，或者根据资产政策不允许减值。", "FaUtils_8", "fi-fa-business", new Object[0]);
        String part3 = ResManager.loadKDString("卡片编码：", "FaUtils_6", "fi-fa-business", new Object[0]);
        if (errCount == 1) {
            view.showErrorNotification(part3 + msg + " " + part2);
        } else {
            view.showMessage(part1 + part2, part3 + msg, MessageTypes.Default);
        }
    }

    /**
     * 卡片来源不满足业务时的提示信息
     *
     * @param errCount   提交报错数量
     * @param cardNumber 卡片编码
     * @param errorReason 未通过原因
     */
    public static void showErrorSourceFlagRealCardMsg(int errCount, String cardNumber, String errorReason, IFormView view) {
        // Both branches format localized templates with positional arguments, so a translation may
        // reorder the parts; one error puts label, number and reason on one line, several split
        // heading plus reason from label plus numbers.
        String part1 = ResManager.loadKDString("下列卡片", "FaUtils_4", "fi-fa-business", new Object[0]);
        String part3 = ResManager.loadKDString("卡片编码：", "FaUtils_6", "fi-fa-business", new Object[0]);
        if (errCount == 1) {
            String errMsg = String.format(ResManager.loadKDString("%1$s%2$s %3$s", "FaUtils_19", "fi-fa-business", new Object[0]), part3, cardNumber, errorReason);
            view.showErrorNotification(errMsg);
        } else {
            String errMsg_1 = String.format(ResManager.loadKDString("%1$s%2$s", "FaUtils_20", "fi-fa-business", new Object[0]), part1, errorReason);
            String errMsg_2 = String.format(ResManager.loadKDString("%1$s%2$s", "FaUtils_20", "fi-fa-business", new Object[0]), part3, cardNumber);
            view.showMessage(errMsg_1, errMsg_2, MessageTypes.Default);
        }
    }

    /**
     * 资产维护-卡片的合并提示信息
     *
     * @param errCount
     * @param msg
     * @param card
     * @param view
     */
    public static void showErrorIsCurPeriodCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // A given card overrides msg with its billno before the text is placed into the
        // single-error or multi-error template.
        if (card != null) {
            msg = card.getString("billno");
        }

        if (errCount == 1) {
            String errMsg = String.format(ResManager.loadKDString("资产编码：%1$s 的卡片财务入账当期不能做资产合并业务，请直接修改卡片或下期再合并。", "FaUtils_16", "fi-fa-business", new Object[0]), msg);
            view.showErrorNotification(errMsg);
        } else {
            String errMsg_1 = String.format(ResManager.loadKDString("下列卡片的卡片财务入账当期不能做资产合并业务，请直接修改卡片或下期再合并。", "FaUtils_17", "fi-fa-business", new Object[0]));
            String errMsg_2 = String.format(ResManager.loadKDString("资产编码：%1$s。", "FaUtils_18", "fi-fa-business", new Object[0]), msg);
            view.showMessage(errMsg_1, errMsg_2, MessageTypes.Default);
        }
    }

    /**
     * 资产维护-是租赁合同生成的资产，不可以进行业务
     *
     * @param errCount
     * @param msg
     * @param card
     * @param view
     */
    public static void showErrorIsLeaseContractCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
        // Same pattern as showErrorNoDevRealCardMsg, with the reason text for cards produced by a
        // lease contract.
        if (card != null) {
            msg = card.getString("billno");
        }

        String part1 = ResManager.loadKDString("下列卡片", "FaUtils_4", "fi-fa-business", new Object[0]);
        String part2 = ResManager.loadKDString("是租赁合同生成的资产，不可以进行该业务。", "FaUtils_11", "fi-fa-business", new Object[0]);
        String part3 = ResManager.loadKDString("卡片编码：", "FaUtils_6", "fi-fa-business", new Object[0]);
        if (errCount == 1) {
            view.showErrorNotification(part3 + msg + " " + part2);
        } else {
            view.showMessage(part1 + part2, part3 + msg, MessageTypes.Default);
        }
    }

    /**
     * 根据实物卡片的编码获取实物卡片信息
     * 要求这些卡片的业务状态是已就绪、单据状态为C且不是变更草稿
     *
     * @param asseNums 资产编码列表
     * @return java.util.List<DynamicObject>
     */
    public static List<DynamicObject> getRealCard(List<String> asseNums) {
        // Empty input returns an empty list without querying; otherwise the filters from
        // getRealCardByAsseNumfilters keep READY cards with status C and isbak '0'. The result is
        // a new ArrayList, so callers may add to it.
        List<DynamicObject> cardList = new ArrayList<>();
        if (asseNums.size()==0) {
            return cardList;
        }
        QFilter[] filters = getRealCardByAsseNumfilters(asseNums);
        DynamicObject[] realCards = FaBillDaoFactory.getInstance("fa_card_real").query(filters);
        cardList = new ArrayList<>(Arrays.asList(realCards));
        return cardList;
    }

    /**
     * 根据实物卡片的编码获取实物卡片信息
     * 要求这些卡片是对应组织下的业务状态是已就绪、单据状态为C且不是变更草稿
     *
     * @param asseNums 资产编码列表
     * @return java.util.List<DynamicObject>
     */
    public static List<DynamicObject> getRealCard(Long orgId, List<String> asseNums) {
        // Same filters as getRealCardByAsseNumfilters plus an organization filter, so numbers
        // shared across organizations return only this organization's cards.
        List<DynamicObject> cardList = new ArrayList<>();
        if (asseNums.size()==0) {
            return cardList;
        }
        QFilter[] filters = {
            new QFilter("org", "=", orgId),
            new QFilter("number", "in", asseNums),
            new QFilter("isbak", "=", Character.valueOf('0')),
            new QFilter("bizstatus", "=", BizStatusEnum.READY),
            new QFilter("billstatus", "=", BillStatus.C)
        };
        DynamicObject[] realCards = FaBillDaoFactory.getInstance("fa_card_real").query(filters);
        cardList = new ArrayList<>(Arrays.asList(realCards));
        return cardList;
    }

    private static QFilter[] getRealCardByAsseNumfilters(List<String> asseNums) {
        QFilter[] filters = {
            new QFilter("number", "in", asseNums),
            //不是草稿
            new QFilter("isbak", "=", Character.valueOf('0')),
            new QFilter("bizstatus", "=", BizStatusEnum.READY),
            new QFilter("billstatus", "=", BillStatus.C)
        };
        return filters;
    }

    /**
     * 根据实物卡片的主键获取资产卡片的财务数据信息
     *
     * @param realCardPKSet 实物卡片主键
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> queryFinCards(Set<Object> realCardPKSet) {
        // Passes no extra fields, no number map and no organization, so queryFinCardList skips its
        // number-map branch and returns only cards valid in their book's current period.
        return queryFinCardList(realCardPKSet, null, null, null);
    }

    /**
     * 获取财务卡片数据
     *
     * @param realCardPKSet    实物卡片主键
     * @param curstoms         附加字段
     * @param number2RealIdMap 资产编码与实物卡片id的对应关系
     * @param orgId            组织id
     * @return
     */
    public static List<DynamicObject> queryFinCardList(Set<Object> realCardPKSet, Set<String> curstoms, Map<String, Long> number2RealIdMap, Long orgId) {
        // Every key is turned into a Long through its text form, so numeric strings and Integer
        // keys both work while other text throws NumberFormatException. Financial cards are then
        // loaded by realcardmasterid in depreuse order. Each card's book current period is
        // fetched, and filterFinCards keeps the cards valid in that period, zeroing change fields
        // on those booked earlier.
        Set<Long> realCardSet = new HashSet<>(realCardPKSet.size());
        // 主键统一转为Long
        realCardPKSet.forEach(r -> {
            realCardSet.add(Long.parseLong(String.valueOf(r)));
        });

        QFilter[] filters = {new QFilter("realcardmasterid", "in", realCardSet)};
        final String[] fieldArr = {"id", "realcard", "currency", "number", "depredamount", FaDaoOrmImpl.dot("realcard", "usestatus", "isdepre"), "originalval", "accumdepre", "decval", "netamount", "preresidualval", "preusingamount", FaDaoOrmImpl.dot("assetbook", "basecurrency"), FaDaoOrmImpl.dot("assetbook", "curperiod", "id"), "depreuse", "isneeddepre", "bizperiod", "endperiod", "period", "monthdepre", "networth", "addupyeardepre", "depremethod", "assetcat", "isdynamic", "monthorigvalchg", "monthdeprechg", "yearorigvalchg", "finaccountdate", "realcardmasterid", "originaldata"};
        Set<String> fieldSet = new HashSet<>();
        fieldSet.addAll(Arrays.asList(fieldArr));
        if (curstoms != null) {
            fieldSet.addAll(curstoms);
        }
        // curstoms adds columns to the fixed ones; the set drops duplicates before the selector is
        // joined.
        String selectorFin = String.join(",", fieldSet);
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selectorFin, filters, "depreuse asc");
        Set<Object> bookIdSet = Stream.of(finCards).map(v -> v.get("assetbook_id")).collect(Collectors.toSet());
        String selectorBook = FaDaoOrmImpl.comma("id", "curperiod", "depreuse", "org");
        QFilter[] bookfilters = new QFilter[]{new QFilter("id", "in", bookIdSet)};
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectorBook, bookfilters);
        Map<Object, Long> bookMap = books.stream().collect(Collectors.toMap(v -> v.get("id"), v -> v.getLong("curperiod")));
        List<DynamicObject> finCardLst = Stream.of(finCards).filter(fincard -> filterFinCards(bookMap.get(fincard.get("assetbook_id")), fincard)).collect(Collectors.toList());
        // With number2RealIdMap given, gaps are filled. For each depreciation use of the
        // organization's status C books, the numbers that already have a kept card are recorded; a
        // kept card whose depreuse has no such book throws KDBizException. Each map number missing
        // for a use then gets that use's card with endperiod 99999999999 appended. Example:
        // numbers A and B, uses 1 and 2, kept cards A/1, A/2 and B/1 lead to one extra load, for B
        // under use 2.
        if (number2RealIdMap != null) {
            QFilter[] bookfilters2 = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("status", "=", "C")};
            DynamicObjectCollection books2 = QueryServiceHelper.query("fa_assetbook", selectorBook, bookfilters2);
            // <key:折旧用途id，value:有关联的资产编码>
            Map<Long, Set<String>> depreuseId2FinNumSet = new HashMap<>(3, 1);
            for (DynamicObject book : books2) {
                Set<String> numSet = depreuseId2FinNumSet.get(book.getLong("depreuse"));
                if (numSet == null) {
                    // Each depreciation use gets an empty set up front, so a use with no kept card
                    // still takes part in the gap search below.
                    numSet = new HashSet<>(realCardPKSet.size(), 1);
                    depreuseId2FinNumSet.put(book.getLong("depreuse"), numSet);
                }
            }
            for (DynamicObject fin : finCardLst) {
                String number = fin.getString("number");
                Long depreUseId = fin.getLong("depreuse.id");
                Set<String> numSet = depreuseId2FinNumSet.get(depreUseId);
                if (numSet == null) {
                    throw new KDBizException(ResManager.loadKDString("资产账簿未启用，请先结束初始化。", "FaUtils_12", "fi-fa-business", new Object[0]));
                }
                numSet.add(number);
            }

            Map<Long, Set<String>> depreuseId2Num4noFin = new HashMap<>(3, 1);
            for (String number : number2RealIdMap.keySet()) {
                for (Map.Entry<Long, Set<String>> entry : depreuseId2FinNumSet.entrySet()) {
                    Long depreUseId = entry.getKey();
                    Set<String> numSet = entry.getValue();
                    if (!numSet.contains(number)) {
                        Set<String> numSet4noFin = depreuseId2Num4noFin.get(depreUseId);
                        if (numSet4noFin == null) {
                            numSet4noFin = new HashSet<>(realCardPKSet.size(), 1);
                            depreuseId2Num4noFin.put(depreUseId, numSet4noFin);
                        }
                        numSet4noFin.add(number);
                    }
                }
            }

            for (Map.Entry<Long, Set<String>> entry : depreuseId2Num4noFin.entrySet()) {
                Long depreUseId = entry.getKey();
                Set<String> numSet = entry.getValue();
                QFilter[] finfilters = new QFilter[]{new QFilter("number", "in", numSet), new QFilter("depreuse", "=", depreUseId),
                    new QFilter("org", "=", orgId), new QFilter("endperiod", "=", 99999999999L)};
                // Appended cards do not pass through filterFinCards, so their change fields stay
                // as loaded.
                DynamicObject[] endFinCards = BusinessDataServiceHelper.load("fa_card_fin", selectorFin, finfilters, null);
                finCardLst.addAll(Arrays.asList(endFinCards));
            }
        }
        return finCardLst;
    }

    @Deprecated
    public static List<DynamicObject> queryFinCards(Set<Object> realCardPKSet, Long depreuseId) {
        // Older lookup that filters on realcard and a single depreciation use instead of
        // realcardmasterid; the current-period trimming matches queryFinCardList.
        Set<Long> realCardSet = new HashSet<>(realCardPKSet.size());
        // 主键统一转为Long
        realCardPKSet.forEach(r -> {
            realCardSet.add(Long.parseLong(String.valueOf(r)));
        });

        QFilter[] filters = {new QFilter("realcard", "in", realCardSet), new QFilter("depreuse", "=", depreuseId)};
        String selector = FaDaoOrmImpl.comma("id", "realcard", "currency", "period", FaDaoOrmImpl.dot("realcard", "usestatus", "isdepre"), "originalval", "accumdepre", "decval", "netamount", "preresidualval", "preusingamount", FaDaoOrmImpl.dot("assetbook", "basecurrency"), FaDaoOrmImpl.dot("assetbook", "curperiod", "id"), "depreuse", "isneeddepre",
            "bizperiod", "endperiod", "monthdepre", "networth", "addupyeardepre", "yearorigvalchg", "monthorigvalchg", "monthdeprechg", "depredamount", "depremethod", "assetcat");
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters);
        Set<Object> bookIdSet = Stream.of(finCards).map(v -> v.get("assetbook_id")).collect(Collectors.toSet());

        selector = FaDaoOrmImpl.comma("id", "curperiod");
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selector, new QFilter("id", "in", bookIdSet).toArray());
        Map<Object, Long> bookMap = books.stream().collect(Collectors.toMap(v -> v.get("id"), v -> v.getLong("curperiod")));
        List<DynamicObject> finCardLst = Stream.of(finCards).filter(fincard -> filterFinCards(bookMap.get(fincard.get("assetbook_id")), fincard)).collect(Collectors.toList());
        return finCardLst;
    }

    /**
     * 校验判断卡片是否满足条件
     *
     * @param curPeriodId 期间
     * @param fincard     校验的卡片财务数据
     */
    public static boolean filterFinCards(long curPeriodId, DynamicObject fincard) {
        // A missing period or bizperiod counts as 0, and a missing endperiod counts as
        // 99999999999. The card is valid when bizperiod <= curPeriodId < endperiod. Example:
        // curPeriodId 500 with bizperiod 480 and no endperiod gives true; bizperiod 500 also gives
        // true; endperiod 500 gives false.
        DynamicObject bizPeriodDyn = fincard.getDynamicObject("bizperiod");
        long periodId = 0L;
        if (fincard.getDynamicObject("period") != null) {
            periodId = fincard.getDynamicObject("period").getLong("id");
        }
        long bizPeriodId = 0L;
        if (bizPeriodDyn != null) {
            bizPeriodId = fincard.getDynamicObject("bizperiod").getLong("id");
        }
        //折旧结束期间
        long endPeriodId = 99999999999L;
        DynamicObject endPeriod = fincard.getDynamicObject("endperiod");
        if (endPeriod != null) {
            endPeriodId = endPeriod.getLong("id");
        }
        //  生效的折旧结束期间大于当前的期间，则有效
        boolean isRight = bizPeriodId <= curPeriodId && curPeriodId < endPeriodId;
        // Valid cards are changed in place, so callers see the zeroed values; invalid cards are
        // returned untouched.
        if (isRight) {
            // 不是入账当期（业务期间小于当前期间）置0，变动数据跑在本期
            if (bizPeriodId < curPeriodId) {
                fincard.set("monthorigvalchg", BigDecimal.ZERO);
                fincard.set("monthdeprechg", BigDecimal.ZERO);
            }
            // 入账期间得大于0，不是入账当年（业务年份小于当前期间），置0，变动数据跑在本年
            if (periodId != 0 && bizPeriodId / FaBizUtils.YEAR_PERIOD_L < curPeriodId / FaBizUtils.YEAR_PERIOD_L) {
                fincard.set("yearorigvalchg", BigDecimal.ZERO);
                fincard.set("addupyeardepre", BigDecimal.ZERO);
            }
        }
        return isRight;
    }

    /**
     * 根据折旧用途、资产编码、组织ID，获取资产卡片的资产账簿财务数据信息
     *
     * @param realNumber   资产编码
     * @param org          主账簿的组织
     * @param depreuse     折旧用途
     * @return
     */
    public static DynamicObject getFinCardByNumberOrgAndDepreuse(String realNumber, long org, long depreuse) {
        // Returns the id row of the open-ended card (endperiod 99999999999) with this number,
        // organization and depreciation use.
        QFilter realNumberFil = new QFilter("number", "=", realNumber);
        QFilter orgFil = new QFilter("org", "=", org);
        QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
        QFilter endPeriodFil = new QFilter("endperiod", "=", 99999999999L);
        QFilter[] filters = new QFilter[]{realNumberFil, orgFil, depreuseFil, endPeriodFil};
        DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", "id", filters);
        return finCard;
    }

    /**
     * 根据折旧用途、资产编码、组织ID，获取资产卡片的原始财务数据信息
     *
     * @param realNumber   资产编码
     * @param org          主账簿的组织
     * @param depreuse     折旧用途
     * @return
     */
    public static DynamicObject getOriFinCardByNumberOrgAndDepreuse(String realNumber, long org, long depreuse) {
        // Same lookup, but it picks the row flagged originaldata instead of the open-ended one.
        QFilter realNumberFil = new QFilter("number", "=", realNumber);
        QFilter orgFil = new QFilter("org", "=", org);
        QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
        QFilter endPeriodFil = new QFilter("originaldata", "=", true);
        QFilter[] filters = new QFilter[]{realNumberFil, orgFil, depreuseFil, endPeriodFil};
        DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", "id", filters);
        return finCard;
    }

    /**
     * 表格在3秒内连续点击多次后显示折旧信息获取按钮
     *
     * @param formPlugin
     */
    public static void showDepreAnalyzeButton(AbstractFormPlugin formPlugin, String key) {
        // The page cache holds, under the grid key, the text "firstClickMillis:count". The first
        // click stores count 1 and each later click adds one until the count reaches 5. The next
        // click shows fetchdepreinfo if it comes less than 3000 ms after the first, and clears the
        // entry either way. So six clicks within three seconds reveal the button; slower clicks
        // only restart the count.
        AbstractGrid grid = (AbstractGrid)formPlugin.getControl(key);
        grid.addCellClickListener(new CellClickListener() {
            public void cellClick(CellClickEvent event) {
                IPageCache pageCache = formPlugin.getPageCache();
                if (pageCache.get(key) == null) {
                    pageCache.put(key, System.currentTimeMillis() + ":" + 1);
                } else {
                    String[] arr = pageCache.get(key).split(":");
                    if (Integer.parseInt(arr[1]) >= 5) {
                        if (System.currentTimeMillis() - Long.parseLong(arr[0]) < 3000L) {
                            formPlugin.getView().setVisible(Boolean.valueOf(true), new String[] {"fetchdepreinfo"});
                        }

                        pageCache.remove(key);
                    } else {
                        pageCache.put(key, arr[0] + ":" + (Integer.parseInt(arr[1]) + 1));
                    }
                }

            }

            // Double clicks are ignored; only single clicks are counted.
            public void cellDoubleClick(CellClickEvent paramCellClickEvent) {
            }
        });
    }

    /**
     * 获取实物卡片打印和预览的元数据模板ID
     * 1. 根据当前用户在元数据中取打印默认的模板；
     * 2. 如果元数据中无，取默认的模板ID；
     * @param teplateKey
     * @return
     */
    public static String getRealCardPrint(String teplateKey){
        // The user's print setting for teplateKey is parsed as JSON. A non-blank templateid wins;
        // otherwise a non-blank template is looked up as a form metadata number to get its id. The
        // built-in id is kept when there is no user, no setting, or neither step yields a
        // non-blank id.
        String defaultTemplateId = "ROW3+Q90=V6"; //实物卡片默认模板ID
        Long userId = ContextUtil.getUserId(); //获取当前用户ID
        if (userId == null){
            return defaultTemplateId;
        }
        String settingData = UserConfigServiceHelper.getSetting(userId, teplateKey);//查出用户打印设置记录
        if (StringUtils.isNotBlank(settingData)){
            Map jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
            Object defaultTemplate = jsonData.get("template");  //元数据模板ID(可能是number也可能是id)
            Object settingId = jsonData.get("templateid");//模板在数据中心的ID
            if (StringUtils.isBlank(settingId) && StringUtils.isNotBlank(defaultTemplate)){
                //查找模板number对应的ID
                String baseEntity= MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
                settingId = baseEntity;
            }
            if(StringUtils.isNotBlank(settingId)){
                defaultTemplateId = settingId.toString();
            }
        }

        return defaultTemplateId;
    }

    /**
     * 按HashMap默认负载因子0.75计算初始容量
     * @return
     */
    public static int getInitialCapacity43(int size){
        // Example: size 12 gives 12 / 0.75 + 1 = 17, enough to stay under the 0.75 load threshold
        // for 12 entries; size 0 gives 1. The cast truncates the float result.
        return (int)(size/0.75f + 1);
    }

    /**
     * 根据单据上的日期查询当前期间，返回当前期间入账的实物卡片
     *
     * @param bill       单据
     * @param dateField  单据上的日期字段
     * @param orgId      业务单据对应的组织ID
     * @param realCardIds 单据上的卡片ID
     * @return 已存在当前期间的实物卡片ID
     */
    @Deprecated
    public static Set<Long> getCurFinByDateAndRealCards(DynamicObject bill, String dateField, Long orgId, Set<Long> realCardIds) {
        // Unlike the getCurRealCard family, a missing main book throws here. Only cards whose
        // bizperiod equals the period of the bill's date are returned; a null or empty realCardIds
        // drops the card filter, so every such card of the organization comes back.
        Date date = bill.getDate(dateField);
        DynamicObject mainBook = getMainBookByOrg(orgId);
        if (mainBook == null) {
            throw new KDBizException(ResManager.loadKDString("请先创建核算组织对应的主账簿。", "FaUtils_13", "fi-fa-business", new Object[0]));
        }
        long periodType = mainBook.getLong("periodtype");
        DynamicObject period = getPeriodByDate(date, periodType);
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取业务日期“%s”对应的期间数据异常，请检查。", "FaUtils_3", "fi-fa-business", new Object[0]), date == null ? " " : date));
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("bizperiod", "=", period.getLong("id")));
        if (realCardIds != null && !realCardIds.isEmpty()) {
            filters.add(new QFilter("realcard", "in", realCardIds));
        }
        QFilter[] filterArr = filters.toArray(new QFilter[0]);

        DynamicObjectCollection existsFinCard = QueryServiceHelper.query("fa_card_fin", "realcard", filterArr);
        return existsFinCard.stream().map(v -> v.getLong("realcard")).collect(Collectors.toSet());
    }

    /**
     * 通过类别查询所有折旧方法
     * @param type  折旧方法type
     * @return Set<String> 方法编码
     */
    public static Set<String> getDepreMethodNumberByType(String type){
        // Reads through the cache and returns the distinct numbers of the methods of the given
        // type; empty when none match.
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("fa_depremethod", "number",
            new QFilter[]{new QFilter("type", "=", type)});
        return load.values().stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 通过类别查询所有折旧方法
     * @param type  折旧方法type
     * @return Set<Object> 方法 id
     */
    public static Set<Object> getDepreMethodByType(String type){
        // Returns the key set of the cached map, which holds the ids of the matching methods.
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("fa_depremethod", "id",
            new QFilter[]{new QFilter("type", "=", type)});
        return load.keySet();
    }

    public static Set<Object> getDepreChangeItem(){
        // Loads every change item without a filter and keeps the ids whose "topic.number" key is
        // in FaChangeItem.SYS_INIT_DEPRE_ITEM.
        Set<Object> changeItemIds = new HashSet<>(8);
        Map<Object, DynamicObject> changeItems = BusinessDataServiceHelper.loadFromCache("fa_change_item",
                Fa.comma("id", "topic", "number"), new QFilter[0]);

        for (Map.Entry<Object, DynamicObject> changeItemMap : changeItems.entrySet()) {
            DynamicObject changeItem = changeItemMap.getValue();
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            String key = topic + "." + number;
            if (FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(key)) {
                changeItemIds.add(changeItemMap.getKey());
            }
        }
        return changeItemIds;
    }

    /**
     * 根据组织获取对应的租赁初始化的数据
     * @param orgId
     * @return
     */
    public static DynamicObject loadLeaseInitByOrgId(Long orgId) {
        // Cached single load of the lease initialization record for the organization.
        return BusinessDataServiceHelper.loadSingleFromCache("fa_lease_init", new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * 检查实物卡片的业务状态
     * @param ids
     * @return
     */
    public static String checkRealCardBizStatus(Set<Long> ids) {
        // Appends one sentence per card whose bizstatus is not READY. It names the running
        // business when BizStatusEnum knows the status and quotes the raw status otherwise.
        // Sentences have no separator; an empty string means every card found is READY, and ids
        // with no card row add nothing.
        StringBuilder msg = new StringBuilder();
        Map<Object, DynamicObject> realCardMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", Fa.comma("number", "bizstatus"),
                new QFilter[]{new QFilter("id", "in", ids)});
        for (Map.Entry<Object, DynamicObject> map : realCardMap.entrySet()) {
            DynamicObject realCard = map.getValue();
            String bizStatus = realCard.getString("bizstatus");
            if (!BizStatusEnum.READY.name().equals(bizStatus)) {
                String number = realCard.getString("number");
                BizStatusEnum bizStatusEnum = BizStatusEnum.getBizStatusEnum(bizStatus);
                if (bizStatusEnum == null) {
                    msg.append(String.format(ResManager.loadKDString("资产编码：%1$s业务状态未知%2$s。", "FaUtils_14", "fi-fa-business", new Object[0]), number, bizStatus));
                } else {
                    msg.append(String.format(ResManager.loadKDString("资产编码：%1$s正在进行%2$s业务。", "FaUtils_15", "fi-fa-business", new Object[0]), number, bizStatusEnum.getName()));
                }
            }
        }
        return msg.toString();
    }

    /**
     * 检查实物卡片是否来源于数据资产，返回这些卡片的编码
     *
     * @param cardIds
     * @return
     */
    public static String checkDataAssetRealCard(Set<Long> cardIds) {
        // Returns the numbers of cards whose sourceflag is DATAASSET, joined by commas in query
        // order; empty text when there are none.
        StringBuilder msg = new StringBuilder();
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "number,sourceflag",
                new QFilter[]{new QFilter("id", "in", cardIds)});
        for (DynamicObject realCard : realCards) {
            if (SourceFlagEnum.DATAASSET.name().equals(realCard.getString("sourceflag"))) {
                if (msg.length() > 0) {
                    msg.append(",");
                }
                msg.append(realCard.getString("number"));
            }
        }
        return msg.toString();
    }

    /**
     * 财务卡片查询字段（必须包含："id", "realcard"）
     *
     * @return
     */
    public static Collection<String> getFinCommonQueryField() {
        // queryFinCardList4BookCurPeriod looks up each card's book through assetbook.
        // filterFinCards reads period, bizperiod and endperiod and writes the month and year
        // change fields, so these entries must stay in the list.
        return Arrays.asList("id", "realcard", "currency", "number", "basecurrency", "accumdepre"
            , "decval", "netamount", "preresidualval", "preusingamount", "assetbook", "depreuse", "isneeddepre", "originalval", "realcardmasterid"
            , "period", "bizperiod", "endperiod", "monthdepre", "networth", "addupyeardepre", "depremethod", "assetcat", "isdynamic"
            , "monthorigvalchg", "monthdeprechg", "yearorigvalchg","depredamount", "addidepreamount"
        );
    }

    /**
     * 查询财务卡片信息（限制主账簿当期数据）
     *
     * @param realCardPKSet        实物卡片ID
     * @param otherQueryField      附加查询财务卡片字段
     * @param allFinRuntimeFromSum 账簿信息（主账簿）
     * @return 账簿的当前期间的期间数据
     */
    public static List<DynamicObject> queryFinCardList4BookCurPeriod(Collection<Long> realCardPKSet,
                                                                     Collection<String> otherQueryField,
                                                                     Collection<DynamicObject> allFinRuntimeFromSum) {
        // Loads the financial cards of the given real cards in batches of BATCH_SELECT_NUM ids and
        // keeps those valid in their book's current period. allFinRuntimeFromSum must contain,
        // with curperiod set, the book of every card loaded, because each card's book is looked up
        // there by id. Example: 2000 ids are loaded in batches of 999, 999 and 2.
        Set<String> fieldSet = new HashSet<>(getFinCommonQueryField());
        if (otherQueryField != null) {
            fieldSet.addAll(otherQueryField);
        }

        Map<Long, DynamicObject> bookMap = new HashMap<>(2);
        for (DynamicObject assetBook : allFinRuntimeFromSum) {
            bookMap.put(assetBook.getLong("id"), assetBook);
        }
        String selector = String.join(",", fieldSet);
        List<DynamicObject> reFinCards = new ArrayList<>(realCardPKSet.size());
        // The set is reused for every batch; loadFinCards clears it after each load.
        Set<Long> realCardIdsTemp = new HashSet<>(reFinCards.size());
        int i = 0;
        for (Long realCardId : realCardPKSet) {
            // The check runs before the next id is added, so a batch is flushed only when it holds
            // exactly BATCH_SELECT_NUM ids; the remainder is loaded after the loop.
            if (i == BATCH_SELECT_NUM) {
                loadFinCards(bookMap, selector, reFinCards, realCardIdsTemp);
                i = 0;
            }
            realCardIdsTemp.add(realCardId);
            i++;
        }
        if (realCardIdsTemp.size() > 0) {
            loadFinCards(bookMap, selector, reFinCards, realCardIdsTemp);
        }
        return reFinCards;
    }

    /**
     * Loads the current batch and keeps the cards that filterFinCards accepts for their book's
     * curperiod, zeroing change fields on those from earlier periods. Kept cards are appended to
     * reFinCards, then the batch set is cleared for the caller's next round.
     */
    private static void loadFinCards(Map<Long, DynamicObject> bookMap, String selector, List<DynamicObject> reFinCards, Set<Long> realCardIdsTemp) {
        QFilter[] filters = new QFilter[]{new QFilter("realcardmasterid", "in", realCardIdsTemp)};
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
        for (DynamicObject finCard : finCards) {
            DynamicObject assetBook = bookMap.get(finCard.getLong(Fa.id("assetbook")));
            boolean isRight = filterFinCards(assetBook.getLong(Fa.id("curperiod")), finCard);
            if (isRight) {
                reFinCards.add(finCard);
            }
        }
        realCardIdsTemp.clear();
    }

    /**
     * 根据不同字段类型（值类型字段/基础资料等类型）取出对应的值
     * @param dy
     * @param propertyName
     * @return
     */
    public static Object getValueFromDy(DynamicObject dy, String propertyName){
        // Finds the property by exact name and converts by type. Base data, org, user and
        // assistant references give the referenced key as a Long, or 0L when empty. Booleans give
        // "1" or "0"; long, integer and decimal fields give their value; dates give "yyyy-MM-dd"
        // text or ""; anything else gives its string. A null object or unknown name returns "".
        // Reference keys must be numeric text, or parseLong throws.
        Object valueStr = "";
        if(dy != null){
            DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
            for(IDataEntityProperty property :propertys){
                String name = property.getName();
                if(name.equals(propertyName)){
                    if(property instanceof BasedataProp||property instanceof OrgProp
                        ||property instanceof UserProp
                        ||property instanceof AssistantProp){
                        if(dy.getDynamicObject(name) != null){
                            valueStr = Long.parseLong(dy.getDynamicObject(name).getPkValue().toString());
                        }else{
                            valueStr = 0L;
                        }
                    }else if(property instanceof BooleanProp){
                        boolean curValue = dy.getBoolean(name);
                        valueStr = curValue?"1" : "0";
                    }else if(property instanceof LongProp){
                        valueStr = dy.getLong(propertyName);
                    }else if(property instanceof IntegerProp){
                        valueStr = dy.getInt(propertyName);
                    }else if(property instanceof DecimalProp){
                        valueStr = dy.getBigDecimal(propertyName);
                    }else if(property instanceof DateProp){
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = dy.getDate(propertyName);
                        if(date == null){
                            valueStr = "";
                        }else{
                            valueStr = sdf.format(date);
                        }
                    }else{
                        valueStr = dy.getString(propertyName);
                    }
                    break;
                }
            }
        }
        return valueStr;
    }
}
