/*
 * Builds a centred pop-up holding an inflated picker layout plus Cancel and OK buttons, and routes
 * each button to a listener that receives the PopupWindow. beginSetup must run before presetup or
 * getDatePicker, since it creates popup and content. The listeners may be set before or after it,
 * because the button handlers read the fields only when tapped.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

import java.util.function.Consumer;

/**
 * A date or time picker layout in a pop-up over the editor, with OK (setPopupListener) and cancel
 * (setCanceListener); beginSetup builds it, presetup shows it.
 */
public class AlarmRetainer {
    View anchor, content;
    PopupWindow popup;
    Consumer<PopupWindow> popupListener, cancelListener;

    public void beginSetup(View anchor, Dialog dialog, int layout, String tag) {
        // With a dialog window the pop-up anchors to its decor view so it shows over the dialog;
        // the anchor parameter must still be non-null, since the context below comes from it.
        this.anchor = dialog != null && dialog.getWindow() != null ? dialog.getWindow().getDecorView() : anchor;
        Context context = anchor.getContext();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        content = LayoutInflater.from(context).inflate(layout, box, false);
        box.addView(content);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context, null, android.R.attr.borderlessButtonStyle);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> accept(cancelListener, tag));
        Button ok = new Button(context, null, android.R.attr.borderlessButtonStyle);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> accept(popupListener, tag));
        buttons.addView(cancel);
        buttons.addView(ok);
        box.addView(buttons);
        // Focusable, so the picker widgets inside can take key and input-method focus.
        popup = new PopupWindow(box, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
    }

    void accept(Consumer<PopupWindow> listener, String tag) {
        // A listener gets the popup and must dismiss it itself; with none set the button just logs
        // under tag and closes the pop-up.
        if (listener != null) listener.accept(popup);
        else {
            Logger.log(tag, Log.DEBUG, "retainer without listener");
            popup.dismiss();
        }
    }

    /** The picker layout, to find its picker in. */
    public View getDatePicker() {
        return content;
    }

    public void presetup() {
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public void setPopupListener(Consumer<PopupWindow> listener) {
        popupListener = listener;
    }

    public void setCanceListener(Consumer<PopupWindow> listener) {
        cancelListener = listener;
    }
}
