/*
 * Validates the expected-life and depreciated-period values entered on a financial asset card and
 * returns the problems as a set of localized messages, empty when nothing is wrong. The public
 * check picks its rules from the depreciation method's type. The workload branch demands a
 * workload unit when the parameter requires one, and limits each amount's decimal places to the
 * unit's precision. Any other method forbids a unit; both that case and a missing method send the
 * two amounts to the private whole-number check. Every message has two forms: one prefixed with
 * the card number when a number is given, and a plain one otherwise.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 检查财务卡片录入字段值是否符合
 * @Title: CheckFaFinCardDataUtil.java
 */
public class CheckFaFinCardDataUtil {

  /**
   * 检查预计寿命和已折旧期间是否符合录入规则
   *
   * @param depreMethod 折旧方法
   * @param workLoadUnit 工作量单位
   * @param preUsingAmount 预计寿命
   * @param depredAmount 已折旧期间数
   * @param number 卡片编码
   * @return 错误信息集合
   */
  public static Set<String> checkPreUsingAmountAndDepredAmount(Object depreMethod,
      Object workLoadUnit, Object preUsingAmount, Object depredAmount, Object number) {
    // Messages are collected in a set, so the same text raised twice appears once; the returned
    // set is never null.
    Set<String> errorMsgSet = new HashSet<>(16);
    if (Objects.nonNull(depreMethod)) {
      //折旧方法为工作量法
      if ("5".equals(((DynamicObject) depreMethod).getString("type"))) {
        // Stays 0 when no unit is given, so any fractional digit in either amount then fails the
        // precision checks below.
        int unitPrecision = 0;
        boolean mustInputWorkLoadUnit = FaFinCardUtil.isMustInputWorkLoadUnit();
        // A missing unit is reported only when FaFinCardUtil.isMustInputWorkLoadUnit() returns
        // true; checking continues either way, so every problem is returned together.
        if (Objects.isNull(workLoadUnit) && mustInputWorkLoadUnit) {
          if (Objects.nonNull(number)) {
            errorMsgSet.add(String.format(ResManager.loadKDString("%s 工作量法卡片需填写工作量单位。",
                "CheckFaFinCardDataUtil_0", "fi-fa-business", new Object[0]), number));
          } else {
            errorMsgSet.add(ResManager.loadKDString("工作量法卡片需填写工作量单位。",
                "CheckFaFinCardDataUtil_1", "fi-fa-business", new Object[0]));
          }
        }
        if (Objects.nonNull(workLoadUnit)) {
          unitPrecision = ((DynamicObject) workLoadUnit).getInt("precision");
        }
        // The amount is cast to BigDecimal without a type check; only values below zero trigger
        // the sign message, so zero passes.
        if (Objects.nonNull(preUsingAmount)) {
          BigDecimal preUsingAmountBigDecimal = (BigDecimal) preUsingAmount;
          if (preUsingAmountBigDecimal.compareTo(BigDecimal.ZERO) < 0) {
            if (Objects.nonNull(number)) {
              errorMsgSet.add(String.format(ResManager.loadKDString("%s 录入的预计寿命必须大于零。",
                  "CheckFaFinCardDataUtil_2", "fi-fa-business", new Object[0]), number));
            } else {
              errorMsgSet.add(ResManager.loadKDString("录入的预计寿命必须大于零。",
                  "CheckFaFinCardDataUtil_3", "fi-fa-business", new Object[0]));
            }
          }
          // 预计寿命
          String preUsingAmountStr = preUsingAmountBigDecimal.stripTrailingZeros().toPlainString();
          // Fractional digits are counted on the plain string after trailing zeros are stripped:
          // 12.500 becomes "12.5" and counts 1, while 100 prints as "100" with no point and counts
          // 0.
          int preUsingAmountPrecision = 0;
          if (preUsingAmountStr.split("\\.").length > 1) {
            preUsingAmountPrecision = preUsingAmountStr.split("\\.")[1].length();
          }
          // Example: an expected life of 12.5 (precision 1) against a unit of precision 0 yields
          // the precision message with 1 and 0 filled in.
          if (preUsingAmountPrecision > unitPrecision) {
            if (Objects.nonNull(number)) {
              errorMsgSet.add(String.format(ResManager
                  .loadKDString("%1$s 预计寿命精度%2$s 应小于等于单位精度%3$s。",
                      "CheckFaFinCardDataUtil_4", "fi-fa-business", new Object[0]),
                      number, preUsingAmountPrecision, unitPrecision));
            } else {
              errorMsgSet.add(String.format(ResManager
                  .loadKDString("预计寿命精度%1$s 应小于等于单位精度%2$s。",
                      "CheckFaFinCardDataUtil_5", "fi-fa-business", new Object[0]),
                  preUsingAmountPrecision, unitPrecision));
            }
          }
        }
        // Same sign and precision rules as the expected life, applied to the depreciated periods
        // with their own message keys.
        if (Objects.nonNull(depredAmount)) {
          BigDecimal depredAmountBigDecimal = (BigDecimal) depredAmount;
          if (depredAmountBigDecimal.compareTo(BigDecimal.ZERO) < 0) {
            if (Objects.nonNull(number)) {
              errorMsgSet.add(String.format(ResManager.loadKDString("%s 已折旧期间数必须大于零。",
                  "CheckFaFinCardDataUtil_6", "fi-fa-business", new Object[0]), number));
            } else {
              errorMsgSet.add(ResManager.loadKDString("已折旧期间数必须大于零。",
                  "CheckFaFinCardDataUtil_7", "fi-fa-business", new Object[0]));
            }
          }
          // 已折旧寿命
          String depredAmountStr = depredAmountBigDecimal.stripTrailingZeros().toPlainString();
          int depredAmountPrecision = 0;
          if (depredAmountStr.split("\\.").length > 1) {
            depredAmountPrecision = depredAmountStr.split("\\.")[1].length();
          }
          if (depredAmountPrecision > unitPrecision) {
            if (Objects.nonNull(number)) {
              errorMsgSet.add(String.format(ResManager
                  .loadKDString("%1$s 已折旧寿命精度%2$s大于工作量单位精度%3$s。",
                      "CheckFaFinCardDataUtil_8", "fi-fa-business", new Object[0]),
                      number, depredAmountPrecision, unitPrecision));
            } else {
              errorMsgSet.add(String.format(ResManager
                  .loadKDString("已折旧寿命精度%1$s大于工作量单位精度%2$s。",
                      "CheckFaFinCardDataUtil_9", "fi-fa-business", new Object[0]),
                  depredAmountPrecision, unitPrecision));
            }
          }
        }
      } else {
        // Outside the workload branch a unit is not allowed; the numbered message is worded
        // differently from the plain one.
        if (Objects.nonNull(workLoadUnit)) {
          if (Objects.nonNull(number)) {
            errorMsgSet.add(String.format(ResManager
                .loadKDString("资产编码为%s的卡片折旧方法为非工作量法，工作量单位应该为空，请检查。",
                    "CheckFaFinCardDataUtil_10", "fi-fa-business", new Object[0]), number));
          } else {
            errorMsgSet.add(ResManager.loadKDString("非工作量法卡片，不允许录入工作量单位。",
                "CheckFaFinCardDataUtil_11", "fi-fa-business", new Object[0]));
          }
        }
        // The whole-number check runs even after a unit error, so both kinds of message can come
        // back at once.
        errorMsgSet
            .addAll(checkPreUsingAmountAndDepredAmountPositiveInteger(preUsingAmount, depredAmount,
                number));
      }
    } else {
      // With no depreciation method the unit is not examined at all; only the whole-number rule
      // applies.
      errorMsgSet
          .addAll(checkPreUsingAmountAndDepredAmountPositiveInteger(preUsingAmount, depredAmount,
              number));
    }
    return errorMsgSet;
  }

  /**
   * 校验预计寿命和已折旧期间是否符合正整数校验
   *
   * @param preUsingAmount 预计寿命
   * @param depredAmountObj 已折旧期间数
   * @param number 卡片编码
   * @return 错误信息集合
   */
  private static Set<String> checkPreUsingAmountAndDepredAmountPositiveInteger(
      Object preUsingAmount, Object depredAmountObj, Object number) {
    // Each amount is checked on its own and skipped when null, so a card gets zero, one or two
    // messages here.
    Set<String> errorMsgSet = new HashSet<>(16);
    if (Objects.nonNull(preUsingAmount)) {
      if (isNotPositiveInteger((BigDecimal) preUsingAmount)) {
        if (Objects.nonNull(number)) {
          errorMsgSet.add(String
              .format(ResManager.loadKDString("%s：预计寿命应为正整数或0。",
                  "CheckFaFinCardDataUtil_12", "fi-fa-business", new Object[0]), number));
        } else {
          errorMsgSet.add(
              ResManager.loadKDString("预计寿命应为正整数或0。",
                  "CheckFaFinCardDataUtil_13", "fi-fa-business", new Object[0]));
        }
      }
    }
    if (Objects.nonNull(depredAmountObj)) {
      if (isNotPositiveInteger((BigDecimal) depredAmountObj)) {
        if (Objects.nonNull(number)) {
          errorMsgSet.add(String
              .format(ResManager.loadKDString("%s：已折旧需要录入正整数或0。",
                  "CheckFaFinCardDataUtil_14", "fi-fa-business", new Object[0]), number));
        } else {
          errorMsgSet.add(
              ResManager.loadKDString("已折旧需要录入正整数或0。",
                  "CheckFaFinCardDataUtil_15", "fi-fa-business", new Object[0]));
        }
      }
    }
    return errorMsgSet;
  }

  /**
   * True for a negative value or one with a nonzero fraction: 2.5 rounds up to 3, which differs,
   * so true; 3.00 rounds to 3 and compareTo ignores scale, so false; 0 gives false.
   */
  public static boolean isNotPositiveInteger(BigDecimal bigDecimal) {
    return BigDecimal.ZERO.compareTo(bigDecimal) > 0
        || bigDecimal.setScale(0, RoundingMode.UP).compareTo(bigDecimal) != 0;
  }


}
