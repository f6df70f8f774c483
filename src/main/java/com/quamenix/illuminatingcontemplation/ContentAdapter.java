/*
 * Adapts a list of song names to a RecyclerView: each row is an inflated list_item view showing
 * one name. Binding a row installs a click handler that passes that name and the clicked view to
 * the listener given at construction. The list is read at bind and count time, so changes to it
 * must be reported to the adapter.
 */
package com.quamenix.illuminatingcontemplation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Shows the song names one row each; a click on a row hands its name and view to the listener. */
public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(String item, View view);
    }

    private final List<String> items;
    private final OnItemClickListener listener;

    public ContentAdapter(List<String> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String item = items.get(position);
        ((TextView) holder.itemView).setText(item);
        // Set again on every bind because holders are reused; the lambda captures this position's
        // name, so a recycled row never reports the song it showed before.
        holder.itemView.setOnClickListener(view -> listener.onItemClick(item, view));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
