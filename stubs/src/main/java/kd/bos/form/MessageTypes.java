// Stand-in for the host platform: kind of a message box (recorded with the message).
package kd.bos.form;

public enum MessageTypes {
    Default
}
