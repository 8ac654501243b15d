package com.obnomex.uilib;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter whose rows are partly section separators (such as date headers).
 */
public abstract class SectionRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	public abstract boolean isSeparator(int position);
}
