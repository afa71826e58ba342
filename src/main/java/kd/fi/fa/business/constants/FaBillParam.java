/*
 * Adds nothing; the superclass is written fully qualified because both classes share one simple
 * name.
 */
package kd.fi.fa.business.constants;

public class FaBillParam extends kd.bos.ext.fi.fa.business.constants.FaBillParam {



}
