/*
 * Lists result statuses keyed by the single-digit codes "0" to "9", each used once; every constant
 * takes its display name from PdsCommonUtils.getResultNameByValue.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ResultStatusEnums {

    /**
     * Names are looked up once, while the enum class initializes, and stored in the field, so
     * getName returns that fixed string rather than doing a fresh lookup.
     */
    WIN(getNameByValue("1"), "1"),
    CANDIDATE(getNameByValue("2"), "2"),
    LOSE(getNameByValue("3"), "3"),
    UNDEFINDED(getNameByValue("4"), "4"),
    TRAIN(getNameByValue("5"), "5"),
    NOTRECOMMEND(getNameByValue("6"), "6"),
    NOPASSAPTITUDE(getNameByValue("7"), "7"),
    UNDEFINDED2(getNameByValue("8"), "8"),
    PREWIN(getNameByValue("9"), "9"),
    FALLBID(getNameByValue("0"), "0");

    private String name;
    private String value;

    private ResultStatusEnums(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public static String getNameByValue(String value){
        return PdsCommonUtils.getResultNameByValue(value);
    }

}
