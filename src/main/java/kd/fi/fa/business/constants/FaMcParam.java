/*
 * Holds one configuration property key for concurrent asset updates.
 */
package kd.fi.fa.business.constants;

public class FaMcParam {

    //资产并发更新性能级别控制开关，当该值为true则采用1对1的ORM查询方法。
    public final static String ONEMQ2ONEUPDATE = "fi.fa.depre.onemq.to.oneupdate";

}
