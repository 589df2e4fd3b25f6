// Stand-in for the host platform: listener of file uploads made through a toolbar.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }
}
