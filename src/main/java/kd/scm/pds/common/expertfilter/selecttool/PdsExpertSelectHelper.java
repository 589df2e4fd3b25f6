/*
 * Drives the expert-picking form: it initializes the model and context through extension plugins,
 * builds a filter, queries matching experts, samples a random subset and writes them as entry rows
 * tagged with a round number. Each display pass increments "turns", stores the drawn count in
 * "number", appends a round header with filter and description text, then shows a summary dialog
 * in which long parenthesized lists are shortened. In add mode ("isadd") earlier rows and
 * condition text are kept, and experts already picked are excluded from the next query. Toolbar
 * operations confirm through return-data plugins, rerun the draw, open related lists, or exit,
 * asking first once any round has been shown.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.expertfilter.expertfilter.ExpertFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.RandomUtils;

import org.apache.commons.lang3.StringUtils;

public class PdsExpertSelectHelper extends AbstractListPlugin {

    /**
     * 选取结果提示（汇总）回调标识。
     */
    private static final String CALLBACK_PICK_RESULT_TIP = "pickResultTip";

    /**
     * 抽取条件提示里括号内值个数的阈值：个数超过该值（即 &gt;6）才做压缩。
     */
    private static final int ID_LIST_KEEP_THRESHOLD = 6;

    /**
     * 抽取条件提示里保留前头多少个值。
     */
    private static final int ID_LIST_KEEP_HEAD = 3;

    /**
     * 抽取条件提示里保留末尾多少个值。
     */
    private static final int ID_LIST_KEEP_TAIL = 1;

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // 通过界面元数据控制条件组的显隐。
        PdsExpertSelectUtils.setQueryConditionVisible(getView(), Boolean.FALSE);

        // 第一步，初始化model数据
        ExpertContext context = getExpertContext();
        // initModel marks the context unsuccessful when no init plugin is registered or no project
        // object results, but the flow goes on. In this class that flag is read only on confirm.
        // Both branches below run the query; the flag only decides whether rows, condition text
        // and the summary dialog are shown.
        PdsExpertSelectUtils.initModel(context);

        // 第二步，初始化context数据
        PdsExpertSelectUtils.initContext(context);

        // 根据配置判断是否自动根据条件查询专家及条件显示
        if (ExpertFilterUtils.isAutoQueryAndShow(context)) {
            // 自动根据条件查询专家及条件显示
            queryAndShowExpert(context, true);
        } else {
            // 只查询，不进行显示操作
            queryAndShowExpert(context, false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // The operation key selects the branch; any other key falls through with no action.
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        ExpertContext context = null;
        QFilter qfilters = null;
        // 基础资料类型
        String entityName = null;
        switch (opKey) {
            case "confirm":
                context = getExpertContext();
                PdsExpertSelectUtils.returnData(context);
                // Confirm is cancelled when the return-data plugins leave the context
                // unsuccessful, or when none are registered, so the form stays open.
                evt.setCancel(!context.isSucced());
                break;
            case "refresh":
                // 通过界面元数据控制条件组的显隐。
                PdsExpertSelectUtils.setQueryConditionVisible(getView(), Boolean.FALSE);
                // 初始化context数据
                context = getExpertContext();
                // Refresh reinitializes only the context, not the model, and then always displays.
                // In add mode this becomes another round appended to the existing rows.
                PdsExpertSelectUtils.initContext(context);
                queryAndShowExpert(context, true);
                break;
            case "expert":
                // 基础资料类型
                entityName = "src_expert";
                // The expert list opens with the filter serialized in the page cache under the
                // entity name.
                qfilters = QFilter.fromSerializedString(getView().getPageCache().get(entityName));
                OpenFormUtils.openListPage(getView(), entityName, ShowType.MainNewTabPage, null, qfilters, null);
                break;
            case "logquery":
                // Both logquery and unrecommend open their lists restricted to the current project
                // id.
                qfilters = new QFilter("project", "=", getModel().getDataEntity().getLong("project.id"));
                OpenFormUtils.openListPage(getView(), "pds_expselectlog", ShowType.MainNewTabPage, null, qfilters,
                        null);
                break;
            case "unrecommend":
                qfilters = new QFilter("project", "=", getModel().getDataEntity().getLong("project.id"));
                OpenFormUtils.openListPage(getView(), "src_invalidexpert", ShowType.MainNewTabPage, null, qfilters,
                        null);
                break;
            case "exit":
                exit();
                break;
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // 执行记录专家抽取日志的扩展插件
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        // On close, extension plugins registered under PdsExpertRecordLog's simple name run with
        // this view.
        ExtPluginFactory.executeExtplugin(PdsExpertRecordLog.class.getSimpleName(), context, true);
    }

    /**
     * 根据查询条件，获取可用的专家ID
     * @param context
     */
    private void getExpertIds(ExpertContext context) {

        // 根据当前条件，获取可用专家的过滤条件
        ExpertFilterUtils.getExpertQFilter(this.getView(), context);

        // getExpertQFilter fills the context's filter. If the context is empty or the filter is
        // missing, the query is skipped and the expert id set is left as it was.
        QFilter ultimateQFilter = context.getUltimateQFilter();
        if (context.isEmpty()) {
            return;
        }

        if (ultimateQFilter == null) {
            return;
        }
        // 不是首轮抽取，将已抽取的专家排除
        if (isAdd()) {
            // In add mode, experts already in the entry are excluded, so a later round cannot draw
            // them again.
            ultimateQFilter.and("id", "not in", getPreExpertIds());
        }
        // 保存最终的查询条件
        getModel().setValue("qfilter_tag", ultimateQFilter.toSerializedString());

        // 根据主数据类型查询专家
        DynamicObjectCollection rows = QueryServiceHelper.query(context.getMainDataType(), "id",
                ultimateQFilter.toArray());
        if (null == rows || rows.size() == 0) {
            return;
        }

        // Sizing the set at rows/0.75+1 keeps it under the default load factor; for example, 30
        // rows give capacity 41 with no rehash.
        Set<Long> expertIds = new HashSet<>((int) (rows.size() / 0.75f) + 1);
        for (DynamicObject row : rows) {
            expertIds.add(row.getLong("id"));
        }

        // 这里处理随机抽取专家的情况
        expertIds = RandomUtils.getRandomElement(expertIds, context.getRandomCount());
        // RandomUtils first reduces the set to getRandomCount random elements, and that sample
        // becomes the drawn result.
        context.setExpertUserIds(expertIds);

    }

    /**
     * 查询并显示专家信息
     * @param isShowExpert 是否显示专家
     */
    private void queryAndShowExpert(ExpertContext context, boolean isShowExpert) {
        // 根据条件查询可用的专家
        getExpertIds(context);
        // 显示性操作
        if (isShowExpert) {
            // Rows are written before showCondition because showExpert bumps the turns and number
            // that the condition header prints, and the summary counts the entry rows.
            showExpert(context);
            showCondition(context);
            // 抽取结果及查询条件汇总弹窗
            showPickResultTipSummary();
        }
    }

    /**
     * 显示专家信息
     */
    private void showExpert(ExpertContext context) {

        // Every display pass starts a new round: turns goes up by one and number becomes the drawn
        // count, even when that count is zero. If nothing was drawn in add mode, the method stops
        // after counting the round, so earlier rows stay untouched.
        Set<Long> expertIds = context.getExpertUserIds();
        if (expertIds.size() > 0) {
            addTurns(expertIds.size());
        } else {
            addTurns(0);
            if (isAdd()) {
                return;
            }
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        if (!isAdd()) {
            // Outside add mode the previous rows are cleared, so the entry holds only this round.
            model.deleteEntryData("entryentity");
        }
        // turns is read after addTurns, so new rows carry the new round number, for example 2 on
        // the second pass.
        int turns = getTurns();
        // 判断是否需要给maindata字段赋值。
        boolean needMainData = (!"src_expert".equals(context.getBaseDataType()) && context
                .getBaseDataType().equals(context.getMainDataType()));
        // maindata is filled only when the base data type is not src_expert and equals the main
        // data type; every new row starts out invited.
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        for (final Long expertId : expertIds) {
            ts.set("isinvite", Boolean.TRUE, i);
            ts.set("expert", expertId, i);
            // 如果扩展的基础数据是主数据，需要给maindata赋值。
            if (needMainData) {
                ts.set("maindata", expertId, i);
            }
            ts.set("entryentityturns", turns, i);
            i++;
        }
        // All rows are created in one batch call from the column values indexed by i.
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    private ExpertContext getExpertContext() {
        // Each call gets a context from the extension factory and binds the current view and the
        // form's custom parameters to it.
        ExpertContext context = PdsExpertSelectUtils.getContextInstance();
        context.setView(getView());

        // 获取输入参数
        FormShowParameter formShowPara = getView().getFormShowParameter();
        context.setParamMap(formShowPara.getCustomParams());
        return context;
    }

    private boolean isAdd() {
        return getModel().getDataEntity().getBoolean("isadd");
    }

    private Set<Long> getPreExpertIds() {

        // Collects the expert ids from all current entry rows, that is, from earlier rounds, so
        // they can be excluded.
        DynamicObjectCollection rows = getView().getModel().getEntryEntity("entryentity");
        Set<Long> ids = new HashSet<>((int) (rows.size() / 0.75f) + 1);
        String expertIdKey = "expert.id";
        for (DynamicObject row : rows) {
            ids.add(row.getLong(expertIdKey));
        }
        return ids;
    }

    private int getTurns() {
        Object val = getModel().getValue("turns");
        // A null field reads as 0, and 0 turns is what exit treats as nothing drawn yet.
        return val == null ? 0 : ((Number) val).intValue();
    }

    private void addTurns(final int number) {
        // Increments turns by one whatever the count, and overwrites number with this round's
        // count.
        getModel().setValue("turns", Integer.valueOf(getTurns() + 1));
        getModel().setValue("number", Integer.valueOf(number));
    }

    private int getNumber() {
        Object val = getModel().getValue("number");
        return val == null ? 0 : ((Number) val).intValue();
    }

    /**
     * 处理抽取条件
     * @param context
     */
    private void showCondition(ExpertContext context) {

        if (null != context.getExpertUserIds() && context.getExpertUserIds().size() == 0) {
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        StringBuilder qfilterSb = new StringBuilder();
        StringBuilder descriptionSb = new StringBuilder();
        StringBuilder prefixSb = new StringBuilder();

        // The header shows the round and count just set by addTurns, for example round 2 with 5
        // experts, followed by a newline.
        prefixSb.append(String.format(
                ResManager.loadKDString("抽取轮次（%1$s），抽取数（%2$s）：", "PdsExpertSelectHelper_4", "scm-pds-common", new Object[0]),
                getTurns(), getNumber()));
        prefixSb.append('\n');
        // 根据是否是新增，判断是否保留之前条件
        if (isAdd()) {
            // In add mode the earlier condition and description text is kept, separated from the
            // new round by a blank line. When no condition exists yet, the description is not
            // carried over either.
            String existCondition = PdsCommonUtils.object2String(model.getValue("condition"), "");
            if (existCondition.length() > 0) {
                qfilterSb.append(existCondition).append("\n\n");
                descriptionSb.append(PdsCommonUtils.object2String(model.getValue("description"), "")).append("\n\n");
            }
        }

        // Both texts get the same header; condition receives the filter text and description
        // receives the readable form.
        qfilterSb.append(prefixSb).append(context.getAllQFilter());
        descriptionSb.append(prefixSb).append(context.getAllDescription());
        // qfilter receives the filter object itself, while condition and description receive the
        // built text.
        model.setValue("qfilter", context.getUltimateQFilter());
        model.setValue("condition", qfilterSb);
        model.setValue("description", descriptionSb);
    }

    /**
     * 展示本次抽取结果及查询条件的汇总提示弹窗，条件中过长的 id 列表压缩展示。
     */
    private void showPickResultTipSummary() {
        // The count is the total number of entry rows, so in add mode it includes experts from
        // earlier rounds.
        final int expertCount = getModel().getEntryRowCount("entryentity");
        final String description = PdsCommonUtils.object2String(getModel().getValue("description"), "");
        final String condition = PdsCommonUtils.object2String(getModel().getValue("condition"), "");

        final String title = String.format(
                ResManager.loadKDString("抽取到 %1$s 个专家", "PdsExpertSelectHelper_5", "scm-pds-common", new Object[0]),
                expertCount);

        StringBuilder detail = new StringBuilder();
        detail.append(ResManager.loadKDString("【查询条件】", "PdsExpertSelectHelper_6", "scm-pds-common", new Object[0]));
        detail.append("\n");
        detail.append(description);
        detail.append("\n\n");
        detail.append(ResManager.loadKDString("【QFilter 条件】", "PdsExpertSelectHelper_7", "scm-pds-common", new Object[0]));
        detail.append("\n");
        // Only the filter text is compressed; the description is shown as it is.
        detail.append(compressLongIdList(condition));

        // The summary dialog uses its own callback id, which confirmCallBack does not act on.
        this.getView().showConfirm(title, detail.toString(), MessageBoxOptions.OK, ConfirmTypes.Default,
                new ConfirmCallBackListener(CALLBACK_PICK_RESULT_TIP));
    }

    /**
     * 抽取条件多了会很长：括号内以逗号分隔的值超过 6 个时，只保留前 3 个、最后 1 个，
     * 中间用 {@code ,...,} 替代并附上总数；没超过 6 个的原样输出。
     */
    private static final Pattern PAREN_LIST_PATTERN = Pattern.compile("\\(([^()]+)\\)");

    /**
     * Each parenthesized group without nested parentheses is split on commas. Groups above the
     * threshold become the first three values, ",...,", the last value, and a localized count
     * suffix that also closes the parenthesis; for example, (1,2,3,4,5,6,7,8) becomes (1,2,3,...,8
     * followed by the total 8. Groups of six or fewer get no replacement and are copied unchanged
     * by the next appendReplacement or by appendTail. Blank input is returned as given.
     */
    private static String compressLongIdList(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        Matcher matcher = PAREN_LIST_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (matcher.find()) {
            String inner = matcher.group(1);
            String[] parts = inner.split(",");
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
                compact.append(ResManager.loadKDString(" [共",
                        "PdsExpertSelectHelper_8", "scm-pds-common", new Object[0])).append(parts.length).append(ResManager.loadKDString("项])",
                "PdsExpertSelectHelper_9", "scm-pds-common", new Object[0]));
                // quoteReplacement keeps any $ or backslash in the text from being read as a group
                // reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(compact.toString()));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public void exit() {
        // With no round shown, the form closes at once; otherwise the user is asked to confirm
        // first.
        if (getTurns() == 0) {
            this.getView().invokeOperation("close");
        } else {

            getView()
                    .showConfirm(
                            ResManager.loadKDString(
                                    "您已抽取了一些专家，若直接退出，将取消这些抽取的数据，是否直接退出？",
                                    "PdsExpertSelectHelper_2", "scm-pds-common", new Object[0]),
                            MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("exit"));
        }
    }

    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        // Only the exit callback with a Yes result closes the form.
        if ((StringUtils.equals("exit", evt.getCallBackId())) && (evt.getResult().equals(MessageBoxResult.Yes))) {
            this.getView().invokeOperation("close");
        }
    }

}
