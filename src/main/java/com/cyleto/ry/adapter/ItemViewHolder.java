/*
 * Row holder that finds child views by id once and keeps them in a SparseArray, so repeated binds
 * skip findViewById. Each setter looks its view up through getView, casts it, applies one property
 * and returns this so calls chain.
 */
package com.cyleto.ry.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> views;
    private View itemView;
    private Context context;

    public ItemViewHolder(Context context, View itemView,ViewGroup parent) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        views = new SparseArray<>();
    }

    public static ItemViewHolder create(Context context, ViewGroup parent, int layoutId) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ItemViewHolder(context, itemView, parent);
    }

    public ItemViewHolder setClickListener(int id, View.OnClickListener listener) {
        View view = getView(id);
        view.setOnClickListener(listener);
        return this;
    }

    public ItemViewHolder setLongClickListener(int id, View.OnLongClickListener listener) {
        View view = getView(id);
        view.setOnLongClickListener(listener);
        return this;
    }

    public ItemViewHolder setText(int id, String text) {
        TextView view = (TextView) getView(id);
        view.setText(text);
        return this;
    }

    public ItemViewHolder setBackgroundRes(int id, int resId) {
        // The id must name a TextView or a subclass of it; any other view throws
        // ClassCastException here.
        TextView view = (TextView) getView(id);
        view.setBackgroundResource(resId);
        return this;
    }

    // 缓存已查找过的子控件
    public <T extends View> T getView(int id) {
        View view = views.get(id);
        // A missing id stores null, which reads back as a miss, so it is searched again on every
        // call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        // Unchecked: a wrong T surfaces as a ClassCastException where the caller assigns the
        // result.
        return (T) view;
    }

    public ItemViewHolder setTextColor(int id, int color) {
        TextView view = (TextView) getView(id);
        view.setTextColor(color);
        return this;
    }

    public ItemViewHolder setImageRes(int id, int resId) {
        ImageView view = (ImageView) getView(id);
        view.setImageResource(resId);
        return this;
    }
}
