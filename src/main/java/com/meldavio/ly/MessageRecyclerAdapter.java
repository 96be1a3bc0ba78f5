/*
 * Backs a chat ListView with a message list the adapter owns. replace resets that list,
 * appendUnique and prependUnique add at either end while skipping known or non-positive ids, and
 * mergeVisible overwrites or appends by id. getView wraps each factory-built row in a column and
 * adds a date header when the day label differs from the row above. Message ids serve as stable
 * item ids.
 */
package com.meldavio.ly;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class MessageRecyclerAdapter extends BaseAdapter {
    interface RowFactory { View createMessageRow(ChatApi.Message item); }

    private final Context context;
    private final RowFactory factory;
    private final List<ChatApi.Message> items = new ArrayList<ChatApi.Message>();

    MessageRecyclerAdapter(Context context, RowFactory factory) { this.context = context; this.factory = factory; }
    /**
     * Returns the live list, so outside edits skip notifyDataSetChanged.
     */
    List<ChatApi.Message> items() { return items; }

    void replace(List<ChatApi.Message> messages) { items.clear(); if (messages != null) items.addAll(messages); notifyDataSetChanged(); }

    /**
     * Duplicates inside the batch are also skipped, because each added id enters `known`. With
     * existing ids {5, 6} and incoming {6, 7, 7, 0}, only one 7 is added and the method returns 1.
     */
    int appendUnique(List<ChatApi.Message> messages) {
        if (messages == null || messages.isEmpty()) return 0;
        Set<Integer> known = new HashSet<Integer>(); for (ChatApi.Message item : items) known.add(item.id);
        int added = 0; for (ChatApi.Message item : messages) if (item.id > 0 && !known.contains(item.id)) { items.add(item); known.add(item.id); added++; }
        if (added > 0) notifyDataSetChanged(); return added;
    }

    /**
     * Keeps the batch order and inserts it as one block at index 0. With existing {10, 11} and
     * incoming {8, 9, 10}, the list becomes {8, 9, 10, 11} and the method returns 2.
     */
    int prependUnique(List<ChatApi.Message> messages) {
        if (messages == null || messages.isEmpty()) return 0;
        Set<Integer> known = new HashSet<Integer>(); for (ChatApi.Message item : items) known.add(item.id);
        List<ChatApi.Message> fresh = new ArrayList<ChatApi.Message>();
        for (ChatApi.Message item : messages) if (item.id > 0 && !known.contains(item.id)) { fresh.add(item); known.add(item.id); }
        if (!fresh.isEmpty()) { items.addAll(0, fresh); notifyDataSetChanged(); }
        return fresh.size();
    }

    /**
     * Scans the list for each refreshed message, replacing it in place or appending it. Unlike the
     * unique adders, it does not check id > 0, and it notifies even when nothing changed.
     */
    void mergeVisible(List<ChatApi.Message> refreshed) {
        if (refreshed == null) return;
        for (ChatApi.Message remote : refreshed) {
            int index = -1; for (int i = 0; i < items.size(); i++) if (items.get(i).id == remote.id) { index = i; break; }
            if (index >= 0) items.set(index, remote); else items.add(remote);
        }
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }
    @Override public ChatApi.Message getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return getItem(position).id; }
    /**
     * Stable ids hold only while message ids in the list are distinct.
     */
    @Override public boolean hasStableIds() { return true; }

    /**
     * A recycled holder is emptied and refilled, but the message row is always newly built by the
     * factory.
     */
    @Override public View getView(int position, View recycled, ViewGroup parent) {
        LinearLayout holder;
        if (recycled instanceof LinearLayout) {
            holder = (LinearLayout) recycled; holder.removeAllViews();
        } else {
            holder = Ui.column(context); holder.setPadding(Ui.dp(context, 14), 0, Ui.dp(context, 14), 0);
        }
        ChatApi.Message item = getItem(position);
        // The first row compares against "", so any non-empty label gets a header. Rows sharing
        // their predecessor's label get none.
        String previous = position > 0 ? getItem(position - 1).dateLabel : "";
        if (item.dateLabel.length() > 0 && !item.dateLabel.equals(previous)) {
            TextView date = Ui.text(context, item.dateLabel, 9.5f, Ui.MUTED); date.setGravity(Gravity.CENTER);
            date.setPadding(0, Ui.dp(context, 10), 0, Ui.dp(context, 7)); holder.addView(date);
        }
        holder.addView(factory.createMessageRow(item));
        return holder;
    }
}
