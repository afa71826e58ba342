/*
 * Computes a card's depreciation amount by evaluating the stored formula against the card's
 * financial data.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.fa.common.util.FormulaUtil;

public class FormulaDepreMethod extends DepreMethod {
	private String formula;
	public FormulaDepreMethod(String formula, String type, DepreBook book) {
		super(book, type);
		this.formula = formula;
	}
	@Override
	public BigDecimal compute(DepreAlgoInter depreCard, DepreSegment seg) {
		DynamicObject finCard = depreCard.getFinCard();
		DynamicObjectType type=(DynamicObjectType) finCard.getDynamicObjectType();
		DataEntityPropertyCollection props = type.getProperties();
		// Maps each property name of the financial card's type to its property object; FormulaUtil
		// receives this map with the card, and the map is rebuilt on every call.
		Map m=new HashMap();
		for(IDataEntityProperty prop: props){
			m.put(prop.getName(), prop);
		}
		// The result is cast to BigDecimal, so the formula must yield a BigDecimal or null, or a
		// ClassCastException is thrown.
		BigDecimal depreAmount=(BigDecimal) FormulaUtil.executeFormula(formula, finCard, m, null);
		return depreAmount;
	}
}
