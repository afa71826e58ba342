/*
 * Tells whether a change type object is the system-preset change type numbered 0001; both the
 * issystem flag and that exact number must hold, and a null object is logged and treated as false.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 变动方式帮助类
 */
public class FaChangeTypeUtils {

	private static final Log log = LogFactory.getLog(FaChangeTypeUtils.class);

	/**
	 * 判断变动方式是否是预提折旧法/工作量法的变更
	 * @param changeTypeObj 变动方式DO
	 * @return 是系统预置的0001变动方式时为true
	 */
	public static boolean isSystemPreDepreMethodChg4Workload(DynamicObject changeTypeObj) {
		if (changeTypeObj == null) {
			log.info("FaChangeTypeUtils_isSystemPreDepreMethodChg4Workload param changeTypeObj is null!");
			return false;
		}
		// 是否系统变更
		boolean isSystem = changeTypeObj.getBoolean("issystem");
		// 变动方式编号
		String changeTypeNumber = changeTypeObj.getString("number");
		// 是系统变更，并且是预提折旧法/工作量法一致,返回true
		if (isSystem && "0001".equals(changeTypeNumber)) {
			return true;
		}
		// 不是系统，或不满足条件的变动方式，都返回false
		return false;
	}

}
