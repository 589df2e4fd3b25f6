/*
 * Static entry points for each stage of a message flow. Each method may store its arguments on the
 * PdsMessageContext, fetches that stage's ordered handler list from PdsMessageFactory, and calls
 * process on each handler with the same context. The facade keeps no state, so anything produced
 * is read back from the context by the caller. The two verify methods reset verifyOk before
 * running their handlers and return its final value. The facade does not enforce an order between
 * stages; any order depends on the caller.
 */
package kd.scm.pds.common.message;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.sdk.annotation.SdkPublic;

/**
 * 信函相关 facade pattern
 *
 */
@SdkPublic
public class PdsMessageFacade {
	/**
	 * 初始化信函基础资料
	 * 
	 * @param context
	 */
	public static void initBaseInfo(PdsMessageContext context) {
		// Handlers run in list order. An empty list leaves the context unchanged.
		List<IPdsMessageInitBase> initBaseInfoInstances = PdsMessageFactory.getInitBaseInfoInstances();
		for (IPdsMessageInitBase initBaseInfoInstance : initBaseInfoInstances) {
			initBaseInfoInstance.process(context);
		}
	}

	/**
	 * 初始化信函模板
	 * 
	 * @param context
	 */
	public static void initLettersTpl(PdsMessageContext context) {
		// Several methods share IPdsMessageInitPage but pull different factory lists, so an
		// implementation runs only in the stage whose list contains it.
		List<IPdsMessageInitPage> initLettersTplInstances = PdsMessageFactory.getInitLettersTplInstances();
		for (IPdsMessageInitPage initLettersTplInstance : initLettersTplInstances) {
			initLettersTplInstance.process(context);
		}
	}

	/**
	 * 初始化页面
	 * 
	 * @param context
	 */
	public static void initPage(PdsMessageContext context) {
		List<IPdsMessageInitPage> initPageInstances = PdsMessageFactory.getInitPageInstances();
		for (IPdsMessageInitPage initPageInstance : initPageInstances) {
			initPageInstance.process(context);
		}
	}

	/**
	 * 初始化门户待办事项
	 * 
	 * @param context
	 */
	public static void initPortalMessage(PdsMessageContext context) {
		// Nothing is stored on the context first, so handlers rely on fields set earlier by the
		// caller.
		List<IPdsMessageInitPage> initPortalMsgInstances = PdsMessageFactory.getInitPortalMsgInstances();
		for (IPdsMessageInitPage initPortalMsgInstance : initPortalMsgInstances) {
			initPortalMsgInstance.process(context);
		}
	}

	/**
	 * 初始化发布人信息
	 * 
	 * @param context
	 */
	public static void initPublisher(PdsMessageContext context) {
		List<IPdsMessageInitPage> initPublisherInstances = PdsMessageFactory.getInitPublisherInstances();
		for (IPdsMessageInitPage initPublisherInstance : initPublisherInstances) {
			initPublisherInstance.process(context);
		}
	}

	/**
	 * 初始化供应商分录
	 * 
	 * @param context
	 */
	public static void initSupplier(PdsMessageContext context) {
		// Like the other init stages, handlers share the context, so a later one can overwrite
		// fields an earlier one set.
		List<IPdsMessageInitPage> initSupplierInstances = PdsMessageFactory.getInitSupplierInstances();
		for (IPdsMessageInitPage initSupplierInstance : initSupplierInstances) {
			initSupplierInstance.process(context);
		}
	}

	/**
	 * 设置页面控件是否可见
	 * 
	 * @param context
	 */
	public static void initVisible(PdsMessageContext context) {
		List<IPdsMessageInitPage> initVisibleInstances = PdsMessageFactory.getInitVisibleInstances();
		for (IPdsMessageInitPage initVisibleInstance : initVisibleInstances) {
			initVisibleInstance.process(context);
		}
	}

	/**
	 * 
	 * Description: 设置F7选择前的过滤条件
	 * 
	 * @param context
	 * @param evt       F7选择事件
	 * @param billObj   单据对象
	 */
	public static void setBeforeF7Filter(PdsMessageContext context, BeforeF7SelectEvent evt, DynamicObject billObj) {
		// The event and bill are stored before the loop because process receives only the context.
		// Both stay there after return until the next F7 call replaces them.
		context.setBeforef7evt(evt);
		context.setBillObj(billObj);
		List<IPdsMessageInteractive> beforeF7Instances = PdsMessageFactory.getBeforeF7Instances();
		for (IPdsMessageInteractive beforeF7Instance : beforeF7Instances) {
			beforeF7Instance.process(context);
		}
	}

	/**
	 * 
	 * Description: 属性值改变处理
	 * 
	 * @param context
	 * @param args    属性修改事件
	 */
	public static void propertyChangeHandle(PdsMessageContext context, PropertyChangedArgs args) {
		// The args stay on the context after the call, so later stages still see the last property
		// change.
		context.setPropertyArgs(args);
		List<IPdsMessageInteractive> propertyChangeInstances = PdsMessageFactory.getPropertyChangeInstances();
		for (IPdsMessageInteractive propertyChangeInstance : propertyChangeInstances) {
			propertyChangeInstance.process(context);
		}
	}

	/**
	 * 树节点点击处理
	 * 
	 * @param context
	 * @param treeNodeId 树节点id
	 */
	public static void treeNodeClick(PdsMessageContext context, String treeNodeId) {
		// The node id is stored first so every handler reads the clicked node from the context.
		context.setTreeNodeId(treeNodeId);
		List<IPdsMessageInteractive> treeNodeClickInstances = PdsMessageFactory.getTreeNodeClickInstances();
		for (IPdsMessageInteractive treeNodeClickInstance : treeNodeClickInstances) {
			treeNodeClickInstance.process(context);
		}
	}

	/**
	 * 获取不同信函类型的对应供应商集合
	 * 
	 * @param context
	 */
	public static void getLettersSupMap(PdsMessageContext context) {
		// No arguments are stored here. Handlers work from what earlier calls left on the context
		// and typically fill lettersSupMap or the supplier id sets.
		List<IPdsMessageParams> getLettersSupMapInstances = PdsMessageFactory.getGetLettersSupMapInstances();
		for (IPdsMessageParams getLettersSupMapInstance : getLettersSupMapInstances) {
			getLettersSupMapInstance.process(context);
		}
	}

	/**
	 * 获取不同信函类型需要的参数
	 * 
	 * @param context
	 * @param paramMap 参数集合
	 * @param types    信函类型集合
	 * @param row      分录行数据
	 */
	public static void setParamMap(PdsMessageContext context, Map<String, Object> paramMap, String[] types,
			DynamicObject row) {
		// The caller's map reference is stored, so parameters that handlers add appear in the
		// caller's map. types and row replace any earlier values.
		context.setParamMap(paramMap);
		context.setTypes(types);
		context.setRow(row);
		List<IPdsMessageParams> setParamMapInstances = PdsMessageFactory.getSetLettersParamMapInstances();
		for (IPdsMessageParams setParamMapInstance : setParamMapInstances) {
			setParamMapInstance.process(context);
		}
	}

	/**
	 * 
	 * Description: 更新信函对应的供应商集合
	 * 
	 * @param context
	 * @param lettersSupMap 某种类型信函的供应商集合
	 * @param lettersType   信函所属类型
	 * @param sendType      信函发送方式
	 */
	public static void updateLettersSupMap(PdsMessageContext context, Map<Long, Map<String, Object>> lettersSupMap,
			String lettersType, String sendType) {
		// lettersType and sendType are shared with verifySendTypeTpl and setTplValue, so this call
		// replaces what those stored.
		context.setLettersSupMap(lettersSupMap);
		context.setLettersType(lettersType);
		context.setSendType(sendType);
		List<IPdsMessageParams> updateLettersInstances = PdsMessageFactory.getUpdateLettersSupMapInstances();
		for (IPdsMessageParams updateLettersInstance : updateLettersInstances) {
			updateLettersInstance.process(context);
		}
	}

	/**
	 * 
	 * Description: 重构信函内容
	 * 
	 * @param context
	 * @param paramMap       参数集合
	 * @param rebuidContent  重构模版
	 * @param supplierObj    供应商对象
	 */
	public static void rebuidContent(PdsMessageContext context, Map<String, Object> paramMap, String rebuidContent,
			DynamicObject supplierObj) {
		// paramMap is replaced again here, so any map stored by setParamMap is no longer reachable
		// from the context after this call.
		context.setParamMap(paramMap);
		context.setRebuidContent(rebuidContent);
		context.setSupplierObj(supplierObj);
		List<IPdsMessageHandle> rebuidContentInstances = PdsMessageFactory.getRebuidContentInstances();
		for (IPdsMessageHandle rebuidContentInstance : rebuidContentInstances) {
			rebuidContentInstance.process(context);
		}
	}

	/**
	 * 构建树数据
	 * 
	 * @param context
	 * @param lettersType_pageIdList 不同信函对应可显示的父节点集合
	 */
	public static void buildTreeData(PdsMessageContext context, Map<String, List<String>> lettersType_pageIdList) {
		// The map is stored first so tree-building handlers read which parent nodes each letter
		// type may show.
		context.setLettersType_pageIdList(lettersType_pageIdList);
		List<IPdsMessageHandle> buildTreeDataInstances = PdsMessageFactory.getBuildTreeDataInstances();
		for (IPdsMessageHandle buildTreeDataInstance : buildTreeDataInstances) {
			buildTreeDataInstance.process(context);
		}
	}

	/**
	 * 
	 * Description: 设置供应商分录中的信函
	 * 
	 * @param context
	 * @param lettersSupMap 所有的供应商对应的信函信息
	 */
	public static void setLettersEntryValue(PdsMessageContext context, Map<Long, Map<String, Object>> lettersSupMap) {
		// This writes the same lettersSupMap field as updateLettersSupMap, replacing whatever that
		// call stored.
		context.setLettersSupMap(lettersSupMap);
		List<IPdsMessageHandle> setLettersValueInstances = PdsMessageFactory.getSetLettersValueInstances();
		for (IPdsMessageHandle setLettersValueInstance : setLettersValueInstances) {
			setLettersValueInstance.process(context);
		}
	}

	/**
	 * 
	 * Description: 设置信函模板值
	 * 
	 * @param context
	 * @param bizType  业务类型
	 * @param sendType 发送方式选择的内容
	 */
	public static void setTplValue(PdsMessageContext context, String bizType, String sendType) {
		// bizType is set only by this method. sendType overwrites the value left by earlier
		// stages.
		context.setBizType(bizType);
		context.setSendType(sendType);
		List<IPdsMessageHandle> setTplValueInstances = PdsMessageFactory.getSetTplValueInstances();
		for (IPdsMessageHandle setTplValueInstance : setTplValueInstances) {
			setTplValueInstance.process(context);
		}
	}

	/**
	 * 
	 * Description: 展示文档内容按钮
	 * 
	 * @param context
	 */
	public static void showDocContent(PdsMessageContext context) {
		// No inputs are stored first; handlers read what earlier stages left on the context.
		List<IPdsMessageHandle> showDocContentInstances = PdsMessageFactory.getShowDocContentInstances();
		for (IPdsMessageHandle showDocContentInstance : showDocContentInstances) {
			showDocContentInstance.process(context);
		}
	}

	/**
	 * 
	 * Description: 验证所有的信函方式
	 * 
	 * @param context
	 * @return 是否校验通过
	 * 
	 */
	public static boolean verifySendType(PdsMessageContext context) {
		// The reset is needed because the context is reused. Without it, a false left by an
		// earlier verification would make this return false even when every handler passes.
		context.setVerifyOk(true);
		List<IPdsMessageVerify> verifySendTypeInstances = PdsMessageFactory.getVerifySendTypeInstances();
		for (IPdsMessageVerify verifySendTypeInstance : verifySendTypeInstances) {
			verifySendTypeInstance.process(context);
		}
		// The loop never stops early: every handler runs, and one that leaves verifyOk false makes
		// the result false. If the second of three handlers fails, the third still runs and false
		// is returned.
		return context.isVerifyOk();
	}

	/**
	 * 
	 * Description: 验证生成信函对应的模板值
	 * 
	 * @param context
	 * @param letterType  信函类型
	 * @param sendType    发送方式选择的内容
	 * @return 是否校验通过
	 */
	public static boolean verifySendTypeTpl(PdsMessageContext context, String letterType, String sendType) {
		// The letterType argument goes into the lettersType field that updateLettersSupMap also
		// writes.
		context.setLettersType(letterType);
		context.setSendType(sendType);
		// This reset does the same job as in verifySendType: it starts the check from true so an
		// old failure is not reported again.
		context.setVerifyOk(true);
		List<IPdsMessageVerify> verifySendTypeTplInstances = PdsMessageFactory.getVerifySendTypeTplInstances();
		for (IPdsMessageVerify verifySendTypeTplInstance : verifySendTypeTplInstances) {
			verifySendTypeTplInstance.process(context);
		}
		return context.isVerifyOk();
	}

	/**
	 * 
	 * Description: 供应商门户待办事项进行发送
	 * 
	 * @param context
	 */
	public static void sendPortal(PdsMessageContext context) {
		// Sending reads everything from the context, so the earlier stages must already have
		// filled the data the handlers need.
		List<IPdsMessageSend> sendPortalInstances = PdsMessageFactory.getSendPortalInstances();
		for (IPdsMessageSend sendPortalInstance : sendPortalInstances) {
			sendPortalInstance.process(context);
		}
	}

	/**
	 * 
	 * Description: 发送事件通知
	 * 
	 * @param context
	 */
	public static void sendEvents(PdsMessageContext context) {
		// Like sendPortal, this only runs the factory's handlers over the current context.
		List<IPdsMessageSend> sendEventsInstances = PdsMessageFactory.getSendEventsInstances();
		for (IPdsMessageSend sendEventsInstance : sendEventsInstances) {
			sendEventsInstance.process(context);
		}
	}

}
