/*
 * Stand-in for BubbleSeekBar (com.xw.repo, not served by any registry here): a plain SeekBar
 * whose values run from min to max, set through getConfigBuilder(). Its colours tint the track
 * and thumb; the bubble itself is not drawn.
 */
package com.xw.repo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {

    private int min = 0;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleConfigBuilder getConfigBuilder() {
        return new BubbleConfigBuilder();
    }

    public void setOnProgressChangedListener(final OnProgressChangedListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(BubbleSeekBar.this, progress + min, progress + min);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = getProgress() + min;
                listener.getProgressOnActionUp(BubbleSeekBar.this, value, value);
                listener.getProgressOnFinally(BubbleSeekBar.this, value, value);
            }
        });
    }

    public interface OnProgressChangedListener {

        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    public class BubbleConfigBuilder {

        private int min = 0, max = 100, progress = 0;
        private int trackColor, secondTrackColor, thumbColor;

        public BubbleConfigBuilder min(int min) {
            this.min = min;
            return this;
        }

        public BubbleConfigBuilder max(int max) {
            this.max = max;
            return this;
        }

        public BubbleConfigBuilder progress(int progress) {
            this.progress = progress;
            return this;
        }

        /**
         * Ignored in this stub, so no section marks appear, unlike BubbleSeekBar, which divides
         * its track into the given number of sections.
         */
        public BubbleConfigBuilder sectionCount(int count) {
            return this;
        }

        public BubbleConfigBuilder trackColor(int color) {
            trackColor = color;
            return this;
        }

        public BubbleConfigBuilder secondTrackColor(int color) {
            secondTrackColor = color;
            return this;
        }

        public BubbleConfigBuilder thumbColor(int color) {
            thumbColor = color;
            return this;
        }

        public BubbleConfigBuilder bubbleColor(int color) {
            return this;
        }

        public BubbleConfigBuilder bubbleTextSize(int size) {
            return this;
        }

        /**
         * Ignored in this stub, so the thumb keeps the SeekBar's default size, while BubbleSeekBar
         * draws its thumb at this radius.
         */
        public BubbleConfigBuilder thumbRadius(int radius) {
            return this;
        }

        public BubbleConfigBuilder touchToSeek() {
            return this;
        }

        public BubbleConfigBuilder autoAdjustSectionMark() {
            return this;
        }

        public void build() {
            BubbleSeekBar.this.min = min;
            setMax(max - min);
            setProgress(progress - min);
            setProgressBackgroundTintList(ColorStateList.valueOf(trackColor));
            setProgressTintList(ColorStateList.valueOf(secondTrackColor));
            setThumbTintList(ColorStateList.valueOf(thumbColor));
        }
    }
}
