package com.norvivan.androidapp.elements;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** Items of an adapter kept twice: {@code list} in display order (UpdateCallback.sortBy), {@code uList} by identity (updateBy). */
public class MultiSortedList<T> {
    public UpdateCallback<T> updateCallback;
    public RecyclerView.Adapter adapter;
    public ArrayList<T> list;
    public ArrayList<T> uList;

    public interface UpdateCallback<T> {
        int updateBy(T t1, T t2);

        int sortBy(T t1, T t2);
    }
}
