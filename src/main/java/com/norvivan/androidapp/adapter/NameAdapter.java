/*
 * RecyclerView adapter that reports zero items, so a RecyclerView using it shows no rows and has
 * no reason to create or bind holders.
 */
package com.norvivan.androidapp.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class NameAdapter extends RecyclerView.Adapter<NameAdapter.ReyclerViewHolder> {

    public class ReyclerViewHolder extends RecyclerView.ViewHolder{

        protected ReyclerViewHolder() {
            super(null);
        }
    }

    @Override
    public NameAdapter.ReyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw null;
    }

    @Override
    public void onBindViewHolder(ReyclerViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
