/*
 * The same empty marker form as its sibling type, inheriting only the parent hook's process
 * method.
 */
package kd.scm.pds.common.question;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ITndQuestionButtonVisible extends IPdsQuestionHandler {

}
