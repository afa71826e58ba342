/*
 * Copies field values between two bill objects according to a mapping configuration whose colsmap
 * rows each pair a source field path with a target field. A row is filled either by reading the
 * source field or by writing a fixed value. The constructor resolves the target bill's entity type
 * from the configuration's targetobj number. convert walks the rows in order and strips the
 * leading source-path segments up to the source object's own entity name before reading. Reverse
 * conversion swaps the roles of the two fields and skips fixed values; the other public methods
 * read the same rows to expose field lists and a source-to-target map.
 */
package kd.fi.fa.business.billmapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BillFieldMappingSelectTypeEnum;

/**
 * 业务：单据字段转换帮助类
 *
 */
public class BillFieldMappingConvertHelper {
    private static Log logger = LogFactory.getLog(BillFieldMappingConvertHelper.class);
    private final String targetEntityNo; // 【目标单据】标识
    private final MainEntityType targetEntityType; // 【目标单据】实体类型对象
    /**
     * This configuration record is read on every call; it must hold a targetobj reference and a
     * colsmap collection.
     */
    private final DynamicObject mappingConfig;
    
    /**
     * The number is read directly from targetobj, so the configuration must have it set.
     */
    public BillFieldMappingConvertHelper(DynamicObject mappingConfig) {
        this.mappingConfig = mappingConfig;
        DynamicObject targetBillObj = mappingConfig.getDynamicObject("targetobj");
        targetEntityNo = targetBillObj.getString("number");
        targetEntityType = EntityMetadataCache.getDataEntityType(targetEntityNo);
    }
    

    /**
     * 根据单据字段映射配置转换字段值
     * 
     * @param fromObj 来源对象
     * @param toObj 目标对象
     * @param isReversed TRUE：反向转换，不设置固定值；FALSE：正向转换
     * @param isForceConvert 目标字段已有值时也覆盖
     * @param unNeededFields 不需要转换的字段
     */
    public void convert(DynamicObject fromObj, DynamicObject toObj, boolean isReversed, boolean isForceConvert, Set<String> unNeededFields) {
        DynamicObjectCollection configEntries = mappingConfig.getDynamicObjectCollection("colsmap");
        for (DynamicObject entry : configEntries) {
            // A row is skipped when either its source path or its target field is in
            // unNeededFields; a null or empty set skips nothing.
            if (CollectionUtils.isNotEmpty(unNeededFields) && (unNeededFields.contains(entry.getString("sourcebillcol")) || unNeededFields.contains(entry.getString("targetobjcol")))) {
                continue;
            }
            
            String targetField = entry.getString("targetobjcol");
            if (StringUtils.isEmpty(targetField)) {
                logger.error("entryId[{}]目标字段标识未配置！", entry.get("entryid"));
                continue;
            }
            
            // The selecttype value chooses how the row is filled; rows of any other type are left
            // untouched.
            BillFieldMappingSelectTypeEnum selectTypeEnum = BillFieldMappingSelectTypeEnum.getEnumByVal(entry.getString("selecttype")); // 对象类型
            switch (selectTypeEnum) {
            case ENTITYFIELD: // 对象字段
                // In reverse mode toObj plays the source-bill role, so the path prefix is matched
                // against toObj's entity name.
                String sourceField = getSourceFieldByObj(entry.getString("sourcebillcol"), isReversed ? toObj : fromObj); // 来源字段
                if (StringUtils.isEmpty(sourceField)) {
                    logger.error("entryId[{}]来源字段标识未配置！", entry.get("entryid"));
                    continue;
                }
                // Forward, this reads sourceField from fromObj and writes targetField on toObj;
                // reverse, it reads targetField from fromObj and writes sourceField on toObj.
                setVal(fromObj, toObj, isReversed ? targetField : sourceField, isReversed ? sourceField : targetField, isForceConvert); // 赋值
                break;
            case FIXEDVAL: // 固定值
                if (!isReversed) { // 反向转换时不设置固定值
                    String fixedVal = entry.getString("fixedvalue");
                    toObj.set(targetField, fixedVal);
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * 获取配置的键值对
     * 
     * @param onlyLastGrade 只显示配置的最后一级字段
     * @param sourceBillIsKey 源单对应的字段设置为key
     */
    public Map<String, String> getColsMap(boolean onlyLastGrade, boolean sourceBillIsKey) {
        // Rows of types other than entity field are left out, and a later row with the same key
        // replaces an earlier one.
        DynamicObjectCollection configEntries = mappingConfig.getDynamicObjectCollection("colsmap");
        Map<String, String> colsMap = new HashMap<>(configEntries.size());
        configEntries.stream().forEach(t -> {
            BillFieldMappingSelectTypeEnum selectTypeEnum = BillFieldMappingSelectTypeEnum.getEnumByVal(t.getString("selecttype")); // 对象类型
            if (BillFieldMappingSelectTypeEnum.ENTITYFIELD == selectTypeEnum) {
                String sourceBillField = t.getString("sourcebillcol");
                String targetBillField = t.getString("targetobjcol");
                if (onlyLastGrade) {
                    // Example: "entry.material.number" becomes "number" when only the last grade
                    // is wanted.
                    String[] fieldArray = sourceBillField.split("\\.");
                    sourceBillField = fieldArray[fieldArray.length - 1];
                }
                
                colsMap.put(sourceBillIsKey ? sourceBillField : targetBillField, sourceBillIsKey ? targetBillField : sourceBillField);
            }
        });
        
        return colsMap;
    }
    
    /**
     * Writes only when forced or when the target is null or prints as an empty string, so existing
     * values are kept by default. The source value is copied as is, null included.
     */
    private void setVal(DynamicObject fromObj, DynamicObject toObj, String fromFiled, String toField, boolean isForceConvert) {
        if (isForceConvert || toObj.get(toField) == null || StringUtils.isEmpty(String.valueOf(toObj.get(toField)))) {
            toObj.set(toField, fromObj.get(fromFiled));
        } 
    }
    
    /**
     * Drops every path segment up to and including the first one equal, ignoring case, to the
     * object's entity name. Example: "bill.entry.qty" with an object named "entry" gives "qty",
     * and with "bill" gives "entry.qty". If no segment matches, or only the last one does, an
     * error is logged and the path is returned unchanged; null or empty input gives null.
     */
    private String getSourceFieldByObj(String sourceField, DynamicObject sourceObj) {
        if (StringUtils.isEmpty(sourceField)) {
            return null;
        } 
        
        String[] sourceFieldArray = sourceField.split("\\.");
        int matchIndex = 0;
        String objTypeName = sourceObj.getDataEntityType().getName();
        for (String item : sourceFieldArray) {
            if (item.equalsIgnoreCase(objTypeName)) {
                break;
            }
            ++matchIndex;
        }
        
        if (matchIndex < sourceFieldArray.length - 1) {
            StringBuffer resultBuf = new StringBuffer();
            for (int i = matchIndex + 1; i < sourceFieldArray.length; i++) {
                if (resultBuf.length() > 0) {
                    resultBuf.append('.');
                }
                resultBuf.append(sourceFieldArray[i]);
            }
            
            return resultBuf.toString();
        } else {
            logger.error("sourceObj[{}]与配置的原单字段标识[{}]不匹配！", objTypeName, sourceField);
        }
        
        return sourceField;
    }
    
    /**
     * 获取配置的目标字段
     */
    public List<String> getConfigFields4Target() {
        // Includes every row, fixed-value rows too, in configuration order, with empty target
        // fields kept.
        DynamicObjectCollection configEntries = mappingConfig.getDynamicObjectCollection("colsmap");
        List<String> configFields = new ArrayList<>(configEntries.size());
        for (DynamicObject entry : configEntries) {
            String targetField = entry.getString("targetobjcol");
            configFields.add(targetField);
        }
        
        return configFields;
    }
    
    /**
     * 获取配置中 subassetsplitentry 分录下的来源字段（最后一级）
     */
    public List<String> getConfigFields4Source() {
        DynamicObjectCollection configEntries = mappingConfig.getDynamicObjectCollection("colsmap");
        List<String> configFields = new ArrayList<>(configEntries.size());
        for (DynamicObject entry : configEntries) {
            String sourceField = entry.getString("sourcebillcol");
            String[] split = sourceField.split("\\.");
            // Example: "subassetsplitentry.qty" yields "qty", while "subassetsplitentry.qty.x"
            // yields nothing because the segment before the last is not the entry name.
            if (sourceField.contains("subassetsplitentry") && split.length > 1 && "subassetsplitentry".equals(split[split.length - 2])) {
                configFields.add(split[split.length - 1]);
            }
        }
        
        return configFields;
    }

    
    public MainEntityType getTargetEntityType() {
        return targetEntityType;
    }


    public DynamicObject getMappingConfig() {
        return mappingConfig;
    }
}
