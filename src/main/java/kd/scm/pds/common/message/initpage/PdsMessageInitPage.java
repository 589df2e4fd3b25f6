/*
 * Initialises the notice page. A new or updated notice rebuilds its content through the facade.
 * Any other notice replays the saved letters entry: each supplier is listed once, under the first
 * letter type it appears in, the first supplier's page is opened, and the letter-type tree is
 * built. Afterwards, when a view exists, the resend control is hidden unless the bill status and
 * the supplier entries allow a resend.
 */
package kd.scm.pds.common.message.initpage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.message.IPdsMessageInitPage;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageFacade;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 * 项目:供采云(SCM)-PDS采购寻源-通知书/中标通知书/预中标通知书<br>
 * 功能:初始化页面(附件、供应商内容、通知书入口、树)<br>
 */
public class PdsMessageInitPage implements IPdsMessageInitPage {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        initPage(context);
    }


    /*
     * 初始化页面
     */
    private void initPage(PdsMessageContext context) {
        String isupdate = PdsMessageUtils.isUpdate(context);
        String isNew = PdsMessageUtils.isNew(context);
        // The saved-entry path is taken only when isNew is null and isupdate is not "1"; otherwise
        // the facade re-derives the content from the send types.
        if (null == isNew && !"1".equals(isupdate)) {
            showLettersSupContent(context);
        } else {
            PdsMessageFacade.showDocContent(context);
        }
        if (null!=context.getView()) {
			// isResendVisible reads the view's model, so it is only called inside the view check.
			if (!isResendVisible(context)) {
				context.getView().setVisible(false, "resend");
			}
		}
		
    }
    
    public boolean isResendVisible(PdsMessageContext context) {
		
    	// Resend needs status "C" and at least one supplier entry with entrystatus "A"; e.g.
    	// status "C" with entries A and B shows it, while status "C" with only B entries hides it.
    	String billStatus = context.getView().getModel().getDataEntity().getString("billstatus");
		boolean isResend = "C".equals(billStatus);
		if (!isResend) {
			return false;
		}
    	// 判断供应商分录是否有状态为A的供应商
		DynamicObjectCollection rows = context.getView().getModel().getDataEntity(true).getDynamicObjectCollection("supplierentry");
		if (rows.size() == 0) {
			return false;
		}
		return rows.stream().anyMatch(e -> "A".equals(e.getString("entrystatus")));
	}

    private void showLettersSupContent(PdsMessageContext context) {
        Set<Long> supplierIdsSet = new HashSet<>();
        DynamicObject notifyObj = context.getBillObj();
        DynamicObjectCollection lettersEntry = notifyObj.getDynamicObjectCollection("lettersentry");
        Map<String,List<String>> lettersType_pageIdList = new HashMap<>(16);
        final Map<Object,List<DynamicObject>> lettersType_objMap = lettersEntry.stream()
                .collect(Collectors.groupingBy(letterRow -> letterRow.getString("letterstype")));

        String titleAndPageId = null;
        Map<String, String> lettersType_sendTypesMap = PdsMessageUtils.getSendTypeBySrcBillType(context);
        for (Map.Entry<String,String> lettersType_sendType : lettersType_sendTypesMap.entrySet()) {
            List<DynamicObject> supObjList = lettersType_objMap.get(lettersType_sendType.getKey());
            if (null == supObjList) {
                continue;
            }
            String sendType = lettersType_sendType.getValue();
            // One params map serves every row of this letter type; each row's setParamMap call and
            // supplierid put overwrite the keys left by the previous row.
            Map<String,Object> params = new HashMap<>(16);
            params.put("sendtype", sendType);
            // Send types are comma separated, e.g. "a,b" gives two types that are passed to
            // setParamMap.
            String[] types = sendType.split(",");
            List<String> supList= new ArrayList<>(16);
            for (DynamicObject row : supObjList) {
                // Runs for every row, including rows without a supplier or with a repeated one,
                // before those rows are skipped.
                PdsMessageFacade.setParamMap(context, params, types, row);

                DynamicObject supplier = row.getDynamicObject("letterssupplier");
                if (null == supplier) {
                    continue;
                } else {
                    long supId = supplier.getLong("id");
                    // Because the set spans all letter types, a supplier is listed only under the
                    // first type it appears in during iteration.
                    if(!supplierIdsSet.add(supId)){
                        continue; // 重复供应商不再处理
                    }
                    params.put("supplierid", supId);
                    String supName = supplier.getString("name");
                    supList.add(supName + ":" + supId);
                    // Only the first kept supplier across all types gets a page opened; this path
                    // makes no view check.
                    if (null == titleAndPageId) {
                        // 加载一个供应商信息进行显示
                        titleAndPageId = PdsMessageUtils.openContentPage(context, supName, params, 1);
                    }
                }
            }
            lettersType_pageIdList.put(lettersType_sendType.getKey(),supList);
        }
        // 构建树数据
        PdsMessageFacade.buildTreeData(context, lettersType_pageIdList);
    }
}
