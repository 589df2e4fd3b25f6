/*
 * Runs the notify operation on the project's my-task rows flagged needmessage, sending only one
 * row per bidder. Rows are loaded with all fields, grouped by bidder id and reduced to the first
 * row of each group in load order. They are then submitted together in one executeOperate call,
 * with non-strict and has-right option variables set.
 */
package kd.scm.pds.common.mytask;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 我的任务 - 发送消息。<br>
 * 对需要发送消息的任务，按投标人各取一条执行通知操作；
 */
public class SrcMyTaskSendMessage implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        this.sendMessage(context);
    }

    // 推送消息
    private void sendMessage(ExtPluginContext context) {
        // ---1、 设置过滤参数，并加载单据
        QFilter qfilter = new QFilter("project", "=", context.getProjectId());
        qfilter.and("needmessage", "=", true);
        String selectFields = DynamicObjectUtil.getSelectfields("src_memberclarify", false);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_memberclarify", selectFields, qfilter.toArray());
        if (null == rows || rows.length == 0) {// 没有需要推送的消息
            return;
        }
        // ---2、 抽取集合，每个投标人的第一条数据
        Map<Long, DynamicObject> map = Arrays.asList(rows).stream().collect(Collectors.groupingBy(e -> e.getLong("bidder.id"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        int index = 0;
        DynamicObject[] myTaskObjs = new DynamicObject[map.size()];
        for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
            myTaskObjs[index++] = entry.getValue();
        }
        // ---3、执行推送操作
        OperateOption option = OperateOption.create();
        // Both options are passed to the operation as string variables.
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationServiceHelper.executeOperate("notify", "src_memberclarify", myTaskObjs, option);
    }

}
