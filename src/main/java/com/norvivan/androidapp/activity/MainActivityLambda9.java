/*
 * Runnable that does one of two UI tasks, chosen by classId; both constructors pack their
 * arguments into the same five generic fields. The action-call constructor sets classId to 0, and
 * run then builds a query string from the base URL and two ints and passes it to the activity's
 * actionCall. The attachment constructor takes classId from the caller, and run updates a status
 * text and a progress bar. Cases 1 to 4 and default hold the same code. run casts each field back,
 * so each field must hold the type its constructor stored.
 */
package com.norvivan.androidapp.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;

import java.io.Serializable;
import java.util.ArrayList;

public final class MainActivityLambda9 implements Runnable {
    /** Selects the task: 0 runs the action call, any other value updates the attachment upload progress. */
    private final int classId;
    private final MainActivity activity;

    private final Serializable payload;   // String baseUrl for the action call, ArrayList for attachments
    private final int number;             // Action call id / Attachments prog
    private final int secondNumber;       // Action call ucr / Attachments id
    private final Object extra;           // action / TextView
    private final Object other;           // FragmentEnum / ProgressBar

    /** Action call task: payload = baseUrl, number = id, secondNumber = ucr, extra = action, other = fragmentEnum. */
    public MainActivityLambda9(MainActivity activity, String baseUrl, int number, int second, String action, MainActivity.FragmentEnum fragmentEnum) {
        this.classId = 0;
        this.activity = activity;
        // run appends "id=" straight after baseUrl, so baseUrl must already end where a parameter
        // can follow.
        this.payload = baseUrl;
        this.number = number;
        this.secondNumber = second;
        this.extra = action;
        this.other = fragmentEnum;
    }

    /** Attachments progress task. Every non-zero classId behaves the same. */
    public MainActivityLambda9(MainActivity activity, int prog, ArrayList<?> files, TextView textView, int id, ProgressBar progressBar, int classId) {
        // Passing 0 here sends this object down the action-call branch, where casting the
        // ArrayList payload to String throws ClassCastException.
        this.classId = classId;
        this.activity = activity;
        this.payload = files;
        this.number = prog;
        this.secondNumber = id;
        this.extra = textView;
        this.other = progressBar;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0: { // Action call
                String baseUrl = (String) payload;
                String action = (String) extra;
                MainActivity.FragmentEnum fragmentEnum = (MainActivity.FragmentEnum) other;
                Bestandsdaten b = MainActivity.bestandsdaten;
                // Example: baseUrl "x?" with number 7 and secondNumber 3 gives "x?id=7&ucr=3".
                String url = baseUrl + "id=" + number + "&ucr=" + secondNumber;
                activity.actionCall(url, 2, action, 0, fragmentEnum);
                break;
            }
            case 1: { // Attachments
                ArrayList<?> fileList = (ArrayList<?>) payload;
                TextView textView = (TextView) extra;
                ProgressBar progressBar = (ProgressBar) other;
                Bestandsdaten b = MainActivity.bestandsdaten;
                // fileList must be non-null. An empty list gives files 0, so a prog of 0 counts as
                // finished.
                int files  = fileList.size();
                int prog   = number;
                int id     = secondNumber;
                // prog equal to the list size means the upload is finished. Example: with 3 files
                // and prog 3, the uploaded text gets 3 and 3 and the bar is hidden. The text is
                // coloured div12 only when id is also 3, and div1 otherwise.
                if (prog == files) {
                    textView.setText(activity.getString(R.string.snackbar_attachment_uploaded, prog, files));
                    textView.setTextColor(activity.getColor(id == prog ? R.color.div12 : R.color.div1));
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Otherwise the bar grows by the file count, not by one, and the text is
                    // filled with id and the file count. Example: with 4 files, prog 1 and id 2, a
                    // bar at 4 goes to 8 and the text gets 2 and 4.
                    progressBar.setProgress(progressBar.getProgress() + files);
                    textView.setText(activity.getString(R.string.snackbar_attachment_upload, id, files));
                }
                break;
            }
            // Same steps and same results as case 1.
            case 2: { // Attachments
                ArrayList<?> fileList = (ArrayList<?>) payload;
                TextView textView = (TextView) extra;
                ProgressBar progressBar = (ProgressBar) other;
                Bestandsdaten b = MainActivity.bestandsdaten;
                int files  = fileList.size();
                int prog   = number;
                int id     = secondNumber;
                if (prog == files) {
                    textView.setText(activity.getString(R.string.snackbar_attachment_uploaded, prog, files));
                    textView.setTextColor(activity.getColor(id == prog ? R.color.div12 : R.color.div1));
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progressBar.getProgress() + files);
                    textView.setText(activity.getString(R.string.snackbar_attachment_upload, id, files));
                }
                break;
            }
            // Same steps and same results as case 1.
            case 3: { // Attachments
                ArrayList<?> fileList = (ArrayList<?>) payload;
                TextView textView = (TextView) extra;
                ProgressBar progressBar = (ProgressBar) other;
                Bestandsdaten b = MainActivity.bestandsdaten;
                int files  = fileList.size();
                int prog   = number;
                int id     = secondNumber;
                if (prog == files) {
                    textView.setText(activity.getString(R.string.snackbar_attachment_uploaded, prog, files));
                    textView.setTextColor(activity.getColor(id == prog ? R.color.div12 : R.color.div1));
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progressBar.getProgress() + files);
                    textView.setText(activity.getString(R.string.snackbar_attachment_upload, id, files));
                }
                break;
            }
            // Case 4 falls through to default, so every classId outside 0 to 3, including negative
            // values, runs this block.
            case 4:
            default: { // Attachments
                ArrayList<?> fileList = (ArrayList<?>) payload;
                TextView textView = (TextView) extra;
                ProgressBar progressBar = (ProgressBar) other;
                Bestandsdaten b = MainActivity.bestandsdaten;
                int files  = fileList.size();
                int prog   = number;
                int id     = secondNumber;
                if (prog == files) {
                    textView.setText(activity.getString(R.string.snackbar_attachment_uploaded, prog, files));
                    textView.setTextColor(activity.getColor(id == prog ? R.color.div12 : R.color.div1));
                    progressBar.setVisibility(View.GONE);
                } else {
                    // The same progress step as case 1: the bar grows by the file count.
                    progressBar.setProgress(progressBar.getProgress() + files);
                    textView.setText(activity.getString(R.string.snackbar_attachment_upload, id, files));
                }
                break;
            }
        }
    }
}
