/*
 * Rounds or checks BigDecimal amounts against the amtprecision value of a currency data object.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别精度工具
 */
public class FaCurrencyUtil {

    /**
     * 按币别的金额精度四舍五入，如精度2时 375.0000000000 为 375.00
     */
    public static BigDecimal parseByCurAmtPrecision(DynamicObject currency, BigDecimal value) {
        // value must not be null. HALF_UP at precision 2 turns 1.005 into 1.01.
        return value.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    /**
     * 金额的小数位数（去掉末尾的0后）不超过币别的金额精度；空值视为通过
     */
    public static boolean checkPrecisionByCurAmtPrecision(DynamicObject currency, BigDecimal value) {
        if (value == null) {
            return true;
        }
        // Trailing zeros are removed first, so 1.50 passes at precision 1 while 1.55 fails. 100
        // becomes 1E+2 with scale -2 and always passes.
        return value.stripTrailingZeros().scale() <= currency.getInt("amtprecision");
    }
}
