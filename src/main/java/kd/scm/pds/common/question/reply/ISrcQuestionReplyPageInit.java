package kd.scm.pds.common.question.reply;

import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description：(询报价/规范采购)供应商答疑交互初始化
 */
@SdkPublic
public interface ISrcQuestionReplyPageInit extends IPdsQuestionHandler {}
