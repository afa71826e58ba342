/*
 * Computes the money fields of an asset card held in an IObjWrapper: exchange rate, original
 * value, net worth, net amount and estimated residual value. Each set method reads fields from the
 * wrapper and derives a result. It writes that result back and returns it, or it returns null
 * (false for the rate) and writes nothing when an input is missing. The methods share fields:
 * currencyrate feeds originalval, originalval feeds networth and the residual value, and networth
 * feeds netamount, so a later step sees a freshly derived input only if the earlier one ran first.
 * The residual rate comes from the card or, failing that, from the asset policy for its book and
 * category.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.AssetPolicyUtil;

/**
 * 资产卡片金额相关字段计算，基于接口动态对象数据包进行计算。
 * 相关字段计算包括，资产价值、原值、资产净额、币种汇率、预估残值
 * <br/>预估残值 = 原值 * 残值率
 *
 */
public class FinCardCalc {

    /**
     * 资产价值 = 资产原值 - 累计折旧
     * @param objWrapper
     * @return
     */
    public static BigDecimal setNetWorth(IObjWrapper objWrapper){
        Object originalValObj = objWrapper.getValue("originalval");
        Object accumDepreObj = objWrapper.getValue("accumdepre");
        BigDecimal result = null;
        // Both values must be present; if either is null nothing is written. Example: original
        // 1000.00 minus accumulated depreciation 300.00 stores "700.00".
        if(null != accumDepreObj && null != originalValObj){
        	result = ((BigDecimal)originalValObj).subtract((BigDecimal)accumDepreObj);
            objWrapper.setValue("networth", result.toString());
        }
        return result;
    }

    /**
     * 预估残值 = 原值 * 净残值率 / 100
     * 返回值约定1、null代表条件不足够计算出预估残值 2、否则为计算出的预估残值
     * 
     * @return
     */
    public static BigDecimal setPreResidualVal(IObjWrapper objWrapper, boolean isNeeQuery, DynamicObject currency){
    	BigDecimal result = null;
        DynamicObject dynObj = objWrapper.getDynamicObject();
        BigDecimal originalVal = dynObj.getBigDecimal("originalval");
        BigDecimal netResidualValRate = dynObj.getBigDecimal("netresidualvalrate");
        // A missing or zero rate, whatever its scale, is replaced by the rate from the asset
        // policy of the card's book and category.
        if(netResidualValRate == null || BigDecimal.ZERO.compareTo(netResidualValRate) == 0){
            // This can still be null when the book and category have no policy, and then no
            // residual value is computed. It is zero when the card has no category.
            netResidualValRate = getNetResidualValRate(dynObj, isNeeQuery);
        }
		// 获取币种精度值
		int currencyAmtprecision = currency == null ? 2 : currency.getInt("amtprecision");
        if(null != netResidualValRate && null != originalVal){
            // The int overload of divide keeps the product's scale and rounds half up. Example:
            // 1000.00 times 5.00 gives 5000.0000, which divided by 100 is 50.0000. Rescaled to a
            // precision of 2, this is stored as "50.00".
            result =  originalVal.multiply(netResidualValRate).divide(new BigDecimal(100), 4);
            result = result.setScale(currencyAmtprecision, RoundingMode.HALF_UP);
            objWrapper.setValue("preresidualval", result.toString());
        }
        return result;
    }
    
    /**
     * Same formula as setPreResidualVal, but the book and category are given directly and the
     * result is only returned, never written. A null currency yields null before any policy
     * lookup.
     */
    public static BigDecimal getPreResidualVal(DynamicObject assetBook,DynamicObject assetCat,DynamicObject currency,BigDecimal originalVal){
    	BigDecimal result = null;
		//	获取币种精度值
    	if (currency==null) {
    		return result;
    	}
    	//获取残值率
    	BigDecimal netResidualValRate =getNetResidualValRate(assetBook, assetCat);
		int currencyAmtprecision = currency.getInt("amtprecision");
    	if(null != netResidualValRate && null != originalVal){
    		result =  originalVal.multiply(netResidualValRate).divide(new BigDecimal(100), 4);
    		result = result.setScale(currencyAmtprecision, RoundingMode.HALF_UP);
    	}
    	return result;
    }

    /**
     * 获取政策的残值率
     * isNeedQuery 未使用
     * @param dynObj
     * @return
     */
    public static BigDecimal getNetResidualValRate(DynamicObject dynObj, boolean isNeedQuery){
        DynamicObject assetBookDO = dynObj.getDynamicObject("assetbook");
        DynamicObject assetCatDO = dynObj.getDynamicObject("assetcat");
        if(assetCatDO ==null){
            return BigDecimal.ZERO;
        }
        // Looks up the policy by the primary keys of the card's book and category. Unlike the
        // cached variant below, this is a direct lookup.
        DynamicObject assetPolicy = AssetPolicyUtil.getByBookAndCat(assetBookDO.getPkValue(), assetCatDO.getPkValue());
        return assetPolicy ==null?null:assetPolicy.getBigDecimal("netresidualvalrate");
    }
    
    public static BigDecimal getNetResidualValRate(DynamicObject assetBook,DynamicObject assetCat){
    	BigDecimal result =null;
    	// A missing book or category gives a zero rate. A missing policy, or a policy with no
    	// rate, gives null.
    	if (assetBook==null||assetCat==null) {
			return BigDecimal.ZERO;
		}
    	DynamicObject assetPolicy = AssetPolicyUtil.getByBookAndCat(assetBook.getPkValue(), assetCat.getPkValue());
    	if (assetPolicy!=null) {
			result = assetPolicy.getBigDecimal("netresidualvalrate");
		}
    	return result;
    }

    /**
     * 按资产类别长编码匹配政策明细中最精确的一行，取其残值率。
     * 返回 null 代表政策明细中没有匹配的资产类别
     * @param finObj 财务信息分录某行
     * @param longnumberMap 资产类别id和其 longnumber
     * @param bookIdAndassetPolicyIdCache 资产账簿id和其政策id的 map
     * @param depresystemCache Key为政策id，value为政策明细集合
     * @return
     */
    public static BigDecimal getNetResidualValRate(DynamicObject finObj, Map<String, String> longnumberMap, Map<String, String> bookIdAndassetPolicyIdCache, Map<String, DynamicObjectCollection> depresystemCache) {
        DynamicObject assetBookDO = finObj.getDynamicObject("assetbook");
        DynamicObject assetCatDO = finObj.getDynamicObject("assetcat");
        if(assetCatDO == null){
            return BigDecimal.ZERO;
        }
        // Category ids are matched as strings, so the map must be keyed by the id's string form. A
        // category absent from the map yields zero, not null.
        String cateLongNumber = longnumberMap.get(assetCatDO.getString("id"));
        if(cateLongNumber == null) {
            return BigDecimal.ZERO;
        }
        // Resolves the book's policy id, then takes that policy's detail entries from the cache,
        // so both maps must already be filled for this book.
        String policyId = bookIdAndassetPolicyIdCache.get(String.valueOf(assetBookDO.getPkValue()));
        DynamicObjectCollection entrysDOC = depresystemCache.get(policyId);
        // Only policy entries whose category long number equals the card category's long number,
        // or is one of its dot-separated ancestors, match. The reduce keeps the longest one, so the most specific category wins, and
        // on equal length the later entry is kept. Example: for "01.02.03", both "01" and "01.02"
        // match and "01.02" is chosen.
        Optional<DynamicObject> entryOp = entrysDOC.stream().filter(v -> cateLongNumber.equals(v.getString("assetcat.longnumber")) || cateLongNumber.startsWith(v.getString("assetcat.longnumber") + "."))
                .reduce((u, v) -> {
                    int len_u =  u.getString("assetcat.longnumber").length();
                    int len_v =  v.getString("assetcat.longnumber").length();
                    return len_u>len_v? u : v;
                });
        // Returns null when no entry matches. The result can also be null when the chosen entry
        // has no rate.
        return entryOp.map(dynamicObject -> dynamicObject.getBigDecimal("netresidualvalrate")).orElse(null);
    }

    /**
     * 净额 == 资产价值-累计减值
     * @param objWrapper
     * @return
     */
    public static BigDecimal setNetAmount(IObjWrapper objWrapper){
        Object networthObj = objWrapper.getValue("networth");
        Object decValObj = objWrapper.getValue("decval");
        BigDecimal result = null;
        // Reads the networth that setNetWorth stores, so that step comes first when both run.
        // Example: 700.00 minus an impairment of 50.00 gives "650.00".
        if(null != decValObj && null != networthObj){
        	result = ((BigDecimal)networthObj).subtract((BigDecimal)decValObj);
            objWrapper.setValue("netamount", result.toString());
        }
        return result;
    }

    /**
     * 币种汇率
     * @param objWrapper
     */
    public static boolean setCurrencyRate(IObjWrapper objWrapper){
        DynamicObject dynObj = objWrapper.getDynamicObject();
        DynamicObject currency = dynObj.getDynamicObject("currency");
        DynamicObject assetBook = dynObj.getDynamicObject("assetbook");
        // The exchange table is taken from the card's book. The base currency is the one the book
        // DAO returns for that book.
        DynamicObject exchangetable = assetBook.getDynamicObject("exchangetable");
        DynamicObject baseCurrency = FaAssetBookDaoFactory.getInstance().queryCurrencyByBook(assetBook.getPkValue());
        boolean result = false;
        if(null != currency && null != baseCurrency){
            // Currencies are compared by their number. When they are equal the rate is fixed at 1
            // and the method returns true.
            if(currency.getString("number").equals(baseCurrency.getString("number"))){
                objWrapper.setValue("currencyrate", new BigDecimal(1).toString());
                result = true;
            } else {
                // The card currency is the source and the book's base currency the target, at the
                // card's finaccountdate. The looked-up rate is stored as it comes back, and the
                // method still returns false.
                Object exchangeRateValue = getExchangeRate(exchangetable, baseCurrency, currency,(Date) objWrapper.getValue("finaccountdate"));
                objWrapper.setValue("currencyrate", exchangeRateValue);
            }
        }
        return result;
    }

    private static Object getExchangeRate(DynamicObject exchangetable, DynamicObject destCurrency , DynamicObject srcCurrency, Date date) {
    	Object rateObj = null;
    	// The primary keys are cast to Long, so a key of another type throws ClassCastException.
    	Long sourceCurrencyID = (Long)srcCurrency.getPkValue();
    	Long targetCurrencyID = (Long)destCurrency.getPkValue();
    	Long exchangeTableID = (Long)exchangetable.getPkValue();
    	rateObj = BaseDataServiceHelper.getExchangeRate(exchangeTableID, sourceCurrencyID,
							targetCurrencyID, date);
    	return rateObj;
    }


    /**
     * 原值=原币金额*汇率
     * @param objWrapper
     * @return
     */
    public static BigDecimal setPurOriginalValue(IObjWrapper objWrapper){
        Object currencyRateObj = objWrapper.getValue("currencyrate");
        Object originalAmountObj = objWrapper.getValue("originalamount");
        BigDecimal result = null;
        // Reads the currencyrate that setCurrencyRate stores. Example: an original amount of 100
        // at rate 6.5 gives "650.0", with no rounding applied.
        if(null != originalAmountObj && null != currencyRateObj){
        	result = ((BigDecimal)currencyRateObj).multiply((BigDecimal)originalAmountObj);
            objWrapper.setValue("originalval", result.toString());
        }
        return result;
    }

    /**
     * 当采购原值有值而原值为空或为零时，原值=采购原值
     * @param objWrapper
     * @return
     */
    public static BigDecimal setOriginalVal(IObjWrapper objWrapper){
        Object pureOriginalValObj = objWrapper.getValue("puroriginalval");
        Object originalValObj = objWrapper.getValue("originalval");
        BigDecimal result = null;
        // compareTo treats 0 and 0.00 alike, so a zero original value at any scale is replaced. A
        // nonzero original value is kept and null is returned.
        if(null != pureOriginalValObj && (originalValObj == null || BigDecimal.ZERO.compareTo((BigDecimal)originalValObj) == 0)){
        	result = (BigDecimal)pureOriginalValObj;
            objWrapper.setValue("originalval", result.toString());
        }
        return result;
    }
}
