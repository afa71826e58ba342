/*
 * Builds fa_rpt_mediate records for one period and depreciation use from source documents:
 * financial cards, merge, split, clearance, devaluation and change bills, each limited to
 * billstatus "C" and optionally to a set of orgs. Each get* method queries its source entity with
 * a select string whose aliases match the target's field names. It then drops rows already
 * recorded via removeExit and copies every FaRptMediateBill.rptMediateFields entry the row
 * carries. Last it adds derived amounts, sourcetype and changetype: "0" for outgoing, negated or
 * before-side records, "2" for incoming or after-side ones. upgradeDataByOrgs collects all lists
 * and saves them together; the only shared state is the cached target type.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.constants.FaRptMediateBill;

public class FaRptMediateUpgradeUtil
{
  /**
   * Resolved once at class load from a throwaway fa_rpt_mediate object; every record built below
   * is created with this type so set() accepts the target's field names.
   */
  private static final DynamicObjectType rptMediateType = BusinessDataServiceHelper.newDynamicObject("fa_rpt_mediate").getDynamicObjectType();

  /**
   * A null orgId still yields a one-element list, so the "org in" filter is applied with that
   * single value rather than skipped.
   */
  public static void upgradeDataByOrg(Long periodId, Long depreuseId, Long orgId)
  {
    List<Long> orgIds = new ArrayList(1);
    orgIds.add(orgId);
    upgradeDataByOrgs(periodId, depreuseId, orgIds);
  }

  /**
   * The list from getFinCards is an ArrayList, so the other five lists can be appended to it; the
   * order of the get* calls only sets the order of records in the save.
   */
  public static void upgradeDataByOrgs(long periodId, Long depreuseid, List<Long> orgIds) {
    List<DynamicObject> result = getFinCards(periodId, depreuseid, orgIds);
    result.addAll(getMergeBills(Long.valueOf(periodId), depreuseid, orgIds));
    result.addAll(getSplitBills(Long.valueOf(periodId), depreuseid, orgIds));
    result.addAll(getClearBills(Long.valueOf(periodId), depreuseid, orgIds));
    result.addAll(getDecBills(Long.valueOf(periodId), depreuseid, orgIds));
    result.addAll(getChangeBills(Long.valueOf(periodId), depreuseid, orgIds));

    // All records from all six sources go to the database in a single save call; with nothing
    // found the array is empty.
    SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
  }

  /**
   * Cards whose real card has sourceflag SPLIT or MERGE are left out, as are rows whose bizperiod
   * differs from period or whose originaldata is not "0".
   */
  private static List<DynamicObject> getFinCards(Long period, Long depreuse, List<Long> orgIds)
  {
    QFilter qFilter = new QFilter("period", "=", period);
    qFilter.and("bizperiod", "=", period);
    qFilter.and("depreuse", "=", depreuse);
    qFilter.and("realcard.sourceflag", "!=", "SPLIT");
    qFilter.and("realcard.sourceflag", "!=", "MERGE");
    qFilter.and("billstatus", "=", "C");
    qFilter.and("originaldata", "=", "0");
    if ((orgIds != null) && (!orgIds.isEmpty())) {
      qFilter.and("org", "in", orgIds);
    }
    // The aliases from getFinSelectFields make each row expose values under target names, so the
    // copy loop below needs no mapping.
    DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", getFinSelectFields(), qFilter.toArray());
    removeExit(finCards);
    List result = new ArrayList(finCards.size());
    for (DynamicObject finCard : finCards) {
      DynamicObject rptMediate = new DynamicObject(rptMediateType);
      for (String rptField : FaRptMediateBill.rptMediateFields) {
        if (finCard.containsProperty(rptField)) {
          rptMediate.set(rptField, finCard.get(rptField));
        }

      }

      // Both amounts are differences of two aliased card columns: addupdepre is accumdepre minus
      // monthdepre, decvalchg is decval minus monthdeprechg. Example: accumdepre 1200 and
      // monthdepre 100 give addupdepre 1100.
      rptMediate.set("addupdepre", finCard.getBigDecimal("aft_addupdepre").subtract(finCard.getBigDecimal("bef_addupdepre")));
      rptMediate.set("decvalchg", finCard.getBigDecimal("aft_decvalchg").subtract(finCard.getBigDecimal("bef_decvalchg")));

      rptMediate.set("sourcetype", "fa_card_fin");
      rptMediate.set("changetype", "2");
      // The fin card link is the record's own sourceid, which the copy loop filled from the card's
      // id.
      rptMediate.set("fincard", Long.valueOf(rptMediate.getLong("sourceid")));
      result.add(rptMediate);
    }
    return result;
  }

  /**
   * Callers always pass a non-empty list; an empty one would make substring(0, -1) throw. Example:
   * ["id sourceid", "org org"] becomes "id sourceid,org org".
   */
  private static String buildSelectFields(List<String> fields) {
    StringBuilder selectFields = new StringBuilder();
    for (String field : fields) {
      selectFields.append(field).append(",");
    }
    return selectFields.substring(0, selectFields.length() - 1);
  }

  /**
   * Each entry is "sourceColumn alias". Aliases starting with aft_ or bef_ are read by name in
   * getFinCards for the subtractions, and the rest are copied as they are.
   */
  private static String getFinSelectFields()
  {
    List fields = new ArrayList(17);
    fields.add("id sourceid");
    fields.add("billno sourcebillno");
    fields.add("org org");
    fields.add("realcard realcard");
    fields.add("realcard.sourceflag sourceflag");
    fields.add("realcard.assetcat assetcat");
    fields.add("realcard.originmethod changemode");
    fields.add("realcard.masterid masterid");
    fields.add("realcard.number assetnumber");
    fields.add("period period");

    fields.add("originalval originalvalchg");
    fields.add("accumdepre aft_addupdepre");
    fields.add("decval aft_decvalchg");
    fields.add("monthdepre bef_addupdepre");
    fields.add("monthdeprechg bef_decvalchg");

    fields.add("auditdate createdate");
    fields.add("finaccountdate accountingdate");
    fields.add("basecurrency currency");
    fields.add("depreuse depreuse");
    return buildSelectFields(fields);
  }

  /**
   * Each query row pairs one split entry (the before card) with one of its sub-entries (an after
   * card), so one bill can yield several rows sharing a sourceid.
   */
  private static List<DynamicObject> getSplitBills(Long period, Long depreuse, List<Long> orgIds)
  {
    QFilter qFilter = new QFilter("splitperiod", "=", period);
    qFilter.and("assetsplitentry.subassetsplitentry.aft_depreuse", "=", depreuse);
    qFilter.and("billstatus", "=", "C");
    if ((orgIds != null) && (!orgIds.isEmpty())) {
      qFilter.and("org", "in", orgIds);
    }
    DynamicObjectCollection splitBills = QueryServiceHelper.query("fa_assetsplitbill", getSplitSelectFields(), qFilter.toArray());
    removeExit(splitBills);

    // Collects the after cards' master ids to look up their rows in fa_card_real that have isbak
    // "1".
    List masterIds = new ArrayList(splitBills.size());
    splitBills.forEach(bill -> masterIds.add(Long.valueOf(bill.getLong("masterid"))));
    QFilter qfilter = new QFilter("masterid", "in", masterIds).and("isbak", "=", "1");
    // Results come back in descending id order, which decides which row wins in the map below.
    DynamicObjectCollection realcards = QueryServiceHelper.query("fa_card_real", "id,masterid", qfilter.toArray(), "id desc");

    Map masterid2idMap = new HashMap(realcards.size());
    // Later puts overwrite earlier ones, so with ids 30 and 20 for the same masterid the map ends
    // holding 20, the smallest id.
    realcards.forEach(card -> masterid2idMap.put(card.getLong("masterid"), card.getLong("id")));

    List resutl = new ArrayList(splitBills.size() * 2);
    for (DynamicObject bill : splitBills) {
      DynamicObject rptMedaite = new DynamicObject(rptMediateType);
      Long aftRealCardId = bill.getLong("realcard");
      // When the after card is the same card as the before card, the record holds after minus
      // before for each amount with changetype "0". Any other after card gets full after values
      // and changetype "2". Example: before originalval 1000, after 600 gives originalvalchg -400.
      if ((aftRealCardId != null) && (aftRealCardId.equals(bill.getLong("bef_realcard"))))
      {
        for (String field : FaRptMediateBill.rptMediateFields) {
          if (bill.containsProperty(field)) {
            rptMedaite.set(field, bill.get(field));
          }

        }

        rptMedaite.set("originalvalchg", bill.getBigDecimal("originalvalchg").subtract(bill.getBigDecimal("bef_originalvalchg")));
        rptMedaite.set("addupdepre", bill.getBigDecimal("addupdepre").subtract(bill.getBigDecimal("bef_addupdepre")));
        rptMedaite.set("decvalchg", bill.getBigDecimal("decvalchg").subtract(bill.getBigDecimal("bef_decvalchg")));
        rptMedaite.set("changetype", "0");
      }
      else
      {
        for (String field : FaRptMediateBill.rptMediateFields) {
          if (bill.containsProperty(field)) {
            rptMedaite.set(field, bill.get(field));
          }

        }
        // Only when a backup card was found for the master id is realcard replaced; otherwise it
        // keeps the after card id copied above.
        if (masterid2idMap.containsKey(rptMedaite.getLong("masterid"))) {
          rptMedaite.set("realcard", masterid2idMap.get(Long.valueOf(rptMedaite.getLong("masterid"))));
        }
        rptMedaite.set("changetype", "2");
      }

      rptMedaite.set("sourcetype", "fa_assetsplitbill");

      resutl.add(rptMedaite);
    }
    return resutl;
  }

  /**
   * Before-side values from assetsplitentry get a bef_ prefix so they do not collide with the
   * after-side values from subassetsplitentry. The after-side values carry bare target names and
   * copy straight across.
   */
  private static String getSplitSelectFields()
  {
    List fields = new ArrayList(20);
    fields.add("id sourceid");
    fields.add("billno sourcebillno");
    fields.add("org org");
    fields.add("splitperiod period");
    fields.add("auditdate createdate");
    fields.add("splitdate accountingdate");

    String befEntry = "assetsplitentry";

    fields.add(befEntry + "." + "realcard" + " bef_" + "realcard");
    fields.add(befEntry + "." + "bef_originalval" + " bef_" + "originalvalchg");
    fields.add(befEntry + "." + "bef_accumdepre" + " bef_" + "addupdepre");
    fields.add(befEntry + "." + "bef_decval" + " bef_" + "decvalchg");

    String aftEntry = befEntry + "." + "subassetsplitentry";
    String aftRealcard = aftEntry + "." + "aft_realcard";
    fields.add(aftRealcard + " " + "realcard");
    fields.add(aftRealcard + "." + "masterid" + " " + "masterid");
    fields.add(aftRealcard + "." + "sourceflag" + " " + "sourceflag");

    fields.add(aftEntry + "." + "aft_assetcat" + " " + "assetcat");
    fields.add(aftEntry + "." + "aft_cardnumber" + " " + "assetnumber");
    fields.add(aftEntry + "." + "aft_originalval" + " " + "originalvalchg");
    fields.add(aftEntry + "." + "aft_accumdepre" + " " + "addupdepre");
    fields.add(aftEntry + "." + "aft_decval" + " " + "decvalchg");
    fields.add(aftEntry + "." + "aft_basecurrency" + " " + "currency");
    fields.add(aftEntry + "." + "aft_depreuse" + " " + "depreuse");
    fields.add(aftEntry + "." + "aft_fincard" + " " + "fincard");

    return buildSelectFields(fields);
  }

  /**
   * Each query row pairs one in entry with one of its nested out entries. The in side produces one
   * record per distinct in card and the out side one record per row.
   */
  private static List<DynamicObject> getMergeBills(Long period, Long depreuse, List<Long> orgIds)
  {
    QFilter qFilter = new QFilter("mergeperiod", "=", period);
    qFilter.and("inentryentity.indepreuse", "=", depreuse);
    qFilter.and("billstatus", "=", "C");
    if ((orgIds != null) && (!orgIds.isEmpty())) {
      qFilter.and("org", "in", orgIds);
    }
    DynamicObjectCollection mergeBills = QueryServiceHelper.query("fa_mergebill", getMergeSelectFields(), qFilter.toArray());

    removeExit(mergeBills);

    // Shared across all bills of this call, so an in card appearing on several rows is recorded
    // only once.
    Set inRealCardIds = new HashSet();
    List result = new ArrayList(mergeBills.size() * 2);
    for (DynamicObject bill : mergeBills) {
      Long inRealCardId = bill.getLong("in_realcard");
      // Set.add returns false for a repeat; example: an in card with three out rows yields one in
      // record and three out records.
      if (inRealCardIds.add(inRealCardId)) {
        DynamicObject in_rptMediate = new DynamicObject(rptMediateType);
        for (String field : FaRptMediateBill.rptMediateFields) {
          if (bill.containsProperty(field)) {
            in_rptMediate.set(field, bill.get(field));
          }
          else if (bill.containsProperty("in_" + field)) {
            in_rptMediate.set(field, bill.get("in_" + field));
          }

        }

        in_rptMediate.set("sourcetype", "fa_mergebill");
        in_rptMediate.set("changetype", "2");
        // Both sides of a merge get changemode 0 regardless of what the copy loop set.
        in_rptMediate.set("changemode", Long.valueOf(0L));
        result.add(in_rptMediate);
      }
      DynamicObject out_rptMediate = new DynamicObject(rptMediateType);
      for (String field : FaRptMediateBill.rptMediateFields) {
        if (bill.containsProperty(field)) {
          out_rptMediate.set(field, bill.get(field));
        }
        else if (bill.containsProperty("out_" + field)) {
          // Outgoing amounts are negated: out_originalvalchg 500 becomes originalvalchg -500. Ids,
          // dates and other non-decimal values are copied unchanged.
          Object value = bill.get("out_" + field);
          if ((value instanceof BigDecimal))
            out_rptMediate.set(field, ((BigDecimal)value).multiply(BigDecimal.valueOf(-1L)));
          else {
            out_rptMediate.set(field, value);
          }

        }

      }

      out_rptMediate.set("sourcetype", "fa_mergebill");
      out_rptMediate.set("changetype", "0");
      out_rptMediate.set("changemode", Long.valueOf(0L));
      result.add(out_rptMediate);
    }

    return result;
  }

  /**
   * Header fields stay unprefixed so both the in and out records receive them. In-side card data
   * comes from inrealcardbak, and out-side fields use outentryentity nested under inentryentity.
   */
  private static String getMergeSelectFields()
  {
    List fields = new ArrayList(26);
    fields.add("id sourceid");
    fields.add("billno sourcebillno");
    fields.add("org org");
    fields.add("mergeperiod period");
    fields.add("auditdate createdate");
    fields.add("mergedate accountingdate");

    String inEntry = "inentryentity";
    fields.add(inEntry + "." + "inbasecurrency" + " in_" + "currency");
    fields.add(inEntry + "." + "indepreuse" + " in_" + "depreuse");
    fields.add(inEntry + "." + "inrealcardbak" + " in_" + "realcard");
    fields.add(inEntry + "." + "inrealcardbak" + "." + "number" + " in_" + "assetnumber");

    fields.add(inEntry + "." + "inrealcardbak" + "." + "assetcat" + " in_" + "assetcat");
    fields.add(inEntry + "." + "inrealcardbak" + "." + "masterid" + " in_" + "masterid");
    fields.add(inEntry + "." + "inrealcardbak" + "." + "sourceflag" + " in_" + "sourceflag");
    fields.add(inEntry + "." + "inoriginalval" + " in_" + "originalvalchg");
    fields.add(inEntry + "." + "inaccumdepre" + " in_" + "addupdepre");
    fields.add(inEntry + "." + "indecval" + " in_" + "decvalchg");
    fields.add(inEntry + "." + "infincard" + " in_" + "fincard");

    String outEntry = inEntry + "." + "outentryentity";
    String outRealCard = outEntry + "." + "outrealcard";
    fields.add(outRealCard + " out_" + "realcard");
    fields.add(outRealCard + "." + "number" + " out_" + "assetnumber");
    fields.add(outRealCard + "." + "masterid" + " out_" + "masterid");
    fields.add(outRealCard + "." + "sourceflag" + " out_" + "sourceflag");
    fields.add(outRealCard + "." + "assetcat" + " out_" + "assetcat");
    fields.add(outEntry + "." + "outbasecurrency" + " out_" + "currency");
    fields.add(outEntry + "." + "outoriginalval" + " out_" + "originalvalchg");
    fields.add(outEntry + "." + "outaccumdepre" + " out_" + "addupdepre");
    fields.add(outEntry + "." + "outdecval" + " out_" + "decvalchg");
    fields.add(outEntry + "." + "outdepreuse" + " out_" + "depreuse");
    fields.add(outEntry + "." + "outfincard" + " out_" + "fincard");

    return buildSelectFields(fields);
  }

  /**
   * Bills whose clearsource is SPLIT or MERGE are excluded.
   */
  private static List<DynamicObject> getClearBills(Long period, Long depreuse, List<Long> orgIds)
  {
    QFilter qFilter = new QFilter("clearperiod", "=", period);
    qFilter.and("detail_entry.depreuse", "=", depreuse);
    qFilter.and("billstatus", "=", "C");
    qFilter.and("clearsource", "!=", "SPLIT");
    qFilter.and("clearsource", "!=", "MERGE");
    if ((orgIds != null) && (!orgIds.isEmpty())) {
      qFilter.and("org", "in", orgIds);
    }
    DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill", getClearSelectFields(), qFilter.toArray());
    removeExit(clearBills);

    List result = new ArrayList(clearBills.size());
    for (DynamicObject bill : clearBills) {
      DynamicObject rptMediate = new DynamicObject(rptMediateType);
      for (String field : FaRptMediateBill.rptMediateFields) {
        if (bill.containsProperty(field)) {
          // Every decimal amount is negated, so an entry assetvalue of 800 becomes originalvalchg
          // -800. Id and date fields are not BigDecimal and keep their values.
          if ((bill.get(field) instanceof BigDecimal))
            rptMediate.set(field, bill.getBigDecimal(field).multiply(BigDecimal.valueOf(-1L)));
          else {
            rptMediate.set(field, bill.get(field));
          }

        }

      }

      rptMediate.set("sourcetype", "fa_clearbill");
      rptMediate.set("changetype", "0");
      result.add(rptMediate);
    }
    return result;
  }

  /**
   * The entry's assetvalue is aliased to originalvalchg, so cleared value lands in the
   * original-value change column before the negation in getClearBills.
   */
  private static String getClearSelectFields() {
    List fields = new ArrayList(17);
    fields.add("id sourceid");
    fields.add("billno sourcebillno");
    fields.add("org org");
    fields.add("cleardate accountingdate");
    fields.add("auditdate createdate");
    fields.add("changemode changemode");
    fields.add("clearperiod period");

    String entry = "detail_entry";
    String entryRealCard = entry + "." + "realcard";

    fields.add(entryRealCard + " " + "realcard");
    fields.add(entryRealCard + "." + "number" + " " + "assetnumber");
    fields.add(entryRealCard + "." + "assetcat" + " " + "assetcat");
    fields.add(entryRealCard + "." + "masterid" + " " + "masterid");
    fields.add(entryRealCard + "." + "sourceflag" + " " + "sourceflag");
    fields.add(entry + "." + "depreuse" + " " + "depreuse");
    fields.add(entry + "." + "basecurrency" + " " + "currency");
    fields.add(entry + "." + "assetvalue" + " " + "originalvalchg");
    fields.add(entry + "." + "addupdepre" + " " + "addupdepre");
    fields.add(entry + "." + "decval" + " " + "decvalchg");
    fields.add(entry + "." + "fincard" + " " + "fincard");

    return buildSelectFields(fields);
  }

  /**
   * Amounts are copied without sign change; only the sign of decvalchg chooses the change type.
   */
  private static List<DynamicObject> getDecBills(Long period, Long depreuse, List<Long> orgIds)
  {
    QFilter qFilter = new QFilter("devalueperiod", "=", period);
    qFilter.and("depreuse", "=", depreuse);
    qFilter.and("billstatus", "=", "C");
    if ((orgIds != null) && (!orgIds.isEmpty())) {
      qFilter.and("org", "in", orgIds);
    }
    DynamicObjectCollection decBills = QueryServiceHelper.query("fa_asset_devalue", getDecSelectFields(), qFilter.toArray());
    removeExit(decBills);

    List result = new ArrayList(decBills.size());
    for (DynamicObject bill : decBills) {
      DynamicObject rptMediate = new DynamicObject(rptMediateType);
      for (String field : FaRptMediateBill.rptMediateFields) {
        if (bill.containsProperty(field)) {
          rptMediate.set(field, bill.get(field));
        }

      }

      rptMediate.set("sourcetype", "fa_asset_devalue");
      // A negative decvalchg gives "0"; zero, positive or missing gives "2". Example: -50 gives
      // "0", 0 gives "2".
      if ((rptMediate.get("decvalchg") != null) && (rptMediate.getBigDecimal("decvalchg").compareTo(BigDecimal.ZERO) < 0))
        rptMediate.set("changetype", "0");
      else {
        rptMediate.set("changetype", "2");
      }
      result.add(rptMediate);
    }
    return result;
  }

  /**
   * Card data comes from changebillentry rows, so a bill with several entries yields several rows
   * under one sourceid.
   */
  private static String getDecSelectFields()
  {
    List fields = new ArrayList();
    fields.add("id sourceid");
    fields.add("billno sourcebillno");
    fields.add("org org");
    fields.add("devalueperiod period");
    fields.add("depreuse depreuse");
    fields.add("auditdate createdate");
    fields.add("businessdate accountingdate");
    fields.add("currency currency");

    String entry = "changebillentry";
    String entryRealCard = entry + "." + "realcard";

    fields.add(entryRealCard + " " + "realcard");
    fields.add(entryRealCard + "." + "number" + " " + "assetnumber");

    fields.add(entryRealCard + "." + "sourceflag" + " " + "sourceflag");
    fields.add(entryRealCard + "." + "assetcat" + " " + "assetcat");
    fields.add(entryRealCard + "." + "masterid" + " " + "masterid");
    fields.add(entry + "." + "decval" + " " + "decvalchg");
    fields.add(entry + "." + "fincard" + " " + "fincard");

    return buildSelectFields(fields);
  }

  /**
   * Precondition: the period id must match a bd_period row, since the looked-up dates are used
   * directly to bound changedate.
   */
  private static List<DynamicObject> getChangeBills(Long period, Long depreuse, List<Long> orgIds)
  {
    DynamicObject period_obj = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", period).toArray());

    QFilter qFilter = new QFilter("billstatus", "=", "C");
    if ((orgIds != null) && (!orgIds.isEmpty())) {
      qFilter.and("org", "in", orgIds);
    }
    qFilter.and("realentry.finentry.depreuse", "=", depreuse);
    // Both bounds are inclusive, so changes dated on the period's first or last day are included.
    qFilter.and("changedate", "<=", period_obj.getDate("enddate"));
    qFilter.and("changedate", ">=", period_obj.getDate("begindate"));
    DynamicObjectCollection changebills = QueryServiceHelper.query("fa_change_dept", getChangeSelectFields(), qFilter.toArray());

    removeExit(changebills);
    List result = new ArrayList(changebills.size());
    for (DynamicObject bill : changebills) {
      // A category change yields two records: the before side with every decimal negated under the
      // old category, and the after side with the original values under the new category. Example:
      // originalvalchg 1000 gives -1000 and 1000.
      if (!bill.get("bef_assetcat").equals(bill.get("aft_assetcat"))) {
        DynamicObject bef_rptmediate = new DynamicObject(rptMediateType);
        DynamicObject aft_rptmediate = new DynamicObject(rptMediateType);
        for (String field : FaRptMediateBill.rptMediateFields) {
          if (bill.containsProperty(field)) {
            bef_rptmediate.set(field, bill.get(field));
            aft_rptmediate.set(field, bill.get(field));
            // Only the before record is negated; the after record keeps the value set on the line
            // above.
            if ((bill.get(field) instanceof BigDecimal)) {
              bef_rptmediate.set(field, bill.getBigDecimal(field).multiply(BigDecimal.valueOf(-1L)));
            }
          }

        }

        bef_rptmediate.set("assetcat", bill.get("bef_assetcat"));
        bef_rptmediate.set("realcard", bill.get("bef_realcard"));
        bef_rptmediate.set("sourcetype", "fa_change_assetcat");
        // The select list has no period column, so the requested period is written explicitly.
        bef_rptmediate.set("period", period);
        bef_rptmediate.set("changetype", "0");

        aft_rptmediate.set("assetcat", bill.get("aft_assetcat"));
        aft_rptmediate.set("realcard", bill.get("aft_realcard"));
        aft_rptmediate.set("sourcetype", "fa_change_assetcat");
        aft_rptmediate.set("period", period);
        aft_rptmediate.set("changetype", "2");

        result.add(bef_rptmediate);
        result.add(aft_rptmediate);
      }
      else if (!bill.get("bef_originalvalchg").equals(bill.get("aft_originalvalchg"))) {
        DynamicObject rptmediate = new DynamicObject(rptMediateType);
        for (String field : FaRptMediateBill.rptMediateFields) {
          // Accumulated depreciation and devaluation are skipped, so a value-change record carries
          // only the original-value difference.
          if ((!bill.containsProperty(field)) || ("addupdepre".equals(field)) || ("decvalchg".equals(field)))
            continue;
          rptmediate.set(field, bill.get(field));
        }

        rptmediate.set("sourcetype", "fa_change_value");
        rptmediate.set("realcard", bill.get("bef_realcard"));
        rptmediate.set("assetcat", bill.get("bef_assetcat"));
        rptmediate.set("period", period);
        // After minus before: 1000 to 1200 gives 200 and changetype "2"; 1200 to 1000 gives -200
        // and "0".
        rptmediate.set("originalvalchg", bill.getBigDecimal("aft_originalvalchg").subtract(bill.getBigDecimal("bef_originalvalchg")));
        if (rptmediate.getBigDecimal("originalvalchg").compareTo(BigDecimal.ZERO) > 0)
          rptmediate.set("changetype", "2");
        else {
          rptmediate.set("changetype", "0");
        }
        result.add(rptmediate);
      }
    }

    return result;
  }

  /**
   * Card identity fields come from the before card. originalvalchg is the current fin card's value
   * and the bef_/aft_ values come from the fin info before and after the change. Accumulated
   * depreciation and devaluation are taken from the before info.
   */
  private static String getChangeSelectFields()
  {
    List fields = new ArrayList(30);
    fields.add("id sourceid");
    fields.add("billno sourcebillno");
    fields.add("org org");
    fields.add("auditdate createdate");
    fields.add("changedate accountingdate");

    String realEntry = "realentry.";
    String befCard = realEntry + "realcard" + ".";
    String aftCard = realEntry + "aftrealcard" + ".";

    fields.add(realEntry + "realcard" + " bef_" + "realcard");
    fields.add(befCard + "assetcat" + " bef_" + "assetcat");

    fields.add(realEntry + "aftrealcard" + " aft_" + "realcard");
    fields.add(aftCard + "assetcat" + " aft_" + "assetcat");
    fields.add(befCard + "number" + " " + "assetnumber");
    fields.add(befCard + "sourceflag" + " " + "sourceflag");
    fields.add(befCard + "masterid" + " " + "masterid");

    String finEntry = "realentry.finentry.";

    String beffincard = finEntry + "bf_fin_info" + ".";
    String aftfincard = finEntry + "af_fin_info" + ".";

    fields.add(finEntry + "fincard" + " " + "fincard");
    fields.add(finEntry + "fincard" + "." + "originalval" + " " + "originalvalchg");
    fields.add(finEntry + "currency" + " " + "currency");
    fields.add(finEntry + "depreuse" + " " + "depreuse");

    fields.add(beffincard + "originalval" + " bef_" + "originalvalchg");
    fields.add(aftfincard + "originalval" + " aft_" + "originalvalchg");

    fields.add(beffincard + "accumdepre" + " " + "addupdepre");
    fields.add(beffincard + "decval" + " " + "decvalchg");

    return buildSelectFields(fields);
  }

  // Drops rows whose sourceid already has a fa_rpt_mediate record.
  private static void removeExit(DynamicObjectCollection objs)
  {
    // Several rows of one bill share a sourceid, so once that bill is recorded all its rows are
    // dropped together.
    List ids = new ArrayList(objs.size());
    for (DynamicObject obj : objs) {
      ids.add(Long.valueOf(obj.getLong("sourceid")));
    }
    // One query checks all source ids at once; matching is on sourceid alone, whatever the stored
    // sourcetype.
    DynamicObjectCollection exists = QueryServiceHelper.query("fa_rpt_mediate", "sourceid", new QFilter("sourceid", "in", ids).toArray());
    // With no stored matches the collection is left untouched.
    if ((exists == null) || (exists.isEmpty())) {
      return;
    }
    List existIds = new ArrayList(exists.size());
    for (DynamicObject exist : exists) {
      existIds.add(Long.valueOf(exist.getLong("sourceid")));
    }
    // existIds is a list, so each row's lookup scans it linearly.
    objs.removeIf(obj -> existIds.contains(Long.valueOf(obj.getLong("sourceid"))));
  }
}
