// Stand-in for the host platform: operation column control of an entry grid (no data field of its own).
package kd.bos.form.control;

public class OperationColumn extends Control {
}
