package kd.scm.pds.common.question.reply;

import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description：招投标供应商删除回复
 */
@SdkPublic
public interface ITndQuestionUnReplyHandler extends IPdsQuestionHandler {}
