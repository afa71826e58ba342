package kd.fi.fa.business.utils;

/**
 * @Description : 资产清理明细业务工具类
 */
public class FaClearEntryUtils {
}
