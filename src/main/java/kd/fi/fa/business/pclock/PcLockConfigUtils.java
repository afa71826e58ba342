/*
 * Turns lock configuration bills into PcLockConfigParameter objects, then uses them to pull the
 * locked base data out of a business bill. handleConfigBaseData loads configuration bills by bill
 * number and the required status. For each one it picks the parent-lock or child-lock entry whose
 * bill entity matches the caller's entity, fills the parameter's p or c fields and lock type, and
 * checks the status settings through validatePcLockConfig. getLockedBaseData then reads the fields
 * that match that lock type to find base data on the bill header or on each entry row.
 * generateLockedBaseData turns each found object into a LockedBaseData after checking its entity
 * type. Callers therefore need a parameter from handleConfigBaseData before calling
 * getLockedBaseData.
 */
package kd.fi.fa.business.pclock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.pclock.enums.PcLockType;
import kd.fi.fa.business.pclock.enums.PcRelBaseType;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcLockConfigParameter;

/**
 * 总分锁配置单静态工具类
 */
public class PcLockConfigUtils {
    
    /**
     * 获取单据中的被锁基础资料
     * 
     * @param DynamicObject bill 单据
     * @param PcLockConfigParameter configPara 总分锁配置参数
     * @return Set<LockedBaseData> 被锁基础资料
     */
    public static Set<LockedBaseData> getLockedBaseData(DynamicObject bill, PcLockConfigParameter configPara) {
        // 获取锁类型：总/分
        PcLockType lockType = configPara.getLockType();
        
        // 关联基础资料类型
        String relBaseType;
        
        // 拆分标识：单据头基础资料编码
        String headBaseCode;
        
        // 拆分标识：单据体
        String entryCode;
        
        // 拆分标识：单据体基础资料
        String entryBaseCode;
        
        // 依据锁类型，取不同类型的拆分字段
        if (lockType.name().equals(PcLockType.P.name())) {
            // The lock type decides whether the parent (p) or child (c) split fields are read; any
            // type other than P, C included, takes the child branch.
            relBaseType = configPara.getpRelBaseType();
            headBaseCode = configPara.getpHeadBaseCode();
            entryCode = configPara.getpEntryCode();
            entryBaseCode = configPara.getpEntryBaseCode();
        } else {
            relBaseType = configPara.getcRelBaseType();
            headBaseCode = configPara.getcHeadBaseCode();
            entryCode = configPara.getcEntryCode();
            entryBaseCode = configPara.getcEntryBaseCode();
        }
        
        // A HashSet drops duplicate entries according to LockedBaseData's own equals and hashCode.
        Set<LockedBaseData> lockedBaseDataSet = new HashSet<>(16);

        // The relation type string is matched against PcRelBaseType names. HEAD reads one field
        // from the bill header, ONEENTITY reads one field on every row of a single entry
        // collection, UNSUPPORTED yields an empty set, and any other value throws.
        if (relBaseType.equals(PcRelBaseType.HEAD.name())) {
            // 如果是单据头引用的基础资料
            DynamicObject lockedDataDo = bill.getDynamicObject(headBaseCode);
            if (lockedDataDo == null) {
                // A missing header value returns null rather than an empty set, so callers must
                // handle both a null and an empty result.
                return null;
            }
            
            // 生成被锁基础资料
            LockedBaseData lockedBaseData = generateLockedBaseData(configPara.getLockedEntityCode(), lockedDataDo);
            
            // 增加被锁基础资料至集合
            lockedBaseDataSet.add(lockedBaseData);
        } else if (relBaseType.equals(PcRelBaseType.ONEENTITY.name())) {
            // 如果是单据体引用的基础资料
            DynamicObjectCollection lockedEntry = bill.getDynamicObjectCollection(entryCode);
            if (lockedEntry == null || lockedEntry.size() == 0) {
                // An absent or empty entry collection also returns null.
                return null;
            }

            for (DynamicObject lockedDataEntryDo : lockedEntry) {
                // 循环单据体，提取单据体中的被锁基础资料
                DynamicObject lockedDataDo = lockedDataEntryDo.getDynamicObject(entryBaseCode);
                if (lockedDataDo == null) {
                    // Rows whose base field is blank are skipped, so a bill with three rows that
                    // are all blank returns an empty set, not null.
                    continue;
                }

                // 生成被锁基础资料
                LockedBaseData lockedBaseData = generateLockedBaseData(configPara.getLockedEntityCode(), lockedDataDo);

                // 增加被锁基础资料至集合
                lockedBaseDataSet.add(lockedBaseData);
            }
        } else if (relBaseType.equals(PcRelBaseType.UNSUPPORTED.name())) {
            // 如果是不支持的类型，返回空集合
        } else {
            // Any relation type other than the three recognised names stops the operation with a
            // business exception that names the value.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁配置的引用基础资料类型不支持[%s]", "PcLockConfigUtils_0", "fi-fa-business"), relBaseType));
        }

        return lockedBaseDataSet;
    }
    
    /**
     * 根据单据的基础资料构造被锁基础资料
     * 
     * @param String lockedEntityCode 被锁基础资料标识
     * @param DynamicObject lockedDataDo 单据的基础资料
     * @return LockedBaseData 被锁基础资料
     */
    private static LockedBaseData generateLockedBaseData(String lockedEntityCode, DynamicObject lockedDataDo) {
        // 被锁基础资料单据类型
        String lockedEntityNameDo = lockedDataDo.getDataEntityType().getName();
        
        // 编码
        String number;
        
        // 基础资料Master ID值
        long masterId;
        
        // Objects of type fa_cleardetail_base take their number from assetnumber and use their own
        // id as the master id; all other types read the number and masterid fields.
        if ("fa_cleardetail_base".equals(lockedEntityNameDo)) {
            // 编码
            number = lockedDataDo.getString("assetnumber");

            // 基础资料Master ID值，清理明细单使用其ID
            masterId = lockedDataDo.getLong("id");
        } else {
            number = lockedDataDo.getString("number");
            masterId = lockedDataDo.getLong("masterid");
        }
        
        // 如果配置中的被锁基础资料标识与实际被锁基础资料标识不匹配，则抛错
        if (lockedEntityCode.equals(lockedEntityNameDo) == false) {
            // The type check runs after the number is read so the error can name the record; a
            // configured locked entity that differs from the object's actual type fails here.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("创建锁失败，编码为[%1$s]基础资料的单据类型不是[%2$s]", "PcLockConfigUtils_1",
                            "fi-fa-business"),
                    number, lockedEntityCode));
        }
        
        LockedBaseData lockedBaseData = new LockedBaseData();
        lockedBaseData.setLockedEntityName(lockedEntityCode);
        // The primary key is cast to Long, so the object's key must be a Long or the cast throws.
        lockedBaseData.setLockedDataId((Long)lockedDataDo.getPkValue());
        lockedBaseData.setLockedDataMasterId(masterId);
        lockedBaseData.setLockedDataNum(number);
        
        return lockedBaseData;
    }
    
    /**
     * 处理配置单基础资料
     * 
     * @param String entityName 单据标识：锁计入端
     * @param String operationKey 操作符
     * @param String pcLockCofigBillNo 总分锁配置单编码
     * @return 总分锁配置单抽象数据包
     */
    public static PcLockConfigParameter handleConfigBaseData(String entityName, String operationKey, String pcLockCofigBillNo) {
        // Wraps the number in a one-element list and reuses the list version, so both forms apply
        // the same filtering and validation.
        List<String> pcLockCofigBillNoList = new ArrayList<>(1);
        pcLockCofigBillNoList.add(pcLockCofigBillNo);
        
        List<PcLockConfigParameter> configList = handleConfigBaseData(entityName, operationKey, pcLockCofigBillNoList);
        
        if (configList == null || configList.size() == 0) {
            return null;
        }
        
        // If the list version yields more than one parameter, only the first in its iteration
        // order is returned.
        return configList.get(0);
    }
    
    /**
     * 处理配置单基础资料
     * 
     * @param String entityName 单据标识：锁计入端
     * @param String operationKey 操作符
     * @param List<String> pcLockCofigBillNoList 总分锁配置单编码集合
     * @return 总分锁配置单抽象数据包集合
     */
    public static List<PcLockConfigParameter> handleConfigBaseData(String entityName, String operationKey, List<String> pcLockCofigBillNoList) {
        // Each configuration bill adds at most one parameter, and results follow the iteration
        // order of the loaded map's values.
        List<PcLockConfigParameter> configParameterList = new ArrayList<>(pcLockCofigBillNoList.size());
        
        // 过滤条件：单据编码 in、单据状态为已审核
        QFilter[] filters = new QFilter[] {
                new QFilter("billno", "in", pcLockCofigBillNoList.toArray()),
                new QFilter("billstatus", "=", BillStatus.C.name()) };

        // 提取对应的单据数据包
        Map<Object, DynamicObject> pcLockCofigMap = BusinessDataServiceHelper
                .loadFromCache("fa_pc_lock_config_n", filters);
        
        // When no configuration bill has these numbers and the required status, the method returns
        // null rather than an empty list.
        if (pcLockCofigMap == null || pcLockCofigMap.size() == 0) {
            return null;
        }
        
        // 循环单据
        for (DynamicObject pcLockCofig : pcLockCofigMap.values()) {
            // 临时变量
            PcLockConfigParameter lockConfigPara = new PcLockConfigParameter();
            
            // 临时保存单据头数据
            String lockedEntityCode = pcLockCofig.getString("lockedentitycode.id");
            // Header fields are copied into the parameter before any entry is matched, so they are
            // set whichever branch is taken later.
            String usePurpose = pcLockCofig.getString("usepurpose");
            lockConfigPara.setLockedEntityCode(lockedEntityCode);
            lockConfigPara.setUsePurpose(usePurpose);
            lockConfigPara.setBizNormalStatus(pcLockCofig.getString("biznormalstatus"));
            lockConfigPara.setBizFinalStatus(pcLockCofig.getString("bizfinalstatus"));
            lockConfigPara.setStatusCode(pcLockCofig.getString("statuscode"));
            
            // 总锁配置
            DynamicObjectCollection parentBillList = pcLockCofig.getDynamicObjectCollection("parententryentity");
            if (parentBillList == null || parentBillList.size() == 0) {
                return null;
            }
            
            // 依据单据是总锁单据还是分锁单据进行区分处理
            
            // 总锁处理
            for (DynamicObject parentBill : parentBillList) {
                String parentBillEntityCode = parentBill.getString("parentbillentitycode.id");
                
                // Only the first parent entry whose bill entity equals entityName is used; the
                // unconditional break at the end of the loop body stops the scan after it.
                if (entityName.equals(parentBillEntityCode) == false) {
                    // 如果不一致，则跳过
                    continue;
                }
                
                // 单据引用的被锁基础资料类型
                String pRelBaseType = parentBill.getString("prelbasetype");
                
                // 单据头上的被锁基础资料
                String pHeadBaseCode = parentBill.getString("pheadbasecode");
                
                // 单据体标识
                String pEntryCode = parentBill.getString("pentrycode");
                
                // 单据体上的被锁基础资料
                String pEntryBaseCode = parentBill.getString("pentrybasecode");
                
                lockConfigPara.setParentBillEntityCode(parentBillEntityCode);
                lockConfigPara.setpRelBaseType(pRelBaseType);
                lockConfigPara.setpHeadBaseCode(pHeadBaseCode);
                lockConfigPara.setpEntryCode(pEntryCode);
                lockConfigPara.setpEntryBaseCode(pEntryBaseCode);
                // Setting lock type P is what later marks this configuration as a parent-lock
                // match, which means its child entries are never read.
                lockConfigPara.setLockType(PcLockType.P);
                
                // 状态子单据体
                DynamicObjectCollection statusEntityList = parentBill.getDynamicObjectCollection("statusentryentity");
                
                // With no status rows the configuration does not control status, and validation
                // later returns without checking the operation or status fields.
                if (statusEntityList == null || statusEntityList.size() == 0) {
                    // 如果没有状态配置，则不管控状态
                    lockConfigPara.setControlStatus(false);
                    break;
                }
                
                // 标记需要管控状态
                lockConfigPara.setControlStatus(true);
                
                // The first status row whose operation list contains operationKey supplies the
                // from and to statuses. If no row contains it, those fields stay unset and
                // validatePcLockConfig throws.
                for (DynamicObject statusEntity : statusEntityList) {
                    // 依据操作标识进行筛选，如果当前操作不属于此项配置，则筛除之
                    String operations = statusEntity.getString("operations");
                    if (StringUtils.isEmpty(operations)) {
                        continue;
                    }
                    
                    // 逗号分割处理，后匹配看是否包含传递进来的操作
                    String operationArray[] = operations.split(",");
                    List<String> operationList = Arrays.asList(operationArray);
                    if (operationList.contains(operationKey) == false) {
                        continue;
                    }
                    
                    // 到此说明当前业务操作属于此行配置，取此行的状态
                    String fromBizStatus = statusEntity.getString("frombizstatus");
                    String toBizStatus = statusEntity.getString("tobizstatus");

                    lockConfigPara.setOperationKey(operationKey);
                    lockConfigPara.setFromBizStatus(fromBizStatus);
                    lockConfigPara.setToBizStatus(toBizStatus);
                    
                    break;
                }
                break;
            }
            
            // 如果存在总锁处理，则直接退出循环，封装总锁配置，否则循环分锁配置
            if (lockConfigPara.getLockType() != null) {
                // 验证配置单参数是否可用
                validatePcLockConfig(operationKey, lockConfigPara);
                
                configParameterList.add(lockConfigPara);
                continue;
            }
                
            // 分锁处理
            DynamicObjectCollection childBillList = pcLockCofig.getDynamicObjectCollection("childentryentity");
            if (childBillList == null || childBillList.size() == 0) {
                return null;
            }
            
            // Child entries are searched only when no parent entry matched; the first child entry
            // for entityName sets the c fields and lock type C.
            for (DynamicObject childBill : childBillList) {
                String childBillEntityCode = childBill.getString("childbillentitycode.id");
                
                if (entityName.equals(childBillEntityCode) == false) {
                    // 如果不一致，则跳过
                    continue;
                }
                
                // 单据引用的被锁基础资料类型
                String cRelBaseType = childBill.getString("crelbasetype");
                
                // 单据头上的被锁基础资料
                String cHeadBaseCode = childBill.getString("cheadbasecode");
                
                // 单据体标识
                String cEntryCode = childBill.getString("centrycode");
                
                // 单据体上的被锁基础资料
                String cEntryBaseCode = childBill.getString("centrybasecode");
                
                lockConfigPara.setChildBillEntityCode(childBillEntityCode);
                lockConfigPara.setcRelBaseType(cRelBaseType);
                lockConfigPara.setcHeadBaseCode(cHeadBaseCode);
                lockConfigPara.setcEntryCode(cEntryCode);
                lockConfigPara.setcEntryBaseCode(cEntryBaseCode);
                lockConfigPara.setLockType(PcLockType.C);
                break;
            }
            
            // When neither a parent nor a child entry names entityName, the lock type stays null
            // and the configuration is left out of the result.
            if (lockConfigPara.getLockType() != null) {
                // 验证配置单参数是否可用
                validatePcLockConfig(operationKey, lockConfigPara);
                
                configParameterList.add(lockConfigPara);
            }
        }
        
        return configParameterList;
    }
    
    /**
     * 验证配置单参数是否可用
     * 
     * @param String operationKey 操作符
     * @param PcLockConfigParameter lockConfigPara 配置任务
     */
    private static void validatePcLockConfig(String operationKey, PcLockConfigParameter lockConfigPara) {
        // Validation applies only when status control is on. It then requires the operation key
        // and both statuses taken from a matching status row, and otherwise throws an exception
        // naming the caller's operation.
        if (lockConfigPara.isControlStatus() == false) {
            return;
        }
        
        lockConfigPara.getOperationKey();
        if (StringUtils.isEmpty(lockConfigPara.getOperationKey())
                || StringUtils.isEmpty(lockConfigPara.getFromBizStatus())
                || StringUtils.isEmpty(lockConfigPara.getToBizStatus())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁配置规则：操作符[%s]找不到状态数据定义", "PcLockConfigUtils_2", "fi-fa-business"), operationKey));
        }
    }
}
