/*
 * Shows a help page in a dialog: a WebView with a title row, a close button and a JavaScript
 * bridge. newInstance builds the page URL, addUrlParameter can extend it, and onSaveInstanceState
 * and onCreate carry the URL and title settings across recreation. The bridge only stores a
 * package name or fragment id and posts a Runnable to the handler, and that Runnable does the
 * launch and dismisses the dialog. The static isTopicShown and markTopicShown read and append a
 * profile string of entries in the form "topic:flag:time" separated by semicolons.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.BaseDialog;

import java.util.Locale;

public class HelpDialogFragment extends BaseDialog
{
	/**
	 * Created in the constructor, so posted tasks run on the looper of the thread that built the
	 * fragment, normally the main thread, rather than on the WebView's bridge thread.
	 */
	private Handler	handler;
	private String url;
	private String title;
	/**
	 * -1 means no icon; onCreateView only applies the icon when the value differs from -1.
	 */
	private int titleIconResId;
	/**
	 * -1 means no tint; the icon's color filter is only set when the value differs from -1.
	 */
	private int titleColor;
	private boolean wantBackground;
	/**
	 * Written by the bridge and cleared after a launch; neither pending field is saved to the
	 * instance state bundle.
	 */
	private String pendingPackage;
	private int pendingFragmentId;
	private final Runnable launchAppTask = new Runnable()
	{
		@Override
		public void run()
		{
			launchPendingApp();
		}
	};
	private final Runnable launchFragmentTask = new Runnable()
	{
		@Override
		public void run()
		{
			launchPendingFragment();
		}
	};

	public HelpDialogFragment()
	{
		super();
		handler = new Handler();
		titleIconResId = -1;
		titleColor = -1;
		wantBackground = true;
		pendingPackage = null;
		pendingFragmentId = -1;
	}

	/**
	 * Defaults to true when nothing is stored or the topic has no entry, so only an entry whose
	 * flag is not "1" makes this return false.
	 */
	public static boolean isTopicShown(Context context, int topic)
	{
		// unseen?
		String topicsSeen = Tech149Profile.getString(context, "helpTopicShown");
		if (Utility.isEmpty(topicsSeen))
			return true;

		// parse the entries
		String[] fields = topicsSeen.split(";", -1);
		if (fields.length < 1)
			return true;
		for (String f : fields)
		{
			if (f == null)
				continue;
			// Entries with fewer than two fields, such as the empty piece left by a trailing ";",
			// are skipped.
			String[] subfields = f.split(":", -1);
			if (subfields.length < 2)
				continue;
			int topicId = Integer.valueOf(subfields[0]);
			boolean shown = Utility.stringEquals(subfields[1], "1");
			// The first matching entry wins; markTopicShown only appends, so a topic stored twice
			// reports its oldest flag. Example: "3:1:t;5:0:t" gives false for topic 5, true for
			// topic 3 and true for topic 7.
			if (topicId == topic)
				return shown;
		}
		return true;
	}

	private void launchPendingApp()
	{
		// package set?
		if (Utility.isEmpty(pendingPackage))
			return;

		// launch the package
		DebugLog.log(
			DebugLog.LogCategory.LIFECYCLE,
			"HelpDialogFragment",
			"WebAppInterface:launchApp packName=" + pendingPackage);
		MainActivity activity = (MainActivity) this.getActivity();
		PackageHelper.launchPackage(activity, pendingPackage);
		// The launch is attempted even when the activity is null; only the analytics event needs
		// the activity.
		if (activity != null)
			activity.logItemEvent("HelpDialogFragment", "help",
				"tech149_launch", pendingPackage);

		// clean up
		pendingPackage = null;
		// Fields are cleared before dismiss so a stale post that runs again finds nothing to
		// launch.
		dismiss();
	}

	private void launchPendingFragment()
	{
		// fragment set?
		if (pendingFragmentId == -1)
			return;

		// launch fragment
		DebugLog.log(
			DebugLog.LogCategory.LIFECYCLE,
			"HelpDialogFragment",
			"WebAppInterface:launchFrag fragId=" + pendingFragmentId);
		MainActivity activity = (MainActivity) this.getActivity();
		Bundle bundle = new Bundle();
		// The fragment id from the page is passed through unchecked as the fragment to open.
		bundle.putInt(
			"MainActivity_fragmentNew", pendingFragmentId
		);
		EventBus.publish("event_fragment", bundle);
		if (activity != null)
			activity.logItemEvent("HelpDialogFragment", "help",
				"tech149_launch", "frag_" + pendingFragmentId);

		// clean up
		pendingFragmentId = -1;
		dismiss();
	}

	public static HelpDialogFragment newInstance(String pageName, String queryFormat)
	{
		HelpDialogFragment fragment = new HelpDialogFragment();

		// content
		String lang = AppConfig.isLanguage("de") ? "de" : "en";
		fragment.title = pageName;
		// queryFormat takes one %s argument: "de" when the app language is German, otherwise "en".
		fragment.url = String.format(Locale.US, queryFormat, lang);

		return fragment;
	}

	/**
	 * Marks a help topic as being shown.
	 * @param context calling context
	 * @param topic topic menu ID
	 * @param closed stored as the shown flag of the entry
	 */
	public static void markTopicShown(Context context, int topic, boolean closed)
	{
		// add the item
		String topicsSeen = Tech149Profile.getString(context, "helpTopicShown");
		Tech149Profile.setString(context, "helpTopicShown",
			Utility.joinNonEmpty(
				topicsSeen,
				String.valueOf(topic) + ":" + (closed ? "1" : "0") + ":" + String.valueOf(System.currentTimeMillis()),
				";"), true
		);
	}

	public void addUrlParameter(String key, String value)
	{
		// Any exception, including one from a null url, leaves url unchanged.
		try
		{
			Uri.Builder uri = Uri.parse(url).buildUpon();
			uri.appendQueryParameter(key, value);
			url = uri.build().toString();
		}
		catch(Exception e)
		{
			// keep the url unchanged
		}
	}

	public void setTitleIconResId(int val)
	{
		titleIconResId = val;
	}

	public void setWantBackground(boolean val)
	{
		wantBackground = val;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// pass it along
		super.onCreate(savedInstanceState);

		// load parameters from the bundle
		if (savedInstanceState != null)
		{
			// Keys and defaults match onSaveInstanceState and the constructor, so a restored
			// dialog has the same state; a missing title reads back as null and hides the title
			// row.
			url = savedInstanceState.getString("HelpDialgFragment_url");
			title = savedInstanceState.getString("HelpDialgFragment_title");
			titleIconResId = savedInstanceState.getInt("HelpDialgFragment_titleIconResId", -1);
			titleColor = savedInstanceState.getInt("HelpDialgFragment_titleColor", -1);
			wantBackground = savedInstanceState.getBoolean("HelpDialgFragment_wantBackground", true);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// pass it along
		super.onCreateView(inflater, container, savedInstanceState);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "HelpDialogFragment", "onCreateView");

		// establish layout
		View view = inflater.inflate(getLayoutResId(), container, false);
		this.bindRootLayout(view);

		// extract child views
		WebView webView = (WebView) view.findViewById(R.id.help_webView);
		TextView titleText = (TextView) view.findViewById(R.id.help_title);
		ImageView iconImage = (ImageView) view.findViewById(R.id.help_icon);
		LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.help_titleLayout);
		Button closeButton = (Button) view.findViewById(R.id.help_close);
		closeButton.setBackgroundResource(this.getButtonBackground());
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			// on close press
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});

		// we are about to show ourselves
		this.setShowsDialog(true);

		// setup web view
		MainActivity activity = (MainActivity) this.getActivity();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new WebChromeClient());
		// Pages call launchApp and launchFragment on the object exposed under this name.
		webView.addJavascriptInterface(new WebAppInterface(activity), "Tech149Android");
		webView.loadUrl(url);

		// add contents
		if (!Utility.isEmpty(title))
		{
			titleText.setText(title);
			// The rounded background and the icon are set only when a title exists; without a
			// title the whole title layout is hidden.
			if (wantBackground) Utility.setViewBackgroundDrawable(
				iconImage,
				DesignTheme.createRoundedRectDrawable(4));
			if (titleIconResId != -1) iconImage.setImageResource(titleIconResId);
			if (titleColor != -1) iconImage.setColorFilter(titleColor);
		}
		else
		{
			titleLayout.setVisibility(View.GONE);
		}

		// page name for analytics
		String reqPage = url == null ? "null" : url.replace("file:///android_asset/", "");
		// Maps the requested page to a fixed analytics label. The first matching branch wins, and
		// upgrade and registerInfo pages get the version code appended. Any other page is logged
		// by its URL with the asset prefix removed.
		if (reqPage.contains("m_upgrade"))
			reqPage = "upgrade_" + String.valueOf(AppConfig.getVersionCode());
		else if (reqPage.contains("request=registerInfo"))
			reqPage = "registerInfo_" + String.valueOf(AppConfig.getVersionCode());
		else if (reqPage.contains("request=notifyMinDelays"))
			reqPage = "notifyMinDelays";
		else if (reqPage.contains("request=designApp"))
			reqPage = "designApp";
		else if (reqPage.contains("request=designWidgets"))
			reqPage = "designWidgets";
		else if (reqPage.contains("request=calExport"))
			reqPage = "calExport";
		else if (reqPage.contains("request=eventWeatherForecast"))
			reqPage = "eventWeatherForecast";
		else if (reqPage.contains("request=eventWeatherHistorical"))
			reqPage = "eventWeatherHistorical";
		else if (reqPage.contains("request=notify_samsung"))
			reqPage = "notify_samsung";
		activity.logViewItemById("HelpDialogFragment", "help", reqPage);

		// and we're outta here!
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// save it away off to the bundle
		super.onSaveInstanceState(outState);
		outState.putString("HelpDialgFragment_url", url);
		// Only a non-null title is stored, because onCreate reads a missing key back as null.
		if (title != null)
			outState.putString("HelpDialgFragment_title", title);
		outState.putInt("HelpDialgFragment_titleIconResId", titleIconResId);
		outState.putInt("HelpDialgFragment_titleColor", titleColor);
		outState.putBoolean("HelpDialgFragment_wantBackground", wantBackground);
	}

	/**
	 * The JavaScript bridge between our dialog and a web view.
	 */
	public class WebAppInterface
	{
		WebAppInterface(MainActivity activity)
		{

		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void launchApp(String packName)
		{
			// Removing before posting keeps at most one launch queued; calls that arrive before it
			// runs overwrite pendingPackage, so only the latest package launches.
			handler.removeCallbacks(launchAppTask);
			pendingPackage = packName;
			handler.post(launchAppTask);
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void launchFragment(int fragId)
		{
			// Same pattern as launchApp: the newest fragment id replaces any id that has not been
			// launched yet.
			handler.removeCallbacks(launchFragmentTask);
			pendingFragmentId = fragId;
			handler.post(launchFragmentTask);
		}
	}

	/**
	 * Returns the default view layout resource ID for this dialog.
	 * @return layout resource
	 */
	protected int getLayoutResId()
	{
		// Subclasses can override this to inflate another layout, but it must still contain every
		// help_ view id that onCreateView looks up.
		return R.layout.dialog_help;
	}
}
