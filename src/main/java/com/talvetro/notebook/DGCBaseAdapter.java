/*
 * A list-backed adapter base. Count, item and object lookups all read the shared list, and item
 * ids are simply positions. Subclasses decide through isUpdatable whether appendMore may grow the
 * list.
 */
package com.talvetro.notebook;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 以列表为数据源的适配器。appendMore 把新的一页追加到同一个列表对象中，持有该列表的调用方也能看到。
 */
public abstract class DGCBaseAdapter<T> extends BaseAdapter {
	protected Context mContext;
	private final List<T> mList;

	public DGCBaseAdapter(Context context, List<T> list) {
		mContext = context;
		mList = list;
	}

	/** 为 false 时数据不再改变，appendMore 不追加 */
	protected abstract boolean isUpdatable();

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return getObject(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public T getObject(int position) {
		return mList.get(position);
	}

	public void appendMore(List<T> more) {
		if (isUpdatable()) {
			mList.addAll(more);
			// Notifying after addAll makes attached list views ask getCount again, which now
			// includes the new page.
			notifyDataSetChanged();
		}
	}
}
