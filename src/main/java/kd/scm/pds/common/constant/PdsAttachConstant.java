package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * 文件下载常量类
 *
 */
@SdkPublic
public class PdsAttachConstant {
    
    /**
     * 文件下载页面key
     */
    public static final String TEMPLEKEY_DOWNLOAD = "tempfile/download.do?configKey";
    
    /**
     * 文件预览页面key
     */
    public static final String TEMPLEKEY_PREVIEW = "tempfile/preview.do?configKey";

}
