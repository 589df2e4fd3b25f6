/*
 * Drives a supplier-picking form that randomly draws suppliers and lists them in "entryentity". On
 * new data, and on the "refresh" and "select" operations, it builds a SupplierContext from the
 * form fields and custom params, runs the plugin steps in PdsSelectUtils, samples the candidate
 * ids and writes them as rows tagged with the current turn. The model fields "turns" and "number"
 * hold the round counter and the last pick count; the condition text, the exit check and each new
 * row read them. For invite types other than "0" and "1", picking runs once per "entryentity2"
 * row. A page-cache flag mutes each per-row result box so that only one summary appears.
 */
package kd.scm.pds.common.selecttool;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.RandomUtils;

import org.apache.commons.lang3.StringUtils;

public class PdsSelectHelper extends AbstractFormPlugin {

	/** 清单包带出 供应商时，是否抑制（不显示）抽取结果提示框。 */
	private static final String CACHE_SUPPRESS_PICK_TIP = "pds_suppressPickResultTip";

	/** 抽取结果提示框 callBackId。 */
	private static final String CALLBACK_PICK_RESULT_TIP = "pickResultTip";

	/**
	 * 抽取结果提示框中 QFilter 长 ID 列表的折叠阈值 —— 单个括号组内的逗号分隔元素数超过本值时折叠。
	 */
	private static final int ID_LIST_KEEP_THRESHOLD = 6;

	/** 折叠后保留头部元素个数。 */
	private static final int ID_LIST_KEEP_HEAD = 3;

	/** 折叠后保留尾部元素个数。 */
	private static final int ID_LIST_KEEP_TAIL = 1;

	/**
	 * Hides the query-condition panels, then runs initModel before initContext on one shared
	 * context. Picks are shown only when isautorefresh is set or SupplierFilterUtils asks for an
	 * auto query. Otherwise ids are computed but nothing is written or shown.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		PdsSelectUtils.setQueryConditionVisible(this.getView(), false);

		SupplierContext context = getSupplierContext();

		PdsSelectUtils.initModel(context);

		PdsSelectUtils.initContext(context);

		String inviteType = this.getModel().getDataEntity().getString("invitetype");
		if (this.getModel().getDataEntity().getBoolean("isautorefresh") || SupplierFilterUtils.isAutoQueryAndShow(context)) {

			if ("0".equals(inviteType) || "1".equals(inviteType)) {
				queryAndShowSupplier(context, true);
			} else {
				// 逐行遍历 entryentity2 抽取供应商，循环期间抑制每次的结果提示框，改为只汇总一条。
				this.getView().getPageCache().put(CACHE_SUPPRESS_PICK_TIP, "1");
				final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity2");
				int count = this.getModel().getEntryRowCount("entryentity2");
				for (int i = 0; i < count; i++) {
					// Each row keeps its own round counter in count2, copied into "turns" before
					// the pick. Example: count2 = 2 sets turns to 2, addTurns raises it to 3, the
					// new rows are tagged 3 and count2 becomes 3. The cast assumes the cell holds
					// an Integer.
					int count2 = (int) this.getModel().getValue("count2", i);
					this.getModel().setValue("turns", count2);
					// Selects row i so that code reading the grid selection during this pick sees
					// the current row.
					entryGrid.selectRows(i, true);
					selectByPackageOrPurlist();
					confirmByPackageOrPurlist();
					this.getModel().setValue("count2", count2 + 1, i);
				}
				// The flag must be cleared here so that later single picks from "refresh" or
				// "select" show their own result box again.
				this.getView().getPageCache().remove(CACHE_SUPPRESS_PICK_TIP);

				// 循环结束后展示一条汇总提示。
				showPickResultTipSummary();
			}
		} else {
			queryAndShowSupplier(context, false);
		}
		// Only invite types "0" and "1" get this layout change to the left side of
		// "splitcontainerap".
		if ("0".equals(inviteType) || "1".equals(inviteType)) {
			final SplitContainer splitc = this.getControl("splitcontainerap");
			splitc.changeFlexStatus(SplitDirection.left, true);
			splitc.setSubContainerMinWidth(0);
		}

	}

	/**
	 * Handles the form's toolbar operations by their operate key.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		final String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
		SupplierContext context = null;
		QFilter qfilters = null;
		String entityName = null;
		switch (opKey) {
			case "refresh":
				PdsSelectUtils.setQueryConditionVisible(this.getView(), false);
				context = getSupplierContext();
				PdsSelectUtils.initContext(context);
				queryAndShowSupplier(context, true);
				break;
			case "confirm":
				context = getSupplierContext();
				PdsSelectUtils.returnData(context);
				// The operation is cancelled when the return-data step leaves the context
				// unsuccessful. For example, with no IPdsReturnData plugin registered, the form
				// stays open.
				evt.setCancel(!context.isSucced());
				break;
			case "select": {
				// Runs the same pick sequence as the auto loop in afterCreateNewData, but for the
				// selected "entryentity2" row only. The tip flag is not set here, so this pick
				// shows its own result box.
				int rowIndex = PdsCommonUtils.getEntryEntitySelectIndex(this.getView(), "entryentity2");
				int count2 = (int) this.getModel().getValue("count2", rowIndex);
				this.getModel().setValue("turns", count2);
				selectByPackageOrPurlist();
				confirmByPackageOrPurlist();
				this.getModel().setValue("count2", count2 + 1, rowIndex);
				final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity2");
				entryGrid.selectRows(rowIndex, true);
				break;
			}
			case "supplier":
				entityName = "bd_supplier";
				// The filter applied to the opened list is the serialized QFilter cached in the
				// page cache under the entity's own key.
				qfilters = QFilter.fromSerializedString(this.getView().getPageCache().get(entityName));
				OpenFormUtils.openListPage(this.getView(), entityName, ShowType.MainNewTabPage, null, qfilters, null);
				break;
			case "register":
				entityName = "srm_supplier";
				qfilters = QFilter.fromSerializedString(this.getView().getPageCache().get(entityName));
				OpenFormUtils.openListPage(this.getView(), entityName, ShowType.MainNewTabPage, null, qfilters, null);
				break;
			case "category":
				entityName = "srm_supcategory";
				qfilters = QFilter.fromSerializedString(this.getView().getPageCache().get(entityName));
				OpenFormUtils.openListPage(this.getView(), entityName, ShowType.MainNewTabPage, null, qfilters, null);
				break;
			case "scorerpt":
				entityName = "srm_scorerpt";
				qfilters = QFilter.fromSerializedString(this.getView().getPageCache().get(entityName));
				OpenFormUtils.openListPage(this.getView(), entityName, ShowType.MainNewTabPage, null, qfilters, null);
				break;
			case "logquery":
				// Opens the pick log filtered to the current project only.
				qfilters = new QFilter("project", "=", this.getModel().getDataEntity().getLong("project.id"));
				OpenFormUtils.openListPage(this.getView(), "pds_supselectlog", ShowType.MainNewTabPage, null, qfilters, null);
				break;
			case "exit":
				exit();
		}
	}

	/**
	 * Before the form closes, the PdsSupplierRecordLog extension point runs against this view.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent evt) {
		super.beforeClosed(evt);
		ExtPluginContext context = new ExtPluginContext();
		context.setView(this.getView());
		ExtPluginFactory.executeExtplugin(PdsSupplierRecordLog.class.getSimpleName(), context, true);
	}

	/**
	 * Fills context.getFormalSupplierIds(). SupplierFilterUtils gets the first chance, and a
	 * non-empty result from it is kept as is. Otherwise the ultimate QFilter is queried on the
	 * main data type, matching on masterid when the tool's "isbymasterid" is set. Non-positive ids
	 * are dropped, and a random subset of getRandomCount() ids is taken. Example: 50 matches with
	 * a random count of 5 yields 5 ids. Zero matches leaves the formal ids unchanged.
	 */
	private void getSupplierIds(SupplierContext context) {
		SupplierFilterUtils.getSupplierQFilter(this.getView(), context);
		if (context.getFormalSupplierIds().size() > 0) {
			return;
		}
		boolean isByMasterId = context.getToolObj().getBoolean("isbymasterid");
		String idField = isByMasterId ? "masterid" : "id";
		if (!context.isEmpty() && null != context.getUltimateQFilter()) {
			// 在本轮次基础上，根据本次抽取过滤条件重新抽取，需要剔除掉之前抽取到的供应商。
			if (isAdd()) {
				// In add mode, this excludes ids already listed in "entryentity", so a repeat
				// round cannot draw the same supplier twice.
				context.getUltimateQFilter().and(idField, "not in", getPreSupplierIds());
			}
			DynamicObjectCollection rows = QueryServiceHelper.query(context.getMainDataType(), idField,
					context.getUltimateQFilter().toArray());
			Set<Long> supplierIds = rows.stream().filter(e -> e.getLong(idField) > 0).map(e -> e.getLong(idField))
					.collect(Collectors.toSet());
			if (null != supplierIds && supplierIds.size() > 0) {
				supplierIds = RandomUtils.getRandomElement(supplierIds, context.getRandomCount());
				context.setFormalSupplierIds(supplierIds);
			}
		}
	}

	/**
	 * Ids are always computed. The rows, the condition text and the result tip are written only
	 * when isShowSupplier is true.
	 */
	private void queryAndShowSupplier(SupplierContext context, boolean isShowSupplier) {
		getSupplierIds(context);
		if (isShowSupplier) {
			showSupplier(context);
			showCondition(context);
			showPickResultTip();
		}
	}

	/**
	 * The turn advances on every call, even when nothing was drawn. In add mode an empty draw
	 * returns before "entryentity" is touched. Otherwise the previous rows are cleared and
	 * replaced. In add mode the new rows are appended after the existing ones.
	 */
	private void showSupplier(SupplierContext context) {
		Set<Long> supplierIds = context.getFormalSupplierIds();
		// 当前轮次抽取数量
		if (supplierIds.size() > 0) {
			// 当前轮次递增
			addTurns(supplierIds.size());
		} else {
			// 当前轮次递增
			addTurns(0);
			if (isAdd()) {
				return;
			}
		}

		// 主数据类型与基础资料类型一致时取全部字段，否则只取联系人、电话、邮箱、地址等字段
		String selectFields = null;
		if (context.getBaseDataType().equals(context.getMainDataType())) {
			selectFields = DynamicObjectUtil.getSelectfields(context.getBaseDataType(), false);
		} else {
			StringBuilder selectFieldsBuilder = new StringBuilder();
			selectFieldsBuilder.append("id").append(",");
			selectFieldsBuilder.append("entry_linkman").append(",");
			selectFieldsBuilder.append("contactperson").append(",");
			selectFieldsBuilder.append("email").append(",");
			selectFieldsBuilder.append("address").append(",");
			selectFieldsBuilder.append("contactpersonpost").append(",");
			selectFieldsBuilder.append("phone").append(",");
			selectFieldsBuilder.append("isdefault_linkman").append(",");
			selectFieldsBuilder.append("linkman").append(",");
			selectFieldsBuilder.append("mobile").append(",");
			selectFieldsBuilder.append("postal_code").append(",");
			selectFieldsBuilder.append("bizpartner_address").append(",");
			selectFieldsBuilder.append("bizpartner_phone");
			selectFields = selectFieldsBuilder.toString();
		}
		DynamicObject[] objs = BusinessDataServiceHelper.load(context.getMainDataType(), selectFields, new QFilter[]{
				new QFilter("id", "in", supplierIds)});
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		if (!isAdd()) {
			model.deleteEntryData("entryentity");
		}
		final TableValueSetter ts = new TableValueSetter();
		// i is the row index inside the TableValueSetter. All rows are created in one batch by
		// batchCreateNewEntryRow after the loop.
		int i = 0;
		// Contact data is looked up by supplier id and used only when the main data type differs
		// from the base data type. A supplier with no entry gets no phone or linkman.
		Map<Long, Map<String, String>> linkersMap = PdsLinkManFacade.getSupplierLinkMans(supplierIds);
		boolean isInvite = model.getDataEntity().getBoolean("isinviteselect");
		for (DynamicObject obj : objs) {
			// 供应商Id
			long supplierId = obj.getLong("id");
			// 是否邀约
			ts.set("isinvite", isInvite, i);
			// 供应商
			ts.set("supplier", obj.getLong("id"), i);
			// 主数据
			if (context.getBaseDataType().equals(context.getMainDataType())) {
				ts.set("maindata", obj.getLong("id"), i);
			} else {
				// 电话，联系人
				Map<String, String> linkerMap = linkersMap.get(supplierId);
				if (null != linkerMap) {
					ts.set("phone", linkerMap.get("phone"), i);
					ts.set("linkman", linkerMap.get("linkman"), i);
				}
			}
			// 第几次抽取
			ts.set("entryentityturns", getTurns(), i);
			i++;
		}
		model.batchCreateNewEntryRow("entryentity", ts);
	}

	/**
	 * Builds a fresh context on each call from the form's data entity and custom params. The pick
	 * scheme is loaded only for an id above 0. "isallsupplier" equal to "2" turns on all-supplier
	 * mode, and a compkey of "src_addsupplier" turns on add-supplier mode. initExtData runs last
	 * and marks the context unsuccessful when no IPdsInitExtData plugin exists.
	 */
	private SupplierContext getSupplierContext() {
		SupplierContext context = PdsSelectUtils.getContextInstance();
		context.setView(this.getView());
		context.setProjectId(this.getModel().getDataEntity().getLong("project.id"));

		long pickSchemeId = this.getModel().getDataEntity().getLong("pickscheme.id");
		if (pickSchemeId > 0) {
			DynamicObject pickSchemeObj = BusinessDataServiceHelper.loadSingle(pickSchemeId, "src_supplierpick");
			context.setPickSchemeObj(pickSchemeObj);
		}
		if ("2".equals(this.getModel().getDataEntity().getString("isallsupplier")))
			context.setAllSupplier(true);
		Map<String, Object> paramMap = PdsCommonUtils.getCustomParamMap(getView());
		context.setParamMap(paramMap);
		context.setBillId(PdsCommonUtils.object2Long(paramMap.get("billid")));
		context.setCompkey(PdsCommonUtils.object2String(paramMap.get("compkey"), ""));
		if ("src_addsupplier".equals(context.getCompkey())) {
			context.setAddSupplier(true);
		}
		context.setToolObj(this.getModel().getDataEntity(true));
		PdsSelectUtils.initExtData(context);
		return context;
	}

	private boolean isAdd() {
		return this.getModel().getDataEntity().getBoolean("isadd");
	}

	/**
	 * Returns the supplier ids already present in "entryentity". It is used to exclude them in add
	 * mode.
	 */
	private Set<Long> getPreSupplierIds() {
		DynamicObjectCollection rows = this.getView().getModel().getEntryEntity("entryentity");
		return rows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
	}

	/**
	 * An empty "turns" counts as 0, so the first draw becomes turn 1.
	 */
	private int getTurns() {
		Object val = this.getModel().getValue("turns");
		return val == null ? 0 : ((Number) val).intValue();
	}

	/**
	 * Raises the turn by exactly one, whatever the count. It records the count as "number".
	 * Example: turns 0 with 4 suppliers drawn gives turns 1 and number 4.
	 */
	private void addTurns(int number) {
		this.getModel().setValue("turns", getTurns() + 1);
		this.getModel().setValue("number", number);
	}

	private int getNumber() {
		Object val = this.getModel().getValue("number");
		return val == null ? 0 : ((Number) val).intValue();
	}

	/**
	 * Prefixes the condition and description with a "round (turns), count (number)" header. In add
	 * mode, earlier text is kept above the new block, separated by a blank line, so text builds up
	 * across rounds. Otherwise it is replaced. The raw ultimate QFilter goes to "qfilter".
	 */
	private void showCondition(SupplierContext context) {
		StringBuilder qfilterSb = new StringBuilder();
		StringBuilder descriptionSb = new StringBuilder();
		StringBuilder prefixSb = new StringBuilder();
		prefixSb.append(String.format(ResManager.loadKDString("抽取轮次（%1$s），抽取数（%2$s）：", "PdsSelectHelper_4",
				"scm-pds-common", new Object[0]), getTurns(), getNumber()));
		prefixSb.append('\n');
		if (isAdd()) {
			String existCondition = PdsCommonUtils.object2String(this.getModel().getValue("condition"), "");
			if (existCondition.length() > 0) {
				qfilterSb.append(existCondition).append("\n\n");
				descriptionSb.append(PdsCommonUtils.object2String(this.getModel().getValue("description"), ""))
						.append("\n\n");
			}
		}
		qfilterSb.append(prefixSb).append(context.getAllQFilter());
		descriptionSb.append(prefixSb).append(context.getAllDescription());
		this.getModel().setValue("qfilter", context.getUltimateQFilter());
		this.getModel().setValue("condition", qfilterSb);
		this.getModel().setValue("description", descriptionSb);
	}

	/**
	 * 抽取后，将抽取结果（供应商数量、查询条件、QFilter条件）以弹出提示框的方式展示到界面。
	 * 注意：清单包逐行抽取时由 {@link #CACHE_SUPPRESS_PICK_TIP} 抑制，改为循环结束后汇总展示一次。
	 */
	private void showPickResultTip() {
		if ("1".equals(this.getView().getPageCache().get(CACHE_SUPPRESS_PICK_TIP))) {
			return;
		}
		showPickResultTipSummary();
	}

	/**
	 * 汇总弹出抽取结果提示框（标题：抽取到 N 个供应商；详情：本次查询条件 + QFilter 条件）。
	 */
	private void showPickResultTipSummary() {
		// The count is the total number of "entryentity" rows. In add mode, or after the per-row
		// loop, it includes earlier rounds, not only the last draw.
		int supplierCount = this.getModel().getEntryRowCount("entryentity");
		String description = PdsCommonUtils.object2String(this.getModel().getValue("description"), "");
		String condition = PdsCommonUtils.object2String(this.getModel().getValue("condition"), "");
		String title = String.format(ResManager.loadKDString("抽取到 %1$s 个供应商", "PdsSelectHelper_5",
				"scm-pds-common", new Object[0]), supplierCount);
		StringBuilder detail = new StringBuilder();
		detail.append(ResManager.loadKDString("【查询条件】", "PdsSelectHelper_6", "scm-pds-common", new Object[0]));
		detail.append("\n");
		detail.append(description);
		detail.append("\n\n");
		detail.append(ResManager.loadKDString("【QFilter 条件】", "PdsSelectHelper_7", "scm-pds-common", new Object[0]));
		detail.append("\n");
		// Only the QFilter text is shortened; the description is shown as written.
		detail.append(compressLongIdList(condition));
		this.getView().showConfirm(title, detail.toString(), MessageBoxOptions.OK, ConfirmTypes.Default,
				new ConfirmCallBackListener(CALLBACK_PICK_RESULT_TIP));
	}

	/**
	 * Matches only innermost groups, meaning text in parentheses with no parentheses inside. An
	 * outer group wrapping nested ones is never matched as a whole.
	 */
	private static final Pattern PAREN_LIST_PATTERN = Pattern.compile("\\(([^()]+)\\)");

	/**
	 * 折叠 QFilter 条件中的长 ID 列表。
	 * <p>
	 * 扫描所有括号组（不含嵌套括号），若组内的逗号分隔元素数超过 {@value #ID_LIST_KEEP_THRESHOLD} 项，
	 * 则只保留前 {@value #ID_LIST_KEEP_HEAD} 项、末尾 {@value #ID_LIST_KEEP_TAIL} 项，中间折叠为 "..."，
	 * 并在末尾追加 " [共N项]"。小于等于阈值的普通括号组保持原样。
	 */
	private static String compressLongIdList(String text) {
		if (StringUtils.isBlank(text)) {
			return text;
		}
		Matcher matcher = PAREN_LIST_PATTERN.matcher(text);
		// Matcher.appendReplacement here takes a StringBuffer.
		StringBuffer sb = new StringBuffer(text.length());
		while (matcher.find()) {
			String inner = matcher.group(1);
			// Any innermost group with more than six comma-separated parts is folded, not only id
			// lists. Example: "(1,2,3,4,5,6,7,8)" becomes "(1,2,3,...,8 [共8项])".
			String[] parts = inner.split(",");
			// A group at or under the threshold gets no appendReplacement call. Its text is copied
			// unchanged by the next appendReplacement or by appendTail.
			if (parts.length > ID_LIST_KEEP_THRESHOLD) {
				StringBuilder compact = new StringBuilder("(");
				for (int i = 0; i < ID_LIST_KEEP_HEAD; i++) {
					if (i > 0) {
						compact.append(',');
					}
					compact.append(parts[i].trim());
				}
				compact.append(",...,");
				for (int i = parts.length - ID_LIST_KEEP_TAIL; i < parts.length; i++) {
					compact.append(parts[i].trim());
					if (i < parts.length - 1) {
						compact.append(',');
					}
				}
				compact.append(ResManager.loadKDString(" [共", "PdsSelectHelper_8", "scm-pds-common", new Object[0]))
						.append(parts.length)
						.append(ResManager.loadKDString("项])", "PdsSelectHelper_9", "scm-pds-common", new Object[0]));
				// quoteReplacement stops "$" or "\" inside the values from being read as group
				// references.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(compact.toString()));
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/*
	 * 退出抽取界面。
	 */
	public void exit() {
		if (getTurns() == 0) {
			this.getView().invokeOperation("close");
		} else {
			this.getView()
					.showConfirm(
							ResManager.loadKDString("您已抽取了一些供应商，若直接退出，将取消这些抽取的数据，是否直接退出？",
									"PdsSelectHelper_2", "scm-pds-common", new Object[0]),
							MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("exit"));
		}
	}

	/**
	 * Only the "exit" callback with a Yes result closes the form. The "pickResultTip" callback id
	 * is ignored here.
	 */
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		if (StringUtils.equals("exit", evt.getCallBackId()) && evt.getResult().equals(MessageBoxResult.Yes)) {
			this.getView().invokeOperation("close");
		}

	}

	/**
	 * Runs the purchase-list model init plugin, then builds a fresh context, initializes it and
	 * draws with display. Unlike afterCreateNewData, it does not call PdsSelectUtils.initModel.
	 */
	public void selectByPackageOrPurlist() {
		initModel();
		SupplierContext context = getSupplierContext();
		PdsSelectUtils.initContext(context);
		queryAndShowSupplier(context, true);
	}

	/**
	 * Runs the PdsInitModelByPurlist extension point against this view.
	 */
	public void initModel() {
		ExtPluginContext context = new ExtPluginContext();
		context.setView(this.getView());
		ExtPluginFactory.executeExtplugin(PdsInitModelByPurlist.class.getSimpleName(), context, true,
				PdsInitModelByPurlist.class.getName());
	}

	/**
	 * Runs the PdsConfirmByByPurlist extension point against this view. Callers run it right after
	 * each pick.
	 */
	public void confirmByPackageOrPurlist() {
		ExtPluginContext context = new ExtPluginContext();
		context.setView(this.getView());
		ExtPluginFactory.executeExtplugin(PdsConfirmByByPurlist.class.getSimpleName(), context, true,
				PdsConfirmByByPurlist.class.getName());
	}
}
