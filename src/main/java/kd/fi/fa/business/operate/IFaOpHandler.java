package kd.fi.fa.business.operate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Runs an operation on a group of bills while the caller holds the locks for them.
 */
@FunctionalInterface
public interface IFaOpHandler {

    void doFaOp(String opKey, String entityName, DynamicObject[] dataEntities, Map<String, Object> otherParams);
}
