/*
 * Rebuilds the "treeviewap" tree control on the form. Each letters type in the context's
 * type-to-page map becomes one expanded root node, and each of that type's pages becomes a child
 * leaf. After the tree is built, the first leaf created receives focus.
 */
package kd.scm.pds.common.message.handle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.message.IPdsMessageHandle;
import kd.scm.pds.common.message.PdsMessageContext;

/**
 *
 * @Description 构建树形目录
 *
 */
public class PdsMessageBuildTreeData implements IPdsMessageHandle {

    private static final long serialVersionUID = 1L;

    /**
     * Skipped entirely when the context has no view, since the tree control lives on the form.
     */
    @Override
    public void process(PdsMessageContext context) {

        if (null != context.getView()) {
            this.buildTreeData(context);
        }
    }

    /**
     * The map's keys are letters type values and its values are lists of "title:pageId" strings.
     * Roots are added in the map's iteration order.
     */
    protected void buildTreeData(PdsMessageContext context) {

        Map<String, List<String>> lettersType_pageIdList = context.getLettersType_pageIdList();

        TreeView tv = (TreeView) context.getView().getControl("treeviewap");
        // Clears the tree first so that calling this again replaces the nodes instead of
        // duplicating them.
        tv.deleteAllNodes();
        TreeNode focusNode = null;
        for (Map.Entry<String, List<String>> pageIdEntry : lettersType_pageIdList.entrySet()) {

            String lettersType = pageIdEntry.getKey();
            String rootName = "";
            String rootKey = null;

            // The letters type value chooses the root's key and its localized caption. A type that
            // none of the cases match keeps an empty caption and a null key.
            PdsLettersTypeEnum lettersTypeEnum = PdsLettersTypeEnum.fromVal(lettersType);

            switch (lettersTypeEnum) {
                case WIN:
                    // 供应商通知书
                    rootName = ResManager.loadKDString("中标供应商", "PdsMessageBuildTreeData_0", "scm-pds-common",
                            new Object[0]);
                    rootKey = "winSup";
                    break;
                case BACKUP:
                    // 供应商通知书
                    rootName = ResManager.loadKDString("备选供应商", "PdsMessageBuildTreeData_1", "scm-pds-common",
                            new Object[0]);
                    rootKey = "backupSup";
                    break;
                case FAIL:
                    // 供应商通知书
                    rootName = ResManager.loadKDString("落选供应商", "PdsMessageBuildTreeData_2", "scm-pds-common",
                            new Object[0]);
                    rootKey = "failSup";
                    break;
                case INVITE:
                    // 邀请函
                    rootName = ResManager.loadKDString("邀请函供应商", "PdsMessageBuildTreeData_3", "scm-pds-common",
                            new Object[0]);
                    rootKey = "inviteSup";
                    break;
                case CULTIVATE:
                    // 培养供应商
                    rootName = ResManager.loadKDString("培养供应商", "PdsMessageBuildTreeData_4", "scm-pds-common",
                            new Object[0]);
                    rootKey = "cultivateSup";
                    break;
                case PREWIN:
                    // 预中标供应商
                    rootName = ResManager.loadKDString("预中标供应商", "PdsMessageBuildTreeData_5", "scm-pds-common",
                            new Object[0]);
                    rootKey = "prewinSup";
                    break;
                default:
                    break;
            }

            // Passing null as the parent id makes this a top-level node.
            TreeNode supNode = new TreeNode(null, rootKey, rootName, true);

            supNode.setIsOpened(true);

            // 供应商下添加页签
            for (String pageId : pageIdEntry.getValue()) {
                // Each entry must contain a colon. For "Letter A:p01", the title is "Letter A" and
                // the page id is "p01". If there is a second colon, only the text between the
                // first and second colons becomes the id.
                String[] titleAndPageId = pageId.split(":");

                TreeNode node = new TreeNode(supNode.getId(), titleAndPageId[1], titleAndPageId[0], false);
                supNode.addChild(node);
                // Focus goes to the first leaf of the first root that has any pages. If no root
                // has pages, nothing is focused.
                if (null == focusNode) {
                    focusNode = node;
                }
            }
            // The root is added only after its children are attached, so the whole branch goes to
            // the control in one call.
            tv.addNode(supNode);
        }
        if (null != focusNode) {

            tv.focusNode(focusNode);
        }
    }
}
