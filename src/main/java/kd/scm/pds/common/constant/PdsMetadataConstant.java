/*
 * Declares string identifiers as interface constants, which are implicitly public, static and
 * final. Every value is its constant's name in lowercase, for example PDS_COSTDETAILCOMP1 holds
 * pds_costdetailcomp1, so the value can be read straight from the name. The interface has no logic
 * and no state, and other code only reads these fields. As compile-time constants they are copied
 * into the code that uses them, so a changed value reaches other modules only after they are
 * rebuilt.
 */
package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface PdsMetadataConstant {
    String PDS_BILLCOMP = "pds_billcomp";
    String PDS_BILLFLOW = "pds_billflow";
    String PDS_BIZNODE = "pds_biznode";
    String PDS_BIZROLE = "pds_bizrole";
    String PDS_COMPREG = "pds_compreg";
    /**
     * Underscores in a name are kept in its value, so pds_compreg and pds_compreg_batch are two
     * distinct identifiers.
     */
    String PDS_COMPREG_BATCH = "pds_compreg_batch";
    String PDS_DOCTPL = "pds_doctpl";
    String PDS_TPLCONFIG = "pds_tplconfig";
    String PDS_DOCCONTENT = "pds_doccontent";
    String PDS_VALIDATORCONFIG = "pds_validatorconfig";
    String PDS_MINISUPPLIERS = "pds_minisuppliers";
    String PDS_BIDCOMPONENT = "pds_bidcomponent";
    String PDS_BLANKPAGE = "pds_blankpage";
    String PDS_BILLCOMPTPL = "pds_billcomptpl";
    String PDS_COMPGROUP = "pds_compgroup";
    String PDS_COMPONENT = "pds_component";
    String PDS_COMPTPL = "pds_comptpl";
    String PDS_PROJECTTPL = "pds_projecttpl";
    String PDS_SETTINGTPL = "pds_settingtpl";
    /**
     * The three TND identifiers share the pds_tnd_ prefix. BILLCOMPTPL and DOCTPL also appear
     * above without that prefix, as separate values.
     */
    String PDS_TND_BILLCOMPTPL = "pds_tnd_billcomptpl";
    String PDS_TND_BILLENTRYTPL = "pds_tnd_billentrytpl";
    String PDS_TND_DOCTPL = "pds_tnd_doctpl";
    String PDS_CHGCONDITION = "pds_chgcondition";
    String PDS_CHGHANDLER = "pds_chghandler";
    String PDS_INVITECONFIG = "pds_inviteconfig";
    String PDS_PROBLEM = "pds_problem";
    String PDS_FLOWCONFIG = "pds_flowconfig";
    String PDS_TPLSET = "pds_tplset";
    String PDS_INVITEHELPER = "pds_invitehelper";
    String PDS_NOTICESUPPLIER = "pds_noticesupplier";
    String PDS_NOTICECONTENT = "pds_noticecontent";
    String PDS_COMPCONFIG = "pds_compconfig";
    String PDS_ENTRUST = "pds_entrust";
    String PDS_BENEFITCLARIFY = "pds_benefitclarify";
    String PDS_PURDEPART = "pds_purdepart";
    String PDS_PURCONTRACT = "pds_purcontract";
    String PDS_REGIONGROUP = "pds_regiongroup";
    String PDS_AREADISTRICT = "pds_areadistrict";
    String PDS_EXTPLUGIN = "pds_extplugin";
    String PDS_EXTFILTER = "pds_extfilter";
    String PDS_DATASOURCE = "pds_datasource";
    String PDS_SELECTEXPERT = "pds_selectexpert";
    String PDS_EXTTYPE = "pds_exttype";
    String PDS_EXTDATA = "pds_extdata";
    String PDS_NOTICETPL = "pds_noticetpl";
    /**
     * The string itself is the identifier, so this value must stay spelled exactly as written.
     * Renaming the constant is harmless to lookups only if the string is left unchanged.
     */
    String PDS_SETDEFAULTVAULE = "pds_setdefaultvaule";
    String PDS_FILECATALOGUE = "pds_filecatalogue";
    String PDS_FILEMETHOD = "pds_filemethod";
    String PDS_FILEOBJECT = "pds_fileobject";
    String PDS_FILESCHEME = "pds_filescheme";
    String PDS_BIDDOCTOOL = "pds_biddoctool";
    String PDS_BIDDOCENTRYF7 = "pds_biddocentryf7";
    String PDS_BIDDOCENTRYF7_PRTPL = "pds_biddocentryf7_prtpl";
    String PDS_DEFAULTCONFIG = "pds_defaultconfig";
    String PDS_COMPREFRESH = "pds_comprefresh";
    String PDS_BIDOPENDETAIL = "pds_bidopendetail";
    String PDS_ENCRYPTDETAIL = "pds_encryptdetail";
    String PDS_SUPENCRYPTDETAIL = "pds_supencryptdetail";
    String PDS_BIDOPENTOOL = "pds_bidopentool";
    String PDS_DECRYPTTOOL = "pds_decrypttool";
    String PDS_ENCRYPTTOOL = "pds_encrypttool";
    String PDS_ENCRYPTTPL = "pds_encrypttpl";
    /**
     * PDS_GETORDERBY and PDS_ORDERBY differ only by the get prefix and are two separate
     * identifiers.
     */
    String PDS_GETORDERBY = "pds_getorderby";
    String PDS_ORDERBY = "pds_orderby";
    String PDS_FIELDMAPPER = "pds_fieldmapper";
    String PDS_SUPSELECTLOG = "pds_supselectlog";
    String PDS_EXPSELECTLOG = "pds_expselectlog";
    String PDS_PRINT_PDF = "pds_print_pdf";
    String PDS_PRINT_PDF_SET = "pds_print_pdf_set";
    String PDS_COSTDETAIL = "pds_costdetail";
    /**
     * The three COSTDETAILCOMP identifiers are numbered 1 to 3 and differ only in that final
     * digit.
     */
    String PDS_COSTDETAILCOMP1 = "pds_costdetailcomp1";
    String PDS_COSTDETAILCOMP2 = "pds_costdetailcomp2";
    String PDS_COSTDETAILCOMP3 = "pds_costdetailcomp3";
    String PDS_COSTDETAILTPL = "pds_costdetailtpl";
    String PDS_COSTDETAILTPLF7 = "pds_costdetailtplf7";
    String PDS_COSTITEM = "pds_costitem";
    String PDS_COSTITEMCLASS = "pds_costitemclass";
    String PDS_COSTDETAILENTRYF7 = "pds_costdetailentryf7";
    String PDS_SENDMESSAGE = "pds_sendmessage";
    String PDS_BIZOPERATE = "pds_bizoperate";
    String PDS_BIZOPERATELOG = "pds_bizoperatelog";
    String PDS_REQTYPE = "pds_reqtype";
    String PDS_PLANTYPE = "pds_plantype";
    String PDS_REQTARGET = "pds_reqtarget";
    String PDS_REQBATCONFIG = "pds_reqbatconfig";
    String PDS_REQNODE = "pds_reqnode";
    String PDS_REQFLOW = "pds_reqflow";
    String PDS_GROUPSCHEME = "pds_groupscheme";
    String PDS_BRANCHSCHEME = "pds_branchscheme";
    String PDS_EXPERTITEMTPL = "pds_expertitemtpl";
    String PDS_REFERENCE = "pds_reference";
    String PDS_REFERENCEQUERY = "pds_referencequery";
    /**
     * The value pds_dataimport is a prefix of pds_dataimporting on the next line, so only a
     * whole-string comparison tells the two apart.
     */
    String PDS_DATAIMPORT = "pds_dataimport";
    String PDS_DATAIMPORTING = "pds_dataimporting";
    /**
     * Seven pds_conform identifiers start here. An eighth, PDS_CONFORMQUALITY, is declared further
     * down, after the bid-analysis identifiers.
     */
    String PDS_CONFORMBILL = "pds_conformbill";
    String PDS_CONFORMAPTITUDE = "pds_conformaptitude";
    String PDS_CONFORMSUPIP = "pds_conformsupip";
    String PDS_CONFORMAMOUNT = "pds_conformamount";
    String PDS_CONFORMDIFF = "pds_conformdiff";
    String PDS_CONFORMPERFORMANCE = "pds_conformperformance";
    String PDS_CONFORMSTATUS = "pds_conformstatus";
    String PDS_LINKINFOREPEAT = "pds_linkinforepeat";
    String PDS_TENDERTIME_NEARLY  = "pds_tendertime_nearly";
    String PDS_BIDDER_REPEAT = "pds_bidder_repeat";
    String PDS_TENDER_RATE = "pds_tender_rate";
    String PDS_CONTROL_PRICE = "pds_control_price";
    String PDS_WINNING_RATE = "pds_winning_rate";
    String PDS_BID_RIGGING = "pds_bid_rigging";
    String PDS_QUOTE_DISPERSION = "pds_quote_dispersion";
    String PDS_QUOTE_REGULARITY = "pds_quote_regularity";
    String PDS_QUOTE_SIMILARITY = "pds_quote_similarity";
    String PDS_BID_ANOMALY = "pds_bid_anomaly";
    String PDS_CONFORMQUALITY = "pds_conformquality";
    String PDS_COLLABORATION = "pds_collaboration";
    String PDS_SPREADREPORT = "pds_spreadreport";
    String PDS_SPREADCONFIG = "pds_spreadconfig";
}
