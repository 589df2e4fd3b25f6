package kd.scm.pds.common.enums;

import kd.sdk.annotation.SdkPublic;

/**
 * 数据导入模式：已存在的数据是覆盖还是忽略
 *
 */
@SdkPublic
public enum ImportMode {
	OVERRIDE, // 已存在则覆盖
	IGNORED // 已存在则忽略
}
