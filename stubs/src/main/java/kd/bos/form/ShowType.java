// Stand-in for the host platform: how a form is shown (recorded on the show parameter).
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, InContainer
}
