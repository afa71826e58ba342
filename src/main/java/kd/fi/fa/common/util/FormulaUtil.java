/*
 * Evaluates an arithmetic formula text with a recursive-descent parser whose variables read
 * properties of one data object. executeFormula creates a Parser that walks the text once through
 * a shared position. expr handles + and -, term handles * and /, and factor handles signs,
 * parentheses, number literals and names. Each level calls the one below it, which gives * and /
 * precedence over + and - and groups operators of one level from left to right. Any non-space text
 * left after the top expression is reported as an error at that character.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 自定义公式计算：四则运算（+ - * /、括号、正负号）与数字，变量为数据对象的属性名
 * （可带"实体名."前缀，也可为引用属性路径 a.b），取该属性的值参与计算，空值按0计。
 */
public class FormulaUtil {

    /**
     * @param formula    公式，如 (originalval-accumdepre-preresidualval)/12
     * @param dataEntity 取值的数据对象
     * @param props      数据对象的属性，按属性名
     * @param extra      未使用（调用方传 null）
     * @return 计算结果 BigDecimal
     */
    public static Object executeFormula(String formula, DynamicObject dataEntity,
                                        Map<String, IDataEntityProperty> props, Object extra) {
        Parser parser = new Parser(formula, dataEntity, props);
        BigDecimal result = parser.expr();
        parser.skipSpaces();
        // Without this check, a trailing fragment such as the 3 in 1+2 3 would be silently
        // ignored, because expr stops at the first character it cannot use.
        if (parser.pos < formula.length()) {
            throw parser.error();
        }
        return result;
    }

    private static class Parser {
        private final String text;
        private final DynamicObject dataEntity;
        private final Map<String, IDataEntityProperty> props;
        /**
         * Index of the next unread character; every parsing method reads and advances this one
         * position.
         */
        private int pos;

        Parser(String text, DynamicObject dataEntity, Map<String, IDataEntityProperty> props) {
            this.text = text;
            this.dataEntity = dataEntity;
            this.props = props;
        }

        BigDecimal expr() {
            BigDecimal value = term();
            while (true) {
                if (eat('+')) {
                    // The loop groups left to right, so 10-2-3 is (10-2)-3 = 5.
                    value = value.add(term());
                } else if (eat('-')) {
                    value = value.subtract(term());
                } else {
                    return value;
                }
            }
        }

        private BigDecimal term() {
            BigDecimal value = factor();
            while (true) {
                if (eat('*')) {
                    value = value.multiply(factor());
                } else if (eat('/')) {
                    // DECIMAL128 keeps 34 significant digits, so 1/3 returns a rounded result
                    // instead of throwing for a non-terminating decimal. Dividing by zero still
                    // throws ArithmeticException.
                    value = value.divide(factor(), MathContext.DECIMAL128);
                } else {
                    return value;
                }
            }
        }

        private BigDecimal factor() {
            // Signs recurse, so --5 reads as 5 and -(2) as -2.
            if (eat('+')) {
                return factor();
            }
            if (eat('-')) {
                return factor().negate();
            }
            if (eat('(')) {
                BigDecimal value = expr();
                // An opening bracket without its closing one is reported at the position where )
                // was expected.
                if (!eat(')')) {
                    throw error();
                }
                return value;
            }
            int start = pos;
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                // Digits and dots are read as one literal, so 12.5 and .5 are both accepted.
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            if (pos < text.length() && Character.isJavaIdentifierStart(text.charAt(pos))) {
                // Dots are allowed after the first character, so a reference path such as
                // assetcat.number or an entity-prefixed name is read as a single variable.
                while (pos < text.length() && (Character.isJavaIdentifierPart(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return variable(text.substring(start, pos));
            }
            // Anything else, including the end of the text, is an error at the current character.
            throw error();
        }

        private BigDecimal variable(String name) {
            // On a fa_card_fin object, fa_card_fin.originalval becomes originalval before the
            // lookup.
            String prefix = dataEntity.getDataEntityType().getName() + ".";
            if (name.startsWith(prefix)) {
                name = name.substring(prefix.length());
            }
            IDataEntityProperty prop = props.get(name);
            // An unknown simple name is an error. A dotted name missing from props falls through
            // to a by-name get, which reads through the reference path.
            if (prop == null && name.indexOf('.') < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式“%1$s”中的字段“%2$s”不存在。",
                        "FormulaUtil_0", "fi-fa-common", new Object[0]), text, name));
            }
            Object value = prop != null ? dataEntity.get(prop) : dataEntity.get(name);
            // A null value counts as zero, so an empty field does not stop the calculation.
            if (value == null) {
                return BigDecimal.ZERO;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value instanceof Boolean) {
                // Booleans count as 1 for true and 0 for false.
                return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            // Other values are parsed from their text, so integer and long values work directly.
            return new BigDecimal(value.toString());
        }

        private boolean eat(char c) {
            // Whitespace before every token is skipped here, so the operator checks do not skip it
            // themselves.
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        KDBizException error() {
            // The reported position is one-based: pos 0 appears as character 1.
            return new KDBizException(String.format(ResManager.loadKDString("公式“%1$s”在第%2$s个字符处有误。",
                    "FormulaUtil_1", "fi-fa-common", new Object[0]), text, pos + 1));
        }
    }
}
