package kd.scm.pds.common.archive.gather;

import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 文件归档 - 通用资料项 收集接口
 *
 */
@SdkPublic
public interface IPdsFileCommonGather  extends IPdsFileHandler {

}
