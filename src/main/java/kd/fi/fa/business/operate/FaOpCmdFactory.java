/*
 * Maps an entity name to the command that applies its audit and unaudit. An unknown entity throws
 * a KDBizException whose localized message names that entity.
 */
package kd.fi.fa.business.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.constants.FaChangeBill;

/**
 * Creates the audit/unaudit command of a bill by its entity.
 */
public class FaOpCmdFactory {

    public static IFaOpCmd getInstance(String entityName, Object pk) {
        switch (entityName) {
            case FaChangeBill.ENTITYNAME:
                return new FaChangeCmd(pk);
            case "fa_clearbill":
                return new FaClearCmd(pk);
            case "fa_dispatch_in":
                return new FaDispatchCmd(pk);
            case "fa_card_fin":
                // The financial card command takes an array of keys, so the single key is wrapped
                // in one.
                return new FaFinCardCmd(new Object[]{pk});
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("没有实体“%s”的审核命令。",
                        "FaOpCmdFactory_0", "fi-fa-business"), entityName));
        }
    }
}
