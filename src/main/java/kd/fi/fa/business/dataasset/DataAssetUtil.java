/*
 * Helpers for data assets and their detail rows in fa_dataassetdetail_base. fillEntry loads one
 * asset's newest detail rows into a form entry grid. buildDataAssetByDetail sets an asset's scale
 * quantity and last-modified time in memory from its latest enabled detail. updateDataAsset
 * recomputes those two values in the database from the details still enabled, using the previously
 * read modify time as an optimistic check. NEED_UPDATE_DETAIL_MDF_TIME_FIELDS lists the detail
 * fields whose edits change the asset's modify time.
 */
package kd.fi.fa.business.dataasset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * desc: 数据资产通用方法
 */
public class DataAssetUtil {
    /**
     * 更新指定明细字段，将导致数据资产更新时间变化
     */
    public static final Set<String> NEED_UPDATE_DETAIL_MDF_TIME_FIELDS = new HashSet<>(6);

    static {
        NEED_UPDATE_DETAIL_MDF_TIME_FIELDS.add("detailname");
        NEED_UPDATE_DETAIL_MDF_TIME_FIELDS.add("detailqty");
        NEED_UPDATE_DETAIL_MDF_TIME_FIELDS.add("detailsupplier");
        NEED_UPDATE_DETAIL_MDF_TIME_FIELDS.add("detailremark");
        NEED_UPDATE_DETAIL_MDF_TIME_FIELDS.add("detailmdftime");
    }

    /**
     * 填充明细分录或日志(会启用的状态无法被编辑)
     *
     * @param dataAssetId 数据资产ID
     * @param model       数据模型
     * @param view        视图
     * @param entityName  分录的key
     * @param top         返回前面多少条记录
     */
    public static void fillEntry(Object dataAssetId, AbstractFormDataModel model, IFormView view,
                                 String entityName, int top) {
        // The form's entity id selects the mode. On fa_dataassetdetail only enabled details are
        // loaded, keyed by id and locked. Any other form also receives disabled rows, keyed by
        // detailid, with the unit and a text copy of the modify time.
        String entityId = view.getEntityId();
        // 设置加载数据的过滤条件
        QFilter fidFilter = new QFilter("dataasset", "=", dataAssetId);
        boolean isDetail = "fa_dataassetdetail".equals(entityId);
        if (isDetail) {
            fidFilter = fidFilter.and(new QFilter("detailstatus", "=", DetailStatusEnum.ENABLE.getValue()));
        }
        // Sorted newest first and limited to top rows, so the grid shows the most recent changes.
        DynamicObjectCollection collection = QueryServiceHelper.query("fa_dataassetdetail_base",
                              "id,detailname,detailqty,detailsupplier,detailremark,detailstatus,detailmodifer,detailmdftime,detailunit",
                                new QFilter[]{fidFilter},
                                "detailmdftime DESC",
                                top);
        // Rows are created in one batch between beginInit and endInit, and the grid is refreshed
        // only afterwards with updateView.
        model.beginInit();
        TableValueSetter tableValueSetter = new TableValueSetter();
        // 填充数据到分录
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject row = collection.get(i);
            Date detailMdfTime = row.getDate("detailmdftime");
            if (isDetail) {
                // Row index i is the position in the new entry batch, in the same order as the
                // query result.
                tableValueSetter.set("id", row.get("id"), i);
            } else {
                tableValueSetter.set("detailid", row.get("id"), i);
                tableValueSetter.set("detailunit", row.get("detailunit"), i);
                tableValueSetter.set("detailmdftimetext", detailMdfTime.toString(), i);
            }
            tableValueSetter.set("detailname", row.get("detailname"), i);
            tableValueSetter.set("detailqty", row.get("detailqty"), i);
            tableValueSetter.set("detailsupplier", row.get("detailsupplier"), i);
            tableValueSetter.set("detailstatus", row.get("detailstatus"), i);
            tableValueSetter.set("detailremark", row.get("detailremark"), i);
            tableValueSetter.set("detailmodifer", row.get("detailmodifer"), i);
            tableValueSetter.set("detailmdftime", detailMdfTime, i);
            // 会启用的明细 编辑框禁用
            if (isDetail) {
                // Locks these cells for row i only; detailunit is not in the list.
                view.setEnable(false, i, "detailname", "detailqty", "detailsupplier", "detailstatus", "detailremark", "detailmodifer", "detailmdftime");
            }
        }
        model.batchCreateNewEntryRow(entityName, tableValueSetter);
        model.endInit();
        view.updateView(entityName);
    }

    /**
     * 通过资产明细，构建DataAsset
     * @param dataAsset 期望的dataAsset
     * @param detailDataList 明细数据
     */
    public static void buildDataAssetByDetail(DynamicObject dataAsset, Collection<DynamicObject> detailDataList){
        // Keeps enabled details and sorts them ascending by modify time, so the last element is
        // the newest. Every enabled detail needs a modify time for this comparator.
        List<DynamicObject> list = detailDataList.stream().filter(row -> DetailStatusEnum.ENABLE.getValue().equals((row.get("detailstatus")))).sorted(Comparator.comparing(row ->
                row.getDate("detailmdftime")
        )).collect(Collectors.toList());
        // With no enabled detail the asset is left untouched.
        if(list.size() == 0){
            return;
        }
        // Example: enabled details at 09:00 with qty 5 and at 10:00 with qty 8 give scaleqty 8 and
        // lastmodifytime 10:00.
        DynamicObject detail = list.get(list.size() - 1);
        BigDecimal detailQty = detail.getBigDecimal("detailqty");
        Date detailMdfTime = detail.getDate("detailmdftime");
        dataAsset.set("scaleqty",detailQty);
        dataAsset.set("lastmodifytime",detailMdfTime);
        // An id of 0 marks an asset not yet stored. It gets a new id for t_fa_data_asset, and
        // initqty is set once from this first quantity; existing assets keep their initqty.
        if(dataAsset.getLong("id") == 0){
            dataAsset.set("id", DB.genLongId("t_fa_data_asset"));
            dataAsset.set("initqty",detailQty);
        }
    }



    /**
     * 数据资产更新
     *
     * @param fa 数据库路由
     * @param dataAssetId 资产ID
     * @param lastModifyTime 上次更新的时间
     * @param toDisableDetailIds 发起禁用请求的明细ID
     */
    public static boolean updateDataAsset(DBRoute fa, Object dataAssetId, Date lastModifyTime, Set<Long> toDisableDetailIds) {
        // Looks for the newest enabled detail of the asset, leaving out the details being
        // disabled, because they must no longer count toward the quantity.
        List<QFilter> filters = new ArrayList<>(3);
        QFilter statusFilter = new QFilter("detailstatus", "=", DetailStatusEnum.ENABLE.getValue());
        filters.add(statusFilter);
        QFilter fidFilter = new QFilter("dataasset", "=", dataAssetId);
        filters.add(fidFilter);
        // No id exclusion is added when the set is null or empty.
        if(!CollectionUtils.isEmpty(toDisableDetailIds)){
            QFilter idFilter = new QFilter("id","not in",toDisableDetailIds);
            filters.add(idFilter);
        }
        DynamicObjectCollection lastEnableRecord = QueryServiceHelper.query("fa_dataassetdetail_base",
                "detailqty,detailmdftime",
                filters.toArray(new QFilter[0]),
                "detailmdftime DESC",1);
        // No row is returned if no enabled detail remains after the exclusions.
        DynamicObject lastEnableRow = lastEnableRecord.isEmpty() ? null : lastEnableRecord.get(0);

        // The flastmodifytime condition makes the update conditional: if the asset's time changed
        // after lastModifyTime was read, no row matches.
        String updateDataAssetSql = "UPDATE t_fa_data_asset SET fscaleqty=?,flastmodifytime=? WHERE fid=? and flastmodifytime=?";
        Object[] params = new Object[4];
        // If nothing remains enabled, the scale quantity becomes zero and the modify time becomes
        // the current time.
        params[0] = lastEnableRow == null ? BigDecimal.ZERO : lastEnableRow.getBigDecimal("detailqty");
        params[1] = lastEnableRow == null ? new Date() : lastEnableRow.getDate("detailmdftime");
        params[2] = dataAssetId;
        params[3] = lastModifyTime;

        return DB.execute(fa,updateDataAssetSql,params);
    }

    /**
     * 抽取的通用获取主键方法
     * @param model 当前页面模型
     * @param baseDataField 基础资料字段key
     * @return id
     */
    public static Object getBaseDataId(IDataModel model, String baseDataField) {
        // The field must hold a value, since the model value is cast and dereferenced directly.
        return ((DynamicObject) model.getValue(baseDataField)).get("id");
    }
}
