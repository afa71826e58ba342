/*
 * Builds a tree of nodes describing one main entity's fields for a tree control. The root stands
 * for the entity itself, and each first-level entry gets a node under the root. Each second-level
 * entry gets a node under its parent entry's node. The strategy decides what goes into each node
 * and which entries are kept, while buildTree only places nodes. nodeMap, keyed by entry name, is
 * shared across the field loop so that each entry node is created and attached once however many
 * fields it has. buildTree2JSON serializes the finished tree.
 */
package kd.fi.fa.business.billmapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.fa.business.strategy.DefaultSelectStrategy;
import kd.fi.fa.business.strategy.IColsSelectStrategy;

/**
 * 用于生成树形控件 Tree 控件使用的 Json
 */
public class TreeSelectorHelper {

	/**
	 * Never null after construction, since a missing strategy is replaced by
	 * DefaultSelectStrategy.
	 */
	private IColsSelectStrategy strategy;

	private MainEntityType meta;

	public TreeSelectorHelper(IColsSelectStrategy strategy, MainEntityType meta) {
		// The String constructors reach here with whatever MetadataServiceHelper returned, so a
		// lookup that yields null ends in this KDBizException.
		if (meta == null) {
			throw new KDBizException(
					ResManager.loadKDString("请填写“MetaHelper”传入的实体对象。", "TreeSelectorHelper_0", "fi-fa-business", new Object[0]));
		}
		this.meta = meta;
		// 如果策略没有设置，则使用默认的处理规则
		this.strategy = (strategy == null) ? new DefaultSelectStrategy() : strategy;
	}

	public TreeSelectorHelper(IColsSelectStrategy strategy, String metaNo) {
		this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
	}

	public TreeSelectorHelper(String metaNo) {
		this(null, metaNo);
	}

	public TreeSelectorHelper(MainEntityType meta) {
		this(null, meta);
	}

	/**
	 * "0" is the root's key in nodeMap and is also the parent id given to strategy.getTreeNode for
	 * every entry node, second-level ones included, although those are attached under their entry
	 * node.
	 */
	private String getRootId() {
		return "0";
	}

	/**
	 * 将生成的树形控件转成 Json 字符串
	 */
	public String buildTree2JSON() {
		return SerializationUtils.toJsonString(buildTree());
	}

	/**
	 * 层级最大支持 3 级：单据头节点（无子节点）、一级分录节点（有单据头节点子节点）、
	 * 二级分录节点（有一级分录节点子节点）。
	 */
	public TreeNode buildTree() {

		// Children are added in the order the first kept field of each entry is met while
		// iterating this map.
		Map<String, IDataEntityProperty> allFields = meta.getAllFields();
		Map<String, TreeNode> nodeMap = new HashMap<>();

		String rootId = getRootId();
		TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);

		// Only three parent shapes are handled: the main entity, an entry under it, and an entry
		// under an entry. Fields with any other parent add nothing.
		IDataEntityType parent = null;
		for (IDataEntityProperty pro : allFields.values()) {

			parent = pro.getParent();

			if (parent instanceof MainEntityType) {// 单据头
				this.strategy.buildNode4Head(root, pro);

			} else if (parent instanceof EntryType) {

				if (parent.getParent() instanceof MainEntityType) {// 一级分录
					// The filter runs once per field, so a rejected entry skips every one of its
					// fields and its node is never created.
					if (!this.strategy.filterEntryPro((EntryType) parent)) {
						continue;
					}
					// The node comes back unregistered when new, so the strategy fills it before
					// it is put in nodeMap and attached. The containsKey check stops a second
					// attach on later fields of the same entry.
					TreeNode entryNode = getEntryNode(nodeMap, parent);
					this.strategy.buildNode4Entry(entryNode, pro);
					if (!nodeMap.containsKey(entryNode.getId())) {
						nodeMap.put(entryNode.getId(), entryNode);
						root.addChild(entryNode);
					}

				} else if (parent.getParent() instanceof EntryType) {// 二级分录
					EntryType grandParent = (EntryType) parent.getParent();// 父级
					// Only the immediate entry goes through filterEntryPro here.
					if (!this.strategy.filterEntryPro((EntryType) parent)) {
						continue;
					}

					// The grandparent's node is fetched as well, so the strategy can use both
					// levels. The grandparent's node is registered and attached to root when absent.
					TreeNode subEntryNode = getEntryNode(nodeMap, parent);
					TreeNode entryNode = getEntryNode(nodeMap, grandParent);
					this.strategy.buildNode4Entry(entryNode, subEntryNode, pro);
					// The parent entry node is registered and attached first, then the sub-entry
					// node is attached to it. With only second-level fields, a first-level node
					// still appears under the root.
					if (!nodeMap.containsKey(entryNode.getId())) {
						nodeMap.put(entryNode.getId(), entryNode);
						root.addChild(entryNode);
					}
					if (!nodeMap.containsKey(subEntryNode.getId())) {
						nodeMap.put(subEntryNode.getId(), subEntryNode);
						entryNode.addChild(subEntryNode);
					}
				}
			}
		}

		return root;
	}

	/**
	 * 获取分录节点，不存在时构造新的节点对象
	 */
	private TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {
		// Nodes are looked up by entity name, so two entries with the same name would share one
		// node.
		String entryName = entryPro.getName();
		TreeNode entryNode = nodeMap.get(entryName);
		if (entryNode == null) {
			entryNode = this.strategy.getTreeNode(getRootId(), entryName, entryPro.getDisplayName().toString());
			entryNode.setIsOpened(true);
		}
		return entryNode;
	}

}
