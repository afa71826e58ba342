package kd.fi.fa.business.service.api;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * <p>基于资产变动单的单据生成宿主服务<p>
 */
public interface AssetChangeBillGenService {

    /**
     * 根据参数生成相应的单据
     */
    OperationResult generateChangeBill(Map<String,Object> map);

    /**
     * <p>只生成单据数据包,不会进行保存</p>
     * @param sourceBill 原始单据
     */
    void doGenerate(DynamicObject sourceBill);

    /**
     * <p>生成新的单据并保存</p>
     * @param sourceBill 原始单据
     */
    void doGenerateWithSave(DynamicObject sourceBill);

    /**
     * <p>按指定的操作选项生成新的单据并保存</p>
     * @param operateOption 执行的操作选项
     * @param sourceBill 原始单据
     */
    void doGenerateWithSave(OperateOption operateOption, DynamicObject sourceBill);
}
