/*
 * Records a nested, localized trace of one depreciation run and renders it as JSON for analysis.
 * Callers open and close sections with begin and end, which push and pop child lists on a stack.
 * The bottom list of that stack is the root that getResult and toJson return. Each entry is a
 * (label, value) tuple appended to the list on top. Named events arrive through log, which finds a
 * private handler of the same name by reflection and invokes it. The handlers read figures from
 * the passed card, segment or arguments and log them as labelled values or formula strings;
 * compute200 and compute300 recompute period amounts with the book's period count and precision
 * for display only.
 */
package kd.fi.fa.business.depreciation;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * Each instance holds one tree, and nothing here clears it, so entries keep accumulating until the
 * instance is dropped.
 */
public class DepreLogger4Analyze extends DepreLogger {
    /**
     * Supplies the year's period count and calcPrecision that compute200 and compute300 use when
     * they rebuild period amounts for the log.
     */
    private final DepreBook book;
    /**
     * Maps section keys passed to begin to localized titles; a key missing from the map is shown
     * as given.
     */
    private final Map<String, String> beginMsg = new HashMap<>();
    /**
     * Holds the open sections, innermost on top; element 0 is the root list returned by getResult
     * and toJson, so begin and end must stay balanced and never pop it.
     */
    private final Stack<List<Tuple<String, Object>>> stack;

    public DepreLogger4Analyze(DepreBook book) {
        //倒算逻辑
        beginMsg.put("reverseFutureBiz", ResManager.loadKDString("倒算未来发生的业务", "DepreLogger4Analyze_0", "fi-fa-business", new Object[0]));
        beginMsg.put("reverseAdjustBiz", ResManager.loadKDString("倒算在调整期间制单的业务", "DepreLogger4Analyze_1", "fi-fa-business", new Object[0]));
        beginMsg.put("reverseCurDepre", ResManager.loadKDString("倒算本期已经提的折旧", "DepreLogger4Analyze_2", "fi-fa-business", new Object[0]));
        beginMsg.put("reverseBakDepre", ResManager.loadKDString("倒算备份卡片已经提的折旧", "DepreLogger4Analyze_3", "fi-fa-business", new Object[0]));

        beginMsg.put("allClearNoReverse", ResManager.loadKDString("完全清理，无需倒算", "DepreLogger4Analyze_4", "fi-fa-business", new Object[0]));
        beginMsg.put("traceAdjust", ResManager.loadKDString("追溯调整", "DepreLogger4Analyze_5", "fi-fa-business", new Object[0]));
        beginMsg.put("beginDepreSegs", ResManager.loadKDString("分段计算", "DepreLogger4Analyze_6", "fi-fa-business", new Object[0]));
        beginMsg.put("updateBiz",ResManager.loadKDString("更新业务","DepreLogger4Analyze_7",
                "fi-fa-business",new Object[0]));
        //清理
        beginMsg.put("addPartClear",ResManager.loadKDString("清理计提，补加部分清理价值","DepreLogger4Analyze_8",
                "fi-fa-business",new Object[0]));
        beginMsg.put("deductPartClear",ResManager.loadKDString("清理计提,计算完毕后，重新减去部分清理价值","DepreLogger4Analyze_9",
                "fi-fa-business",new Object[0]));

        // The root list is seeded here so that _log calls made before any begin still have a list
        // to append to.
        this.stack = new Stack<>();
        this.stack.push(new LinkedList<>());
        this.book = book;
    }


    /**
     * Adds a (title, child list) tuple to the current section, then makes that child current, so
     * later entries nest under it until end; a null title is stored as the text NULL.
     */
    private void _begin(String msg) {
        if (msg == null) {
            msg = "NULL";
        }
        List<Tuple<String, Object>> subLst = new LinkedList<>();
        stack.peek().add(new Tuple<>(msg, subLst));
        stack.push(subLst);
    }

    /**
     * Appends a leaf to the innermost open section; the value is stored as given, and its runtime
     * type later decides how _toJson renders it.
     */
    private void _log(String msg, Object value) {
        if (msg == null) {
            msg = "NULL";
        }
        stack.peek().add(new Tuple<>(msg, value));
    }

    /**
     * Formats the text first, e.g. fmt "%s/%s" with 10 and 2 stores "10/2" as the value.
     */
    private void _log(String msg, String fmt, Object... value) {
        _log(msg, String.format(fmt, value));
    }

    @Override
    public void begin(String msg) {
        // Translates a known key such as traceAdjust into its title; an unknown key is used
        // verbatim, and a null key ends up as NULL in _begin.
        String msg2 = beginMsg.get(msg);
        if (msg2 == null) {
            msg2 = msg;
        }
        _begin(msg2);
    }

    @Override
    public void end() {
        // Closes the innermost section; each end must pair with an earlier begin, since an extra
        // one pops the root and later peek or get(0) calls throw on the empty stack.
        stack.pop();
    }

    @Override
    public List<Tuple<String, Object>> getResult() {
        // Returns the root list itself, not a copy, so entries logged afterwards also appear in
        // the returned list.
        return stack.get(0);
    }

    @Override
    public String toJson() {
        return _toJson(stack.get(0));
    }

    /**
     * Renders recursively: a tuple becomes a "key":value pair and a list becomes an object of its
     * rendered entries, so each begin section is a nested object keyed by its title. Entries that
     * share a title within one section produce repeated keys in that object.
     */
    public String _toJson(Object obj) {
        if (obj instanceof Tuple) {
            @SuppressWarnings("unchecked")
            Tuple<String, Object> tuple = (Tuple<String, Object>) obj;
            String msg = escapeJson(tuple.item1);
            Object value = tuple.item2;
            // Child sections, and the card result lists logged by assetNumber, become unquoted
            // nested objects.
            if (value instanceof List) {
                return String.format("\"%s\":%s", msg, _toJson(value));
            } else if (value instanceof String || value instanceof Boolean) {
                // Booleans are quoted as well, so true renders as "true" rather than as a JSON
                // boolean.
                return String.format("\"%s\": \"%s\"", msg, escapeJson(String.valueOf(value)));
            } else if (value instanceof Date) {
                return String.format("\"%s\": \"%s\"", msg, escapeJson(Fa.getTF().format((Date) value)));
            } else {
                // Numbers are quoted too, e.g. a BigDecimal 12.50 renders as "12.50"; a null value
                // reaches this branch and throws NullPointerException.
                return String.format("\"%s\": \"%s\"", msg, escapeJson(value.toString()));
            }
        }

        // Anything that is not a Tuple is treated as a list of entries; any other type fails here
        // with ClassCastException.
        @SuppressWarnings("unchecked")
        List<Object> lst = (List<Object>) obj;
        StringBuilder buf = new StringBuilder("{");
        for (Object value : lst) {
            buf.append(_toJson(value)).append(",");
        }
        String str;
        // Drops the trailing comma when at least one entry was written; an empty section renders
        // as {}.
        if (buf.length() > 1) {
            str = buf.substring(0, buf.length() - 1) + "}";
        } else {
            str = buf.append("}").toString();
        }
        return str;
    }

    private static String escapeJson(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A call with a single non-array argument binds to this overload and reaches a one-parameter
     * handler such as depreTime, queryBakCard or stopDepre.
     */
    @Override
    public void log(String method, Object value) {
        try {
            // getDeclaredMethod needs the exact runtime class of value, so a handler's parameter
            // must be declared with that class (Integer rather than int for stopDepre). A null
            // value, a missing handler or an exception thrown inside the handler is rethrown
            // wrapped in RuntimeException.
            Method m = getClass().getDeclaredMethod(method, value.getClass());
            m.invoke(this, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void log(String method, Object... value) {
        try {
            // The varargs array's class is Object[], so only handlers declared with Object...
            // match; wrapping it in a new Object[] makes invoke pass the whole array as that
            // single parameter instead of spreading it.
            Method m = getClass().getDeclaredMethod(method, value.getClass());
            m.invoke(this, new Object[]{value});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 计提时点
     */
    private void depreTime(DepreTimeEnum depreTimeEnum) {
        // Stores the enum's name text rather than the enum itself, so the JSON shows a readable
        // label.
        _log(ResManager.loadKDString("计提时点", "DepreLogger4Analyze_10",
                "fi-fa-business", new Object[0]), depreTimeEnum.getName());
    }

    private void assetNumber(DepreCard depreCard) {
        // Keys the entry by the localized asset-number label plus the card's number and stores the
        // card logger's result list as the value, so _toJson renders that card's own trace as a
        // nested object.
        _log(String.format(ResManager.loadKDString("资产编码: %s", "DepreLogger4Analyze_11",
                "fi-fa-business", new Object[0]), depreCard.getFinCard().getString("number")),
                depreCard.getLogger().getResult());
    }

    /**
     * Mirrors assetNumber for DayDepreCard; a separate handler exists because the reflective
     * lookup matches only the exact parameter class.
     */
    private void assetNumber4Day(DayDepreCard depreCard) {
        _log(String.format(ResManager.loadKDString("资产编码: %s", "DepreLogger4Analyze_11",
                "fi-fa-business", new Object[0]), depreCard.getFinCard().getString("number")),
                depreCard.getLogger().getResult());
    }


    /**
     * Identifies the backup-card period by its number field.
     */
    private void queryBakCard(DynamicObject periodOfBak) {
        _log(ResManager.loadKDString("查询此期间的备份卡片", "DepreLogger4Analyze_12",
                "fi-fa-business", new Object[0]), periodOfBak.getString("number"));
    }

    /**
     * Expects five BigDecimals in this order: opening accumulated depreciation, clear rate, period
     * amount for the cleared part, cleared accumulated depreciation and cleared depreciated life;
     * fewer arguments throw ArrayIndexOutOfBoundsException.
     */
    private void preDepre4Clean(Object... args) {
        int i = 0;
        BigDecimal initAccumDepre = (BigDecimal) args[i++];
        BigDecimal clearRate = (BigDecimal) args[i++];
        BigDecimal monthDepre = (BigDecimal) args[i++];
        BigDecimal clrAccumDepre = (BigDecimal) args[i++];
        BigDecimal clrDepredAmount=(BigDecimal) args[i++];
        _log(ResManager.loadKDString("期初累计折旧", "DepreLogger4Analyze_13",
                "fi-fa-business", new Object[0]), initAccumDepre);
        _log(ResManager.loadKDString("清理比率", "DepreLogger4Analyze_14",
                "fi-fa-business", new Object[0]), clearRate);
        _log(ResManager.loadKDString("清理部分价值计提额度", "DepreLogger4Analyze_15",
                "fi-fa-business", new Object[0]), monthDepre);
        _log(ResManager.loadKDString("清理累计折旧", "DepreLogger4Analyze_16",
                "fi-fa-business", new Object[0]), clrAccumDepre);
        _log(ResManager.loadKDString("清理已折旧寿命","DepreLogger4Analyze_17", "fi-fa-business", new Object[0]), clrDepredAmount);
    }

    /**
     * Args are the business record and a direction flag: true logs the new value, false logs the
     * old value the field returns to. Fields marked as real-card fields get the realcard. prefix
     * in the message.
     */
    private void updateCard(Object... args) {
        int i = 0;
        FaBizInfo biz = (FaBizInfo) args[i++];
        boolean forward = (boolean) args[i++];
        if (biz.isRealCardField()) {
            _log(ResManager.loadKDString("值更新", "DepreLogger4Analyze_18",
                    "fi-fa-business", new Object[0]),
                    String.format(ResManager.loadKDString("字段 realcard.%1$s 更新为 %2$s", "DepreLogger4Analyze_19",
                            "fi-fa-business", new Object[0]), biz.getField(), forward ? biz.getNewValue() : biz.getOldValue()));
        } else {
            _log(ResManager.loadKDString("值更新", "DepreLogger4Analyze_18",
                    "fi-fa-business", new Object[0]),
                    String.format(ResManager.loadKDString("字段 %1$s 更新为 %2$s", "DepreLogger4Analyze_20",
                            "fi-fa-business", new Object[0]), biz.getField(), forward ? biz.getNewValue() : biz.getOldValue()));
        }

    }

    /**
     * Args are the field name and the amount added to it, combined into one message.
     */
    private void addValue(Object... args) {
        int i = 0;
        String field = (String) args[i++];
        BigDecimal diffValue = (BigDecimal) args[i++];
        _log(ResManager.loadKDString("加法更新", "DepreLogger4Analyze_21",
                "fi-fa-business", new Object[0]),
                String.format(ResManager.loadKDString("字段 %1$s 增加 %2$s", "DepreLogger4Analyze_22",
                        "fi-fa-business", new Object[0]), field, diffValue));
    }


    /**
     * Args in order: the card after calculation, accumulated depreciation before this run, the
     * restart supplement and a restart amount; every other figure is read from the card's fin
     * card.
     */
    private void depreResult(Object... args) {
        int i = 0;
        DepreAlgoInter depreCard = (DepreAlgoInter) args[i++];
        BigDecimal accumDepreBeforeDepre = (BigDecimal) args[i++];
        BigDecimal accumDepre = depreCard.getFinCard().getBigDecimal("accumdepre");
        BigDecimal monthDepre = depreCard.getFinCard().getBigDecimal("monthdepre");

        BigDecimal restartaddeddepre = (BigDecimal) args[i++];
        BigDecimal restartdepreamount = (BigDecimal) args[i++];

        _log(ResManager.loadKDString("累计折旧", "DepreLogger4Analyze_23",
                "fi-fa-business", new Object[0]), accumDepre);
        _log(ResManager.loadKDString("已折旧寿命", "DepreLogger4Analyze_24",
                "fi-fa-business", new Object[0]), depreCard.getFinCard().getBigDecimal("depredamount"));
        _log(ResManager.loadKDString("本年累计折旧", "DepreLogger4Analyze_25",
                "fi-fa-business", new Object[0]), depreCard.getFinCard().getBigDecimal("addupyeardepre"));

        _log(ResManager.loadKDString("重启补提折旧额", "DepreLogger4Analyze_68",
                "fi-fa-business", new Object[0]), restartaddeddepre);
        // The right-hand side is the card's stored monthdepre, not computed here; e.g. 1500, 1400
        // and 20 print 1500-1400+20= followed by the stored value, which shows whether the two
        // agree.
        _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26",
                        "fi-fa-business", new Object[0]),
                String.format(ResManager.loadKDString("累计折旧-计提前的累计折旧+重启补提折旧额=%1$s-%2$s+%3$s=%4$s", "DepreLogger4Analyze_27",
                        "fi-fa-business", new Object[0]), accumDepre, accumDepreBeforeDepre,restartaddeddepre, monthDepre));
        _log(ResManager.loadKDString("期折旧率", "DepreLogger4Analyze_28",
                "fi-fa-business", new Object[0]), depreCard.getFinCard().getBigDecimal("monthdeprerate"));
        _log(ResManager.loadKDString("本期折旧寿命", "DepreLogger4Analyze_31",
                "fi-fa-business", new Object[0]), depreCard.getFinCard().getBigDecimal("addidepreamount"));
        _log(ResManager.loadKDString("净值", "DepreLogger4Analyze_32",
                "fi-fa-business", new Object[0]), depreCard.getFinCard().getBigDecimal("networth"));
        _log(ResManager.loadKDString("净额", "DepreLogger4Analyze_33",
                "fi-fa-business", new Object[0]), depreCard.getFinCard().getBigDecimal("netamount"));

        // Adds a marker entry only when the card reports that no depreciation is needed.
        if (!depreCard.isNeedDepre()) {
            _log(ResManager.loadKDString("计算后的期折旧额和已折旧寿命都和计算前一样，判定为无需折旧",
                    "DepreLogger4Analyze_34",
                    "fi-fa-business", new Object[0]), ResManager.loadKDString("略", "DepreLogger4Analyze_35",
                    "fi-fa-business", new Object[0]));
        }
    }

    /**
     * Uses the same text as the allClearNoReverse section title, but as a leaf with a placeholder
     * value.
     */
    private void allClearNoReverse() {
        _log(ResManager.loadKDString("完全清理，无需倒算", "DepreLogger4Analyze_4",
                        "fi-fa-business", new Object[0]), ResManager.loadKDString("略", "DepreLogger4Analyze_35",
                "fi-fa-business", new Object[0]));
    }

    /**
     * 计提前的折旧信息
     *
     * @param args 计提前累计折旧、计提前本年累计折旧、计提前已折旧寿命
     */
    private void depreInfoBeforeRunDepre(Object... args) {
        int i = 0;
        BigDecimal accumDepreBeforeDepre = (BigDecimal) args[i++];
        BigDecimal addupYearDepre = (BigDecimal) args[i++];
        BigDecimal curPeriodBeginDepredAmount = (BigDecimal) args[i++];


        _log(ResManager.loadKDString("计提前累计折旧", "DepreLogger4Analyze_36",
                "fi-fa-business", new Object[0]), accumDepreBeforeDepre);
        _log(ResManager.loadKDString("计提前本年累计折旧", "DepreLogger4Analyze_37",
                "fi-fa-business", new Object[0]), addupYearDepre);
        _log(ResManager.loadKDString("计提前已折旧寿命", "DepreLogger4Analyze_38",
                "fi-fa-business", new Object[0]), curPeriodBeginDepredAmount);
    }

    /**
     * Reads the starting values straight from the fin card, under the property names accumDepre
     * and depredAmount.
     */
    private void beginDepreSegs(DynamicObject finCard) {
        _log(ResManager.loadKDString("开始累计折旧", "DepreLogger4Analyze_39",
                "fi-fa-business", new Object[0]), finCard.getBigDecimal("accumDepre"));
        _log(ResManager.loadKDString("开始已折旧寿命", "DepreLogger4Analyze_40",
                "fi-fa-business", new Object[0]), finCard.getBigDecimal("depredAmount"));
    }

    /**
     * Args are the dynamic flag, the fin card and the computed result. The dynamic form divides
     * the amount left to depreciate by the remaining life; the static form divides original value
     * less residual by the full expected life.
     */
    private void compute100(Object... args) {
        int i = 0;
        boolean dynamic = (boolean) args[i++];
        DynamicObject finCard = (DynamicObject) args[i++];
        BigDecimal result = (BigDecimal) args[i++];

        String expr;
        if (dynamic) {
            expr = "(originalVal-accumDepre-decVal-preResidualVal)/(preUsingAmount-depredAmount)";
        } else {
            expr = "(originalVal-preResidualVal)/preUsingAmount";
        }

        _log(ResManager.loadKDString("计算过程", "DepreLogger4Analyze_41",
                "fi-fa-business", new Object[0]), convertExpress(expr, finCard, result));
    }


    /**
     * Logs compute100's line from the first three args, then a day-based line from the last three,
     * e.g. with six args the daily amount, day count and result sit at indexes 3, 4 and 5, and
     * 3.20 over 31 days prints 3.20*31 = 99.20.
     */
    private void compute500(Object... args) {
        compute100(args);
        int i = args.length;
        BigDecimal dayDepreAmt = (BigDecimal)args[i-3];
        BigDecimal dayCount = (BigDecimal)args[i-2];
        BigDecimal result =(BigDecimal)args[i-1];
        _log(ResManager.loadKDString("计算过程", "DepreLogger4Analyze_41",
                "fi-fa-business", new Object[0]),
                String.format(ResManager.loadKDString("折旧额 = 每日折旧额*天数 = %1$s*%2$s = %3$s", "DepreLogger4Analyze_69",
                        "fi-fa-business", new Object[0]), dayDepreAmt,dayCount, result));
    }

    /**
     * Builds two copies of the expression, one using each property's localized display name and
     * one using its current value, joined with the result. E.g.
     * (originalVal-preResidualVal)/preUsingAmount with values 1200, 0 and 120 and result 10
     * becomes the names form = (1200-0)/120 = 10.
     */
    private String convertExpress(String expr, DynamicObject finCard, BigDecimal result, Object... args) {
        DynamicObjectType type = finCard.getDynamicObjectType();

        // Matches identifiers and $n placeholders against the unmodified expr, so text inserted by
        // earlier replacements is never re-matched; placeholders are skipped and stay literal in
        // both copies.
        String regex = "(\\w+|\\$\\d+)";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(expr);

        String aliasExpr = expr;
        String valueExpr = expr;
        int i = 0;
        while (matcher.find()) {
            String propName = matcher.group();
            if (propName.startsWith("$")) {
                continue;
            }

            // String.replace swaps every occurrence of the name at once; the card must hold a
            // non-null value for each name, since toString is called on it.
            aliasExpr = aliasExpr.replace(propName, type.getProperty(propName).getDisplayName().getLocaleValue());
            valueExpr = valueExpr.replace(propName, finCard.get(propName).toString());
        }

        return aliasExpr + " = " + valueExpr + " = " + result;
    }

    /**
     * Codes 1 to 5 select the reason: no remaining life, no remaining amount, zero segment rate, a
     * usage status without depreciation, or a policy without depreciation. Any other code logs
     * nothing, and a null code throws while unboxing.
     */
    private void stopDepre(Integer type) {
        String msg = ResManager.loadKDString("停止计提", "DepreLogger4Analyze_42",
                "fi-fa-business", new Object[0]);
        if (type == 1) {
            _log(msg, ResManager.loadKDString("没有剩余可提寿命", "DepreLogger4Analyze_43",
                    "fi-fa-business", new Object[0]));
        } else if (type == 2) {
            _log(msg, ResManager.loadKDString("没有剩余可提金额", "DepreLogger4Analyze_44",
                    "fi-fa-business", new Object[0]));
        } else if (type == 3) {
            _log(msg, ResManager.loadKDString("分段比率为0", "DepreLogger4Analyze_45",
                    "fi-fa-business", new Object[0]));
        } else if (type == 4) {
            _log(msg, ResManager.loadKDString("使用状态为不提折旧", "DepreLogger4Analyze_46",
                    "fi-fa-business", new Object[0]));
        } else if (type == 5) {
            _log(msg, ResManager.loadKDString("资产政策设置为不提折旧", "DepreLogger4Analyze_47",
                    "fi-fa-business", new Object[0]));
        }
    }

    /**
     * Records the remaining value when all of it is taken in one period.
     */
    private void extractAllLeftValue(BigDecimal leftValueToDepre) {
        _log(ResManager.loadKDString("全部提取剩余价值", "DepreLogger4Analyze_48",
                "fi-fa-business", new Object[0]), leftValueToDepre);
    }


    /**
     * Rebuilds the double-declining-balance calculation for the log from the card and book, with
     * the same HALF_UP rounding at calcPrecision that the printed amounts show; args are the card
     * and the current segment.
     */
    private void compute200(Object... args) {
        int i = 0;
        DepreAlgoInter depreCard = (DepreAlgoInter) args[i++];
        DepreSegment seg = (DepreSegment) args[i++];

        BigDecimal preUseYear = depreCard.getPreUseYear();
        BigDecimal usedYear = depreCard.getUsedYear();
        DynamicObject finCard = depreCard.getFinCard();

        BigDecimal leftYear = preUseYear.subtract(usedYear);
        // Last two years means under two years remain, or exactly two with remaining periods plus
        // elapsed periods this year within two years of periods. E.g. with 12 periods, leftPeriod
        // 20 and period 5 give 20+4=24 <= 24, so true; leftPeriod 21 gives 25, so false.
        boolean lastTwoYear = (leftYear.compareTo(Fa.TWO) < 0)
                || ((leftYear.compareTo(Fa.TWO) == 0) && FinCardUtil.getLeftPeriod(finCard).add(
                        depreCard.getPeriodNumber().subtract(BigDecimal.ONE)).compareTo(this.book.getYearPeriodCount()
                        .multiply(Fa.TWO)) <= 0);

        _log(ResManager.loadKDString("双倍余额动态算法", "DepreLogger4Analyze_49", "fi-fa-business", new Object[0]), seg.isDynamic());
        // The dynamic form works on remaining life and the remaining amount; the static form works
        // on full expected life.
        if (seg.isDynamic()) {
            if (lastTwoYear) {
                BigDecimal leftAmount = FinCardUtil.getLeftAmount(finCard);
                // Spreads the remaining amount evenly over the last two years' periods, e.g. 2400
                // over 2*12 gives 100.
                BigDecimal monthDepre = leftAmount.divide(Fa.TWO.multiply(this.book.getYearPeriodCount()), this.book.calcPrecision, RoundingMode.HALF_UP);
                _log(ResManager.loadKDString("期折旧额（最后两年）",
                                "DepreLogger4Analyze_50", "fi-fa-business", new Object[0]),
                        String.format(ResManager.loadKDString("(资产原值-累计折旧-减值-预计净残值)/(2*年度会计期间数) = (%1$s-%2$s-%3$s-%4$s)/(2*%5$s) = %6$s",
                                "DepreLogger4Analyze_51", "fi-fa-business", new Object[0]),
                                finCard.getBigDecimal("originalval"), finCard.getBigDecimal("accumdepre"),
                                finCard.getBigDecimal("decval"), finCard.getBigDecimal("preresidualval"),
                                this.book.getYearPeriodCount(), monthDepre));
            } else {
                // This branch runs only when at least two years remain, so the divisor is never
                // zero; e.g. 4 years remaining gives 2/4.
                Fraction yearDepreRate = new Fraction(Fa.TWO).divide(leftYear);
                _log(ResManager.loadKDString("年折旧率", "DepreLogger4Analyze_52", "fi-fa-business", new Object[0]),
                        String.format(ResManager.loadKDString("2/剩余使用年限 = 2/%s",
                                "DepreLogger4Analyze_53", "fi-fa-business", new Object[0]), leftYear));
                BigDecimal leftAmount = FinCardUtil.getLeftAmount3(finCard);
                Fraction yearDepre = yearDepreRate.multiply(leftAmount);
                _log(ResManager.loadKDString("年折旧额", "DepreLogger4Analyze_54", "fi-fa-business", new Object[0]),
                        String.format(ResManager.loadKDString("年折旧率×(资产原值-累计折旧-减值准备) = %1$s*(%2$s-%3$s-%4$s)", "DepreLogger4Analyze_55", "fi-fa-business", new Object[0]),
                                yearDepreRate, finCard.getBigDecimal("originalval"), finCard.getBigDecimal("accumdepre"),
                                finCard.getBigDecimal("decval")));
                // Rounding happens only when converting yearly over period count, e.g. a yearly
                // 1000 over 12 periods gives 83.33 at precision 2; the yearly figure in the
                // message is rounded separately, for display only.
                BigDecimal monthDepre = yearDepre.divide(this.book.getYearPeriodCount()).toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP);
                _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26", "fi-fa-business", new Object[0]),
                        String.format(ResManager.loadKDString("年折旧额/年度会计期间数 = %1$s/%2$s = %3$s",
                                "DepreLogger4Analyze_56", "fi-fa-business", new Object[0]),
                                yearDepre.toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP), this.book.getYearPeriodCount(), monthDepre));
            }
        } else {
            if (lastTwoYear) {
                BigDecimal leftPeriod = FinCardUtil.getLeftPeriod(finCard);
                // Straight spread over the remaining periods, e.g. (1000-400-0)/6 = 100; a
                // leftPeriod of zero makes divide throw ArithmeticException.
                BigDecimal monthDepre = finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre")).subtract(finCard
                        .getBigDecimal("preresidualval")).divide(leftPeriod, this.book.calcPrecision, RoundingMode.HALF_UP);
                _log(ResManager.loadKDString("期折旧额（最后两年）",
                                "DepreLogger4Analyze_50", "fi-fa-business", new Object[0]),
                        String.format(ResManager.loadKDString("(资产原值-累计折旧-预计净残值)/(剩余会计期间数) = (%1$s-%2$s-%3$s)/%4$s = %5$s",
                                "DepreLogger4Analyze_57", "fi-fa-business", new Object[0]), finCard
                                .getBigDecimal("originalval"), finCard.getBigDecimal("accumdepre"), finCard
                                .getBigDecimal("preresidualval"), leftPeriod, monthDepre));
            } else {
                // Static rate on the full expected life, e.g. 5 years gives 2/5.
                Fraction yearDepreRate = new Fraction(Fa.TWO).divide(preUseYear);
                _log(ResManager.loadKDString("年折旧率",
                                "DepreLogger4Analyze_52", "fi-fa-business", new Object[0]),
                        String.format(ResManager.loadKDString("2/预计使用年限 = 2/%s",
                                "DepreLogger4Analyze_58", "fi-fa-business", new Object[0]), preUseYear));
                BigDecimal leftAmount = FinCardUtil.getLeftAmount4(finCard);
                // The printed operands are originalval, accumdepre and addupyeardepre, while the
                // amount actually multiplied is the value FinCardUtil.getLeftAmount4 returns.
                Fraction yearDepre = new Fraction(leftAmount).multiply(yearDepreRate);
                _log(ResManager.loadKDString("年折旧额", "DepreLogger4Analyze_54", "fi-fa-business", new Object[0]),
                        String.format(ResManager.loadKDString("(资产原值-当年年初累计折旧)×年折旧率 = (%1$s-%2$s+%3$s)*%4$s", "DepreLogger4Analyze_59", "fi-fa-business", new Object[0])
                                , finCard.getBigDecimal("originalval"), finCard.getBigDecimal("accumdepre"),
                                finCard.getBigDecimal("addupyeardepre"), yearDepreRate));
                BigDecimal monthDepre = yearDepre.divide(this.book.getYearPeriodCount()).toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP);
                _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26", "fi-fa-business", new Object[0]),
                        String.format(ResManager.loadKDString("年折旧额/年度会计期间数 = %1$s/%2$s = %3$s",
                                "DepreLogger4Analyze_56", "fi-fa-business", new Object[0]), yearDepre.toBigDecimal(this.book
                                .calcPrecision, RoundingMode.HALF_UP), this.book.getYearPeriodCount(), monthDepre));
            }
        }
    }

    /**
     * Rebuilds the sum-of-years-digits calculation for the log, recomputing the period amount with
     * the book's period count and precision; args are the card and the current segment.
     */
    private void compute300(Object... args) {
        int i = 0;
        DepreAlgoInter depreCard = (DepreAlgoInter) args[i++];
        DepreSegment seg = (DepreSegment) args[i++];

        BigDecimal preUseYear = depreCard.getPreUseYear();
        BigDecimal usedYear = depreCard.getUsedYear();
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal yearPeriodCount = this.book.getYearPeriodCount();


        _log(ResManager.loadKDString("年数总和动态算法", "DepreLogger4Analyze_60", "fi-fa-business", new Object[0]), seg.isDynamic());
        if (seg.isDynamic()) {
            BigDecimal leftYear = preUseYear.subtract(usedYear);
            // Per the printed formula, the dynamic rate is leftYear over leftYear*(leftYear+1)/2,
            // e.g. 4 remaining years give 4/(4*5/2) = 4/10.
            Fraction yearDepreRate = new Fraction(leftYear, new Fraction(leftYear.multiply(leftYear.add(BigDecimal.ONE)), Fa.TWO));
            _log(ResManager.loadKDString("年折旧率", "DepreLogger4Analyze_52", "fi-fa-business", new Object[0]),
                    String.format(ResManager.loadKDString("(预计使用年限-已使用年限（当年年初）)/{剩余使用年限*[剩余使用年限+1]/2} = (%1$s-%2$s)/{%3$s*[%4$s+1]/2}",
                            "DepreLogger4Analyze_61", "fi-fa-business", new Object[0]), preUseYear, usedYear, leftYear, leftYear));
            BigDecimal leftAmount = FinCardUtil.getLeftAmount(finCard);
            Fraction yearDepre = yearDepreRate.multiply(leftAmount);
            _log(ResManager.loadKDString("年折旧额", "DepreLogger4Analyze_54", "fi-fa-business", new Object[0]),
                    String.format(ResManager.loadKDString("年折旧率*(资产原值-累计折旧-减值准备-预计净残值)   = %1$s*(%2$s-%3$s-%4$s-%5$s)",
                            "DepreLogger4Analyze_62", "fi-fa-business", new Object[0]), yearDepreRate, finCard
                            .getBigDecimal("originalval"), finCard.getBigDecimal("accumdepre"), finCard
                            .getBigDecimal("decval"), finCard.getBigDecimal("preresidualval")));
            // Rounded once at calcPrecision, e.g. a yearly 1200 over 12 periods gives 100.
            BigDecimal monthDepre = yearDepre.divide(yearPeriodCount).toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP);
            _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26", "fi-fa-business", new Object[0]),
                    String.format(ResManager.loadKDString("年折旧额/年度会计期间数 = %1$s/%2$s = %3$s",
                            "DepreLogger4Analyze_56", "fi-fa-business", new Object[0]), yearDepre.toBigDecimal(this.book
                            .calcPrecision, RoundingMode.HALF_UP), this.book.getYearPeriodCount(), monthDepre));
        } else {
            // The static rate keeps full life in the denominator, e.g. 5 years with 1 used gives
            // 4/15, applied to the amount from getLeftAmount2, which the message prints as
            // original value less residual.
            BigDecimal leftAmount = FinCardUtil.getLeftAmount2(finCard);
            Fraction yearDepreRate = new Fraction(preUseYear.subtract(usedYear), new Fraction(preUseYear
                    .multiply(preUseYear.add(BigDecimal.ONE)), new BigDecimal(2)));
            _log(ResManager.loadKDString("年折旧率",
                            "DepreLogger4Analyze_52", "fi-fa-business", new Object[0]),
                    String.format(ResManager.loadKDString("(预计使用年限-已使用年限)/{预计使用年限*[预计使用年限+1]/2} = (%1$s-%2$s)/{%3$s*[%4$s+1]/2}",
                            "DepreLogger4Analyze_63", "fi-fa-business", new Object[0]), preUseYear, usedYear, preUseYear, preUseYear));
            Fraction yearDepre = yearDepreRate.multiply(leftAmount);
            _log(ResManager.loadKDString("年折旧额",
                            "DepreLogger4Analyze_54", "fi-fa-business", new Object[0]),
                    String.format(ResManager.loadKDString("年折旧率*(资产原值-预计净残值) = %1$s*(%2$s-%3$s)",
                            "DepreLogger4Analyze_64", "fi-fa-business", new Object[0]), yearDepreRate,
                            finCard.getBigDecimal("originalval"), finCard.getBigDecimal("preresidualval")));
            BigDecimal monthDepre = yearDepre.divide(yearPeriodCount).toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP);
            _log(ResManager.loadKDString("期折旧额",
                            "DepreLogger4Analyze_26", "fi-fa-business", new Object[0]),
                    String.format(ResManager.loadKDString("年折旧额/年度会计期间数 = %1$s/%2$s = %3$s", "DepreLogger4Analyze_56", "fi-fa-business", new Object[0]), yearDepre
                            .toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP), this.book.getYearPeriodCount(), monthDepre));
        }
    }

    /**
     * Args are the rate table, the residual-deduction flag, the card and the period amount already
     * computed elsewhere, which is printed as the result rather than recomputed.
     */
    private void rateDepreMethod(Object... args) {
        int i = 0;
        List<BigDecimal> depreRateData = (List<BigDecimal>) args[i++];
        boolean deductresidualval = (boolean) args[i++];
        DepreAlgoInter depreCard = (DepreAlgoInter) args[i++];
        BigDecimal monthDepre=(BigDecimal) args[i++];
        String log_formula = "";
        String log_calculate = "";

        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal originalVal = finCard.getBigDecimal("originalval");
        BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
        Integer depredAmount = finCard.getBigDecimal("depredamount").intValue();
        // The table is indexed by depreciated life truncated to an int, e.g. depredamount 3 picks
        // the fourth rate; an index at or beyond the table size throws IndexOutOfBoundsException.
        BigDecimal depreRate = depreRateData.get(depredAmount);
        log_formula = ResManager.loadKDString("原值", "DepreLogger4Analyze_65",
                "fi-fa-business", new Object[0]);
        log_calculate = originalVal.toString();
        //是否扣除残值
        if (deductresidualval) {
            // When deducting, both the formula text and the calculation switch to the
            // original-less-residual form, e.g. (1000-50).
            originalVal = originalVal.subtract(preResidualVal);

            log_formula = ResManager.loadKDString("(原值-残值)", "DepreLogger4Analyze_66",
                    "fi-fa-business", new Object[0]);
            log_calculate = String.format("(%s-%s)", finCard.getBigDecimal("originalval"), preResidualVal);
        }

        log_formula = String.format(ResManager.loadKDString("%s*折旧率", "DepreLogger4Analyze_67",
                "fi-fa-business", new Object[0]), log_formula);
        // Completes the calculation text, e.g. original 1000 with rate 0.1 gives 1000*0.1.
        log_calculate = log_calculate + "*" + depreRate.toString();


        _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26",
                        "fi-fa-business", new Object[0]),
                String.format("%s = %s = %s", log_formula, log_calculate, monthDepre));

    }
}
