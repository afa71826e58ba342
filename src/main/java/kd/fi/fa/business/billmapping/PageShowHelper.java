/*
 * Opens a form that shows the fields of a given entity as a selectable tree. A TreeSelectorHelper
 * built from a field selection strategy and the entity number renders the tree to JSON. That JSON
 * is placed in SelectParams and turned into form show parameters by FaFormUtils together with the
 * close callback.
 */
package kd.fi.fa.business.billmapping;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.fi.fa.business.strategy.IColsSelectStrategy;
import kd.fi.fa.business.strategy.SimpleStrategy;
import kd.fi.fa.business.utils.FaFormUtils;

public class PageShowHelper {
    /**
     * 目标单据 字段树展示
     */
    public static void showColsTreePage(
            IFormView view,
            String entityNumber,
            IColsSelectStrategy strategy,
            CloseCallBack callBack,
            String caption){

        // A null strategy falls back to SimpleStrategy, so callers may pass null.
        IColsSelectStrategy selectStrategy = strategy;
        if (selectStrategy == null) {
            // 未指定策略时使用默认策略
            selectStrategy = new SimpleStrategy();
        }
        SelectParams params = new SelectParams();
        TreeSelectorHelper treeSelectorHelper = new TreeSelectorHelper(selectStrategy, entityNumber);
        String jsonTree = treeSelectorHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = FaFormUtils.readyColsTreePage(params, callBack);

        // A null or empty caption keeps whatever caption readyColsTreePage set.
        if (StringUtils.isNotEmpty(caption)){
            fp.setCaption(caption);
        }

        view.showForm(fp);
    }
}
