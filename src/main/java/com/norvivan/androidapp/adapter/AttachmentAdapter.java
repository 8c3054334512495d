package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;

import io.sentry.Sentry;

import java.util.ArrayList;

public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Attachment[] attachments;
    public final LayoutInflater layoutInflater;
    public final Context context;

    public final AdapterCallback adapterCallback;
    public interface AdapterCallback {
        void onMethodCallback(Attachment attachment);
    }
    public AttachmentAdapter(Context context, ArrayList list, AdapterCallback adapterCallback) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.attachments = (Attachment[]) list.toArray(new Attachment[0]);
        this.adapterCallback = adapterCallback;
    }

    public AttachmentAdapter(Context context, Attachment[] attachments, AdapterCallback adapterCallback) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.attachments = attachments;
        this.adapterCallback = adapterCallback;
    }

    public static void setupDownloadAttachments(RecyclerView view,
                                                Fragment fragment,
                                                Attachment[] attachments,
                                                AttachmentAdapter.AdapterCallback callback) {
        Logger.log("AttachmAdapter", Log.DEBUG, "setupDownloadAttachments");
        if (view == null) {
            Logger.log("AttachmAdapter", Log.ERROR,"atleast attachment view null");
            return;
        }
        Context context = fragment.getContext();
        if (context == null) {
            Logger.log("AttachmAdapter", Log.ERROR,"context null!");
            return;
        }
        if (!fragment.isAdded()) {
            Logger.log("AttachmAdapter", Log.ERROR,"not added!");
            return;
        }

        if (attachments != null && attachments.length > 0) {
            view.setVisibility(View.VISIBLE);
            view.setAdapter(new AttachmentAdapter(context, attachments, callback));
            RecyclerView.Adapter adapter = view.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                Logger.log("AttachmAdapter", Log.ERROR, "msgifragment doesn£t have a adapter -> msgfragment will not work");
            }
        } else {
            try {
                view.removeAllViews();
            } catch (Exception e) {
                Sentry.captureException(e);
            }
            view.setVisibility(View.GONE);
        }
    }

    public static void setupUploadAttachments(RecyclerView view,
                                                Fragment fragment,
                                                ArrayList list,
                                              AttachmentAdapter.AdapterCallback callback) {
        Logger.log("AttachmAdapter", Log.DEBUG, "setupUploadAttachments");
        if (view == null) {
            Logger.log("AttachmAdapter", Log.ERROR,"attachment view null");
            return;
        }
        Context context = fragment.getContext();
        if (context == null) {
            Logger.log("AttachmAdapter", Log.ERROR,"context null!");
            return;
        }
        if (!fragment.isAdded()) {
            Logger.log("AttachmAdapter", Log.ERROR,"not added!");
            return;
        }

        if (list != null && !list.isEmpty()) {
            view.setVisibility(View.VISIBLE);
            view.setAdapter(new AttachmentAdapter(context, list, callback));
            RecyclerView.Adapter adapter = view.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                Logger.log("AttachmAdapter", Log.ERROR, "msgifragment doesn£t have a adapter -> msgfragment will not work");
            }
        } else {
            try {
                view.removeAllViews();
            } catch (Exception e) {
                Sentry.captureException(e);
            }
            view.setVisibility(View.GONE);
        }
    }
    @Override
    public int getItemCount() {
        return attachments == null? 0 : attachments.length;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AttachmentAdapter.ReyclerViewHolder myHolder = (AttachmentAdapter.ReyclerViewHolder) holder;
        TextView size = myHolder.size, title = myHolder.title, description = myHolder.description, titleDL = myHolder.titleDL;
        ImageView detailView = myHolder.detailView;
        View itemView = myHolder.view;
        if (attachments[position] != null) {
            if (attachments[position].deleted){
                title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                title.setVisibility(View.VISIBLE);
                titleDL.setVisibility(View.INVISIBLE);
                title.setText(attachments[position].title);
                itemView.setOnClickListener(null);
                description.setText(R.string.attachment_deleted);
                detailView.setVisibility(View.INVISIBLE);
                size.setVisibility(View.GONE);
            } else {
                if (attachments[position].description.isEmpty()) {
                    title.setVisibility(View.INVISIBLE);
                    titleDL.setVisibility(View.VISIBLE);
                    titleDL.setText(attachments[position].title);
                } else {
                    title.setVisibility(View.VISIBLE);
                    titleDL.setVisibility(View.INVISIBLE);
                    title.setText(attachments[position].title);
                }
                title.setPaintFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                itemView.setOnClickListener(v -> {
                            adapterCallback.onMethodCallback(myHolder.attachment);}
                );
                description.setText(attachments[position].description);
                detailView.setVisibility(View.VISIBLE);
                detailView.setImageResource(attachments[position].id < 0 ? R.drawable.ic_note_add_white_24dp : R.drawable.ic_download_white_36dp);
                size.setVisibility(View.VISIBLE);
                size.setText(Attachment.fileSize(attachments[position].size));
            }
            myHolder.attachment = attachments[position];
        } else {
            Logger.log("AttachmAdapter", Log.ERROR,"attachment == null "+position);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = this.layoutInflater.inflate(R.layout.item_attachment, viewGroup, false);
        AttachmentAdapter.ReyclerViewHolder holder = new AttachmentAdapter.ReyclerViewHolder(view);
        holder.view = view;
        holder.size = view.findViewById(R.id.size);
        holder.title = view.findViewById(R.id.title);
        holder.description = view.findViewById(R.id.description);
        holder.detailView = view.findViewById(R.id.imageViewDetail);
        holder.titleDL = view.findViewById(R.id.titleDL);
        return holder;
    }

    public class ReyclerViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView size;
        public TextView title;
        public TextView titleDL;
        public TextView description;
        public ImageView detailView;
        public Attachment attachment;
        public ReyclerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
