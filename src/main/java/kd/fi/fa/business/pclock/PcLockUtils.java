/*
 * Validates lock parameters before handing them to PcLockFactory, which builds parent and child
 * locks, and deletes stored lock records directly for a forced unlock. The long createParentLock
 * overload copies its arguments into a PcParentLockParameter and calls the parameter form, so both
 * paths run the same checks. Each check throws a KDBizException with a localized message at the
 * first rule that fails, and the factory is reached only when all checks pass. forceUnlock does
 * not use the factory and instead deletes matching records of fa_pc_lock_n.
 */
package kd.fi.fa.business.pclock;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.FromHoldLockBill;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.pclock.po.PcForceUnLockParameter;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;

/**
 * 总分锁静态工具类
 */
public class PcLockUtils {
    
    /**
     * 创建总锁
     * 
     * @param lockedEntityName 被锁基础资料
     * @param usePurpose 使用目的
     * @param statusCode 状态控制码
     * @param lockedData 被锁的数据
     * @param fromHoldLockBill 持锁单据来源信息
     * @param toHoldLockBill 持锁单据信息
     * @param isUpdateBaseData 是否更新状态数据包
     * @param isRequiresNew 是否创建新事务
     * @return 总锁
     */
    public static PcParentLock createParentLock(String lockedEntityName, String usePurpose, String statusCode,
            Set<LockedBaseData> lockedData, FromHoldLockBill fromHoldLockBill, HoldLockBill toHoldLockBill,
            boolean isUpdateBaseData, boolean isRequiresNew) {
        
        PcParentLockParameter parameter = new PcParentLockParameter();
        parameter.setLockedEntityName(lockedEntityName);
        parameter.setUsePurpose(usePurpose);
        parameter.setStatusCode(statusCode);
        parameter.setLockedData(lockedData);
        // fromHoldLockBill is dereferenced here, so a null source bill fails before any validation
        // runs; only its entity name, id and status list are taken.
        parameter.setFromHoldLockEntityName(fromHoldLockBill.getFromHoldLockEntityName());
        parameter.setFromHoldLockDataId(fromHoldLockBill.getFromHoldLockDataId());
        parameter.setFromBizStatusList(fromHoldLockBill.getFromBizStatusList());
        parameter.setToHoldLockBill(toHoldLockBill);
        parameter.setUpdateBaseData(isUpdateBaseData);
        parameter.setRequiresNew(isRequiresNew);
        
        return createParentLock(parameter);
    }
    
    /**
     * 创建总锁
     * 
     * @param parameter 总锁参数
     * @return 总锁
     */
    public static PcParentLock createParentLock(PcParentLockParameter parameter) {
        // 验证参数
        
        // 被锁基础资料标识不能为空
        if (StringUtils.isEmpty(parameter.getLockedEntityName())) {
            // Checks run in a fixed order and stop at the first failure, so a parameter with
            // several problems reports only the first one.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁参数异常，被锁基础资料标识不能为空", "PcLockUtils_0", "fi-fa-business")));
        }
        
        // 没有填充使用目的
        if (StringUtils.isEmpty(parameter.getUsePurpose())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，用途不能为空", "PcLockUtils_1", "fi-fa-business")));
        }
        
        // 没有被锁数据
        if (parameter.getLockedData() == null || parameter.getLockedData().size() == 0) {
            // Null and empty locked sets are both rejected, so at least one locked item is
            // required.
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，被锁数据不能为空", "PcLockUtils_2", "fi-fa-business")));
        }
        
        // 验证被锁基础资料的参数
        Set<LockedBaseData> lockedDataSet = parameter.getLockedData();
        // Every locked item needs an entity name, a master id that is neither null nor 0, and a
        // number. The first bad item stops the loop, and the item's entity name is not compared
        // with the parameter's own locked entity name.
        for (LockedBaseData lockedBaseData : lockedDataSet) {
            String lockedEntityName = lockedBaseData.getLockedEntityName();
            Long lockedDataMasterId = lockedBaseData.getLockedDataMasterId();
            
            // 校验单据标识：抽象名称不能为空
            if (StringUtils.isEmpty(lockedEntityName)
                    // 校验主版本主键值：不能为空或0
                    || lockedDataMasterId == null || lockedDataMasterId == 0L) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("总分锁参数异常，被锁数据不能为空", "PcLockUtils_2", "fi-fa-business")));
            }
            
            if (StringUtils.isEmpty(lockedBaseData.getLockedDataNum())) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("总分锁参数异常，被锁基础资料编码不能为空", "PcLockUtils_3", "fi-fa-business")));
            }
        }
        
        // 验证持锁单据来源信息
        
        // 没有持锁单据的来源标识
        if (StringUtils.isEmpty(parameter.getFromHoldLockEntityName())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁参数异常，持锁单据来源字段不能为空", "PcLockUtils_4", "fi-fa-business")));
        }
        
        // 如果持锁单据的来源标识不为初始单据，则来源主键不能为0或空
        if (!parameter.getFromHoldLockEntityName().equals("fa_noentityname") 
                && (parameter.getFromHoldLockDataId() == null
                        || parameter.getFromHoldLockDataId() == 0L)) {
            // The literal fa_noentityname exempts the source from the id rule: with that name an
            // id of 0 passes, while any other name with a null or 0 id throws here.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("总分锁参数异常，持锁单据来源字段不为初始单据，而持锁单据ID为0或空",
                            "PcLockUtils_5", "fi-fa-business")));
        }
        
        // 验证持锁数据
        
        // 持锁数据不能为空
        if (parameter.getToHoldLockBill() == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("总分锁参数异常，持锁数据不能为空", "PcLockUtils_6", "fi-fa-business")));
        }
        
        // 持锁单据标识抽象名称不能为空
        String holdLockEntityName = parameter.getToHoldLockBill().getHoldLockEntityName();
        if (StringUtils.isEmpty(holdLockEntityName)) {
            // A holding bill with an empty entity name is rejected with the same message as a
            // missing holding bill.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("总分锁参数异常，持锁数据不能为空", "PcLockUtils_6", "fi-fa-business")));
        }
        
        // 如果不是初始单据，则持锁单据主键不能为0或空
        Long holdLockDataId = parameter.getToHoldLockBill().getHoldLockDataId();
        if (!parameter.getToHoldLockBill().getHoldLockEntityName().equals("fa_noentityname") 
                && (holdLockDataId == null
                        || holdLockDataId == 0L)) {
            // As with the source, a holding bill named fa_noentityname may have a null or 0 id and
            // an empty number; any other name needs both a non-zero id and a number.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("总分锁参数异常，持锁单据不为初始单据，而持锁单据ID为0或空", "PcLockUtils_7",
                            "fi-fa-business")));
        }
        
        // 如果不是初始单据，则持锁单据编码不能为空
        String holdLockDataNum = parameter.getToHoldLockBill().getHoldLockDataNum();
        if (!parameter.getToHoldLockBill().getHoldLockEntityName().equals("fa_noentityname")
                && StringUtils.isEmpty(holdLockDataNum)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("总分锁参数异常，持锁单据不为初始单据，而持锁单据编码不能为空", "PcLockUtils_8", "fi-fa-business")));
        }
        
        // The factory is called only after every rule above has passed.
        return PcLockFactory.createParentLock(parameter);
    }
    
    /**
     * 创建分锁
     * 
     * @param parameter 分锁参数
     * @return 分锁
     */
    public static PcChildLock createChildLock(PcChildLockParameter parameter) {
        // 验证参数
        // 被锁基础资料标识不能为空
        if (StringUtils.isEmpty(parameter.getLockedEntityName())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁参数异常，被锁基础资料标识不能为空", "PcLockUtils_0", "fi-fa-business")));
        }
        
        // 没有填充使用目的
        if (StringUtils.isEmpty(parameter.getUsePurpose())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，用途不能为空", "PcLockUtils_1", "fi-fa-business")));
        }
        
        // 验证被锁基础资料
        if (parameter.getLockedDataMasterId() == null || parameter.getLockedDataMasterId() == 0L) {
            // A child lock names one locked record through the master id and number on the
            // parameter itself rather than a set, and that id must be neither null nor 0.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁参数异常，被锁数据masterID不能为空或0", "PcLockUtils_9", "fi-fa-business")));
        }
        
        if (StringUtils.isEmpty(parameter.getLockedDataNum())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁参数异常，被锁基础资料编码不能为空", "PcLockUtils_3", "fi-fa-business")));
        }
        
        // 验证持锁单据来源信息
        
        // 没有持锁初始化单据标识
        if (StringUtils.isEmpty(parameter.getInitEntityName())) {
            // The initial entity name must be non-empty; these child-lock checks have no
            // fa_noentityname exemption.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁参数异常，持锁初始化单据不能为空", "PcLockUtils_10", "fi-fa-business")));
        }
        
        // 验证持锁单据
        if (parameter.getDetailHoldLockBillSet() == null || parameter.getDetailHoldLockBillSet().size() == 0) {
            // At least one detail holding bill is required; the bills inside the set are not
            // checked here.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁参数异常，持锁单据集合不能为空", "PcLockUtils_11", "fi-fa-business")));
        }
        
        return PcLockFactory.createChildLock(parameter);
    }
    
    /**
     * 强制解锁
     * 
     * @param parameter 强制解锁参数
     */
    public static void forceUnlock(PcForceUnLockParameter parameter) {
        // 验证参数
        // 被锁基础资料标识不能为空
        if (StringUtils.isEmpty(parameter.getLockedEntityName())) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("总分锁参数异常，强制解锁基础资料标识不能为空", "PcLockUtils_12", "fi-fa-business")));
        }
        
        // 没有填充使用目的
        if (StringUtils.isEmpty(parameter.getUsePurpose())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁参数异常，强制解锁用途不能为空", "PcLockUtils_13", "fi-fa-business")));
        }
        
        // 验证被锁基础资料
        if (parameter.getLockedMasterIds() == null || parameter.getLockedMasterIds().size() == 0) {
            // A null or empty master id list is rejected before the delete. The delete then
            // removes fa_pc_lock_n rows that match the entity name, the purpose and any of these
            // master ids together, regardless of which bill holds the lock.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁参数异常，强制解锁基础资料masterID不能为空", "PcLockUtils_14", "fi-fa-business")));
        }
        
        // 过滤条件：基础资料标识、使用目的、被锁基础资料masterID in
        QFilter[] filters = new QFilter[] {
                new QFilter("lockedentityname", "=", parameter.getLockedEntityName()),
                new QFilter("usepurpose", "=", parameter.getUsePurpose()),
                new QFilter("lockeddatamasterid", "in", parameter.getLockedMasterIds().toArray()) };
        
        // 删除过滤条件的锁信息
        DeleteServiceHelper.delete("fa_pc_lock_n", filters);
    }
    
}
