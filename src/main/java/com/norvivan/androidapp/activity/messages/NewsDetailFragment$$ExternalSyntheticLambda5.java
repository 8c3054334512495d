/*
 * Sets the heading and bottom icon of a news or event detail message according to how many lines
 * the message text spans.
 */
package com.norvivan.androidapp.activity.messages;

import android.util.Log;

import com.norvivan.androidapp.R;

public final /* synthetic */ class NewsDetailFragment$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AbstractDetailFragment f$0;

    public /* synthetic */ NewsDetailFragment$$ExternalSyntheticLambda5(AbstractDetailFragment abstractDetailFragment, int i) {
        this.$r8$classId = i;
        this.f$0 = abstractDetailFragment;
    }

    @Override
    public final void run() {
        // Id 0 treats the held fragment as a NewsDetailFragment and any other id as an
        // EventDetailFragment. The cast throws ClassCastException if the id does not match the
        // fragment's type.
        switch (this.$r8$classId) {
            case 0:
                NewsDetailFragment newsDetailFragment = (NewsDetailFragment) this.f$0;
                Log.i("NewsDetailFragment", "getline " + newsDetailFragment.message.getLineCount());
                // More than eight lines switches to the scroll-hint heading and puts a dots icon
                // below the text, so 9 lines shows the hint while 8 shows the plain heading.
                // getLineCount reads the TextView's current layout and returns 0 before one
                // exists, which picks the plain heading.
                if (newsDetailFragment.message.getLineCount() > 8) {
                    newsDetailFragment.messageTV.setText(R.string.alarmdetails_msg_scroll);
                    newsDetailFragment.message.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_dots_horizontal_white_36dp);
                    return;
                }
                // This path clears the icon as well as restoring the heading, so a view reused for
                // a shorter message does not keep the hint.
                newsDetailFragment.message.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                newsDetailFragment.messageTV.setText(R.string.alarmdetails_msg);
                return;
            default:
                EventDetailFragment eventDetailFragment = (EventDetailFragment) this.f$0;
                Log.i("EventDetailFragment", "getline " + eventDetailFragment.message.getLineCount());
                if (eventDetailFragment.message.getLineCount() > 8) {
                    eventDetailFragment.messageTV.setText(R.string.alarmdetails_msg_scroll);
                    eventDetailFragment.message.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_dots_horizontal_white_36dp);
                    return;
                }
                eventDetailFragment.message.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                eventDetailFragment.messageTV.setText(R.string.alarmdetails_msg);
                return;
        }
    }
}
