/*
 * Holds one row to insert into a discrete depreciation log entry. The log id and batch number are
 * fixed at construction and have no setters. The card id text is set afterwards and stays null
 * until then.
 */
package kd.fi.fa.business.po;

/**
 * 离散计提日志分录插入po
 */
public class FaDisDepreLogEntryInsertPo {

    /**
     * 计提日志Id
     */
    private Long id;

    /**
     * 计提批次
     */
    private Integer batchNo;

    /**
     * 卡片id：实物卡片id列表;财务卡片id列表
     */
    private String ids;

    public FaDisDepreLogEntryInsertPo(Long id, Integer batchNo) {
        this.id = id;
        this.batchNo = batchNo;
    }

    public Long getId() {
        return id;
    }

    public Integer getBatchNo() {
        return batchNo;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(final String ids) {
        this.ids = ids;
    }
}
