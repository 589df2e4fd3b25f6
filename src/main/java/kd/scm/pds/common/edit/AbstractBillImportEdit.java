/*
 * Form plugin base class that exports an entry grid to an xlsx workbook and imports such a
 * workbook back into the same entry, matching each sheet row to an existing entry row by a unique
 * key. Toolbar clicks and uploads first ask ImAndExportServiceFactory for a service built from a
 * context, and the built-in path runs only when the factory returns none. Export builds the
 * columns, then the header, then the cell formats, then the body. Import checks the template,
 * groups the current rows by unique key and converts each cell through getVal. It then updates
 * matched rows in place and collects new rows in a TableValueSetter, which it creates in one
 * batch. Subclasses adapt this through protected hooks that by default do nothing or return
 * neutral values.
 */
package kd.scm.pds.common.edit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.pds.common.entity.DataImportSheetHandler;
import kd.scm.pds.common.exandimport.ExportContext;
import kd.scm.pds.common.exandimport.ExportService;
import kd.scm.pds.common.exandimport.ImAndExportServiceFactory;
import kd.scm.pds.common.exandimport.ImportContext;
import kd.scm.pds.common.exandimport.ImportService;
import kd.scm.pds.common.util.ExAndImportUtil;
import kd.scm.pds.common.util.PdsMetadataUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Registered as upload listener on both toolbars and as item-click listener on the advanced
 * toolbar. State filled during one import (dataRows, bdProMap, assistantProMap) is read later by
 * getVal and updateOrInsertRow, so those methods rely on importData having set it first.
 */
public abstract class AbstractBillImportEdit extends AbstractFormPlugin implements UploadListener {

    /**
     * Upload callback key accepted by the built-in import, along with "import" and "tblimport";
     * any other key is ignored.
     */
    protected static final String IMPORTDATA = "importdata";
    /**
     * Item keys handled by itemClick; clicks on any other key do nothing.
     */
    protected static final String EXPORT_DATA = "exportdata";
    protected static final String EXPORT_TPL = "exporttpl";
    /**
     * Operation key passed to getLoadingTitle while an uploaded file is imported.
     */
    public static final String UPLOAD = "upload";

    /**
     * Set from the sheet handler in importData. It maps the sheet row index to a map from column
     * index to cell text, and includes the title row, whose size fixes how many columns are read.
     */
    public Map<Integer, Map<Integer, String>> dataRows; // 导入的数据
    /**
     * Entry column key to the base data entity key it refers to, rebuilt on each import; getVal
     * returns null for a base data column missing from this map.
     */
    protected Map<String, String> bdProMap; // 动态基础资料属性 model ，名称匹配方式
    /**
     * Entry column key to a map holding ASSISTANT_TYPE (the group id, parsed as a long) and
     * ASSISTANT_KEY (the entity that is queried), rebuilt on each import.
     */
    protected Map<String, Map<String, String>> assistantProMap;//动态辅助资料属性 model，名称匹配方式

    protected static final String ASSISTANT_TYPE = "assistant_type"; // 辅助资料分组id
    protected static final String ASSISTANT_KEY = "assistant_key"; // 辅助资料属性model

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolBar = this.getControl("toolbarap");
        if (null != toolBar) {
            toolBar.addUploadListener(this);
        }
        Toolbar advToolBar = this.getControl("advcontoolbarap");
        if (null != advToolBar) {
            advToolBar.addUploadListener(this);
            advToolBar.addItemClickListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取子菜单按钮KEY
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        ExportContext context = createExportContext();
        switch (itemKey) {
            case EXPORT_DATA:
                view.showLoading(new LocaleString(getLoadingTitle(itemKey)));
                ExportService exportService = ImAndExportServiceFactory.getExportService(context);
                if (null != exportService) {
                    exportService.exportData(context);
                } else {
                    exportData();
                }
                view.hideLoading();
                break;
            case EXPORT_TPL:
                view.showLoading(new LocaleString(getLoadingTitle(itemKey)));
                ExportService tplService = ImAndExportServiceFactory.getExportService(context);
                if (null != tplService) {
                    tplService.exportTpl(context);
                } else {
                    exportTpl();
                }
                view.hideLoading();
                break;
            default:
                break;
        }
    }

    public String getLoadingTitle(String opKey) {
        String loadingTitle = ExAndImportUtil.getLoadingTitle(opKey);
        return loadingTitle;
    }

    /**
     * 导出数据
     */
    protected void exportData() {
        export(true);
    }

    /**
     * 导出模板
     */
    protected void exportTpl() {
        export(false);
    }

    /**
     * 导出excel
     * 
     * @param includeData
     *            是否包含数据
     */
    protected void export(boolean includeData) {
        IFormView view = this.getView();
        try {
            // 初始化导出数据实体
            ExcelDataEntity excelDataEntity = new ExcelDataEntity(new XSSFWorkbook());
            excelDataEntity.createSheet();
            IDataModel model = this.getModel();
            String entityKey = model.getDataEntityType().getName();
            String fileName = "";
            if (includeData) {
                fileName = getExportDataTitile();
            } else {
                fileName = getExportTplTitle();
            }
            excelDataEntity.setFileName(fileName + ".xlsx");
            excelDataEntity.setEntityKey(entityKey);
            excelDataEntity.setEntryKey(getEntryKey());
            // With this flag set, setExcelHeader appends a ${columnKey} suffix to each title.
            excelDataEntity.setAddColumnKeyToHeader(true);// 默认添加columnKey到title上
            // 设置列
            setColumn(excelDataEntity);
            // 设置表头
            setExcelHeader(excelDataEntity, model);
            // 设置单元格格式
            setCellFormat(excelDataEntity);
            // 设置表体
            if (includeData) {
                // 导出数据
                setEexclBody(excelDataEntity);
            } else {
                // 导出命令
                setEexclBodyCommand(excelDataEntity);
            }
            // 下载导出文件到客户端
            ExcelUtil.exportExcel(view, excelDataEntity);
        } catch (Exception e) {
            view.showMessage(String.format(
                    ResManager.loadKDString("导出失败，失败原因：%1$s", "AbstractBillImportEdit_38", "scm-pds-common", new Object[0]),
                    e.getMessage()));
        } finally {
            view.hideLoading();
        }
    }

    /**
     * 设置命令内容
     * 
     * @param excelDataEntity
     */
    protected void setEexclBodyCommand(ExcelDataEntity excelDataEntity) throws IOException { // NOSONAR

    }

    /**
     * 设置列
     * 
     * @param excelDataEntity
     */
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        String entityKey = excelDataEntity.getEntityKey();
        if (null == entityKey) {
            throw new KDBizException(ResManager.loadKDString("entityKey不能为空。", "AbstractBillImportEdit_1", "scm-pds-common", new Object[0]));
        }
        String entryKey = excelDataEntity.getEntryKey();
        if (null == entryKey) {
            throw new KDBizException(ResManager.loadKDString("entryKey不能为空。", "AbstractBillImportEdit_2", "scm-pds-common", new Object[0]));
        }
        List<String> columnList = MetaDataUtil.getColumnKey(entityKey, entryKey);
        excelDataEntity.setColumnKeyList(columnList);
        removeUnValidColumnKey(excelDataEntity);
    }

    /**
     * 移除自定义处理的属性数据
     * 
     * @param excelData
     */
    protected void removeUnValidColumnKey(ExcelDataEntity excelData) {
        IDataModel model = getModel();
        List<String> excludeUnvalidColumnList = getExcludeUnvalidColumnList();
        List<String> needRemoveColumn = new ArrayList<>();
        for (int i = 0; i < excelData.getColumnKeyList().size(); i++) {
            String column = (String)excelData.getColumnKeyList().get(i);
            DynamicProperty pro = (DynamicProperty)model.getDataEntityType().findProperty(column);
            // 实体中不存在的属性需要移除，自定义处理的属性excludeUnvalidColumnList不需要移除
            if (null == pro && !excludeUnvalidColumnList.contains(column)) {
                needRemoveColumn.add(column);
            }
        }
        if (needRemoveColumn.size() == 0) {
            return;
        }
        List<String> newColumnKeyList = new ArrayList<>(excelData.getColumnKeyList());
        newColumnKeyList.removeAll(needRemoveColumn);
        newColumnKeyList = newColumnKeyList.stream().distinct().collect(Collectors.toList());
        excelData.setColumnKeyList(newColumnKeyList);
    }
    
    

    /**
     * 获取无需在实体中，或者自定义处理的数据库的columnKey
     * <p>
     * 如：对于好几个非数据库字段对应的消息ID关联的属性，可统一再这里加入，就不需要每个出现这种属性的地方都在定义时去移除了
     * 
     * @return
     */
    public List<String> getExcludeUnvalidColumnList() {
        List<String> excludeUnvalidColumnList = new ArrayList<>();
        return excludeUnvalidColumnList;
    }

    /**
     * 设置表头
     * 
     * @param excelDataEntity
     * @param model
     */
    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        List<String> columnTitleList = new ArrayList<>();
        Map<String, String> proMap = PdsMetadataUtil.getProMap(excelDataEntity.getEntityKey(), false);
        proMap.putAll(this.getCustomColumnMap());
        List<Integer> mustInputIndexList = new ArrayList<>(); // 必录字段下标
        Map<String, String> mustInputProMap = this.getMustInputProMap();
        Integer rowCount = 0;
        for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); i++) {
            String column = excelDataEntity.getColumnKeyList().get(i);
            String proName = proMap.get(excelDataEntity.getEntryKey() + "." + column);
            if (null == proName) {
                proName = proMap.getOrDefault(column, ResManager.loadKDString(".未定义", "AbstractBillImportEdit_3", "scm-pds-common", new Object[0]));
            }
            if (null != proName) {
                String[] proNames = proName.split("\\.");
                StringBuilder headTitileSb = new StringBuilder();
                if (proNames.length > 1) {
                    headTitileSb.append(proNames[1]);
                } else {
                    headTitileSb.append(proName);
                }
                // 如果属性必录加星标识
                String proVal = mustInputProMap.get(excelDataEntity.getEntryKey() + "." + column);
                if (null == proVal) {
                    proVal = mustInputProMap.get(column);
                }
                if (null != proVal) {
                    headTitileSb.append('*');
                    // rowCount advances once per written title, so the recorded values are column
                    // positions within the header row.
                    mustInputIndexList.add(rowCount); // 0下标待添加*列
                }
                if (excelDataEntity.isAddColumnKeyToHeader()) {
                    headTitileSb.append("${");
                    headTitileSb.append(column);
                    headTitileSb.append('}');// 编码
                }
                columnTitleList.add(headTitileSb.toString());
                rowCount++;
            }
        }
        // Titles are written first and must-input columns are styled afterwards, by the same
        // positions.
        setExcelHeaderCustom(excelDataEntity, columnTitleList);
        setColumnTitleColor(excelDataEntity, mustInputIndexList);
    }

    /**
     * 自定义设置Excel的表头
     * 
     * @param excelDataEntity
     * @param columnTitleList
     * @throws IOException
     */
    public void setExcelHeaderCustom(ExcelDataEntity excelDataEntity, List<String> columnTitleList) throws IOException {
        // Writes the titles into the row returned by getTitleIndex; overriding this changes the
        // header layout without changing how the titles are built.
        int titleRowIndex = getTitleIndex();
        ExAndImportUtil.setExcelHeaderCustom(excelDataEntity, columnTitleList, titleRowIndex);
    }

    /**
     * 设置列标题颜色
     * 
     * @param excelDataEntity
     * @param mustInputIndexList
     */
    protected void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> mustInputIndexList) {
        // Applies one style from getCellStyle to each must-input title cell on sheet 0 at the
        // title row, with width argument 4000. A failed style write is only logged, and the
        // remaining columns are still styled.
        CellStyle style = getCellStyle(excelDataEntity);
        int startRow = getTitleIndex();
        for (Integer mustInputIndex : mustInputIndexList) {
            int colIndex = mustInputIndex.intValue();
            if (colIndex >= 0) {
                try {
                    excelDataEntity.setStyle(0, startRow, colIndex, style, 4000);
                } catch (IOException e) {
                    BizLog.log(e.getMessage());
                }
            }
        }
    }

    /**
     * 获取自定义的列和列名称
     * 
     * @return
     */
    public Map<String, String> getCustomColumnMap() {
        // Extra column key to display name pairs that setExcelHeader merges over the metadata
        // names with putAll. An override can therefore name columns that have no entity property,
        // or rename existing ones.
        Map<String, String> columnMap = new HashMap<>(2);
        return columnMap;
    }

    /**
     * 获取cell格式，不带颜色
     * 
     * @param excelDataEntity
     * @return
     */
    protected CellStyle getCellStyle(ExcelDataEntity excelDataEntity) {
        return ExAndImportUtil.getCellStyle(excelDataEntity);
    }

    /**
     * 获取必录的属性key
     * <p>
     * 对于非分录的属性名称如果与分录属性名称一致有冲突，需要重写该方法，使用全名称如XXX.XXX访问的数据就是不会冲突的
     * 
     * @return
     */
    protected Map<String, String> getMustInputProMap() {
        // setExcelHeader looks keys up as "entryKey.column" and then as the bare column, but
        // getVal checks only the qualified form, so overrides should use that form for the import
        // check to apply. Only whether a non-null value is present matters; the values are never
        // read.
        return new HashMap<>(1);
    }

    /**
     * 设置单元格格式，如设置批注、下拉等
     * 
     * @param excelDataEntity
     */
    protected void setCellFormat(ExcelDataEntity excelDataEntity) {
        // Collects comments and drop-down lists from the two hooks, both keyed by column name, and
        // hands them to ExAndImportUtil together with the title row index.
        Map<String, String> commentMap = new HashMap<>(4); // 批注
        this.addComment(commentMap);
        Map<String, List<String>> cellRangeListMap = new HashMap<>(4); // 下拉
        this.addCellRangeList(cellRangeListMap);
        int titleIndex = getTitleIndex();
        ExAndImportUtil.setCellFormat(excelDataEntity, commentMap, cellRangeListMap, titleIndex);
    }

    /**
     * 获取表头所在行的下标
     * 
     * @return
     */
    public int getTitleIndex() {
        // The title sits one row above the first imported row and never below 0. The default start
        // of 1 gives title row 0, a start of 3 gives 2, and a start of 0 also gives 0. Export
        // writes data right after this row, and import reads the column count from it.
        int startImportIndex = getStratImportIndex();
        return startImportIndex > 0 ? startImportIndex - 1 : 0;
    }

    /**
     * 添加批注
     * 
     * @param commentMap
     */
    protected void addComment(Map<String, String> commentMap) {
        // 重写该方法添加批注，commentMap 中Key：列名
    }

    /**
     * 添加下拉行
     * 
     * @param cellRangeListMap
     */
    protected void addCellRangeList(Map<String, List<String>> cellRangeListMap) {
        // 重写该方法添加下拉，cellRangeListMap 中Key：列名
    }

    /**
     * 获取导出模板标题
     * 
     * @return
     */
    protected String getExportTplTitle() {
        // Named after the form entity; export appends ".xlsx".
        String entityKey = this.getModel().getDataEntityType().getName();
        String fileName = ExAndImportUtil.getExportTplTitle(entityKey);
        return fileName;
    }

    /**
     * 获取导出数据标题
     * 
     * @return
     */
    protected String getExportDataTitile() {
        String entityKey = this.getModel().getDataEntityType().getName();
        String fileName = ExAndImportUtil.getExportDataTitile(entityKey);
        return fileName;
    }

    /**
     * 设置表体行（导出数据）
     * 
     * @param excelDataEntity 导出实体
     */
    protected void setEexclBody(ExcelDataEntity excelDataEntity) throws IOException {
        // Writes every current entry row to sheet 0, one Excel row per entry row, starting right
        // after the title. With title row 0, entry row 0 goes to Excel row 1 and entry row 4 to
        // row 5.
        int rowCount = this.getModel().getEntryRowCount(getEntryKey());
        List<String> columnKeyList = excelDataEntity.getColumnKeyList();
        // 1、设置表体行
        int startRow = getTitleIndex();
        for (int i = 0; i < rowCount; i++) {
            List<Object> rowData = getRowDataByIndex(columnKeyList, i);
            int rowIndex = startRow + i + 1;
            excelDataEntity.createRow(0, rowIndex);
            setRowValue(excelDataEntity, 0, rowIndex, rowData);
        }
    }

    /**
     * 写excel单行数据
     *
     * @param rowIndex 行索引
     * @param rowData 该行数据
     * @return
     */
    public boolean setRowValue(ExcelDataEntity excelDataEntity, int sheetIx, int rowIndex, List<Object> rowData) throws IOException {
        return ExAndImportUtil.setRowValue(excelDataEntity, sheetIx, rowIndex, rowData);
    }

    /**
     * 根据row下标，获取该行数据
     * 
     * @param columnKeyList
     * @param i
     * @return
     */
    public List<Object> getRowDataByIndex(List<String> columnKeyList, int i) {
        // Builds one value per column key, in list order, so the list lines up with the header
        // columns; each value passes through getRowVal.
        List<Object> rowData = new ArrayList<>(columnKeyList.size());
        DynamicObject col = this.getModel().getEntryRowEntity(getEntryKey(), i);
        for (String column : columnKeyList) {
            Object val = getRowVal(col, column, i);
            rowData.add(val);
        }
        return rowData;
    }

    /**
     * 取到处理后数据
     * 
     * @param col 实体对象
     * @param column 列名
     * @param i 行号
     * @return 处理后的数据
     */
    public Object getRowVal(DynamicObject col, String column, int i) {
        // Reads the raw value, then lets ExAndImportUtil format it using the property and the
        // decimal scale from getScale.
        Object columnVal = getRowValByColumn(col, column, i);
        int scale = getScale(col, column, i);
        IDataEntityProperty pro = this.findPro(column);

        Object val = ExAndImportUtil.getRowVal(col, pro, column, columnVal, scale, i);
        return val;
    }

    /**
     * 获取属性值
     * 
     * @param col
     * @param column
     * @param i
     * @return
     */
    public Object getRowValByColumn(DynamicObject col, String column, int i) {
        IDataEntityProperty pro = findPro(column);
        Object columnVal = ExAndImportUtil.getRowValByColumn(this.getView(), pro, col, column, i);
        return columnVal;
    }

    /**
     * Per-column scale cache filled by getScale; nothing in this class clears it.
     */
    public Map<String, Integer> proScaleMap = new HashMap<>(8);

    /**
     * 获取属性值的小数位，重点用于金额类型属性
     * 
     * @param col
     * @param column
     * @param rowIndex
     * @return
     */
    public int getScale(DynamicObject col, String column, int rowIndex) {
        // The default scale is 6. Price properties take the currency's priceprecision and amount
        // properties its amtprecision, when getCurrency returns a currency. The first result for a
        // column is cached in proScaleMap and reused for every later row and call on this plugin
        // instance.
        Integer cacheScale = proScaleMap.get(column);
        if (null != cacheScale) {
            return cacheScale.intValue();
        }
        int scale = 6;
        IDataEntityProperty pro = this.findPro(column);
        if (pro instanceof PriceProp) {
            DynamicObject currency = this.getCurrency(rowIndex);
            if (Objects.nonNull(currency)) {
                scale = currency.getInt("priceprecision");
            }
        } else if (pro instanceof AmountProp) {
            DynamicObject currency = this.getCurrency(rowIndex);
            if (Objects.nonNull(currency)) {
                scale = currency.getInt("amtprecision");
            }
        }
        proScaleMap.put(column, scale);
        return scale;
    }

    /**
     * 导入调用的接口(自定义实现，未用ExcelUtils处理)
     * 
     * @param evt
     */

    public void upload(UploadEvent evt) {
        // A factory-provided ImportService, if any, takes the whole upload. Otherwise only the
        // three accepted callback keys are handled, and only the first uploaded URL is read. The
        // file is downloaded into memory and parsed by DataImportSheetHandler. A read failure is
        // only logged, and importData still runs on whatever the handler holds.
        ImportContext context = this.createImportContext();
        ImportService service = ImAndExportServiceFactory.getImportService(context);
        if (null != service) {
            context.setEvt(evt);
            service.upload(context);
            return;
        }
        String uploadKey = evt.getCallbackKey();
        if (!IMPORTDATA.equals(uploadKey) && !"import".equals(uploadKey) && !"tblimport".equals(uploadKey)) {
            return;
        }
        String url = (String) evt.getUrls()[0];
        if (null == url) {
            return;
        }
        // 1、下载上传的文件并读取
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        fileService.download(url, outStream, "httpclient");
        ByteArrayInputStream input = new ByteArrayInputStream(outStream.toByteArray());
        ExcelReader reader = new ExcelReader();
        DataImportSheetHandler handler = new DataImportSheetHandler();
        IFormView view = this.getView();
        try {
            reader.read(input, handler);
        } catch (Exception e) {
            BizLog.log(String.format(
                    ResManager.loadKDString("读取文件失败：%1$s。", "AbstractBillImportEdit_34", "scm-pds-common", new Object[0]), e.getMessage()));
        }

        // 2、将文件的数据导入到分录
        try {
            // Import exceptions are logged and shown to the user, and the loading mask is removed
            // in finally in either case.
            view.showLoading(new LocaleString(this.getLoadingTitle(UPLOAD)));
            this.importData(handler);
        } catch (Exception e) {
            BizLog.log("import error：" + e.getMessage());
            view.showMessage("import fail：" + e.getMessage());
            return;
        } finally {
            view.hideLoading();
        }

    }

    /**
     * 导入数据前操作
     */
    protected void beforeImport() {
    }

    /**
     * 调用接口批量新增数据前操作
     * 
     * @param ts 导入待新增数据
     * @param successCount 成功数量
     */
    public void beforeBatchCreateNewEntry(TableValueSetter ts, int successCount) {
    }

    /**
     * 导入数据后操作
     */
    protected void afterImport() {
    }

    /**
     * 导入数据
     * 
     * @param handler
     */
    private void importData(DataImportSheetHandler handler) {
        // The order matters. The handler needs the start row and the unique columns before
        // validation. dataRows and the two property maps must be set before getVal is used. The
        // current entry rows are grouped by unique key so that each sheet row can be matched.
        // Matched rows are written straight to the model; unmatched rows go into ts at consecutive
        // indexes and are created together after the loop. successCount counts both kinds.
        int startImportRowIndex = this.getStratImportIndex();
        handler.setStartImportRowIndex(startImportRowIndex);
        List<String> uniqueColumnList = getUniqueColumnList();
        handler.setUniqueColumnList(uniqueColumnList);
        if (!validateImportData(handler)) {
            return;
        }
        dataRows = handler.getRows();
        beforeImport();
        StringBuilder msgSb = new StringBuilder();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TableValueSetter ts = new TableValueSetter();
        DynamicObject obj = this.getModel().getDataEntity();
        DynamicObjectCollection cols = obj.getDynamicObjectCollection(this.getEntryKey());
        IDataEntityType objType = cols.getDynamicObjectType();
        // 获取分录的动态基础资料和辅助资料属性
        bdProMap = ExAndImportUtil.getDynamicBdProperties(objType);
        assistantProMap = getAssistantProperties(objType);
        Map<String, DynamicObject> uniqueColumnColMap = new HashMap<>(8);// 实体唯一标识：实体行
        Map<String, Integer> columnIndexMap = new HashMap<>(8); // 实体唯一标识：实体行号
        groupEntryData(uniqueColumnColMap, columnIndexMap);
        EntryGrid entry = (EntryGrid)this.getControl(getEntryKey());
        int rowIndex = 0; // 新增的行
        int updateCount = 0; // 更新的行
        int successCount = 0;
        int failCount = 0;
        int titleIndex = getTitleIndex();
        // The title row's cell count fixes how many columns are read from every data row; cells
        // beyond it are ignored.
        int columSize = dataRows.get(titleIndex).size();
        Map<String, Object> highLevelProIndexMap = getHighLevelProIndexMap(handler, columSize);
        Set<String> importUniqueValSet = new HashSet<>(8); // 导入的唯一标识值
        for (Map.Entry<Integer, Map<Integer, String>> row : dataRows.entrySet()) {
            int i = row.getKey().intValue();
            // Rows before the start index, the title included, and empty rows are skipped without
            // being counted.
            if (i < startImportRowIndex || null == row.getValue() || row.getValue().size() == 0) {
                continue;
            }
            boolean isSuccess = true;
            boolean isUpdate = false;// 是否为修改数据
            Integer updateRowIndex = null;// 更新的实体行数据
            // 导入分录的唯一表示的值
            String uniqueColumnVal = handler.getColumnVal(i);
            // 判断导入数据中的唯一标识是否有重复，没有重复时再进行更新
            if (!isRepeat(importUniqueValSet, uniqueColumnVal, i)) {
                // 唯一标识从实体里确定，获取导入的行数据是新增还是更新
                updateRowIndex = getUpdateRowIndex(columnIndexMap, uniqueColumnVal, i);
                if (null != updateRowIndex) {
                    // 更新
                    isUpdate = true;
                    // Selects the matched grid row; the values themselves are written later, in
                    // updateOrInsertRow.
                    entry.selectRows(updateRowIndex.intValue(), true);
                } else {
                    // 控制器禁止新增时导入，则无法导入新数据
                    if (!isAddNew()) {
                        failCount++;
                        msgSb.append(String.format(ResManager.loadKDString("第%1$s行未匹配到现有的分录数据，无法导入。",
                            "AbstractBillImportEdit_7", "scm-pds-common", new Object[0]), i + 1));
                        msgSb.append('\n');
                        continue;
                    }
                }
                // High-level values are converted once per row, before the column loop, so that
                // each column's validation can see them.
                Map<String, Object> highLevelProValMap = getHighLevelProValMap(dataRows, highLevelProIndexMap, i);
                Map<String, Object> importDataMap = new LinkedHashMap<>(16); // 导入的分录数据
                for (int j = 0; j < columSize; j++) {
                    String columnKey = handler.getColumnName(j);
                    // 如果列名为空，则跳过该列
                    if (columnKey.length() == 0) {
                        // Columns whose header gives no name are not imported.
                        continue;
                    }
                    Object valObj = row.getValue().get(j);
                    // A missing cell becomes "", which the base data branches of getVal treat as
                    // empty.
                    String rowVal = String.valueOf(null == valObj ? "" : valObj);
                    StringBuilder rowDetailMsg = new StringBuilder();// 备注
                    Object setVal = getVal(columnKey, i, rowVal, rowDetailMsg);
                    // If the override accepts the value, isSuccess is set back to true even when
                    // an earlier column failed. Otherwise the row fails only when getVal wrote a
                    // message for this column. While isSuccess is false, later columns are not put
                    // into importDataMap.
                    if (this.validateDataByHighLevlePro(highLevelProValMap, setVal, columnKey)) {
                        isSuccess = true;
                    } else {
                        if (rowDetailMsg.length() > 0) {// 加上自定义校验处理
                            msgSb.append(String.format(ResManager.loadKDString("第%1$s行%2$s", "AbstractBillImportEdit_8", "scm-pds-common", new Object[0]),
                                getRowIndexForMessage(i), rowDetailMsg));
                            isSuccess = false;
                        }
                    }
                    // Values that getVal returns as null are not written for this row.
                    if (null != setVal && isSuccess) {
                        importDataMap.put(columnKey, setVal);
                    }

                }
                StringBuilder rowMsg = new StringBuilder();
                // Checked only for rows whose columns all passed; a false result fails the row
                // with the hook's own message.
                if (isSuccess && !this.isImport(isUpdate, updateRowIndex, rowMsg, importDataMap)) {
                    // 自定义条件判断该行不导入
                    msgSb.append(String.format(ResManager.loadKDString("第%1$s行%2$s", "AbstractBillImportEdit_8", "scm-pds-common", new Object[0]),
                        getRowIndexForMessage(i), rowMsg));
                    isSuccess = false;
                }
                if (isSuccess) {
                    successCount++;
                    // ignoreExeption defaults to true. When an override returns false, the row
                    // still counts as a success here but its data is not applied, and showMessage
                    // then reports zero successes.
                    if (this.ignoreExeption(msgSb)) {
                        // 先将分录的数据放到分录所对应的行数据中
                        updateOrInsertRow(importDataMap, ts, null == updateRowIndex ? 0 : updateRowIndex, rowIndex, isUpdate);
                    }
                } else {

                    failCount++;
                }
                // A successful new row advances rowIndex, which is both the number of new rows and
                // the next free index in ts; a successful update only increases updateCount.
                if (isSuccess && !isUpdate) {
                    rowIndex++;
                } else if (isSuccess && isUpdate) {
                    updateCount++;
                }

            } else {
                // A repeated unique value aborts the whole import. failCount becomes the number of
                // read rows minus one, the other counters are reset, and rowIndex returns to 0 so
                // the batch creation below is skipped. Updates already applied to earlier rows
                // stay in the model.
                failCount = dataRows.size() - 1;
                successCount = 0;
                updateCount = 0;
                rowIndex = 0;
                msgSb.append(ResManager.loadKDString("存在重复的行数据，请修改后再操作，重复字段列：", "AbstractBillImportEdit_28", "scm-pds-common", new Object[0]))
                    .append(uniqueColumnList.toString());
                msgSb.append('\n');
                break;
            }
        }
        // 批量新增分录数据
        this.beforeBatchCreateNewEntry(ts, successCount);
        if (rowIndex > 0) {
            boolean status = batchCreateNewEntryRow(ts, msgSb);
            // When batch creation fails, every row collected in ts is reported as failed and the
            // success count is zeroed.
            if (!status) {
                successCount = 0;
                failCount = ts.getCount();
            }
        }
        // 显示导入结果
        showMessage(msgSb, updateCount, successCount, failCount);
        this.afterImport();
    }

    /**
     * 批量新增分录行到实体模型
     * 
     * @param ts 新增或修改的数据
     * @param msgSb 提示语
     * @return true:操作成功 false：操作失败
     */
    public boolean batchCreateNewEntryRow(TableValueSetter ts, StringBuilder msgSb) {
        // beginInit and endInit wrap the batch in the model's init mode, and endInit runs even if
        // creation throws. Any exception becomes a formatted line in msgSb and a false result. The
        // entry grid is refreshed in every case, so updates made during the loop are shown as
        // well.
        boolean status = true;
        try {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            try {
                model.batchCreateNewEntryRow(getEntryKey(), ts);
            } finally {
                model.endInit();
            }
        } catch (Exception e) {
            msgSb.append(String.format(
                ResManager.loadKDString("导入的数据格式有误，详情参考：%s。", "AbstractBillImportEdit_35", "scm-pds-common", new Object[0]), e.getMessage()));
            msgSb.append('\n');
            status = false;
        } finally {
            this.getView().updateView(getEntryKey());
        }
        return status;
    }

    /**
     * 获取要输出到提示语中的行数
     * <p>
     * 因为返回到前台进行提示语时，实际行号是从1开始的，故返回时默认都+1，如果是其他实现需要进行重写
     * 
     * @param index
     * @return
     */
    public int getRowIndexForMessage(int index) {
        // Example: sheet row index 4 is reported as row 5.
        return index + 1;
    }

    /**
     * 能否忽略该行已导入的数据
     * 
     * @param msgSb
     * @return
     */
    public boolean ignoreExeption(StringBuilder msgSb) {
        // Shared by importData and showMessage. A false result skips writing each successful row
        // and zeroes the reported new and updated counts.
        return true;
    }

    /**
     * 更新或者新增行数据
     * 
     * @param importDataMap
     * @param ts
     * @param updateRowIndex
     * @param rowIndex
     * @param isUpdate
     */
    public void updateOrInsertRow(Map<String, Object> importDataMap, TableValueSetter ts, int updateRowIndex, int rowIndex, boolean isUpdate) {
        // Keys without an entity property are skipped. On update, each value goes straight to the
        // model at updateRowIndex, except a base data or assistant column whose value is the id 0,
        // which clears the field. getVal yields 0 when a code matched nothing, or when an empty
        // cell was not reported as missing. On insert, values go into ts at rowIndex for the later
        // batch creation.
        IDataModel model = this.getModel();
        for (Map.Entry<String, Object> importDataMapEntry : importDataMap.entrySet()) {
            IDataEntityProperty pro = this.findPro(importDataMapEntry.getKey());
            if (null == pro) {
                continue;
            }
            if (isUpdate) {
                // 基础资料或辅助资料未匹配到时清空该值
                String valStr = String.valueOf(importDataMapEntry.getValue());
                if ((null != bdProMap.get(importDataMapEntry.getKey()) || null != assistantProMap.get(importDataMapEntry.getKey()))
                    && (Long.valueOf(valStr).intValue() == 0)) {
                    model.setValue(importDataMapEntry.getKey(), null, updateRowIndex);
                } else {
                    model.setValue(importDataMapEntry.getKey(), importDataMapEntry.getValue(), updateRowIndex);
                }
            } else {
                ts.set(importDataMapEntry.getKey(), importDataMapEntry.getValue(), rowIndex);
            }
        }
        // Both afterImportOneRow overloads run with the index that was actually used: the model
        // row on update, the ts index on insert.
        if (isUpdate) {
            this.afterImportOneRow(ts, updateRowIndex, isUpdate);
            this.afterImportOneRow(importDataMap, ts, updateRowIndex, isUpdate);
        } else {
            this.afterImportOneRow(ts, rowIndex, isUpdate);
            this.afterImportOneRow(importDataMap, ts, rowIndex, isUpdate);
        }
    }

    /**
     * 当前行数据的唯一标识值是否已经导入，如果已经导入，说明有重复
     * 
     * @param importUniqueValSet 已经导入的唯一标识值
     * @param uniqueColumnVal 当前待导入行的唯一标识值
     * @param index 行数
     * @return
     */
    public boolean isRepeat(Set<String> importUniqueValSet, String uniqueColumnVal, int index) {
        // Set.add returns false for a value already seen, so its second occurrence is a repeat.
        // The text "null" is exempt and may appear any number of times. Example: keys "1", "2",
        // "1" make the third row a repeat. The index argument is not used here.
        if (!importUniqueValSet.add(uniqueColumnVal) && !Objects.equals("null", uniqueColumnVal)) {
            return true;
        }
        return false;
    }

    /**
     * 获取导入的行数据的更新行索引，如果没有更新返回null
     * 
     * @param columnIndexMap
     * @param uniqueColumnVal
     * @param index
     * @return
     */
    public Integer getUpdateRowIndex(Map<String, Integer> columnIndexMap, String uniqueColumnVal, int index) {
        // Looks the composite key up among the current entry rows; null means no match, so the row
        // is treated as new.
        return columnIndexMap.get(uniqueColumnVal);
    }

    /**
     * 从第几行开始导入 默认从1开始
     * 
     * @return
     */
    public int getStratImportIndex() {
        // Zero-based sheet row of the first data row; rows before it are skipped on import, and
        // the title is placed one row above it.
        return 1;
    }

    /**
     * 此处可继续添加不导入条件
     * 
     * @param isUpdate
     * @param updateRowIndex
     * @param rowMsg 备注
     * @return true:导入 false：不导入
     */
    protected boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg, Map<String, Object> importDataMap) {
        // Default accepts every row; rowMsg is where an override explains a refusal.
        return true;
    }

    /**
     * 模板数据校验
     * 
     * @param handler
     * @return
     */
    protected boolean validateImportData(DataImportSheetHandler handler) {
        // Rejects the file unless the handler recognises it as a template and its column keys
        // match what setColumn yields for this form: the same count, with all expected keys
        // present, in any order. Example: with [seq, material] expected, a file with [material,
        // seq] passes and one with [seq] fails. The remaining checks are delegated with the entry
        // key and isAddNew.
        IFormView view = this.getView();
        if (!handler.isTemplate()) {
            view.showMessage(ResManager.loadKDString("模板不对，请检查模板是否正确。", "AbstractBillImportEdit_10", "scm-pds-common", new Object[0]));
            return false;
        }
        List<String> importColumnKeyList = handler.getImportColumnKeyList();
        ExcelDataEntity excelDataEntity = new ExcelDataEntity();
        IDataModel model = this.getModel();
        String entityKey = model.getDataEntityType().getName();
        excelDataEntity.setEntityKey(entityKey);
        excelDataEntity.setEntryKey(getEntryKey());
        // 设置列
        this.setColumn(excelDataEntity);
        List<String> realExportList = excelDataEntity.getColumnKeyList();
        if (importColumnKeyList.size() != realExportList.size() || !importColumnKeyList.containsAll(realExportList)) {
            view.showMessage(ResManager.loadKDString("模板不对，请检查模板是否正确。", "AbstractBillImportEdit_10", "scm-pds-common", new Object[0]));
            return false;
        }
        return ExAndImportUtil.validateImportData(handler, view, getEntryKey(), isAddNew());
    }

    /**
     * 控制器是否开启新增功能 如果开启，那么会根据分录唯一标识分组，如果未找到唯一标识对应的分录，那么直接添加进行，否则更新当前行
     * 
     * @return
     */
    protected boolean isAddNew() {
        // Returning false makes unmatched rows fail instead of being added; the value is also
        // passed on to the shared template validation.
        return true;
    }

    /**
     * 获取高层级关键点属性id集合，如果有多个属性的校验涉及两个以上属性的联合校验，此处添加经过校验的属性，用于集合处理
     * 
     * @return
     */
    protected Set<String> getHighLevelProSet() {
        // Column keys that other columns are validated against. The set is empty by default, which
        // turns the high-level step off.
        Set<String> highLevelProSet = new HashSet<>();
        return highLevelProSet;
    }

    /**
     * 通过导入的数据和高层级关键点属性,返回高层级关键点属性的index,注意该方法每次进行都会按照列数遍历
     * 
     * @param handler
     * @param columSize
     * @return
     */
    protected Map<String, Object> getHighLevelProIndexMap(DataImportSheetHandler handler, int columSize) {
        // Maps each listed key to its column index by scanning the header; keys that do not appear
        // in the sheet are absent from the result.
        Map<String, Object> highLevelProIndexMap = new HashMap<>(4);
        Set<String> highLevelProSet = this.getHighLevelProSet();

        if (highLevelProSet.size() == 0) {
            return highLevelProIndexMap;
        }
        for (int i = 0; i < columSize; i++) {
            String columnKey = handler.getColumnName(i);
            if (highLevelProSet.contains(columnKey)) {
                highLevelProIndexMap.put(columnKey, i);
            }
        }
        return highLevelProIndexMap;
    }

    /**
     * Sheet row index to the converted high-level values of that row, filled by
     * getHighLevelProValMap and not cleared between imports.
     */
    public Map<Integer, Map<String, Object>> highLevelProMap = new HashMap<>(8);

    /**
     * 获取高层级数据的行数据，给后续自定义属性校验的逻辑使用
     * <p>
     * 注意，在校验阶段，该方法出错的情况如：找不到基础资料不会予以提示，故这里一定要重写validateDataByHighLevlePro来进行提示
     * 
     * @param rows 行数据
     * @param highLevelProIndexMap 高层级属性的key和index
     * @param rowIndex 当前行
     * @return
     */
    protected Map<String, Object> getHighLevelProValMap(Map<Integer, Map<Integer, String>> rows, Map<String, Object> highLevelProIndexMap, int rowIndex) {
        // Each high-level cell is converted with getVal, so it has the same form as the values it
        // is compared with, and messages from that conversion are dropped. A missing cell becomes
        // the text "null" before conversion. A row absent from rows gives an empty map that is not
        // stored.
        Map<String, Object> highLevelProValMap = new HashMap<>(4);
        Map<Integer, String> data = rows.get(rowIndex);
        if (null == data) {
            return highLevelProValMap;
        }

        for (Map.Entry<String, Object> highLevelProIndexMapEntry : highLevelProIndexMap.entrySet()) {
            int proIndex = Integer.parseInt(highLevelProIndexMapEntry.getValue().toString());
            String rowVal = String.valueOf(data.get(proIndex));
            StringBuilder rowMsg = new StringBuilder();// 备注
            Object proVal = getVal(highLevelProIndexMapEntry.getKey(), rowIndex, rowVal, rowMsg);
            highLevelProValMap.put(highLevelProIndexMapEntry.getKey(), proVal);
        }

        highLevelProMap.put(rowIndex, highLevelProValMap);

        return highLevelProValMap;
    }

    /**
     * 自定义校验当前属性和高层级数据的联合校验方法
     * 注意 ：highLevelProValMap 和当前属性都调用getVal处理过的值，非原始值
     * 
     * @param highLevelProValMap
     * @param setVal 当前属性值
     * @param pro 当前属性值对应的key
     * @return
     */
    protected boolean validateDataByHighLevlePro(Map<String, Object> highLevelProValMap, Object setVal, String pro) {
        // Because the default is false, importData never sets a failed row back to success, and a
        // column fails the row exactly when getVal wrote a message for it. Overrides that return
        // true accept the value and mark the row as successful again.
        return false;
    }

    /**
     * 对每行数据进行个别处理
     * 
     * @param ts
     * @param rowIndex
     * @param isUpdate
     */
    protected void afterImportOneRow(TableValueSetter ts, int rowIndex, boolean isUpdate) {

    }

    /**
     * 对每行数据进行个别处理
     * 
     * @param importDataMap
     * @param ts
     * @param rowIndex
     * @param isUpdate
     */
    protected void afterImportOneRow(Map<String, Object> importDataMap, TableValueSetter ts, int rowIndex, boolean isUpdate) {

    }

    /**
     * New rows are reported as successCount minus updateCount, because successCount includes
     * updates: 5 successful rows of which 2 were updates give 3 new and 2 updated. When
     * ignoreExeption returns false, both counts are reported as 0. Collected row messages, if any,
     * appear as detail under the summary.
     */
    private void showMessage(StringBuilder msgSb, int updateCount, int successCount, int failCount) {

        IFormView view = this.getView();

        if (!this.ignoreExeption(msgSb)) {
            updateCount = 0;
            successCount = 0;
        }

        StringBuilder titileSb = new StringBuilder();
        titileSb.append(String.format(ResManager.loadKDString("导入新增成功%1$s条，更新成功%2$s条，失败%3$s条。", "AbstractBillImportEdit_29", "scm-pds-common",
            new Object[0]), successCount == 0 ? successCount : (successCount - updateCount), updateCount, failCount));
        if (msgSb.length() > 0) {
            view.showMessage(titileSb.toString(), msgSb.toString(), MessageTypes.Default);
        } else {
            view.showMessage(titileSb.toString());
        }
    }

    /**
     * 根据不同属性获取对应的值
     * 
     * @param column
     * @param index
     * @param val
     * @param msg
     * @return
     */
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        boolean isBd = false;
        Object returnVal = val;
        IDataEntityProperty pro = this.findPro(column);
        // 如果是基础资料属性，则通过匹配字段获取基础资料的id
        if (pro instanceof BasedataProp) {
            isBd = true;
            if (pro instanceof AssistantProp) {
                //辅助资料字段
                Map<String, String> assistantMap = assistantProMap.get(column);
                if (null == assistantMap) {
                    return null;
                }
                // 存在属性存在值为空的情况，故在此进行处理
                if (StringUtils.isEmpty(String.valueOf(val))) {
                    returnVal = null;
                } else {
                    String assistantType = assistantMap.get(ASSISTANT_TYPE);
                    String assistantKey = assistantMap.get(ASSISTANT_KEY);
                    returnVal = getAssistantBdVal(column, assistantKey, Long.parseLong(assistantType), val);
                }
            } else {
                // 如果是普通动态属性
                String bdKey = bdProMap.get(column);
                if (null == bdKey) {
                    return null;
                }
                if (StringUtils.isEmpty(String.valueOf(val))) {
                    returnVal = null;
                } else {
                    returnVal = getBdVal(column, bdKey, val);
                }
            }
            // A lookup that finds nothing returns 0, so an id of "0" marks an unknown code and
            // produces the not-found message.
            if ("0".equals(String.valueOf(returnVal))) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”系统中没有值为'%2$s'的基础资料。", "AbstractBillImportEdit_17", "scm-pds-common",
                    new Object[0]), pro.getDisplayName(), val));
                msg.append('\n');

            }
        } else if (pro instanceof BooleanProp) {
            returnVal = ExAndImportUtil.getBooleanVal(pro, returnVal, msg);
        } else if (pro instanceof DecimalProp) {
            // A blank or null value becomes "0", so an empty decimal cell imports as zero. A value
            // such as "12.5x" throws NumberFormatException and adds a format message, leaving
            // returnVal as the original text.
            String decimalValStr = val != null && String.valueOf(val).trim().length() > 0 ? String.valueOf(val) : "0";
            try {
                BigDecimal decimalVal = new BigDecimal(decimalValStr);
                if (pro instanceof PriceProp) {
                    // Price precision comes from getScale without a row object, so the precision
                    // cached for this column is used.
                    int priceprecision = this.getScale(null, column, index);
                    ExAndImportUtil.validatePriceVal(pro, decimalValStr, priceprecision, msg);
                }
                returnVal = decimalVal;
            } catch (NumberFormatException e) {
                msg.append(String.format(
                    ResManager.loadKDString("属性“%1$s”数据格式不符合小数格式。", "AbstractBillImportEdit_23", "scm-pds-common", new Object[0]), pro.getDisplayName()));
                msg.append('\n');
            }
        } else if (pro instanceof DateProp) {
            returnVal = ExAndImportUtil.getDateVal(pro, returnVal, msg);
        } else if (pro instanceof DateTimeProp) {
            returnVal = ExAndImportUtil.getDateTimeVal(pro, returnVal, msg);
        } else {
            IDataEntityProperty property = this.findPro(column);
            if (null != property && property instanceof ComboProp) {
                returnVal = ExAndImportUtil.getComobVal(property, val, msg);
            }
        }
        // A null result is reported as missing only for a must-input column, looked up as
        // "entryKey.column", when no earlier message exists and the form entity has that property.
        // Otherwise a base data column gets 0, which clears the field on update.
        if (null == returnVal) {
            StringBuilder configKeySb = new StringBuilder();
            configKeySb.append(getEntryKey()).append('.').append(column);
            Map<String, String> mustInputProMap = this.getMustInputProMap();
            if (null != mustInputProMap.get(configKeySb.toString()) && msg.length() == 0) {
                IDataEntityProperty prop = this.getModel().getDataEntityType().findProperty(column);
                if (null != prop) {
                    msg.append(String.format(ResManager.loadKDString("属性“%1$s”必录，不能为空。", "AbstractBillImportEdit_25", "scm-pds-common", new Object[0]),
                        pro.getDisplayName())).append('\n');
                }
            } else if (isBd) {
                returnVal = 0L;
            }
        }
        return returnVal;
    }

    /**
     * 根据动态基础资料属性的KEY获取基础资料ID
     * 
     * @param column 属性的列名
     * @param bdKey 基础资料mode
     * @param val
     * @return
     */
    protected Object getBdVal(String column, String bdKey, Object val) {
        // The cache key is "import_", the entity key, the column and the cell text joined by '_';
        // for entity key "k", column "material" and text "M01" it is "import_k_material_M01". Only
        // found ids are cached, in string form. A miss returns 0 without caching, so the next call
        // queries again. Blank text returns null.
        StringBuilder cacheKeySb = new StringBuilder();
        cacheKeySb.append("import_").append(bdKey).append('_').append(column).append('_').append(val);
        Object bdVal = getBdCache().get(cacheKeySb.toString(), Object.class);
        if (null != bdVal) {
            return bdVal;
        }
        if (null != val && String.valueOf(val).trim().length() != 0) {
            String bdPro = getBdPro(column);
            DynamicObject bdObj = this.queryBaseData(column, bdKey, bdPro, val);
            if (null == bdObj) {
                bdVal = 0L;
            } else {
                bdVal = bdObj.get("id");
                getBdCache().put(cacheKeySb.toString(), String.valueOf(bdVal), getBdCacheExpireSeconds());
            }
            return bdVal;
        } else {
            return null;
        }

    }

    /**
     * 查询基础资料
     * 
     * @param column
     * @param bdKey
     * @param bdPro
     * @param val
     * @return
     */
    public DynamicObject queryBaseData(String column, String bdKey, String bdPro, Object val) {
        // Fetches the id of one record of bdKey whose matching field equals the cell text.
        QFilter bdFilter = new QFilter(bdPro, "=", val);
        DynamicObject bdObj = QueryServiceHelper.queryOne(bdKey, "id", bdFilter.toArray());
        return bdObj;
    }

    /**
     * 获取辅助资料属性值
     * 
     * @param column 当前分录列
     * @param bdKey 辅助资料mode
     * @param assistantType 辅助资料所属分组
     * @param val
     * @return
     */
    public Object getAssistantBdVal(String column, String bdKey, long assistantType, Object val) {
        // Works like getBdVal, but the group id is part of the cache key and of the query, so
        // equal codes in different assistant groups are cached and looked up separately.
        StringBuilder cacheKeySb = new StringBuilder();
        cacheKeySb.append("import_").append(bdKey).append('_').append(assistantType).append('_').append(column).append('_').append(val);
        Object bdVal = getBdCache().get(cacheKeySb.toString(), Object.class);
        if (null != bdVal) {
            return bdVal;
        }
        if (null != val && String.valueOf(val).trim().length() != 0) {
            String bdPro = getBdPro(column);
            DynamicObject bdObj = this.queryAssistantBaseData(column, bdKey, bdPro, assistantType, val);
            if (null == bdObj) {
                bdVal = 0L;
            } else {
                bdVal = bdObj.get("id");
                getBdCache().put(cacheKeySb.toString(), String.valueOf(bdVal), getBdCacheExpireSeconds());
            }
            return bdVal;
        } else {
            return null;
        }

    }

    /**
     * 查询辅助资料
     * 
     * @param column 列名
     * @param bdKey 辅助资料mode
     * @param bdPro 辅助资料属性
     * @param assistantType 辅助资料所属组id
     * @param val
     * @return
     */
    public DynamicObject queryAssistantBaseData(String column, String bdKey, String bdPro, long assistantType, Object val) {
        QFilter assistantFilter = new QFilter(bdPro, "=", val);
        // Restricting the query to the group stops entries with the same code in other assistant
        // groups from matching.
        assistantFilter.and("group", "=", assistantType);
        DynamicObject bdObj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[] {assistantFilter});
        return bdObj;
    }

    /**
     * 基础资料缓存过期时间
     * 
     * @return
     */
    protected int getBdCacheExpireSeconds() {
        // 1800 seconds, that is 30 minutes, for each cached base data id.
        return 1800;
    }

    /**
     * 获取唯一标识对应的实体属性名
     * <p>
     * 如果不需要此功能返回null
     * 
     * @return
     * @deprecated 使用getUniqueColumnList
     */
    @Deprecated
    protected String getUniqueColumnName() {
        return null;
    }

    /**
     * 获取唯一标识对应的实体属性名列表
     * 
     * @return
     */
    protected List<String> getUniqueColumnList() {
        // The deprecated single name comes first, then the columns added by addUniqueColumn. When
        // both give nothing, "seq" is used, so rows are matched by their sequence number.
        List<String> uniqueColumnList = new ArrayList<>();
        String uniqueColumn = getUniqueColumnName();
        if (null != uniqueColumn) {
            uniqueColumnList.add(uniqueColumn);
        }
        this.addUniqueColumn(uniqueColumnList);
        // 如果没有唯一标识，以seq列作为唯一标识
        if (uniqueColumnList.size() == 0) {
            uniqueColumnList.add("seq");
        }
        return uniqueColumnList;
    }

    /**
     * 添加唯一标识的列
     * 
     * @param uniqueColumnList
     */
    protected void addUniqueColumn(List<String> uniqueColumnList) {}

    /**
     * 根据分录的唯一标识值获取分录的行位置
     * 
     * @param val
     * @return
     */
    protected Integer getUpdateRowIndex(Object val) {
        // Regroups the whole entry on every call, and compares val in its String.valueOf form.
        Map<String, Integer> columnIndexMap = new HashMap<>(8);
        Map<String, DynamicObject> uniqueColumnColMap = new HashMap<>(8);// 实体唯一标识：实体行
        groupEntryData(uniqueColumnColMap, columnIndexMap);
        return columnIndexMap.get(String.valueOf(val));
    }

    /**
     * 将分录数据以唯一标识分组，并将数据分录的唯一标识和对应的行号放到map
     * 
     * @param uniqueColumnColMap
     * @param columnIndexMap
     */
    protected void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {
        // Maps each composite key to its row object and to its zero-based row index. When two rows
        // share a key, the later one overwrites the earlier, so only the last of them can be
        // matched.
        List<String> uniqueColumnList = getUniqueColumnList();
        int rowIndex = 0;
        DynamicObjectCollection cols = this.getModel().getEntryEntity(getEntryKey());
        for (DynamicObject col : cols) {
            String valStr = getGroupVal(col, uniqueColumnList);
            uniqueColumnColMap.put(valStr, col);
            columnIndexMap.put(valStr, rowIndex);
            rowIndex++;
        }
    }

    /**
     * 获取唯一标识的分组数据
     * 
     * @param col 行数据
     * @param uniqueColumn 唯一标识属性
     * @return
     */
    protected String getGroupVal(DynamicObject col, String uniqueColumn) {
        // Base data values are keyed by their matching field from getBdPro, so rows are matched by
        // code rather than by id. Booleans use the localized yes or no text, null becomes "", and
        // other values use String.valueOf.
        Object val = col.get(uniqueColumn);
        String valStr = null;
        if (val instanceof DynamicObject) {
            DynamicObject valObj = (DynamicObject)val;
            String bdPro = getBdPro(uniqueColumn);
            valStr = valObj.getString(bdPro);
        } else if (val instanceof Boolean) {
            if ((boolean)val) {
                valStr = ResManager.loadKDString("是", "AbstractBillImportEdit_18", "scm-pds-common", new Object[0]);
            } else {
                valStr = ResManager.loadKDString("否", "AbstractBillImportEdit_19", "scm-pds-common", new Object[0]);
            }
        } else {
            if (val == null) {
                valStr = "";
            } else {
                valStr = String.valueOf(val);
            }
        }
        return valStr;
    }

    /**
     * 获取唯一标识的多个列组合分组数据
     * 
     * @param col 行数据
     * @param uniqueColumnList 唯一标识属性
     * @return
     */
    protected String getGroupVal(DynamicObject col, List<String> uniqueColumnList) {
        // Joins the per-column values with '_' in list order: ["seq"] gives "3", and ["material",
        // "lot"] gives for example "M01_L2".
        StringBuilder groupValStrSb = new StringBuilder();
        for (String uniqueColumn : uniqueColumnList) {
            String valStr = this.getGroupVal(col, uniqueColumn);
            if (groupValStrSb.length() > 0) {
                groupValStrSb.append('_');
                groupValStrSb.append(valStr);
            } else {
                groupValStrSb.append(valStr);
            }
        }
        return groupValStrSb.toString();
    }

    /**
     * 获取动态基础资料属性
     * 
     * @return
     */
    protected Map<String, String> getDynamicBdProperties() {
        // Same computation that importData performs for bdProMap, based on the entry's object
        // type.
        DynamicObject obj = this.getModel().getDataEntity();
        DynamicObjectCollection cols = obj.getDynamicObjectCollection(this.getEntryKey());
        return ExAndImportUtil.getDynamicBdProperties(cols.getDynamicObjectType());
    }

    /**
     * 获取辅助资料属性
     * 
     * @param objType
     * @return
     */
    public Map<String, Map<String, String>> getAssistantProperties(IDataEntityType objType) {
        // Each entry of the returned map carries the ASSISTANT_TYPE and ASSISTANT_KEY values that
        // getVal reads.
        Map<String, Map<String, String>> assisbdMap = ExAndImportUtil.getAssistantProperties(objType);
        return assisbdMap;
    }

    /**
     * 获取基础资料对应的匹配字段
     * 
     * @param column
     * @return
     */
    protected String getBdPro(String column) {
        // Non-base-data columns default to "number"; base data columns use the name of the
        // property's number field.
        String bdMatchPro = "number";
        IDataEntityProperty pro = this.findPro(column);
        if (pro instanceof BasedataProp) {
            bdMatchPro = ((BasedataProp)pro).getNumbProp().getName();
        }
        return bdMatchPro;
    }

    /**
     * 获取属性
     * 
     * @param column
     * @return
     */
    public IDataEntityProperty findPro(String column) {
        // Looks the bare key up on the form's entity type; every type-dependent step in the class
        // goes through this lookup.
        IDataModel model = this.getModel();
        IDataEntityProperty pro = model.getDataEntityType().findProperty(column);
        return pro;
    }

    /**
     * 如果是多分录，则需要重写该方法
     * 
     * @return
     */
    protected String getEntryKey() {
        // Default entry key, used for export, import, grouping and grid refresh.
        return "entryentity";
    }

    /**
     * The row index is not used: the currency comes from the header field "curr", and null is
     * returned when the entity has no such property.
     */
    protected DynamicObject getCurrency(int index) {
        IDataEntityProperty pro = this.findPro("curr");
        if (null == pro) {
            return null;
        }
        return this.getModel().getDataEntity().getDynamicObject("curr");
    }

    /**
     * Application cache under "pds", so lookups made by one import can be reused by later ones
     * until they expire.
     */
    public IAppCache getBdCache() {
        return AppCache.get("pds");
    }
    
    /**
     * Bundles the form's entity id, view, model and page cache; a null service from the factory
     * for this context means the built-in export runs.
     */
    public ExportContext createExportContext() {
        ExportContext context = new ExportContext();
        IFormView view = this.getView();
        context.setEntityKey(view.getEntityId());
        context.setView(view);
        context.setModel(view.getModel());
        context.setCache(this.getPageCache());
        return context;
    }
    
    /**
     * Built the same way as the export context; upload adds the event to it before handing it to
     * the service.
     */
    public ImportContext createImportContext() {
        ImportContext context = new ImportContext();
        IFormView view = this.getView();
        context.setEntityKey(view.getEntityId());
        context.setView(view);
        context.setModel(view.getModel());
        context.setCache(this.getPageCache());
        return context;
    }
}
