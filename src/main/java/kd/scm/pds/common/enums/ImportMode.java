/*
 * Lists the ways an import may treat data that already exists; skipping it is the only one
 * defined.
 */
package kd.scm.pds.common.enums;

import kd.sdk.annotation.SdkPublic;

/**
 * 数据导入模式
 *
 */
@SdkPublic
public enum ImportMode {
	IGNORED // 已存在则忽略
}
