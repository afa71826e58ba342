/*
 * Applies an asset change bill to its asset cards on audit and reverses it on unaudit. updateCard
 * turns the bill's field-change entries into new versions of the real cards and, per asset book,
 * of the financial cards; a handler built from those entries writes the after-values into each
 * copy, and before/after snapshots of the financial cards are stored in fa_changebak_fin and
 * linked from the bill. A change date after the main book's current period end date marks a future
 * change: no snapshots are taken, and entries are pointed at the newest existing financial cards.
 * For a current change, affected cards are flagged and depreciated, either by prediction or by
 * actual depreciation followed by a re-split, as chosen by a bill parameter. restoreCard runs the
 * reverse with before-values, clears the snapshot links, deletes the backups and repeats the
 * depreciation step.
 */
package kd.fi.fa.business.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 固定资产变更单
 */
public class FaChangeCmd extends AbstractFaOpCmd implements IFaOpCmd {

	private static final Log log = LogFactory.getLog(FaChangeCmd.class);

	private static final long changTypeID_originalValue = 733956066525898752L;
	private static final String originalFiled = "fa_card_fin.originalval";

	/**
	 * Both DAOs are obtained once per command; rCardDao versions and restores real cards, fCardDao
	 * does the same for financial cards, one asset book at a time.
	 */
	IFaRealCardDao rCardDao = FaRealCardDaoFactory.getInstance();
	IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();

	/**
	 * Field on the backup entity that holds the primary key of the financial card a snapshot was
	 * copied from.
	 */
	private static final String CARD_ID = "cardid";
	/**
	 * Key suffixes shared by convert2CardChangeMap and updateCardHandler; both must build keys in
	 * the same format or the handler finds no change entries for a card.
	 */
	private static final String REAL_CARD_TYPE_PREFIX = "real";
	private static final String FIN_CARD_TYPE_PREFIX = "fin";

	public FaChangeCmd(Object pk) {
		super(pk);
	}

	@Override
	public String getEntityName() {
		// The same entity name is passed as the source bill entity for card versions and for
		// depreciation logging further down.
		return "fa_change_dept";
	}

	@Override
	protected BizStatusEnumCombo getBizStatusEnumCombo() {
		// This pair is read through getBefore and getAfter by the real-card business status
		// updates at the end of the class and by restoreCard.
		return new BizStatusEnumCombo(BizStatusEnum.READY, BizStatusEnum.CHG);
	}

	@Override
	protected BillStatusCombo getBillStatusCombo() {
		return new BillStatusCombo(BillStatus.C, BillStatus.A);
	}

	/**
	 * 在历史备份表中保存财务卡片信息
	 */
	public Map<Long, Long> saveAftChangeBackFin(Set<DynamicObject> finCards) {

		// An empty set returns an empty map with nothing saved; this also guards the
		// iterator().next() call below, which would throw on an empty set.
		if (finCards.size() < 1) {
			return new HashMap<Long, Long>();
		}

		// The property names are taken from the first card only, so all cards in the set are
		// expected to share one type; only backup properties that also exist on that type are
		// copied.
		DataEntityPropertyCollection cardProperties = finCards.iterator().next().getDynamicObjectType().getProperties();
		Set<String> exitPropertyNames = cardProperties.stream().map(v -> v.getName()).collect(Collectors.toSet());

		DynamicObject[] saveCards = new DynamicObject[finCards.size()];
		Iterator<DynamicObject> finItr = finCards.iterator();
		int i = 0;
		while (finItr.hasNext()) {
			DynamicObject sourceCard = finItr.next();
			DynamicObject saveCard = new DynamicObject(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"));
			DataEntityPropertyCollection properties = saveCard.getDynamicObjectType().getProperties();
			for (IDataEntityProperty property : properties) {
				String propertyName = property.getName();
				// id is skipped so each backup row gets its own key; backup properties the card
				// type lacks stay unset.
				if ("id".equalsIgnoreCase(propertyName) || !exitPropertyNames.contains(propertyName)) {
					continue;
				}
				saveCard.set(propertyName, sourceCard.get(propertyName));
			}
			// Links the backup to the card it was copied from, so the key of the returned map can
			// be read back after saving.
			saveCard.set(CARD_ID, sourceCard.getPkValue());
			saveCards[i++] = saveCard;
		}
		SaveServiceHelper.save(saveCards);
		// Maps each source card id to the primary key its backup received on save. Example: cards
		// 11 and 12 saved as backups 501 and 502 give {11=501, 12=502}.
		return Stream.of(saveCards).collect(Collectors.toMap(v -> v.getLong(CARD_ID), v -> (Long) v.getPkValue()));
	}

	/**
	 * Reports whether any field-change entry recorded for this financial card actually changes a
	 * value; the map comes from getChangeFieldFinMap, so fPK must match the fincard1_id values
	 * used there as keys.
	 */
	private boolean checkIfHasFinChanged(Map<Object, List<DynamicObject>> changeFieldFinMap, Object fPK) {
		// No financial-card field entries on the bill means no card changed.
		if (changeFieldFinMap.isEmpty()) {
			return false;
		}
		List<DynamicObject> targetList = changeFieldFinMap.get(fPK);
		if (null == targetList) {
			return false;
		}
		// 卡片修改前和修改后的值不相同时则判定为发生了修改
		for (DynamicObject target : targetList) {
			String beforeValue = target.getString("beforevalue");
			String afterValue = target.getString("aftervalue");

			// Values are compared as strings. Example: null to "5" is a change, "5" to null is a
			// change, null to null is not, and "1.0" to "1.00" counts as a change.
			if (beforeValue == null && afterValue != null) {
				return true;
			}
			if (beforeValue != null && !beforeValue.equals(afterValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 审核时更新卡片：生成真实卡片和财务卡片的新版本，备份变更前后的财务卡片，并处理折旧
	 */
	@Override
	protected void updateCard() {
		DynamicObject bill = this.bill;

		// a) 单据无变更则无需更新卡片
		Object[] pks = getRealCardPKs(bill);
		// A bill with no real-card entries has nothing to version.
		if (FaCommonUtils.isEmpty(pks)) {
			return;
		}

		// b) 取组织下的所有帐簿
		Long orgId = bill.getLong("org_id");
		// All books of the bill's organisation; getMainAssetBook throws if none of them is flagged
		// as the main book.
		DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);

		DynamicObject mainAssetBook = getMainAssetBook(assetBooks);

		// 是否是变更生效日期超过当前期间，如果超过，不生成变更历史、不执行折旧、并且卡片的期间金额等字段数值不更新
		boolean isFutureBus = false;
		Date changedate = bill.getDate("changedate");
		Date curPeriodEndDate = mainAssetBook.getDate("enddate");
		// Example: if the main book's current period ends on the 31st, a change date on the 1st of
		// the next month is a future change, while a change date equal to the end date still
		// counts as current.
		if (changedate.after(curPeriodEndDate)) {
			isFutureBus = true;
		}

		// c-1) 变更单单据审核后，处理卡片信息(包含基本信息和财务分录)的处理器
		IBizSetCardDataHandler realHandler = getChangeBillAuditCardHandler(bill);

		// c) 卡片版本处理，备份指定的版本
		Map<Object, Object> realCardIdMap = new HashMap<Object, Object>();
		// d) 变更卡片中的相关信息
		Set rCardIdChanged = getRealCardChanged(bill);

		// 变更日期
		Date changeDate = bill.getDate("changedate");

		// 查询各帐簿在变更日期对应的期间
		Map<String, Long[]> orgDepreUse2PeriodMap = FaPeriodUtils.getAssetBookPeriodMap(assetBooks, changeDate);

		// 如果单据上的的变更项目中存在真实卡片数据的变更,复制生成卡片的新版本
		if (!rCardIdChanged.isEmpty()) {
			// Version parameters tie each new real card version to this bill and to the change
			// date.
			FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
			cardVersionParameter.setAccountdate(changeDate);
			cardVersionParameter.setSrcbillid(bill.getLong("id"));
			cardVersionParameter.setSrcbillentityname("fa_change_dept");
			// Copying runs the audit handler on each copy; the returned map is keyed by the card
			// ids on the bill and is used below to re-point the entries and, for future changes,
			// the older depreciation rows.
			realCardIdMap = rCardDao.copyCards(rCardIdChanged.toArray(), realHandler, orgId, pk, cardVersionParameter);
		}

		// The entries are changed in place throughout this method and are persisted by the bill
		// save that follows the audit date stamp.
		DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");

		// 查询原始财务卡片信息
		Map<Object, DynamicObject> finCardSourceMap = getFinCardSourceMap(realEntries);
		// Keyed "org_depreuse" for every asset book, so the snapshot builder can find a card's
		// current book period without one query per card.
		Map<String, DynamicObject> assetBookSourceMap = getAssetBookSourceMap();
		// Only financial cards with field-change entries appear here; the snapshot logic uses it
		// to decide whether a second, post-change snapshot is needed.
		Map<Object, List<DynamicObject>> changeFieldFinMap = getChangeFieldFinMap(bill);

		List<DynamicObject> finCardSnapshots = new LinkedList<>();
		// 变更备份表数据类型
		MainEntityType changeBakFinType = MetadataServiceHelper.getDataEntityType("fa_changebak_fin");
		for (DynamicObject realEntry : realEntries) {
			// The card currently on the entry becomes the after card, and realcard_id is replaced
			// by the id copyCards mapped it to; getBefAndAftRealCardIdMap later treats entries
			// whose two ids differ as versioned.
			realEntry.set("aftrealcard_id", realEntry.getDynamicObject("realcard").getPkValue());
			Object oldReal = realCardIdMap.get(realEntry.getDynamicObject("realcard").getPkValue());
			if (null != oldReal) {
				realEntry.set("realcard_id", oldReal);
			}
			// 仅当变更生效日期在当前期间内时生成变更前后备份
			if (!isFutureBus) {
				DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");

				for (DynamicObject finEntry : finEntries) {
					Object fCardId = finEntry.get("fincard_id");

					// 生成备份数据
					DynamicObject finCardSnapshot = createFinCardSnapshot(fCardId, finCardSourceMap, assetBookSourceMap, changeBakFinType);
					// The snapshots are not saved one by one; their ids are generated up front, so
					// the entries can reference them before the single batch save below.
					finCardSnapshots.add(finCardSnapshot);
					// The snapshot taken before any copying is the card's pre-change state.
					finEntry.set("bf_fin_info", finCardSnapshot);

					// 如果财务卡片整体没有修改则设置修改后信息，否则后后续操作中会更新
					if (!checkIfHasFinChanged(changeFieldFinMap, fCardId)) {
						// If no entry changes a value on this card, the same snapshot row also
						// serves as the after state; otherwise af_fin_info stays empty and is
						// filled by the second pass once the new financial card versions exist.
						finEntry.set("af_fin_info", finCardSnapshot);
					}
				}
			}
		}

		// 统一保存所有财务卡片及变更信息
		if (!CollectionUtils.isEmpty(finCardSnapshots)) {
			// One batch save for all pre-change snapshots.
			SaveServiceHelper.save(finCardSnapshots.toArray(new DynamicObject[finCardSnapshots.size()]));
		}

		// 生成未来变更财务关联关系数据
		if (!bill.getString("chtypedetail").equals("2")) {
			// Relation rows are written for every book and real entry unless chtypedetail is "2";
			// the flag passed along records whether financial cards were generated now.
			insetChgFinRel(bill, assetBooks, orgDepreUse2PeriodMap, isFutureBus);
		}

		// e) 财务卡片，处理真实卡片的引用，实现方式为，根据真实卡片复制的财务卡片，需要重置真实卡片的引用关系为最新版本
		// 真实卡片、折旧域、财务卡片之前关联的map
		Map<Long, Map<Long, Long>> mainRealID2FinID = new HashMap<Long, Map<Long, Long>>();
		Map<String, Map<Long, Long>> number2FinID = new HashMap<>();

		// 循环每个帐簿，复制财务卡片
		for (DynamicObject assetBook : assetBooks) {
			// A fresh handler is built for each book, re-reading the field entries each time.
			IBizSetCardDataHandler handle = getChangeBillAuditCardHandler(bill);
			long periodId = assetBook.getLong("curperiod");
			long depureId = assetBook.getLong("depreuse");

			// 取折旧域为空或与当前帐簿折旧域一致的真实卡片
			List<Long> masterIdList = new ArrayList<Long>(realEntries.size());
			// Besides returning the matching real card ids, this fills masterIdList with their
			// master ids in the same order.
			Object[] curRealCardIdArr = getRealCardPKs(bill, depureId, masterIdList);
			// 非主帐簿未取到真实卡片且有真实卡片字段变更时，按主帐簿折旧域取真实卡片
			if (!assetBook.getBoolean("ismainbook")) {
				// Example: a real-card field change whose entries all carry the main book's
				// depreuse leaves a secondary book with no cards; the retry with the main book's
				// depreuse makes that book version its financial cards too, and masterIdList is
				// reset first so it is not filled twice.
				if (curRealCardIdArr.length == 0 && isHasRealCardField(bill)) {
					masterIdList = new ArrayList<Long>(realEntries.size());
					curRealCardIdArr = getRealCardPKs(bill, mainAssetBook.getLong("depreuse"), masterIdList);
				}
			}

			Map<Long, Map<Long, Long>> curMainRealID2FinID = new HashMap<Long, Map<Long, Long>>();
			Map<String, Map<Long, Long>> number2FinIDTemp = new HashMap<>();
			// Future change: nothing is copied; only the latest financial card per card number and
			// depreuse is looked up.
			if (isFutureBus) {
				// 查询编号对应的最新财务卡片
				number2FinIDTemp = getMaxNewFinId(depureId, masterIdList);
			} else {
				// Current change: copies this book's financial cards in its current period,
				// limited to the selector fields, and returns ids keyed by real card master id,
				// then depreuse.
				curMainRealID2FinID = fCardDao.copyFinCards(periodId, depureId, curRealCardIdArr, handle, getFinChangeSelector(bill), realCardIdMap);
			}
			// Results from all books are accumulated so the loops below can look up any book's new
			// card.
			mainRealID2FinID = FaCommonUtils.mergeMap(mainRealID2FinID, curMainRealID2FinID);
			number2FinID = FaCommonUtils.mergeMap2(number2FinID, number2FinIDTemp);
		}

		// e-1 更新财务分录引用的财务卡片为新版本
		for (DynamicObject realEntry : realEntries) {
			DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
			for (DynamicObject finEntry : finEntries) {
				if (!isFutureBus) {
					// 如果是当期变更，根据真实卡片主id和折旧域更新为新生成的财务卡片
					Map<Long, Long> depreUse2FinID = mainRealID2FinID.get(realEntry.getDynamicObject("realcard").getLong("masterid"));
					Long finID = depreUse2FinID.get(finEntry.getLong("depreuse_id"));
					// Only entries whose card got a new version are re-pointed; others keep their
					// current financial card.
					if (null != finID) {
						finEntry.set("fincard_id", finID);
					}
				} else {
					// 如果是未来变更，则根据真实卡片编码和财务卡片关联的折旧域更新为最新版本的财务卡片id
					Map<Long, Long> depreUse2FinID = number2FinID.get(realEntry.getDynamicObject("realcard").getString("number"));
					Long finID = depreUse2FinID.get(finEntry.getLong("depreuse_id"));
					// Same rule for future changes, except the lookup goes by real card number
					// instead of master id.
					if (null != finID) {
						finEntry.set("fincard_id", finID);
					}
				}
			}
		}
		// 变更后需重新获取财务卡片数据，否则无法获取到变更后的值
		finCardSourceMap = getFinCardSourceMap(realEntries);
		// 单据上财务卡片变更
		List<DynamicObject> finCardChangeSnapshots = new LinkedList<>();
		// Second pass, run after the reload of the financial cards that follows the re-pointing
		// loop above, so the snapshots read the new versions with their changed values.
		for (DynamicObject realEntry : realEntries) {
			DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
			for (DynamicObject finEntry : finEntries) {
				// Only entries left without an after snapshot by the first pass get one, built
				// from the card they now reference.
				if (!isFutureBus && finEntry.get("af_fin_info") == null) {
					Object curFinID = finEntry.get("fincard_id");
					DynamicObject finCardSnapshot = createFinCardSnapshot(curFinID, finCardSourceMap, assetBookSourceMap, changeBakFinType);
					finCardChangeSnapshots.add(finCardSnapshot);
					finEntry.set("af_fin_info", finCardSnapshot);
				}
			}
		}
		// 统一保存变更后的财务卡片
		if (!CollectionUtils.isEmpty(finCardChangeSnapshots)) {
			// One batch save for all post-change snapshots.
			SaveServiceHelper.save(finCardChangeSnapshots.toArray(new DynamicObject[finCardChangeSnapshots.size()]));
		}
		// e-2，更新变更明细分录引用的财务卡片
		DynamicObjectCollection fieldentries = bill.getDynamicObjectCollection("fieldentry");
		// fincard1 on each field entry is moved to the new version, and this has to happen before
		// the depreciation steps below, which read fincard1_id to choose the cards to depreciate.
		for (DynamicObject fieldEntryEntity : fieldentries) {
			if (!isFutureBus) {
				Long realIdInBill = (Long) fieldEntryEntity.getDynamicObject("realcard1").getPkValue();
				Long finIdInBill = (Long) fieldEntryEntity.getDynamicObject("fincard1").getPkValue();
				Long depreUseIdInBill = (Long) fieldEntryEntity.getDynamicObject("depreuse1").getPkValue();
				Map<Long, Long> depreUse2FinID = mainRealID2FinID.get(realIdInBill);
				Long finID = null;
				if (null != depreUse2FinID) {
					finID = depreUse2FinID.get(depreUseIdInBill);
				}
				// The id is written only when a new version exists and differs from the one
				// already on the entry.
				if (null != finID && finID.longValue() != finIdInBill.longValue()) {
					fieldEntryEntity.set("fincard1_id", finID);
				}
			} else {
				String number = fieldEntryEntity.getDynamicObject("realcard1").getString("number");
				Long finIdInBill = (Long) fieldEntryEntity.getDynamicObject("fincard1").getPkValue();
				Long depreUseIdInBill = (Long) fieldEntryEntity.getDynamicObject("depreuse1").getPkValue();
				Map<Long, Long> depreUse2FinID = number2FinID.get(number);
				Long finID = null;
				if (null != depreUse2FinID) {
					finID = depreUse2FinID.get(depreUseIdInBill);
				}
				// Same rule for future changes, keyed by the real card number.
				if (null != finID && finID.longValue() != finIdInBill.longValue()) {
					fieldEntryEntity.set("fincard1_id", finID);
				}
			}

		}
		// Stamped before the single save that persists every entry change made above.
		bill.set("auditdate", new Date());
		// 提交所有的更改
		SaveServiceHelper.save(new DynamicObject[] { bill });

		//****************未来变更*********************
		// 更新变更期间之前的财务及折旧明细数据引用的真实卡片
		if (!realCardIdMap.isEmpty() && isFutureBus) {
			// For a future change with new real card versions, rows of periods before the change
			// period are moved to the mapped card ids.
			updateDepreDetails4Future(mainAssetBook, realCardIdMap, changedate);
		}
		//************************************

		if (isFutureBus) {
			// Future changes stop here: no flagging and no depreciation.
			return;
		}

		// With more than one book, a real-card field that affects depreciation pulls in the
		// financial cards of every book.
		boolean isMoreBook = assetBooks.size() > 1;
		Map<String, Set<Long>> affectMap = getAffectFin4OrgAndDepreUse(bill, isMoreBook);

		// 标记为需要处理的财务卡片
		if (affectMap.size() > 0) {
			// The ids of all groups are merged into one set so the flagging runs as a single load
			// and save.
			Set<Long> finCardIds = new HashSet<>(fieldentries.size());
			for (Map.Entry<String, Set<Long>> map : affectMap.entrySet()) {
				finCardIds.addAll(map.getValue());
			}
			updateNeedDepre(finCardIds);
		}

		// 按变更单参数选择预测折旧，或对受影响的财务卡片折旧并重新拆分
		if (needPredictDepre()) {
			// The bill parameter chooses between predicted depreciation alone and actual
			// depreciation followed by a re-split.
			doPredictDepre(bill);
		} else {
			// 变更卡片，符合财务折旧处理条件的，触发卡片折旧处理
			doDepreForAffectDepre(bill, affectMap);
			// 卡片变更重拆分处理
			reSplit(bill);
		}
	}

	/**
	 * Groups the field entries that target financial-card fields by fincard1_id. Example:
	 * "fa_card_fin.originalval" and "fa_card_fin.preusingamount" entries on card 7 give {7=[both
	 * entries]}; real-card entries are ignored.
	 */
	private Map<Object, List<DynamicObject>> getChangeFieldFinMap(DynamicObject bill) {
		// 财务卡片字段的变更明细
		DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");

		Map<Object, List<DynamicObject>> resultMap = new HashMap<>(fieldEntries.size());

		for (DynamicObject fieldEntry : fieldEntries) {
			// Field texts have the form "entity.property"; the dot is escaped because split takes
			// a regular expression.
			String[] split = fieldEntry.getString("field").split("\\.");
			if (split[0].equals("fa_card_fin")) {
				// 财务卡片用fincard1_id做为key
				Object key = fieldEntry.get("fincard1_id");
				List<DynamicObject> fieldValues = resultMap.get(key);
				if (null == fieldValues) {
					fieldValues = new ArrayList<>();
					resultMap.put(key, fieldValues);
				}
				fieldValues.add(fieldEntry);
			}
		}
		return resultMap;
	}

	/**
	 * Covers every book that has an organisation, not only the books of the bill's organisation;
	 * if two rows share a key, the later one wins.
	 */
	private Map<String, DynamicObject> getAssetBookSourceMap() {
		Map<String, DynamicObject> result = new HashMap<>();
		String selectFields = Fa.comma(new String[] { "org",
				"depreuse",
				"curperiod" });
		QFilter[] filters = { QFilter.isNotNull("org") };
		DynamicObjectCollection records = QueryServiceHelper.query("fa_assetbook", selectFields, filters);
		for (DynamicObject record : records) {
			// Key example: org 100 and depreuse 200 give "100_200", the same format the snapshot
			// builder uses for its lookup.
			String key = record.getString("org")
					.concat("_")
					.concat(record.getString("depreuse"));
			result.put(key, record);
		}
		return result;
	}

	/**
	 * Loads all financial cards referenced by the entries in one call; ids that cannot be loaded
	 * are simply absent, and the snapshot builder then falls back to a single load.
	 */
	private Map<Object, DynamicObject> getFinCardSourceMap(DynamicObjectCollection realEntries) {
		Map<Object, DynamicObject> resultMap = new HashMap<>(1);
		List<Long> finCardIds = new LinkedList<>();
		// 查询原始财务卡片信息
		for (DynamicObject realEntry : realEntries) {
			DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
			if (CollectionUtils.isEmpty(finEntries)) {
				continue;
			}
			for (DynamicObject finEntry : finEntries) {
				Long fCardId = finEntry.getLong("fincard_id");
				finCardIds.add(fCardId);
			}
		}
		if (CollectionUtils.isEmpty(finCardIds)) {
			return resultMap;
		}

		DynamicObject[] finArr = BusinessDataServiceHelper.load(finCardIds.stream().toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));
		for (DynamicObject fin : finArr) {
			// Keyed by each loaded card's id, which the snapshot builder looks up with the entry's
			// fincard_id value.
			resultMap.put(fin.get("id"), fin);
		}
		return resultMap;
	}

	/**
	 * 查询最新版本的财务卡片，<卡片编号，<折旧域，财务卡片id>>
	 *
	 * @param masterIdList
	 */
	private Map<String, Map<Long, Long>> getMaxNewFinId(long depreuseId, List<Long> masterIdList) {
		// Without master ids the result is empty, so the callers find no replacement card and
		// leave the entries unchanged.
		if (null == masterIdList || masterIdList.size() == 0) {
			return new HashMap<String, Map<Long, Long>>();
		}

		// 根据masterId查询所有Real卡片
		QFilter[] realfilters = new QFilter[] { new QFilter("masterid", "in", masterIdList) };
		// All real card versions that share the master ids, capped at 10000000 keys.
		List<Object> realIdList = QueryServiceHelper.queryPrimaryKeys("fa_card_real", realfilters, null, 10000000);

		// 查询真实卡片对应的最新财务卡片
		QFilter filter = new QFilter("realcard", "in", realIdList).and(new QFilter("endperiod", "=", 99999999999L));
		// A depreuse id of zero or below drops the depreuse filter.
		if (depreuseId > 0) {
			filter = filter.and(new QFilter("depreuse", "=", depreuseId));
		}

		// Sorted by business period ascending, so when one number and depreuse have several rows
		// the row with the latest period overwrites the earlier ones in the map below.
		DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", "id,realcard,depreuse,number", filter.toArray(), "bizperiod asc");

		Map<String, Map<Long, Long>> mainRealID2FinID = new HashMap<String, Map<Long, Long>>();
		for (DynamicObject finCard : finCards) {
			String number = finCard.getString("number");
			// 每个卡片编号对应的折旧域，对应到财务卡片id
			Map<Long, Long> depreUse2FinID;
			if (mainRealID2FinID.get(number) == null) {
				depreUse2FinID = new HashMap<Long, Long>();
				mainRealID2FinID.put(number, depreUse2FinID);
			} else {
				depreUse2FinID = mainRealID2FinID.get(number);
			}
			// Inner map: depreuse id to financial card id, under the card number of the financial
			// card.
			depreUse2FinID.put(finCard.getLong("depreuse.id"), finCard.getLong("id"));
		}
		return mainRealID2FinID;
	}

	/**
	 * 保存变更单与各帐簿真实卡片的未来变更财务关联关系
	 *
	 * @param bill
	 * @param assetBooks
	 * @param orgDepreUse2PeriodMap
	 * @param isFutureBus
	 */
	private void insetChgFinRel(DynamicObject bill, DynamicObjectCollection assetBooks, Map<String, Long[]> orgDepreUse2PeriodMap, boolean isFutureBus) {
		// 遍历所有帐簿对应的折旧域
		DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
		// Capacity assumes about three books per real entry; the list still grows beyond that if
		// needed.
		List<DynamicObject> chgFinRelList = new ArrayList<>(realEntries.size() * 3);
		for (DynamicObject assetBook : assetBooks) {
			// Same "org_depreuse" key format as the period map built for the change date; element
			// 0 of its value is stored as the change-date period.
			String key = assetBook.getString("org") + "_" + assetBook.getString("depreuse");
			Long[] chgPeriodId_prePedId = orgDepreUse2PeriodMap.get(key);
			for (DynamicObject realEntry : realEntries) {
				DynamicObject realDy = realEntry.getDynamicObject("realcard");
				String number = realDy.getString("number");
				Long masterId = realDy.getLong("masterid");
				// One row per book and real entry. Example: 2 books and 3 real entries give 6
				// rows.
				DynamicObject cheFinRel = (DynamicObject) EntityMetadataCache.getDataEntityType("fa_future_chg_fin_rel").createInstance();
				cheFinRel.set("org_id", assetBook.getLong("org"));
				cheFinRel.set("depreuse_id", assetBook.getLong("depreuse"));
				cheFinRel.set("bizperiod_id", assetBook.getLong("curperiod"));
				cheFinRel.set("chgdateperiod_id", chgPeriodId_prePedId[0]);
				cheFinRel.set("number", number);
				cheFinRel.set("masterid", masterId);
				// "0" for a future change, where no financial cards were generated, and "1"
				// otherwise; restoreCard later resets the flag and marks the rows deleted.
				if (isFutureBus) {
					cheFinRel.set("isgenfin", "0");
				} else {
					cheFinRel.set("isgenfin", "1");
				}
				cheFinRel.set("changebillid", bill.getLong("id"));
				cheFinRel.set("createtime", new Date());
				cheFinRel.set("modifytime", new Date());
				chgFinRelList.add(cheFinRel);
			}
		}

		// 保存关联关系
		SaveServiceHelper.save(chgFinRelList.toArray(new DynamicObject[chgFinRelList.size()]));
	}

	/**
	 * 处理新旧真实卡片引用关系,包括财务卡片表,折旧拆分明细表,折旧明细表
	 *
	 * @param mainAssetBook
	 * @param realCardIdMap
	 * @param changedate
	 */
	private void updateDepreDetails4Future(DynamicObject mainAssetBook, Map<Object, Object> realCardIdMap, Date changedate) {

		// Nothing was versioned, so there is nothing to re-point.
		if (realCardIdMap.size() < 1) {
			return;
		}

		Long periodTypeId = mainAssetBook.getLong("periodtype");

		// 根据变更日期和期间类型查询变更期间
		DynamicObject changePeriod = PeriodUtil.getPeriodByDate(changedate, "id", periodTypeId);

		// 变更期间之前的数据引用新版本的真实卡片
		List<Object[]> params = new ArrayList<Object[]>(realCardIdMap.size());
		// Parameter order matches the placeholders: the mapped card id, the change period id as
		// the upper bound, then the card id on the bill.
		for (Map.Entry<Object, Object> realCardIds : realCardIdMap.entrySet()) {
			params.add(new Object[] { realCardIds.getValue(), changePeriod.getLong("id"), realCardIds.getKey() });
		}
		// Only rows of periods strictly before the change period are moved; rows in the change
		// period or later keep their reference. The three tables are updated by separate batches.
		DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_fin set FREALCARDID =?  where fbizperiodid<? and FREALCARDID = ?", params);
		DB.executeBatch(DBRoute.of("fa"), "update t_fa_depresplitdetail set FREALCARDID =?  where fperiodid <? and FREALCARDID = ? ", params);
		DB.executeBatch(DBRoute.of("fa"), "update t_fa_depredetailentry set frealcardid =?  where fperiodid <? and FREALCARDID = ?", params);
	}

	/**
	 * 卡片变更重拆分处理，按组织和折旧域分组变更的真实卡片
	 */
	private void reSplit(DynamicObject bill) {
		// Groups the changed real cards by "org_depreuse" so each book is re-split once.
		Map<String, Set<Long>> needDepreSplit = new HashMap<String, Set<Long>>();
		String org = bill.getString("org.id");
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("fieldentry");
		for (DynamicObject entry : entrys) {
			Long depre = entry.getLong("depreuse1.id");
			Long realCardId = entry.getLong("realcard1.id");

			// Example: org 100 and depreuse 200 give "100_200"; the split below relies on neither
			// id containing an underscore.
			String ckey = org + "_" + depre.toString();
			Set<Long> cardIds = needDepreSplit.get(ckey);
			if (cardIds == null) {
				cardIds = new HashSet<Long>();
				needDepreSplit.put(ckey, cardIds);
			}

			cardIds.add(realCardId);
		}

		Set<Map.Entry<String, Set<Long>>> entrySet = needDepreSplit.entrySet();
		Iterator<Map.Entry<String, Set<Long>>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Set<Long>> next = iterator.next();
			String key = next.getKey();
			Set<Long> value = next.getValue();
			String[] split = key.split("_");
			// A new DepreSplitSum runs the re-split for each group's real card ids.
			new DepreSplitSum().updateDepreSplit4ChangeBill(Long.parseLong(split[0]), Long.parseLong(split[1]), value);
		}
	}

	/**
	 * 查询需要预测折旧的财务卡片，然后针对每个帐簿触发预测折旧
	 */
	private void doPredictDepre(DynamicObject bill) {
		bill.getDynamicObjectCollection("changeitem");
		Map<String, Set<Long>> map = new HashMap<String, Set<Long>>();
		// Fills the map with the cards to predict and reports whether any were found.
		boolean hasFinDepre = getNeedPredictDepreCards(bill, map);
		if (!hasFinDepre) {
			return;
		}

		for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
			String orgId_depreuseId = entry.getKey();
			Set<Long> depreFinIdSet = entry.getValue();
			// Groups without cards are skipped so no book is loaded for nothing.
			if (depreFinIdSet.isEmpty()) {
				continue;
			}
			String[] array = orgId_depreuseId.split("_");
			// 查询帐簿
			DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook", "id", new QFilter[] { new QFilter("org", "=", Long.parseLong(array[0])),
					new QFilter("depreuse", "=", Long.parseLong(array[1])) });
			// The query returns only the id, so the full book is loaded for DepreBook.
			bookObj = BusinessDataServiceHelper.loadSingle(bookObj.get("id"), "fa_assetbook");
			// The first flag passed below is false here and true in doDepreForAffectDepre; that
			// flag is the only difference between the two depreciation paths.
			DepreBook bookBox = new DepreBook(bookObj);
			// 触发预测折旧
			bookBox.depreFinCardsAndRecordLog("fa_change_dept", depreFinIdSet, false, false, false);
		}
	}

	/**
	 * 获取原值或预计使用期间增加、或预计残值减少的财务卡片，按"组织_折旧域"分组
	 *
	 * @param bill
	 * @param depreFinSet
	 * @return 是否存在需要预测折旧的财务卡片
	 */
	private boolean getNeedPredictDepreCards(DynamicObject bill, Map<String, Set<Long>> depreFinSet) {
		// Becomes true once any field entry qualifies.
		boolean hasFinDepre = false;
		Long orgId = bill.getLong("org.id");
		DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
		// Field names are built with Fa.dot and compared with the entry's field text; only these
		// three fields can trigger prediction.
		String originalFiled = Fa.dot(new String[] { "fa_card_fin", "originalval" });
		String preresidualvalFiled = Fa.dot(new String[] { "fa_card_fin", "preresidualval" });
		String preusingamountFiled = Fa.dot(new String[] { "fa_card_fin", "preusingamount" });
		for (DynamicObject fieldEntry : fieldEntries) {
			String filedValue = fieldEntry.getString("field");
			if (!filedValue.equals(originalFiled) && !filedValue.equals(preresidualvalFiled) && !filedValue.equals(preusingamountFiled)) {
				continue;
			}
			BigDecimal beforeValue = fieldEntry.getBigDecimal("beforevalue");
			BigDecimal afterValue = fieldEntry.getBigDecimal("aftervalue");

			// Taken together, these two checks keep originalval and preusingamount only when the
			// value rises (before < after), and preresidualval only when it falls. Example:
			// originalval 1000 to 1200 is kept, 1200 to 1000 is skipped.
			if ((!filedValue.equals(originalFiled) && !filedValue.equals(preusingamountFiled)) || beforeValue.compareTo(afterValue) >= 0) {
				if (!filedValue.equals(preresidualvalFiled) || beforeValue.compareTo(afterValue) <= 0) {
					continue;
				}
			}

			// Cards are grouped under the bill's organisation and each entry's own depreuse.
			Long depreuseId = fieldEntry.getLong("depreuse1.id");
			Long cardfinId = fieldEntry.getLong("fincard1.id");
			Set<Long> depreFinIdSet = depreFinSet.get(orgId + "_" + depreuseId);
			// isEmpty also covers a missing key, so the first card of a group creates its set.
			if (CollectionUtils.isEmpty(depreFinIdSet)) {
				depreFinIdSet = new HashSet<Long>(8);
				depreFinSet.put(orgId + "_" + depreuseId, depreFinIdSet);
			}
			depreFinIdSet.add(cardfinId);
			hasFinDepre = true;
		}
		return hasFinDepre;
	}

	/**
	 * 对受变更影响的财务卡片，按帐簿触发实际折旧
	 *
	 * @param bill
	 */
	private void doDepreForAffectDepre(DynamicObject bill, Map<String, Set<Long>> affectMap) {
		// No affected cards means nothing to depreciate.
		if (null == affectMap || affectMap.size() == 0) {
			return;
		}
		for (Map.Entry<String, Set<Long>> entry : affectMap.entrySet()) {
			String orgId_depreuseId = entry.getKey();
			Set<Long> depreFinIdSet = entry.getValue();
			if (depreFinIdSet.isEmpty()) {
				continue;
			}
			String[] array = orgId_depreuseId.split("_");
			// 查询帐簿
			DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook", "id", new QFilter[] { new QFilter("org", "=", Long.parseLong(array[0])),
					new QFilter("depreuse", "=", Long.parseLong(array[1])) });
			// The query returns only the id, so the full book is loaded for DepreBook.
			bookObj = BusinessDataServiceHelper.loadSingle(bookObj.get("id"), "fa_assetbook");
			DepreBook bookBox = new DepreBook(bookObj);
			// 实际折旧
			bookBox.depreFinCardsAndRecordLog("fa_change_dept", depreFinIdSet, true, false, false);
		}
	}

	/**
	 * 获取单据上有字段变更的真实卡片
	 *
	 * @param bill
	 * @return
	 */
	private Set getRealCardChanged(DynamicObject bill) {
		// 单据上的分录，包含真实卡片和财务卡片字段
		DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
		// 去重真实卡片ID
		Set rCardIds = new HashSet();

		// Only real-card fields whose before and after values differ count; the set keeps one id
		// even when one card has several changed fields.
		for (DynamicObject fieldEntry : fieldEntries) {
			String[] split = fieldEntry.getString("field").split("\\.");
			if ("fa_card_real".equalsIgnoreCase(split[0])) {
				// 如果修改前和修改后的值相同，则不需要处理
				if (!fieldEntry.get("beforevalue").equals(fieldEntry.get("aftervalue"))) {
					rCardIds.add(fieldEntry.get("realcard1_id"));
				}
			}
		}
		return rCardIds;
	}

	/**
	 * 找到变更影响折旧的财务卡片，按"组织_折旧域"分组；多帐簿时真实卡片字段的变更影响其所有财务卡片
	 *
	 * @param bill
	 * @param isMoreBook
	 * @return
	 */
	private Map<String, Set<Long>> getAffectFin4OrgAndDepreUse(DynamicObject bill, boolean isMoreBook) {
		// Groups depreciation-relevant financial cards by "org_depreuse"; restoreCard calls it
		// too, after the restore, with the same rules.
		DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
		Map<String, Set<Long>> affectCardIdAndDepreUseId = new HashMap<String, Set<Long>>();
		Long orgId = bill.getDynamicObject("org").getLong("id");

		Set<Object> realCardIds = new HashSet<Object>(fieldEntries.size());
		for (DynamicObject fieldEntry : fieldEntries) {
			String field = fieldEntry.getString("field");
			// Whether a field affects depreciation is decided by ChangeBillUtils from the field
			// text alone.
			boolean affectDepre = ChangeBillUtils.canAdjustDepre(field);
			if (affectDepre) {
				// Read after updateCard has moved fincard1 to the new versions, so the new cards
				// are the ones flagged and depreciated.
				Long finCardId = fieldEntry.getLong("fincard1_id");
				Long depreUseId = fieldEntry.getLong("depreuse1_id");
				String key = orgId + "_" + depreUseId;
				Set<Long> finCardIdSet = affectCardIdAndDepreUseId.get(key);
				if (null == finCardIdSet) {
					finCardIdSet = new HashSet<Long>(fieldEntries.size());
					affectCardIdAndDepreUseId.put(key, finCardIdSet);
				}
				finCardIdSet.add(finCardId);
				// 如果影响折旧,有真实卡片数据需要变更的,则判断是否需要更新所有帐簿的财务卡片
				if (field.contains("fa_card_real") && isMoreBook) {
					realCardIds.add(fieldEntry.get("realcard1_id"));
				}
			}
		}

		// 存在真实卡片数据的变更,则查询该真实卡片关联的所有财务卡片
		if (!realCardIds.isEmpty()) {
			// Example: real card 5 with financial cards in depreuse 1 and 2 adds both, under
			// "org_1" and "org_2".
			List<DynamicObject> finCardList = FaUtils.queryFinCardList(realCardIds, null, null, null);
			for (DynamicObject finCard : finCardList) {
				long finCardId = finCard.getLong("id");
				// Every card found is grouped under the bill's organisation with the card's own
				// depreuse.
				long depreUseId = finCard.getDynamicObject("depreuse").getLong("id");
				String key = orgId + "_" + depreUseId;
				Set<Long> finCardIdSet = affectCardIdAndDepreUseId.get(key);
				if (null == finCardIdSet) {
					finCardIdSet = new HashSet<Long>(fieldEntries.size());
					affectCardIdAndDepreUseId.put(key, finCardIdSet);
				}
				finCardIdSet.add(finCardId);
			}
		}

		return affectCardIdAndDepreUseId;
	}

	/**
	 * 创建并保存财务卡片快照
	 *
	 * @param fCardId 财务卡片id
	 * @return 快照数据
	 */
	public DynamicObject createFinCardSnapshot(Object fCardId) {
		// Unlike the four-argument version, this loads the card, queries its book and saves the
		// snapshot immediately, one round trip each per call.
		DynamicObject fCard = BusinessDataServiceHelper.loadSingle(fCardId, "fa_card_fin");

		DynamicObject fCardSnapshot = new DynamicObject(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"));
		DataEntityPropertyCollection properties = fCardSnapshot.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : properties) {
			String propertyName = property.getName();
			// These three are set explicitly after the loop, and id is assigned on save.
			if ("id".equalsIgnoreCase(propertyName) || "changebillid".equalsIgnoreCase(propertyName) || "cardid".equalsIgnoreCase(propertyName)) {
				continue;
			}
			// 累计折旧
			if ("accumdepre".equalsIgnoreCase(propertyName)) {
				// 卡片业务期间为帐簿当前期间时，快照累计折旧 = 累计折旧 - 本期折旧，否则取原值
				QFilter[] filter = { new QFilter("org", "=", ((DynamicObject) fCard.get("org")).getPkValue()),
						new QFilter("depreuse", "=", ((DynamicObject) fCard.get("depreuse")).getPkValue()) };
				DynamicObject assetbook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "curperiod.id", filter);
				Object nowPeriod = assetbook.get("curperiod.id");
				// Example: accumdepre 5000 and monthdepre 300, with the card's business period
				// equal to the book's current period, give a snapshot value of 4700; any other
				// period copies 5000 unchanged.
				if (fCard.get("bizperiod") != null && fCard.get("bizperiod") != "0" && nowPeriod.equals(((DynamicObject) fCard.get("bizperiod")).getPkValue())) {
					BigDecimal nowdepre = (BigDecimal) fCard.get("monthdepre");
					BigDecimal newdepre = ((BigDecimal) fCard.get(propertyName)).subtract(nowdepre);
					fCardSnapshot.set(propertyName, newdepre);
				} else {
					fCardSnapshot.set(propertyName, fCard.get(propertyName));
				}
			} else {
				fCardSnapshot.set(propertyName, fCard.get(propertyName));
			}
		}
		// Ties the snapshot to this bill and to the source card.
		fCardSnapshot.set("changebillid", pk);
		fCardSnapshot.set("cardid", fCardId);
		SaveServiceHelper.save(new DynamicObject[] { fCardSnapshot });
		return fCardSnapshot;
	}

	/**
	 * 创建财务卡片快照(不保存，预先生成id)
	 *
	 * @param fCardId 财务卡片id
	 * @return 快照数据
	 */
	public DynamicObject createFinCardSnapshot(Object fCardId, Map<Object, DynamicObject> finCardSourceMap,
			Map<String, DynamicObject> assetBookSourceMap, DynamicObjectType changeBakFinType) {
		// Prefers the card preloaded by getFinCardSourceMap and falls back to a single load when
		// it is missing.
		DynamicObject fCard = null == finCardSourceMap || finCardSourceMap.isEmpty() ? null : finCardSourceMap.get(fCardId);

		// 预查询中没有该财务卡片时直接查询一次，仍不存在则抛错提示
		if (null == fCard) {
			fCard = BusinessDataServiceHelper.loadSingle(fCardId, "fa_card_fin");
			if (null == fCard) {
				// The message carries the missing card id.
				throw new KDBizException(String.format(ResManager.loadKDString("id[%s]对应的财务卡片数据已不存在。",
						"FaChangeCmd_0", "fi-fa-business", new Object[0]), fCardId));
			}
		}
		DynamicObject fCardSnapshot = new DynamicObject(changeBakFinType);
		DataEntityPropertyCollection properties = fCardSnapshot.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : properties) {
			String propertyName = property.getName();
			// id, changebillid and cardid are set explicitly after the loop.
			if ("id".equalsIgnoreCase(propertyName) || "changebillid".equalsIgnoreCase(propertyName) || "cardid".equalsIgnoreCase(propertyName)) {
				continue;
			}
			// 累计折旧
			if ("accumdepre".equalsIgnoreCase(propertyName)) {
				// 卡片业务期间为帐簿当前期间时，快照累计折旧 = 累计折旧 - 本期折旧，否则取原值
				String assetBookKey = String.valueOf(((DynamicObject) fCard.get("org")).getPkValue())
						.concat("_")
						.concat(String.valueOf(((DynamicObject) fCard.get("depreuse")).getPkValue()));

				DynamicObject assetBook = null == assetBookSourceMap || assetBookSourceMap.isEmpty() ? null : assetBookSourceMap.get(assetBookKey);
				Object nowPeriod = null;
				if (null != assetBook) {
					nowPeriod = assetBook.get("curperiod");
				}

				DynamicObject bizPeriod = fCard.getDynamicObject("bizperiod");
				// Example: accumdepre 5000 and monthdepre 300, with the business period equal to
				// the book's current period, give 4700 in the snapshot.
				if (bizPeriod != null && nowPeriod != null && nowPeriod.equals(bizPeriod.getLong("id"))) {
					BigDecimal nowdepre = (BigDecimal) fCard.get("monthdepre");
					BigDecimal newdepre = ((BigDecimal) fCard.get(propertyName)).subtract(nowdepre);
					fCardSnapshot.set(propertyName, newdepre);
				} else {
					fCardSnapshot.set(propertyName, fCard.get(propertyName));
				}
			} else {
				fCardSnapshot.set(propertyName, fCard.get(propertyName));
			}
		}
		fCardSnapshot.set("changebillid", pk);
		fCardSnapshot.set("cardid", fCardId);

		// 手动设值id
		String tableName = changeBakFinType.getAlias();
		// The id comes from the entity's table alias, so the bill entries can reference the
		// snapshot before the batch save in updateCard.
		Long snapshotId = DB.genLongId(tableName);
		fCardSnapshot.set("id", snapshotId);

		return fCardSnapshot;
	}

	/**
	 * 标记财务卡片需要重新折旧
	 *
	 * @param fCardIdSet
	 */
	private void updateNeedDepre(Set fCardIdSet) {
		// Loads every card, sets isneeddepre and saves all of them in one call.
		DynamicObject[] fCards = BusinessDataServiceHelper.load(fCardIdSet.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));
		for (DynamicObject fCard : fCards) {
			fCard.set("isneeddepre", true);
		}
		SaveServiceHelper.save(fCards);
	}

	private IBizSetCardDataHandler getChangeBillAuditCardHandler(DynamicObject changeBill) {
		// The change map is built once here and captured by the handler, which the card DAOs call
		// for each copied card.
		DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");
		Map<String, List<DynamicObject>> cardMap = convert2CardChangeMap(fieldEntries);
		// 是否为工作量法的系统预置折旧方法变更
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeBill.getDynamicObject("changetype"));
		return (card) -> {
			updateCardHandler(card, cardMap, true, isSysPreDepreMethod4Workload);
		};
	}

	/**
	 * Same handler as for audit, but it writes the before-values, so a restore puts back the
	 * pre-change state.
	 */
	private IBizSetCardDataHandler getChangeBillUnAuditCardHandler(DynamicObject changeBill) {
		DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");
		Map<String, List<DynamicObject>> cardMap = convert2CardChangeMap(fieldEntries);
		// 是否为工作量法的系统预置折旧方法变更
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeBill.getDynamicObject("changetype"));
		return (card) -> {
			updateCardHandler(card, cardMap, false, isSysPreDepreMethod4Workload);
		};
	}

	/**
	 * Writes this bill's changes into one card: after-values on audit, before-values on unaudit,
	 * then recomputes the amounts that depend on originalval.
	 */
	private void updateCardHandler(DynamicObject card, Map<String, List<DynamicObject>> cardMap, boolean isAudit, boolean isSysPreDepreMethod4Workload) {
		DynamicObjectType type = card.getDynamicObjectType();
		String cardTypeName = type.getName();
		boolean isRealCard = "fa_card_real".equalsIgnoreCase(cardTypeName);
		String cardFieldName = isRealCard ? "realcard1" : "fincard1";
		cardFieldName = cardFieldName + "_id";
		DynamicObject realCard = isRealCard ? card : card.getDynamicObject("realcard");
		realCard.getString("number");
		boolean originalValChanged = false;
		BigDecimal deltaOriginalVal = BigDecimal.ZERO;
		boolean match = false;
		List<DynamicObject> targetRealCardList = null;
		String targetKey;
		if (isRealCard) {
			// Example: a real card with master id 900 looks up "900_real"; a financial card of
			// that master with depreuse 3 looks up "900_fin_3", so each book's card only sees its
			// own entries.
			targetKey = String.valueOf(card.getLong("masterid")) + "_" + REAL_CARD_TYPE_PREFIX;
		} else {
			targetKey = String.valueOf(card.getLong("realcard.masterid"))
					+ "_" + FIN_CARD_TYPE_PREFIX
					+ "_" + String.valueOf(card.get("depreuse_id"));
		}
		targetRealCardList = cardMap.get(targetKey);

		match = !CollectionUtils.isEmpty(targetRealCardList);
		if (match) {
			for (DynamicObject targetRealCard : targetRealCardList) {
				String[] split = targetRealCard.getString("field").split("\\.");
				// Only entries whose entity prefix equals this card's type name are applied.
				if (split[0].equalsIgnoreCase(cardTypeName)) {
					String propName = split[1];

					// 更新数据
					Object parsedValue = FaChangeBillUtil.parseValue(type, propName, targetRealCard.getString(isAudit ? "aftervalue" : "beforevalue"));
					// 审核时，如果解析后的值为空，则不更新
					if (!isAudit || parsedValue != null) {
						card.set(propName, parsedValue);
					}
					if (propName.equalsIgnoreCase("originalval") && parsedValue != null) {
						originalValChanged = true;
						BigDecimal aftOriVal = (BigDecimal) parsedValue;
						// The other side of the entry gives the old value. Example: audit of 1000
						// to 1200 gives +200; unaudit of the same entry gives -200, which undoes
						// the monthly and yearly totals.
						BigDecimal bfrOriVal = (BigDecimal) FaChangeBillUtil.parseValue(type, "originalval", targetRealCard.getString(isAudit ? "beforevalue" : "aftervalue"));
						deltaOriginalVal = aftOriVal.subtract(bfrOriVal);
					}
				}
			}
		}
		// 原值变更时重算净值、净额，并累加本月和本年原值变动
		if (originalValChanged) {
			// Example: originalval 1200, accumdepre 300 and decval 50 give networth 900 and
			// netamount 850.
			BigDecimal originalVal = card.getBigDecimal("originalval");
			BigDecimal accumDepre = card.getBigDecimal("accumdepre");
			card.getBigDecimal("monthdepre");
			BigDecimal decVal = card.getBigDecimal("decval");
			BigDecimal netWorth = originalVal.subtract(accumDepre);
			netWorth.subtract(decVal);
			card.set("networth", netWorth);
			card.set("netamount", netWorth.subtract(decVal));
			// The delta is added to both running totals.
			card.set("monthorigvalchg", card.getBigDecimal("monthorigvalchg").add(deltaOriginalVal));
			card.set("yearorigvalchg", card.getBigDecimal("yearorigvalchg").add(deltaOriginalVal));
		}
		// 工作量法的系统预置折旧方法变更时，重置已折旧量
		if (isSysPreDepreMethod4Workload) {
			// Applied to every card the handler sees whenever the change type is the preset
			// workload depreciation method change.
			card.set("addidepreamount", BigDecimal.ZERO);
		}
	}

	private Map<String, List<DynamicObject>> convert2CardChangeMap(DynamicObjectCollection fieldEntries) {
		// Returns null rather than an empty map when the bill has no field entries.
		if (CollectionUtils.isEmpty(fieldEntries)) {
			return null;
		}
		Map<String, List<DynamicObject>> resultMap = new HashMap<>();
		for (DynamicObject fieldObj : fieldEntries) {
			String[] changeField = fieldObj.getString("field").split("\\.");
			String cardTypeName = changeField[0];
			boolean isRealCard = "fa_card_real".equalsIgnoreCase(cardTypeName);
			String key;
			// 真实卡片统一使用“masterId_real”做为key进行存储，财务卡片使用“masterId” + "_" + "fin" + "_" +“depreuseId”做为key进行存储
			if (isRealCard) {
				// Keys follow the same format as in updateCardHandler, e.g. "900_real" and
				// "900_fin_3".
				key = String.valueOf(fieldObj.getLong("realcard1.masterid")) + "_" + REAL_CARD_TYPE_PREFIX;
			} else {
				key = String.valueOf(fieldObj.getLong("realcard1.masterid"))
						+ "_" + FIN_CARD_TYPE_PREFIX
						+ "_" + String.valueOf(fieldObj.getLong("depreuse1_id"));
			}

			List<DynamicObject> valueList = resultMap.get(key);
			if (CollectionUtils.isEmpty(valueList)) {
				valueList = new ArrayList<>();
			}
			// Entries on the same card and book share one list.
			valueList.add(fieldObj);
			resultMap.put(key, valueList);
		}
		return resultMap;
	}

	@Override
	protected void restoreCard() {
		// Reads the links written by updateCard to put the cards back in their pre-change state.
		DynamicObject bill = this.bill;
		// 恢复真实卡片和财务卡片，删除变更备份，并区分未来变更还是当期变更处理折旧

		Map<Object, Object> befAndAftChange = getBefAndAftRealCardIdMap(bill);
		// Financial card id to real card id; a bill with no financial entries returns before
		// anything is restored.
		Map<Object, Object> idMap = getFinAndRealCardIdMap(bill);
		if (idMap.isEmpty()) {
			return;
		}

		// The unaudit handler writes the before-values into the restored cards.
		IBizSetCardDataHandler changeBillUnAuditCardHandler = getChangeBillUnAuditCardHandler(bill);
		// Restoring versions only applies when some real card was versioned on audit.
		if (!befAndAftChange.isEmpty()) {
			FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
			cardVersionParameter.setSrcbillid(bill.getLong("id"));
			cardVersionParameter.setSrcbillentityname("fa_change_dept");
			rCardDao.restoreCards(idMap.values().toArray(), befAndAftChange, getBizStatusEnumCombo().getAfter(), changeBillUnAuditCardHandler, pk, cardVersionParameter);
		}

		// 对于未生成新版本的真实卡片，更新业务状态
		Set<Long> rCardIds = bill.getDynamicObjectCollection("realentry").stream()
				.map(v -> v.getLong("aftrealcard_id"))
				.collect(Collectors.toSet());
		// Cards that were not versioned only get their business status set.
		rCardIds.removeAll(befAndAftChange.values());

		// Only bizstatus is loaded, since it is the only field changed.
		DynamicObject[] rCards = BusinessDataServiceHelper.load("fa_card_real", "bizstatus", new QFilter("id", "in", rCardIds).toArray());
		for (DynamicObject rCard : rCards) {
			rCard.set("bizstatus", getBizStatusEnumCombo().getAfter());
		}
		SaveServiceHelper.save(rCards);

		// 删除生成的未来变更，对应的财务关联信息
		Object[] params2 = { bill.getLong("id") };
		// Resets the flag and marks this bill's relation rows deleted instead of removing them.
		DB.execute(DBRoute.of("fa"), "update t_fa_future_chg_fin_rel set fisgenfin ='0',fisdeleted='1'  where fchangebillid = ? ", params2);

		Long orgId = bill.getLong("org_id");
		DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);

		DynamicObject mainAssetBook = getMainAssetBook(assetBooks);

		// 是否是变更生效日期超过当前期间，如果超过，不执行折旧
		boolean isFutureBus = false;
		Date changedate = bill.getDate("changedate");
		Date curPeriodEndDate = mainAssetBook.getDate("enddate");
		// Same future rule as on audit: no depreciation after the restore.
		if (changedate.after(curPeriodEndDate)) {
			isFutureBus = true;
		}

		// 处理财务卡片(包含基本信息和财务分录)
		for (DynamicObject assetBook : assetBooks) {
			long periodId = assetBook.getLong("curperiod");
			long depureId = assetBook.getLong("depreuse");

			// 取折旧域为空或与当前帐簿折旧域一致的真实卡片
			Object[] curRealCardIdArr = getRealCardPKs(bill, depureId, null);
			// 非主帐簿未取到真实卡片且有真实卡片字段变更时，按主帐簿折旧域取真实卡片
			if (!assetBook.getBoolean("ismainbook")) {
				if (curRealCardIdArr.length == 0 && isHasRealCardField(bill)) {
					curRealCardIdArr = getRealCardPKs(bill, mainAssetBook.getLong("depreuse"), null);
				}
			}

			// Restores this book's financial cards with the before-values, limited to the selector
			// fields.
			fCardDao.restoreCard(periodId, depureId, curRealCardIdArr, changeBillUnAuditCardHandler, getFinChangeSelector(bill));

			// This block runs inside the book loop; after the first book the backup links are
			// already cleared, so later passes collect nothing to delete.
			DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
			List<Long> changeBackCards = new ArrayList<>(realEntries.size() * 2);
			for (DynamicObject realEntry : realEntries) {
				realEntry.set("aftrealcard_id", null);
				Object aftRealID = befAndAftChange.get(realEntry.getDynamicObject("realcard").getPkValue());
				if (null != aftRealID) {
					realEntry.set("realcard_id", aftRealID);
				}

				for (DynamicObject finEntry : realEntry.getDynamicObjectCollection("finentry")) {
					Long bfFinInfoId = finEntry.getLong("bf_fin_info_id");
					// Both null and 0 mean no snapshot is linked.
					if (bfFinInfoId != null && bfFinInfoId != 0L) {
						changeBackCards.add(bfFinInfoId);
					}
					Long aftFinInfoId = finEntry.getLong("af_fin_info_id");
					if (aftFinInfoId != null && aftFinInfoId != 0L) {
						changeBackCards.add(aftFinInfoId);
					}
					// 清空引用关联的备份财务卡片
					finEntry.set("bf_fin_info_id", null);
					finEntry.set("af_fin_info_id", null);
				}
			}
			// The bill is saved before the backups are deleted, so its entries no longer reference
			// the rows being removed.
			SaveServiceHelper.save(new DynamicObject[] { bill });

			if (changeBackCards.size() > 0) {
				MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("fa_changebak_fin");
				// Deletes the before and after snapshots of this bill in one call.
				DeleteServiceHelper.delete(dataEntityType, changeBackCards.toArray());
			}
		}

		if (isFutureBus) {
			return;
		}

		// Same affected-card logic as on audit, now against the restored cards.
		boolean isMoreBook = assetBooks.size() > 1;
		Map<String, Set<Long>> affectMap = getAffectFin4OrgAndDepreUse(bill, isMoreBook);

		// 标记为需要处理的财务卡片
		if (affectMap.size() > 0) {
			Set<Long> finCardIds = new HashSet<>(bill.getDynamicObjectCollection("fieldentry").size());
			for (Map.Entry<String, Set<Long>> map : affectMap.entrySet()) {
				finCardIds.addAll(map.getValue());
			}
			// The restored cards are flagged for depreciation before the chosen path runs.
			updateNeedDepre(finCardIds);
		}

		if (needPredictDepre()) {
			doPredictDepre(bill);
		} else {
			// 变更卡片，符合财务折旧处理条件的，触发卡片折旧处理
			doDepreForAffectDepre(bill, affectMap);
			// 卡片变更重拆分处理
			reSplit(bill);
		}
	}

	/**
	 * Reads the enabled bill parameter for this entity; if it is absent, the result is false.
	 */
	private boolean needPredictDepre() {
		DynamicObject depreSplitConfigObj = QueryServiceHelper.queryOne("fa_billparam", "value", new QFilter[] { new QFilter("entity", "=", "fa_change_dept"),
				new QFilter("param", "=", "changebill.depresplit.simplification"), new QFilter("enable", "=", Boolean.valueOf(true)) });
		if (null != depreSplitConfigObj) {
			return depreSplitConfigObj.getBoolean("value");
		}
		return false;
	}

	/**
	 * Entries without a depreuse are always included, and a depreuse id of zero or below includes
	 * every entry. Example: (A, none), (B, 2), (C, 3) with depreuse 2 give [A, B]. A card listed
	 * on several entries appears several times.
	 */
	private Object[] getRealCardPKs(DynamicObject bill, Long depreuseId, List<Long> masterIdList) {
		// 取折旧域为空或与depreuseId一致的变更明细上的真实卡片
		List<Object> realCardPKList = new ArrayList<Object>();
		for (DynamicObject entry : bill.getDynamicObjectCollection("fieldentry")) {
			DynamicObject depreuse = entry.getDynamicObject("depreuse1");
			if (null == depreuse) {
				realCardPKList.add(entry.getDynamicObject("realcard1").getPkValue());
				if (null != masterIdList) {
					// masterIdList, when given, receives each master id in the same order as the
					// returned ids.
					masterIdList.add(entry.getDynamicObject("realcard1").getLong("masterid"));
				}
				continue;
			}
			long curDepreuseId = entry.getDynamicObject("depreuse1").getLong("id");
			if (depreuseId > 0 && curDepreuseId != depreuseId) {
				continue;
			}
			realCardPKList.add(entry.getDynamicObject("realcard1").getPkValue());
			if (null != masterIdList) {
				masterIdList.add(entry.getDynamicObject("realcard1").getLong("masterid"));
			}
		}
		if (realCardPKList.isEmpty()) {
			return new Object[0];
		}

		return realCardPKList.toArray();
	}

	/**
	 * 判断是否有真实卡片字段的变更
	 *
	 * @param bill
	 * @return
	 */
	private boolean isHasRealCardField(DynamicObject bill) {
		// A substring check on the field text; null fields are skipped.
		for (DynamicObject entry : bill.getDynamicObjectCollection("fieldentry")) {
			String field = entry.getString("field");
			if (field != null && field.contains("fa_card_real")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first book flagged as main; throws a KDBizException if no book is flagged.
	 */
	private DynamicObject getMainAssetBook(DynamicObjectCollection assetBooks) {
		// 获取主帐簿
		for (DynamicObject assetBook : assetBooks) {
			if (assetBook.getBoolean("ismainbook")) {
				return assetBook;
			}
		}
		// 正常情况下不会走到这里
		throw new KDBizException(ResManager.loadKDString("程序异常，找不到主账簿",
				"FaChangeCmd_1", "fi-fa-business", new Object[0]));
	}

	/**
	 * 找到单据上的所有的真实卡片
	 *
	 * @param bill
	 * @return
	 */
	protected Object[] getRealCardPKs(DynamicObject bill) {
		// One id per real entry in entry order; no entries give an empty array.
		List<Object> realCardPKList = new ArrayList<Object>();
		for (DynamicObject entry : bill.getDynamicObjectCollection("realentry")) {
			realCardPKList.add(entry.getDynamicObject("realcard").getPkValue());
		}
		if (realCardPKList.isEmpty()) {
			return new Object[0];
		}
		return realCardPKList.toArray();
	}

	/**
	 * 关联的财务卡片和真实卡片的ID映射
	 *
	 * @return
	 */
	protected Map<Object, Object> getFinAndRealCardIdMap(DynamicObject bill) {
		// If one financial card appears under several real entries, the last entry wins.
		Map<Object, Object> finAndRealCardIdMap = new HashMap<Object, Object>();
		for (DynamicObject realEntry : bill.getDynamicObjectCollection("realentry")) {
			Object rCardPk = realEntry.getDynamicObject("realcard").getPkValue();
			for (DynamicObject finEntry : realEntry.getDynamicObjectCollection("finentry")) {
				Object fCardPk = finEntry.getDynamicObject("fincard").getPkValue();
				finAndRealCardIdMap.put(fCardPk, rCardPk);
			}
		}

		return finAndRealCardIdMap;
	}

	/**
	 * 获取单据变更前后的真实卡片映射关系
	 *
	 * @param bill
	 * @return
	 */
	protected Map<Object, Object> getBefAndAftRealCardIdMap(DynamicObject bill) {
		// Only entries whose two ids differ were versioned on audit; this depends on updateCard
		// having set aftrealcard.
		Map<Object, Object> befAndAftRealCardids = new HashMap<Object, Object>();
		for (DynamicObject entry : bill.getDynamicObjectCollection("realentry")) {
			Object rPk = entry.getDynamicObject("realcard").getPkValue();
			Object rAfterPk = entry.getDynamicObject("aftrealcard").getPkValue();
			if (!rPk.equals(rAfterPk)) {
				befAndAftRealCardids.put(rPk, rAfterPk);
			}
		}

		return befAndAftRealCardids;
	}

	/**
	 * Lists the financial-card fields the DAO copies or restores; realcard is always included.
	 */
	private String[] getFinChangeSelector(DynamicObject bill) {
		DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
		Set<String> ret = new HashSet<>();
		ret.add("realcard");
		for (DynamicObject fieldEntry : fieldEntries) {
			String[] split = fieldEntry.getString("field").split("\\.");
			if ("fa_card_real".equalsIgnoreCase(split[0])) {
				// Real-card changes only add headusedept as depredept and assetcat as itself;
				// other real-card fields add nothing.
				if (split[1].equalsIgnoreCase("headusedept")) {
					ret.add("depredept");
				}

				if (split[1].equalsIgnoreCase("assetcat")) {
					ret.add("assetcat");
				}
			} else {
				// Every financial-card field adds its own property name.
				ret.add(split[1]);
				// 修改原值的卡片，其对应的一些值也需要变更
				if (split[1].equalsIgnoreCase("originalval")) {
					// Example: an originalval change adds the seven dependent amounts that
					// updateCardHandler recalculates.
					ret.add("networth");
					ret.add("netamount");
					ret.add("decval");
					ret.add("accumdepre");
					ret.add("monthdepre");
					ret.add("monthorigvalchg");
					ret.add("yearorigvalchg");
				}

			}
		}
		return ret.toArray(new String[0]);
	}

	/**
	 * 审核时更新单据上所有真实卡片的业务状态
	 */
	@Override
	protected void auditUpdateRealBizStatus() {
		// Moves the business status of every real card on the bill from the before value of the
		// pair to the after value.
		FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "realentry", "realcard", getBizStatusEnumCombo().getBefore(), getBizStatusEnumCombo().getAfter());
	}

	/**
	 * 反审核时恢复单据上所有真实卡片的业务状态
	 */
	@Override
	protected void unAuditUpdateRealBizStatus() {
		// Moves the status back from the after value to the before value.
		FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "realentry", "realcard", getBizStatusEnumCombo().getAfter(), getBizStatusEnumCombo().getBefore());
	}

}
