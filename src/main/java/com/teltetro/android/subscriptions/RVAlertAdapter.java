/*
 * Feeds the subscription list shown in a RecyclerView and tracks which subscriptions are marked
 * for deletion. setAlerts replaces the rows and clears all marks. onNetworkEnabled(false) empties
 * both, so the list falls back to a single placeholder row. getItemViewType picks a no-data
 * placeholder, a help placeholder, an animator row or a plain row, and onCreateViewHolder builds
 * the matching holder. Marks are changed by toggleDeletionMark and setSelection and read by
 * getSelectedItems and hasSelectedSubscribtions, and each change rebinds every row.
 */
package com.teltetro.android.subscriptions;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetro.android.R;
import com.teltetro.android.dao.INetworkAware;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.IColorSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class RVAlertAdapter extends RecyclerView.Adapter<RvAlertHolder> implements INetworkAware, IColorSupport {
    /**
     * Given to each holder as it is created; may be null until onCustomColors supplies a value,
     * which the holders check for.
     */
    private AndroidColors colors;

    private final static int TYPE_ITEM = 0;
    private final static int TYPE_HELP = 1;
    private final static int TYPE_ANIMATOR = 2;
    private final static int TYPE_NO_DATA = 3;

    private final List<AbstractSubscription> alerts = new ArrayList<>();
    /**
     * Deletion marks by subscription id. An id with no entry counts as unmarked, and subscriptions
     * sharing an id share one mark.
     */
    private final Map<Long, Boolean> deletionSelection = new HashMap<>();
    private boolean networkEnabled = false;

    RVAlertAdapter(AndroidColors colors) {
        this.colors = colors;
    }

    /**
     * Returns null while the list is empty, so a click on the single placeholder row yields no
     * subscription.
     */
    AbstractSubscription getItemAt(int index) {
        if (alerts.isEmpty()) return null;
        return alerts.get(index);
    }

    @Override
    public int getItemCount() {
        // An empty list still shows one row, the help or no-data placeholder picked by
        // getItemViewType.
        if (alerts.isEmpty()) return 1;
        else return alerts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Network state is tested first, so while offline the placeholder is the no-data one
        // rather than help.
        if (!networkEnabled) return TYPE_NO_DATA;
        if (alerts.isEmpty()) return TYPE_HELP;
        if (alerts.get(position) instanceof AnimatorSubscription) return TYPE_ANIMATOR;
        return TYPE_ITEM;
    }

    Collection<AbstractSubscription> getSelectedItems() {
        List<AbstractSubscription> selected = new LinkedList<>();
        for (AbstractSubscription alert: alerts) {
            if (isSelected(alert.getSubscriptionId())) {
                selected.add(alert);
            }
        }
        return selected;
    }

    boolean hasSelectedSubscribtions() {
        for (AbstractSubscription alert: alerts) {
            if (isSelected(alert.getSubscriptionId())) return true;
        }
        return false;
    }

    @Override
    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    private boolean isSelected(long id) {
        Boolean b = deletionSelection.get(id);
        if (b == null) return false;
        else return b;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RvAlertHolder holder, int position) {
        // With an empty list the only row is a placeholder holder, which has nothing to bind.
        if (alerts.isEmpty()) return;

        AbstractSubscription subscription = null;
        boolean selected = false;
        if (position < getItemCount()) {
            subscription = alerts.get(position);
            if (subscription!=null) selected = isSelected(subscription.getSubscriptionId());
        }
        holder.setAlert(subscription, selected);
    }

    @Override
    public RvAlertHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case TYPE_HELP:
                return RVAlertEmptyHolder.help(parent, colors);
            case TYPE_NO_DATA:
                return RVAlertEmptyHolder.noData(parent, colors);
            case TYPE_ANIMATOR:
                v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_rv_item_animator, parent, false);
                return new RvAlertAnimatorHolder(v, colors);
            case TYPE_ITEM:
            default:
                v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_rv_item, parent, false);
                return new RvAlertItemHolder(v, colors);

        }
    }

    @Override
    public void onCustomColors(@NonNull AndroidColors colors) {
        // Holders keep the colours they were built with, so rebinding does not change them; only
        // holders created afterwards get the new value.
        this.colors = colors;
        notifyDataSetChanged();
    }

    @Override
    public void onNetworkEnabled(boolean isEnabled) {
        networkEnabled = isEnabled;
        // Only going offline clears data. Going online just records the state until a later
        // setAlerts fills the list.
        if (!networkEnabled) {
            alerts.clear();
            deletionSelection.clear();
            notifyDataSetChanged();
        }
    }

    public void setAlerts(final Collection<AbstractSubscription> newData) {
        // Marks are dropped on every reload, so a selection never survives a refresh.
        deletionSelection.clear();
        alerts.clear();
        if (newData != null) {
            alerts.addAll(newData);
        }
        notifyDataSetChanged();
    }

    void setSelection(boolean isSelected) {
        for (AbstractSubscription alert: alerts) {
            // Writes an explicit true or false for each loaded id; ids that are not in the list
            // keep their mark.
            deletionSelection.put(alert.getSubscriptionId(), isSelected);
        }
        notifyDataSetChanged();
    }

    void toggleDeletionMark(long id) {
        // A missing entry reads as false, so the first toggle of an id stores true and a second
        // toggle stores false.
        deletionSelection.put(id, !isSelected(id));
        notifyDataSetChanged();
    }
}
