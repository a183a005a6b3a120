/*
 * Offers backup and restore of the notebook from two buttons and reports the outcome as toasts. A
 * click on either layout calls the matching SyncHelper method with this activity's Handler.
 * SyncHelper later sends a result code to that Handler, which picks the toast message.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.talvetro.notebook.helpers.MessageHelper;
import com.talvetro.notebook.helpers.SyncHelper;
import com.talvetro.notebook.utils.Console;

public class Sync extends Activity {

    /**
     * One listener serves both layouts and tells them apart by view id; clicks on any other view
     * are only logged.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Console.log(view);
            switch (view.getId()) {
                case R.id.sync_backup_layout:
                    SyncHelper.backup(Sync.this, Sync.this.syncHandler);
                    break;
                case R.id.sync_restore_layout:
                    SyncHelper.restore(Sync.this, Sync.this.syncHandler);
                    break;
            }
        }
    };

    // Result codes posted by SyncHelper after a backup or restore attempt
    private Handler syncHandler = new Handler() {
        // Each known result code maps to its own success or failure string resource.
        @Override
        public void handleMessage(Message msg) {
            // Other codes show nothing.
            switch (msg.what) {
                case SyncHelper.MESSAGE_BACKUP_SUCCEED:
                    MessageHelper.toast(Sync.this, getString(R.string.toast_backup_success));
                    break;
                case SyncHelper.MESSAGE_BACKUP_FAIL:
                    MessageHelper.toast(Sync.this, getString(R.string.toast_backup_failed));
                    break;
                case SyncHelper.MESSAGE_RESTORE_SUCCEED:
                    MessageHelper.toast(Sync.this, getString(R.string.toast_restore_success));
                    break;
                case SyncHelper.MESSAGE_RESTORE_FAIL:
                    MessageHelper.toast(Sync.this, getString(R.string.toast_restore_failed));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync);

        initialWidgets();
    }

    /**
     * Must run after setContentView, because both layouts are looked up in that layout.
     */
    private void initialWidgets() {
        RelativeLayout btnBackup = (RelativeLayout) findViewById(R.id.sync_backup_layout);
        RelativeLayout btnRestore = (RelativeLayout) findViewById(R.id.sync_restore_layout);
        btnBackup.setOnClickListener(onClickListener);
        btnRestore.setOnClickListener(onClickListener);
    }
}
