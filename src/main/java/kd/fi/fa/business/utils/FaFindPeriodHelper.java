/*
 * Maps a date to an accounting period of one period type, leaving out adjustment periods. The
 * constructor reads every such period from t_bd_period in ascending id order and lays them out as
 * an implicit binary search tree in a 1-based array, where the children of slot k are slots 2k and
 * 2k+1. The date lookups walk that tree from slot 1 and return 0L or null when nothing matches.
 * findPeriodObjByDate also loads the full period objects on first use and caches them by id.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.po.FaFindPeriodTreeNode;

public class FaFindPeriodHelper {

    private static final Log logger = LogFactory.getLog(FaFindPeriodHelper.class);

    private final Long periodTypeId;
    /**
     * Slot 0 is never used: the array is one longer than the node count, so slots 1..n hold the
     * nodes.
     */
    private FaFindPeriodTreeNode[] tree;
    private FaFindPeriodTreeNode[] allTreeNode;
    /**
     * Cursor into allTreeNode that advances only while buildTreeNode runs; it must start at 0, so
     * the tree is built once, from the constructor.
     */
    private int idx4Init = 0;

    private Map<Long, DynamicObject> periodMap;


    public FaFindPeriodHelper(Long periodTypeId) {
        if (periodTypeId == null) {
            throw new KDBizException(ResManager.loadKDString("期间类型id不能为null。", "FaFindPeriodHelper_0", "fi-fa-business", new Object[0]));
        }
        this.periodTypeId = periodTypeId;
        initTree();
    }

    /**
     * 初始化二叉树
     */
    private void initTree() {
        allTreeNode = initAllTreeNode();
        // With no periods the array has length 1 and stays empty, and every public lookup checks
        // allTreeNode.length first so findNode never reads slot 1.
        tree = new FaFindPeriodTreeNode[allTreeNode.length + 1];
        if (allTreeNode.length == 0) {
            logger.info("根据期间类型id[{}]未找到会计期间数据。", periodTypeId);
            return;
        }
        buildTreeNode(1);
    }

    /**
     * 中序创建二叉树
     *
     * @param nodeIndex 节点idx
     */
    private void buildTreeNode(int nodeIndex) {
        // Fills slots in order left, self, right, so taking nodes in ascending id order makes an
        // in-order walk ascending too. Example with 5 nodes (array length 6): slot 4 gets node 0,
        // slot 2 node 1, slot 5 node 2, slot 1 node 3 and slot 3 node 4.
        if (nodeIndex * 2 < tree.length) {
            buildTreeNode(nodeIndex * 2);
        }
        tree[nodeIndex] = allTreeNode[idx4Init++];
        if (nodeIndex * 2 + 1 < tree.length) {
            buildTreeNode(nodeIndex * 2 + 1);
        }
    }

    /**
     * 初始化树节点，按id升序排序
     *
     * @return 排好序的树节点
     */
    private FaFindPeriodTreeNode[] initAllTreeNode() {
        SqlBuilder queryAllPeriod = new SqlBuilder();
        // The ascending fid order is what the in-order build depends on; lookups by date are only
        // correct when that id order also orders the periods by date.
        queryAllPeriod.append("select fid, fbegindate, fenddate from t_bd_period where ftypeid = ? and fisadjustperiod = '0' order by fid asc;", new Object[]{periodTypeId});
        String algoKey = getClass().getName();
        List<FaFindPeriodTreeNode> nodeList = new ArrayList<>(200);
        try (DataSet allPeriod = DB.queryDataSet(algoKey, DBRoute.of("fi"), queryAllPeriod)) {
            for (Row row : allPeriod) {
                Long periodId = row.getLong("fid");
                Date beginDate = row.getDate("fbegindate");
                Date endDate = row.getDate("fenddate");
                FaFindPeriodTreeNode node = new FaFindPeriodTreeNode(periodId, beginDate, endDate);
                nodeList.add(node);
            }
        }
        return nodeList.toArray(new FaFindPeriodTreeNode[0]);
    }

    public Long findPeriodIdByDate(Date date) {
        if (allTreeNode.length == 0) {
            logger.info("根据期间类型id[{}]未找到会计期间数据，date=[{}]。", periodTypeId, date);
            return 0L;
        }
        FaFindPeriodTreeNode node = findNode(1, date);
        if (node == null) {
            logger.info("未找到期间数据，可能是未维度对应期间，期间类型id=[{}]，date=[{}]。", periodTypeId, date);
            return 0L;
        }
        return node.getPeriodId();
    }

    public FaFindPeriodTreeNode findPeriodTreeNodeByDate(Date date) {
        if (allTreeNode.length == 0) {
            logger.info("根据期间类型id[{}]未找到会计期间数据，date=[{}]。", periodTypeId, date);
            return null;
        }
        FaFindPeriodTreeNode node = findNode(1, date);
        if (node == null) {
            logger.info("未找到期间数据，可能是未维度对应期间，期间类型id=[{}]，date=[{}]。", periodTypeId, date);
            return null;
        }
        return node;
    }

    /**
     * Goes to slot 2k when the node compares below zero against the date and to 2k+1 when above. A
     * child index past the array end means the date falls in no period, and null is returned.
     */
    private FaFindPeriodTreeNode findNode(int index, Date date) {
        int compareResult = tree[index].compareWithDate(date);
        if (compareResult < 0) {
            if (index * 2 >= tree.length) {
                return null;
            }
            return findNode(index * 2, date);
        } else if (compareResult > 0) {
            if (index * 2 + 1 >= tree.length) {
                return null;
            }
            return findNode(index * 2 + 1, date);
        } else {
            return tree[index];
        }
    }

    public DynamicObject findPeriodObjByDate(Date date) {
        if (allTreeNode.length == 0) {
            logger.info("根据期间类型id[{}]未找到会计期间数据，date=[{}]。", periodTypeId, date);
            return null;
        }
        // Period objects are loaded lazily, once, and kept for the helper's lifetime.
        if (periodMap == null) {
            initPeriodMap();
        }
        // When no period matches, the id is 0L and the map lookup uses that key.
        Long periodId = findPeriodIdByDate(date);
        return periodMap.get(periodId);
    }

    private void initPeriodMap() {
        List<Long> periodIdList = new ArrayList<>(allTreeNode.length);
        for (FaFindPeriodTreeNode node : allTreeNode) {
            periodIdList.add(node.getPeriodId());
        }
        DynamicObject[] periods = BusinessDataServiceHelper.load(periodIdList.toArray(),
                EntityMetadataCache.getDataEntityType("bd_period"));
        // Keys are the loaded objects' own ids, one entry per period id.
        periodMap = Arrays.stream(periods).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
    }

}
