/*
 * Declares no fields or methods; it is an empty class.
 */
package kd.fi.fa.business.constants;

public class FaCardVersion {


}
