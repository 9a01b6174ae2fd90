/*
 * Plots frame counts from an FPSCounter. setCounter subscribes to it, keeps the last 60 values and
 * requests a redraw on each one. onDraw fills a grey background, draws the history as a line
 * scaled to its largest value and prints the latest and largest counts.
 */
package com.zendelix.skyline.main.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.zendelix.skyline.misc.ScreenUtils;

import rx.functions.Action1;

import java.util.ArrayList;

/**
 * A FPS view that displays how many fps and also the last 60 measurements
 */
public class FPSView extends View {

    private static final int HISTORY_SIZE = 60;

    public FPSCounter counter;
    public int color = 0x880000FF;
    private ArrayList<Integer> framesHistory = new ArrayList<>();
    private Paint paint = new Paint();

    public FPSView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the live list, not a copy.
     */
    public static ArrayList getFramesHistory(FPSView view) {
        return view.framesHistory;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(0x55888888);
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, height, paint);

        // The baseline sits 5 dp above the bottom: a count of zero plots there, and the largest
        // count plots at the top.
        float breakPoint = height - ScreenUtils.dp(5, getContext());

        paint.setStrokeWidth(ScreenUtils.dp(2, getContext()));
        paint.setColor(color);


        int max = 0;
        for (Integer frames : framesHistory) {
            if (frames > max) {
                max = frames;
            }
        }

        Path path = new Path();
        // The path starts at the top-left corner, so the first segment runs from there to the
        // first point.
        path.moveTo(0, 0);
        for (int i = 0; i < framesHistory.size(); i++) {
            float p1 = (i * width) / HISTORY_SIZE;
            // Example: with breakPoint 90 px and max 60, a count of 30 gives y = 90 - 30*90/60 =
            // 45.
            float p2 = breakPoint - framesHistory.get(i) * breakPoint / max;
            path.lineTo(p1, p2);
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(2);
        paint.setColor(0x88FFFFFF);
        paint.setTextSize(ScreenUtils.dp(10, getContext()));
        if (framesHistory.size() > 0) {
            String txt = framesHistory.get(framesHistory.size() - 1) + " / " + max;
            canvas.drawText(txt, 0, ScreenUtils.dp(10, getContext()), paint);
        }
    }

    public void setCounter(FPSCounter counter) {
        this.counter = counter;
        counter.getObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                framesHistory.add(integer);
                // At most 60 entries are kept by dropping the oldest, and postInvalidate may be
                // called from any thread.
                if (framesHistory.size() > HISTORY_SIZE) {
                    framesHistory.remove(0);
                }
                postInvalidate();
            }
        });
    }
}
