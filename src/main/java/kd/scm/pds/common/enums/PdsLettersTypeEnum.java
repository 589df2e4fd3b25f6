/*
 * Lists expert-review outcomes for supplier selection, keyed by a one-character string code. Each
 * display name is fetched once, during enum initialization, through getNameByValue.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description
 *  专家评选的评审结果
 */
@SdkPublic
public enum PdsLettersTypeEnum {

    /**
     * The name is resolved when the class loads and stored as a plain string, so a later language
     * change does not alter it.
     */
    WIN(getNameByValue("1"), "1"), // 推荐(入围)
    BACKUP(getNameByValue("2"), "2"), // 备选
    FAIL(getNameByValue("3"), "3"), // 不推荐(未入围)
    INVITE(getNameByValue("4"), "4"), // 邀请考察
    CULTIVATE(getNameByValue("5"), "5"), // 培育
    NOTRECOMMEND(getNameByValue("6"), "6"), // 不推荐(重点培养跟踪)
    PREWIN(getNameByValue("9"), "9"), // 预入围
    UNKNOW(getNameByValue("0"), "0") // 未推荐
    ;

    private final String name;
    private final String val;

    PdsLettersTypeEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return this.name;
    }

    public String getVal() {
        return val;
    }

    /**
     * Returns the code, so string concatenation yields "1" rather than "WIN".
     */
    @Override
    public String toString() {
        return val;
    }

    /**
     * Calls equals on the argument, so a null val throws NullPointerException; an unmatched code
     * returns UNKNOW.
     */
    public static PdsLettersTypeEnum fromVal(String val) {
        for (PdsLettersTypeEnum status : PdsLettersTypeEnum.values()) {
            if (val.equals(status.getVal())) return status;
        }
        return UNKNOW;
    }

    public static String getNameByValue(String value) {
        return PdsCommonUtils.getResultNameByValue(value);
    }
}
