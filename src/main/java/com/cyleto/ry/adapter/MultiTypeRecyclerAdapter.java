/*
 * Adapter whose rows pick their layout per item: getItemViewType asks the provider for a view
 * type, and createItemHolder maps that type to a layout resource. The -1 passed to the base
 * constructor is the layoutId, which only the base createItemHolder reads, and that method is
 * overridden here.
 */
package com.cyleto.ry.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public abstract class MultiTypeRecyclerAdapter<T> extends BaseRecyclerAdapter<T> {
    protected ViewTypeProvider<T> viewTypeProvider;

    public MultiTypeRecyclerAdapter( Context context, List<T> items, ViewTypeProvider<T> viewTypeProvider) {
        super( context, -1,items );
        this.viewTypeProvider = viewTypeProvider;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypeProvider.getItemViewType(position, items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    // 按视图类型取对应布局创建
    @Override
    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        int layoutId = viewTypeProvider.getLayoutId(viewType);
        return ItemViewHolder.create(context, parent,layoutId);
    }
}
