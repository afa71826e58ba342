/*
 * Narrows the field tree by a set of excluded names: filterPro drops those names and all EntryProp
 * fields, and filterEntryPro drops those entries or, with filtrateEntryFlag, every entry. Both
 * base data hooks return empty sets, so base data nodes get no sub field children.
 */
package kd.fi.fa.business.strategy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class FilterStrategy extends DefaultSelectStrategy {

    private Set<String> filterField;

    /**filtrateEntryFlag为true，将所有分录全部filter*/
    private boolean filtrateEntryFlag = false;

    /**
     * A null set is stored as the empty set, so filterPro and filterEntryPro never see null.
     */
    public FilterStrategy(Set<String> filterField) {
        if(filterField == null){
            this.filterField = Collections.EMPTY_SET;
        }else{
            this.filterField = filterField;
        }
    }

    public FilterStrategy(Set<String> filterField,boolean filtrateEntryFlag) {
        if(filterField == null){
            this.filterField = Collections.EMPTY_SET;
        }else{
            this.filterField = filterField;
        }
        this.filtrateEntryFlag=filtrateEntryFlag;
    }

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        String name = pro.getName();
        return !filterField.contains(name) && !(pro instanceof EntryProp);
    }

    @Override
    public boolean filterEntryPro(EntryType pro) {
        // The flag overrides the name set: while it is on, no entry passes.
        if(filtrateEntryFlag){
            return false;
        }
        String name = pro.getName();
        return !filterField.contains(name) ;
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo) {
        return new HashSet<String>();
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        return new HashSet<String>();
    }
}
