// Small replacement for the material date range picker (com.borax12.materialdaterangepicker.date.DatePickerDialog),
// which is not served: a framework DialogFragment with two android.widget.DatePicker, start (tag
// "start-date") and end (tag "end-date"); its OK button reports both dates through OnDateSetListener,
// months counted from 0.
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener listener;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;
    private Calendar minDate;
    private int accentColor = 0xFF000000;

    /**
     * Both pickers start at the given date.
     */
    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    public Calendar getMinDate() {
        return minDate;
    }

    /**
     * Neither date can be set before this day.
     */
    public void setMinDate(Calendar minDate) {
        this.minDate = minDate;
    }

    /**
     * Two plain pickers show no range to highlight, so this changes nothing.
     */
    public void setAutoHighlight(boolean autoHighlight) {
    }

    /**
     * The colour of the "start" and "end" labels.
     */
    public void setAccentColor(int color) {
        accentColor = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker startPicker = createPicker("start-date");
        final DatePicker endPicker = createPicker("end-date");

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(createLabel("Tanggal mulai"));
        content.addView(startPicker);
        content.addView(createLabel("Tanggal selesai"));
        content.addView(endPicker);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(content);

        return new AlertDialog.Builder(getActivity())
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onDateSet(this,
                        startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth(),
                        endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private DatePicker createPicker(String tag) {
        DatePicker picker = new DatePicker(getActivity());
        picker.setTag(tag);
        if (minDate != null) {
            picker.setMinDate(minDate.getTimeInMillis());
        }
        picker.updateDate(year, monthOfYear, dayOfMonth);
        return picker;
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(getActivity());
        label.setText(text);
        label.setTextColor(accentColor);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, 0);
        return label;
    }
}
