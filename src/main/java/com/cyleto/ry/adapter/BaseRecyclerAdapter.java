/*
 * Generic list adapter in which every row inflates the one layoutId, and a subclass fills the row
 * in convert with the item at that position. Creation and binding pass through the overridable
 * createItemHolder and bindViewHolder, which MultiTypeRecyclerAdapter uses to pick layouts per
 * view type. The items list is held by reference and counted on each getItemCount call.
 */
package com.cyleto.ry.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {
    protected Context context;
    protected List<T> items;
    protected LayoutInflater inflater;
    protected int layoutId;

    public BaseRecyclerAdapter(Context context, int layoutId, List<T> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public abstract void convert(ItemViewHolder holder, T item, int position);


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds as long as createItemHolder returns an ItemViewHolder.
        bindViewHolder((ItemViewHolder) holder, position);
    }

    public void bindViewHolder(ItemViewHolder holder, int position) {
        convert(holder, items.get(position), position);
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return ItemViewHolder.create(context, parent, layoutId);
    }


}
