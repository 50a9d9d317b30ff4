/*
 * Maps items to view types and view types to layout resources.
 */
package com.cyleto.ry.adapter;

public interface ViewTypeProvider<T> {
    int getLayoutId(int viewType);

    int getItemViewType(int position, T entity);
}
