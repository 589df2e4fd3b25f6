package kd.scm.pds.common.question.reply;

import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description：(询报价/规范采购)删除回复
 */
@SdkPublic
public interface ISrcQuestionUnReplyHandler extends IPdsQuestionHandler {}
