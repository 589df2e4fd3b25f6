// Stand-in for the host platform: countdown control; records its duration (seconds) and paused state.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CountDown extends Control {

    private Integer duration;

    private boolean paused;

    public void setDuration(Integer duration) {
        this.duration = duration;
        this.paused = false;
    }

    public Integer getDuration() {
        return duration;
    }

    public void pause() {
        this.paused = true;
    }

    public boolean isPaused() {
        return paused;
    }
}
