/*
 * Defines the hooks a field-tree builder consults: filters for fields, entries and base data, the
 * sub fields to list under a base data node, a node factory, and node builders for head and entry
 * fields. The defaults accept everything except MulBasedataProp and list only name and number
 * under base data.
 */
package kd.fi.fa.business.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

public interface IColsSelectStrategy {

    /**固定的过滤*/
    default boolean fixedFilter(IDataEntityProperty pro){
        // Multi base data fields are dropped here, and DefaultSelectStrategy checks this before
        // filterPro.
        return !(pro instanceof MulBasedataProp);
    }
    /** 过滤基础资料字段*/
    default boolean filterBaseDataPro(BasedataProp pro){
       return true;
    }

    /** 过滤分录*/
    default  boolean filterEntryPro(EntryType pro){
        return true;
    }

    /**过滤字段*/
    default boolean filterPro(IDataEntityProperty pro) {
        return true;
    }
    /** 基础资料需要展示的子属性，返回null表示不限定*/
    default Set<String> getNeedColsOfBaseData(String baseDataNo) {
        // Null means no limit; DefaultSelectStrategy merges it with the second overload, so null
        // plus a set yields just that set.
        return null;
    }

    /** 基础资料额外需要展示的子属性*/
    default Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        Set<String> cols = new HashSet<>();
        cols.add("name");
        cols.add("number");
        return cols;
    }


    default TreeNode getTreeNode(String parentId, String id, String text) {
        return new TreeNode(parentId,id,text);
    }

    /**
     * 为头部的字段构建节点
     */
    void buildNode4Head(TreeNode root,IDataEntityProperty pro);
    void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro);

    /**
     * Ignores the parent entry and builds the node as a single-level entry.
     */
    default void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro) {
        buildNode4Entry(entryNode,pro);
    }
    TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr);

    /**
     * Uses entryNode as the parent and drops parentNode.
     */
    default TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp pro, boolean needBaseDataSubAttr) {
        return buildNode4BaseData(entryNode,pro,needBaseDataSubAttr);
    }
}
