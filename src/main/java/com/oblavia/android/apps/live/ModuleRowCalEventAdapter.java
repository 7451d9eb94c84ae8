package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.framework.DebugLog.LogCategory.LIFECYCLE;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Geocode;
import com.oblavia.android.apps.live.model.VenueProposal;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.NetworkImageTarget;
import com.oblavia.android.apps.live.widget.NetworkImageView;
import com.oblavia.android.apps.live.widget.RecyclingPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pager adapter with one page per calendar event. Each page view carries an EventViewHolder as its
 * tag, and every clickable child routes through onRowChildClick, which dispatches on the view id.
 */
public class ModuleRowCalEventAdapter extends RecyclingPagerAdapter
{
	// Strings.
	private static String weatherTitle;
	/**
	 * These are static and loaded only while null. Every later adapter reuses the values read by
	 * the first one.
	 */
	private static String weatherLocalityFormat;
	private static String placesLabel;

	private MainActivity activity;
	private final LayoutInflater inflater;
	private List<PaddedInstance> instances;


	private class EventViewHolder
	{
		public PaddedInstance instance;

		NetworkImageView eventIcon;
		FrameLayout eventIconFrame;
		DayIconView dayOfMonthIcon;
		TextView titleText;
		TextView bigText;
		TextView detailText;
		TextView locationText;
		ImageView locationIcon;

		LinearLayout action1Layout;
		ImageView action1Icon;
		TextView action1Line1;
		TextView action1Line2;

		TextView deepLinksTitle;
		LinearLayout deepLinksLayout;
		NetworkImageView deepLinksIcon;
		ImageView[] deepLinkFsIcons;
		TextView deepLinksText;
		LinearLayout sponsoredAppLayout;
		NetworkImageView sponsoredAppIcon;
		TextView sponsoredAppText1;
		TextView sponsoredAppText2;


		/**
		 * One slot backs the single action row. It is cleared at the start of every bind so a
		 * recycled page does not keep the previous event's action.
		 */
		private final SummaryItem[] actionSlots = new SummaryItem[1];


		/** Takes the action slot data in 'actionSlots' and copies to the layout. */
		private void bindActionSlots()
		{
			SummaryItem.bindTo(actionSlots[0], action1Layout, action1Icon, action1Line1, action1Line2);
		}


		/** Sets the data in an action slot. */
		void setActionSlot(int index, String mainText, String subtext, int textColor)
		{
			// An empty main text leaves the slot unchanged. After clearActionSlot it stays null.
			if (Utility.isEmpty(mainText))
				return;

			SummaryItem newItem = new SummaryItem(mainText, subtext, textColor);

			// 0 and < 0 map to 0, > 0 maps to 1.
			index = index > 0 ? 1 : (index < 0 ? 0 : index);
			actionSlots[index] = newItem;
		}

		void setActionIcon(int index, Bitmap bitmap)
		{
			setActionIconTinted(index, bitmap, -1);
		}

		void setActionIconTinted(int index, Bitmap bitmap, int neutralColor)
		{
			// An icon attaches only to a slot that already exists, so setActionSlot must run
			// before setActionIcon or setActionIconTinted.
			if (bitmap == null)
				return;
			// 0 and < 0 map to 0, > 0 maps to 1.
			index = index > 0 ? 1 : (index < 0 ? 0 : index);
			SummaryItem item = actionSlots[index];
			if (item == null)
				return;
			item.setBitmap(bitmap);
			// -1 is the sentinel for "no override", which is what setActionIcon passes.
			if (neutralColor != -1)
				item.setIconResId(neutralColor);
		}

		void clearActionSlot()
		{
			actionSlots[0] = null;
		}

		void setActionTintColor(int index, int color)
		{
			// Only index 0 has an icon view; any other index is ignored.
			if (index == 0 && action1Icon != null)
				action1Icon.setColorFilter(color);
		}
	}




	ModuleRowCalEventAdapter(MainActivity context)
	{
		this.activity = context;
		inflater = (LayoutInflater)this.activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		instances = new ArrayList<>();
		loadStrings(this.activity);
	}



	/** Returns the attendance status text for the given event, or null. */
	private String describeWeather(Tech149Event event)
	{
		if (event == null || !event.hasAttendees() || event.getAttendeeCount() < 1)
			return null;
		if (event.getStatus() == 16)
			return null;
		String statusText = AttendeeUtil.getStatusText(activity,
				event.getStatus(), false);
		return statusText;
	}



	private PaddedInstance findInstanceForView(View view)
	{
		// Walk up from the clicked child until a view tagged with a holder is found. Deep-link
		// icons carry String tags, so the instanceof test is what skips them. The walk ends when
		// the parent is null.
		while (view != null)
		{
			Object tag = view.getTag();
			if (tag instanceof EventViewHolder)
				return ((EventViewHolder)tag).instance;
			view = (View)view.getParent();
		}

		return null;
	}



	/** Load application-level constants on first use. */
	private void loadStrings(Context context)
	{
		Resources resources = context.getResources();
		// Each string is read only while its field is still null.
		if (weatherTitle == null)
			weatherTitle = resources.getString(R.string.moduleAction_calEventWeather);
		if (weatherLocalityFormat == null)
			weatherLocalityFormat = resources.getString(R.string.moduleAction_calEventWeatherLocality);
		if (placesLabel == null)
			placesLabel = resources.getString(R.string.calEvent_places);
	}



	private void onWeatherOrGreetingsAction(PaddedInstance instance)
	{
		Bundle data = new Bundle();

		// Uses the same isWeatherCurrent and "birthday" tests as bindRow, so a tap matches what the
		// action row shows. If neither applies, an empty bundle is still published.
		if (instance.isWeatherCurrent())
		{
			DebugLog.log(LIFECYCLE, "ModuleRowCalEventAdapter", "onActionWeather");
			data.putInt("MainActivity_fragmentNew", 5);
			data.putParcelable("MainActivity_eventInstance", instance);
		}
		else
		{
			Tech149Event event = instance.getEvent();
			if (event != null)
			{
				boolean isBirthday = Utility.stringEquals(event.getLocationCat(), "birthday");
				if (isBirthday)
				{
					DebugLog.log(LIFECYCLE, "ModuleRowCalEventAdapter", "onActionGreetings");
					activity.logEvent("ModuleRowCalEventAdapter", "birthday", "tech149_send_greetings");
					data.putInt("MainActivity_fragmentNew", 36);
					data.putLong("MainActivity_eventId", instance.getEventId());
				}
			}
		}

		EventBus.publish("event_fragment", data);
	}



	private void onRowChildClick(View view)
	{
		PaddedInstance instance = findInstanceForView(view);
		if (instance == null)
			return;

		int id = view.getId();
		switch (id)
		{
		case R.id.module_cal:
			openEventDetails(instance);
			break;
		case R.id.module_action1Layout:
			onWeatherOrGreetingsAction(instance);
			break;
		case R.id.moduleCal_locationLayout:
			openEventOrDetails(instance);
			break;
		case R.id.moduleCal_locationDeepLinksFs1:
		case R.id.moduleCal_locationDeepLinksFs2:
		case R.id.moduleCal_locationDeepLinksFs3:
			openFoursquareDeepLink(view, instance);
			break;
		case R.id.moduleCal_locationDeepLinksIcon:
			openVenueDeepLink(view, instance);
			break;
		case R.id.moduleCal_locationDeepLinksText1:
			openGooglePlaceDeepLink(instance);
			break;
		case R.id.moduleCal_sponsoredApp:
			openSponsoredApp(instance);
			break;
		}
	}



	private void openEventDetails(PaddedInstance instance)
	{
		EventActions2.showEventActions(activity, "ModuleRowCalEventAdapter", instance, false);
	}



	private void openFoursquareDeepLink(View view, PaddedInstance instance)
	{
		// Read out the category from the icon.
		String category = (view.getTag() != null ? (String)view.getTag() : "null");

		DebugLog.log(LIFECYCLE, "ModuleRowCalEventAdapter",
				"onDeepLinkFoursquareClicked category=" + category);
		Bundle data = new Bundle();
		data.putInt("MainActivity_fragmentNew", 2);
		data.putParcelable("MainActivity_eventInstance", instance);
		if (!Utility.stringEquals(category, "null"))
			data.putString("MainActivity_venueListCategory", category);

		EventBus.publish("event_fragment", data);
	}



	private void openGooglePlaceDeepLink(PaddedInstance instance)
	{
		DebugLog.log(LIFECYCLE, "ModuleRowCalEventAdapter", "onDeepLinkGPlaceClicked");
		openPlaceUrl(instance);
	}



	private void openVenueDeepLink(View view, PaddedInstance instance)
	{
		// Read out the category ID from the icon.
		String vcategoryId = (view.getTag() != null ? (String)view.getTag() : "null");
		DebugLog.log(LIFECYCLE, "ModuleRowCalEventAdapter",
				"onDeepLinkIconClicked iconType=" + vcategoryId);
		// The proposal is looked up again at click time. If none is stored for the event, the tap
		// does nothing.
		VenueProposal proposal = VenueProposal.findByEventId(activity, instance.getEventId());
		if (proposal == null)
			return;

		Bundle data = new Bundle();
		data.putInt("MainActivity_fragmentNew", 2);
		data.putParcelable("MainActivity_eventInstance", instance);
		data.putString("MainActivity_venueListCategory", proposal.getVenueName(activity));
		data.putLong("MainActivity_venue", proposal.getVenueId());
		EventBus.publish("event_fragment", data);

		// The proposal action is reported only after the fragment request is published.
		VenueApi.sendVenueAction(1, proposal.getProposalId());
	}


	private void openEventOrDetails(PaddedInstance instance)
	{
		Tech149Event event = instance.getEvent();
		if (event == null)
			return;
		boolean hasAddress = event.hasLocation();
		boolean hasPlayServices = GooglePlayServices.isGooglePlayAvailable(activity);

		if (!hasAddress || !hasPlayServices)
		{
			// no address known, or Google Play Maps is not available.
			// Show the Event Details page instead.
			openEventDetails(instance);
		}
		else
		{
			// Set fragment type and data in the hand-off bundle.
			Bundle data = new Bundle();
			data.putInt("MainActivity_fragmentNew", 9);
			data.putParcelable("MainActivity_eventInstance", instance);

			EventBus.publish("event_fragment", data);
		}
	}


	private void openSponsoredApp(PaddedInstance instance)
	{
		DebugLog.log(LIFECYCLE, "ModuleRowCalEventAdapter", "onSponsoredApp");
		VenueProposal proposal = VenueProposal.findByEventId(activity, instance.getEventId());
		if (proposal == null)
			return;
		// Only type 1 proposals open an app. This matches bindRow, where type 1 shows the
		// sponsored-app card.
		if (proposal.getProposalType() != 1)
			return;	// not an app proposal

		// Open Google Play (or the app, if already installed).
		String appPackage = proposal.getAppPackage();
		// If the app is installed it is launched; otherwise its store listing opens. The analytics
		// label differs between the two paths.
		if (PackageHelper.isPackageInstalled(activity, appPackage))
		{
			PackageHelper.launchPackage(activity, appPackage);
			activity.logItemEvent("ModuleRowCalEventAdapter", "promotion",
					"tech149_promo_open", appPackage);
		}
		else
		{
			PackageHelper.openStoreListing(activity, appPackage, proposal.getAppDownloadUrl());
			activity.logItemEvent("ModuleRowCalEventAdapter", "promotion",
					"tech149_promo_install", appPackage);
		}

		VenueApi.sendVenueAction(1, proposal.getProposalId());
	}



	/**
	 * Opens the place URL of the geocode for the given calendar entry.
	 * Does nothing if there is no geocode or it has no place URL.
	 * @param instance the calendar instance whose place URL is opened
	 */
	private void openPlaceUrl(PaddedInstance instance)
	{
		if (instance == null)
			return;

		Tech149Geocode geocode = Tech149Geocode.findForEvent(activity, instance.getEvent());
		if (geocode == null)
		{
			DebugLog.log(LIFECYCLE, "ModuleRowCalEventAdapter", "openGPlaceUrl: placeDetails=null");
			return;
		}
		String gPlaceUrl = geocode.getGPlaceUrl();
		if (Utility.isEmpty(gPlaceUrl))
			return;

		// Open the URL.
		CalendarIntents.openUrl(activity, gPlaceUrl);
	}


	private void bindClickListener(View view)
	{
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onRowChildClick(view);
			}

		});
	}



	/**
	 * Binds the data at location 'position' into the view tree 'rowView'.
	 * rowView must carry a view holder matching the row layout.
	 * @param position the index in the backing list to fetch data for
	 * @param rowView the view tree to hold it
	 */
	public void bindRow(int position, View rowView)
	{
		// rowView must come from createRowView, which attaches the holder as its tag.
		EventViewHolder vh = (EventViewHolder)rowView.getTag();
		// Cleared before the early returns below.
		vh.clearActionSlot();

		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null)
			return;
		PaddedInstance instance = getInstance(position);
		// An out-of-range position yields null from getInstance, and then nothing is bound.
		if (instance == null || instance.getEvent() == null)
			return;

		// Take the data into local variables and calculate formatted values.
		Tech149Event event = instance.getEvent();
		Tech149Category category = Tech149Category.findByName(activity,
				session.getUserId(), event.getEventCat());
		String title = event.getTitle();
		String bigTextText = EventDateTimeText.eventDateRangeText(activity,
				instance, 0);
		String countdownText = EventDateTimeText.countdownText(activity, instance);
		String eventDateText = EventDateTimeText.eventDateSummary(activity, instance);
		String timeText = Utility.joinNonEmpty(eventDateText, countdownText, " \u2022 ");

		String weatherText = describeWeather(event);

		String locationText = event.getLocationText();

		String detailText1 = Utility.joinNonEmpty(timeText, weatherText, " \u2022 ");

		// Bind the time/date texts.
		vh.instance = instance;

		// Bind the event icon and date icon into the view holder.
		EventIcons2.bindInstanceIcon(activity, instance, 100,
				vh.eventIconFrame, vh.eventIcon, vh.dayOfMonthIcon);
		// Redraw the frame after the icon binding changes its contents.
		vh.eventIconFrame.invalidate();


		// Bind the event data.
		EventDateTimeText.setTextWithSmallAmPm(vh.bigText, bigTextText);

		// Use the category icon if one exists, otherwise the location icon,
		// otherwise a default in the color of the event.
		if (category != null && category.getIcon(activity) != null)
		{
			Utility.clearViewBackground(vh.locationIcon);
			vh.locationIcon.clearColorFilter();
			vh.locationIcon.setImageBitmap(category.getIcon(activity));
		}
		else if (!Utility.isEmpty(locationText))
		{
			// Event has a location. Display the "location icon".
			EventIcons eventIcons = new EventIcons(activity, instance);
			eventIcons.setIconView(activity, vh.locationIcon);
		}
		else
		{
			// Show a default in the color of the event.
			Utility.clearViewBackground(vh.locationIcon);
			vh.locationIcon.clearColorFilter();
			vh.locationIcon.setImageBitmap(EventIcons2.renderEventBitmap(activity, event, 28));
		}

		// If the underlying event has no location, use the calendar name.
		if (Utility.isEmpty(locationText))
		{
			Tech149Calendar calendar = event.getCalendar(activity);
			if (calendar != null)
				locationText = calendar.getCalName();
		}

		vh.titleText.setText(title != null ? title : "");
		vh.detailText.setText(detailText1 != null ? detailText1 : "");
		vh.locationText.setText(locationText != null ? locationText : "");

		// Bind weather (if active).
		if (instance.isWeatherCurrent())
		{
			String weatherMessage = instance.getWeatherText();
			String temperatureText = instance.getTemperature();
			String weatherLocality = instance.getWeatherLocality();
			PaddedInstance.TimeForWeatherData timeForWeather =
					instance.getTimeForWeatherData();

			String combinedWeatherMessage = Utility.joinNonEmpty(weatherMessage, temperatureText, " \u2022 ");
			String weatherTitleText = null;

			// mInfo == 0 gets a date/time title. Otherwise the locality title is used, and the
			// generic title only when there is no locality.
			if (timeForWeather != null && timeForWeather.mInfo == 0)
			{
				String dateText = EventDateTimeText.formatDate(timeForWeather.mTimeInMillis, false);
				String timeText2 = EventDateTimeText.formatTimeNow(timeForWeather.mTimeInMillis);
				weatherTitleText = activity.getString(R.string.weather_historicalDateTime, dateText, timeText2);
			}
			else if (!Utility.isEmpty(weatherLocality))
			{
				// Locale.US keeps the formatting independent of the device locale.
				weatherTitleText = String.format(Locale.US, weatherLocalityFormat, weatherLocality);
			}
			else
			{
				weatherTitleText = weatherTitle;
			}


			vh.setActionSlot(0, weatherTitleText, combinedWeatherMessage, DesignTheme.getTextColorForMode());
			vh.setActionTintColor(0, DesignTheme.getActionIconColor());

			// Bind the small icon for the action row.
			Bitmap temp = instance.getWeatherBitmap(activity, 36);
			vh.setActionIconTinted(0, temp, ThemeColors.iconTintColor);
		}
		else if (Utility.stringEquals(event.getLocationCat(), "birthday"))
		{
			Resources res = activity.getResources();
			String labelText = res.getString(R.string.moduleAction_birthdayMessage);
			String detailText = res.getString(R.string.moduleAction_birthdayMessageShareGreetings);
			Bitmap temp = Utility.getResourceBitmap(res, R.drawable.action_message_40, 40, true);

			vh.setActionSlot(0, labelText, detailText, DesignTheme.getTextColorForMode());
			vh.setActionTintColor(0, DesignTheme.getActionIconColor());
			vh.setActionIcon(0, temp);
		}

		// Bind venue link section (if active).

		VenueProposal proposal = null;
		boolean venueSponsoredAppActive = false;
		boolean venueTypeActive = false;
		// Proposals are considered only when the instance reports isVenueClosed and proposals are
		// enabled. Otherwise both proposal areas are hidden.
		if (instance.isVenueClosed() && VenueApi.areVenueProposalsEnabled(activity))
		{
			proposal = VenueProposal.findByEventId(activity, instance.getEventId());
			if (proposal != null)
			{
				// Type 0 drives the venue links and type 1 the sponsored-app card. Any other type
				// shows neither.
				venueTypeActive = (proposal.getProposalType() == 0);
				venueSponsoredAppActive = (proposal.getProposalType() == 1);
			}
		}

		// First, consider the case of an App proposal.
		// The proposal must have an app package, an image URL and two teaser lines.
		if (venueSponsoredAppActive)
		{
			String appPackage = proposal.getAppPackage();
			String imageUrl = proposal.getImageUrl();
			String textLine1 = proposal.getAppTeaser1();
			String textLine2 = proposal.getAppTeaser2();
			// All four fields are required. If any is empty, the card is hidden even though the
			// type is 1.
			if (Utility.isEmpty(appPackage) || Utility.isEmpty(imageUrl) || Utility.isEmpty(textLine1) || Utility.isEmpty(textLine2))
			{
				// Fields missing - don't activate this area.
				vh.sponsoredAppLayout.setVisibility(View.GONE);
			}
			else
			{
				// Show the sponsored app card.
				vh.sponsoredAppLayout.setVisibility(View.VISIBLE);

				// Bind the app icon.
				// If the target application already exists on the device, set the icon bitmap directly.
				Drawable appIconDrawable = PackageHelper.getAppIcon(activity, appPackage);
				if (appIconDrawable != null)
				{
					int ICON_SIZE_DP = 55;
					// Density scaling, e.g. 55 dp at density 2.0 gives 110 px. At 1.5 it gives 82
					// px, because the cast drops the .5.
					int ICON_SIZE_PX = (int)(ICON_SIZE_DP * AppConfig.getDensity());
					Bitmap sourceBitmap = Utility.drawableToBitmap(appIconDrawable, ICON_SIZE_PX, ICON_SIZE_PX);
					vh.sponsoredAppIcon.setBitmapTarget(sourceBitmap);
				}
				else
				{
					// Otherwise, pass the app icon URL to the image view and let it request the icon
					// from the network.
					vh.sponsoredAppIcon.setNetworkImageTarget(new NetworkImageTarget(imageUrl));
				}

				// Bind the text.
				vh.sponsoredAppText1.setTextColor(DesignTheme.getTextColorForMode());
				vh.sponsoredAppText1.setText(textLine1);
				vh.sponsoredAppText2.setText(textLine2);
			}
		}
		else
		{
			// No app type proposal.
			vh.sponsoredAppLayout.setVisibility(View.GONE);
		}

		// Next, consider the case of a venue proposal.
		// The Foursquare provider must be enabled to activate.
		// Show the whole section or hide, rather than setting body icons individually.
		boolean deepLinksSectionActive = !venueSponsoredAppActive
				&& VenueApi.isProviderEnabled(activity, 2) && venueTypeActive;
		if (deepLinksSectionActive)
		{
			int iconSize = 40;
			Drawable buttonDrawable = DesignTheme.getButtonDrawable(iconSize);

			vh.deepLinksLayout.setVisibility(View.VISIBLE);
			vh.deepLinksTitle.setVisibility(View.VISIBLE);
			vh.deepLinksTitle.setTextColor(DesignTheme.getTextColorForMode());
			vh.deepLinksTitle.setText(placesLabel);

			String imageUrl = proposal.getImageUrl();
			// Only null hides the proposal icon.
			if (imageUrl != null)
			{
				vh.deepLinksIcon.setVisibility(View.VISIBLE);
				vh.deepLinksIcon.setNetworkImageTarget(new NetworkImageTarget(imageUrl));
				// openVenueDeepLink reads this tag back only for its log line.
				vh.deepLinksIcon.setTag("dl_vprop");
			}
			else
			{
				vh.deepLinksIcon.setVisibility(View.GONE);
			}

			// Up to 3 category icons.
			String[] categories = proposal.getCategories();
			// Caps the icons at the three slots, e.g. 5 categories show 3, 2 show slots 0 and 1
			// and hide slot 2, and null shows none.
			int numFsIcons = Math.min(3, categories != null ? categories.length : 0);

			for (int i = 0; i < 3; i++)
			{
				// A slot missing from the layout is skipped.
				if (vh.deepLinkFsIcons[i] == null)
					continue;
				if (i >= numFsIcons)
				{
					vh.deepLinkFsIcons[i].setVisibility(View.GONE);
					continue;	// leave gone
				}
				vh.deepLinkFsIcons[i].setVisibility(View.VISIBLE);
				Utility.setViewBackgroundDrawable(vh.deepLinkFsIcons[i], buttonDrawable);

				vh.deepLinkFsIcons[i].setImageResource(VenueApi.getCategoryIcon(categories[i]));
				// The tag carries the category to openFoursquareDeepLink.
				vh.deepLinkFsIcons[i].setTag(categories[i]);
			}
		}
		else
		{
			// Don't show anything.
			vh.deepLinksLayout.setVisibility(View.GONE);
		}

		// Runs after both branches, so the row reflects the weather, birthday or cleared slot.
		vh.bindActionSlots();

		// Enqueue an enrich scan.
		EvUtilEnrichEvent.enqueueEnrich(activity, instance, 0);

		// Reset the layout of the view tree.
		Utility.invalidateViewTree(rowView);
	}


	public PaddedInstance getInstance(int position)
	{
		if (position > instances.size() - 1 || position < 0)
			return null;

		return instances.get(position);
	}



	/** Scans for and returns the position of 'instance', or -1 if not found. */
	int indexOfInstance(PaddedInstance instance)
	{
		if (instance == null)
			return -1;
		// Matching is by reference, not equals(). An equal but distinct instance is not found.
		int size = getCount();
		for (int i = 0; i < size; i++)
			if (instances.get(i) == instance)
				return i;
		return -1;
	}



	public View createRowView(ViewGroup root)
	{
		View rowView = inflater.inflate(R.layout.module_cal_event, root, false);

		// Construct a view holder.
		EventViewHolder vh = new EventViewHolder();
		vh.eventIconFrame = (FrameLayout)rowView.findViewById(R.id.moduleCal_eventIconFrame);
		vh.eventIcon = (NetworkImageView)rowView.findViewById(R.id.module_icon);
		vh.dayOfMonthIcon = (DayIconView)rowView.findViewById(R.id.moduleCal_dayOfMonth);
		vh.titleText = (TextView)rowView.findViewById(R.id.title);
		vh.bigText = (TextView)rowView.findViewById(R.id.module_bigText);
		vh.detailText = (TextView)rowView.findViewById(R.id.module_detailText1);
		vh.locationText = (TextView)rowView.findViewById(R.id.moduleCal_locationText);
		vh.locationIcon = (ImageView)rowView.findViewById(R.id.moduleCal_locationIcon);
		LinearLayout locationLayout = (LinearLayout)rowView.findViewById(R.id.moduleCal_locationLayout);

		vh.action1Line1 = (TextView)rowView.findViewById(R.id.module_action1Line1);
		vh.action1Line2 = (TextView)rowView.findViewById(R.id.module_action1Line2);
		vh.action1Icon = (ImageView)rowView.findViewById(R.id.module_action1Icon);
		vh.action1Layout = (LinearLayout)rowView.findViewById(R.id.module_action1Layout);

		DesignTheme.setTextSizeScaled(activity, vh.titleText, 24);
		DesignTheme.setTextSizeScaled(activity, vh.bigText, 30);
		DesignTheme.setTextSizeScaled(activity, vh.detailText, 14);
		DesignTheme.setTextSizeScaled(activity, vh.locationText, 14);
		DesignTheme.setTextSizeScaled(activity, vh.action1Line1, 14);
		DesignTheme.setTextSizeScaled(activity, vh.action1Line2, 12);

		vh.deepLinksTitle = (TextView)rowView.findViewById(R.id.moduleCal_locationDeepLinksTitle);
		vh.deepLinksLayout = (LinearLayout)rowView.findViewById(R.id.moduleCal_locationDeepLinks);
		vh.deepLinksIcon = (NetworkImageView)rowView.findViewById(R.id.moduleCal_locationDeepLinksIcon);

		// The size 3 matches the loop bound and the Math.min(3, ...) in bindRow.
		vh.deepLinkFsIcons = new ImageView[3];
		vh.deepLinkFsIcons[0] = (ImageView)rowView.findViewById(R.id.moduleCal_locationDeepLinksFs1);
		vh.deepLinkFsIcons[1] = (ImageView)rowView.findViewById(R.id.moduleCal_locationDeepLinksFs2);
		vh.deepLinkFsIcons[2] = (ImageView)rowView.findViewById(R.id.moduleCal_locationDeepLinksFs3);
		vh.deepLinksText = (TextView)rowView.findViewById(R.id.moduleCal_locationDeepLinksText1);
		vh.sponsoredAppLayout = (LinearLayout)rowView.findViewById(R.id.moduleCal_sponsoredApp);
		vh.sponsoredAppIcon = (NetworkImageView)rowView.findViewById(R.id.moduleCal_sponsoredAppIcon);
		vh.sponsoredAppText1 = (TextView)rowView.findViewById(R.id.moduleCal_sponsoredAppText1);
		vh.sponsoredAppText2 = (TextView)rowView.findViewById(R.id.moduleCal_sponsoredAppText2);

		DesignTheme.setTextSizeScaled(activity, vh.deepLinksTitle, 14);
		DesignTheme.setTextSizeScaled(activity, vh.deepLinksText, 15);
		DesignTheme.setTextSizeScaled(activity, vh.sponsoredAppText1, 14);
		DesignTheme.setTextSizeScaled(activity, vh.sponsoredAppText2, 12);


		// Listen for a click on the row.
		bindClickListener(rowView);
		bindClickListener(locationLayout);
		bindClickListener(vh.sponsoredAppLayout);
		bindClickListener(vh.action1Layout);
		bindClickListener(vh.deepLinkFsIcons[0]);
		bindClickListener(vh.deepLinkFsIcons[1]);
		bindClickListener(vh.deepLinkFsIcons[2]);
		bindClickListener(vh.deepLinksText);
		bindClickListener(vh.deepLinksIcon);

		// Save the view holder onto the view.
		rowView.setTag(vh);

		// Hook into the existing design theme.
		DesignTheme.applyThemeToView(rowView);
		return rowView;
	}



	public void setInstances(List<PaddedInstance> instances)
	{
		// The old list is cleared first. A null list leaves the adapter empty and refreshes the
		// views before returning.
		this.instances.clear();
		if (instances == null)
		{
			refreshViews();
			return;
		}

		for (PaddedInstance instance: instances)
		{
			// Only instances whose isNotMultidayPiece is true are kept.
			if (!instance.isNotMultidayPiece())
				continue;

			this.instances.add(instance);
		}
		// Cause a view refresh.
		refreshViews();
	}

	/** Tells the pager the page count changed and rebinds the pages it already shows. */
	private void refreshViews()
	{
		notifyDataSetChanged();
		refreshAll();
	}

	@Override
	public int getCount()
	{
		return instances.size();
	}

	@Override
	public View createView(int position, View recyclingView, ViewGroup parent)
	{
		// A recycled view already carries its holder; a new one is built only when there is none.
		if (recyclingView == null)
			recyclingView = createRowView(parent);

		// Bind the row data.
		int row = position;
		bindRow(row, recyclingView);
		return recyclingView;
	}

	@Override
	public boolean shouldRefresh(int logicalPosition, View recyclingView, long userData)
	{
		PaddedInstance instance = getInstance(logicalPosition);
		if (instance == null)
			return false;
		// A page refreshes only when its userData equals the event id at that position.
		// Out-of-range positions never refresh.
		return instance.getEventId() == userData;
	}

}
