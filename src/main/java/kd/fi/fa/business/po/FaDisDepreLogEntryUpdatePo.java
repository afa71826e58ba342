/*
 * Carries the values used to update one depreciation log entry: its id, batch number, consuming
 * instance, entry status, error text and card count. Four of them are required up front and the
 * rest are filled in by setters.
 */
package kd.fi.fa.business.po;

import kd.fi.fa.business.depretask.DepreStatusEnum2;

/**
 * 离散计提修复状态更新表po
 *
 */
public class FaDisDepreLogEntryUpdatePo {

    /**
     * 计提分录Id
     */
    private Long id;

    /**
     * 计提批次
     */
    private Integer batchNo;

    /**
     * 消耗实例
     */
    private Long consumeInstance;

    /**
     * 条目状态
     */
    private DepreStatusEnum2 entryStatus;

    /**
     * 错误信息
     */
    private String errorLog;

    /**
     * 卡片数量
     */
    private Integer cardCount;

    /**
     * consumeInstance and errorLog are not constructor parameters and stay null until their
     * setters are called.
     */
    public FaDisDepreLogEntryUpdatePo(Long id, Integer batchNo, DepreStatusEnum2 entryStatus, Integer cardCount) {
        this.id = id;
        this.batchNo = batchNo;
        this.entryStatus = entryStatus;
        this.cardCount = cardCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Integer getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(final Integer batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * Null until setConsumeInstance runs, so readers must allow for a missing instance.
     */
    public Long getConsumeInstance() {
        return consumeInstance;
    }

    public void setConsumeInstance(final Long consumeInstance) {
        this.consumeInstance = consumeInstance;
    }

    public DepreStatusEnum2 getEntryStatus() {
        return entryStatus;
    }

    public void setEntryStatus(final DepreStatusEnum2 entryStatus) {
        this.entryStatus = entryStatus;
    }

    public String getErrorLog() {
        return errorLog;
    }

    public void setErrorLog(final String errorLog) {
        this.errorLog = errorLog;
    }

    /**
     * cardCount is an Integer wrapper. A null passed to the constructor comes back as null, and
     * unboxing it would throw NullPointerException.
     */
    public Integer getCardCount() {
        return cardCount;
    }

    public void setCardCount(final Integer cardCount) {
        this.cardCount = cardCount;
    }
}
