/*
 * Checks required fields on a bill held in PdsMustInputValidatorData and gathers one message line
 * per empty value. Keys are either a plain header field or "entry.field". For a dotted key, the
 * entry is first looked up in a sub-entry map built from the form's entry grids. A key found there
 * is checked through its parent entry's rows, and any other dotted key is checked as a top-level
 * entry. All messages are joined, and success is set only after every key has been checked.
 */
package kd.scm.pds.common.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.util.PdsCompConfigUtil;

import org.apache.commons.collections.CollectionUtils;

public class PdsDefaultMustInputValidator implements ISrcValidator{
    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog(PdsDefaultMustInputValidator.class);
    
    @Override
    public void validate(SrcValidatorData validatorData) {
        // Other SrcValidatorData types pass through without their success flag being changed.
        if(validatorData instanceof PdsMustInputValidatorData){
            PdsMustInputValidatorData mustInputValidatorData = (PdsMustInputValidatorData)validatorData;
            StringBuilder validateMsg = new StringBuilder();
            
            Map<String, String> mustInputProMap = mustInputValidatorData.getMustInputProMap();
            
            // Built once before the loop; without a view the map is empty, so every dotted key is
            // checked as a top-level entry.
            Map<String, String> subEntryParentKeyMap = getSubEntryParentKeyMap(mustInputValidatorData);
            
            for (Map.Entry<String, String> mustInputProEntry : mustInputProMap.entrySet()) {
                String proKey = mustInputProEntry.getKey();
                
                // Only the first two segments are used: "entryentity.price" gives entry
                // entryentity and field price, and any third segment is ignored.
                String[] fieldKeys = proKey.split("\\.");
                String fieldKey = null;
                String entryKey = null, parentEntryKey;
                
                if(fieldKeys.length > 1) {
                    entryKey = fieldKeys[0];
                    fieldKey = fieldKeys[1];
                } else {
                    fieldKey = proKey;
                }        
                
                // The map value is the display name that appears in the message.
                String displayName = mustInputProEntry.getValue();
                
                if(null == entryKey) {
                    validateMsg.append(volidateHead(mustInputValidatorData, fieldKey, displayName));
                }else {
                    parentEntryKey = subEntryParentKeyMap.get(entryKey);
                    
                    String msg = "";
                    if(null != parentEntryKey) {
                        msg = volidateSubEntry(mustInputValidatorData, parentEntryKey, entryKey, fieldKey, displayName);
                    } else {
                        msg = volidateEntry(mustInputValidatorData, entryKey, fieldKey, displayName);
                    }
                    
                    if(msg.length() > 0) {
                        validateMsg.append(msg);
                    }
                }
            }
            
            // Any message text means failure, and the whole joined text becomes the result
            // message.
            if(validateMsg.length()>0){
                mustInputValidatorData.setSucced(false);
                mustInputValidatorData.setMessage(validateMsg.toString());
            }else {
                mustInputValidatorData.setSucced(true);
            }
        }
    }
    
    /**
     * For each distinct entry prefix among the required keys, the form control with that key is
     * cast to EntryGrid, and each of its sub-entry grid keys is mapped to that entry key.
     */
    private Map<String, String> getSubEntryParentKeyMap(PdsMustInputValidatorData validatorData){
        
        Map<String, String> mustInputProMap = validatorData.getMustInputProMap();
        Set<String> hasGetEntryKey = new HashSet<>(8);
        Map<String, String> subEntryParentKeyMap = new HashMap<>(8);
        
        for (Map.Entry<String, String> mustInputProEntry : mustInputProMap.entrySet()) {
            String proKey = mustInputProEntry.getKey();
            
            String[] fieldKeys = proKey.split("\\.");
            String entryKey = null;
            if(fieldKeys.length > 1) {
                entryKey = fieldKeys[0];
                
                // Several fields can share one entry, so each entry grid is queried only once.
                if(hasGetEntryKey.contains(entryKey)) {
                    continue;
                }
                
                IFormView view = validatorData.getView();
                if(null != view) {
                    EntryGrid entryGrid = (EntryGrid)view.getControl(entryKey);
                    if(null != entryGrid) {
                        // The entry key is recorded before its sub-entry list is read, so a grid
                        // with no sub-entries is still not queried again.
                        if(hasGetEntryKey.add(entryKey)) {
                            List<String> subEntryKeyList = entryGrid.getSubEntryGrids();
                            if(null == subEntryKeyList) {
                                continue;
                            }
                            
                            for (String subEntrykey : subEntryKeyList) {
                                subEntryParentKeyMap.put(subEntrykey, entryKey);
                            }
                        }
                    }
                }
            }
        }
        
        return subEntryParentKeyMap;
    }
    
    /**
     * 
     *  表头校验，支持普通字段和附件面板校验
     */
    public String volidateHead(PdsMustInputValidatorData validatorData, String fieldKey, String displayName){
        
        boolean isValidate = true; // 校验结果
        Object proVal = null; // 字段值
        
        DynamicObject data = validatorData.getBillObj();
        
        IFormView view = validatorData.getView();
        Control control = null;
        
        if(null != view) {
            control = view.getControl(fieldKey);
        }
        
        if(null != control && control instanceof AttachmentPanel) {
            List<Map<String, Object>> attachmentData = ((AttachmentPanel)control).getAttachmentData();
            if(CollectionUtils.isEmpty(attachmentData)) {
                isValidate = false;
            }
        } else {
            proVal = data.get(fieldKey);
            
            isValidate = (null == proVal) ? false : PdsCompConfigUtil.isValidate(proVal, fieldKey);
        }
        
        StringBuilder validateMsg = new StringBuilder();
        if(!isValidate){
            validateMsg.append(String.format(ResManager.loadKDString("%1$s不能为空。\r\n", "PdsDefaultMustInputValidator_2", "scm-pds-common"), displayName));
        }
        return validateMsg.toString();
    }
    
    /**
     * Checks the field in every row of the entry and reports rows by 1-based number; an exception
     * is logged, and the messages gathered so far are returned.
     */
    public String volidateEntry(PdsMustInputValidatorData validatorData, String entryKey, String fieldKey, String displayName) {
        boolean isValidate = true;
        Object proVal = null;
        DynamicObject data = validatorData.getBillObj();
        
        StringBuilder validateMsg = new StringBuilder();
        
        try{
            DynamicObjectCollection cols = data.getDynamicObjectCollection(entryKey);
            
            for(int i=0; i<cols.size(); i++){
                // The isUnValidRow hook lets subclasses skip rows; by default no row is skipped.
                if(isUnValidRow(cols.get(i), entryKey, i)) {
                    continue;
                }
                
                proVal = cols.get(i).get(fieldKey);
                
                isValidate = PdsCompConfigUtil.isValidate(proVal, fieldKey);
                
                if(!isValidate){
                    validateMsg.append(String.format(ResManager.loadKDString("第%1$s行“%2$s”不能为空。\r\n", "PdsDefaultMustInputValidator_5", "scm-pds-common"), i+1, displayName));
                }
            }
        } catch (Exception e){
            log.error("#####数据校验异常：" + ExceptionUtil.getStackTrace(e));
        }
        
        return validateMsg.toString();
    }
    
    /**
     * Overridable row filter; returning true leaves the row out of the required check.
     */
    public boolean isUnValidRow(DynamicObject row, String entryKey, int index) {
        return false;
    }
    
    /**
     * Walks the parent entry's rows and then each row's sub-entry rows. The second sub-row of the
     * first parent row is reported as row 1 and row 2.
     */
    public String volidateSubEntry(PdsMustInputValidatorData validatorData, String parentEntryKey, String entryKey, String fieldKey, String displayName) {
        boolean isValidate = true;
        Object proVal = null;
        DynamicObject data = validatorData.getBillObj();

        StringBuilder validateMsg = new StringBuilder();

        try{
            DynamicObjectCollection cols = data.getDynamicObjectCollection(parentEntryKey);

            for(int i=0; i<cols.size(); i++){
                // The hook receives the sub-entry key but the parent row and its index.
                if(isUnValidRow(cols.get(i), entryKey, i)) {
                    continue;
                }

                DynamicObjectCollection subCols = cols.get(i).getDynamicObjectCollection(entryKey);
                for(int j=0; j<subCols.size(); j++){
                    proVal = subCols.get(j).get(fieldKey);
                    isValidate = PdsCompConfigUtil.isValidate(proVal, fieldKey);
                    if(!isValidate){
                        validateMsg.append(String.format(ResManager.loadKDString("第%1$s行分录的第%2$s行%3$s不能为空。\r\n", "PdsDefaultMustInputValidator_4", "scm-pds-common"), i+1, j+1, displayName));
                    }
                }
            }
        } catch (Exception e){
            log.error("#####数据校验异常：" + ExceptionUtil.getStackTrace(e));
        }

        return validateMsg.toString();
    }

}
