/*
 * Checks the money amounts on a fixed-asset financial card against the decimal precision of their
 * currencies and gathers a readable message for each amount that fails. Five amounts (original
 * value, accumulated depreciation, impairment reserve, expected net residual value and this year's
 * accumulated depreciation) are checked against the card's base currency. The original-currency
 * amount is checked against the card's own currency. The caller gets null when nothing is wrong
 * and the joined messages otherwise, so a null test is the pass check.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.common.util.FaCurrencyUtil;

public class FaNewFinValidatorUtils {

    /**
     * 财务卡片金额精度校验
     * @param isFinSubmit 是否提交操作，
     */
    public static String checkFinAmountPrecision(DynamicObject fincard, boolean isFinSubmit) {
        StringBuilder sb = new StringBuilder();
        DynamicObject basecurrency = fincard.getDynamicObject("basecurrency");
        // This precision only fills the message text; the check itself receives the currency
        // object.
        int baseCurAmtPreci = basecurrency.getInt("amtprecision");
        BigDecimal originalval = fincard.getBigDecimal("originalval");
        boolean originalvalCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(basecurrency, originalval);
        if(!originalvalCheck)
            sb.append(String.format(ResManager.loadKDString("原值[%1$s]格式不正确，小数部分不能大于[%2$s]位;", "FaNewFinValidatorUtils_0", "fi-fa-business", new Object[0]), originalval, baseCurAmtPreci));
        BigDecimal accumdepre = fincard.getBigDecimal("accumdepre");
        boolean accumdepreCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(basecurrency, accumdepre);
        if(!accumdepreCheck)
            sb.append(String.format(ResManager.loadKDString("累积折旧[%1$s]格式不正确，小数部分不能大于[%2$s]位;", "FaNewFinValidatorUtils_1", "fi-fa-business", new Object[0]), accumdepre, baseCurAmtPreci));
        BigDecimal decval = fincard.getBigDecimal("decval");
        boolean decvalCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(basecurrency, decval);
        if(!decvalCheck)
            sb.append(String.format(ResManager.loadKDString("减值准备[%1$s]格式不正确，小数部分不能大于[%2$s]位;", "FaNewFinValidatorUtils_2", "fi-fa-business", new Object[0]), decval, baseCurAmtPreci));
        BigDecimal preresidualval = fincard.getBigDecimal("preresidualval");
        boolean preresidualvalCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(basecurrency, preresidualval);
        if(!preresidualvalCheck)
            sb.append(String.format(ResManager.loadKDString("预计净残值[%1$s]格式不正确，小数部分不能大于[%2$s]位;", "FaNewFinValidatorUtils_3", "fi-fa-business", new Object[0]), preresidualval, baseCurAmtPreci));
        BigDecimal addupyeardepre = fincard.getBigDecimal("addupyeardepre");
        boolean addupyeardepreCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(basecurrency, addupyeardepre);
        if(!addupyeardepreCheck)
            sb.append(String.format(ResManager.loadKDString("本年累计折旧[%1$s]格式不正确，小数部分不能大于[%2$s]位;", "FaNewFinValidatorUtils_4", "fi-fa-business", new Object[0]), addupyeardepre, baseCurAmtPreci));
        // The original-currency amount depends on the transaction currency, not the base currency,
        // so it is checked separately and only when that currency is present.
        DynamicObject currency = fincard.getDynamicObject("currency");
        if(currency == null){
            // A missing currency is reported only when isFinSubmit is false; on submit this method
            // says nothing about it.
            if(!isFinSubmit){
                sb.append(ResManager.loadKDString("请填写“币别”。", "FaNewFinValidatorUtils_6", "fi-fa-business", new Object[0]));
            }
        }else{
            // The precision shown here is the card currency's, which can differ from
            // baseCurAmtPreci above.
            int curAmtPreci = currency.getInt("amtprecision");
            BigDecimal originalamount = fincard.getBigDecimal("originalamount");
            boolean originalamountCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(currency, originalamount);
            if(!originalamountCheck)
                sb.append(String.format(ResManager.loadKDString("原币金额[%1$s]格式不正确，小数部分不能大于[%2$s]位;", "FaNewFinValidatorUtils_5", "fi-fa-business", new Object[0]), originalamount, curAmtPreci));
        }
        // The "no errors" result is null, not an empty string, so callers must test for null.
        if (sb.length() > 0)
            return sb.toString();
        return null;
    }
}
