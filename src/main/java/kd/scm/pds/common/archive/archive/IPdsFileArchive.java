package kd.scm.pds.common.archive.archive;

import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 文件管理 - 归档处理接口
 *
 */
@SdkPublic
public interface IPdsFileArchive extends IPdsFileHandler {

}
