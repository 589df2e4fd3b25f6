/*
 * Names the string keys of the sourcing purchase-list form, from entry and material fields through
 * price, tax, local-currency and discount amounts to attachment and import-flag fields. Its
 * members are public static final Strings set from literals, so they are compile-time constants:
 * the compiler copies them into each class that uses them, and they can serve as switch case
 * labels. A changed value takes effect elsewhere only after those classes are recompiled.
 */
package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * Description 寻源采购清单常量类
 */
@SdkPublic
public class SrcPurlistConstant {
    public static final String ENTRYENTITY = "entryentity";
    public static final String PACKAGENAME = "packagename";
    public static final String PURLIST = "purlist";
    public static final String PURLISTSEQ = "purlistseq";
    public static final String DEMAND = "demand";
    public static final String BIDMATERIAL = "bidmaterial";
    public static final String MATERIAL = "material";
    public static final String MATERIALNANE = "materialnane";
    public static final String CATEGORY = "category";
    public static final String BRAND = "brand";
    public static final String MATERIALMODEL = "materialmodel";
    public static final String DESCRIPTION = "description";
    public static final String UNIT = "unit";
    public static final String QTY = "qty";
    public static final String CURRENCY = "currency";
    /**
     * The money keys come in pairs without and with tax (price/taxprice, amount/taxamount), then
     * in local-currency forms that start with "loc"; LOCAMOUNT2 and LOCTAXAMOUNT2 are separate
     * keys whose values only add a trailing "2".
     */
    public static final String PRICE = "price";
    public static final String AMOUNT = "amount";
    public static final String TAXRATE = "taxrate";
    public static final String TAX = "tax";
    public static final String TAXPRICE = "taxprice";
    public static final String TAXAMOUNT = "taxamount";
    public static final String LOCCURR = "loccurr";
    public static final String LOCPRICE = "locprice";
    public static final String LOCTAXPRICE = "loctaxprice";
    public static final String LOCAMOUNT = "locamount";
    public static final String LOCTAXAMOUNT = "loctaxamount";
    public static final String LOCAMOUNT2 = "locamount2";
    public static final String LOCTAXAMOUNT2 = "loctaxamount2";
    /**
     * DISCOUNT is the only member here whose value is upper case, "DISCOUNT"; String comparison is
     * case-sensitive, so it does not equal "discount".
     */
    public static final String DISCOUNT = "DISCOUNT";
    /**
     * 报价页面分录 折扣率 字段
     */
    public static final String DISCOUNTRATE = "dctrate";
    /**
     * DISCOUNTAMOUNT uses the shortened "dctamount", matching the "dct" form of DISCOUNTRATE
     * rather than the constant's name.
     */
    public static final String DISCOUNTAMOUNT = "dctamount";
    public static final String FEERATE = "feerate";
    public static final String RESULT = "result";
    public static final String ORDERRATIO = "orderratio";
    public static final String REBATE = "rebate";
    public static final String PERCENT = "percent";
    public static final String DECREASE = "decrease";
    public static final String AREA = "area";
    public static final String NOTE = "note";
    /**
     * 询报价，采购清单行状态字段
     */
    public static final String ENTRYSTATUS = "entrystatus";
    public static final String PROJECT = "project";
    /**
     * SUPPLIER ("supplier") and CATEGORY ("category") hold the same text as the like-named keys in
     * SrcOperationConstant, so equals cannot tell which class a value came from.
     */
    public static final String SUPPLIER = "supplier";
    /**
     * 询价采购清单--询价人，字段
     */
    public static final String OTHERSUPPLIER = "othersupplier";
    public static final String TURNS = "turns";
    public static final String PACKAGE = "package";
    public static final String TRANSCOST = "transcost";
    public static final String SRC_MULTIQUOTEBILL = "src_multiquotebill";
    public static final String OTHER_PUR_LIST_PAGE_ID = "otherPurListPageId";
    public static final String STANDARD_PUR_LIST_PAGE_ID = "standardPurListPageId";
    public static final String SCENE = "scene";
    public static final String SOURCE = "source";
    //作废标识
    public static final String ISDISCARDED = "isdiscarded";
    //税码
    public static final String TAXITEM = "taxitem";
    //实际总价
    public static final String ACTTAXPRICE = "acttaxprice";
    //排名
    public static final String RANK = "rank";
    //区域
    public static final String DISTRICT = "district";
    //物料分录
    public static final String ITEMENTITY = "itementity";
    /**
     * 供应商
     */
    public static final String ITEMSUPPLIER = "itemsupplier";
    /**
     * 项目
     */
    public static final String ITEMPROJECT = "itemproject";
    /**
     * 物料类型
     */
    public static final String ITEM_TYPE = "itemtype";
    /**
     * 需求跟踪号
     */
    public static final String REQUEST = "request";


    public static final String PRICE_UOM = "price_uom";

    /**
     * 总金额含税
     */
    public static final String PKGTAXAMOUNT = "pkgtaxamount";


    /**
     * PKGAMOUNT is the untaxed counterpart of PKGTAXAMOUNT, following the same amount/taxamount
     * pairing as AMOUNT and TAXAMOUNT.
     */
    public static final String PKGAMOUNT = "pkgamount";
    /**
     * 仓库
     */
    public static final String LGORT = "lgort";

    public static final String REQFREQUENCY = "reqfrequency";


    public static final String REQDEPART = "reqdepart";

    public static final String NOTE1 = "note1";

    /**
     * BATCHDOWNLOAD holds "batchdownload", the same text as SrcOperationConstant.BATCHDOWNLOAD.
     */
    public static final String BATCHDOWNLOAD = "batchdownload";

    /**
     * PURLISTENTRY_FJ and PURLISTENTRY_SUPFJ differ only by "sup" before "fj", so a
     * startsWith("purlistentry_") test matches both.
     */
    public static final String PURLISTENTRY_FJ = "purlistentry_fj";
    /**
     * 供应商提供的附件
     */
    public static final String PURLISTENTRY_SUPFJ = "purlistentry_supfj";

    public static final String CFMQTY = "cfmqty";

    /**
     * 确认导入标志字段 0 代表未通过导入 1 代表确认导入
     */
    public final static String PURLIST_CAL_BY_IMPORT = "purlist_cal_by_import";
}
