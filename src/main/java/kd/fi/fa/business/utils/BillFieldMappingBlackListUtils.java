/*
 * Keeps fixed lists of field keys to leave out of bill field mapping, one list each for the
 * entities "fa_card_real" and "fa_card_fin". The lists are filled once in a static initializer and
 * never change afterwards inside this class. getBlacklist hands out a copy of one entity's list.
 * getBillMappingBlacklistMap exposes the stored map itself.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;

/**
 * @Description: 单据关联字段映射黑名单
 */
public class BillFieldMappingBlackListUtils {

    /**
     * Entity name mapped to the field keys excluded from mapping for that entity. The only keys
     * are the two entity names put into it by the static block.
     */
    private static Map<String, Set<String>> billMappingBlacklistMap = new HashMap<>(4);

    static {
        // Keys excluded for "fa_card_real". They cover audit and status fields, coding-rule flags,
        // source links and card-history markers.
        Set<String> blacklist4Real = new HashSet<>(64);
        blacklist4Real.add("billstatus");
        blacklist4Real.add("creator");
        blacklist4Real.add("createtime");

        blacklist4Real.add("modifytime");
        blacklist4Real.add("modifier");

        blacklist4Real.add("auditdate");
        blacklist4Real.add("auditor");
        blacklist4Real.add("price");
        blacklist4Real.add("justrealcard");
        blacklist4Real.add("bizstatus");
        blacklist4Real.add("usedate");
        blacklist4Real.add("sourceentrysplitseq");

        blacklist4Real.add("barcoderule");
        blacklist4Real.add("numberrule");
        blacklist4Real.add("billnocoderule");

        blacklist4Real.add("isbak");
        blacklist4Real.add("sourceentryid");
        blacklist4Real.add("masterid");
        blacklist4Real.add("isimport");
        blacklist4Real.add("srcbillid");

        blacklist4Real.add("numberrecovery");
        blacklist4Real.add("barcoderecovery");
        blacklist4Real.add("billnorecovery");
        blacklist4Real.add("mergedcard");
        blacklist4Real.add("originaldata");
        blacklist4Real.add("isexischangednumber");
        blacklist4Real.add("isexischangedbillo");
        blacklist4Real.add("isexischangedbar");
        blacklist4Real.add("srcbillnumber");
        blacklist4Real.add("initialcard");

        blacklist4Real.add("radiogroupfield");

        blacklist4Real.add("barcoderuleexist");
        blacklist4Real.add("numberruleexist");
        blacklist4Real.add("billnocoderuleexist");

        // Keys excluded for "fa_card_fin". They cover numbering, organisation, period and
        // depreciation amount fields. Some keys, such as "billstatus", "creator" and "auditor",
        // appear in both lists.
        Set<String> blacklist4Fin = new HashSet<>(64);
        blacklist4Fin.add("billno");
        blacklist4Fin.add("number");
        blacklist4Fin.add("billstatus");
        blacklist4Fin.add("realcard");
        blacklist4Fin.add("clearperiod");

        blacklist4Fin.add("org");
        blacklist4Fin.add("endperiod");

        blacklist4Fin.add("depredept");
        blacklist4Fin.add("addidepreamount");

        blacklist4Fin.add("monthdeprerate");
        blacklist4Fin.add("modifytime");
        blacklist4Fin.add("modifier");
        blacklist4Fin.add("hasvoucher");
        blacklist4Fin.add("isdynamic");
        blacklist4Fin.add("auditdate");
        blacklist4Fin.add("auditor");
        blacklist4Fin.add("creator");
        blacklist4Fin.add("createtime");

        blacklist4Fin.add("period");
        blacklist4Fin.add("curmonthdepre");

        blacklist4Fin.add("assetcat");
        blacklist4Fin.add("realcardmasterid");
        blacklist4Fin.add("monthdepre");

        blacklist4Fin.add("assetbook");
        blacklist4Fin.add("isneeddepre");
        blacklist4Fin.add("bizperiod");

        blacklist4Fin.add("monthworkload");
        blacklist4Fin.add("showcurrency");
        blacklist4Fin.add("vounchernumber");

        // These two puts are the only way entries enter the map, so only these two entity names
        // ever have a list.
        billMappingBlacklistMap.put("fa_card_real", blacklist4Real);
        billMappingBlacklistMap.put("fa_card_fin", blacklist4Fin);
    }

    public static  Set<String> getBlacklist(String entityName) {
        // A fresh set is returned each time, so callers can change it without touching the stored
        // list. An unknown entity name gives an empty set.
        Set<String> blacklist = new HashSet<>();
        Set<String> entityBlacklist = billMappingBlacklistMap.get(entityName);
        if(CollectionUtils.isNotEmpty(entityBlacklist)){
            blacklist.addAll(billMappingBlacklistMap.get(entityName));
        }
        return blacklist;
    }

    public static Map<String, Set<String>> getBillMappingBlacklistMap() {
        // Returns the stored map itself, not a copy, so changes made through it alter what
        // getBlacklist returns afterwards.
        return billMappingBlacklistMap;
    }

}
