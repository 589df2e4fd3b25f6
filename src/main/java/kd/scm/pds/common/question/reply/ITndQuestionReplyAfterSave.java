package kd.scm.pds.common.question.reply;

import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description：招投标答疑交互保存后
 */
@SdkPublic
public interface ITndQuestionReplyAfterSave extends IPdsQuestionHandler {}
