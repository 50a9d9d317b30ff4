package com.cyleto.ry.adapter;

/**
 * Both overloads share a name. One maps a view type to a layout id, the other gives the view type
 * for an item.
 */
public interface ViewTypeProvider<T> {
    int getViewType(int viewType);

    int getViewType(int position, T entity);
}
