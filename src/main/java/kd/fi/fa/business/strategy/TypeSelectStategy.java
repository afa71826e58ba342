/*
 * Decides which properties count as type-compatible with a given target property, so a field
 * picker can show only fitting candidates. Link entries are excluded by filterEntryPro. In
 * filterPro the target's own type picks the rule. Item-class targets accept base-data properties,
 * and flex targets accept flex properties. Base-data targets go through checkBaseDataProp. Every
 * other target accepts a shared base class from superClass, or else the exact same class.
 */
package kd.fi.fa.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;

/**
 * 
 * <属性类型影响过滤策略>.
 *
 */
public class TypeSelectStategy extends NoLowerAttrStategy{

	/**
	 * Target property that every candidate passed to filterPro is compared against.
	 */
	private IDataEntityProperty property;
	private boolean showItemClassProp = true; //影响显示核算维度的属性，原则上字段动态属性内可已存在就不显示重复的

	public TypeSelectStategy(IDataEntityProperty property) {
		this.property = property;
	}

	public TypeSelectStategy(IDataEntityProperty property, boolean showItemClassProp) {
		this.property = property;
		this.showItemClassProp =  showItemClassProp;
	}

	@Override
	public boolean filterEntryPro(EntryType pro) {
		// Uses exact class equality, so only a plain LinkEntryType is hidden.
		if (pro.getClass().equals(LinkEntryType.class)) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * A target and a candidate that both extend one of these classes match even when their
	 * concrete classes differ.
	 */
	private static final Class<?>[] superClass = new Class []{
			AmountProp.class,
			IntegerProp.class,
			QtyProp.class,
			TextProp.class,
			DateTimeProp.class
		};

	@Override
	public boolean filterPro(IDataEntityProperty pro) {
		boolean isfilter = false;
		// The instanceof tests run in this order, so a property matching several of them follows
		// the first matching rule.
		if(property instanceof ItemClassProp){
			//只显示基础资料类型的
			return pro instanceof BasedataProp;
		}else if(property instanceof FlexProp){//只要有个性化属性就显示
			return pro instanceof FlexProp;
		}else if(property instanceof BasedataProp ){
			BasedataProp targetPro = (BasedataProp)property;
			isfilter = checkBaseDataProp(targetPro,pro);
		}else {

			//FIXME 注意，当前处理只能有限支持继承字段路径，实质不对，因为不能判断属性是子父属性达到类型兼容
			if(isSameSuperClass(property,pro,superClass)){
				isfilter = true;
			}else{
				// Fallback when no shared base class applies: only an identical concrete class
				// matches, and a subclass of the target does not.
				isfilter = pro.getClass().equals(property.getClass());
			}
		}

		return isfilter;
	}

	/**
	 * Candidate order matters: item-class and materiel candidates are tested before the general
	 * base-data rule, which would otherwise accept them.
	 */
	private boolean checkBaseDataProp (BasedataProp targetPro, IDataEntityProperty pro) {
		if(pro instanceof ItemClassProp){
			return showItemClassProp;
		} else if (pro instanceof MaterielProp ){
			return targetPro instanceof  MaterielProp;
		} else if (pro instanceof BasedataProp){
			//只要是基础资料就可以引用，不同的基础资料，看做也是不兼容的
			String baseEntityId = targetPro.getBaseEntityId();
			BasedataProp sourceProp = (BasedataProp) pro;
			String sourceEntityId = sourceProp.getBaseEntityId();
			// Two base-data properties match only when they reference the same base entity id.
			return baseEntityId.equals(sourceEntityId);
		}
		return false;
	}

	/**
	 * target property 和 source property 是否有相同的父类
	 * @param targetProp target属性
	 * @param sourceProp source属性
	 * @param classes 需要判断的父属性
	 * @return
	 */
	private boolean isSameSuperClass(Object targetProp, Object sourceProp, Class<?>... classes) {
		Class<?> targetClass = targetProp.getClass();
		Class<?> sourceClass = sourceProp.getClass();
		for(Class<?> clazz : classes){
			// Both classes must extend the same listed class. For example, two AmountProp
			// subclasses match, but an AmountProp and a TextProp do not.
			if (clazz.isAssignableFrom(targetClass) && clazz.isAssignableFrom(sourceClass))
				return true;
		}
		return false;
	}
	
	
}
