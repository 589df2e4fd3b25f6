package kd.scm.pds.common.archive.gather;

import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 文件归档 - 特殊资料项 收集接口
 *
 */
@SdkPublic
public interface IPdsFileSpecialGather  extends IPdsFileHandler {


}
