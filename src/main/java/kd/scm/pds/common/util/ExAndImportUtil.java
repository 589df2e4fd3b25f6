/*
 * Static helpers for exchanging form entity data with Excel workbooks, used on both the export
 * side and the import side. Export code builds titles, writes a styled header row, writes typed
 * row cells and turns stored values into display text through getRowValByColumn and getRowVal;
 * setCellFormat then adds header comments and dropdown validations. Import code turns cell text
 * back into Boolean, Date and combo values, appending problems to a caller-owned StringBuilder
 * instead of throwing. The workbook inside ExcelDataEntity is changed in place, and the yes/no
 * text written by getRowVal is the same resource text that getBooleanVal expects when reading.
 */
package kd.scm.pds.common.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.entity.DataImportSheetHandler;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出导入通用
 */
public class ExAndImportUtil {
    /**
     * 导入标识
     */
    public static final String IMPORTDATA ="importdata";

    /**
     * 导出数据标识
     */
    public static final String EXPORT_DATA ="exportdata";

    /**
     * 导出模板标识
     */
    public static final String EXPORT_TPL ="exporttpl";

    /**
     * 上传导入标识
     */
    public static final String UPLOAD ="upload";

    /**
     * 辅助属性返回所属基础资料的东西
     */
    public static final String ASSISTANT_TYPE = "assistant_type";

    /**
     * Key in each inner map built by getAssistantProperties; it holds the base entity id, while
     * ASSISTANT_TYPE holds the assistant type id.
     */
    public static final String ASSISTANT_KEY = "assistant_key";

    /**
     * 获取导入/导出的文本
     * @param opKey 当前操作
     * @return 操作的文本
     */
    public static String getLoadingTitle(String opKey){
        // The caller gets an empty string for IMPORTDATA or any other key, because only upload and
        // the two export keys have cases.
        String loadingTitle = "";
          // Switching on a null String throws NullPointerException, so opKey must be non-null.
          switch (opKey){
              case ExAndImportUtil.UPLOAD:
                  loadingTitle = ResManager.loadKDString("导入中...", "ExAndImportUtil_0", "scm-pds-common");
                  break;
              case ExAndImportUtil.EXPORT_DATA:
              case ExAndImportUtil.EXPORT_TPL:
                  loadingTitle = ResManager.loadKDString("导出中...", "ExAndImportUtil_1", "scm-pds-common");
                  break;
          }
        return loadingTitle;
    }

    /**
     * 获取模板名称
     * @param entityKey 单据名称
     * @return 模板名称
     */
    public static String getExportTplTitle(String entityKey){
        // Plain fallback title, kept when entityKey is null or no entity type is found.
        String fileName = ResManager.loadKDString("模板", "ExAndImportUtil_2", "scm-pds-common");
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
        if(entityKey != null && null != type){
            fileName = String.format(ResManager.loadKDString("%1$s模板", "ExAndImportUtil_3", "scm-pds-common"),(type.getDisplayName().toString()));
        }
        return fileName;
    }

    /**
     * 获取导出数据的title
     * @param entityKey 实体标识
     * @return 标题
     */
    public static String getExportDataTitile(String entityKey){
        String fileName = "";
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
        if(entityKey != null && null != type){
            // Builds the display name followed by a 14-digit yyyyMMddHHmmss stamp, so repeated
            // exports get different names; the result stays empty when the entity type is missing.
            fileName = type.getDisplayName().toString()+ DateUtil.date2str(new Date(),"yyyyMMddHHmmss");
        }
        return fileName;
    }

    /**
     * 获取单元格样式（黄色底色、红色字体）
     * @param excelDataEntity 实体
     * @return 返回
     */
    public static CellStyle getCellStyle(ExcelDataEntity excelDataEntity){
        // Each call adds a new style and a new font to the workbook, so callers should create it
        // once and reuse it across cells.
        CellStyle style = excelDataEntity.getWorkbook().createCellStyle();
        style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.GENERAL);
        Font font = excelDataEntity.getWorkbook().createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        return style;
    }

    /**
     * 设置excel的头
     * @param excelDataEntity 实体
     * @param columnTitleList 标题列
     * @param titleRowIndex 标题行号
     * @throws IOException 写入失败
     */
    public static void setExcelHeaderCustom(ExcelDataEntity excelDataEntity, List<String> columnTitleList, int titleRowIndex) throws IOException {
        // Titles are copied into a new list before being written to the row.
        List<String> header = new ArrayList<>();
        header.addAll(columnTitleList);// 标题列
        // Sheet index 0 is fixed, so the header always goes on the first sheet at titleRowIndex.
        excelDataEntity.createRow(0, titleRowIndex);
        excelDataEntity.setRowValue(0, header, titleRowIndex);

        for(int i=0;i< columnTitleList.size();i++){
            // Only the columns covered by columnTitleList are styled, and each gets its own
            // makeStyle(1) result.
            excelDataEntity.setStyle(0, titleRowIndex, i, excelDataEntity.makeStyle(1));
        }
    }

    /**
     * Writes one value per column starting at column 0 and always returns true; the target row
     * must already exist.
     */
    public static boolean setRowValue(ExcelDataEntity excelDataEntity,int sheetIx, int rowIndex, List<Object> rowData)
            throws IOException {
        Sheet sheet = excelDataEntity.getWorkbook().getSheetAt(sheetIx);
        // A single text-format style ("@") is shared by every text cell of this row, so Excel
        // keeps strings such as "007" as text instead of turning them into numbers.
        CellStyle cellStyle = excelDataEntity.getWorkbook().createCellStyle();
        DataFormat dataFormat = excelDataEntity.getWorkbook().createDataFormat();
        cellStyle.setDataFormat(dataFormat.getFormat("@"));

        // getRow returns null for a row that was never created, and the loop would then fail on
        // createCell.
        Row row = sheet.getRow(rowIndex);
        for (int i = 0; i < rowData.size(); i++) {
            Object data = rowData.get(i);
            if (data instanceof String) {
                row.createCell(i).setCellValue(String.valueOf(data));
                row.getCell(i).setCellStyle(cellStyle);
            } else if (data instanceof Double) {
                row.createCell(i).setCellValue((Double) data);
            } else if (data instanceof BigDecimal) {
                row.createCell(i).setCellValue(((BigDecimal)data).doubleValue());
            } else if (data instanceof Calendar) {
                row.createCell(i).setCellValue((Calendar) data);
            } else if (data instanceof Date) {
                row.createCell(i).setCellValue((Date) data);
            } else if (data instanceof Boolean) {
                row.createCell(i).setCellValue((Boolean) data);
            } else {
                // Any other type, including null, is written through String.valueOf, so a null
                // becomes the text "null" in a text-formatted cell.
                row.createCell(i).setCellValue(String.valueOf(data));
                row.getCell(i).setCellStyle(cellStyle);
            }
        }

        return true;
    }

    /**
     * 单元格每行的值
     * @param col 列头
     * @param pro       字段
     * @param column    字段名称
     * @param columnVal 字段值
     * @return 值信息
     */
    public static Object getRowVal(DynamicObject col,IDataEntityProperty pro, String column, Object columnVal,int scale,int i){
        // Turns a stored value into export text; the result is "" for null, zero or a basedata
        // object without a name property.
        Object val = "";
        if (columnVal == null) {
            val = "";
        } else if (columnVal instanceof DynamicObject) {
            DynamicObject dyVal = (DynamicObject) columnVal;
            // 获取基础资料名称属性
            DynamicProperty property = dyVal.getDynamicObjectType().getProperty("name");
            if (null != property) {
                val = dyVal.get(property);
            }
        } else if (columnVal instanceof BigDecimal) {
            // compareTo ignores scale, so 0, 0.00 and 0.000 all export as blank; other values are
            // rounded HALF_UP, e.g. 2.345 with scale 2 gives 2.35.
            if (BigDecimal.ZERO.compareTo(((BigDecimal) columnVal)) == 0) {
                val = "";
            } else {
                val = ((BigDecimal) columnVal).setScale(scale, RoundingMode.HALF_UP);
            }
        } else if (columnVal instanceof Boolean) {
            if ((boolean) columnVal) {
                // Localized yes/no text, the same resource keys that getBooleanVal matches on
                // import.
                val = ResManager.loadKDString("是", "ExAndImportUtil_4",
                        "scm-pds-common");
            } else {
                val = ResManager.loadKDString("否", "ExAndImportUtil_5",
                        "scm-pds-common");
            }
        } else if (columnVal instanceof Date) {
            if (pro instanceof DateTimeProp) {
                // Date-time properties use their own configured format, and any other date falls
                // back to yyyy-MM-dd.
                val = ((DateTimeProp) pro).getDateFormat().format(columnVal);
            } else {
                val = DateUtil.date2str((Date) columnVal, "yyyy-MM-dd");
            }
        } else {
            // 获取枚举和基础资料用
            DynamicProperty property = col.getDynamicObjectType().getProperty(column);
            if (null != property && property instanceof ComboProp) {
                // 显示枚举
                ComboProp comboPro = (ComboProp)property;
                String comboName = comboPro.getItemByName(String.valueOf(columnVal));
                if(StringUtils.isNotEmpty(comboName)) {
                    columnVal = comboName;
                }
            }
            val = columnVal;
        }
        return val;
    }

    /**
     * 设置错误文件的格式
     * @param excelDataEntity 实体
     * @param commentMap 注释
     * @param cellRangeListMap 枚举
     */
    public static void setCellFormat(ExcelDataEntity excelDataEntity, Map<String, String> commentMap,Map<String, List<String>> cellRangeListMap, int titleIndex){
        // The cast means only XSSF (.xlsx) workbooks work, and a sheet named "Sheet0" must exist;
        // column i of the title row is matched to columnKeyList index i.
        XSSFWorkbook wb = (XSSFWorkbook)excelDataEntity.getWorkbook();
        XSSFSheet sheet = wb.getSheet("Sheet0");
        List<String> columnKeyList = excelDataEntity.getColumnKeyList();
        for(int i=0;i<columnKeyList.size();i++){
            String columnKey = columnKeyList.get(i);
            String commentStr = commentMap.get(columnKey);
            if(null != commentStr){
                // 定义注释的大小和位置
                XSSFClientAnchor anChor = null;
                // 根据提示的数据长度动态设置注释框的大小
                if(commentStr.length()>100){
                    anChor = new XSSFClientAnchor(0, 0, 0, 0, 1, 1, 5, 6);
                }else if(commentStr.length()>50){
                    anChor = new XSSFClientAnchor(0, 0, 0, 0, 2, 2, 5, 6);
                }else{
                    anChor = new XSSFClientAnchor(0, 0, 0, 0, 3, 3, 5, 6);
                }

                XSSFDrawing draw = sheet.createDrawingPatriarch();
                // 创建注释
                XSSFComment comment = draw.createCellComment(anChor);
                // 输入注释内容
                comment.setString(new XSSFRichTextString(commentStr));
                // 注释指定列
                sheet.getRow(titleIndex).getCell(i).setCellComment(comment);
            }
            //生成下拉框
            List<String> cellRangeList = cellRangeListMap.get(columnKey);
            // Columns with no entry or an empty list get no dropdown.
            if(null != cellRangeList && cellRangeList.size()>0){
                // 下拉框作用范围：当前列的第2行至第65536行
                CellRangeAddressList regions = new CellRangeAddressList(1, 65535, i, i);
                //下拉可选值绑定
                DataValidationHelper helper = sheet.getDataValidationHelper();
                // The explicit list restricts input in that column to exactly these strings.
                DataValidationConstraint constraint = helper.createExplicitListConstraint(cellRangeList.toArray(new String[]{}));
                XSSFDataValidation validation =  (XSSFDataValidation) helper.createValidation(constraint, regions);
                sheet.addValidationData(validation);
            }
        }
    }

    /**
     * 获取字段的值
     * @param view 视图
     * @param pro 字段
     * @param col 列头
     * @param column 字段名称
     * @param i 循环次数
     * @return 字段的值
     */
    public static Object getRowValByColumn(IFormView view, IDataEntityProperty pro, DynamicObject col, String column, int i){
        // Returns "" when pro is null and the control is missing or is not a basedata edit.
        Object columnVal = "";
        if(null == pro){
            // A null pro means the column is not a property of the entry, so the value is read
            // through the form control bound to that key.
            Control control = view.getControl(column);
            if(null != control && control instanceof BasedataPropEdit){
                //基础资料
                BasedataPropEdit bdPro = (BasedataPropEdit)control;
                String refBdPro = bdPro.getRefBasedataProp();
                String refBdDisPro = bdPro.getRefDisplayProp();
                // Reads a nested path such as "refProp.displayProp" so the referenced basedata's
                // display field is exported.
                columnVal = col.get(refBdPro+"."+refBdDisPro);
            }
        }else{
            columnVal = col.get(column);
        }
        return columnVal;
    }

    /**
     * 获取实体对象的基础资料的属性
     */
    public static Map<String, String> getDynamicBdProperties(IDataEntityType objType) {
        // Maps each top-level basedata property name to its base entity id; a null objType gives
        // an empty map.
        Map<String, String> bdMap = new HashMap<>();
        if (objType != null) {
            DataEntityPropertyCollection proptiesCol = objType.getProperties();
            Iterator<IDataEntityProperty> iterator = proptiesCol.iterator();
            while (iterator.hasNext()) {
                IDataEntityProperty iDataEntityProperty = iterator.next();
                // Assistant properties are skipped here so that they appear only in
                // getAssistantProperties.
                if(iDataEntityProperty instanceof AssistantProp){
                    continue;
                }
                if (iDataEntityProperty instanceof BasedataProp) {
                    bdMap.put(iDataEntityProperty.getName(), ((BasedataProp) iDataEntityProperty).getBaseEntityId());
                }
            }
        }
        return bdMap;
    }

    /**
     * 获取实体对象的辅助属性资料
     */
    public static Map<String, Map<String,String>> getAssistantProperties(IDataEntityType objType) {
        // Unlike getDynamicBdProperties, a null objType is not guarded here and will throw.
        Map<String, Map<String,String>> assisbdMap = new HashMap<>(1);
        DataEntityPropertyCollection proptiesCol = objType.getProperties();
        for (IDataEntityProperty iDataEntityProperty : proptiesCol) {
            if(!(iDataEntityProperty instanceof AssistantProp)){
                continue;
            }
            // Each assistant property name maps to its assistant type id under ASSISTANT_TYPE and
            // its base entity id under ASSISTANT_KEY.
            Map<String,String> assistantMap = new HashMap<>(2);
            assistantMap.put(ASSISTANT_TYPE,((AssistantProp)iDataEntityProperty).getAsstTypeId());
            assistantMap.put(ASSISTANT_KEY,((AssistantProp)iDataEntityProperty).getBaseEntityId());
            assisbdMap.put(iDataEntityProperty.getName(), assistantMap);
        }
        return assisbdMap;
    }

    /**
     * 获取基础资料的code
     */
    public static String getBdPro(IDataEntityProperty pro,String column){
        // 基础资料显示字段
        String bdMatchPro = "number";
        if(pro instanceof BasedataProp){
            bdMatchPro = ((BasedataProp) pro).getNumbProp().getName();
        }
        return bdMatchPro;
    }

    /**
     * 获取布尔类型的值
     * @param pro 字段
     * @param val 值
     * @param msg 消息
     * @return 返回布尔类型
     */
    public static Object getBooleanVal(IDataEntityProperty pro,Object val, StringBuilder msg){
        // Returns TRUE or FALSE only for an exact match of the localized yes/no text; anything
        // else, including null, leaves "" and adds an error line to msg, so callers must check msg
        // rather than the return value.
        Object returnVal = "";
        if(ResManager.loadKDString("是", "ExAndImportUtil_4", "scm-pds-common").equals(String.valueOf(val))){
            returnVal = Boolean.TRUE;
        }else if(ResManager.loadKDString("否", "ExAndImportUtil_5", "scm-pds-common").equals(String.valueOf(val))){
            returnVal = Boolean.FALSE;
        }else{
            msg.append(String.format(ResManager.loadKDString("属性“%1$s”是布尔类型，只能输入“是”或者“否”。", "ExAndImportUtil_6", "scm-pds-common"),pro.getDisplayName()));
            msg.append('\n');
        }
        return returnVal;
    }

    /**
     * 获取日期的值
     * @param pro 字段
     * @param val 值
     * @param msg 消息
     * @return 返回日期的值
     */
    public static Object getDateVal(IDataEntityProperty pro,Object val, StringBuilder msg){
        Object returnVal = "";
        // Null or blank input returns null without an error message.
        if(null != val && String.valueOf(val).trim().length()>0){
            String str = String.valueOf(val).trim();
            // The separators '.', '|' and '/' become '-', so yyyy/MM/dd and yyyy.MM.dd also parse.
            String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them
            // over; text after a valid date, such as a time, is ignored by parse(String).
            df.setLenient(false);
            try {
                returnVal = df.parse(newStr);
            } catch (ParseException e) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的日期格式，格式如下：YYYY-MM-DD。", "ExAndImportUtil_7", "scm-pds-common"),pro.getDisplayName()));
                msg.append('\n');
                // A parse failure both records a message and returns null.
                returnVal = null;
            }
        }else{
            returnVal=null;
        }
        return returnVal;
    }

    /**
     * 获取日期的值
     * @param pro 字段
     * @param val 值
     * @param msg 消息
     * @return 返回日期的值
     */
    public static Object getDateTimeVal(IDataEntityProperty pro,Object val, StringBuilder msg){
        Object returnVal = "";
        if(null != val && String.valueOf(val).trim().length()>0){
            String str = String.valueOf(val).trim();
            // The same separator rules as getDateVal apply, but the time part is required, so
            // input with only a date fails here.
            String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setLenient(false);
            try {
                returnVal = df.parse(newStr);
            } catch (ParseException e) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的长日期格式，格式如下：YYYY-MM-DD HH:MM:SS。", "ExAndImportUtil_8", "scm-pds-common"),pro.getDisplayName()));
                msg.append('\n');
                returnVal = null;
            }
        }else{
            returnVal=null;
        }
        return returnVal;
    }

    /**
     * 获取枚举的值
     * @param property 字段
     * @param val 值
     * @param msg 消息
     * @return 返回值
     */
    public static Object getComobVal(IDataEntityProperty property,Object val, StringBuilder msg){
        // Returns "" when the property is not a combo field or the text is empty, with no message
        // in that case.
        Object returnVal = "";
        // 验证枚举的名称与值
        if(StringUtils.isNotEmpty(String.valueOf(val)) && null != property && property instanceof ComboProp){
            ComboProp comboPro = (ComboProp)property;
            // Input that is already a valid item value is passed through; otherwise the item names
            // are searched so users may type the display name.
            if(!comboPro.isExistItem(String.valueOf(val))){
                List<ValueMapItem> itemList = comboPro.getComboItems();
                boolean isFindVal = false;
                StringBuilder nameSb = new StringBuilder();
                for(ValueMapItem item:itemList){
                    if(nameSb.length()>0){
                        nameSb.append("，").append(item.getName());
                    }else{
                        nameSb.append(item.getName());
                    }
                    if(item.getName().toString().equals(String.valueOf(val))){
                        // A matching name is turned into that item's stored value.
                        returnVal = item.getValue();
                        isFindVal = true;
                        break;
                    }
                }
                if(!isFindVal){
                    // When no name matches, the loop has run through every item, so nameSb lists
                    // all names for the message.
                    msg.append(String.format(ResManager.loadKDString("属性“%1$s”的值“%2$s”不在枚举项之中，枚举项包含：%3$s。", "ExAndImportUtil_12", "scm-pds-common"),property.getDisplayName(),val,nameSb.toString()));
                    msg.append('\n');
                }
            }else{
                returnVal = val;
            }
        }
        return returnVal;
    }

    /**
     * 验证价格是否满足小数位数
     * @param pro 属性
     * @param decimalValStr 数量字符串
     * @param priceprecision 价格的精度
     * @param msg 错误信息
     */
    public static void validatePriceVal(IDataEntityProperty pro,String decimalValStr,int priceprecision, StringBuilder msg){
        // 验证小数位数
        String[] split = decimalValStr.split("\\.");
        // Values with no dot, or with more than one dot, are not checked.
        if(split.length == 2 ){
            // The fraction digits are parsed as a number, so a non-digit fraction throws
            // NumberFormatException.
            BigDecimal decimal = new BigDecimal(split[1]);
            // Trailing zeros still count toward the length once the fraction is non-zero: "1.500"
            // with precision 2 fails, while "1.000" passes.
            if(decimal.compareTo(BigDecimal.ZERO)>0 && split[1].length() > priceprecision){
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”不能超过%2$s位小数。", "ExAndImportUtil_11", "scm-pds-common"),pro.getDisplayName(),priceprecision));
                msg.append('\n');
            }
        }
    }

    /**
     * 验证导入数据
     * @param handler 句柄
     * @param view 视图
     * @param entryKey 分录标识
     * @param isAddNew 是否新增分录
     * @return 是否验证通过
     */
    public static boolean validateImportData(DataImportSheetHandler handler,IFormView view,String entryKey,boolean isAddNew){
        // Rows before getStartImportRowIndex are header rows, so the data count is size minus that
        // index; for example, 5 rows with start index 2 gives 3 data rows.
        int importRowCount = handler.getRows().size();
        if(importRowCount <= handler.getStartImportRowIndex()){
            view.showMessage(ResManager.loadKDString("导入数据为空，请确认导入文件是否正确。", "ExAndImportUtil_9",
                    "scm-pds-common"));
            return false;
        }
        // When new entry rows are not allowed, the file must have exactly as many data rows as the
        // entry already has, e.g. 3 data rows for 3 existing rows.
        if(!isAddNew){
            int rowCount = view.getModel().getEntryRowCount(entryKey);
            if(rowCount != importRowCount-handler.getStartImportRowIndex()){
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(String.format(ResManager.loadKDString("不允许导入新增分录，只允许导入%1$s条数据。", "ExAndImportUtil_10", "scm-pds-common"),rowCount));
                view.showMessage(msgSb.toString());
                return false;
            }
        }
        return true;
    }
}
