// Stand-in for the host platform: side of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    left
}
