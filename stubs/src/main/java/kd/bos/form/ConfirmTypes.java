// Stand-in for the host platform: kind of a confirm box (recorded with the confirm).
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
