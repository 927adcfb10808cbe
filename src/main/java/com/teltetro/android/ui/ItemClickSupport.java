package com.teltetro.android.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Reports clicks on the rows of a RecyclerView with their adapter position.
 */
public class ItemClickSupport implements RecyclerView.OnChildAttachStateChangeListener, View.OnClickListener {

	public interface OnItemClickListener {
		void onItemClicked(RecyclerView recyclerView, int position, View v);
	}

	private final RecyclerView recyclerView;
	private OnItemClickListener listener;

	private ItemClickSupport(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		recyclerView.addOnChildAttachStateChangeListener(this);
	}

	public static ItemClickSupport addTo(RecyclerView recyclerView) {
		return new ItemClickSupport(recyclerView);
	}

	public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onChildViewAttachedToWindow(View view) {
		view.setOnClickListener(this);
	}

	@Override
	public void onChildViewDetachedFromWindow(View view) {
	}

	@Override
	public void onClick(View v) {
		// A row being removed or not yet bound has no position: its click is ignored.
		final int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
		if (listener != null && position != RecyclerView.NO_POSITION) {
			listener.onItemClicked(recyclerView, position, v);
		}
	}
}
