/*
 * A list plugin for encryption tasks. It verifies the selected rows for encrypt, decrypt or
 * terminate, and then opens the matching tool page or terminates the tasks. beforeDoOperation
 * builds a SrcMyTaskContext from the selected primary keys and chooses the verifier by operation
 * key. Termination passes the verified handle IDs through the page cache entry "terminate":
 * terminateVerify writes it and opens a confirm box, and confirmCallBack leads to terminateHandle,
 * which reads it. packageData hides row buttons that are not in that row's to-do set.
 * closedCallBack refreshes the list when either tool closes.
 */
package kd.scm.pds.common.opencontrol.handle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;
import kd.scm.pds.common.opencontrol.PdsOpenControlUtils;
import kd.scm.pds.common.opencontrol.process.PdsTerminateProcess;
import kd.scm.pds.common.opencontrol.verify.PdsDecryptVerify;
import kd.scm.pds.common.opencontrol.verify.PdsEncryptVerify;
import kd.scm.pds.common.opencontrol.verify.PdsTerminateVerify;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 加密任务 Handle类
 */
public class PdsEncryptTaskHandler extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        // Only refresh and close keep their platform behaviour. Every other operation is cancelled
        // and routed through the switch, and an unmatched key does nothing.
        if (opKey.equals("refresh") || opKey.equals("close")) {
            return;
        }

        evt.setCancel(true);
        Set<Long> selectIds = ListSelectUtils.getListSelectPrimaryKeys(this.getView());

        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setCurrView(this.getView());
        context.setSelectIds(selectIds);

        switch (opKey) {
            case "encrypt":
                this.encryptVerify(context);

                break;
            case "decrypt":
                this.decryptVerify(context);

                break;
            case "terminate":

                this.terminateVerify(context);

                break;

            default:
                break;
        }
    }
    
    @Override
    public void packageData(PackageDataEvent e) {
    	if (e.getSource() instanceof ListOperationColumnDesc) {
    		ListOperationColumnDesc orgOp = (ListOperationColumnDesc) e.getSource();
    		if ("taskhandleop".equals(orgOp.getKey())) {
    			// The to-do set for each row is looked up under the simple name of the encrypt
    			// button handler.
    			Set<String> todoTaskSet = PdsOpenControlFacade.getTodoTaskSet(e.getRowData(), PdsEncryptButtonHandler.class.getSimpleName());
    			List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
    			for (OperationColItem operationColItem : operationColItems) {
					// Buttons that are already hidden stay hidden. A visible button survives only
					// if its operation key is in the set, so the set {"decrypt"} hides a visible
					// "encrypt". A null set hides all of them.
					if (operationColItem.isVisible()) {
						if (null != todoTaskSet && todoTaskSet.contains(operationColItem.getOperationKey())) {
							operationColItem.setVisible(true);
						} else {
							operationColItem.setVisible(false);
						}
					}
    			}
    		}
    	}
    	super.packageData(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        switch (key) {
            // Both tools were opened with these action IDs, so closing either one reloads the
            // list.
            case "encrypt":
            case "decrypt":
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 加密校验
     *
     * @param context
     */
    protected void encryptVerify(SrcMyTaskContext context) {
        PdsOpenControlFacade.taskVerify(context, PdsEncryptVerify.class.getSimpleName());
        // When the check passes, the context's handle info map is passed to the modal encrypt
        // tool. Otherwise only the check message is shown.
        if (context.isVerifyOk()) {
            // 校验通过打开工具
            OpenFormUtils.openDynamicPage(this.getView(), "pds_encrypttool", ShowType.Modal, PdsOpenControlUtils.getHandleInfoMap(context), new CloseCallBack(this, "encrypt"));
        } else {
            this.getView().showMessage(context.getVerifyMessage());
        }
    }

    /**
     * 解密校验
     *
     * @param context
     */
    protected void decryptVerify(SrcMyTaskContext context) {
        PdsOpenControlFacade.taskVerify(context, PdsDecryptVerify.class.getSimpleName());
        // Same pattern as encryptVerify, but the decrypt verifier decides and the decrypt tool
        // page is opened.
        if (context.isVerifyOk()) {
            // 校验通过打开工具
        	OpenFormUtils.openDynamicPage(this.getView(), "pds_decrypttool", ShowType.Modal, PdsOpenControlUtils.getHandleInfoMap(context), new CloseCallBack(this, "decrypt"));
        } else {
        	this.getView().showMessage(context.getVerifyMessage());
        }
    }

    /**
     * 终止任务校验
     *
     * @param context
     */
    protected void terminateVerify(SrcMyTaskContext context) {
        PdsOpenControlFacade.taskVerify(context, PdsTerminateVerify.class.getSimpleName());
        // A passing check caches the handle IDs as JSON because the confirm answer comes back in a
        // separate callback.
        if (context.isVerifyOk()) {
            // 校验通过 操作确认
            this.getPageCache().put("terminate", SerializationUtils.toJsonString(context.getHandleIds()));
            this.getView().showConfirm(context.getVerifyMessage(), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("terminate"));
        } else {
            // Resetting the entry means an old successful check cannot be acted on after a failed
            // one.
            this.getPageCache().put("terminate", null);
            this.getView().showMessage(context.getVerifyMessage());
        }
    }

    /**
     * 执行终止
     */
    protected void terminateHandle() {
        // Without cached IDs there is nothing confirmed to terminate.
        if (this.getPageCache().get("terminate") != null) {
            SrcMyTaskContext context = new SrcMyTaskContext();
            context.setCurrView(this.getView());
            Set<Long> handleIds = SerializationUtils.fromJsonString(this.getPageCache().get("terminate"), HashSet.class);
            context.setHandleIds(handleIds);
            PdsOpenControlFacade.taskProcess(context, PdsTerminateProcess.class.getSimpleName());
            this.getView().invokeOperation("refresh");

            // The outcome comes from the process context filled by taskProcess and is reported
            // after the refresh is requested: a success notification, or the handle message on
            // failure.
            if (context.isHandleOk()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "PdsEncryptTaskHandler_0", "scm-pds-common", new Object[] {}));
            } else {
                this.getView().showMessage(context.getHandleMessage());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Cancel leaves the cache as it is, and the next termination check replaces it.
        if (MessageBoxResult.Cancel.getValue() == evt.getResult().getValue()) {
            return;
        }
        String key = evt.getCallBackId();
        switch (key) {
            case "terminate":
                this.terminateHandle();
                break;
            default:
                break;
        }
    }

}
