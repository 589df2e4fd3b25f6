package kd.scm.pds.common.archive.getdata;

import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 文件归档 - 准备数据接口
 *
 */
@SdkPublic
public interface IPdsFileGetData extends IPdsFileHandler {

}
