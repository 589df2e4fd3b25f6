package kd.scm.pds.common.archive.save;

import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 文件保存结果处理接口
 */
@SdkPublic
public interface IPdsFileSaveResult extends IPdsFileHandler {
}
