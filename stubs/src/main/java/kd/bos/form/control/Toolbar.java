// Stand-in for the host platform: toolbar control; keeps its click and upload listeners so a run can fire them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    /** Fires beforeItemClick on every listener, then itemClick unless one cancelled; returns whether the click went through. */
    public boolean clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
        return true;
    }

    /** Fires upload on every upload listener with the uploaded file URLs. */
    public void upload(String callbackKey, Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls, callbackKey);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
    }
}
