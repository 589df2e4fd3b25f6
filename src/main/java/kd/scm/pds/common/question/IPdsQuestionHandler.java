/*
 * Declares the hook contract: an implementation receives a shared context in process and reads or
 * updates it.
 */
package kd.scm.pds.common.question;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源钩子父接口
 *
 */
@SdkPublic
public interface IPdsQuestionHandler extends IExtendPlugin {
	
	void process(PdsQuestionContext pdsCntx);
}
