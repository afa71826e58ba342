/*
 * Adds the parameter type entity name to the platform FaBillParam constants.
 */
package kd.fi.fa.business.constants;


public class FaBillParamType extends kd.bos.ext.fi.fa.business.constants.FaBillParam {
    public static final String ENTITY_NAME = "fa_billparam_type";

}
