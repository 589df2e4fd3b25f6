/*
 * Outcome of a data-handling run that can hold child results, one per handler, alongside its own
 * message and log text. getMessage chooses between its own message and the children's depending on
 * success. getHandLogList collects each child's log.
 */
package kd.scm.pds.common.change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HandleResult implements Serializable{
	private static final long serialVersionUID = 1L;
	private boolean isSuccess = true;
	/**
	 * Each setMessage call appends to it, so repeated calls concatenate rather than replace.
	 */
	private StringBuilder messageSb = new StringBuilder();
	private String handLog;
	private String handlePlugin;
	private String handlePluginName;

	private List<HandleResult> resultList =new ArrayList<>();
	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	/**
	 * On failure, returns the own message if set, else each failed child's message followed by a
	 * newline. On success, returns every child's message whenever any child exists, otherwise the
	 * own message. Example: a failed parent with no own text and children A (ok) and B (failed, x)
	 * gives x plus a newline.
	 */
	public String getMessage() {
		StringBuilder msg = new StringBuilder();
		if (!isSuccess) {
			msg.append(messageSb);
			if (msg.length() == 0 && null != resultList && resultList.size() > 0) {
				for (HandleResult result : resultList) {
					if(result.isSuccess()){
						continue;
					}
					msg.append(result.getMessage());
					msg.append('\n');
				}
			}
			return msg.toString();
		}else{
			if(null !=resultList && resultList.size()>0){
				for (HandleResult result : resultList) {
					msg.append(result.getMessage());
					msg.append('\n');
				}
				return msg.toString();
			}
			
		}
		return messageSb.toString();
	}

	/**
	 * handLog keeps only the latest message, unlike the accumulated message text.
	 */
	public void setMessage(String message) {
		messageSb.append(message);
		this.handLog = message;
	}

	public void addResult(HandleResult result) {
		if (null == resultList) {
			resultList = new ArrayList<>();
		}
		resultList.add(result);
	}

	/**
	 * @return 装有具体处理结果的列表
	 */
	public List<HandleResult> getHandleResult() {
		return resultList;
	}

	public String getHandLog() {
		return handLog;
	}

	public void setHandLog(String handLog) {
		this.handLog = handLog;
	}

	public List<String> getHandLogList() {
		List<String> handLogList = new ArrayList<>();
		if (null != resultList && resultList.size() > 0) {
			for (HandleResult result : resultList) {
				handLogList.add(result.getHandLog());
			}
		}
		return handLogList;
	}

	public String getHandlePlugin() {
		return handlePlugin;
	}

	public void setHandlePlugin(String handlePlugin) {
		this.handlePlugin = handlePlugin;
	}

	public String getHandlePluginName() {
		return handlePluginName;
	}

	public void setHandlePluginName(String handlePluginName) {
		this.handlePluginName = handlePluginName;
	}
}
