/*
 * Carries what one component-loading task needs: the host form view, the target container or tab,
 * the component key, the show parameter for the component form, display flags, and the shared
 * latch and page-id map that tie several concurrent tasks together. It is a plain mutable holder,
 * filled through setters before the task runs and read back through getters.
 */
package kd.scm.pds.common.comptpl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;

/**
 * 组件显示的上下文
 */
public class PdsCompDataLoadContext {
    
    IFormView view;
    /**
     * The task counts this down once when it finishes, so a waiting caller knows this component
     * has been handled.
     */
    CountDownLatch countDownLatch;
    String targetPage;
    String compKey;
    /**
     * True when the target is a plain container and false when it is a tab page; this selects how
     * the title is set.
     */
    boolean isPlain;
    BillShowParameter bs;
    /**
     * When true, the component query also filters on the host entity key.
     */
    boolean isNeedFilterEntityKey;
    /**
     * When true, the target is hidden again after showing, and data loading is forced on the
     * sub-view.
     */
    boolean isHidenComp;
    /**
     * Shared across tasks and filled with component key to page id of the shown form, hence the
     * concurrent map.
     */
    ConcurrentHashMap<String, String> compPageIdMap;
    
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    public ConcurrentHashMap<String, String> getCompPageIdMap() {
        return compPageIdMap;
    }

    public void setCompPageIdMap(ConcurrentHashMap<String, String> compPageIdMap) {
        this.compPageIdMap = compPageIdMap;
    }

    public String getTargetPage() {
        return targetPage;
    }

    public void setTargetPage(String targetPage) {
        this.targetPage = targetPage;
    }
    
    public String getCompKey() {
        return compKey;
    }

    public void setCompKey(String compKey) {
        this.compKey = compKey;
    }

    public boolean isPlain() {
        return isPlain;
    }

    public void setPlain(boolean isPlain) {
        this.isPlain = isPlain;
    }

    public BillShowParameter getBs() {
        return bs;
    }

    public void setBs(BillShowParameter bs) {
        this.bs = bs;
    }

    public boolean isNeedFilterEntityKey() {
        return isNeedFilterEntityKey;
    }

    public void setNeedFilterEntityKey(boolean isNeedFilterEntityKey) {
        this.isNeedFilterEntityKey = isNeedFilterEntityKey;
    }

    public boolean isHidenComp() {
        return isHidenComp;
    }

    public void setHidenComp(boolean isHidenComp) {
        this.isHidenComp = isHidenComp;
    }


}
