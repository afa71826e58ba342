/*
 * Keys for the card version entity: before and after real card fields with the source bill's id
 * and entity name, alongside org, master id, account date and version time.
 */
package kd.fi.fa.business.constants;

public class FaCardVersion2 {

	public static final String ENTITYNAME = "fa_card_version2";
	
	public static final String ID = "id";

	public static final String ORG = "org";
	
	public static final String CARDMASTERID = "cardmasterid";
	
	public static final String ACCOUNTDATE = "accountdate";
	
	public static final String VERSIONTIME = "versiontime";
	
	public static final String BEFREALCARD = "befrealcard";
	
	public static final String AFTREALCARD = "aftrealcard";
	
	public static final String SRCBILLID = "srcbillid";
	
	public static final String SRCBILLENTITYNAME = "srcbillentityname";

}
