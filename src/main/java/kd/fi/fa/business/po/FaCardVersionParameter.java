/*
 * Mutable holder for the source-document details passed when asset card versions are handled: the
 * document date, one source id, a list of source ids and the source entity name. It has no
 * constructor, so each field is null until its setter runs.
 */
package kd.fi.fa.business.po;

import java.util.Date;
import java.util.List;

/**
 * 资产版本参数
 *
 */
public class FaCardVersionParameter {

    /***
     * 单据日期(非提交时间)
     */
    private Date accountdate;

    /***
     * 来源单据id
     */
    private Long srcbillid;

    /***
     * 来源单据集合
     */
    private List<Long> srcBillIdList;

    /***
     * 来源单据实体
     */
    private String srcbillentityname;

    public Date getAccountdate() {
        return accountdate;
    }

    public void setAccountdate(
        Date accountdate) {
        this.accountdate = accountdate;
    }

    public Long getSrcbillid() {
        return srcbillid;
    }

    public void setSrcbillid(Long srcbillid) {
        this.srcbillid = srcbillid;
    }

    public String getSrcbillentityname() {
        return srcbillentityname;
    }

    public void setSrcbillentityname(
        String srcbillentityname) {
        this.srcbillentityname = srcbillentityname;
    }

    /**
     * Returns the same list reference passed to setSrcBillIdList, so changes made by either side
     * are shared.
     */
    public List<Long> getSrcBillIdList() {
        return srcBillIdList;
    }

    public void setSrcBillIdList(
        List<Long> srcBillIdList) {
        this.srcBillIdList = srcBillIdList;
    }
}
