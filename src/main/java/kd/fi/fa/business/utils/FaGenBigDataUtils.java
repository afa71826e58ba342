/*
 * Clones one template physical asset card into a range of new cards, then submits and audits them
 * and the matching financial cards for each book, all in one new transaction. Each clone gets a
 * unique bill number, barcode, number and name, and its status is reset to A. The clones are
 * submitted and audited as fa_initcard_real. Then, for each book, the code loads the status-A
 * fa_initcard_fin cards that point at those physical cards and use that book's depreuse, sets
 * originalval, and submits and audits them. Any failed operation throws KDBizException built from
 * the operation's messages, and the whole transaction is rolled back.
 */
package kd.fi.fa.business.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 批量复制实物卡片并提交、审核，再提交、审核对应的财务卡片
 */
public class FaGenBigDataUtils {

	private static final Log logger = LogFactory.getLog(FaGenBigDataUtils.class);

	/**
	 * beginIndex is inclusive and endIndex exclusive, so 0 and 3 produce indices 0, 1 and 2.
	 * totalAmount is only written to the logs. If beginIndex is not below endIndex, an empty array
	 * is submitted.
	 */
	public static void genCards(DynamicObject card, DynamicObject cate, int beginIndex, int endIndex, int totalAmount,
			List<DynamicObject> books) {
		long startTime = System.currentTimeMillis();
		List<DynamicObject> cardlist = new ArrayList<DynamicObject>(100);

		// The suffix is only precise to the minute. Two calls in the same minute with the same
		// category and overlapping indices build identical suffixes.
		SimpleDateFormat formatMMddHHmm = new SimpleDateFormat("yyMMddHHmm");
		String timeStr = formatMMddHHmm.format(new Date());
		String number = card.getString("number");

		logger.info(String.format("------复制实物开始：%s,[%s,%s]一共 %s 张实物卡片,开始", number, beginIndex, endIndex, totalAmount));

		for (int i = beginIndex; i < endIndex; i++) {
			// 为了区分存入库的单据    单据编号+当前时间+卡片类别+索引
			String addStr = timeStr + (cate == null ? "" : cate.getString("number")) + i;
			// Each iteration clones the template again, so the copies are separate objects that
			// can each take their own field values.
			DynamicObject cloneCard = (DynamicObject) new CloneUtils(true, true).clone(card);

			// With billno B1, timestamp T, category number C01 and i = 5, this gives B1_TC015.
			// number, barcode and assetname follow the same pattern; without a category the
			// category part is empty.
			cloneCard.set("billno", card.get("billno") + "_" + addStr);
			cloneCard.set("barcode", card.get("barcode") + "_" + addStr);
			// Status A is the starting status that the submit below moves forward. The financial
			// cards are later looked up by this same status.
			cloneCard.set("billstatus", BillStatus.A.name());
			if (cate!= null) {
				cloneCard.set("assetcat", cate);
			}

			cloneCard.set("number", number + "_" + addStr);
			cloneCard.set("assetname", number + "_" + addStr);
			// Cleared so the copy does not carry the template's masterid.
			cloneCard.set("masterid", null);
			cardlist.add(cloneCard);
		}
		long usedTime = System.currentTimeMillis() - startTime;
		logger.info(String.format("------用时：---批量生成实物  %s,[%s,%s]一共 %s 张实物卡片，生成已审核的财务卡片，总耗时：%s  ms！", number, beginIndex, endIndex,
				totalAmount, usedTime));

		// requiresNew runs the whole batch in its own transaction, separate from the caller's. The
		// catch below marks it for rollback, so the physical and financial card changes are undone
		// together.
		try (TXHandle h1 = TX.requiresNew()) {
			try {
				OperationResult result = OperationServiceHelper.executeOperate("submit", "fa_initcard_real",
						cardlist.toArray(new DynamicObject[0]), OperateOption.create());
				if (!result.isSuccess()) {
					List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
					result.getAllErrorInfo();

					StringBuilder errorInfo = new StringBuilder();
					if (!CollectionUtils.isEmpty(allError)) {
						for (IOperateInfo in : allError) {
							errorInfo.append(in.getMessage());
						}
					}
					// The message joins the operation's own message and every validation message,
					// which are appended back to back with no separator.
					throw new KDBizException(new LocaleString(
							String.format(ResManager.loadKDString("保存实物卡片失败 %1$s-%2$s。", "FaGenBigDataUtils_0",
									"fi-fa-business"), result.getMessage(), errorInfo.toString())).toString());
				}

				usedTime = System.currentTimeMillis() - startTime;
				logger.info(String.format("------用时：---批量保存实物卡片  %s,[%s,%s]一共 %s 张实物卡片，生成已审核的财务卡片，总耗时：%s  ms！", number, beginIndex,
						endIndex, totalAmount, usedTime));

				card.getLong("org.id");
				if (result.isSuccess()) {
					// The ids that submit saved are used twice: to reload the records for the
					// audit, and as the realcard filter that finds the financial cards for each
					// book.
					Long[] toAuditDataIdArray = (Long[]) result.getSuccessPkIds().toArray(new Long[0]);
					MainEntityType realtype = EntityMetadataCache.getDataEntityType("fa_initcard_real");
					DynamicObject[] toAuditData = BusinessDataServiceHelper.load(toAuditDataIdArray, realtype);

					usedTime = System.currentTimeMillis() - startTime;
					logger.info(String.format("------用时：---获取待审批实物卡片  %s,[%s,%s]一共 %s 张实物卡片，生成已审核的财务卡片，总耗时：%s  ms！", number,
							beginIndex, endIndex, totalAmount, usedTime));

					OperationResult result2 = OperationServiceHelper.executeOperate("audit", "fa_initcard_real", toAuditData,
							OperateOption.create());

					if (!result2.isSuccess()) {
						List<IOperateInfo> allError = result2.getAllErrorOrValidateInfo();
						result2.getAllErrorInfo();

						StringBuilder errorInfo = new StringBuilder();
						if (!CollectionUtils.isEmpty(allError)) {
							for (IOperateInfo in : allError) {
								errorInfo.append(in.getMessage());
							}
						}
						throw new KDBizException(new LocaleString(
								String.format(ResManager.loadKDString("审核实物卡片失败 %1$s-%2$s。", "FaGenBigDataUtils_1", "fi-fa-business"),
										result2.getMessage(), errorInfo.toString())).toString());
					}

					usedTime = System.currentTimeMillis() - startTime;
					logger.info(String.format("------用时：---批量审批实物卡片  %s,[%s,%s]一共 %s 张实物卡片，生成已审核的财务卡片，总耗时：%s  ms！", number,
							beginIndex, endIndex, totalAmount, usedTime));

					// Financial cards are handled one book at a time, matched by the book's
					// depreuse. If books is empty, only the physical cards are submitted and
					// audited.
					for (DynamicObject book : books) {
						// 提交 财务 卡片

						QFilter[] carFinFilter = new QFilter[3];
						carFinFilter[0] = new QFilter("realcard", "in", toAuditDataIdArray);
						carFinFilter[1] = new QFilter("billstatus", "=", "A");
						carFinFilter[2] = new QFilter("depreuse", "=", book.get("depreuse"));
						DynamicObjectCollection FaInitFinCardIds = QueryServiceHelper.query("fa_initcard_fin", "id",
								carFinFilter);
						Long[] FaInitFinCardArray = new Long[FaInitFinCardIds.size()];
						for (int i = 0; i < FaInitFinCardIds.size(); i++) {
							FaInitFinCardArray[i] = ((DynamicObject) FaInitFinCardIds.get(i)).getLong("id");
						}
						MainEntityType finCardtype = EntityMetadataCache.getDataEntityType("fa_initcard_fin");
						DynamicObject[] toEditFinCardData = BusinessDataServiceHelper.load(FaInitFinCardArray, finCardtype);
						for (DynamicObject finCard : toEditFinCardData) {
							// Every loaded financial card gets the same fixed originalval before
							// it is submitted.
							finCard.set("originalval", 8000L);
						}

						usedTime = System.currentTimeMillis() - startTime;
						logger.info(String.format("------用时：---批量获取待提交财务卡片  %s,[%s,%s]一共 %s 张实物卡片，生成已审核的财务卡片，总耗时：%s  ms！", number,
								beginIndex, endIndex, totalAmount, usedTime));
						OperationResult result3 = OperationServiceHelper.executeOperate("submit", "fa_initcard_fin",
								toEditFinCardData, OperateOption.create());
						if (!result3.isSuccess()) {
							List<IOperateInfo> allError1 = result3.getAllErrorOrValidateInfo();
							result3.getAllErrorInfo();
							StringBuilder errorInfo1 = new StringBuilder();
							if (!CollectionUtils.isEmpty(allError1)) {
								for (IOperateInfo in : allError1) {
									errorInfo1.append(in.getMessage());
								}
							}

							throw new KDBizException(new LocaleString(
									String.format(ResManager.loadKDString("提交财务卡片失败 %1$s-%2$s。", "FaGenBigDataUtils_2",
											"fi-fa-business"), result3.getMessage(), errorInfo1.toString())).toString());
						}

						usedTime = System.currentTimeMillis() - startTime;
						logger.info(
								String.format("------用时：---批量提交财务卡片   %s,[%s,%s]一共 %s 张实物卡片，生成已审核的财务卡片，总耗时：%s  ms！",
										number, beginIndex, endIndex, totalAmount, usedTime));

						// The audit runs on the same in-memory array that was just submitted, so
						// no reload happens between submit and audit.
						OperationResult result4 = OperationServiceHelper.executeOperate("audit", "fa_initcard_fin",
								toEditFinCardData, OperateOption.create());
						if (!result4.isSuccess()) {
							List<IOperateInfo> allError2 = result4.getAllErrorOrValidateInfo();
							result4.getAllErrorInfo();
							StringBuilder errorInfo2 = new StringBuilder();
							if (!CollectionUtils.isEmpty(allError2)) {
								for (IOperateInfo in : allError2) {
									errorInfo2.append(in.getMessage());
								}
							}

							throw new KDBizException(new LocaleString(
									String.format(ResManager.loadKDString("审核财务卡片失败 %1$s-%2$s。", "FaGenBigDataUtils_3",
											"fi-fa-business"), result4.getMessage(), errorInfo2.toString())).toString());
						}

					}

				}
			} catch (Throwable e) {
				// Rollback is marked before rethrowing, so the caller still gets the original
				// exception while nothing from this batch is committed.
				h1.markRollback();
				throw e;
			}
		}

		usedTime = System.currentTimeMillis() - startTime;
		logger.info(String.format("------用时：---批量审核财务卡片   %s,[%s,%s]一共 %s 张实物卡片，生成已审核的财务卡片，总耗时：%s  ms！", number,
				beginIndex, endIndex, totalAmount, usedTime));

	}
}
