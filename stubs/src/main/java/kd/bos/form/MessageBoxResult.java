// Stand-in for the host platform: the button a user pressed in a confirm box (with its numeric code).
package kd.bos.form;

public enum MessageBoxResult {
    Yes(1), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
