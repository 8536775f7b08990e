/*
 * Polls the Sugar MyJobCards table while the screen is visible. onResume posts the refresh
 * runnable, which starts a background query and reschedules itself, and onPause removes it, so no
 * new query starts while the screen is hidden. Each result replaces the adapter on the UI thread
 * and keeps the scroll position.
 */
package com.quanetro.procedures.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.orm.query.Select;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.procedures.R;
import com.quanetro.procedures.adapters.SyncAdapter;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.util.List;

/**
 * Lists the job cards stored for upload, each as synced, syncing or in error. The list is read
 * again every few seconds while the screen is shown, as the uploads move on.
 */
public class SyncListActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds between the start of one query and the next: 5000 means a new read
     * every five seconds.
     */
    private static final int REFRESH_MILLIS = 5000;

    private ListView syncList;
    private TextViewNormal emptyText;
    private final Handler handler = new Handler();
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Running on the thread pool keeps a slow query from waiting behind other AsyncTasks.
            // The next refresh is scheduled whether or not this one has finished, so two queries
            // can overlap.
            new LoadSyncList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_list);
        syncList = findViewById(R.id.syncList);
        emptyText = findViewById(R.id.txtEmpty);
        findViewById(R.id.layoutLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting starts the loop on the main thread, and the runnable's own repost keeps it
        // going.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes only the pending repost: a query that is already running still delivers its
        // result to onPostExecute.
        handler.removeCallbacks(refresh);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private class LoadSyncList extends AsyncTask<Void, Void, List<MyJobCards>> {
        @Override
        protected List<MyJobCards> doInBackground(Void... voids) {
            // Sorted by date_Updated with the newest first.
            return Select.from(MyJobCards.class).orderBy("date_Updated DESC").list();
        }

        @Override
        protected void onPostExecute(List<MyJobCards> list) {
            // A result that arrives while the activity is closing is dropped so it never touches
            // views that are going away.
            if (isFinishing()) {
                return;
            }
            if (list == null || list.isEmpty()) {
                syncList.setAdapter(null);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
                // A new adapter scrolls the list back to the top, so the first visible row is read
                // before the swap and restored after it. For example, row 12 stays at the top
                // across a refresh.
                int top = syncList.getFirstVisiblePosition();
                syncList.setAdapter(new SyncAdapter(SyncListActivity.this, R.layout.custom_sync_item, list));
                syncList.setSelection(top);
            }
        }
    }
}
