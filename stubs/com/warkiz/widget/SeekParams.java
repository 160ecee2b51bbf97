// Stand-in for warkiz IndicatorSeekBar: what onSeeking reports.
package com.warkiz.widget;

/**
 * Holds only seekBar, progress and fromUser, unlike the library's version.
 */
public class SeekParams {
    public IndicatorSeekBar seekBar;
    public int progress;
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, int progress, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
