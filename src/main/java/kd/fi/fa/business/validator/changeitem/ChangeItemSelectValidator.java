/*
 * Static checks on which asset change items a change bill may select, centred on the items that
 * affect depreciation. Items are identified by number together with topic, the card entity they
 * belong to. queryDepreChangeItem loads six such items, and validate uses them to forbid combining
 * realaccountdate with anything else and mixing depreciation with non-depreciation items. The
 * boolean helpers scan an already loaded selection, or test one item against
 * FaChangeItem.SYS_INIT_DEPRE_ITEM, without a query.
 */
package kd.fi.fa.business.validator.changeitem;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;

public class ChangeItemSelectValidator {
	
	
	/**
	 * 判断更改项目集合中是否含有 原值(originalval)或者 预留残值(preresidualval) 
	 * @param changeItems
	 * @return
	 */
	public static boolean hasOriginalChange(DynamicObjectCollection changeItems) {
		// Each row holds the chosen item in fbasedataid; the first originalval or preresidualval
		// under topic fa_card_fin returns true, and an empty collection returns false.
		for (DynamicObject itemBody : changeItems) {
			DynamicObject item =  itemBody.getDynamicObject("fbasedataid");
			item.getPkValue();
			String number = item.getString("number");
			String topic = item.getString("topic");
			if(("originalval".equals(number) || "preresidualval".equals(number)) && "fa_card_fin".equals(topic)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 判断更改项目集合中是否含有 预理累计折旧(preusingamount) 
	 * @param changeItems
	 * @return
	 */
	public static boolean hasPreUsingAmountChange(DynamicObjectCollection changeItems) {
		for (DynamicObject itemBody : changeItems) {
			DynamicObject item =  itemBody.getDynamicObject("fbasedataid");
			item.getPkValue();
			String number = item.getString("number");
			String topic = item.getString("topic");
			// Same scan as hasOriginalChange, but only preusingamount on fa_card_fin matches.
			if("preusingamount".equals(number) && "fa_card_fin".equals(topic)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isDepreChangeItem(DynamicObject changeItem) {
		String topic = changeItem.getString("topic");
		String number = changeItem.getString("number");
		// For example, topic fa_card_fin and number depremethod give the key
		// fa_card_fin.depremethod.
		String key = topic + "." + number;
		if(FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(key)) {
			return true;
		}
		return false;
	}
	
	public static DynamicObjectCollection queryDepreChangeItem() {
		//查询影响折旧的变更项目：原值,预留残值,预理累计折旧,使用状态(usestatus),折旧方法(depremethod),启用日期(realaccountdate)
		QFilter originalvalFilter = new QFilter("number","=","originalval").and(new QFilter("topic","=","fa_card_fin"));
    	QFilter preresidualvalFilter = new QFilter("number","=","preresidualval").and(new QFilter("topic","=","fa_card_fin"));
    	QFilter preusingamountFilter = new QFilter("number","=","preusingamount").and(new QFilter("topic","=","fa_card_fin"));
    	QFilter usestatusFilter = new QFilter("number","=","usestatus").and(new QFilter("topic","=","fa_card_real"));
    	QFilter depremethodFilter = new QFilter("number","=","depremethod").and(new QFilter("topic","=","fa_card_fin"));
    	QFilter realaccountdateFilter = new QFilter("number","=","realaccountdate").and(new QFilter("topic","=","fa_card_real"));
		// Each filter pins a number to its topic, so an item with the same number under another
		// topic is not loaded.
		QFilter filter = originalvalFilter.or(preresidualvalFilter).or(preusingamountFilter).or(usestatusFilter).or(depremethodFilter).or(realaccountdateFilter);				
		DynamicObjectCollection depreChangeItems = QueryServiceHelper.query("fa_change_item", "id,number,topic", filter.toArray());
		return depreChangeItems;
	}
	
	public static void validate(Set<Object> selectChangeItems) {
		DynamicObjectCollection depreChangeItems = queryDepreChangeItem();
		validate(selectChangeItems, depreChangeItems);
	}
	
	public static void validate(Set<Object> selectChangeItems, DynamicObjectCollection depreChangeItems) {
		// Set membership uses equals, so the selected ids must have the same type as these queried
		// id values.
		Set<Object> depreChgItemIds = depreChangeItems.stream().map(v -> {return v.get("id");}).collect(Collectors.toSet());
		// get() throws NoSuchElementException when there is no realaccountdate row on
		// fa_card_real, so a caller-supplied collection must include it.
		DynamicObject countDate = depreChangeItems.stream().filter(v->"realaccountdate".equals(v.getString("number")) && "fa_card_real".equals(v.getString("topic"))).findFirst().get();
		// realaccountdate may only be selected alone; on its own it passes here and is then
		// removed below, leaving an empty set that passes too.
		if(selectChangeItems.size()>1 && selectChangeItems.contains(countDate.get("id"))) {
			throw new KDBizException(ResManager.loadKDString("启用日期不能与其它项目组合变更", "ChangeItemSelectValidator_0", "fi-fa-business", new Object[0]));
		}
		// removeAll changes the caller's set in place, so afterwards it holds only the
		// non-depreciation ids.
		boolean hasRemoved = selectChangeItems.removeAll(depreChgItemIds);
		
		// For example, with X a non-depreciation item, {originalval, X} leaves {X} and throws,
		// {originalval, depremethod} empties the set and passes, and {X} alone removes nothing and
		// passes.
		if (hasRemoved && !selectChangeItems.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("不允许同时包含影响折旧的变更项目和不影响折旧的变更项目。", "ChangeItemSelectValidator_1", "fi-fa-business", new Object[0]));
		}
	}
	
}
