// Stand-in for the host platform: show parameter of a base-data page (a bill page of base data).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
