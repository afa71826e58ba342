/*
 * Limits base data nodes to a masterid child for MaterielProp fields and to no children otherwise,
 * because null merged with the second set leaves only that set.
 */
package kd.fi.fa.business.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MaterielProp;

/**
 * @description   去掉字段树中基础资料的可展开属性
 */
public class NoLowerAttrStategy extends DefaultSelectStrategy{

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo) {
        return null;//返回null表示不限定，由附加属性决定
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        Set<String> cols = new HashSet<>();
        if(basedataProp instanceof MaterielProp){
            cols.add("masterid");
        }
        return cols;
    }
}
