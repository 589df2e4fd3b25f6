/*
 * Carries the bill under change, and a params map, to each change-handling service of one run.
 */
package kd.scm.pds.common.change;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * Event handed to every service of one run: the bill the change concerns and a params map the
 * services share (the interface defaults cache loaded objects in it, null values included).
 */
@SdkPublic
public class HandleEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	private DynamicObject obj;
	/**
	 * Final and created with the event, so it is never null and every service sees the same
	 * instance. HashMap is unsynchronized, so services must not write to it from several threads
	 * at once.
	 */
	private final Map<String, Object> params = new HashMap<>();

	public DynamicObject getObj() {
		return obj;
	}

	public void setObj(DynamicObject obj) {
		this.obj = obj;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
