/*
 * Builds a field-selection tree of TreeNode objects from entity properties, while
 * IColsSelectStrategy hooks decide which fields and base data sub fields appear. Head fields get
 * their bare name as node id, entry fields get the entry id as prefix, and fields of a nested
 * entry get both the parent and entry ids. Base data fields other than FlexProp are expanded with
 * child nodes for the sub fields chosen by getNeedColsOfBaseData, looked up in the base entity's
 * metadata.
 */
package kd.fi.fa.business.strategy;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description 当基础资料存在子属性的时候 附带字段结构树
 */
public class DefaultSelectStrategy implements IColsSelectStrategy{
    /**
     * With needBaseDataSubAttr the node hangs under the entry with id parentId.entryId.name;
     * without it the id is the bare name, still under the entry node.
     */
    @Override
    public TreeNode buildNode4BaseData(TreeNode parentNode,TreeNode entryNode, BasedataProp pro,boolean needBaseDataSubAttr) {
        if(!filterBaseDataPro(pro)) {
            return null;
        }
        TreeNode baseDataNode = null;
        if(needBaseDataSubAttr){
            baseDataNode = getLowerTreeNode(parentNode,entryNode, pro);
        }else{
            baseDataNode = getTreeNode(entryNode.getId(),pro.getName(), pro.getDisplayName().getLocaleValue());
        }
        // FlexProp nodes stay leaves; every other base data node is filled with sub fields.
        if (pro instanceof  FlexProp) {
            return baseDataNode;
        }
        fillBaseDataTree(baseDataNode, pro.getBaseEntityId(), pro);
        return baseDataNode;
    }

    @Override
    public TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr) {

        if(!filterBaseDataPro(pro)) {
            return null;
        }
        TreeNode baseDataNode = null;
        if(needBaseDataSubAttr){
            baseDataNode = getLowerTreeNode(parentNode, pro);
        }else{
            baseDataNode = getTreeNode(parentNode.getId(),pro.getName(), pro.getDisplayName().getLocaleValue());
        }
        if (pro instanceof  FlexProp) {
            return baseDataNode;
        }
        fillBaseDataTree(baseDataNode, pro.getBaseEntityId(), pro);
        return baseDataNode;
    }


    private TreeNode getTreeNode(String parentId,IDataEntityProperty pro) {
        return getTreeNode(parentId,pro.getName(), pro.getDisplayName().getLocaleValue());
    }

    /**
     * Both hook results are merged into the first set, which is changed in place, and every field
     * passing fixedFilter is listed only when both hooks return null. With the interface defaults,
     * null merged with {name, number} leaves just name and number as children.
     */
    private void fillBaseDataTree(TreeNode baseDataNode,String baseDataNo,BasedataProp basedataProp) {
        if(StringUtils.isBlank(baseDataNo))
            return;
        MainEntityType type = MetadataServiceHelper.getDataEntityType(baseDataNo);
        Map<String, IDataEntityProperty> fields = type.getFields();
        Set<String> cols = getNeedColsOfBaseData(baseDataNo);
        Set<String> addCols = getNeedColsOfBaseData(baseDataNo,basedataProp);
        if(cols == null){
            cols = addCols;
        }else{
            if(addCols != null) {
                cols.addAll(addCols);
            }
        }
        if (cols == null) {
            for (IDataEntityProperty pro : fields.values()) {
                if(!fixedFilter(pro)) {
                    continue;
                }
                baseDataNode.addChild(getLowerTreeNode(baseDataNode, pro));
            }
        } else {
            for (String col : cols) {
                // Names missing from the base entity's fields are skipped without error.
                IDataEntityProperty pro = fields.get(col);
                if(pro != null && fixedFilter(pro)) {
                    baseDataNode.addChild(getLowerTreeNode(baseDataNode, pro));
                }
            }
        }
    }

    /**
     * The child id is parentId.fieldName and its text is parentText.displayName, so an entry
     * entryentity with field asset gives entryentity.asset.
     */
    private TreeNode getLowerTreeNode(TreeNode baseDataNode, IDataEntityProperty pro) {
        String parentId = baseDataNode.getId();
        String parentText = baseDataNode.getText();
        return   getTreeNode(parentId,(parentId+"." + pro.getName()), (parentText+"." + pro.getDisplayName()));
    }

    /**
     * Used for nested entries: the node hangs under the entry, but its id carries both ids, as in
     * parent.entry.field.
     */
    private TreeNode getLowerTreeNode(TreeNode parentbaseDataNode, TreeNode baseDataNode,  IDataEntityProperty pro) {
        String grandParentId= parentbaseDataNode.getId();
        String grandparentText = parentbaseDataNode.getText();
        String parentId = baseDataNode.getId();
        String parentText = baseDataNode.getText();
        return   getTreeNode(parentId,(grandParentId + "." + parentId + "." + pro.getName()),(grandparentText+"." + parentText + "." + pro.getDisplayName()));
    }

    /**
     * Checks fixedFilter before filterPro; base data here gets an unprefixed id but is still
     * expanded with sub fields prefixed by that id.
     */
    @Override
    public void buildNode4Head(TreeNode root,IDataEntityProperty pro) {
        if(!fixedFilter(pro)){
            return;
        }
        if(!filterPro(pro)){
            return;
        }
        TreeNode node = null;
        if(pro instanceof BasedataProp){
            node = buildNode4BaseData(root, (BasedataProp) pro,false);
        }else {
            node =  getTreeNode(root.getId(),pro);
        }
        root.addChild(node);
    }

    /**
     * Entry fields always take the entry id as prefix, for base data and plain fields alike.
     */
    @Override
    public void buildNode4Entry(TreeNode entryNode,IDataEntityProperty pro) {
        if(!fixedFilter(pro)){
            return;
        }
        if(!filterPro(pro)){
            return;
        }
        TreeNode node = null;
        if(pro instanceof BasedataProp){
            node = buildNode4BaseData(entryNode, (BasedataProp) pro,true);
        }else {
            node =  getLowerTreeNode(entryNode,pro);
        }
        entryNode.addChild(node);
    }

    @Override
    public void buildNode4Entry(TreeNode parentEntryNode,TreeNode entryNode,IDataEntityProperty pro) {
        if(!fixedFilter(pro)){
            return;
        }
        if(!filterPro(pro)){
            return;
        }
        TreeNode node = null;
        if(pro instanceof BasedataProp){
            node = buildNode4BaseData(parentEntryNode,entryNode, (BasedataProp) pro,true);
        }else {
            node =  getLowerTreeNode(parentEntryNode,entryNode,pro);
        }
        entryNode.addChild(node);
    }
}
