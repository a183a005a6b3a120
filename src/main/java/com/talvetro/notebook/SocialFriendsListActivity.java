/*
 * Shows the signed-in user's social friends in a paged list and lets the user post an invitation
 * that mentions a chosen friend. On each resume it fetches the current user to work out how many
 * pages of 20 friends exist, then loads the first page into a new adapter. Footer clicks go
 * through handleMore and updateFriend to append later pages, with mCurrentCursor counting the
 * pages loaded so far. Item clicks open a confirmation dialog that posts a status with a bundled
 * picture. The access token and the social proxy are read once from the OAuthConstant singleton
 * and shared by every request.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.BitmapRequest;
import com.talvetro.login.api.Configuration;
import com.talvetro.notebook.helpers.MessageHelper;
import com.talvetro.notebook.social.api.OAuthConstant;
import com.talvetro.notebook.social.api.SocialProx;
import com.talvetro.notebook.social.api.User;
import com.talvetro.notebook.social.net.AccessToken;
import com.talvetro.notebook.utils.Console;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SocialFriendsListActivity extends Activity {

    /**
     * Page size for every friends request; the literal "20" passed as the count argument must stay
     * equal to it, or the offsets computed in updateFriend stop lining up with the pages.
     */
    private static final int PER_QUERY_COUNT = 20;
    /**
     * Holds the first non-empty page that was loaded, or, if none was, the first later page; the
     * item click handler reads friends from it by position.
     */
    private List<User> mFriendsList = null;
    private PlayerListView mListView;
    /**
     * Placeholder adapter with an empty list, so the list view has an adapter before any request
     * returns.
     */
    private FriendsAdapter mEmptyAdapter;
    private FriendsAdapter mFriendsAdapter;
    private RelativeLayout mRootLayout;

    private final String TAG = "SocialFriendsListActivity";
    private AccessToken mAccessToken;
    private SocialProx mWeibo;

    /**
     * Number of pages loaded so far, which is also the zero-based index of the next page to
     * request: 1 after the first page, then one more per non-empty later page.
     */
    private int mCurrentCursor;
    /**
     * Total page count derived from the user's friend count; handleMore compares the cursor
     * against it.
     */
    private int mAllPages;

    /**
     * The token and proxy are captured at construction, so a later change in OAuthConstant is not
     * seen by this instance.
     */
    public SocialFriendsListActivity() {
        super();
        this.mAccessToken = OAuthConstant.getInstance()
                .getAccessToken();
        this.mWeibo = OAuthConstant.getInstance().getCurWeibo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.social_friend_list);
        this.mRootLayout = ((RelativeLayout) findViewById(R.id.socail_friend_main));
        this.mEmptyAdapter = new FriendsAdapter(this,
                new ArrayList<User>());
        this.mListView = new PlayerListView(this);
        this.mListView.setAdapter(this.mEmptyAdapter);
        this.mListView.setDivider(null);
        this.mListView.setCacheColorHint(Color.TRANSPARENT);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        float scale = Configuration.getDensity(this);
        // Puts the list 65 density-independent pixels below the top of the root layout; at density
        // 2.0 that is 130 px.
        lp.topMargin = ((int) (scale * 65.0F));
        this.mRootLayout.addView(this.mListView, lp);
    }

    /**
     * Runs on every resume, so paging restarts each time: the chain is current user, then page
     * count, then the first page.
     */
    protected void onResume() {
        super.onResume();
        this.mWeibo.currentUser(this.mAccessToken,
                new SocialProx.GetUserCallback() {

                    @Override
                    public void onSuccess(User user) {
                        int nFriendCount = 0;
                        try {
                            // A missing or non-numeric count is logged and leaves 0, which gives 0
                            // pages, so handleMore will not request more.
                            nFriendCount = Integer
                                    .parseInt(user.friend_counts);
                        } catch (Exception e) {
                            Console.log(Console.ERROR, TAG,
                                    "friend is 0");
                        }
                        // Ceiling division into pages.
                        if (nFriendCount % SocialFriendsListActivity.PER_QUERY_COUNT > 0) {
                            // Example: 45 friends gives 45 % 20 = 5, so 45 / 20 + 1 = 3 pages.
                            nFriendCount = nFriendCount
                                    / SocialFriendsListActivity.PER_QUERY_COUNT + 1;
                        } else {
                            // Example: 40 friends divides evenly into 2 pages.
                            nFriendCount = nFriendCount
                                    / SocialFriendsListActivity.PER_QUERY_COUNT;
                        }
                        SocialFriendsListActivity.this.mAllPages = nFriendCount;
                        // The first page is requested with a null start and a count of 20.
                        SocialFriendsListActivity.this.mWeibo.getCurUserFriends(
                                SocialFriendsListActivity.this.mAccessToken,
                                null, "20", new SocialProx.GetFriendsCallback() {

                                    @Override
                                    public void onSuccess(List<User> friendList) {
                                        if ((friendList != null)
                                                && (friendList.size() > 0)) {
                                            // With one page loaded, the next footer click requests
                                            // offset 1 * 20 = 20.
                                            SocialFriendsListActivity.this.mCurrentCursor = 1;
                                            SocialFriendsListActivity.this.mListView
                                                    .setDataListNotEmpty();
                                            SocialFriendsListActivity.this.mFriendsList = friendList;
                                            // A fresh adapter replaces the placeholder or the
                                            // previous one, so pages appended before a resume are
                                            // dropped.
                                            SocialFriendsListActivity.this.mFriendsAdapter = new SocialFriendsListActivity.FriendsAdapter(
                                                    SocialFriendsListActivity.this,
                                                    SocialFriendsListActivity.this.mFriendsList);
                                            SocialFriendsListActivity.this.mListView
                                                    .setAdapter(SocialFriendsListActivity.this.mFriendsAdapter);
                                        } else {
                                            // An empty first page shows the no-data state; cursor,
                                            // list and adapter keep their previous values.
                                            SocialFriendsListActivity.this.mListView
                                                    .setNoData();
                                            SocialFriendsListActivity.this.mListView
                                                    .setNoDataDescription("你好像谁都不关注！");
                                        }
                                    }

                                    @Override
                                    public void onFail(String description) {
                                        // A failed first-page request shows the network-error
                                        // state with a message.
                                        SocialFriendsListActivity.this.mListView
                                                .setNetError();
                                        SocialFriendsListActivity.this.mListView
                                                .setNetErrorDescription("获取好友信息失败");

                                    }
                                });
                    }

                    @Override
                    public void onFail(String description) {
                        // If the user lookup fails, friends are never requested and mAllPages
                        // keeps its previous value.
                        SocialFriendsListActivity.this.mListView.setNetError();
                        SocialFriendsListActivity.this.mListView
                                .setNetErrorDescription("获取好友信息失败");
                    }
                }

        );
    }

    /**
     * Called from footer clicks; either fakes a short load when every page is in, or asks for the
     * next page.
     */
    private void handleMore() {
        int lCursor = this.mCurrentCursor;
        // Also true when mAllPages is 0. Example: cursor 3 with 3 pages means nothing is left.
        if (lCursor >= this.mAllPages) {
            final PlayerListView plv = this.mListView;
            plv.setFooterLoading(true);
            // The footer shows loading for 200 ms with no request, so the click still gets visible
            // feedback.
            plv.postDelayed(new Runnable() {
                public void run() {
                    plv.setFooterLoading(false);
                }
            }, 200L);
        } else {
            this.mListView.setFooterLoading(true);
            // Example: cursor 1 of 3 pages calls updateFriend(1), which requests offset 20.
            updateFriend(lCursor);
        }
    }

    /**
     * Requests the page after the cursor. The start argument is a zero-based offset, as for the
     * first page.
     */
    private void updateFriend(int cursor) {
        this.mWeibo.getCurUserFriends(
                this.mAccessToken,
                String.valueOf(cursor
                        * SocialFriendsListActivity.PER_QUERY_COUNT), "20",
                new SocialProx.GetFriendsCallback() {

                    @Override
                    public void onSuccess(List<User> friendList) {
                        if ((friendList != null) && (friendList.size() > 0)) {
                            // Only a non-empty page advances the cursor; after an empty one, the
                            // next click asks for the same offset again.
                            SocialFriendsListActivity.this.mCurrentCursor =
                                    (SocialFriendsListActivity.this.mCurrentCursor + 1);
                            // The adapter is null only when no first page was loaded. In that case
                            // this page becomes the adapter's content and the list the clicks read.
                            if (SocialFriendsListActivity.this.mFriendsAdapter != null) {
                                SocialFriendsListActivity.this.mFriendsAdapter
                                        .appendMore(friendList);
                            } else {
                                SocialFriendsListActivity.this.mFriendsList = friendList;
                                SocialFriendsListActivity.this.mFriendsAdapter = new SocialFriendsListActivity.FriendsAdapter(
                                        SocialFriendsListActivity.this,
                                        SocialFriendsListActivity.this.mFriendsList);
                                SocialFriendsListActivity.this.mListView
                                        .setAdapter(SocialFriendsListActivity.this.mFriendsAdapter);
                            }
                            // Counts the adapter after the append or replacement, which decides
                            // between the list and the no-more-data message.
                            if (SocialFriendsListActivity.this.mFriendsAdapter
                                    .getCount() > 0) {
                                SocialFriendsListActivity.this.mListView
                                        .setDataListNotEmpty();
                            } else {
                                SocialFriendsListActivity.this.mListView
                                        .setNoData();
                                SocialFriendsListActivity.this.mListView
                                        .setNoDataDescription("没有更多了");
                            }
                        }
                        // The footer loading state is cleared after every successful reply,
                        // including an empty page.
                        SocialFriendsListActivity.this.mListView
                                .setFooterLoading(false);
                    }

                    @Override
                    public void onFail(String description) {
                        // On failure the cursor stays put, so the next footer click retries the
                        // same page.
                        SocialFriendsListActivity.this.mListView
                                .setFooterLoading(false);
                    }
                });
    }

    /**
     * Builds a TextView, applying id, text size, gravity and background only when positive, text
     * only when non-empty and the listener only when non-null, so 0, -1, null or "" leave the
     * TextView defaults. The text colour is always set to a fixed value, and callers may overwrite
     * it afterwards.
     */
    public static final TextView generateTextView(Context context, int id,
                                                  String text, float textSize, int gravity, int backgroundResId,
                                                  View.OnClickListener clickListener) {
        TextView textView = new TextView(context);
        if (id > 0) {
            textView.setId(id);
        }
        if ((text != null) && (text.length() > 0)) {
            textView.setText(text);
        }
        if (textSize > 0.0F) {
            textView.setTextSize(textSize);
        }
        if (gravity > 0) {
            textView.setGravity(gravity);
        }
        if (backgroundResId > 0) {
            textView.setBackgroundDrawable(DGCInternal.getInstance()
                    .getDrawable(backgroundResId));
        }
        if (clickListener != null) {
            textView.setOnClickListener(clickListener);
        }
        textView.setTextColor(-12566464);

        return textView;
    }

    static class FriendsAdapter extends DGCBaseAdapter<User> {
        /**
         * View ids used only so the nickname can be placed with a RIGHT_OF rule against the icon
         * in the same row.
         */
        private static final int ID_ICON = 64;
        private static final int ID_NICKNAME = 65;

        public FriendsAdapter(Context context, List<User> list) {
            super(context, list);
        }

        protected boolean isUpdatable() {
            return true;
        }

        /**
         * Builds a row in code when no view is given. Otherwise it reuses the row's ViewHolder and
         * refreshes only the nickname and the picture.
         */
        public View getView(int position, View view, ViewGroup parent) {
            Context context = this.mContext;
            User player = getObject(position);
            if (view == null) {
                float scale = Configuration.getDensity(context);
                final RelativeLayout itemLayout = new RelativeLayout(context);
                itemLayout.setBackgroundResource(R.drawable.dgc_list_item_bg_selector);
                ImageView icon = new ImageView(context);
                icon.setId(ID_ICON);
                icon.setImageResource(R.drawable.dgc_icon_head_defualt_small);
                icon.setBackgroundResource(R.drawable.dgc_icon_head_nomask_below_3_1_4_6);
                // Padding grows with density except the top, which stays 1 px.
                icon.setPadding(Math.round(3.0F * scale), 1,
                        Math.round(4.0F * scale), Math.round(6.0F * scale));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) (65.0F * scale), (int) (65.0F * scale));
                params.leftMargin = ((int) (scale * 30.0F));
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                itemLayout.addView(icon, params);
                // Starts loading the friend's picture into the icon; the default head picture
                // shows until then.
                BitmapRequest.fillImageView(player.user_image_url, icon);
                TextView tvNickname = SocialFriendsListActivity.generateTextView(context, ID_NICKNAME,
                        player.user_srceen_name, 17.0F, -1, -1, null);
                // The nickname colour comes from a colour state list resource; any failure falls
                // back to a fixed colour. Try-with-resources closes the parser.
                try (XmlResourceParser xmlParser = context.getResources()
                            .getXml(R.drawable.sync_text)) {

                    ColorStateList colorStateList = ColorStateList.createFromXml(
                            context.getResources(), xmlParser);
                    tvNickname.setTextColor(colorStateList);
                } catch (Exception e) {
                    tvNickname.setTextColor(-8705792);
                }
                params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                params.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.leftMargin = ((int) (scale * 10.0F));
                itemLayout.addView(tvNickname, params);
                // The holder is kept as the row's tag so recycled rows reach their children
                // without a lookup.
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = icon;
                viewHolder.nickname = tvNickname;
                itemLayout.setTag(viewHolder);
                // Each row is 90 density-independent pixels high, for example 180 px at density
                // 2.0.
                itemLayout.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) (90.0F * scale)));
                view = itemLayout;
            } else {
                final ViewHolder viewHolder = (ViewHolder) view.getTag();
                // Colours, layout and ids of a recycled row stay as they were set when it was
                // created.
                viewHolder.nickname.setText(player.user_srceen_name);

                ImageView icon = viewHolder.icon;

                // Resetting to the default picture first keeps the previous friend's picture from
                // showing while the new one loads.
                icon.setImageResource(R.drawable.dgc_icon_head_defualt_small);
                BitmapRequest.fillImageView(player.user_image_url, icon);
            }

            return view;
        }

    }

    /**
     * An inner class, so its click handlers can reach the activity's friends list, proxy and
     * token.
     */
    private final class PlayerListView extends LoadingListView {

        public PlayerListView(Context context) {
            super(context);
        }

        @Override
        public void onHeadClicked() {
        }

        @Override
        public void onItemClicked(final int position) {
            // Asks for confirmation before posting an invitation that names the tapped friend.
            new AlertDialog.Builder(SocialFriendsListActivity.this)
                    .setMessage("邀请您微博的好友和你一起使用乐逗记事本")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MessageHelper.toast(getContext(), "正在发送邀请");
                            // position indexes mFriendsList, the list the adapter shows and
                            // appends later pages to.
                            final User user = SocialFriendsListActivity.this.mFriendsList.get(position);

                            String msg = "乐逗记事本，无关风月，只为便利，@" + user.user_name + "，想知道如何为你提供方便？" +
                                    "来下载吧。下载地址：http://www.notes-app.example/files/apk/notes.apk";
                            byte[] data = null;
                            // Reads the bundled picture into a byte array sized by available(); on
                            // IOException the data is null and no status is posted, after the
                            // sending toast has already appeared.
                            try (InputStream is = getResources().getAssets().open("ledou_note.jpg")) {
                                int len = is.available();
                                data = new byte[len];
                                is.read(data);
                            } catch (IOException e) {
                                data = null;
                            }
                            // Posts the message with the picture and toasts the result, including
                            // the failure description.
                            if (data != null)
                                SocialFriendsListActivity.this.mWeibo.updateStatusWithPic(
                                        SocialFriendsListActivity.this.mAccessToken, msg, data,
                                        new SocialProx.StatusCallback() {

                                            @Override
                                            public void onSuccess(Boolean isSuccess) {
                                                MessageHelper.toast(getContext(), "发送邀请成功");
                                            }

                                            @Override
                                            public void onFail(String description) {
                                                MessageHelper.toast(getContext(), "发送邀请失败，" + description);
                                            }
                                        });
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
        }

        @Override
        public void onFooterClicked() {
            // Ignores footer clicks while a load is already showing, so only one page request is
            // in flight at a time.
            if (!isLoading())
                SocialFriendsListActivity.this.handleMore();
        }
    }

    /**
     * Caches a row's icon and nickname views for reuse by getView.
     */
    static class ViewHolder {
        ImageView icon;
        TextView nickname;
    }
}
