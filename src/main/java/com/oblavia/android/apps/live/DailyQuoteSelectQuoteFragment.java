/*
 * Lists quotes fetched from a graph endpoint for a request type and language, lets the user switch
 * the language between "en" and "de", and returns a tapped quote as the dialog result.
 * QuoteFetchTask runs the request off the main thread and fills the static cachedQuotes list,
 * which all instances share, under that list's lock. It then publishes an
 * "event_asyncTaskedFinished" event carrying id 416. The fragment's subscription, active between
 * onStart and onStop, answers that event by rebuilding the rows from the cache. The request type
 * and language survive recreation through the saved state.
 */
package com.oblavia.android.apps.live;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is responsible to build up the view and fetching the list of matching quotes from
 * the backend.
 *
 */
public class DailyQuoteSelectQuoteFragment extends CalEventDetailFragment {

    //
    // members
    //
    
    private static final ArrayList<Tech149DailyQuote> cachedQuotes = new ArrayList<Tech149DailyQuote>();
    /**
     * At most one fetch per fragment is started through loadQuotesAsync; toggleLanguage cancels
     * the previous one first.
     */
    private QuoteFetchTask quoteTask;
    private Subscription eventReceiver;
    /**
     * Replaced by newInstance and by restored state; this default applies only when neither sets
     * it.
     */
    private String currentTask = "getBirthdayQuotes";
    /**
     * null until onActivityCreated reads the stored language from the profile or a restored state
     * supplies one.
     */
    private String currentLanguage = null;

    /**
     * Loads quotes
     */
    private void loadQuotesAsync() {
        // A running fetch is not queued behind; the call simply returns and the running task's
        // result is shown instead.
        if (Utility.isTaskRunning(quoteTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(),
                    "loadQuotesAsync did not execute, pending.");
            return;
        } else {
            quoteTask = new QuoteFetchTask();
            // The task is a static class with no reference to the fragment, so request type and
            // language are copied into it before it starts.
            quoteTask.request = currentTask;
            quoteTask.language = currentLanguage;
            quoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Creates an instance of this fragment.
     * @param request the request type mapped to graph node.
     * @return the instance of this fragment.
     */
    public static DailyQuoteSelectQuoteFragment newInstance(String request) {
        DailyQuoteSelectQuoteFragment quoteFragment = new DailyQuoteSelectQuoteFragment();
        // Stored only in a field, not in fragment arguments, so after recreation the value comes
        // back through onSaveInstanceState and onCreate.
        quoteFragment.currentTask = request;
        return quoteFragment;
    }
    
    /**
     * Dispatches the selected quote as the dialog result.
     * @param quote the quote which was selected by the user.
     */
    private void onQuoteSelected(Tech149DailyQuote quote) {
        // A null quote dispatches nothing and leaves the dialog open.
        if (quote != null) {
            Bundle dialogResult = new Bundle();
            dialogResult.putInt("Tech149ListPicker_fickerId", getPickerId());
            dialogResult.putParcelable(KEY_QUOTE, quote);

            // The picker id lets the receiver match this result to the picker that asked for it.
            super.dispatchDialog(dialogResult);
        }
    }

    private void toggleLanguage() {
        // Any value other than "en", including null and "de", switches to "en"; only "en" switches
        // to "de".
        if (Utility.stringEquals(currentLanguage, "en")) {
            currentLanguage = "de";
        } else {
            currentLanguage = "en";
        }

        // reload quotes, for the new language. A fetch still running for the old language is
        // cancelled, so this load is not dropped and the old answer is not cached.
        if (quoteTask != null) {
            // cancel(false) lets the request finish, but the task checks isCancelled inside the
            // cache lock before touching the list.
            quoteTask.cancel(false);
        }
        loadQuotesAsync();
    }

    /**
     * @see com.oblavia.android.apps.live.CalEventDetailFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleCenter(getString(R.string.appChooser_headerShareGreetings));

        // Listens for the fetch's completion event, which only arrives while subscribed between
        // onStart and onStop.
        eventReceiver = new Subscription(SUBSCRIBER_ID, "event_asyncTaskedFinished");
        eventReceiver.setListener(new Subscription.Listener() {

            @Override
            public void onEvent(String eventId, Bundle args) {
                if (args == null) {
                    return;
                }
                int afterTask = args.getInt("MainActivity_asyncTaskId", -1);
                // 416 is the id QuoteFetchTask publishes; completion events from other tasks are
                // ignored.
                if (afterTask == 416) {
                    resetViews();
                }
            }
        });

        // A language restored in onCreate is kept; only a missing one is read from the profile.
        if (currentLanguage == null) {
            currentLanguage = Tech149DailyQuote.getLanguage(activity);
        }
    }
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        if (bundle != null) {
            currentTask = bundle.getString(KEY_TASK);
            currentLanguage = bundle.getString(KEY_LANGUAGE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TASK, currentTask);
        outState.putString(KEY_LANGUAGE, currentLanguage);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        EventBus.subscribe(eventReceiver);
        
        // The cached list is reused only while a fetch is still running and the cache has entries;
        // in every other case, including a filled cache with no fetch, the loading state is shown
        // and a new fetch starts.
        if (Utility.isTaskRunning(quoteTask) && !cachedQuotes.isEmpty()) {
           resetViews();
        } else {
           setLoading(true);
           
           // fetch quotes from cloud
           loadQuotesAsync();
        }
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Completion events published after stop are missed; the next onStart fetches again.
        EventBus.unsubscribe(eventReceiver);
    }
    
    @Override
    public void resetViews() {
        super.resetViews();
        // Footer and loading state are cleared before the rows are rebuilt after the base reset.
        hideFooter();
        setLoading(false);

        SectionHeaderItem sectionHeaderItem = new SectionHeaderItem(getString(R.string.settings));
        sectionHeaderItem.createView(inflater, contentItems);

        SettingButtonItem settingButtonItem = new SettingButtonItem(getString(R.string.dailyQuote_selectLanguage));
        // The button shows German only for "de"; any other language, including null, is shown as
        // English.
        settingButtonItem.setText(getString(Utility.stringEquals(currentLanguage, "de") ? R.string.german : R.string.english));
        settingButtonItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                toggleLanguage();
            }
        });
        settingButtonItem.inflate(inflater, contentItems);

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each quote row carries its quote as the view tag, which is how a tap finds the
                // quote to return.
                if (v.getTag() instanceof Tech149DailyQuote) {
                    onQuoteSelected((Tech149DailyQuote) v.getTag());
                }
            }
        };


        sectionHeaderItem = new SectionHeaderItem(getString(R.string.dailyQuote_matchingQuotes));
        sectionHeaderItem.createView(inflater, contentItems);

        // synchronize to avoid concurrent access with the fetch task.
        synchronized (cachedQuotes) {
            // Holding the lock for the whole loop keeps a finishing fetch from clearing or
            // refilling the list while rows are built.
            final int size = cachedQuotes.size();
            for (int i = 0; i < size; i++) {
                Tech149DailyQuote q = cachedQuotes.get(i);
                EventActionItem.EventActionData d = new EventActionItem.EventActionData();
                d.tag = q;
                d.actionVisibility = View.GONE;
                d.fallbackIconRes = R.drawable.action_openquote;
                d.iconTint = q.getBgColor();
                // Missing text or author is shown as an empty string instead of failing the bind.
                d.title = q.getText() != null ? q.getText() : "";
                d.subtitle = q.getAuthor() != null ? q.getAuthor() : "";
                // Quotes are shown in full, without line truncation.
                d.titleMaxLines = Integer.MAX_VALUE;
                d.subtitleMaxLines = Integer.MAX_VALUE;
                d.rowClickListener = clickListener;
                new EventActionItem().bind(inflater, contentItems, d);
            }
        }
    }

	@Override
	public String getScreenName() {
		// Also used as the logging tag in loadQuotesAsync.
		return "DailyQuoteSelectQuoteFragment";
	}

    //
    // private class
    //

    /**
     * The quote task with responsibility to fetch the list of quotes for a given type.
     */
    private static class QuoteFetchTask extends AsyncTask<Void, Void, Void> {
        /** the request type mapped to graphnode */
        private String request;

        /**
         * Sent as the "language" field; null when the fragment had no language yet.
         */
        private String language;

        /**
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params) {
            ContentValues requestData = new ContentValues();
            requestData.put("language", language);
            requestData.put("request", request);
            requestData.put("originator", "shareGreetings");
            // Graph node 130 is queried with the language, the request type and a fixed
            // originator.
            HttpGraphRequest graphRequest = new HttpGraphRequest(130, requestData);
            HttpGraphResponse2 graphResponse = HttpGraphClient.executeSync(graphRequest);
            // An invalid response leaves the cache as it was, but onPostExecute still publishes,
            // so the views are rebuilt from the old quotes.
            if (HttpGraphResponse2.isValid(graphResponse, 130, true)) {
                JSONArray jsonQuotes = JsonUtils.getJsonArray(graphResponse.getData(), "quotes");
                synchronized (cachedQuotes) {
                    // Checked under the lock so that a task cancelled by a language switch cannot
                    // overwrite the list after the newer fetch has started.
                    if (isCancelled()) {
                        return null;
                    }
                    // A valid response with no "quotes" array, or an empty one, leaves the cache
                    // empty.
                    cachedQuotes.clear();
                    if (jsonQuotes != null && jsonQuotes.length() != 0) {
                        final int length = jsonQuotes.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject quote = JsonUtils.getJsonObjectAt(jsonQuotes, i);
                            // the entries carry the attributes directly, without a "quote" node,
                            // so wrap each one before handing it to the quote parser.
                            try {
								JSONObject json = new JSONObject();
                                json.put("quote", quote);
                                // An entry whose wrapping or parsing throws JSONException is
                                // skipped, so the cache holds only the quotes that could be built.
                                cachedQuotes.add(new Tech149DailyQuote(json));
                            } catch (JSONException e) {
                                // do nothing
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void param) {
            // Published on the main thread whenever the task was not cancelled, whether or not the
            // request succeeded.
            Bundle bundle = new Bundle();
            bundle.putInt("MainActivity_asyncTaskId", 416);
            EventBus.publish("event_asyncTaskedFinished", bundle);
        }
    }

    //
    // Constants
    //
    /** the logging id */
    private static final String SUBSCRIBER_ID = "DailyQuoteSelectQuoteFragment";
    /**
     * Bundle key for the selected quote in the dialog result.
     */
    private static final String KEY_QUOTE = "DailyQuoteSelectQuoteFragment_selectedQuote";
    /**
     * Saved-state key for the request type.
     */
    private static final String KEY_TASK = "DailyQuoteSelectQuoteFragment_currentTask";
    /**
     * Saved-state key for the chosen language.
     */
    private static final String KEY_LANGUAGE = "DailyQuoteSelectQuoteFragment_currentLanguage";
}
