/*
 * Lets an enum show a localized name: the default text, resource key and project are fixed at
 * construction, and each loadKDString call passes them to ResManager.
 */
package kd.scm.pds.common.bridge;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkPublic;

/**
 * 枚举多语言桥接：保存默认文本与资源标识，每次取名称时按当前语言加载。
 */
@SdkPublic
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String defaultText;
    private final String resKey;
    private final String project;

    /**
     * All three values are final and are not checked here, so nulls go straight through to
     * ResManager.
     */
    public MultiLangEnumBridge(String defaultText, String resKey, String project) {
        this.defaultText = defaultText;
        this.resKey = resKey;
        this.project = project;
    }

    /**
     * Loaded on every call, so the text follows the language of the current request.
     */
    public String loadKDString() {
        return ResManager.loadKDString(defaultText, resKey, project);
    }
}
