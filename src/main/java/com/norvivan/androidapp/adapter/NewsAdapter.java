/*
 * Shows the news items array given at construction, one row per item, with publish date, title, a
 * survey response icon and bold italic text for unread items. Each row's click listener gets this
 * adapter and the holder, whose newsId is set during bind. A missing publish date is reported to
 * the store as faulty data and to Sentry instead of being shown.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.NewsFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Answer;
import com.norvivan.androidapp.models.Newsitem;

import io.sentry.Sentry;

/**
 * NewsAdapter provides the data to the Recyclerview. It defines the Clickfunction of the News
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ReyclerViewHolder> {

    public final LayoutInflater layoutInflater;
    public final Context context;
    /**
     * Held by reference, so the row count and bind follow the caller's array.
     */
    public final Newsitem[] newsitems;
    public final NewsFragment adapterCallback;

    public interface AdapterCallback {
    }

    /**
     * Static holder that looks up its date, title and icon views once, when the row is inflated,
     * so binds reuse them.
     */
    public static class ReyclerViewHolder extends RecyclerView.ViewHolder{
        public final View view;
        /**
         * Stays 0 until the first bind writes the item's id.
         */
        public int newsId = 0;
        public final TextView type;
        public final TextView date;
        public final ImageView response;

        public ReyclerViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.date = itemView.findViewById(R.id.date);
            this.type = itemView.findViewById(R.id.type);
            this.response = itemView.findViewById(R.id.imageViewPart);
        }
    }

    public NewsAdapter(Context context, Newsitem[] newsitems, NewsFragment adapterCallback){
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.newsitems = newsitems;
        this.adapterCallback = adapterCallback;
    }

    @Override public NewsAdapter.ReyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = layoutInflater.inflate(R.layout.item_news, parent, false);
        return new ReyclerViewHolder(itemView);
    }

    @Override public void onBindViewHolder(ReyclerViewHolder holder, int position) {
        final ReyclerViewHolder h = holder;
        TextView type = h.type;
        Newsitem newsitem = newsitems[position];
        if(newsitem != null) {
            // The date uses the store's shared static formatter; when the date is missing, the
            // date view is not written for this bind.
            if(newsitem.getPublishDate() != null) {
                h.date.setText(Bestandsdaten.diveraDateFormat.format(newsitem.getPublishDate()));
            }
            else{
                Bestandsdaten.getInstance(context, false).faultyData();
                Sentry.captureException(new NullPointerException("date newsitem"));
            }
            type.setText(newsitem.title);
            h.newsId = newsitem.id;
            h.view.setOnClickListener(new DMAdapter$$ExternalSyntheticLambda0(this, h, 6));

            // Only the first survey object is checked: answers unchecked then checked give the
            // check icon, and all unchecked give the help icon. Rows not addressed to this UCR, or
            // without a survey, leave the icon untouched.
            if(newsitem.ucrSelfAddressed && newsitem.surveyObjects != null && newsitem.surveyObjects.length > 0 && newsitem.surveyObjects[0] != null) {
                    boolean isReponse = false;
                    // show Icon if there is a Response
                    for (Answer answer : newsitem.surveyObjects[0].answers) {
                        if (answer.checked) {
                            isReponse = true;
                            break;
                        }
                    }
                    h.response.setImageResource((isReponse) ? R.drawable.ic_check_white_36dp : R.drawable.ic_help_white_36dp);
            }

            // Unread items get bold italic; read items request the normal style from the current
            // typeface.
            if(newsitem.unread) {
                type.setTypeface(type.getTypeface(), Typeface.BOLD_ITALIC);
            }
            else{
                type.setTypeface(type.getTypeface(), Typeface.NORMAL);
            }
        }
        else{
            Logger.log("NewsAdapter", Log.ERROR, "Newsitem == null " + ((newsitem == null) ? "and at pos" : "but not at pos"));
        }
    }

    @Override public int getItemCount() {
        return newsitems.length;
    }
}
