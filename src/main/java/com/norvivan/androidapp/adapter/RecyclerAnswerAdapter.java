/*
 * Editable, reorderable list of survey answers for the news edit fragment. Each row writes typed
 * text back into its Answer through a per-row text watcher that knows its position. Swipe
 * dismissal removes an answer and refreshes the fragment's answer count label, and drag moves
 * reorder the list by adjacent swaps. The fragment also supplies the ItemTouchHelper that the
 * handle's touch listener uses to start drags.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.NewsDetailEditFragment;
import com.norvivan.androidapp.helper.ItemTouchHelperViewHolder;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Answer;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerAnswerAdapter extends RecyclerView.Adapter<RecyclerAnswerAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter{

    /**
     * A new list holding the initial Answer references, so title edits change those same Answer
     * objects, while removals and moves stay local to this list.
     */
    public final ArrayList data = new ArrayList<>();
    public final NewsDetailEditFragment onStartDragListener;

    public RecyclerAnswerAdapter(final NewsDetailEditFragment onStartDragListener, final List initItems) {
        super();
        this.onStartDragListener      = onStartDragListener;
        // initItems must not be null, since addAll throws NullPointerException on null.
        data.addAll(initItems);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class EditTextListener implements TextWatcher { //updates the data list on text change
        public int position;

        @Override public void afterTextChanged(Editable s) { }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        /**
         * With three answers and position 2, the third answer's title becomes the typed text; a
         * position at or past the size is only logged.
         */
        @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if(position < data.size()){
                Answer obj = (Answer) data.get(position);
                obj.title = charSequence.toString();
                data.set(position, obj);
            }
            else{
                Logger.log("RecyclerAnswerAdapter", Log.ERROR, position + " textchange >= " + data.size());
            }
        }

    }

    /**
     * The text watcher is attached once here, so rebinding only has to update its position.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder { //view holder
        public final EditText editText;
        public final ImageView handleView;
        public final EditTextListener editTextListener;

        public ItemViewHolder(final View itemView, EditTextListener editTextListener) {
            super(itemView);

            editText   = (EditText) itemView.findViewById(R.id.text);
            handleView = (ImageView) itemView.findViewById(R.id.handle);
            this.editTextListener = editTextListener;
            editText.addTextChangedListener(editTextListener);
        }

        @Override
        public void onItemSelected() {
            // Opaque light gray while the row is being dragged or swiped; 0 in onItemClear makes
            // it transparent again.
            itemView.setBackgroundColor(0xFFCCCCCC);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.survey_item, parent, false);

        // Each new row gets its own text listener
        final EditTextListener editTextListener = new EditTextListener();
        final ItemViewHolder itemViewHolder     = new ItemViewHolder(view, editTextListener);

        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) { //executed on every item created
        if(position < data.size()){
            EditTextListener myEditTextListener = holder.editTextListener;
            EditText myEditText = holder.editText;
            // The position is set before setText below, because setText fires the watcher, which
            // writes the text into the answer at that position.
            myEditTextListener.position = holder.getAdapterPosition();

            Answer answer = (Answer) data.get(position);
            myEditText.setText((String) answer.title);

            holder.handleView.setOnTouchListener(new RecyclerAnswerAdapter$$ExternalSyntheticLambda0(this, holder));
            // The focus request is posted, so it runs later on the UI thread, and the flag is
            // cleared so later rebinds do not refocus.
            if(answer.shouldBeFocused) {
                holder.editText.post(new RecyclerAnswerAdapter$$ExternalSyntheticLambda1(holder));
                answer.shouldBeFocused = false;
            }
        }
        else{
            Logger.log("RecyclerAnswerAdapter", Log.ERROR, position + ">=" + data.size());
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Removal is notified before the count label is updated; a failure building that label is
        // sent to Sentry instead of breaking the dismiss.
        data.remove(position);
        notifyItemRemoved(position);
        int size = data.size();
        //update the answer count on dismiss
        try {
            onStartDragListener.answerCount.setText(onStartDragListener.getString(R.string.newsdetail_answerscount,
                    size, onStartDragListener.maxItemSize));
        }
        catch (Exception e){
            Sentry.captureException(e);
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moving 1 to 3 swaps positions 1 and 2, then 2 and 3, so the moved answer lands at 3 and
        // the two answers in between shift up by one.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(data, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(data, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

}
