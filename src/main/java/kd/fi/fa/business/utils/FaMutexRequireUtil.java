/*
 * Acquires and releases strict mutex locks on bill IDs through the platform DataMutex, each lock
 * scoped by entity key, group ID and operation key. The batch path builds one parameter map per ID
 * and requests all the locks at once. For each refused ID it reads the holder's lock info. Locks
 * held longer than one hour are released and requested again; the rest are only logged with the
 * holder's name and lock time. Every method opens and closes its own DataMutex, so calls share no
 * state beyond the key constants. Failures are rethrown as KDException with code
 * MUTEX_REQUIRE_ERROR.
 */
package kd.fi.fa.business.utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description:获取、释放互斥锁工具类
 */
public class FaMutexRequireUtil {

    private static final Log logger = LogFactory.getLog(FaMutexRequireUtil.class);
    //<br/>互斥锁-数据对象标识，必填 单据ID
    private static final String MUTEX_DATA_OBJ_ID = "dataObjId";
    //<br/>互斥锁-分组ID，必填
    private static final String MUTEX_GROUP_ID = "groupId";
    //<br/>互斥锁-实体标识，必填 单据编码
    private static final String MUTEX_ENTITY_KEY = "entityKey";
    //<br/>互斥锁-操作标识，选填 操作编码
    private static final String MUTEX_OPERATION_KEY = "operationKey";
    //<br/>互斥锁-是否严格互斥，必填 true
    private static final String MUTEX_IS_STRICT = "isStrict";

    /**
     * 批量申请互斥锁-(分组)
     * @param billIds 单据ID集合
     * @param groupId 分组ID
     * @param entityKey 单据编码
     * @param operationKey 操作编码
     * @return 成功加锁的单据ID集合
     */
    public static Set<Long> requireMutexBatch(String entityKey, Collection<Long> billIds, String groupId,String operationKey){
        // Only IDs whose request returned TRUE go here. The catch block also uses this set to undo
        // the locks this call took before rethrowing.
        Set<Long> lockIds = new HashSet<>();
        // Empty input returns an empty set without creating a DataMutex.
        if(billIds.isEmpty()){
            return lockIds;
        }
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());
        for(Long billId : billIds){
            Map<String, Object> requireParam = new HashMap<>(8);
            // The ID is sent as a decimal string, and the result keys are parsed back with
            // Long.valueOf, so both passes depend on that round trip.
            requireParam.put(MUTEX_DATA_OBJ_ID, billId.toString());
            requireParam.put(MUTEX_GROUP_ID, groupId);
            requireParam.put(MUTEX_ENTITY_KEY, entityKey);
            requireParam.put(MUTEX_OPERATION_KEY, operationKey);
            requireParam.put(MUTEX_IS_STRICT, true);
            mutexRequireList.add(requireParam);
        }
        try(
                DataMutex dataMutex = DataMutex.create();
        ) {
            // The result maps each dataObjId string to a Boolean. FALSE and null both count as
            // failure, because only Boolean.TRUE.equals passes.
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            // Taken once after the batch request, so the age of every refused lock is measured
            // against the same instant.
            long now = System.currentTimeMillis();
            // Caches user names by holder ID across both passes, so each bos_user record is loaded
            // at most once per call.
            Map<Long,String> userName = new HashMap<>(2);
            // 区分加锁成功与失败的单据
            List<Long> failIds = new ArrayList<>(8);
            for(Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()){
                String objId = mutexItem.getKey();
                Boolean ret = mutexItem.getValue();
                Long id = Long.valueOf(objId);
                if(Boolean.TRUE.equals(ret)) {
                    lockIds.add(id);
                } else {
                    failIds.add(id);
                }
            }
            // 收集锁定超过1小时的锁，其余记录锁定信息
            Set<Long> toReleaseSet = new HashSet<>(8);
            for(Long failID: failIds){
                // A null lock info skips the age check and gives only the generic "locked by a
                // user" message.
                Map<String, String> lockInfo = dataMutex.getLockInfo(failID.toString(), groupId, entityKey);
                StringBuilder sb = new StringBuilder();
                if (lockInfo != null) {
                    // If lockInfo holds no userid, Long.valueOf(null) throws
                    // NumberFormatException. The outer catch then releases the locks taken so far.
                    Long userId = Long.valueOf(lockInfo.get("userid"));
                    String timeStr = lockInfo.get("lockedTime");
                    long timeL = 0L;
                    boolean canRelease = false;
                    if(timeStr != null) {
                        timeL = Long.parseLong(timeStr);
                        // The threshold is 1000*60*60 = 3,600,000 ms. A lock taken at 10:00:00.000
                        // and checked at 11:00:00.001 is 3,600,001 ms old and is released. At
                        // exactly 3,600,000 ms it is kept. A missing lockedTime leaves timeL at 0
                        // and canRelease false.
                        if ((now - timeL) > 1000 * 60 * 60L) {
                            canRelease = true;
                        }
                    }
                    if (canRelease) {
                        logger.info("单据网络锁定超过1小时，自动解锁，"+ entityKey+ "单据ID：" + failID);
                        toReleaseSet.add(failID);
                        // Skips the failure-analysis log below, so a stale lock logs only the
                        // auto-unlock message.
                        continue;
                    } else {
                        sb.append(ResManager.loadKDString("该对象被用户", "FaMutexRequireUtil_0", "fi-fa-business", new Object[0]));
                        // A user ID with no bos_user record maps to an empty name, so the message
                        // reads with a blank holder.
                        String uName = userName.computeIfAbsent(userId,uid->{
                            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
                            if(userObj != null){
                                return userObj.getString("name");
                            }
                            return "";
                        });
                        sb.append(uName);
                        // When lockedTime was absent, timeL is 0 and the "at <time>" part is left
                        // out.
                        if(timeL!=0 ){
                            sb.append(ResManager.loadKDString("在", "FaMutexRequireUtil_1", "fi-fa-business", new Object[0]))
                                    .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeL)));
                        }
                        sb.append(ResManager.loadKDString("锁定", "FaMutexRequireUtil_2", "fi-fa-business", new Object[0]));
                    }

                } else {
                    sb.append(ResManager.loadKDString("该对象被用户锁定。", "FaMutexRequireUtil_3", "fi-fa-business", new Object[0]));
                }
                // The explanation is only logged. Callers learn of a failure only because the ID
                // is missing from the returned set.
                logger.info("申请锁失败分析结果：{} : {}",failID, sb.toString());
            }
            if(!toReleaseSet.isEmpty()){
                // 释放超时的锁后重新申请
                batchRelease(entityKey, toReleaseSet,groupId,operationKey);
                mutexRequireList = new ArrayList<>(toReleaseSet.size());
                for(Long billId : toReleaseSet){
                    Map<String, Object> requireParam = new HashMap<>(8);
                    requireParam.put(MUTEX_DATA_OBJ_ID, billId.toString());
                    requireParam.put(MUTEX_GROUP_ID, groupId);
                    requireParam.put(MUTEX_ENTITY_KEY, entityKey);
                    requireParam.put(MUTEX_OPERATION_KEY, operationKey);
                    requireParam.put(MUTEX_IS_STRICT, true);
                    mutexRequireList.add(requireParam);
                }
                // This is the only retry. IDs refused again stay out of lockIds and are logged,
                // with no further age check.
                mutexResult = dataMutex.batchrequire(mutexRequireList);
                for(Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean ret = mutexItem.getValue();
                    Long id = Long.valueOf(objId);
                    if (Boolean.TRUE.equals(ret)) {
                        lockIds.add(id);
                    } else {
                        Map<String, String> lockInfo = dataMutex.getLockInfo(objId, groupId, entityKey);
                        StringBuilder sb = new StringBuilder();
                        if (lockInfo != null) {
                            Long userId = Long.valueOf(lockInfo.get("userid"));
                            String timeStr = lockInfo.get("lockedTime");
                            long timeL = 0L;
                            if (timeStr != null) {
                                timeL = Long.parseLong(timeStr);
                            }
                            sb.append(ResManager.loadKDString("该对象被用户", "FaMutexRequireUtil_0", "fi-fa-business", new Object[0]));
                            String uName = userName.computeIfAbsent(userId, uid -> {
                                DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
                                if (userObj != null) {
                                    return userObj.getString("name");
                                }
                                return "";
                            });
                            sb.append(uName);
                            if (timeL != 0) {
                                sb.append(ResManager.loadKDString("在", "FaMutexRequireUtil_1", "fi-fa-business", new Object[0]))
                                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeL)));
                            }
                            sb.append(ResManager.loadKDString("锁定", "FaMutexRequireUtil_2", "fi-fa-business", new Object[0]));
                        } else {
                            sb.append(ResManager.loadKDString("该对象被用户锁定。", "FaMutexRequireUtil_3", "fi-fa-business", new Object[0]));
                        }
                        logger.info("申请锁超时释放后再次申请失败分析结果：{} : {}", objId, sb.toString());
                    }
                }
            }
        }catch (Exception e) {
            // Any Exception, including one thrown when the DataMutex is closed, first releases
            // every ID locked so far in either pass. The cause is then wrapped with its message.
            batchRelease(entityKey, lockIds,groupId,operationKey);
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "FaMutexRequireUtil_4", "fi-fa-business", new Object[0]), e.getMessage()));
            throw new KDException(e, ec, new Object[0]);
        }

        // May hold fewer IDs than billIds. Callers must treat absent IDs as not locked.
        return lockIds;
    }

    /**
     * 批量释放互斥锁
     * @param entityNumber
     * @param lockIds
     */
    public static void batchRelease(String entityNumber, Collection<Long> lockIds, String groupId, String operationKey) {
        // Empty input is a no-op. Release maps carry no isStrict entry, unlike the request maps.
        if(!lockIds.isEmpty()){
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIds.size());
            for(Long lockID:lockIds){
                Map<String, Object> requireParam = new HashMap<>(8);
                requireParam.put(MUTEX_DATA_OBJ_ID, lockID.toString());
                requireParam.put(MUTEX_GROUP_ID, groupId);
                requireParam.put(MUTEX_ENTITY_KEY, entityNumber);
                requireParam.put(MUTEX_OPERATION_KEY, operationKey);
                mutexRequireList.add(requireParam);
            }
            try(DataMutex dataMutex = DataMutex.create()){
                // IDs the platform fails to release are logged below, not thrown.
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for(Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()){
                    boolean releaseRet = releaseItem.getValue();
                    String objId = releaseItem.getKey();
                    if (!releaseRet) {
                        logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                    }
                }
            }catch (IOException e){
                // Only IOException is wrapped. Runtime exceptions from the release propagate
                // unchanged.
                throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("释放数据对象互斥锁出错%s。", "FaMutexRequireUtil_5", "fi-fa-business", new Object[0]), e.getMessage())),new Object[0]);
            }
        }
    }

    /**
     * Requests a single strict lock through MutexLockInfo. It returns false when another holder
     * has the lock, with none of the stale-lock handling of the batch path.
     */
    public static boolean requireMutex(String entityKey,Object billId,String groupId,String operationKey){
        boolean require = false;
        String dataObjId = billId.toString();
        try(DataMutex dataMutex = DataMutex.create();){
            MutexLockInfo mutexInfo = new MutexLockInfo();
            mutexInfo.setDataObjId(dataObjId);
            mutexInfo.setGroupId(groupId);
            mutexInfo.setEntityNumber(entityKey);
            mutexInfo.setOperationKey(operationKey);
            mutexInfo.setStrict(true);
            // The return sits inside try-with-resources, so the DataMutex is closed before the
            // result reaches the caller.
            require = dataMutex.require(mutexInfo);
            return require;
        }catch (Throwable t){
            // Releases by ID, entity and operation only, with no group ID. If this release itself
            // throws, its KDException propagates instead of the original error.
            releaseMutex(dataObjId, entityKey,operationKey);
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "FaMutexRequireUtil_4", "fi-fa-business", new Object[0]), t.getMessage()));
            throw new KDException(t, ec, new Object[0]);
        }
    }

    /**
     * Releases the lock keyed by ID, entity key and operation key. String.valueOf turns a null ID
     * into "null". Any Throwable is wrapped as a KDException.
     */
    public static void releaseMutex(Object dataObjId,String entityKey,String operationKey){
        try (DataMutex dataMutex = DataMutex.create();) {
            dataMutex.release(String.valueOf(dataObjId), entityKey, operationKey);
        } catch (Throwable t) {
            throw new KDException(t, new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("释放数据对象互斥锁出错%s。",
                            "FaMutexRequireUtil_5", "fi-fa-business", new Object[0]), t.getMessage())), new Object[0]);
        }
    }

}
