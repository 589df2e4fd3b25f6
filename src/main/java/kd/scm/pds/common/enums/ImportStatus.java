/*
 * Reports the outcome of importing one record: saved, failed, or skipped because it already
 * exists.
 */
package kd.scm.pds.common.enums;

import kd.sdk.annotation.SdkPublic;

/**
 * 数据导入结果状态
 *
 */
@SdkPublic
public enum ImportStatus {
	SUCCESS, // 导入成功
	FAILED, // 导入失败
	IGNORED // 已存在，忽略
}
