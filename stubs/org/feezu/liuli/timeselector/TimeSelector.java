package org.feezu.liuli.timeselector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for TimeSelector: a dialog with a date picker and (except in {@link MODE#YMD}) hour and
 * minute wheels, bounded by the start and end given as "yyyy-MM-dd HH:mm". Confirming hands the chosen
 * moment, in the same form and kept within the bounds, to the {@link ResultHandler}.
 */
public class TimeSelector {
    public interface ResultHandler {
        void handle(String time);
    }

    public enum MODE {
        /** Date only; the time part of the result is 00:00. */
        YMD,
        /** Date and time. */
        YMDHM
    }

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private final Context context;
    private final ResultHandler handler;
    private final Date start;
    private final Date end;
    private MODE mode = MODE.YMDHM;

    public TimeSelector(Context context, ResultHandler handler, String start, String end) {
        this.context = context;
        this.handler = handler;
        this.start = parse(start);
        this.end = parse(end);
    }

    private static Date parse(String time) {
        try {
            return FORMAT.parse(time);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not yyyy-MM-dd HH:mm: " + time, e);
        }
    }

    public void setMode(MODE mode) {
        this.mode = mode;
    }

    /** Opens the dialog at now, or at the nearer bound when now is outside them. */
    public void show() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(Math.max(start.getTime(), Math.min(end.getTime(), System.currentTimeMillis()))));
        // wheels, as the library has: a calendar and a clock are too tall for one dialog, and the clock's own
        // button bar would take the place of the dialog's buttons
        final DatePicker date = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        date.setCalendarViewShown(false);
        date.setMinDate(start.getTime());
        date.setMaxDate(end.getTime());
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        final NumberPicker hour = wheel(23, c.get(Calendar.HOUR_OF_DAY));
        final NumberPicker minute = wheel(59, c.get(Calendar.MINUTE));
        LinearLayout time = new LinearLayout(context);
        time.setGravity(Gravity.CENTER);
        time.addView(hour);
        time.addView(minute);
        time.setVisibility(mode == MODE.YMD ? View.GONE : View.VISIBLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(date);
        layout.addView(time);
        new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar chosen = Calendar.getInstance();
                        chosen.clear();
                        chosen.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
                        if (mode != MODE.YMD) {
                            chosen.set(Calendar.HOUR_OF_DAY, hour.getValue());
                            chosen.set(Calendar.MINUTE, minute.getValue());
                        }
                        long t = Math.max(start.getTime(), Math.min(end.getTime(), chosen.getTimeInMillis()));
                        handler.handle(FORMAT.format(new Date(t)));
                    }
                })
                .show();
    }

    private NumberPicker wheel(int max, int value) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setMaxValue(max);
        wheel.setValue(value);
        wheel.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int v) {
                return String.format("%02d", v);
            }
        });
        return wheel;
    }
}
