/*
 * Exports the rows of one entry grid on a bill form to an xlsx workbook and imports an uploaded
 * workbook back into that grid, updating matched rows or appending new ones. Export runs
 * setColumn, then setExcelHeader, setCellFormat and a body writer, all sharing the column key list
 * held by the ExcelDataEntity. Import runs upload, which parses the file, then importData: it
 * validates the template, keys existing entry rows by their unique columns, converts each cell
 * with getVal, then writes matches with setValue and stages new rows in a TableValueSetter for one
 * batch insert. The view and model set by initParam must exist first; bdProMap and assistantProMap
 * are filled inside importData before getVal reads them. Most public methods are overridable hooks
 * with empty or fixed defaults.
 */
package kd.scm.pds.common.exandimport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.pds.common.entity.DataImportSheetHandler;
import kd.scm.pds.common.util.ExAndImportUtil;
import kd.scm.pds.common.util.PdsMetadataUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 单据分录导入导出公共类，约定：
 * <br/>1、单据字段和导入模板列名不同，在子类实现getCustomColumnMap方法；
 * <br/>2、业务上要求不能为空的字段，在子类实现getMustInputProMap方法；
 * <br/>3、界面上不存在但需要导出的列，在子类实现getExcludeUnvalidColumnList方法；
 * <br/>4、excel单元格的批注和只能选择的范围，在子类实现addComment、addCellRangeList方法；
 */
public class BillExAndImportImpl implements ImportService, ExportService {
	/**
	 * Set by either initParam overload and read by every other method. exportData, exportTpl and
	 * upload call initParam themselves; importData does not, so these fields must already be set
	 * when it is called directly.
	 */
	IFormView view;
	IDataModel model;
	IPageCache pageCache;
	
	/**
	 * Upload callback key that upload accepts, together with "import" and "tblimport"; any other
	 * key ends upload without reading the file.
	 */
	public static final String IMPORTDATA = "importdata";
	public static final String EXPORT_DATA = "exportdata";
	public static final String EXPORT_TPL = "exporttpl";
	/**
	 * Operation key passed to getLoadingTitle for the loading mask shown while importData runs.
	 */
	public static final String UPLOAD = "upload";
	
	// excel中的数据
	public Map<Integer, Map<Integer, String>> dataRows;

	// 基础资料属性Map<字段key, 基础资料业务对象标识>
	public Map<String, String> bdProMap;
	
	// 辅助属性Map<字段key, Map<辅助属性Map Key, 值>>
	public Map<String, Map<String, String>> assistantProMap;
	
	// 辅助属性Map Key
	public static final String ASSISTANT_TYPE = "assistant_type";	// 辅助属性类型id
	/**
	 * The two keys of each inner map in assistantProMap; getVal parses the type entry as a long
	 * and uses the key entry as the business object to query.
	 */
	public static final String ASSISTANT_KEY = "assistant_key";	// 辅助属性不同辅助属性类型的业务对象标识
	
	/**
	 * Copies view, model and page cache from the import context; the overload below does the same
	 * for an export context.
	 */
	public void initParam(ImportContext context) {
		this.view = context.getView();
		this.model = context.getModel();
		this.pageCache = context.getCache();
	}
	
	public void initParam(ExportContext context) {
		this.view = context.getView();
		this.model = context.getModel();
		this.pageCache = context.getCache();
	}
	
	public IFormView getView(){
		return view;
	}
	
	public IDataModel getModel(){
		return model;
	}
	
	public IPageCache getPageCache() {
		return pageCache;
	}
	
	/**
	 * 获取弹窗提示文字
	 * @param opKey
	 * @return
	 */
	public String getLoadingTitle(String opKey){
		String loadingTitle = ExAndImportUtil.getLoadingTitle(opKey);
		return loadingTitle;
	}

	
	
	@Override
	public void exportData(ExportContext context) {
		// Writes one spreadsheet row per current entry row after the header.
		initParam(context);
		export(true);
		
	}

	@Override
	public void exportTpl(ExportContext context) {
		// Writes headers, styles and comments, and calls the template body hook instead of writing
		// entry rows.
		initParam(context);
		export(false);
	}

	/**
	 * 导出excel
	 */
	public void export(boolean includeData) {
		// The order matters: setColumn fills the column key list, and setExcelHeader and both body
		// writers iterate that list, so they cannot run before it.
		IFormView view = getView();
		try {
			// A single sheet is created here, and every later write addresses sheet index 0.
			ExcelDataEntity excelDataEntity = new ExcelDataEntity(new XSSFWorkbook());
			excelDataEntity.createSheet();
			IDataModel model = this.getModel();

			String entityKey = model.getDataEntityType().getName();

			String fileName = "";
			if (includeData) {
				fileName = this.getExportDataTitile();// 文件名
			} else {
				fileName = getExportTplTitle();// 文件名
			}
			excelDataEntity.setFileName(fileName + ".xlsx");
			excelDataEntity.setEntityKey(entityKey);
			excelDataEntity.setEntryKey(getEntryKey());
			// With this flag on, setExcelHeader appends "${key}" to each title, so the header
			// carries the field keys.
			excelDataEntity.setAddColumnKeyToHeader(true);
			// 设置列
			setColumn(excelDataEntity);
			// 设置头
			setExcelHeader(excelDataEntity, model);
			// 设置样式，备注
			setCellFormat(excelDataEntity);
			// 设置body值
			if (includeData) {
				setEexclBody(excelDataEntity);
			} else {
				setEexclBodyCommand(excelDataEntity);
			}
			// 导出
			ExcelUtil.exportExcel(view, excelDataEntity);
		} catch (IOException e) {
			// Only IOException is caught here; the KDBizException that setColumn throws for a
			// missing entity or entry key reaches the caller.
			view.showMessage(ResManager.loadKDString("导出失败。", "BillExAndImportImpl_2", "scm-pds-common", new Object[0]));
		}

	}
	
	/**
	 * Default body for template exports writes nothing; a subclass can override it to add sample
	 * rows.
	 */
	public void setEexclBodyCommand(ExcelDataEntity excelDataEntity) throws IOException {
		return;
	}
	
	/**
	 * 设置要导出的列
	 * 
	 * @param excelDataEntity
	 */
	public void setColumn(ExcelDataEntity excelDataEntity) {
		// validateImportData also calls this, so the column set required on import is the same one
		// written on export.
		String entityKey = excelDataEntity.getEntityKey();
		if (null == entityKey) {
			throw new KDBizException(ResManager.loadKDString("entityKey不能为空。", "BillExAndImportImpl_3", "scm-pds-common", new Object[0]));
		}
		String entryKey = excelDataEntity.getEntryKey();
		if (null == entryKey) {
			throw new KDBizException(ResManager.loadKDString("entryKey不能为空。", "BillExAndImportImpl_4", "scm-pds-common", new Object[0]));
		}
		List<String> columnList = MetaDataUtil.getColumnKey(entityKey, entryKey);
		excelDataEntity.setColumnKeyList(columnList);
		removeUnValidColumnKey(excelDataEntity);
	}
	
	/**
	 * Drops every column key that has no property on the model's data entity type, unless
	 * getExcludeUnvalidColumnList lists it. When something is removed, all copies of it go and the
	 * rest are de-duplicated; for example, [material, qty, remark2, qty] with remark2 unknown
	 * becomes [material, qty]. When nothing is removed, the list is left as it was, duplicates
	 * included.
	 */
	public void removeUnValidColumnKey(ExcelDataEntity excelData){
		IDataModel model = this.getModel();
    	List<String> excludeUnvalidColumnList = this.getExcludeUnvalidColumnList();
    	List<String> needRemoveColumn = new ArrayList<>();
		for (int i = 0; i < excelData.getColumnKeyList().size(); i++) {
			String column = excelData.getColumnKeyList().get(i);
			DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
			if (null == pro) { // 单据上不存在的属性
				if(!excludeUnvalidColumnList.contains(column)){
					needRemoveColumn.add(column);
				}
			} 
		}
		
		if(needRemoveColumn.size() == 0){
			return;
		}
		
		List<String> newColumnKeyList = new ArrayList<>(excelData.getColumnKeyList());
		newColumnKeyList.removeAll(needRemoveColumn);
		newColumnKeyList = newColumnKeyList.stream().distinct().collect(Collectors.toList());
		excelData.setColumnKeyList(newColumnKeyList);
	}
	
	/**
	 * Default is empty, so every column that is not on the bill is removed.
	 */
	public List<String> getExcludeUnvalidColumnList(){
		List<String> excludeUnvalidColumnList = new ArrayList<>();
		return excludeUnvalidColumnList;
	}

	/**
	 * 设置导出excel的头。
	 * <br/>1、根据注册的实体获取Map<字段key, 字段名>，用于和单据字段匹配
	 * <br/>2、获取需要导出的所有字段，并逐个处理。
	 * <br/>2.1、根据导出字段从步骤1的字段Map中获取字段对应的中文名；
	 * <br/>2.2、如果该字段是必填的，中文名加*；
	 * <br/>2.3、添加到列名集合中。
	 * <br/>3、调用setExcelHeaderCustom，传入excelDataEntity，列名集合。
	 * @param excelDataEntity
	 * @param model 如果业务上的单据字段名和导入模板列名不同，则在getCustomColumnMap中处理。
	 */
	public void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
		List<String> columnTitleList = new ArrayList<>();
		// 字段名和字段key对应关系
		Map<String, String> proMap = PdsMetadataUtil.getProMap(excelDataEntity.getEntityKey(), false);
		// Custom entries are merged last, so they replace the metadata name for the same key; both
		// "entry.field" and bare "field" keys are looked up below.
		proMap.putAll(getCustomColumnMap());
		List<Integer> mustInputIndexList = new ArrayList<>();
		// 必录列列表
		Map<String,String> mustInputProMap = getMustInputProMap();
		// Despite its name, this counts the titles written so far, so it is the zero-based column
		// position of the current title.
		Integer rowCount = 0;
		for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); ++i) {
			String column = excelDataEntity.getColumnKeyList().get(i);
			String proName = proMap.get(excelDataEntity.getEntryKey() + "." + column);
			if (null == proName) {
				// When neither key form is found, a placeholder name that starts with a dot is
				// used; the split below then keeps only the text after that dot.
				proName = proMap.getOrDefault(column, ResManager.loadKDString(".未定义", "BillExAndImportImpl_5", "scm-pds-common", new Object[0]));
			}
			if (null != proName) {
				// Only the part after the first dot is kept when the name is qualified. Example:
				// "数量" with qty mandatory and keys on gives "数量*${qty}".
				String[] proNames = proName.split("\\.");
				StringBuilder headTitileSb = new StringBuilder();
				if (proNames.length > 1) {
					headTitileSb.append(proNames[1]);
				} else {
					headTitileSb.append(proName);
				}
				// Mandatory status is checked with the entry-qualified key first and then with the
				// bare field key.
				String proVal = mustInputProMap.get(excelDataEntity.getEntryKey() + "." + column);
				if(null == proVal){
					proVal = mustInputProMap.get(column);
				}
				if(null != proVal){
					headTitileSb.append('*');
										
					// The column position is recorded so setColumnTitleColor can style that header
					// cell.
					mustInputIndexList.add(rowCount);
				}
				if(excelDataEntity.isAddColumnKeyToHeader()){
					headTitileSb.append("${");
					headTitileSb.append(column);
					headTitileSb.append('}');
				}
				columnTitleList.add(headTitileSb.toString());
				rowCount++;
			}
		}
		
		// Titles are written before any styling, because setColumnTitleColor styles cells in the
		// title row.
		setExcelHeaderCustom(excelDataEntity,columnTitleList);
		
		setColumnTitleColor(excelDataEntity,mustInputIndexList);
	}
	
	public void setExcelHeaderCustom(ExcelDataEntity excelDataEntity, List<String> columnTitleList) throws IOException{
		// 表头开始位置
		int titleRowIndex = getTitleIndex();

		ExAndImportUtil.setExcelHeaderCustom(excelDataEntity, columnTitleList, titleRowIndex);
	}
	
	/**
	 * Applies getCellStyle to the title cell of each mandatory column on sheet 0. An IOException
	 * on one cell is logged and the loop moves on to the next column.
	 */
	public void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> mustInputIndexList){
		// 设置样式
		CellStyle style = getCellStyle(excelDataEntity);
		int startRow = getTitleIndex();
		for (int i : mustInputIndexList) {
			if (i >= 0) {
				try {
					excelDataEntity.setStyle(0, startRow, i, style, 4000);
				} catch (IOException e) {
					BizLog.log(e.getMessage());
				}
			}
		}
	}
	
	
	/**
	 * 获取自定义的列名和字段名映射关系
	 * <br/>可以处理的场景：如果字段名和导入模板列名不同，可以通过这个方法进行字段名和列名对应关系；
	 * @return
	 */
	public Map<String, String> getCustomColumnMap(){
		// Default is empty, so header names come only from the entity metadata.
		Map<String, String> columnMap = new HashMap<>(2);
		return columnMap;
	}
	
	public CellStyle getCellStyle(ExcelDataEntity excelDataEntity){
		return ExAndImportUtil.getCellStyle(excelDataEntity);
	}
	
	
	/**
	 * 获取必录字段Map
	 * @return 必录字段Map<字段key,字段key>
	 * <br/>字段key格式：字段key 或 单据体key.字段key
	 */
	public Map<String,String> getMustInputProMap(){
		// Keys may be "entry.field" or "field" for the header star, but getVal's empty-value check
		// looks only at the "entry.field" form.
		return new HashMap<>(1);
	}
	
	/**
	 * 加载样式，只在导出时调用了这个方法。
	 * <br/>1、对excel单元格添加备注；
	 * <br/>2、对excel某些区域添加只能选择的范围；
	 * @param excelDataEntity
	 */
	public void setCellFormat(ExcelDataEntity excelDataEntity){
		// Both maps start empty and are filled only by the addComment and addCellRangeList hooks
		// before being applied below the title row.
		Map<String, String> commentMap = new HashMap<>(4);
		addComment(commentMap);
		Map<String, List<String>> cellRangeListMap = new HashMap<String, List<String>>(4);
		addCellRangeList(cellRangeListMap);
		int titleIndex = this.getTitleIndex();
		ExAndImportUtil.setCellFormat(excelDataEntity, commentMap, cellRangeListMap,titleIndex);
	}
	
	/**
	 * 获取标题行。从0开始计算。
	 * @return
	 */
	public int getTitleIndex(){
		// The title is the row just above the first data row, clamped at 0. With the default start
		// of 1 the title is row 0; a start of 3 gives 2; a start of 0 also gives 0.
		int startImportIndex = getStratImportIndex();
		return startImportIndex > 0 ? startImportIndex - 1 : 0;
	}
	
	/**
	 * 为单元格添加批注
	 * @param commentMap 批注Map<字段名，批注>
	 */
	public void addComment(Map<String, String> commentMap){
		
	}
	
	/**
	 * 配置哪些列添加只能选择的范围
	 * @param cellRangeListMap 范围Map<列标识,范围集合>
	 */
	public void addCellRangeList(Map<String, List<String>> cellRangeListMap) {
	}
	
	/**
	 * 导出模板文件名
	 * @return 导出文件名
	 */
	public String getExportTplTitle(){
		String entityKey = this.getModel().getDataEntityType().getName();
		String fileName = ExAndImportUtil.getExportTplTitle(entityKey);
		return fileName;
	}
	
	/**
	 * 下载数据文件名
	 * @return
	 */
	public String getExportDataTitile() {
		String entityKey = this.getModel().getDataEntityType().getName();
		String fileName = ExAndImportUtil.getExportDataTitile(entityKey);
		return fileName;
	}

	/**
	 * 设置导出的数据
	 * 
	 * @param excelDataEntity
	 */
	public void setEexclBody(ExcelDataEntity excelDataEntity) throws IOException {

		// Entry row i is written to spreadsheet row titleIndex + 1 + i; for example, with title
		// row 0, entry row 0 goes to row 1.
		int rowCount = getModel().getEntryRowCount(this.getEntryKey());		
		List<String> columnKeyList = excelDataEntity.getColumnKeyList();		
		// 表头开始位置
		int startRow = getTitleIndex();
		for (int i = 0; i < rowCount; i++) {
			List<Object> rowData = getRowDataByIndex(columnKeyList, i);
			int rowIndex = startRow + i + 1;
			excelDataEntity.createRow(0, rowIndex);
			setRowValue(excelDataEntity, 0, rowIndex, rowData);
		}
	}
	
	/**
	 * 设置excel指定行的值。<br/>
	 * <b>子类也可以重写实现不同的数据对应</b>
	 * @param excelDataEntity
	 * @param sheetIx
	 * @param rowIndex
	 * @param rowData
	 * @return
	 * @throws IOException
	 */
	public boolean setRowValue(ExcelDataEntity excelDataEntity, int sheetIx, int rowIndex, List<Object> rowData) throws IOException{
		// Default delegates the cell writing; a subclass can override it to map rowData to
		// different cells.
		return ExAndImportUtil.setRowValue(excelDataEntity, sheetIx, rowIndex, rowData);
	}


	/**
	 * 获取指定行的值
	 * @param columnKeyList 字段key集合
	 * @param i 行号。从0开始计算。
	 * @return
	 */
	public List<Object> getRowDataByIndex(List<String> columnKeyList, int i) {
		// Values are collected in the order of columnKeyList, so each one lands under its own
		// header title.
		List<Object> rowData = new ArrayList<>(columnKeyList.size());
		

		DynamicObject col = getModel().getEntryRowEntity(getEntryKey(), i);

		for (String column : columnKeyList) {

			Object val = getRowVal(col, column, i);
			rowData.add(val);
		}
		return rowData;
	}
	
	/**
	 * 获取一行某一列按照导出要求进行处理的数据。
	 * @param col
	 * @param column
	 * @param i
	 * @return
	 */
	public Object getRowVal(DynamicObject col, String column, int i){
		// Raw value, precision and property are resolved separately here, and the conversion for
		// the spreadsheet is delegated with all of them.
		Object columnVal = getRowValByColumn(col, column, i);
		int scale = this.getScale(col, column, i);
		IDataEntityProperty pro = this.findPro(column);
		Object val = ExAndImportUtil.getRowVal(col, pro, column, columnVal, scale, i);
		
		return val;
	}

	/**
	 * 根据列名，获取行值。
	 * @param col
	 * @param column
	 * @return
	 */
	public Object getRowValByColumn(DynamicObject col, String column, int i){
		IDataEntityProperty pro = this.findPro(column);
		Object columnVal = ExAndImportUtil.getRowValByColumn(this.view, pro, col, column, i);
		return columnVal;
	}
	
	/**
	 * Precision cache keyed by column only, filled by getScale during export and import. The first
	 * row that resolves a column fixes its precision for later rows on this instance.
	 */
	public Map<String, Integer> proScaleMap = new HashMap<>(8);
	/**
	 * 获取字段精度，默认6位，单价和金额取币别的精度
	 * @param col
	 * @param column
	 * @param rowIndex 行号。从0开始。
	 * @return
	 */
	public int getScale(DynamicObject col, String column, int rowIndex){
		// 字段中取值的精度
		Integer cacheScale = this.proScaleMap.get(column);
		if(null != cacheScale){
			return cacheScale;
		}
		// Fields that are neither price nor amount, and price or amount fields when getCurrency
		// returns null, get 6 decimals.
		int scale = 6;
		IDataEntityProperty pro = this.findPro(column);
		if (pro instanceof PriceProp) {
			DynamicObject currency = getCurrency(rowIndex);
			if (Objects.nonNull(currency)) {
				// Example: a price column whose currency has priceprecision 4 returns 4, and 4 is
				// cached for that column.
				scale = currency.getInt("priceprecision");
			}
		} else if (pro instanceof AmountProp){
			DynamicObject currency = getCurrency(rowIndex);
			if (Objects.nonNull(currency)) {
				scale = currency.getInt("amtprecision");
			}
		}
		// 将其放入缓存
		this.proScaleMap.put(column, scale);
		return scale;

	}

	@Override
	public void upload(ImportContext context) {
		initParam(context);

		UploadEvent evt = context.getEvt();
		String uploadKey = evt.getCallbackKey();
		// Only these three callback keys start an import.
		if (!IMPORTDATA.equals(uploadKey) && !"import".equals(uploadKey) && !"tblimport".equals(uploadKey)) {
			return;
		}

		// Only the first uploaded URL is read; a null URL ends upload.
		String url = (String) evt.getUrls()[0];// 文档保存地址
		if (null == url) {
			return;
		}
		FileService fileService = FileServiceFactory.getAttachmentFileService();

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// The whole file is downloaded into memory and then wrapped as an input stream for the
		// reader.
		fileService.download(url, outStream, "httpclient");
		ByteArrayInputStream input = new ByteArrayInputStream(outStream.toByteArray());

		ExcelReader reader = new ExcelReader();
		DataImportSheetHandler handler = new DataImportSheetHandler();
		IFormView view = this.getView();
		try {
			// A read failure is only logged; processing continues with whatever the handler holds,
			// and validateImportData then decides whether to go on.
			reader.read(input, handler);
		} catch (Exception e) {
			BizLog.log(String.format(ResManager.loadKDString("读取文件失败：%1$s。", "BillExAndImportImpl_27", "scm-pds-common", new Object[0]),e.getMessage()));
		}

		try {
			view.showLoading(new LocaleString(this.getLoadingTitle(UPLOAD)));
			// importData reads the parsed sheet from the context, so the handler must be stored
			// before the call.
			context.setHandler(handler);
			importData(context);
		} catch (Exception e) {
			// Any exception from importData is logged and shown to the user; the finally block
			// still hides the loading mask.
			BizLog.log(String.format("import error：%1$s", e.getMessage()));
			view.showMessage("import fail：" + e.getMessage());
			return;
		} finally {
			view.hideLoading();
		}
	}
	
	/**
	 * 设置导入前操作
	 */
	public void beforeImport(){
		
	}
	
	/**
	 * 调用批量新增方法前操作
	 * @param ts
	 * @param successCount
	 */
	public void beforeBatchCreateNewEntry(TableValueSetter ts, int successCount){
		
	}
	
	/**
	 * 导入结束后操作
	 */
	public void afterImport(){
		
	}
	
	@Override
	public void importData(ImportContext context) {
		DataImportSheetHandler handler = context.getHandler();
		
		// 设置导入数据开始行索引
		int startImportRowIndex = this.getStratImportIndex();
		// The start row and unique columns are handed to the handler, whose getColumnVal(i)
		// supplies the row key compared below.
		handler.setStartImportRowIndex(startImportRowIndex);
		
		// 获取用于唯一确定一行数据的字段名集合
		List<String> uniqueColumnList = this.getUniqueColumnList();
		handler.setUniqueColumnList(uniqueColumnList);
		
		// On a failed check the import stops without a count summary, because the validator
		// already showed its own message.
		boolean isTemplate = validateImportData(context);
		if (!isTemplate) {
			return;
		}

		// 自定义导入前的处理
		this.dataRows = handler.getRows();
		beforeImport();
		
		StringBuilder msgSb = new StringBuilder();
		// The cast is needed for batchCreateNewEntryRow, which is called once after the loop.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		
		// 新增行的值
		TableValueSetter ts = new TableValueSetter();
		
		DynamicObject obj = this.getModel().getDataEntity();
		DynamicObjectCollection cols = obj.getDynamicObjectCollection(this.getEntryKey());
		IDataEntityType objType = cols.getDynamicObjectType();
		
		// getVal reads bdProMap and assistantProMap, so cells can be converted only after these
		// two lines.
		this.bdProMap = ExAndImportUtil.getDynamicBdProperties(objType);
		
		this.assistantProMap = getAssistantProperties(objType);

		// 分录根据字段值分组
		// uniqueColumnColMap<唯一字段值,对应的分录行>
		Map<String, DynamicObject> uniqueColumnColMap = new HashMap<>(8);
		// columnIndexMap<唯一字段值,字段所在行号>，用于对于匹配到已经存在的数据计算行号。
		// 对于新增不需要
		Map<String, Integer> columnIndexMap = new HashMap<>(8);
		// Existing entry rows are keyed the same way as getGroupVal joins values; for example,
		// unique columns [material, lot] with values M1 and L2 give the key "M1_L2".
		groupEntryData(uniqueColumnColMap,columnIndexMap);

		EntryGrid entry = getView().getControl(this.getEntryKey());

		int rowIndex = 0;// 新增行数
		int updateCount = 0;// 更新数量
		int successCount = 0;// 成功数量
		int failCount = 0;// 失败数量
		
		// 表头开始位置
		int titleIndex = getTitleIndex();
		// The column count is the width of the title row; cells of a data row past that width are
		// never read.
		int columSize = this.dataRows.get(titleIndex).size();
		
		// 获取高层属性在excel的索引
		Map<String, Object> highLevelProIndexMap = getHighLevelProIndexMap(handler, columSize);
		Set<String> importUniqueValSet = new HashSet<>(8);
		for (Map.Entry<Integer, Map<Integer,String>> row : this.dataRows.entrySet()) {
			int i = row.getKey();
			// Rows before the start index, such as the title, and rows with no cells are skipped
			// without being counted.
			if(i < startImportRowIndex || null == row.getValue() || row.getValue().size() == 0){
				continue;
			}
			boolean isSuccess = true;

			boolean isUpdate = false;
			Integer updateRowIndex = null;
			// 获取唯一列值
			String uniqueColumnVal = handler.getColumnVal(i);
			// One duplicate key stops the whole import. Counts are reset so that every row except
			// one is reported as failed (a title plus 5 data rows gives 5), and the staged new
			// rows are dropped because rowIndex becomes 0. Values already written to matched rows
			// by earlier iterations stay in the model.
			if(this.isRepeat(importUniqueValSet, uniqueColumnVal,i)){
				failCount = this.dataRows.size() - 1;
				successCount = 0;
				
				msgSb.append(ResManager.loadKDString("存在重复的行数据，请修改后再操作，重复字段列：", "BillExAndImportImpl_11", "scm-pds-common", new Object[0]))
						.append(uniqueColumnList.toString());
				msgSb.append('\n');
				updateCount = 0;
				rowIndex = 0;
				break;
			}
			
			// 查找已存在的数据
			updateRowIndex = this.getUpdateRowIndex(columnIndexMap, uniqueColumnVal, i);

			if (null != updateRowIndex) {

				isUpdate = true;

				// The matched grid row is selected in the view before its values are set.
				entry.selectRows(updateRowIndex, true);

			} else {
				// With adding disabled, an unmatched row fails with its one-based row number, for
				// example "第4行" for index 3.
				if(!this.isAddNew()){
					failCount++;
					
					msgSb.append(String.format(ResManager.loadKDString("第%1$s行未匹配到现有的分录数据，无法导入。", "BillExAndImportImpl_12", "scm-pds-common", new Object[0]),i + 1));
					msgSb.append('\n');
					
					continue;
				}
			}
				
			Map<String, Object> highLevelProValMap = getHighLevelProValMap(this.dataRows, highLevelProIndexMap, i);
			// Insertion order keeps the spreadsheet column order, so setValue and ts.set later
			// apply the values in that order.
			Map<String, Object> importDataMap = new LinkedHashMap<>(16);

			// 设置属性值
			for (int j = 0; j < columSize; j++) {
				String columnKey = handler.getColumnName(j);
				// 如果列名为空不处理
				if (columnKey.length() != 0) {

					Object valObj = row.getValue().get(j);
					// A missing cell becomes an empty string before conversion.
					final String rowVal = String.valueOf((null == valObj ? "" : valObj));

					StringBuilder rowDetailMsg = new StringBuilder();
					// 数据库中字段是id，但是excel中的值是编码
					Object setVal = getVal(columnKey, i, rowVal, rowDetailMsg);

					// A true result from the hook marks the row as successful again and discards
					// this cell's message. Otherwise any message fails the row. isSuccess is not
					// reset per cell, so later cells of a failed row are not collected unless the
					// hook passes one of them.
					if (validateDataByHighLevlePro(highLevelProValMap, setVal, columnKey)) {
						isSuccess = true;
					} else if (rowDetailMsg.length() > 0) {

						msgSb.append(String.format(ResManager.loadKDString("第%1$s行%2$s", "BillExAndImportImpl_13", "scm-pds-common",
								new Object[0]), this.getRowIndexForMessage(i), rowDetailMsg));
						isSuccess = false;
					}

					// setVal为null，表示不进行赋值。
					if(null != setVal){
						if(isSuccess){	// 校验通过，则导入数据
							importDataMap.put(columnKey, setVal);
						}
					}
				}
			}// end 字段操作

			StringBuilder rowMsg = new StringBuilder();
			// isImport can veto a row that passed every cell; its reason is reported with the row
			// number.
			if (isSuccess && !this.isImport(isUpdate, updateRowIndex, rowMsg, importDataMap)) {
				msgSb.append(String.format(ResManager.loadKDString("第%1$s行%2$s", "BillExAndImportImpl_13", "scm-pds-common",
						new Object[0]), this.getRowIndexForMessage(i), rowMsg));
				isSuccess = false;
			}

			if(isSuccess){
				successCount++;

				// successCount grows even when ignoreExeption blocks the write; showMessage then
				// reports zero new and updated rows.
				if (ignoreExeption(msgSb)) {
					// For new rows, 0 is passed as the update index and rowIndex is the slot in
					// ts.
					updateOrInsertRow(importDataMap, ts, (null == updateRowIndex ? 0 : updateRowIndex), rowIndex, isUpdate);
				}
			}else{
				failCount++;
			}
			
			// New and updated rows are counted apart; successCount includes both, which
			// showMessage relies on.
			if(isSuccess && !isUpdate){
				rowIndex++;
			}else if(isSuccess && isUpdate){
				updateCount++;
			}
		}
		
		//新增数据
		// 调用批量新增方法前操作
		this.beforeBatchCreateNewEntry(ts,successCount);
		if (rowIndex > 0) {
			try {
				// If the batch insert throws, every staged new row is reported as failed:
				// failCount becomes the number of rows in ts, replacing earlier failures, and
				// successCount becomes 0.
				model.batchCreateNewEntryRow(this.getEntryKey(), ts);
			} catch (Exception e) {
				msgSb.append(String.format(
						ResManager.loadKDString("导入的数据格式有误。message:%s。", "BillExAndImportImpl_30", "scm-pds-common", new Object[0]),
						e.getMessage()));
				msgSb.append('\n');
				successCount = 0;
				failCount = ts.getCount();
			}
		}
		
		//显示提示信息
		showMessage(msgSb, updateCount, successCount, failCount);

		// 导入结束后操作
		this.afterImport();
	}
	
	/**
	 * 获取错误信息时，在导入excel中的行号
	 * @param index excel中的行号。从0计算。
	 * @return index+1
	 */
	public int getRowIndexForMessage(int index){
		// Converts the zero-based spreadsheet index to the one-based number used in messages;
		// index 0 is reported as row 1.
		return index + 1;
	}
	
	/**
	 * 判断是否忽略异常
	 * @param msgSb
	 * @return 如果为true，正常更新分录单据体，否则跳过所有更新。
	 */
	public boolean ignoreExeption(StringBuilder msgSb){
		// Default true. When false, no row is written, and showMessage reports zero new and zero
		// updated rows.
		return true;
	}
	
	/**
	 * 将导入的数据更新或插入行
	 * @param importDataMap
	 * @param ts
	 * @param updateRowIndex
	 * @param rowIndex
	 * @param isUpdate
	 */
	public void updateOrInsertRow(Map<String, Object> importDataMap, TableValueSetter ts, int updateRowIndex, int rowIndex, boolean isUpdate){
		// Keys with no property on the data entity type are skipped.
		IDataModel model = this.getModel();
		for (Map.Entry<String, Object> importDataMapEntry : importDataMap.entrySet()) {
			// 获取对象属性
			IDataEntityProperty pro = this.findPro(importDataMapEntry.getKey());
			if(null == pro){
				// 不是单据上的字段，直接跳过本条循环
				continue;
			}

			if (isUpdate) {// 更新已有行
				// 非基础资料或基础资料id不为0，正常修改
				String valStr = String.valueOf(importDataMapEntry.getValue());
				
				// On update, a basedata or assistant column whose value parses to 0 is cleared.
				// For example, a material code with no match (getVal gave 0L) sets the field to
				// null. Other columns are set as they are, and the check short-circuits before
				// Long.valueOf can see a decimal or date.
				if((null == this.bdProMap.get(importDataMapEntry.getKey()) 
						&& null == this.assistantProMap.get(importDataMapEntry.getKey())) 
						|| Long.valueOf(valStr).intValue() != 0){
					model.setValue(importDataMapEntry.getKey(), importDataMapEntry.getValue(), updateRowIndex);
				}else{
					model.setValue(importDataMapEntry.getKey(), null, updateRowIndex);
				}

			} else {
				
				ts.set(importDataMapEntry.getKey(), importDataMapEntry.getValue(), rowIndex);
			}
		}
		
		// Both hooks get the grid row index for an update and the ts slot for a new row.
		if (isUpdate) {
			afterImportOneRow(ts, updateRowIndex, isUpdate);
			afterImportOneRow(importDataMap, ts, updateRowIndex, isUpdate);
		} else {
			afterImportOneRow(ts, rowIndex, isUpdate);
			afterImportOneRow(importDataMap, ts, rowIndex, isUpdate);
		}
	}
	
	
	/**
	 * 校验唯一值是否重复
	 * @param importUniqueValSet
	 * @param uniqueColumnVal
	 * @return true:有重复，直接退出。
	 */
	public boolean isRepeat(Set<String> importUniqueValSet, String uniqueColumnVal, int index) {
		// Set.add returns false for a value already seen, and the text "null" is never a
		// duplicate. For keys "A", "B", "A", the third row reports a repeat.
		if (!importUniqueValSet.add(uniqueColumnVal) && !Objects.equals("null", uniqueColumnVal)) {// 值重复
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获取开始导入的excel行索引。从0开始计算，标题行为该索引的前一行。
	 * @return
	 */
	public int getStratImportIndex(){
		// Default: data starts at spreadsheet row 1, so the title is row 0.
		return 1;
	}
	
	
	/**
	 * 是否允许执行更新方法，业务可以根据需要在此处添加一些判断
	 * @param isUpdate
	 * @param updateRowIndex
	 * @param rowMsg
	 * @return
	 */
	public boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg, Map<String, Object> importDataMap){
		// Default allows every row; an override that returns false should explain why in rowMsg,
		// which is shown with the row number.
		return true;
	}
	
	/**
	 * 校验导入的数据
	 * @param context 导入上下文
	 * @return 校验是否通过
	 */
	@Override
	public boolean validateImportData(ImportContext context) {
		// Two checks: the handler must recognise a template, and its column keys must match in
		// count and include every key setColumn would export now. A file written under different
		// metadata or exclude lists is rejected before the row-level checks are delegated.
		DataImportSheetHandler handler = context.getHandler();
		IFormView view = this.getView();
		if (!handler.isTemplate()) {
			view.showMessage(ResManager.loadKDString("模板不对，请检查模板是否正确。", "BillExAndImportImpl_15", "scm-pds-common", new Object[0]));

			return false;
		} else {

			List<String> importColumnKeyList = handler.getImportColumnKeyList();

			ExcelDataEntity excelDataEntity = new ExcelDataEntity();
			IDataModel model = this.getModel();

			String entityKey = model.getDataEntityType().getName();
			excelDataEntity.setEntityKey(entityKey);
			excelDataEntity.setEntryKey(getEntryKey());

			// 表头应该和导出一致
			this.setColumn(excelDataEntity);
			List<String> realExportList = excelDataEntity.getColumnKeyList();

			if(importColumnKeyList.size() == realExportList.size() && importColumnKeyList.containsAll(realExportList)){
				return ExAndImportUtil.validateImportData(handler, view, this.getEntryKey(), this.isAddNew());
			}else{
				view.showMessage(ResManager.loadKDString("模板不对，请检查模板是否正确。", "BillExAndImportImpl_15", "scm-pds-common", new Object[0]));
				return false;
			}
		}
	}

	/**
	 * 未匹配到已有分录行时是否新增行
	 * @return
	 */
	public boolean isAddNew(){
		// Default true: a row with no matching entry row is appended instead of failing.
		return true;
	}
	
	/**
	 * 获取高层属性集合
	 * @return
	 */
	public Set<String> getHighLevelProSet(){
		// Default is empty, so getHighLevelProIndexMap returns an empty map and no higher-level
		// values are read.
		Set<String> highLevelProSet = new HashSet<>();
		return highLevelProSet;
	}
	
	/**
	 * 获取高层属性在excel的索引
	 * @param handler
	 * @param columSize 列数
	 * @return
	 */
	public Map<String, Object> getHighLevelProIndexMap(DataImportSheetHandler handler, final int columSize) {
		// Maps each higher-level column key to its position in the title row; the Object value is
		// read back through toString in getHighLevelProValMap.
		Map<String, Object> highLevelProIndexMap = new HashMap<>(4);
		Set<String> highLevelProSet = this.getHighLevelProSet();
		if(highLevelProSet.size() == 0){
			return highLevelProIndexMap;
		}
		// 查找高层属性所在列
		for (int j = 0; j < columSize; j++) {
			String columnKey = handler.getColumnName(j);
			
			if(highLevelProSet.contains(columnKey)){
				highLevelProIndexMap.put(columnKey, j);
			}
		}
		return highLevelProIndexMap;
	}
	
	/**
	 * Higher-level values of each processed row, keyed by spreadsheet row index, kept after the
	 * row is done so later hooks can look them up.
	 */
	public Map<Integer, Map<String, Object>> highLevelProMap = new HashMap<>(8);
	
	/**
	 * 获取当前某个行高层属性值
	 * @param rows
	 * @param highLevelProIndexMap
	 * @param rowIndex
	 * @return
	 */
	public Map<String, Object> getHighLevelProValMap(Map<Integer, Map<Integer,String>> rows, Map<String, Object> highLevelProIndexMap, int rowIndex){
		Map<String, Object> highLevelProValMap = new HashMap<>(4);
		
		// A row index with no parsed data gives an empty map, and nothing is stored for it.
		Map<Integer,String> data = rows.get(rowIndex);
		if(null == data){
			return highLevelProValMap;
		}
		
		for (Map.Entry<String, Object> highLevelProIndexMapEntry : highLevelProIndexMap.entrySet()) {
			int proIndex = Integer.parseInt(highLevelProIndexMapEntry.getValue().toString());
			// A missing cell becomes the text "null" here, which getVal treats as a non-empty
			// value.
			String rowVal = String.valueOf(data.get(proIndex));
			StringBuilder rowMsg = new StringBuilder();
			// 数据库中字段是id，但是excel中的值是编码
			Object proVal = getVal(highLevelProIndexMapEntry.getKey(), rowIndex, rowVal, rowMsg);
			highLevelProValMap.put(highLevelProIndexMapEntry.getKey(), proVal);
		}
		this.highLevelProMap.put(rowIndex, highLevelProValMap);
		
		return highLevelProValMap;
	}
	
	/**
	 * 根据高层属性值校验当前值
	 * @param highLevelProValMap
	 * @param setVal
	 * @param pro
	 * @return
	 */
	public boolean validateDataByHighLevlePro(Map<String, Object> highLevelProValMap, Object setVal, String pro){
		// Default false, so a cell message always fails its row in importData.
		return false;
	}
	
	/**
	 * 保存完一行数据后处理
	 * @param ts
	 * @param rowIndex 
	 * @param isUpdate 
	 */
	public void afterImportOneRow(TableValueSetter ts, int rowIndex, boolean isUpdate) {
		// No-op hook that runs after each written row; the overload below also receives the row's
		// imported values.
		return;
	}
	
	/**
	 * 保存完一行数据后处理
	 * @param importDataMap
	 * @param ts
	 * @param rowIndex
	 * @param isUpdate 
	 */
	public void afterImportOneRow(Map<String, Object> importDataMap, TableValueSetter ts, int rowIndex, boolean isUpdate) {
		return;
	}
	
	
	/**
	 * 显示导入结果
	 * @param msgSb
	 * @param updateCount
	 * @param successCount
	 * @param failCount
	 */
	private void showMessage(StringBuilder msgSb, int updateCount, int successCount, int failCount) {
		IFormView view = this.getView();
		if (!this.ignoreExeption(msgSb)) {
			updateCount = 0;
			successCount = 0;
		}
		
		StringBuilder titileSb = new StringBuilder();
		
		// successCount includes updates, so new rows are successCount - updateCount. For example,
		// 7 successes, 2 updates and 1 failure report 5 new, 2 updated and 1 failed.
		titileSb.append(String.format(ResManager.loadKDString("导入新增成功%1$s条，更新成功%2$s条，失败%3$s条。",
				"BillExAndImportImpl_18", "scm-pds-common", new Object[0]),
				(successCount == 0 ? successCount : successCount - updateCount), updateCount, failCount));

		// Collected row messages appear as the detail of the result dialog; without them only the
		// title line is shown.
		if (msgSb.length() > 0) {
			view.showMessage(titileSb.toString(), msgSb.toString(), MessageTypes.Default);
		} else {
			view.showMessage(titileSb.toString());
		}
	}
	
	/**
	 * 根据字段名转换成导入的值
	 * <br/>基础资料属性：根据编码查找基础资料id，没有找到时返回0并记录提示信息。
	 * @param column
	 * @param index
	 * @param val
	 * @param msg
	 * @return
	 */
	public Object getVal(String column, int index, Object val, StringBuilder msg) {
		// Converts one cell text by property type. null means "do not set". 0 for basedata means
		// "not found" and comes with a message. Any message in msg fails the row.
		boolean isBd = false;
		Object returnVal = val;

		// 获取对象属性
		IDataEntityProperty pro = this.findPro(column);
		if (pro instanceof BasedataProp) {
			isBd = true;
			
			if(pro instanceof AssistantProp){
				// An assistant field with no type configuration returns null, so the column is
				// skipped.
				Map<String, String> assistantMap = this.assistantProMap.get(column);
				if(null == assistantMap){
					return null;
				}
				
				if(StringUtils.isEmpty(String.valueOf(val))){
					returnVal = null;
				}else{
					String assistantType = assistantMap.get(ASSISTANT_TYPE);
					String assistantKey = assistantMap.get(ASSISTANT_KEY);
					// The assistant lookup is scoped by the configured type id as well as the
					// code.
					returnVal = getAssistantBdVal(column,assistantKey, Long.parseLong(assistantType), val);
				}
			}else{
				String bdKey = this.bdProMap.get(column);
				if(null == bdKey){
					return null;
				}
				if(StringUtils.isEmpty(String.valueOf(val))){
					returnVal = null;
				}else {
					returnVal = getBdVal(column,bdKey, val);
				}
			}

			// 0 is the not-found result of the lookups below. The message fails the row, and
			// returnVal stays non-null, so the empty-value handling below is skipped.
			if ("0".equals(String.valueOf(returnVal))) {
				msg.append(String.format(ResManager.loadKDString("属性“%1$s”系统中没有值为“%2$s”的基础资料。",
						"BillExAndImportImpl_31", "scm-pds-common", new Object[0]), pro.getDisplayName(), val));
				msg.append('\n');
			}
		} else if (pro instanceof BooleanProp) {
			returnVal = ExAndImportUtil.getBooleanVal(pro, returnVal, msg);
		} else if (pro instanceof DecimalProp) {
			
			// A blank cell counts as 0. A non-blank value is parsed untrimmed, so text with
			// surrounding spaces reaches the format error below.
			final String decimalValStr = val != null && String.valueOf(val).trim().length() > 0 ? String.valueOf(val) : "0";
			try {
				BigDecimal decimalVal = new BigDecimal(decimalValStr);
				if (pro instanceof PriceProp) {
					// 从单据中获取精度
					int priceprecision = this.getScale(null, column, index);
					ExAndImportUtil.validatePriceVal(pro, decimalValStr, priceprecision, msg);
				} else if (pro instanceof AmountProp) {
	
				}
				// The parsed value is returned even when validatePriceVal has added a message;
				// that message is what fails the row.
				returnVal = decimalVal;
			} catch (NumberFormatException e) {
				msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不符合小数格式。",
						"BillExAndImportImpl_23", "scm-pds-common", new Object[0]), pro.getDisplayName()));
				msg.append('\n');
			}
		} else if (pro instanceof DateProp) {

			returnVal = ExAndImportUtil.getDateVal(pro, returnVal, msg);
		} else if (pro instanceof DateTimeProp) {

			returnVal = ExAndImportUtil.getDateTimeVal(pro, returnVal, msg);
		} else {
			IDataEntityProperty property = this.findPro(column);
			if (null != property) {
				if (property instanceof ComboProp) { // 下拉属性处理
					
					returnVal = ExAndImportUtil.getComobVal(property, val, msg);
				}
			}
		}

		// 空值处理：必录字段记录提示信息，基础资料默认为0
		if (null == returnVal) {
			StringBuilder configKeySb = new StringBuilder();
			configKeySb.append(this.getEntryKey()).append('.').append(column);
			// 必录字段不能为空
			Map<String, String> mustInputProMap = getMustInputProMap();
			
			if (null != mustInputProMap.get(configKeySb.toString()) && msg.length() == 0) {
				IDataEntityProperty prop = this.getModel().getDataEntityType().findProperty(column);
				if (null != prop) {
					msg.append(String.format(ResManager.loadKDString("属性“%1$s”必录，不能为空。",
							"BillExAndImportImpl_26", "scm-pds-common", new Object[0]), pro.getDisplayName()))
							.append('\n');
				}
			} else if (isBd) {
				returnVal = 0L;
			}
		}

		return returnVal;
	}
	
	
	
	/**
	 * 根据基础资料属性的编码获取id
	 * @param column
	 * @param bdKey
	 * @param val
	 * @return
	 */
	public Object getBdVal(String column,String bdKey, Object val){
		// Example key: bdKey bd_material, column material, code M01 gives
		// "import_bd_material_material_M01".
		StringBuilder cacheKeySb = new StringBuilder();
		cacheKeySb.append("import_"); cacheKeySb.append(bdKey); cacheKeySb.append('_');cacheKeySb.append(column);cacheKeySb.append('_');cacheKeySb.append(val);
		// Cache hits return the stored string form of the id. The cache is the shared "pds" app
		// cache, so entries outlive this import and expire after getBdCacheExpireSeconds.
		Object bdVal = this.getBdCache().get(cacheKeySb.toString(), Object.class);
		if(null != bdVal){
			return bdVal;
		}
		
		if(null == val || 0 == String.valueOf(val).trim().length()){
			return null;
		}
		
		String bdPro = this.getBdPro(column);
		DynamicObject bdObj = queryBaseData(column,bdKey, bdPro, val);
		// Misses return 0L and are not cached, so a missing code is queried again each time it
		// appears.
		if (null == bdObj) {
			bdVal = 0L;
		} else {
			bdVal = (bdObj.get("id"));
			this.getBdCache().put(cacheKeySb.toString(), String.valueOf(bdVal), this.getBdCacheExpireSeconds());
		}
		
		return bdVal;
	}
	
	
	/**
	 * 根据基础资料编码获得基础资料对象
	 * @param column 字段名称
	 * @param bdKey 基础资料业务对象标识
	 * @param bdPro 基础资料的编码标识
	 * @param bdVal 编码值
	 * @return 基础资料对象
	 */
	public DynamicObject queryBaseData(String column, String bdKey, String bdPro, Object bdVal){
		// Looks up by the code property from getBdPro and selects only the id; no row gives null.
		QFilter bdFilter = new QFilter(bdPro, "=", bdVal);
		DynamicObject bdObj = QueryServiceHelper.queryOne(bdKey, "id", bdFilter.toArray());
		return bdObj;
	}
	
	/**
	 * 根据辅助属性的编码获取id
	 * @param column
	 * @param bdKey 业务对象标识
	 * @param assistantType 辅助属性类型id
	 * @param val
	 * @return
	 */
	public Object getAssistantBdVal(String column,String bdKey, long assistantType, Object val){

		StringBuilder cacheKeySb = new StringBuilder();
		// The key also contains the assistant type, so the same code under two types is cached
		// separately.
		cacheKeySb.append("import_"); cacheKeySb.append(bdKey);cacheKeySb.append('_');cacheKeySb.append(assistantType);
		cacheKeySb.append('_');cacheKeySb.append(column);
		cacheKeySb.append('_');cacheKeySb.append(val);
		Object bdVal = this.getBdCache().get(cacheKeySb.toString(), Object.class);
		if(null != bdVal){
			return bdVal;
		}
		
		if(null == val || 0 == String.valueOf(val).trim().length()){
			return null;
		}
		
		String bdPro = this.getBdPro(column);
		DynamicObject bdObj = queryAssistantBaseData(column,bdKey, bdPro,assistantType, val);
		if (null == bdObj) {
			bdVal = 0L;
		} else {
			bdVal = (bdObj.get("id"));
			this.getBdCache().put(cacheKeySb.toString(), String.valueOf(bdVal), this.getBdCacheExpireSeconds());
		}
		
		return bdVal;
	}
	
	
	/**
	 * 根据辅助属性编码获得辅助资料对象
	 * @param column 字段名称
	 * @param bdKey 基础资料业务对象标识
	 * @param bdPro 基础资料的编码标识
	 * @param assistantType 辅助属性类型id
	 * @param bdVal 编码值
	 * @return 基础资料对象
	 */
	public DynamicObject queryAssistantBaseData(String column, String bdKey, String bdPro, long assistantType, Object bdVal){
		QFilter assistantFilter = new QFilter(bdPro, "=", bdVal);
		// The group condition limits the match to entries of the given assistant type.
		assistantFilter.and("group", "=", assistantType);
		DynamicObject bdObj = QueryServiceHelper.queryOne(bdKey, "id",  new QFilter[] {assistantFilter});
		return bdObj;
	}
	
	/**
	 * 获取基础资料缓存有效时间，单位：s
	 * @return
	 */
	public int getBdCacheExpireSeconds(){
		// Applies to both the basedata and the assistant id caches.
		return 1800;// 30分钟
	}
	
	
	/**
	 *getUniqueColumnList替代此方法
	 * 获取用于匹配数据在单据中已存在的字段<br/> 
	 * <b>主要用于批量更新数据</b>
	 * @return
	 */
	@Deprecated
	public String getUniqueColumnName(){
		// Default null. A non-null value becomes the first unique column in getUniqueColumnList.
		return null;
	}
	
	/**
	 * 获取用于匹配数据在单据中已存在的字段
	 * @return 字段名集合，没有配置时默认为seq
	 */
	public List<String> getUniqueColumnList(){
		// The order is the deprecated single name first, then the hook's additions, and "seq" only
		// when both add nothing. The order matters, because getGroupVal joins the values in list
		// order.
		List<String> uniqueColumnList = new ArrayList<>();
		String uniqueColumn = this.getUniqueColumnName();
		if(null != uniqueColumn){
			uniqueColumnList.add(uniqueColumn);
		}
		// 添加其他唯一值
		addUniqueColumn(uniqueColumnList);
		
		if(uniqueColumnList.size()==0){
			uniqueColumnList.add("seq");
		}
		
		return uniqueColumnList;
	}
	
	/**
	 * No-op hook; the columns added here become part of the row-matching key.
	 */
	public void addUniqueColumn(List<String> uniqueColumnList){
		
	}
	
	/**
	 * 根据唯一字段值获取所在的行
	 * @param value
	 * @return
	 */
	public Integer getUpdateRowIndex(Object value) {
		// Rebuilds the keys of all entry rows on every call and compares them with
		// String.valueOf(value).
		Map<String, Integer> columnIndexMap = new HashMap<>(8);
		Map<String, DynamicObject> uniqueColumnColMap = new HashMap<>(8);
		this.groupEntryData(uniqueColumnColMap,columnIndexMap);

		return columnIndexMap.get(String.valueOf(value));
	}
	
	/**
	 * 根据唯一字段值获取已存在的分录行号
	 * @param columnIndexMap Map<唯一字段值,字段所在行号>
	 * @param uniqueColumnVal
	 * @param index
	 * @return
	 */
	public Integer getUpdateRowIndex(Map<String, Integer> columnIndexMap, String uniqueColumnVal, int index) {
		// Default ignores index and returns null when the key has no existing row.
		return columnIndexMap.get(uniqueColumnVal);
	}
	
	/**
	 * 按唯一字段值对分录分组<br/>
	 * 主要用于更新数据查找时使用
	 * @param uniqueColumnColMap Map<唯一字段值,对应的分录行>
	 * @param columnIndexMap Map<唯一字段值,字段所在行号>
	 */
	public void groupEntryData(Map<String,DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {
		// Row positions are zero-based model entry indexes. When two entry rows share a key, the
		// later one overwrites the earlier in both maps.
		List<String> uniqueColumnList = getUniqueColumnList();
		int rowIndex = 0;
		DynamicObjectCollection cols = getModel().getEntryEntity(getEntryKey());

		for (DynamicObject col : cols) {

			String valStr = getGroupVal(col, uniqueColumnList);
			uniqueColumnColMap.put(valStr, col);
			columnIndexMap.put(valStr, rowIndex);
			rowIndex++;
		}
	}
	
	/**
	 * 获取一个列的值
	 * @param col 分录行数据对象
	 * @param uniqueColumn 字段key
	 * @return
	 */
	public String getGroupVal(DynamicObject col, String uniqueColumn){
		// Basedata values use their code property from getBdPro, booleans use the localized yes or
		// no text, null becomes "", and anything else uses String.valueOf.
		Object val = col.get(uniqueColumn);
		String valStr = null;
		if (val instanceof DynamicObject) {
			DynamicObject valObj = (DynamicObject) val;
			String bdPro = this.getBdPro(uniqueColumn);
			valStr = valObj.getString(bdPro);

		} else if (val instanceof Boolean) {// 基础资料是number显示，boolean需要是否显示
			if ((Boolean) val) {
				valStr = ResManager.loadKDString("是", "BillExAndImportImpl_8", "scm-pds-common", new Object[0]);
			} else {
				valStr = ResManager.loadKDString("否", "BillExAndImportImpl_9", "scm-pds-common", new Object[0]);
			}
		} else if (val == null) {
			valStr = "";
		} else {
			valStr = String.valueOf(val);
		}

		return valStr;
	}
	
	/**
	 * 获取字段列表值，多个值以_连接
	 * @param col
	 * @param uniqueColumnList
	 * @return
	 */
	public String getGroupVal(DynamicObject col, List<String> uniqueColumnList){
		// Values are joined with '_'; "M1", "", "L2" gives "M1__L2". The separator is added only
		// when the builder is non-empty, so a leading empty value gives "L2" for "", "L2".
		StringBuilder groupValStrSb = new StringBuilder();
		for (String uniqueColumn : uniqueColumnList) {
			String valStr = getGroupVal(col, uniqueColumn);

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
	 * 获取分录上的基础资料属性
	 * @return Map<columnKey,基础资料业务对象标识>
	 */
	public Map<String, String> getDynamicBdProperties() {

		// Gives the same map that importData builds for bdProMap, but does not store it.
		DynamicObject obj = this.getModel().getDataEntity();
		DynamicObjectCollection cols = obj.getDynamicObjectCollection(this.getEntryKey());

		return ExAndImportUtil.getDynamicBdProperties(cols.getDynamicObjectType());
	}
	
	/**
	 * 获取分录实体的辅助属性。
	 * @return 辅助属性Map<辅助属性属性key, Map<辅助属性Map Key, 值>>
	 */
	public Map<String, Map<String, String>> getAssistantProperties(IDataEntityType objType) {

		Map<String, Map<String, String>> assisbdMap = ExAndImportUtil.getAssistantProperties(objType);

		return assisbdMap;
	}
	
	/**
	 * 获取基础资料的编码属性
	 * @param column 字段名
	 * @return 编码名
	 */
	public String getBdPro(String column) {
		// Non-basedata columns, and columns not found, default to "number"; basedata columns use
		// the name of their declared code property.
		String bdMatchPro = "number";
		IDataEntityProperty pro = this.findPro(column);
		if (pro instanceof BasedataProp) {
			bdMatchPro = ((BasedataProp) pro).getNumbProp().getName();
		}
		return bdMatchPro;
	}
	
	/**
	 * 根据字段名获取对象属性
	 * @param column
	 * @return
	 */
	public IDataEntityProperty findPro(String column){
		IDataModel model = this.getModel();
		// Looks the key up on the model's data entity type; with no model, the result is null.
		IDataEntityProperty pro = (null == model ? null : model.getDataEntityType().findProperty(column));

		return pro;
	}
	
	/**
	 * 获取单据体标识
	 * @return
	 */
	public String getEntryKey(){
		// Default entry key; every read and write of entry rows and the grid control here use this
		// value.
		return "entryentity";
	}
	
	/**
	 * 获取币别对象，默认取单据头的币别，可以根据情况进行子类重写。
	 * @param rowIndex 行号
	 * @return 币别对象
	 */
	public DynamicObject getCurrency(int rowIndex) {
		// Default reads the header "curr" field when the entity has one, and ignores rowIndex.
		IDataEntityProperty pro = this.findPro("curr");
		if (null == pro) {
			return null;
		}
		return this.getModel().getDataEntity().getDynamicObject("curr");
	}

	/**
	 * 获取基础资料缓存
	 * 
	 * @return
	 */
	public IAppCache getBdCache() {
		// App-level cache for the "pds" app, shared by every import that uses it.
		return AppCache.get("pds");
	}
}
