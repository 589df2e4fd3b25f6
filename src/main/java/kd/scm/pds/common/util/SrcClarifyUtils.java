/*
 * Maintains src_memberclarify rows, which tie a bidder (user) under a business role to a project
 * and to a member bill that is found or created per page key (compkey). addScorerToReference syncs
 * scorer rows from bid-open or aptitude configuration entries: it keys existing rows by source
 * entry and scorer, creates missing rows through createMemberEntry, deletes rows no longer matched
 * and re-points changed agents. The addCreator methods reuse getMemberSet's roleId_userId keys to
 * choose between inserting a row and updating an existing one. notifyAllMember syncs scorers and
 * already-clarified flags first, then messages each unnotified user once. getClarifyStatus and
 * openClarify read the isclarify and isbenifit flags back.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.BizLog;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.BidTypeEnums;
import kd.scm.pds.common.enums.MyTaskStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;

/**
 * 利益关系澄清(公共类)
 *
 */
public class SrcClarifyUtils {
    /**
     * 利益关系澄清
     *
     * @param currView    加载澄清界面的视图
     * @param projectId   项目ID
     * @param showTips    是否显示提示
     */
    public static void openClarify(IFormView currView, long projectId, boolean showTips) {
        // Only the current user's rows for this project that are still unclarified (isclarify "0")
        // are considered.
        QFilter qFilter = new QFilter("project.id", QCP.equals, projectId);
        qFilter = qFilter.and("bidder", QCP.equals, RequestContext.get().getCurrUserId());
        qFilter = qFilter.and("isclarify", QCP.equals, "0");

        // The project selector is loaded so that project.billno and project.bidname can be read
        // from the first row; when several open rows exist, only rows[0] feeds the page.
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_memberclarify", "project", new QFilter[]{qFilter});
        // No open row means nothing is left for this user to clarify; the tip is optional so
        // callers can run this check silently.
        if (null == rows || rows.length == 0) {
            if (showTips) {
                String num = ResManager.loadKDString("该项目已澄清，无需再澄清。", "SrcClarifyUtils_0", "scm-pds-common");
                currView.showTipNotification(num);
            }

            return;
        }

        // Parameters for the modal pds_benefitclarify page: billid is the member clarification row
        // id, and the other values identify the project.
        Map<String, Object> paraMap = new HashMap<>(16);
        paraMap.put("billid", rows[0].getString("id"));
        paraMap.put("projectid", rows[0].getString("project.id"));
        paraMap.put("billno", rows[0].getString("project.billno"));
        paraMap.put("bidname", rows[0].getString("project.bidname"));

        OpenFormUtils.openDynamicPage(currView, "pds_benefitclarify", ShowType.Modal, paraMap, null);
    }

    /**
     * 通知所有人员
     *
     * @param projectId    项目ID
     * @param compkey      页面标识
     * @return 返回结果
     */
    public static Map<String,Object> notifyAllMember(IFormView currView,long projectId, String compkey) {
        // The result map always carries "succed" as a Boolean and "message" as text, which is a
        // String on failure and a StringBuilder on success.
        Map<String, Object> resultMap = new HashMap<>(16);
        // Only the reference page first pulls scorers from configuration into src_memberclarify,
        // so scorers configured just now are notified in the same call.
        if (StringUtils.equals("src_project_reference", compkey)) {
            addScorerToReference(currView, projectId, compkey);
        }
        // Runs before the load so that rows whose role and user were already clarified on another
        // record become notified and clarified, and drop out of the filter below.
        setClarifystatusByHasclarify(projectId);
        QFilter qFilter = new QFilter("project", QCP.equals, projectId);
        qFilter = qFilter.and("isnotify", QCP.equals, "0");
        // A bidder id greater than 0 skips rows that have no user, since a message needs a
        // recipient.
        qFilter = qFilter.and("bidder.id", QCP.large_than, 0L);
        String selectStr = "project,bidder,isnotify,number";

        DynamicObject[] memberObjs = BusinessDataServiceHelper.load("src_memberclarify", selectStr, new QFilter[]{qFilter});

        if (memberObjs == null || memberObjs.length == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("没有需要通知的人员, 可能原因:1)所有人员都已通知了; 2)您尚未录入相关人员; 3)您录入的数据未保存，请先保存。",
                    "SrcClarifyUtils_1", "scm-pds-common"));

            return resultMap;
        }

        // Bill number and name come from the first row; every loaded row matches the same project
        // filter.
        String billNo = memberObjs[0].getString("project.billno");
        String bidName = memberObjs[0].getString("project.bidname");

        String title = String.format(ResManager.loadKDString("您有待澄清的项目(%1$s),请及时进行澄清。", "SrcClarifyUtils_2", "scm-pds-common"), billNo);
        String content = String.format(ResManager.loadKDString("项目编号：%1$s，项目名称：%2$s。", "SrcClarifyUtils_17", "scm-pds-common"), billNo, bidName);

        int count = 0;
        StringBuilder sb = new StringBuilder();
        Set<Long> bidderIds = new HashSet<>(16);
        // Every loaded row is flagged as notified, including extra rows of a user who was already
        // messaged, so the single save below clears them all.
        for (DynamicObject memberObj : memberObjs) {
            memberObj.set("isnotify", "1");
            long bidderId = memberObj.getLong("bidder.id");
            // add returns false for an id already seen. For example, user 7 with a scorer row and
            // a creator row gets one message and raises count once, yet both rows are marked
            // notified.
            if (bidderIds.add(bidderId)) {// 相同用户id只发通知一次
                StringBuilder userSb = new StringBuilder();
                userSb.append("bidder");
                userSb.append('.');
                userSb.append("id");

                // The recipient is bidder.id and the business id is this row's primary key, so the
                // message refers to the first row seen for that user.
                SendMessageUtils.sendMessage(memberObj.getLong(userSb.toString()),
                        (long) memberObj.getPkValue(), "pds_benefitclarify", title, content);

                sb.append(memberObj.getString("bidder.name"));
                sb.append(',');
                count++;
            }
        }

        // Saved once after the loop, persisting isnotify "1" for all loaded rows.
        SaveServiceHelper.save(memberObjs);

        resultMap.put("succed", Boolean.TRUE);
        StringBuilder msgSb = new StringBuilder();
        // The joined names end with a comma, which the substring drops, so "A,B," becomes "A,B".
        // The list is non-empty here because the first row always adds a name.
        msgSb.append(String.format(ResManager.loadKDString("共通知%1$s人：%2$s。", "SrcClarifyUtils_18", "scm-pds-common"),
                count, sb.toString().substring(0, sb.length() - 1)));
        resultMap.put("message", msgSb);

        return resultMap;
    }

    /**
     * 获取项目的评委的澄清状态
     *
     * @param projectId 项目ID
     * @param userId    用户ID
     * @return 返回结果
     */
    public static Map<String, Object> getClarifyStatus(long projectId, long userId) {
        // Defaults describe the clean case (clarified, no conflict) and are returned unchanged
        // when no row matches.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("isclarify", Boolean.TRUE);
        resultMap.put("isbenifit", Boolean.FALSE);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", ResManager.loadKDString("该项目已进行利益关系澄清，且无利益冲突。", "SrcClarifyUtils_5", "scm-pds-common"));

        QFilter qFilter = new QFilter("project.id", QCP.equals, projectId);
        // Only rows whose entrystatus is NOTSTARTED or GRANTED are checked.
        qFilter = qFilter.and(new QFilter("entrystatus", QCP.equals, MyTaskStatusEnums.NOTSTARTED.getValue())
                .or("entrystatus", QCP.equals, MyTaskStatusEnums.GRANTED.getValue()));
        // A userId of 0 or less checks every member of the project instead of one user.
        if (userId > 0) {
            qFilter = qFilter.and("bidder.id", QCP.equals, userId);
        }
        // A row counts as a problem if it is still unclarified or if it declares a conflict
        // (isbenifit "1").
        qFilter = qFilter.and(new QFilter("isclarify", QCP.equals, "0").or("isbenifit", QCP.equals, "1"));

        DynamicObject[] rows = BusinessDataServiceHelper.load("src_memberclarify",
                "bidder,isclarify,isbenifit", new QFilter[]{qFilter});

        if (null == rows || rows.length == 0) {
            return resultMap;
        }

        StringBuilder sb = new StringBuilder();
        Set<String> noclarifySet = new HashSet<>();
        Set<String> isbenifitSet = new HashSet<>();
        // Splits bidder names into those still to clarify and those with a conflict; one row can
        // land in both sets.
        getBidderSet(rows, noclarifySet, isbenifitSet);

        boolean isSuccess = true;
        if (noclarifySet.size() > 0) {
            resultMap.put("isclarify", Boolean.FALSE);
            sb = sb.append(String.format(ResManager.loadKDString("该项目以下人员需要利益关系澄清：%1$s。", "SrcClarifyUtils_25", "scm-pds-common"),
                    getBidderName(noclarifySet)));
            isSuccess = false;
        }
        if (isbenifitSet.size() > 0) {
            resultMap.put("isbenifit", Boolean.TRUE);
            if (sb.toString().trim().length() > 0) {
                sb=sb.append(',');
            }
            sb = sb.append(String.format(ResManager.loadKDString("该项目以下人员有利益冲突：%1$s。", "SrcClarifyUtils_19", "scm-pds-common"),
                    getBidderName(isbenifitSet)));
            // succed ends false only when someone still needs clarification and nobody has a
            // conflict, because a conflict sets it back to true. When both sets are non-empty, the
            // two messages are joined by a comma.
            isSuccess = true;
        }

        resultMap.put("succed", isSuccess);
        resultMap.put("message", sb.toString());

        return resultMap;
    }

    /**
     * Fills the two caller-owned sets with bidder names, so two rows with the same name give one
     * entry. isclarify is read as a boolean, while isbenifit is compared with the text "1".
     */
    public static void getBidderSet(DynamicObject[] rows, Set<String> noclarifySet, Set<String> isbenifitSet) {
        for (DynamicObject row : rows) {
            if (!row.getBoolean("isclarify")) {
                noclarifySet.add(row.getString("bidder.name"));
            }
            if (StringUtils.equals(row.getString("isbenifit"), "1")) {
                isbenifitSet.add(row.getString("bidder.name"));
            }
        }
    }

    /**
     * Joins names with commas in set iteration order, so {"A","B"} can give "A,B" and the trailing
     * comma is cut off. A null or empty set returns null.
     */
    public static String getBidderName(Set<String> bidderSet) {
        if (bidderSet == null || bidderSet.size() == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (String bidder : bidderSet) {
            sb = sb.append(bidder).append(',');
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    /**
     * 查询项目成员
     *
     * @param projectId    项目ID
     * @param memberSet    返回的所有人员列表
     * @param compkey      页面标识
     * @return 单据ID
     */
    public static long getMemberSet(long projectId, Set<String> memberSet, String compkey) {
        // Finds or creates the member bill for this project and page key first, so the returned id
        // always refers to a stored bill.
        long billId = getOrCreateProjectManCompId(projectId, compkey);

        QFilter qFilter = new QFilter("billid", QCP.equals, billId);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify",
                "bizrole.id,bidder.id", new QFilter[]{qFilter});

        // Keys have the form roleId_userId, for example "100_7". The creator and leader methods
        // build the same format to test whether a role and user pair is already on the bill.
        Set<String> set = rows.stream()
                .map(e -> e.getString("bizrole.id") + '_' + e.getString("bidder.id"))
                .collect(Collectors.toSet());
        memberSet.addAll(set);

        return billId;
    }

    /**
     * 将打分人员添加至“成员澄清”界面
     *
     * @param currView     当前试图对象
     * @param projectId    项目ID
     *
     */
    public static boolean addScorerToReference(IFormView currView, long projectId, String compkey) {
        // The current form's entity id decides which configuration entity supplies the scorers.
        return addScorerToReference(projectId, currView.getEntityId(), compkey);
    }

    /**
     * 将打分人员添加至“成员澄清”界面
     *
     * @param projectId    项目ID
     * @param compkey      页面标识
     * @return 是否新增了成员
     */
    public static boolean addScorerToReference(long projectId, String entityId, String compkey) {
        // Any entity other than the two aptitude configurations falls back to the bid-open
        // configuration.
        String entityName = "src_bidopenconfig";
        if (entityId.equals("src_aptitudeconfig")) {
            entityName = "src_aptitudeconfigf7";
        } else if (entityId.equals("src_aptitudeconfig2")) {
            entityName = "src_aptitudeconfig2f7";
        }

        return addScorerToReference(entityName, projectId, compkey);
    }

    /**
     * 将打分人员添加至“成员澄清”界面
     *
     * @param entityName    单据标识
     * @param projectId    项目ID
     * @param compkey      页面标识
     * @return 是否新增了成员
     */
    public static boolean addScorerToReference(String entityName, long projectId, String compkey) {
        Set<String> memberSet = new HashSet<>(16);
        // Called so that the member bill exists, and for its id, before new rows are created
        // against it.
        long billId = getMemberSet(projectId, memberSet, compkey);

        // 开标配置表（商务标，技术标）或资格配置表
        QFilter qFilter = new QFilter("billid", QCP.equals, projectId);
        // The select string is built from the configuration entity's fields, so scorer, agent,
        // package, indextype and scheme can be read below.
        String seleltFields = kd.scm.common.util.DynamicObjectUtil.getSelectfields(entityName, false);
        DynamicObject[] bidopencfgObjs = BusinessDataServiceHelper.load(entityName, seleltFields,
                new QFilter[]{qFilter});
        // With no configuration rows nothing is synced. Existing scorer rows are left untouched
        // because the deletion step is never reached.
        if (bidopencfgObjs == null || bidopencfgObjs.length == 0) {
            return false;
        }

        // Reading and deleting are limited to the business types this configuration owns, so
        // syncing aptitude scorers does not remove bid-open scorers, and bid-open syncs do not
        // remove aptitude scorers.
        Set<Long> bizTypeSet = getBizTypeSet(entityName);
        // 获取成员澄清的数据
        DynamicObjectCollection memberClarifyCols = getMemberClarify(projectId, bizTypeSet);
        Map<String, DynamicObject> memberClarifyMap = getMemberClarifyMap(memberClarifyCols);
        // Maps a member row id to the agent now set on its configuration entry, for rows whose
        // stored agent differs.
        Map<Long, Long> agentChgMap = new HashMap<>(memberClarifyMap.size());
        // 获取原有分录ID
        Set<Long> existDataSet = new HashSet<>(8);

        List<DynamicObject> newEntryObjs = new ArrayList<>(8);
        // seq starts at 0 on each call and rises once per new row; it is not offset by rows
        // already on the bill.
        int seq = 0;

        for (DynamicObject bidopencfgObj : bidopencfgObjs) {
            long agentId = bidopencfgObj.getLong("agent.id");

            // scorer is a multi-select basedata collection; each entry's fbasedataid holds the
            // scorer user.
            DynamicObjectCollection rows = bidopencfgObj.getDynamicObjectCollection("scorer");
            for (DynamicObject row : rows) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                long scorerId = PdsCommonUtils.object2Long(basedataObj.getPkValue());

                StringBuilder memberClarifyKey = new StringBuilder();
                // The key is configEntryId-scorerId, for example "501-7", which matches the
                // srcentryid-bidder key built by getMemberClarifyMap.
                memberClarifyKey.append(bidopencfgObj.getPkValue()).append("-").append(scorerId);
                DynamicObject memberClarifyObj = memberClarifyMap.get(memberClarifyKey.toString());
                // An existing row is kept. Its id is recorded so deleteMemberClarify spares it,
                // and an update is queued only when its agent changed.
                if (null != memberClarifyObj) {
                    existDataSet.add(memberClarifyObj.getLong("id"));
                    long preScorerId = memberClarifyObj.getLong("agent.id");
                    if (preScorerId != agentId) {
                        agentChgMap.put(memberClarifyObj.getLong("id"), agentId);
                    }
                    continue;
                }

                // Member type "3" takes the non-sign-in branch of createMemberEntry (scorestatus
                // "0"), and the business type is derived from the entry's index type.
                DynamicObject newObj = createMemberEntry(scorerId, projectId, billId, seq++, "3", getBizType(bidopencfgObj));

                newObj.set("srcentryid", bidopencfgObj.getPkValue());
                newObj.set("note", getScorerNote(bidopencfgObj));
                newObj.set("agent", agentId);

                // When the current user is a scorer, their own row is created already notified,
                // clarified and without conflict ("0"), so they are not asked to clarify.
                if (scorerId == RequestContext.get().getCurrUserId()) {
                    newObj.set("isnotify", "1");
                    newObj.set("isclarify", "1");
                    newObj.set("isbenifit", "0");
                }
                newEntryObjs.add(newObj);
            }
        }

        // Runs after the loop so existDataSet is complete. Every previously loaded row not matched
        // by a current scorer entry is deleted.
        deleteMemberClarify(projectId, existDataSet, memberClarifyCols, bizTypeSet);
        updateAgent(agentChgMap);

        // Returns true only when new rows were inserted; deletions or agent updates on their own
        // still return false.
        if (newEntryObjs != null && newEntryObjs.size() > 0) {
            SaveServiceHelper.save(newEntryObjs.toArray(new DynamicObject[newEntryObjs.size()]));
            return true;
        }
        return false;
    }

    /**
     * Applies the queued agent changes. Rows are loaded by id and each row takes its new agent
     * from the map; an empty map skips the query.
     */
    public static void updateAgent(Map<Long, Long> agentChgMap) {
        if (agentChgMap.size() == 0) {
            return;
        }

        DynamicObject[] rows = BusinessDataServiceHelper.load("src_memberclarify", "id,agent",
                new QFilter[]{new QFilter("id", QCP.in, agentChgMap.keySet())});
        if (rows.length == 0) {
            return;
        }

        for (DynamicObject row : rows) {
            row.set("agent", agentChgMap.get(row.getLong("id")));
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }

    /**
     * 组织评委打分备注
     *
     * @param scorerObj 评委对象
     * @return 返回结果
     */
    public static String getScorerNote(DynamicObject scorerObj) {
        StringBuilder sb = new StringBuilder();

        // A missing package name becomes the marker "ByItem", and that marker leaves the package
        // part out of the note.
        String packageName = PdsCommonUtils.object2String(scorerObj.getString("package.packagename"), "ByItem");
        if (!packageName.equals("ByItem")) {
            sb.append(ResManager.loadKDString("标段：", "SrcClarifyUtils_8", "scm-pds-common"));
            sb = sb.append(scorerObj.getString("package.packagename"));
        }

        // Parts are separated by ";" only between parts that are present. For example, a package
        // plus a scheme yields a package label and name, then ";", then a scheme label and name.
        if (scorerObj.getDynamicObject("indextype") != null) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(ResManager.loadKDString("指标类型：", "SrcClarifyUtils_9", "scm-pds-common"));
            sb = sb.append(scorerObj.getString("indextype.name"));
        }

        if (scorerObj.getDynamicObject("scheme") != null) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(ResManager.loadKDString("评标方案：", "SrcClarifyUtils_10", "scm-pds-common"));
            sb = sb.append(scorerObj.getString("scheme.name"));
        }
        return sb.toString();
    }

    /**
     * 将创建人添加至成员列表
     * @param view        当前试图对象
     * @param projectId   项目ID
     * @param compkey     页面标识
     * @param memberType  成员类型
     * @return 返回结果
     */
    public static boolean addCreatorToMember(IFormView view, long projectId, String compkey, String memberType) {
        DynamicObject billObj = view.getModel().getDataEntity(true);
        return addCreatorToMember(billObj, projectId, compkey, memberType);
    }

    /**
     * 将创建人添加至成员列表
     *
     * @param billObj     单据对象
     * @param projectId   项目ID
     * @param compkey     页面标识
     * @param memberType  成员类型
     * @return 返回结果
     */
    public static boolean addCreatorToMember(DynamicObject billObj, long projectId, String compkey, String memberType) {
        DynamicObject projectObj = null;
        // Bills that have a pentitykey property are child member bills and reach the project
        // through projectf7; any other bill is treated as the project itself.
        if (null != billObj.getDataEntityType().getProperties().get("pentitykey")) {
            projectObj = billObj.getDynamicObject("projectf7");
        } else {
            projectObj = billObj;
        }

        // A child bill without a linked project is logged and skipped, returning false.
        if (Objects.isNull(projectObj)) {
            String num = String.format(ResManager.loadKDString("将创建人添加到项目成员，父页面为空，当前视图：%1$s。", "SrcClarifyUtils_20", "scm-pds-common"), billObj.getDataEntityType().getName());
            BizLog.log(num);

            return false;
        }

        Set<String> memberSet = new HashSet<>(16);
        long billId = getMemberSet(projectId, memberSet, compkey);
        // For member or reference bills, this strips entry rows without a bidder from the passed
        // bill in memory; seq is the next row number.
        int seq = deleteNullRowAndGetSeq(billObj, billId);

        // 取项目创建人Id
        long userId = 0L;
        // The creator is read from the bill when it has a creator property, otherwise from the
        // project. An id of 0 falls back to the current user.
        if (null != billObj.getDataEntityType().getProperties().get("creator")) {
            userId = billObj.getLong("creator.id");
        } else {
            userId = projectObj.getLong("creator.id");
        }
        if (userId == 0) {
            userId = RequestContext.get().getCurrUserId();
        }
        BizLog.log(String.format(ResManager.loadKDString("将创建人添加到项目成员，用户ID：%1$s。", "SrcClarifyUtils_21", "scm-pds-common"), userId));
        // Builds the same roleId_userId key as getMemberSet to detect an existing creator-role row
        // for this user.
        String key = String.valueOf(getBizRoleId("creatorrole")) + '_' + userId;
        if (memberSet.contains(key)) {
            BizLog.log(ResManager.loadKDString("“将创建人添加到项目成员”：已存在更新状态。", "SrcClarifyUtils_13", "scm-pds-common"));
            // 已成员，则更新成员状态
            return setCreatorStatus(billId, userId, "creatorrole");
        }

        List<DynamicObject> newEntryObjs = new ArrayList<>(2);
        BizLog.log(ResManager.loadKDString("将创建人添加到项目成员，创建分录。", "SrcClarifyUtils_22", "scm-pds-common"));

        // The new row is built with the scorer role, then switched by updateCreatorStatus to the
        // creator role and marked clarified before it is saved.
        DynamicObject newObj = createMemberEntry(userId, projectId, billId, seq++, memberType, null);
        BizLog.log(String.format(ResManager.loadKDString("将创建人添加到项目成员，创建分录完成，新对象：%1$s。", "SrcClarifyUtils_23", "scm-pds-common"), newObj.toString()));
        updateCreatorStatus(newObj, "creatorrole");

        newEntryObjs.add(newObj);

        // The list holds exactly the one new row at this point, so this path saves and returns
        // true.
        if (newEntryObjs.size() > 0) {
            BizLog.log(String.format(ResManager.loadKDString("将创建人添加到项目成员，保存数据，数据大小：%1$s。", "SrcClarifyUtils_24", "scm-pds-common"), newEntryObjs.size()));

            SaveServiceHelper.save(newEntryObjs.toArray(new DynamicObject[0]));
            return true;
        }

        return false;
    }

    /**
     * 将创建人上级主管添加至成员列表
     * @param view        当前试图对象
     * @param projectId   项目ID
     * @param compkey     页面标识
     * @param memberType  成员类型
     * @return 返回结果
     */
    public static boolean addCreatorSuperiorToMember(IFormView view, long projectId, String compkey, String memberType) {
        DynamicObject billObj = view.getModel().getDataEntity(true);
        return addCreatorSuperiorToMember(billObj, projectId, compkey, memberType);
    }

    /**
     * 将创建人上级主管添加至成员列表
     *
     * @param billObj     单据对象
     * @param projectId   项目ID
     * @param compkey     页面标识
     * @param memberType  成员类型
     * @return 返回结果
     */
    public static boolean addCreatorSuperiorToMember(DynamicObject billObj, long projectId, String compkey, String memberType) {
        Set<String> memberSet = new HashSet<>(16);
        long billId = getMemberSet(projectId, memberSet, compkey);
        // seq is computed as in addCreatorToMember, which also strips empty entry rows from member
        // or reference bills.
        int seq = deleteNullRowAndGetSeq(billObj, billId);

        // 取项目创建人Id
        long userId = 0;
        // Any failure while reading the creator, such as a non-project bill without projectf7, is
        // treated as no creator and falls back to the current user.
        try {
            if (StringUtils.equals(billObj.getDataEntityType().getName(), "src_project")) {
                userId = billObj.getLong("creator.id");
            } else {
                userId = billObj.getDynamicObject("projectf7").getLong("creator.id");
            }
        } catch (Exception e) {
            userId = 0;
        }
        if (userId == 0) {
            userId = RequestContext.get().getCurrUserId();
        }

        // A superior id of 0 means no superior was found; nothing is added and false is returned.
        long superiorId = OrgAndUserUtils.getSuperiorIdByUserId(userId);
        if (superiorId == 0) {
            return false;
        }

        // If a leader-role row for the superior already exists, it is updated instead of
        // duplicated.
        String key = String.valueOf(getBizRoleId("leaderrole")) + '_' + String.valueOf(superiorId);
        if (memberSet.contains(key)) {
            // 已成员，则更新成员状态
            return setCreatorStatus(billId, superiorId, "leaderrole");
        }

        List<DynamicObject> newEntryObjs = new ArrayList<>(2);
        DynamicObject newObj = createMemberEntry(superiorId, projectId, billId, seq++, memberType, null);
        updateCreatorStatus(newObj, "leaderrole");
        newEntryObjs.add(newObj);

        if (newEntryObjs.size() > 0) {
            SaveServiceHelper.save(newEntryObjs.toArray(new DynamicObject[newEntryObjs.size()]));
            return true;
        }
        return false;
    }

    /**
     * 将成员更新为创建人
     *
     * @param billId    单据ID
     * @param userId    用户ID
     * @param bizRole   业务标识
     * @return 返回结果
     */
    public static boolean setCreatorStatus(long billId, long userId, String bizRole) {
        QFilter qFilter = new QFilter("billid", QCP.equals, billId);
        qFilter.and("bidder.id", QCP.equals, userId);
        qFilter.and("isnotify", QCP.equals, "0");
        qFilter.and("bizrole", QCP.equals, getBizRoleId(bizRole));

        DynamicObject[] memberObjs = BusinessDataServiceHelper.load("src_memberclarify",
                "bidder,isnotify,isclarify,isbenifit,bizrole,needmessage,needsignin", new QFilter[]{qFilter});
        // Returns false when no row is loaded. Otherwise each loaded row is switched to the given
        // role, marked clarified, and then all are saved together.
        if (memberObjs == null || memberObjs.length == 0) {
            return false;
        }

        for (DynamicObject memberObj : memberObjs) {
            updateCreatorStatus(memberObj, bizRole);
        }

        SaveServiceHelper.save(memberObjs);
        return true;
    }

    /**
     * 更新成员为创建人身份
     *
     * @param memberObj     成员对象
     * @param bizRole       业务标识
     */
    public static void updateCreatorStatus(DynamicObject memberObj, String bizRole) {
        // Marks the member as notified, clarified and without conflict ("0"), then copies
        // needmessage and needsignin from the role's pds_bizrole record. If that record is
        // missing, the two flags keep their previous values.
        memberObj.set("isnotify", "1");
        memberObj.set("isclarify", "1");
        memberObj.set("isbenifit", "0");
        long bizRoleId = getBizRoleId(bizRole);
        memberObj.set("bizrole", bizRoleId);

        DynamicObject bizRoleObj = QueryServiceHelper.queryOne("pds_bizrole", "needmessage,needsignin",
                new QFilter[]{new QFilter("id", QCP.equals, bizRoleId)});
        if (null != bizRoleObj) {
            memberObj.set("needmessage", bizRoleObj.get("needmessage"));
            memberObj.set("needsignin", bizRoleObj.get("needsignin"));
        }
    }

    /**
     * 获取业务标识对应的角色ID
     *
     * @param bizRole 业务标识
     * @return 返回结果
     */
    public static long getBizRoleId(String bizRole) {
        // This id is returned for any role other than creatorrole or leaderrole, and also when the
        // parameter is not a HashMap. For those two roles, the masterid of the configured
        // parameter replaces it.
        long roleId = 773680364982926336L;
        if (StringUtils.equals(bizRole, "creatorrole")) {
            // 创建人角色
            Object creatorrole = ParamUtil.getParamObj("0DUM2+6E41IA", bizRole);
            if (creatorrole instanceof HashMap) {
                roleId = PdsCommonUtils.object2Long(((HashMap) creatorrole).get("masterid"));
            }
        } else if (StringUtils.equals(bizRole, "leaderrole")) {
            // 直接上级主管角色
            Object leaderrole = ParamUtil.getParamObj("0DUM2+6E41IA", bizRole);
            if (leaderrole instanceof HashMap) {
                roleId = PdsCommonUtils.object2Long(((HashMap) leaderrole).get("masterid"));
            }
        }

        return roleId;
    }

    /**
     * 创建成员分录
     *
     * @param scorerId      评委ID
     * @param projectId     项目ID
     * @param billId        单据ID
     * @param seq           序号
     * @param memberType    成员类型
     * @param bizType       业务类型
     * @return 返回结果
     */
    public static DynamicObject createMemberEntry(long scorerId, long projectId, long billId, int seq,
                                                  String memberType, String bizType) {
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("src_memberclarify");
        // The primary key is set on creation, so the object has an id before any save.
        ORM.create().setPrimaryKey(newObj);
        newObj.set("fseq", seq);
        newObj.set("billid", billId);

        newObj.set("project", projectId);
        newObj.set("bidder", scorerId);
        newObj.set("type", memberType);

        // Types "1" and "2" are created as already signed in at the current time with scorestatus
        // "3"; any other type starts at scorestatus "0".
        if ("1".equals(memberType) || "2".equals(memberType)) {
            newObj.set("issignin", "1");
            newObj.set("signintime", TimeServiceHelper.now());
            newObj.set("scorestatus", "3");
        } else {
            newObj.set("scorestatus", "0");
        }

        // Every new row starts with the scorer role, taken from the parameter when it is a HashMap
        // and otherwise from a fixed id. The creator and leader paths overwrite it afterwards.
        Object scorerrole = ParamUtil.getParamObj("0DUM2+6E41IA", "scorerrole");
        if (scorerrole instanceof HashMap) {
            newObj.set("bizrole", ((HashMap) scorerrole).get("masterid"));
        } else {
            newObj.set("bizrole", 1244160800789105664L);
        }

        QFilter qfilter = new QFilter("group.number", QCP.equals, "C0218");
        // A specific business type other than C021806 selects that one entry of group C0218. A
        // null value or C021806 selects C021801, C021802 and C021803 together.
        if (null != bizType && !"C021806".equals(bizType)) {
            qfilter = qfilter.and("number", QCP.equals, bizType);
        } else {
            Set<String> bizTypeSet = new HashSet<>(4);
            bizTypeSet.add("C021801");
            bizTypeSet.add("C021802");
            bizTypeSet.add("C021803");
            qfilter = qfilter.and("number", QCP.in, bizTypeSet);
        }
        // Rows are read as masterid and fbasedataid, the shape used to fill the biztype
        // multi-select; when nothing matches, biztype is cleared.
        DynamicObjectCollection biztypeRows = QueryServiceHelper.query("pds_extdata", "masterid,id fbasedataid",
                qfilter.toArray());
        if (biztypeRows != null && biztypeRows.size() > 0) {
            MultiBasedataUtils.setMultiBasedataForObject(newObj, biztypeRows, "biztype");
        } else {
            newObj.set("biztype", null);
        }

        newObj.set("note", "");
        // New rows start with entrystatus "A", not notified and not clarified, and with isbenifit
        // "2", a value distinct from the "0" and "1" checked elsewhere.
        newObj.set("entrystatus", "A");
        newObj.set("isnotify", "0");
        newObj.set("isclarify", "0");
        newObj.set("isbenifit", "2");

        setUserInfo(newObj, scorerId);
        SrcMyTaskFacade.setBizRoleUser(projectId, newObj);

        return newObj;
    }

    /**
     * 设置用户的联系方式，电话，部门等信息
     *
     * @param userObj       当前分录对象
     * @param userId        用户ID
     */
    public static void setUserInfo(DynamicObject userObj, long userId) {
        // The user's department and position come from the user's entry rows, so a user with
        // several entries can return several rows, of which only the first is used.
        DynamicObjectCollection userRows = QueryServiceHelper.query("bos_user",
                "id,number,entryentity.dpt dept,entryentity.position position,phone,email",
                new QFilter[]{new QFilter("id", QCP.equals, userId)});
        // An unknown user leaves number, department, position, phone and email unset on the row.
        if (userRows != null && userRows.size() > 0) {
            userObj.set("number", userRows.get(0).get("number"));
            userObj.set("dept", userRows.get(0).get("dept"));
            userObj.set("position", userRows.get(0).get("position"));
            userObj.set("phone", userRows.get(0).get("phone"));
            userObj.set("email", userRows.get(0).get("email"));
        }
    }

    /**
     * 根据已有的成员澄清记录，统一成员的通知和澄清状态
     *
     * @param projectId    项目ID
     */
    public static void setClarifystatusByHasclarify(long projectId) {
        // “利益关系澄清”通知，通知之前根据任何一条记录已澄清，同步已澄清到其他未澄清数据
        QFilter clarifyFilter = new QFilter("project", QCP.equals, projectId)
                .and("isclarify", QCP.equals, "1");
        // Clarified rows are grouped by roleId_userId, so a clarification carries over only to
        // other rows with the same role and the same user.
        DynamicObjectCollection clarifyObjs = QueryServiceHelper.query("src_memberclarify",
                "bizrole.id,bidder.id,isnotify,isclarify,isbenifit,description",
                clarifyFilter.toArray());
        if (clarifyObjs == null || clarifyObjs.size() == 0) {
            return;
        }

        Map<String, List<DynamicObject>> bidderMap = clarifyObjs.stream().collect(
                Collectors.groupingBy(e -> e.getString("bizrole.id") + '_' + e.getString("bidder.id")));

        QFilter noClarifyFilter = new QFilter("project", QCP.equals, projectId)
                .and("isclarify", QCP.equals, "0");
        DynamicObject[] noClarifyObjs = BusinessDataServiceHelper.load("src_memberclarify",
                "bizrole.id,bidder,isnotify,isclarify,isbenifit,description", noClarifyFilter.toArray());
        if (noClarifyObjs == null || noClarifyObjs.length == 0) {
            return;
        }

        List<DynamicObject> noclarifyList = new ArrayList<>();
        // Each unclarified row with a clarified counterpart is marked notified and clarified, and
        // copies isbenifit and description from the first clarified row of its group.
        for (DynamicObject noclarifyObj : noClarifyObjs) {
            String key = noclarifyObj.getString("bizrole.id") + '_' + noclarifyObj.getString("bidder.id");
            List<DynamicObject> bidderList = bidderMap.get(key);
            if (null != bidderList) {
                noclarifyObj.set("isnotify", "1");
                noclarifyObj.set("isclarify", "1");
                noclarifyObj.set("isbenifit", bidderList.get(0).get("isbenifit"));
                noclarifyObj.set("description", bidderList.get(0).get("description"));
                noclarifyList.add(noclarifyObj);
            }
        }

        if (noclarifyList != null && noclarifyList.size() > 0) {
            SaveServiceHelper.save(noclarifyList.toArray(new DynamicObject[noclarifyList.size()]));
        }
    }

    /**
     * 删除多余空行，并获取序号
     *
     * @param billObj     当前表单对象
     * @param billId      单据ID
     * @return 返回结果
     */
    public static Integer deleteNullRowAndGetSeq(DynamicObject billObj, long billId) {
        // 先删除多余的空行
        if (null != billObj && (StringUtils.equals(billObj.getDataEntityType().getName(),
                "src_project_man") || StringUtils.equals(billObj.getDataEntityType().getName(), "src_project_reference"))) {

            // Edits the passed bill's entry collection in place. The loop runs over a copy so that
            // rows can be removed during iteration; rows with no bidder or with bidder id 0 are
            // dropped.
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : new ArrayList<>(rows)) {
                if (row == null || row.get("bidder") == null || row.getLong("bidder.id") == 0L) {
                    rows.remove(row);
                }
            }

            // The next sequence is the remaining count plus one, so 3 remaining rows give 4.
            return rows.size() + 1;
        } else {
            // 获取seq
            DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "id",
                    new QFilter[]{new QFilter("billid", QCP.equals, billId)});
            // For other forms, the number of saved member rows on the bill is used: none gives 1
            // and five give 6.
            if (rows == null || rows.size() == 0) {
                return 1;
            } else {
                return rows.size() + 1;
            }
        }
    }

    /**
     * 获取业务类型
     *
     * @param bidopencfgObj 开标配置对象
     * @return 返回结果
     */
    public static String getBizType(DynamicObject bidopencfgObj) {
        // C021801 is the result when the basetype matches neither a configured record nor the
        // switch cases below.
        String bizType = "C021801";

        // A missing basetype on the index type is treated as "1".
        String baseType = PdsCommonUtils.object2String(bidopencfgObj.getString("indextype.basetype"), "1");

        QFilter qfilter = new QFilter("group.number", QCP.equals, "C0218");
        qfilter.and("paramvalue", QCP.equals, baseType);

        // A pds_extdata record in group C0218 whose paramvalue equals the basetype takes
        // precedence over the fixed mapping below.
        DynamicObject extData = QueryServiceHelper.queryOne("pds_extdata", "number", qfilter.toArray());
        if (null != extData) {
            return extData.getString("number");
        }

        // The fixed mapping sends basetype 1, 2, 3, 4, 6 or 7 to the code with that digit last,
        // for example "4" to C021804; any other value keeps C021801.
        switch (baseType) {
            case "1":
                bizType = "C021801";
                break;
            case "2":
                bizType = "C021802";
                break;
            case "3":
                bizType = "C021803";
                break;
            case "6":
                bizType = "C021806";
                break;
            case "4":
                bizType = "C021804";
                break;
            case "7":
                bizType = "C021807";
                break;
            default:
                break;
        }

        return bizType;
    }

    /**
     * 查询获取项目下的开标评委、属性等数据，便于后续判断评委是否存在
     *
     * @param projectId   项目ID
     * @param biztypeSet  业务标识集合
     * @return 成员澄清数据集
     */
    public static DynamicObjectCollection getMemberClarify(long projectId, Set<Long> biztypeSet) {
        // Reads only rows with a source entry id above 0 and a business type in the given set, so
        // rows added without a source entry are not matched and are never deleted here.
        QFilter qfilter = new QFilter("project.id", QCP.equals, projectId);
        qfilter.and("srcentryid", QCP.large_than, 0);
        qfilter.and("biztype.fbasedataid", QCP.in, biztypeSet);

        String selectFields = kd.scm.common.util.DynamicObjectUtil.getSelectfields("src_memberclarify", false);
        // id is appended so each row's primary key is available for keeping or deleting it.
        selectFields = selectFields + ",id";
        DynamicObjectCollection memberClarifyCols = QueryServiceHelper.query("src_memberclarify",
                selectFields, qfilter.toArray());

        return memberClarifyCols;
    }

    /**
     * 删除多余的评委数据
     *
     * @param projectId          项目ID
     * @param notDelDataIdSet    不需要删除的数据ID集合
     * @param memberClarifyCols  成员澄清数据集
     * @param biztypeSet         业务标识集合
     */
    public static void deleteMemberClarify(long projectId, Set<Long> notDelDataIdSet, DynamicObjectCollection memberClarifyCols, Set<Long> biztypeSet) {
        // Every loaded row whose id is not in notDelDataIdSet is queued for deletion.
        Set<Long> needDelDataIdSet = new HashSet<>(memberClarifyCols.size());
        Long entryId;

        for (DynamicObject memberClarifyCol : memberClarifyCols) {
            entryId = memberClarifyCol.getLong("id");
            if (!notDelDataIdSet.contains(entryId)) {
                needDelDataIdSet.add(entryId);
            }
        }
        if (needDelDataIdSet.size() > 0) {
            // The delete filter repeats the project, source-entry and business-type conditions, so
            // only rows within that scope can be removed.
            QFilter qfilter = new QFilter("project.id", QCP.equals, projectId);
            qfilter.and("srcentryid", QCP.large_than, 0);
            qfilter.and("biztype.fbasedataid", QCP.in, biztypeSet);
            qfilter.and("id", QCP.in, needDelDataIdSet);
            int delCount = DeleteServiceHelper.delete("src_memberclarify", qfilter.toArray());
            BizLog.log("###SrcClarifyUtils deleteMemberClarify:" + delCount);
        }
    }

    /**
     * 将成员澄清数据集转换成Map进行存储，便于后续查找
     *
     * @param memberClarifyCols  成员澄清数据集
     * @return 返回结果
     */
    public static Map<String, DynamicObject> getMemberClarifyMap(DynamicObjectCollection memberClarifyCols) {
        // Keys are srcentryid-bidder, for example "501-7". If two rows share a key, the later one
        // replaces the earlier, and only the later row's id can then be kept from deletion.
        Map<String, DynamicObject> memberClarifyMap = new HashMap<>(memberClarifyCols.size());
        StringBuilder memberClarifyKey;
        long srcentryId, bidderId;

        for (DynamicObject memberClarifyCol : memberClarifyCols) {
            memberClarifyKey = new StringBuilder();
            srcentryId = memberClarifyCol.getLong("srcentryid");
            bidderId = memberClarifyCol.getLong("bidder");
            memberClarifyKey.append(srcentryId).append("-").append(bidderId);
            memberClarifyMap.put(memberClarifyKey.toString(), memberClarifyCol);
        }

        return memberClarifyMap;
    }

    /**
     * 获取业务标识集合
     *
     * @param entityName    单据标识
     * @return 返回结果
     */
    public static Set<Long> getBizTypeSet(String entityName) {
        Set<Long> bizTypeSet = new HashSet<>();
        // The two aptitude F7 entities each own a single business type. Every other entity,
        // including src_bidopenconfig, owns the TEC, BIZ, OTH and SYN types.
        switch (entityName) {
            case "src_aptitudeconfigf7":
                bizTypeSet.add(BidTypeEnums.APT.getId());
                break;
            case "src_aptitudeconfig2f7":
                bizTypeSet.add(BidTypeEnums.APT2.getId());
                break;
            default:
                bizTypeSet.add(BidTypeEnums.TEC.getId());
                bizTypeSet.add(BidTypeEnums.BIZ.getId());
                bizTypeSet.add(BidTypeEnums.OTH.getId());
                bizTypeSet.add(BidTypeEnums.SYN.getId());
                break;
        }
        return bizTypeSet;
    }

    /**
     * 获取或创建项目成员单据ID
     *
     * @param projectId   项目ID
     * @param compkey     页面标识
     * @return 返回结果
     */
    public static long getOrCreateProjectManCompId(long projectId, String compkey) {
        long billId = 0L;
        // Looks up the member bill of type compkey by parentid (the project id as text) and by
        // entitykey; if none exists, one is created.
        DynamicObject billObj = QueryServiceHelper.queryOne(compkey,
                "id", new QFilter[]{new QFilter("parentid", QCP.equals, String.valueOf(projectId))
                        .and("entitykey", QCP.equals, compkey)});

        if (billObj == null) {
            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(compkey);
            ORM.create().setPrimaryKey(newObj);
            newObj.set("parentid", projectId);
            // A src_project_man bill is recorded under src_project, and any other compkey under
            // src_bidopen; origin is set to "1".
            if ("src_project_man".equals(compkey)) {
                newObj.set("pentitykey", "src_project");
            } else {
                newObj.set("pentitykey", "src_bidopen");
            }
            newObj.set("entitykey", compkey);
            newObj.set("origin", "1");

            // Saved immediately so that its id is stored before member rows reference it through
            // billid.
            SaveServiceHelper.save(new DynamicObject[]{newObj});
            billId = PdsCommonUtils.object2Long(newObj.getPkValue());
        } else {
            billId = billObj.getLong("id");
        }

        return billId;
    }

    /**
     * 修改我的任务中评分状态
     *
     * @param projectIds        项目ID集
     * @param bidConfigEntryIds 开标配置对应的分录ID集
     * @param scorerIds         评委或专家ID集
     * @param mytaskIds         我的任务ID集
     */
    public static void setMyTaskScoreStatus(Set<Long> projectIds, Set<Long> bidConfigEntryIds, Set<Long> scorerIds, Set<Long> mytaskIds) {
        // Ids are passed through the generic plugin context fields: project ids as package ids,
        // task ids as purlist ids, configuration entry ids as handle ids and scorer ids as
        // supplier ids.
        ExtPluginContext context = new ExtPluginContext();
        context.setPackageIds(projectIds);
        context.setPurlistIds(mytaskIds);
        context.setHandleIds(bidConfigEntryIds);
        context.setSupplierIds(scorerIds);

        // The handler is named SrcMyTaskScoreStatusHandler, and its class name is passed along
        // with the context.
        ExtPluginFactory.executeExtplugin("SrcMyTaskScoreStatusHandler", context, true,
                "kd.scm.pds.common.mytask.SrcMyTaskScoreStatusHandler");
    }
}
