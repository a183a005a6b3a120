/*
 * Settings screen. onCreate inflates the layout, and initialWidgets wires the account, about and
 * guide rows to one shared click listener that branches on the view id. The auto-backup checkbox
 * mirrors the boolean "sync" in the preferences file named after the app_name string: the value is
 * read once at startup and written back on every toggle. Inviting friends goes through
 * onShareClick, which the layout calls by name. The guide replays the home_navigator layout as a
 * full-screen dialog.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talvetro.notebook.utils.Console;

/**
 * 设置：账号、自动备份、邀请好友、关于与新手引导
 */
public class Config extends Activity {

    /**
     * Held in a field so the click listener on the guide's content view can dismiss the dialog it
     * belongs to; each showNavigatorDialog call replaces it.
     */
    private Dialog mNavDialog;

    /**
     * The account row and its button both open the account manager, so the two ids share one case;
     * any id not listed here is ignored.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.config_row_account:
                case R.id.config_btn_account:
                    startActivity(new Intent(Config.this, AccountManagerActivity.class));
                    break;
                case R.id.config_row_about:
                    // The about dialog is built fresh on each click; the confirm button has a null
                    // listener, so it only closes the dialog.
                    new AlertDialog.Builder(Config.this).setTitle(R.string.about)
                            .setView(getLayoutInflater().inflate(R.layout.config_about, null))
                            .setPositiveButton(R.string.confirm, null).show();
                    break;
                case R.id.config_btn_guide:
                    showNavigatorDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);
        Console.poke();

        initialWidgets();
    }

    private void initialWidgets() {
        findViewById(R.id.config_row_account).setOnClickListener(onClickListener);
        findViewById(R.id.config_btn_account).setOnClickListener(onClickListener);
        findViewById(R.id.config_row_about).setOnClickListener(onClickListener);
        findViewById(R.id.config_btn_guide).setOnClickListener(onClickListener);

        // NoteEdit 保存后读取同一个偏好 "sync" 决定是否自动备份
        final SharedPreferences sp = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        CheckBox autoSync = (CheckBox) findViewById(R.id.config_checkbox_auto_sync);
        // A missing key reads as false, so auto-backup stays off until the user turns it on.
        autoSync.setChecked(sp.getBoolean("sync", false));
        autoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously and returns whether it succeeded; that result is
                // ignored here.
                sp.edit().putBoolean("sync", isChecked).commit();
            }
        });
    }

    /**
     * 邀请好友一行（布局中的 android:onClick）
     */
    public void onShareClick(View view) {
        startActivity(new Intent(this, InviteFriendsActivity.class));
    }

    /**
     * 再次展示新手引导，点击任意处关闭
     */
    private void showNavigatorDialog() {
        mNavDialog = new Dialog(this, R.style.fullTransparentDialog);
        View navView = getLayoutInflater().inflate(R.layout.home_navigator, null);
        mNavDialog.setContentView(navView);
        // The listener sits on the inflated root view, so a tap anywhere on the guide closes it.
        navView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mNavDialog.dismiss();
            }
        });
        mNavDialog.show();
    }
}
