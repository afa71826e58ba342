/*
 * Drops link entries and lists no sub fields under base data nodes, because both hooks return
 * empty sets.
 */
package kd.fi.fa.business.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.BasedataProp;

/**
 * 过滤掉引用分录，以及基础资料里面的属性
 */
public class SimpleStrategy extends DefaultSelectStrategy {

    @Override
    public boolean filterEntryPro(EntryType pro) {
        // Compares the exact class, so a subclass of LinkEntryType still passes.
        if(pro.getClass().equals(LinkEntryType.class)){
            return false;
        }

        return true;
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo) {
        return new HashSet<String>();//返回空则说明不展示基础资料里面的属性
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        return new HashSet<String>();
    }



}
