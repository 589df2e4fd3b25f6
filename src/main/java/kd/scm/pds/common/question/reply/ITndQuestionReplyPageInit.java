package kd.scm.pds.common.question.reply;

import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description：招投标供应商答疑交互初始化
 */
@SdkPublic
public interface ITndQuestionReplyPageInit extends IPdsQuestionHandler {}
