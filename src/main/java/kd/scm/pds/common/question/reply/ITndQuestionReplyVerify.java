package kd.scm.pds.common.question.reply;

import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description：招投标答疑交互校验
 */
@SdkPublic
public interface ITndQuestionReplyVerify extends IPdsQuestionHandler {}
