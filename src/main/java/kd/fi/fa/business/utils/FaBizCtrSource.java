package kd.fi.fa.business.utils;

/**
 * One source bill that may hold a card's business control row (t_fa_card_biz_ctr). Id 0 with
 * entity name "NOENTITYNAME" stands for "held by no bill".
 */
public class FaBizCtrSource {

    private final Long fromSourceId;

    private final String fromSourceEntityName;

    public FaBizCtrSource(Long fromSourceId, String fromSourceEntityName) {
        this.fromSourceId = fromSourceId;
        this.fromSourceEntityName = fromSourceEntityName;
    }

    public Long getFromSourceId() {
        return fromSourceId;
    }

    public String getFromSourceEntityName() {
        return fromSourceEntityName;
    }
}
