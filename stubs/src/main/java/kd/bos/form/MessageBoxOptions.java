// Stand-in for the host platform: buttons of a confirm box (recorded with the confirm).
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel
}
