/*
 * ListView base class that manages one header slot and one footer itself. The header frame shows a
 * loading, empty or network-error view, swapped in by addToFrame, and the footer shows a
 * more-items label with a hidden spinner. Clicks are split by position into onHeadClicked,
 * onItemClicked with a data-relative index, and onFooterClicked, which subclasses implement.
 * setOnItemClickListener and the single-argument header and footer methods throw, keeping the
 * layout that the click split relies on. mIsLoading starts true and changes when data, an error or
 * an empty result is reported, or through setFooterLoading.
 */
package com.talvetro.notebook;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.talvetro.login.api.Configuration;

public abstract class LoadingListView extends ListView {
	private static final String TAG = "LoadingListView";
	private FrameLayout mHeaderFrame;
	private RelativeLayout mFooterView;

	private RelativeLayout mLoadingHeader;
	private RelativeLayout mNoItemHeader;
	private RelativeLayout mNetErrorItemHeader;
	private View mCurrentHeader;
	/**
	 * Becomes false when setDataListNotEmpty, setNetError or setNoData runs; setFooterLoading sets
	 * it either way, and isLoading reports it.
	 */
	private boolean mIsLoading = true;

	public LoadingListView(Context context) {
		super(context);
		mHeaderFrame = getHeaderFrame(context);
		// super is called directly because this class's own addHeaderView throws; adding it in the
		// constructor places it before any adapter is set.
		super.addHeaderView(mHeaderFrame);
		mFooterView = getFooterView(context);
		super.addFooterView(mFooterView);
		mLoadingHeader = getLoadingHeader(context);
		mNoItemHeader = getNoItemsHeader(context);
		mNetErrorItemHeader = getNetErrorHeader(context);
		// The list starts in the loading state.
		addToFrame(mLoadingHeader);
		// Goes through super because the override throws; every click is routed through
		// mItemClickListener.
		super.setOnItemClickListener(mItemClickListener);
	}

	private FrameLayout getHeaderFrame(Context context) {
		final FrameLayout layout = new FrameLayout(context);
		layout.setBackgroundResource(R.drawable.dgc_list_item_bg_selector);
		return layout;
	}

	/**
	 * @see android.widget.ListView#setOnItemClickListener
	 *      (android.widget.AdapterView.OnItemClickListener)
	 * @see android.widget.AdapterView.OnItemClickListener OnItemClickListener
	 */
	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		throw new UnsupportedOperationException(
				"setOnItemClickListener(listener) is not supported in LoadingListView");
	}

	/**
	 * @see android.widget.ListView#addHeaderView(View v)
	 */
	@Override
	public void addHeaderView(View v) {
		throw new UnsupportedOperationException(
				"addHeaderView(v) is not supported in LoadingListView");
	}

	/**
	 * @see android.widget.ListView#removeHeaderView(View v)
	 */
	@Override
	public boolean removeHeaderView(View v) {
		throw new UnsupportedOperationException(
				"removeHeaderView(v) is not supported in LoadingListView");
	}

	/**
	 * @see android.widget.ListView#addFooterView(View v)
	 */
	@Override
	public void addFooterView(View v) {
		throw new UnsupportedOperationException(
				"addFooterView(v) is not supported in LoadingListView");
	}

	/**
	 * @see android.widget.ListView#removeFooterView(View v)
	 */
	@Override
	public boolean removeFooterView(View v) {
		throw new UnsupportedOperationException(
				"removeFooterView(v) is not supported in LoadingListView");
	}

	private RelativeLayout getLoadingHeader(Context context) {
		final float density = Configuration.getDensity(context);
		RelativeLayout loadingHeader = new RelativeLayout(context);
		loadingHeader.setGravity(Gravity.CENTER_HORIZONTAL);
		ProgressBar pb = new ProgressBar(context);
		// The id lets the message TextView be placed RIGHT_OF the spinner. It only has to be
		// unique inside this RelativeLayout, so the footer reuses it.
		pb.setId(309);
		RelativeLayout.LayoutParams lpPb = new RelativeLayout.LayoutParams(
				(int) (30 * density), (int) (30 * density));
		lpPb.addRule(RelativeLayout.CENTER_VERTICAL);
		loadingHeader.addView(pb, lpPb);
		TextView tvMessage = new TextView(context);
		tvMessage.setText("正在加载数据...");
		tvMessage.setTextSize(16);
		tvMessage.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lpTv = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpTv.leftMargin = (int) (5 * density);
		lpTv.addRule(RelativeLayout.CENTER_VERTICAL);
		lpTv.addRule(RelativeLayout.RIGHT_OF, 309);
		loadingHeader.addView(tvMessage, lpTv);
		return loadingHeader;
	}

	private RelativeLayout getNoItemsHeader(Context context) {
		RelativeLayout noItemsHeader = new RelativeLayout(context);
		TextView tvMessage = new TextView(context);
		tvMessage.setText("没有数据");
		tvMessage.setTextSize(16);
		tvMessage.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lpTv = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpTv.addRule(RelativeLayout.CENTER_IN_PARENT);
		noItemsHeader.addView(tvMessage, lpTv);
		return noItemsHeader;
	}

	private RelativeLayout getNetErrorHeader(Context context) {
		RelativeLayout netErrorHeader = new RelativeLayout(context);
		TextView tvMessage = new TextView(context);
		tvMessage.setText("无法获取数据");
		tvMessage.setTextSize(16);
		tvMessage.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lpTv = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpTv.addRule(RelativeLayout.CENTER_IN_PARENT);
		netErrorHeader.addView(tvMessage, lpTv);
		return netErrorHeader;
	}

	private RelativeLayout getFooterView(Context context) {
		final float density = Configuration.getDensity(context);
		RelativeLayout footerView = new RelativeLayout(context);
		footerView.setBackgroundResource(R.drawable.dgc_profile_tablist_moreinfor_selector);
		footerView.setGravity(Gravity.CENTER_HORIZONTAL);
		ProgressBar pb = new ProgressBar(context);
		pb.setId(309);
		// Hidden until setFooterLoading(true), which reaches it as child 0.
		pb.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lpPb = new RelativeLayout.LayoutParams(
				(int) (30 * density), (int) (30 * density));
		lpPb.addRule(RelativeLayout.CENTER_VERTICAL);
		footerView.addView(pb, lpPb);
		TextView tvMore = new TextView(context);
		tvMore.setText("查看更多");
		tvMore.setTextSize(16);
		tvMore.setTextColor(0xff404040);
		RelativeLayout.LayoutParams lpTv = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpTv.leftMargin = (int) (5 * density);
		lpTv.addRule(RelativeLayout.CENTER_VERTICAL);
		lpTv.addRule(RelativeLayout.RIGHT_OF, 309);
		footerView.addView(tvMore, lpTv);
		return footerView;
	}

	private void addToFrame(View view) {
		// The frame holds exactly one state view at a time. Removing the old one first also lets
		// the same header be added again, since a view that still has a parent cannot be added.
		if (mHeaderFrame.getChildCount() != 0) {
			mHeaderFrame.removeAllViews();
		}
		FrameLayout.LayoutParams lpLoading = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpLoading.gravity = Gravity.CENTER;
		mHeaderFrame.addView(view, lpLoading);
		// Remembered so the description setters change only the header that is showing.
		mCurrentHeader = view;
	}

	/**
	 * data is not empty now. remove the header frame
	 */
	public void setDataListNotEmpty() {
		// Removes the whole frame instead of swapping its content, so afterwards
		// getHeaderViewsCount is 0 and data positions start at 0.
		super.removeHeaderView(mHeaderFrame);
		mIsLoading = false;
	}

	/**
	 * set `net error` header
	 */
	public void setNetError() {
		mIsLoading = false;
		addToFrame(mNetErrorItemHeader);
	}
	/**
	 * Changes the text only while the network-error view is showing, otherwise the call is
	 * ignored; the TextView is child 0 of that header.
	 */
	public void setNetErrorDescription(CharSequence cs) {
		if (mCurrentHeader == mNetErrorItemHeader) {
			TextView tv = (TextView) mNetErrorItemHeader.getChildAt(0);
			tv.setText(cs);
		}
	}

	/**
	 * Same as the CharSequence form, but takes a string resource id.
	 */
	public void setNetErrorDescription(final int resID) {
		if (mCurrentHeader == mNetErrorItemHeader) {
			TextView tv = (TextView) mNetErrorItemHeader.getChildAt(0);
			tv.setText(resID);
		}
	}

	/**
	 * set `data empty` header
	 */
	public void setNoData() {
		mIsLoading = false;
		addToFrame(mNoItemHeader);
	}
	
	/**
	 * Changes the text only while the empty view is showing; otherwise the call does nothing.
	 */
	public void setNoDataDescription(final CharSequence cs) {
		if (mCurrentHeader == mNoItemHeader) {
			TextView tv = (TextView) mNoItemHeader.getChildAt(0);
			tv.setText(cs);
		}
	}

	public void setNoDataDescription(final int resID) {
		if (mCurrentHeader == mNoItemHeader) {
			TextView tv = (TextView) mNoItemHeader.getChildAt(0);
			tv.setText(resID);
		}
	}

	private OnItemClickListener mItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			final ListAdapter adapter = getAdapter();
			// the number of items, including the header and footer
			final int totalCount = adapter.getCount();
			// item count of the data source itself (currently unused)
			int count = adapter.getCount();
			if (adapter instanceof WrapperListAdapter) {
				final ListAdapter realDataAdapter = ((WrapperListAdapter) adapter)
						.getWrappedAdapter();
				count = realDataAdapter.getCount();
			}
			final int headerCount = getHeaderViewsCount();
			// Example with the header, three data rows and the footer: getCount is 5, so position
			// 0 goes to onHeadClicked, positions 1 to 3 become items 0 to 2, and position 4 goes
			// to onFooterClicked. After the header is removed, positions 0 to 2 are items and 3 is
			// the footer.
			if (position < headerCount) {
				onHeadClicked();
			} else if (position >= headerCount
					&& position < totalCount - 1) {
				onItemClicked(position - headerCount);
			} else {
				onFooterClicked();
			}
		};

	};

	/**
	 * Called when the header frame is clicked, whichever state view it shows.
	 */
	public abstract void onHeadClicked();

	/**
	 * call back of onClick item.
	 * 
	 * @param position
	 *            position of item clicked
	 */
	public abstract void onItemClicked(int position);

	/**
	 * call back of onClick footer.
	 */
	public abstract void onFooterClicked();

	public boolean isLoading() {
		return mIsLoading;
	}

	/**
	 * Shows or hides the footer spinner and sets mIsLoading to match, for example true while more
	 * items are being fetched.
	 */
	public void setFooterLoading(boolean loading) {
		mIsLoading = loading;
		if (loading) {
			mFooterView.getChildAt(0).setVisibility(View.VISIBLE);
		} else {
			mFooterView.getChildAt(0).setVisibility(View.GONE);
		}
	}
}
