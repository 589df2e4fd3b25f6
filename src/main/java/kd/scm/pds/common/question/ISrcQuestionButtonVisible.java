/*
 * A marker hook type with no members of its own, so it relies on the parent hook's process method.
 */
package kd.scm.pds.common.question;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcQuestionButtonVisible extends IPdsQuestionHandler {

}
