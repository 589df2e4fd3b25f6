// Stand-in for the host platform: open status of a form (add new / edit / view).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
