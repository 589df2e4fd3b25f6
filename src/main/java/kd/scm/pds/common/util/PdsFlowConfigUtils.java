/*
 * Navigates a flow configuration made of main rows in entrymainflow, each holding its own sub rows
 * in entrysubflow. getPlainNode flattens the two levels into one ordered list. The next, previous
 * and children lookups scan that list, or the nested collections, for the row whose bizobject (or
 * subbizobject) equals the entity type name of the object passed in. Next and previous lookups
 * skip sub rows whose subisaudit flag is false, and the *No variants turn the row found into its
 * node number. existsSpecificNode and isAutoNotifyParam are separate checks over a bill's flow
 * rows and a flow's parameter rows.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.SubEntryType;
import kd.sdk.annotation.SdkPublic;

/**
 * 流程配置帮助类
 */
@SdkPublic
public class PdsFlowConfigUtils {

    /**
     * 校验是否存在指定的配置
     *
     * @param projectObj 单据数据包
     * @param nodeNumber 节点编号
     * @return boolean
     */
    public static boolean existsSpecificNode(DynamicObject projectObj, String nodeNumber) {
        // Uses the standard flow entry keys, so a node counts as present if it appears as a main
        // row or as a sub row of any main row.
        return existsSpecificNode(projectObj, nodeNumber, "entrymainflow", "entrysubflow");
    }

    /**
     * 判断某个流程参数是否配置了自动通知
     *
     * @param flowObj 流程配置参数
     * @param paramNumbers 指定的参数
     * @return boolean
     */
    public static boolean isAutoNotifyParam(DynamicObject flowObj, Set<String> paramNumbers) {
        // Parameter rows come from entryentity_para; when that collection is absent the answer is
        // false.
        DynamicObjectCollection rows = flowObj.getDynamicObjectCollection("entryentity_para");
        if (null == rows) {
            return false;
        }
        for (DynamicObject row : rows) {
            // 取参数
            String paramNumber = row.getString("parameter.number");
            // Rows for parameters outside the requested set are skipped, so only the listed
            // parameters can make the result true.
            if (!paramNumbers.contains(paramNumber)) {
                continue;
            }
            String paramValue = row.getString("paramvalue");
            // Only the first ;-separated segment of paramvalue is tested: "1;abc" returns true,
            // while "0;1" or "abc" do not, and the first matching row ends the scan.
            if (null != paramValue && "1".equals(paramValue.split("\\;")[0])) {
                return true;
            }
        }
        return false;
    }


    /**
     * 校验是否存在指定的配置
     *
     * @param billObj 单据数据包
     * @param nodeNumber 当前节点编号
     * @param mainEntity 主实体
     * @param subEntity 子实体
     * @return boolean
     */
    public static boolean existsSpecificNode(DynamicObject billObj, String nodeNumber, String mainEntity, String subEntity) {
        // 获取所有业务字段
        DynamicObjectCollection entryNodeCols = billObj.getDynamicObjectCollection(mainEntity);
        // Each main row is checked before its sub rows, and the first hit returns true; a row
        // matches by either its node number or its business object key, so the same string may be
        // given as either.
        for (DynamicObject entryNodeCol : entryNodeCols) {
            // 获取实体
            String number = entryNodeCol.getString("biznode.number");
            String bizObject = entryNodeCol.getString("bizobject");
            if (nodeNumber.equals(number) || nodeNumber.equals(bizObject)) {
                return true;
            } else {
                DynamicObjectCollection subEntrys = entryNodeCol.getDynamicObjectCollection(subEntity);
                for (DynamicObject subEntryNodeCol : subEntrys) {
                    String subNumber = subEntryNodeCol.getString("subbiznode.number");
                    String subBizObject = subEntryNodeCol.getString("subbizobject");
                    if (nodeNumber.equals(subNumber) || nodeNumber.equals(subBizObject)) {
                        return true;
                    }
                }
            }
        }
        // Reached only when no main or sub row matched, including when mainEntity holds no rows.
        return false;
    }

    /**
     * 获取当前节点之后第一个流程图节点
     *
     * @param node 流程配置主数据
     * @param ignoreSubNode 未使用
     * @return object
     */

    public static DynamicObject getChildrenNode(DynamicObject node, boolean ignoreSubNode) {
        // 将自由流程节点构造成数组，以方便处理下一节点
        List<DynamicObject> plainNodeList = getPlainNode(node);
        // The name of the passed object's entity type is the key matched against each row's
        // business object.
        String nodeName = node.getDataEntityType().getName();
        String bizObject = null;
        boolean isFindNode = false;
        boolean isFlowChart = false;
        // Walks the flattened list in order; once the current row is found, isFindNode stays true
        // and every later row is tested for its flowchart flag, so the first flowchart row after
        // the current one is returned. Example: for [M1(current), S1(no flowchart), M2(flowchart)]
        // the result is M2.
        for (int i = 0; i < plainNodeList.size(); i++) {
            boolean isSubNode = false;
            DynamicObject plainNode = plainNodeList.get(i);
            // Sub rows keep their keys under sub-prefixed names, so the row's type decides which
            // fields to read.
            if (plainNode.getDynamicObjectType() instanceof SubEntryType) {
                bizObject = plainNode.getString("subbizobject");
                isSubNode = true;
            } else {
                bizObject = plainNode.getString("bizobject");
            }
            if (bizObject.equals(nodeName)) {
                isFindNode = true;
            } else if (isFindNode) {
                // 取下一个节点是否为流程图节点，如果不是继续
                if (isSubNode) {
                    isFlowChart = plainNode.getBoolean("subisflowchart");
                } else {
                    isFlowChart = plainNode.getBoolean("isflowchart");
                }
                if (isFlowChart) {
                    return plainNode;
                }
            }
        }
        // Null when the current row is absent or no flowchart row follows it.
        return null;
    }

    /**
     * 获取所有节点（主节点及其子节点按顺序展开）
     * 
     * @param node 节点
     * @return list
     */
    public static List<DynamicObject> getPlainNode(DynamicObject node) {
        // 将自由流程节点构造成数组，以方便处理下一节点
        List<DynamicObject> plainNodeList = new ArrayList<>(16);
        // 获取所有业务字段
        DynamicObjectCollection entryNodeCols = node.getDynamicObjectCollection("entrymainflow");
        // Each main row is followed directly by its own sub rows, so M1[S1,S2], M2[] becomes [M1,
        // S1, S2, M2]; the next and previous lookups depend on this order.
        for (DynamicObject entryNodeCol : entryNodeCols) {
            plainNodeList.add(entryNodeCol);
            DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
            plainNodeList.addAll(subEntryCols);
        }
        return plainNodeList;
    }

    /**
     * 获取当前节点
     *
     * @param node 流程配置主数据
     * @param nodeName 当前节点
     * @param ignoreSubNode 忽略子节点：true-返回子节点所属的主节点，false-返回子节点
     * @return object
     */

    public static DynamicObject getCurrNode(DynamicObject node, String nodeName, boolean ignoreSubNode) {
        // 获取所有业务字段
        DynamicObjectCollection entryNodeCols = node.getDynamicObjectCollection("entrymainflow");
        int entryNodeSize = entryNodeCols.size();
        // Main rows are tested before their sub rows, so a name on a main row wins over the same
        // name on a later sub row.
        for (int i = 0; i < entryNodeSize; i++) {
            DynamicObject entryNodeCol = entryNodeCols.get(i);
            // 获取业务字段实体
            String bizObject = entryNodeCol.getString("bizobject");
            if (bizObject.equals(nodeName)) {
                return entryNodeCol;
            }
            DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
            int subEntrySize = subEntryCols.size();
            for (int j = 0; j < subEntrySize; j++) {
                DynamicObject subEntryCol = subEntryCols.get(j);
                String subBizObject = subEntryCol.getString("subbizobject");
                if (subBizObject.equals(nodeName)) {
                    // ignoreSubNode chooses between the matched sub row itself and the main row
                    // that owns it.
                    if (ignoreSubNode) {
                        return entryNodeCol;
                    } else {
                        return subEntryCol;
                    }
                }
            }
        }
        // Null when no row of either level has this business object.
        return null;
    }

    /**
     * 获取当前节点的后一个节点
     *
     * @param node 流程配置主数据
     * @return object
     */
    public static DynamicObject getNextNode(DynamicObject node) {
        String nodeName = node.getDataEntityType().getName();
        // 获取所有业务字段
        DynamicObjectCollection entryNodeCols = node.getDynamicObjectCollection("entrymainflow");
        int entryNodeSize = entryNodeCols.size();
        for (int i = 0; i < entryNodeSize; i++) {
            DynamicObject entryNodeCol = entryNodeCols.get(i);
            // 获取业务字段实体
            String bizObject = entryNodeCol.getString("bizobject");
            // A match on the last main row returns nothing here because there is no following main
            // row; the search then goes on into that row's sub rows.
            if (i < entryNodeSize - 1 && bizObject.equals(nodeName)) {
                return entryNodeCols.get(i + 1);
            }
            DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
            int subEntrySize = subEntryCols.size();
            for (int j = 0; j < subEntrySize; j++) {
                DynamicObject subEntryCol = subEntryCols.get(j);
                String subBizObject = subEntryCol.getString("subbizobject");
                // A current sub row also advances to the next main row, not to a sibling sub row,
                // so for M1[S1,S2], M2 with current S1 the result is M2; sub rows under the last
                // main row yield null.
                if (subBizObject.equals(nodeName) && i < entryNodeSize - 1) {
                    return entryNodeCols.get(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * 获取当前节点的后一个节点(跳过未勾选审核的子节点)
     *
     * @param node 流程配置主数据
     * @return object
     */
    public static DynamicObject getCurrNextNode(DynamicObject node) {
        // 将自由流程节点构造成数组，以方便处理下一节点
        List<DynamicObject> plainNodeList = getPlainNode(node);
        String nodeName = node.getDataEntityType().getName();
        int nodeSize = plainNodeList.size();
        for (int i = 0; i < nodeSize; i++) {
            DynamicObject nodeCol = plainNodeList.get(i);
            // 获取业务字段实体
            String bizObject;
            // getDataEntityType tells sub rows from main rows so the matching key field is read.
            if (nodeCol.getDataEntityType() instanceof SubEntryType) {
                bizObject = nodeCol.getString("subbizobject");
            } else {
                bizObject = nodeCol.getString("bizobject");
            }
            // The last row of the flattened list has no successor and is not considered.
            if (i < nodeSize - 1 && bizObject.equals(nodeName)) {
                // Scans forward from the current row: any main row is accepted, while a sub row is
                // accepted only when subisaudit is true. Example: [M1(current), S1(unaudited),
                // S2(audited), M2] gives S2; with S2 unaudited it gives M2.
                for (int j = i + 1; j < nodeSize; j++) {
                    DynamicObject nextNode = plainNodeList.get(j);
                    if (!(nextNode.getDataEntityType() instanceof SubEntryType)) {
                        return nextNode;
                    }
                    if (nextNode.getBoolean("subisaudit")) {
                        return nextNode;
                    }
                }
            }
        }
        // Null when the current row is not found, is last, or only unaudited sub rows follow it.
        return null;
    }

    /**
     * 获取当前节点的后一个节点编码
     *
     * @param node 流程模板数据包
     * @return string
     */
    public static String getCurrNextNodeNo(DynamicObject node) {
        DynamicObject nextNode = getCurrNextNode(node);
        if (null == nextNode) {
            return null;
        }
        // 取编码
        if ("entrymainflow".equals(nextNode.getDataEntityType().getName())) {
            return nextNode.getString("biznode.number");
        } else if ("entrysubflow".equals(nextNode.getDataEntityType().getName())) {
            return nextNode.getString("subbiznode.number");
        } else {
            return null;
        }
    }

    /**
     * 获取上一个节点
     *
     * @param node 流程配置主数据
     * @return object
     */
    public static DynamicObject getCurrPreviousNode(DynamicObject node) {
        // 将自由流程节点构造成数组，以方便处理上一节点
        List<DynamicObject> plainNodeList = getPlainNode(node);
        String nodeName = node.getDataEntityType().getName();
        int nodeSize = plainNodeList.size();
        for (int i = 0; i < nodeSize; i++) {
            DynamicObject nodeCol = plainNodeList.get(i);
            // 获取业务字段实体
            String bizObject;
            if (nodeCol.getDataEntityType() instanceof SubEntryType) {
                bizObject = nodeCol.getString("subbizobject");
            } else {
                bizObject = nodeCol.getString("bizobject");
            }
            // The first row has no predecessor and is not considered.
            if (i > 0 && bizObject.equals(nodeName)) {
                // Mirror of getCurrNextNode: scans backward and accepts the nearest main row or
                // audited sub row. Example: [M1, S1(unaudited), M2(current)] gives M1.
                for (int j = i - 1; j >= 0; j--) {
                    DynamicObject nextNode = plainNodeList.get(j);
                    if (!(nextNode.getDataEntityType() instanceof SubEntryType)) {
                        return nextNode;
                    }
                    if (nextNode.getBoolean("subisaudit")) {
                        return nextNode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取上一个节点编码
     *
     * @param node 流程模板数据包
     * @return string
     */
    public static String getCurrPreviousNodeNo(DynamicObject node) {
        DynamicObject nextNode = getCurrPreviousNode(node);
        if (null == nextNode) {
            return null;
        }
        // 取编码
        if ("entrymainflow".equals(nextNode.getDataEntityType().getName())) {
            return nextNode.getString("biznode.number");
        } else if ("entrysubflow".equals(nextNode.getDataEntityType().getName())) {
            return nextNode.getString("subbiznode.number");
        } else {
            return null;
        }
    }

    /**
     * 获取下一个节点
     *
     * @param node 流程配置主数据
     * @param ignoreSubNode 忽略子节点：true-忽略，false-不忽略
     * @return object
     */
    public static DynamicObject getNextNode(DynamicObject node, boolean ignoreSubNode) {

        // 忽略子节点的返回通用的getNextNode
        if (ignoreSubNode) {
            // With ignoreSubNode true, a sub row only leads to the next main row, never to a
            // sibling sub row.
            return getNextNode(node);
        }

        DynamicObject nextNode = null;
        String nodeName = node.getDataEntityType().getName();
        // 获取所有业务字段
        DynamicObjectCollection entryNodeCols = node.getDynamicObjectCollection("entrymainflow");
        int entryNodeSize = entryNodeCols.size();
        for (int i = 0; i < entryNodeSize; i++) {
            DynamicObject entryNodeCol = entryNodeCols.get(i);
            // 获取业务字段实体
            String bizObject = entryNodeCol.getString("bizobject");
            // A current main row moves to the next main row, passing over its own sub rows.
            if (i < entryNodeSize - 1 && bizObject.equals(nodeName)) {
                nextNode = entryNodeCols.get(i + 1);
                return nextNode;
            }
            boolean currNodeIsSubNode = false;
            DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
            int subEntrySize = subEntryCols.size();
            for (int j = 0; j < subEntrySize; j++) {
                DynamicObject subEntryCol = subEntryCols.get(j);
                String subBizObject = subEntryCol.getString("subbizobject");
                // Once the current sub row is seen, the flag stays set for the rest of this main
                // row's sub rows, so each later position also looks at its successor.
                if (subBizObject.equals(nodeName)) {
                    currNodeIsSubNode = true;
                }
                if (currNodeIsSubNode) {
                    DynamicObject nextSubNode = null;
                    // Looks at the sub row after position j and keeps the first audited one.
                    // Example: under M1 with [S1(current), S2(unaudited), S3(audited)], j=0
                    // rejects S2 and j=1 picks S3.
                    if (j < subEntrySize - 1) {
                        nextSubNode = subEntryCols.get(j + 1);
                        boolean isAudit = nextSubNode.getBoolean("subisaudit");
                        if (isAudit) {
                            nextNode = nextSubNode;
                            // The break ends only the sub-row loop; the found row stays in
                            // nextNode and is returned after the outer loop unless a later main
                            // row matches the name first.
                            break;
                        }
                    }
                }
            }
            // With no audited sibling after the current sub row, the result falls back to the next
            // main row; under the last main row nothing is set here and the result stays null.
            if (currNodeIsSubNode && nextNode == null && i < entryNodeSize - 1) {
                nextNode = entryNodeCols.get(i + 1);
                return nextNode;
            }
        }
        return nextNode;
    }
}
