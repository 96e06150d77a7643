/*
 * Shows a list of messages fetched through MandrillRequest with the stored API key, narrowed by
 * three filter buttons and an optional search query. setup runs after view injection: it lays out
 * the filter bar, then either starts a fetch or reuses the static messages cache, which outlives
 * this activity instance until onBackPressed clears it on the dashboard path. setFilter is the one
 * place that records currentFilter, updates the button selection and sends a filter string to the
 * MessageAdapter. Tapping an item opens MessageActivity_ with that message attached.
 */
package com.meltetec.mandrill;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.meltetec.mandrill.adapter.MessageAdapter;
import com.meltetec.mandrill.api.MandrillRequest;
import com.meltetec.mandrill.api.MandrillResponseHandler;
import com.meltetec.mandrill.base.BaseListActivity;
import com.meltetec.mandrill.model.Message;
import com.meltetec.mandrill.util.SoundPlaya;
import com.meltetec.mandrill.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@EActivity(R.layout.activity_layout)
public class ActivityActivity extends BaseListActivity {

    @ViewById(R.id.list) protected ListView list;
    @ViewById(R.id.filter_all) Button filterAll;
    @ViewById(R.id.filter_bounced) Button filterBounced;
    @ViewById(R.id.filter_rejected) Button filterRejected;
    @ViewById(R.id.filter_buttons) View filterButtons;
    @ViewById(R.id.search) ImageButton searchButton;
    /**
     * Set to true once setFilter sees an ACTION_SEARCH intent and never reset here, so every later
     * filter change keeps appending the query.
     */
    protected boolean searching;

    protected float scale; // for converting between pixels and dp
    /**
     * Static, so a new instance of this activity skips the fetch while a list is cached; null
     * means setup must fetch.
     */
    protected static List<Message> messages; // cached messages
    protected ProgressDialog dialog;

    /**
     * Held per instance; setup reapplies it so the button states match the adapter's filter.
     */
    protected MessageFilter currentFilter = MessageFilter.ALL;
    public enum MessageFilter { ALL, BOUNCED, REJECTED };

    @Click(R.id.filter_all) public void filterAll() {
        setFilter(MessageFilter.ALL);
    }
    @Click(R.id.filter_bounced) public void filterBounced() {
        setFilter(MessageFilter.BOUNCED);
    }
    @Click(R.id.filter_rejected) public void filterRejected() {
        setFilter(MessageFilter.REJECTED);
    }
    @Click(R.id.search) public void searchButton() {
        onSearchRequested();
    }

    @AfterViews public void setup() {
        // get scale factor (for converting DP to px)
        scale = getApplicationContext().getResources().getDisplayMetrics().density;

        // resize filter button layout based on search button visibility
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(filterButtons.getLayoutParams());
        // The search button is shown only above GINGERBREAD_MR1, and the filter bar then gets a 56
        // dp right margin to leave room for it, e.g. 112 px at density 2.0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            searchButton.setVisibility(View.VISIBLE);
            params.rightMargin = (int) (56 * scale);
        } else {
            searchButton.setVisibility(View.GONE);
            params.rightMargin = 0;
        }
        filterButtons.setLayoutParams(params);

        // On a first run no adapter exists yet, so this call only sets the button selection.
        setFilter(currentFilter);

        String api_key = Util.getStringPref("api_key_key");
        if (api_key != null) {
            // A fetch starts only when nothing is cached; "*" is passed as the query argument to
            // getMessages.
            if (messages == null) {
                dialog = ProgressDialog.show(this, null, "Fetching Message Activity", true);

                MandrillRequest messageRequest = new MandrillRequest();
                messageRequest.getMessages(api_key, "*", new MandrillResponseHandler() {
                    @Override
                    public void onSuccess(JSONArray response) {
                        Log.d("Mandrill", "Response: " + response);
                        // A fresh list replaces the cache. If parsing throws partway, the messages
                        // already parsed are kept and still shown.
                        messages = new ArrayList<Message>();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                Message message = new Message(response.getJSONObject(i));
                                messages.add(message);
                            }
                        } catch (JSONException e) {
                            Log.d("Mandrill", "Failed to parse messages:\n" + e.getStackTrace());
                        }
                        setListAdapter(new MessageAdapter(ActivityActivity.this, messages));
                        // Reapplied here because the earlier setFilter calls ran before any
                        // adapter existed.
                        setFilter(currentFilter);
                        // the dialog may already be gone if the activity was paused
                        if (dialog != null)
                            dialog.dismiss();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // On failure no adapter is set and messages stays null, so the next setup
                        // fetches again.
                        Log.d("Mandrill", error.toString());
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });
            } else {
                // Cached path: the adapter is built at once, so the setFilter call that follows
                // reaches it.
                setListAdapter(new MessageAdapter(this, messages));
            }

            // The filter reaches the adapter only when one is set; while the fetch is still
            // pending this call just updates the button states, and the fetch applies it.
            setFilter(currentFilter);
        }
    }

    public void doSomethingAfterInjection() {}

    /**
     * The switch covers every MessageFilter constant, so filterString is never null when it is
     * used. For example, REJECTED with the search query "smtp" sends "rejected:smtp" to the
     * adapter, while REJECTED with no search sends "rejected".
     */
    public void setFilter(MessageFilter filter) {
        currentFilter = filter;
        String filterString = null;
        switch (filter) {
            case ALL:
                filterAll.setSelected(true);
                filterBounced.setSelected(false);
                filterRejected.setSelected(false);
                filterString = "all";
                break;
            case BOUNCED:
                filterAll.setSelected(false);
                filterBounced.setSelected(true);
                filterRejected.setSelected(false);
                filterString = "bounced";
                break;
            case REJECTED:
                filterAll.setSelected(false);
                filterBounced.setSelected(false);
                filterRejected.setSelected(true);
                filterString = "rejected";
                break;
        }

        Intent intent = getIntent();
        String query = null;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            searching = true;
        }

        if (getListAdapter() != null) {
            String finalFilterString = filterString;
            if (searching && query != null)
                finalFilterString += ":" + query;
            ((MessageAdapter) getListAdapter()).getFilter().filter(finalFilterString);
        }
    }

    @Override
    protected void onPause() {
        // dismiss any active progress dialog
        super.onPause();
        // Setting dialog to null makes the pending onSuccess or onFailure skip dismissing it a
        // second time.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title changes only for search launches; filtering by query happens in setFilter.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            setTitle("Search Results");
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Message message = ((MessageAdapter) getListAdapter()).getItem(position);
        Intent intent = new Intent();
        intent.setClass(this, MessageActivity_.class);
        // The Message travels as an intent extra, so MessageActivity_ receives it from the intent
        // rather than from the static cache.
        intent.putExtra("message", message);

        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onBackPressed() {

        // The cache is cleared only when the activity was launched with fromDashboard set to true,
        // so the next launch from the dashboard fetches again; on other launches the list stays
        // cached.
        boolean isDashboard = getIntent().getExtras().getBoolean("fromDashboard");
        if (isDashboard)
        {
            messages = null;
            SoundPlaya.playSound(1, 1.0f);
            SoundPlaya.playSound(2, 1.0f);
            finish();

            // Called after finish so the up-push animation replaces the default exit transition.
            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        }
        else
            finish();

    }
}
