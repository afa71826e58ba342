/*
 * Gives each depreciation-timing constant its localized display text, loaded by resource key.
 */
package kd.fi.fa.business;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计提时点，折旧政策的 depreTime 存的是常量名。
 * NEW：新增当期计提、清理当期不计提；CLEAR：新增当期不计提、清理当期计提。
 */
public enum DepreTimeEnum {
    NEW,
    CLEAR;

    public String getName() {
        switch (this) {
        case NEW:
            return ResManager.loadKDString("新增当期计提，清理当期不计提", "DepreTimeEnum_0", "fi-fa-business", new Object[0]);
        // Every constant other than NEW, which is only CLEAR, takes this branch.
        default:
            return ResManager.loadKDString("新增当期不计提，清理当期计提", "DepreTimeEnum_1", "fi-fa-business", new Object[0]);
        }
    }
}
