/*
 * Callback contract that fills a selected card object; the array overload does nothing unless
 * overridden.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 主要是集成用，查询原始单据操作ID，然后设置到实体中去
 */
public interface IBizSetCardDataHandler {
	void handle(DynamicObject selectedObject);

	default void handle(DynamicObject[] records) {

	}
}
