/*
 * Lists the two scoring modes, online and offline, each with a localized label and a digit code
 * that callers compare via getValue().
 */
package kd.scm.pds.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
 * 评标方式枚举
 *
 */
@SdkPublic
public enum ProjectScoreTypeEnums {
    ONLINE(new MultiLangEnumBridge("线上评标", "ProjectScoreTypeEnums_0", "scm-pds-common"), "1"),
    OFFLINE(new MultiLangEnumBridge("线下评标", "ProjectScoreTypeEnums_1", "scm-pds-common"), "2");

    private MultiLangEnumBridge bridge;
    private String value;

    ProjectScoreTypeEnums(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
