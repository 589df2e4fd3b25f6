/*
 * Pairs the two outcomes of an operation with a string code, "2000" for success and "4000" for
 * failure, and with a multilingual message that the bridge resolves whenever getContent is called.
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ResultEnums {

    SUCCESS("2000", new MultiLangEnumBridge("成功", "ResultEnums_0","scm-pds-common")),

    FAIL("4000", new MultiLangEnumBridge("失败", "ResultEnums_1", "scm-pds-common"));

    private String code;
    private MultiLangEnumBridge bridge;

    private ResultEnums(String code, MultiLangEnumBridge bridge){
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getContent() {
        return bridge.loadKDString();
    }

}
