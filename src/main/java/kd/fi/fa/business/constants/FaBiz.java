/*
 * Adds card, depreciation-use and currency keys to the bill keys inherited from FaBill.
 */
package kd.fi.fa.business.constants;

public class FaBiz extends FaBill {

	public static final String REALCARD = "realcard";

	public static final String FINCARD = "fincard";

	public static final String DEPREUSE = "depreuse";

	public static final String CURRENCY = "currency";

}
