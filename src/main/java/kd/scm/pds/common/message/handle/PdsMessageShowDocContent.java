/*
 * Rebuilds the per-supplier content pages of a notice after its send types are chosen. It checks
 * that send types exist and that each has a valid template, then clears the old tab pages. It then
 * walks the letters entry grouped by letter type, writing supplier id and send type into the
 * shared supplier parameter maps held by the context. The first new supplier gets its content page
 * opened, the maps are written back to the letters entry, and a letter-type tree of suppliers is
 * built when a view is present.
 */
package kd.scm.pds.common.message.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.message.IPdsMessageHandle;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageFacade;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 * 项目:供采云(SCM)-PDS采购寻源-通知书/中标通知书/预中标通知书<br>
 * 功能:单据内容页签控制和多页签显示<br>
 */
public class PdsMessageShowDocContent implements IPdsMessageHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        showDocContent(context);
    }

    private void showDocContent(PdsMessageContext context) {
        DynamicObject notifyObj = context.getBillObj();
        Map<String,String> sendTypeMap = PdsMessageUtils.getSendTypeBySrcBillType(context);
        // Keys are letter types and values are send-type strings; with no view an empty map is not
        // stopped here, so the loops below do nothing and only the write-back runs.
        if (sendTypeMap.size() == 0 && null != context.getView()) { // 发送方式为空
            context.getView().showMessage(ResManager.loadKDString("请选择发送方式。",
                    "PdsMessageShowDocContent_0", "scm-pds-common", new Object[0]));
            return;
        }
        // 校验发送方式模板
        for (Map.Entry<String,String> sendTypeMapEntry : sendTypeMap.entrySet()) {
            // The first failing template check ends the whole method before old tab pages are
            // removed, so the current pages stay as they were.
            boolean result = PdsMessageFacade.verifySendTypeTpl(context,sendTypeMapEntry.getKey(),sendTypeMapEntry.getValue());
            if (!result) {
                return;
            }
        }
        // 移除多页签内容
        if (null != context.getView()) {
            PdsMessageUtils.removeAllHisTabPage(context);
        }

        Set<Long> supplierIdsSet = new HashSet<>();
        // 获取供应商内容参数
        PdsMessageFacade.getLettersSupMap(context);
        Map<Long,Map<String,Object>> lettersSupMap = context.getLettersSupMap();

        DynamicObjectCollection lettersEntry = notifyObj.getDynamicObjectCollection("lettersentry");
        Map<String,List<String>> lettersType_pageIdList = new HashMap<>(16);

        final Map<Object,List<DynamicObject>> lettersType_objMap = lettersEntry.stream()
                .collect(Collectors.groupingBy(letterRow -> letterRow.getString("letterstype")));

        String titleAndPageId = null;
        for (Map.Entry<String,String> sendTypeMapEntry : sendTypeMap.entrySet()) {
            List<DynamicObject> supObjList = lettersType_objMap.get(sendTypeMapEntry.getKey());
            if (null == supObjList) { // 不处理当前信息类型
                continue;
            }
            String sendType = sendTypeMapEntry.getValue();
            PdsMessageFacade.updateLettersSupMap(context, lettersSupMap, sendTypeMapEntry.getKey(), sendType);
            Map<String,Object> params = new HashMap<>(16);
            List<String> supList= new ArrayList<>(16);
            for (DynamicObject row : supObjList) {
                DynamicObject supplier = row.getDynamicObject("letterssupplier");
                if (supplier == null) {
                    continue;
                } else {
                    long supId = supplier.getLong("id");
                    // The set spans all letter types, so a supplier listed under two types is kept
                    // only under whichever type the map iterates first.
                    if(!supplierIdsSet.add(supId)) {
                        continue; // 重复供应商不再处理
                    }
                    // This is the context's own map for the supplier, so the two puts below change
                    // the data that setLettersEntryValue later writes back.
                    params = lettersSupMap.get(supId);
                    params.put("supplierid", supId);
                    params.put("sendtype", sendType);
                    String supName = supplier.getString("name");
                    // Tree entries take the form name:id, e.g. "SupA:1001".
                    supList.add(supName + ":" + supId);
                    // Only the first kept supplier across all letter types opens a page; later
                    // suppliers only appear in the tree lists.
                    if (null == titleAndPageId && null != context.getView()) {
                        // 加载一个供应商信息进行显示
                        titleAndPageId = PdsMessageUtils.openContentPage(context, supName, params, 1);
                    }
                }
            }
            // A letter type whose rows all lack or repeat a supplier still gets an entry, with an
            // empty list.
            lettersType_pageIdList.put(sendTypeMapEntry.getKey(), supList);
        }

        PdsMessageFacade.setLettersEntryValue(context, lettersSupMap);
        // 构建树数据
        if (null != context.getView()) {
            PdsMessageFacade.buildTreeData(context, lettersType_pageIdList);
        }
    }
}
