/*
 * Fills a list with mixed rows: an optional event header, app rows, and venue rows from two
 * providers, each with its own layout and view holder. setData clears the adapter and the bitmap
 * cache, then adds a header when an event and an active session exist. It then adds apps matched
 * through a category mapping, and venues whose provider is enabled and that are not farther than
 * 5000 metres, marking each venue as attached to the event or not, and sorts everything with
 * itemComparator. getView dispatches on VenueListItem.type; a row with no cached bitmap starts a
 * PhotoLoadTask keyed by venue id, which fills bitmapCache off the UI thread and then calls
 * listener.onPhotoLoaded so the caller can rebind that row. Clicking a row's attach footer toggles
 * the stored event property, flips the item's flag and notifies the listener.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149App;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.VenueItemBase;
import com.oblavia.android.apps.live.model.VenueItemFoursquare;
import com.oblavia.android.apps.live.model.VenueItemYelp;
import com.oblavia.android.apps.live.ratings.RatingBitmaps;
import com.oblavia.android.apps.live.ratings.VenueCategoryLabels;
import com.oblavia.android.apps.live.weather.WeatherIconHelper;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.ImageLoaderKt;
import com.oblavia.android.apps.live.widget.ImageRequest;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The lint suppression covers the HashMap<Long, ...> maps below, which are keyed by venue or app
 * id.
 */
@SuppressLint("UseSparseArrays")
public class VenueListAdapter extends ArrayAdapter<VenueListAdapter.VenueListItem>
{
	/**
	 * View holder for an app row; appId lets isViewForVenue check that a recycled view still shows
	 * a given app's server id.
	 */
	private class AppViewHolder
	{
		ImageView icon;
		TextView title;
		TextView subTitle;
		TextView distance;
		TextView publisher;
		long appId;
	}

	/**
	 * View holder for a Foursquare row; venue is rebound on every getView, so onAttachClicked and
	 * isViewForVenue can read which venue the row shows straight from the view tag.
	 */
	private class FoursquareViewHolder
	{
		VenueItemBase venue;
		ImageView icon;
		TextView name;
		TextView category;
		TextView distance;
		TextView userCount;
		TextView rating;
		ImageView attachedIcon;
		TextView attachText;
		ImageView attachIcon;
	}

	/**
	 * View holder for the single event header row built by getHeaderView.
	 */
	private class HeaderViewHolder
	{
		FrameLayout iconFrame;
		NetworkImageView icon;
		DayIconView dayIcon;
		TextView title;
		TextView bigText;
		TextView detailText1;
		TextView detailText2;
		TextView weatherTemp;
		ImageView weatherIcon;
		ImageView categoryIcon;
		TextView categoryHeader;
		TextView categorySubHeader;
	}

	/**
	 * View holder for a Yelp row; stars holds the five rating ImageViews that getYelpView fills
	 * from RatingBitmaps.
	 */
	private class YelpViewHolder
	{
		VenueItemBase venue;
		ImageView icon;
		TextView name;
		TextView category;
		TextView distance;
		TextView reviewCount;
		ImageView[] stars;
		ImageView attachedIcon;
		TextView attachText;
		ImageView attachIcon;
	}

	/**
	 * Model for one row: type picks the layout and decides whether venue or app is used, attached
	 * drives the footer state, and distance and attached drive the sort order.
	 */
	public static class VenueListItem
	{
		public boolean attached;
		public VenueItemBase venue;
		public Tech149App app;
		/**
		 * Metres from the reference location set by updateDistance, or -1 when no location was
		 * known; itemComparator sorts ascending, so -1 rows come before measured rows within the
		 * same attached group.
		 */
		public int distance;
		public int type; // 0 = header, 1 = Foursquare venue, 2 = Yelp venue, 3 = app

		/**
		 * Set by loadBitmap and read by the get*View methods: true selects CENTER_CROP, false
		 * selects CENTER for the row icon.
		 */
		public boolean cropImage;

		/**
		 * Resets attached to false first, then sets it when any prop of the matching kind has a
		 * propId equal to the venue's source id. Example: a type 2 item with source id "abc" and
		 * props (1,"abc") and (2,"abc") skips the first as the wrong kind and matches the second.
		 * A null venue or a null props list leaves it false.
		 */
		private void updateAttached(List<Tech149EventXProp> props)
		{
			attached = false;
			if (venue == null || props == null)
				return;

			for (Tech149EventXProp prop : props)
			{
				// prop type 1 = Foursquare place, 2 = Yelp place
				if ((type == 1 && prop.getPropType() == 1) || (type == 2 && prop.getPropType() == 2))
				{
					if (Utility.stringEquals(prop.getPropId(), venue.getSourceId()))
					{
						attached = true;
						break;
					}
				}
			}
		}

		/**
		 * Called from PhotoLoadTask.doInBackground, so every load here runs off the UI thread. It
		 * returns null for a header item and sets cropImage according to which image was loaded.
		 */
		public Bitmap loadBitmap(Context context)
		{
			Bitmap result = null;
			cropImage = false;
			if (isVenue())
			{
				if (venue == null)
					return null;

				// Try the venue photo first; if none could be loaded, fall back to the category icon.
				if (venue.getPhotoCount() > 0)
				{
					// A photo is tried only when the venue reports at least one, and the item is
					// cast to VenueItemFoursquare because type 1 comes only from provider 2.
					String url = ((VenueItemFoursquare) venue).getPhotoUrl(context, 66, 0, ImageRequest.SizeUnit.UNIT_DP);
					if (!Utility.isEmpty(url))
					{
						result = ImageLoaderKt.loadBitmapSized(url, 66, ImageRequest.SizeUnit.UNIT_DP);
					}
					// cropImage is true only for a loaded photo; the category icon fallback below
					// leaves it false, so that icon is shown centred and uncropped.
					cropImage = (result != null);
				}
				if (result == null)
				{
					String url = ((VenueItemFoursquare) venue).buildIconUrl(88);
					if (!Utility.isEmpty(url))
					{
						result = ImageLoaderKt.loadBitmapSized(url, 44, ImageRequest.SizeUnit.UNIT_DP);
					}
				}
			}
			else if (isYelp())
			{
				if (venue == null)
					return null;

				String url = venue.getIconUrl();
				if (!Utility.isEmpty(url))
				{
					result = ImageLoaderKt.loadBitmapSized(url, 44, ImageRequest.SizeUnit.UNIT_DP);
				}
				// Only an icon loaded from its URL is cropped; the shared default icon assigned
				// next keeps cropImage false.
				cropImage = (result != null);
				if (result == null)
				{
					result = defaultVenueIcon;
				}
			}
			else if (isApp())
			{
				if (app == null)
					return null;

				// The app's own icon bitmap is tried first and the image URL only when that gives
				// null; either source sets cropImage.
				result = app.getIconBitmap(context, 55);
				if (result == null)
				{
					String url = app.getImageUrl();
					if (!Utility.isEmpty(url))
					{
						result = ImageLoaderKt.loadBitmapSized(url, 55, ImageRequest.SizeUnit.UNIT_DP);
					}
				}
				cropImage = (result != null);
			}
			return result;
		}

		/**
		 * App rows report their server id and venue rows their venue id, so both share one key
		 * space in bitmapCache and photoTasks; an item with neither object yields -1.
		 */
		public long getVenueId()
		{
			if (type == 3)
			{
				if (app != null)
					return app.getServerId();
			}
			return (venue != null) ? venue.getVenueId() : -1;
		}

		public int getDistance()
		{
			return distance;
		}

		public boolean isAttached()
		{
			return attached;
		}

		public boolean isVenue()
		{
			return (type == 1);
		}

		public boolean isYelp()
		{
			return (type == 2);
		}

		public boolean isHeader()
		{
			return (type == 0);
		}

		public boolean isApp()
		{
			return (type == 3);
		}

		/**
		 * A null venue or location leaves distance unchanged, so it stays at -1 from the
		 * constructor.
		 */
		public void updateDistance(Location current)
		{
			if (venue == null || current == null)
				return;

			distance = venue.distanceMeters(current);
		}

		public void toggleAttached()
		{
			attached = !attached;
		}

		/**
		 * Provider id 2 gives type 1 and 4 gives type 2; any other provider leaves type at its
		 * default 0. A null item returns before the fields are set, so distance stays 0 instead of
		 * -1.
		 */
		public VenueListItem(VenueItemBase item)
		{
			if (item == null)
				return;

			// provider 2 = Foursquare, 4 = Yelp
			if (item.getProviderId() == 2)
			{
				this.type = 1;
			}
			else if (item.getProviderId() == 4)
			{
				this.type = 2;
			}
			this.venue = item;
			this.attached = false;
			this.distance = -1;
			this.cropImage = false;
		}

		/**
		 * Used with 0 to build the header row in setData.
		 */
		public VenueListItem(int type)
		{
			this.type = type;
			this.attached = false;
			this.distance = -1;
			this.cropImage = false;
		}

		public VenueListItem(Tech149App app)
		{
			if (app == null)
				return;

			this.type = 3;
			this.app = app;
			this.attached = false;
			this.distance = -1;
			this.cropImage = false;
		}
	}

	private final Context context;
	private final LayoutInflater inflater;
	
	/**
	 * A null event means no header row and makes onAttachClicked return without doing anything.
	 */
	private PaddedInstance event = null;
	private String categoryId = null;
	private VenueListListener listener;

	/**
	 * At most one load task per venue id, so repeated getView calls for a row do not start
	 * duplicate loads; it is only touched inside the synchronized loadVenuePhoto.
	 */
	private Map<Long, PhotoLoadTask> photoTasks;
	/**
	 * Wrapped as a synchronized map because PhotoLoadTask writes to it from a background thread
	 * while getView reads it on the UI thread.
	 */
	private Map<Long, Bitmap> bitmapCache;

	/**
	 * These strings and bitmaps are static: the first constructor loads each one from resources,
	 * and later adapters reuse it.
	 */
	private static String userCountFormat;
	private static String reviewCountFormat;
	private static String subHeaderFormat;
	private static String noSubHeader;
	private static String currentLocationLabel;
	private static String attachLabel, removeLabel;
	private static Bitmap defaultVenueIcon;
	private static Bitmap attachIcon, removeIcon;

	/**
	 * onPhotoLoaded is also called after an attach toggle, as the signal to redraw one row.
	 */
	public interface VenueListListener
	{
		public void onAttachmentChanged();
		public void onPhotoLoaded(int position, long venueId);
	}

	@Override
	public int getViewTypeCount()
	{
		// Must agree with the values 0 to 3 from getItemViewType, so the list hands each row a
		// recycled view whose tag holds the matching holder type.
		return 4;
	}

	@Override
	public int getItemViewType(int position)
	{
		VenueListItem item = getItem(position);
		if (item == null)
			return -1;
		
		if (item.isHeader())
			return 0;
		else if (item.isVenue())
			return 1;
		else if (item.isYelp())
			return 2;
		if (item.isApp())
			return 3;
		else
			return -1;
	}

	/**
	 * Each branch casts a recycled view's tag to its own holder, relying on getItemViewType to
	 * hand back only views of the same type.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		final Context context = getContext();
		View result = null;		
		
		VenueListItem item = getItem(position);
		if (item.isHeader())
		{
			result = getHeaderView(context, view, parent);
		}
		else if (item.isVenue())
		{
			result = getFoursquareView(context, view, parent, position, item);
		}
		else if (item.isYelp())
		{
			result = getYelpView(context, view, parent, position, item);	
		}
		else if (item.isApp())
		{
			result = getAppView(context, view, parent, position, item);
		}
		return result;
	}
	
	VenueListAdapter(Context context, VenueListListener listener)
	{
		// Resource id 0 is passed because every row is inflated here rather than by ArrayAdapter.
		super(context, 0);
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
		bitmapCache = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
		photoTasks = new HashMap<Long, PhotoLoadTask>();
		
		Resources resources = context.getResources();
		
		if (userCountFormat == null)
		{
			userCountFormat = resources.getString(R.string.venueList_userCount);
		}
		if (reviewCountFormat == null)
		{
			reviewCountFormat = resources.getString(R.string.venueList_reviewCount);
		}
		if (subHeaderFormat == null)
		{
			subHeaderFormat = resources.getString(R.string.venueCategory_subHeader);
		}
		if (noSubHeader == null)
		{
			noSubHeader = resources.getString(R.string.venueCategory_subHeaderNone);
		}
		if (currentLocationLabel == null)
		{
			currentLocationLabel = resources.getString(R.string.currentLocation);
		}
		if (attachLabel == null)
		{
			attachLabel = resources.getString(R.string.venueList_attachToEvent);
		}
		if (removeLabel == null)
		{
			removeLabel = resources.getString(R.string.venueList_removeFromEvent);
		}
		if (defaultVenueIcon == null)
		{
			defaultVenueIcon = BitmapFactory.decodeResource(resources, R.drawable.yelp_icon_44);
		}
		if (attachIcon == null)
		{
			attachIcon = BitmapFactory.decodeResource(resources, R.drawable.action_attach_24);
		}
		if (removeIcon == null)
		{
			removeIcon = BitmapFactory.decodeResource(resources, R.drawable.close_24);
		}
	}

	/**
	 * The click arrives on the footer layout inside the row, so this walks up through parents
	 * until it finds a view tagged with a venue holder, returning null when none is found.
	 */
	private View findItemView(View view)
	{
		for (View v = view; v != null; v = (View) v.getParent())
		{
			Object tag = v.getTag();
			if (tag != null)
			{
				if (tag instanceof FoursquareViewHolder || tag instanceof YelpViewHolder)
					return v;
			}
		}
		return null;
	}

	private Bitmap getCachedBitmap(long venueId)
	{
		return bitmapCache.get(venueId);
	}

	private View getFoursquareView(Context context, View view, ViewGroup parent, int position, VenueListItem item)
	{
		if (item == null)
			return null;
		VenueItemFoursquare venue = (VenueItemFoursquare)item.venue;
		if (venue == null)
			return null;

		FoursquareViewHolder holder;
		View result;
		if (view == null)
		{
			holder = new FoursquareViewHolder();
			result = inflater.inflate(R.layout.item_venuelist, parent, false);
			holder.name = (TextView) result.findViewById(R.id.venue_name);
			holder.category = (TextView) result.findViewById(R.id.venue_categoryName);
			holder.distance = (TextView) result.findViewById(R.id.venue_distance);
			holder.userCount = (TextView) result.findViewById(R.id.venue_userCount);
			holder.rating = (TextView) result. findViewById(R.id.venue_rating);
			holder.icon = (ImageView) result.findViewById(R.id.venue_icon);
			holder.attachedIcon = (ImageView) result.findViewById(R.id.venue_isAttachedIcon);
			holder.attachText = (TextView) result.findViewById(R.id.fsFooter_attachText);
			holder.attachIcon = (ImageView) result.findViewById(R.id.fsFooter_attachIcon);
			// The tint is applied once at inflation and persists while the view is recycled.
			holder.attachedIcon.setColorFilter(DesignTheme.getActionIconColor());
			holder.attachIcon.setColorFilter(DesignTheme.getActionIconColor());
			LinearLayout layout = (LinearLayout) result.findViewById(R.id.fsFooter_attachLayout);
			// The listener is attached once per inflated view; it resolves the venue from the
			// holder at click time, so a recycled row acts on the venue it currently shows.
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onAttachClicked(v);
				}
			});
			result.setTag(holder);
		}
		else
		{
			result = view;
			holder = (FoursquareViewHolder) result.getTag();
		}
		
		String name = venue.getName();
		String category = venue.getSourceCategoryName();

		String sDistance = VenueCategoryLabels.formatDistance(context, item.getDistance());

		int userCount = venue.getUsersCount();
		double rating = venue.getRating();

		holder.venue = venue;
		holder.name.setText((name != null) ? name : "");
		holder.category.setText((category != null) ? category : "");
		holder.distance.setText((sDistance != null) ? sDistance : "");
		if (userCount > 0)
		{
			// Locale.US keeps the number formatting the same whatever the device locale.
			holder.userCount.setText(String.format(Locale.US, userCountFormat, userCount));
		}
		else
		{
			holder.userCount.setText("");
		}
		if (rating > 0.0)
		{
			holder.rating.setVisibility(View.VISIBLE);
			// Double.toString prints the raw value, for example 8.5 as "8.5".
			String sRating = Double.valueOf(rating).toString();
			holder.rating.setText(sRating);
		}
		else
		{
			holder.rating.setVisibility(View.GONE);
		}
		
		// On a cache hit the bitmap is shown; on a miss the icon becomes INVISIBLE, which keeps
		// its space so the row does not change size, and a load starts whose completion arrives
		// through listener.onPhotoLoaded.
		Bitmap bitmap = getCachedBitmap(venue.getVenueId());				
		if (bitmap != null)
		{
			holder.icon.setVisibility(View.VISIBLE);

			Utility.setViewBackgroundColor(holder.icon, DesignTheme.getActionIconColor());
			if (item.cropImage)
			{
				holder.icon.setScaleType(ScaleType.CENTER_CROP);
			}
			else
			{
				holder.icon.setScaleType(ScaleType.CENTER);
			}
			holder.icon.setImageBitmap(bitmap);
		}
		else
		{
			holder.icon.setVisibility(View.INVISIBLE);
			loadVenuePhoto(position, item);				
		}
		
		// Attached rows show the badge and offer removal; other rows hide the badge and offer
		// attaching, so one footer switches between both actions.
		if (item.isAttached())
		{
			holder.attachedIcon.setVisibility(View.VISIBLE);
			holder.attachText.setText(removeLabel);
			holder.attachIcon.setImageBitmap(removeIcon);
		}
		else
		{
			holder.attachedIcon.setVisibility(View.GONE);
			holder.attachText.setText(attachLabel);
			holder.attachIcon.setImageBitmap(attachIcon);
		}
		
		return result;
	}

	private View getYelpView(Context context, View view, ViewGroup parent, int position, VenueListItem item)
	{
		if (item == null)
			return null;
		VenueItemYelp venue = (VenueItemYelp)item.venue;
		if (venue == null)
			return null;

		View result = null;
		YelpViewHolder holder;
		if (view == null)
		{
			holder = new YelpViewHolder();
			result = inflater.inflate(R.layout.item_venuelist_yelp, parent, false);
			holder.icon = (ImageView) result.findViewById(R.id.venue_icon);
			holder.name = (TextView) result.findViewById(R.id.venue_name);
			holder.category = (TextView) result.findViewById(R.id.venue_categoryName);
			holder.distance = (TextView) result.findViewById(R.id.venue_distance);
			holder.reviewCount = (TextView) result.findViewById(R.id.venue_reviewCount);
			holder.stars = new ImageView[5];
			holder.stars[0] = (ImageView) result.findViewById(R.id.venue_ratingStar1);
			holder.stars[1] = (ImageView) result.findViewById(R.id.venue_ratingStar2);
			holder.stars[2] = (ImageView) result.findViewById(R.id.venue_ratingStar3);
			holder.stars[3] = (ImageView) result.findViewById(R.id.venue_ratingStar4);
			holder.stars[4] = (ImageView) result.findViewById(R.id.venue_ratingStar5);
			holder.attachedIcon = (ImageView) result.findViewById(R.id.venue_isAttachedIcon);
			holder.attachText = (TextView) result.findViewById(R.id.yelpFooter_attachText);
			holder.attachIcon = (ImageView) result.findViewById(R.id.yelpFooter_attachIcon);
			holder.attachedIcon.setColorFilter(DesignTheme.getActionIconColor());
			holder.attachIcon.setColorFilter(DesignTheme.getActionIconColor());
			LinearLayout layout = (LinearLayout) result.findViewById(R.id.yelpFooter_attachLayout);
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onAttachClicked(v);
				}
			});
			result.setTag(holder);
		}
		else
		{
			result = view;
			holder = (YelpViewHolder) result.getTag();
		}
	
		String name = venue.getName();
		String category = venue.getSourceCategoryName();
		
		String sDistance = VenueCategoryLabels.formatDistance(context, item.getDistance());

		int reviewCount = venue.getReviewCount();
		double rating = venue.getRating();
		
		holder.venue = venue;
		holder.name.setText((name != null) ? name : "");
		holder.category.setText((category != null) ? category : "");
		holder.distance.setText((sDistance != null) ? sDistance : "");
		if (reviewCount > 0)
		{
			String sReviews = String.format(Locale.US, reviewCountFormat, reviewCount);
			holder.reviewCount.setText(sReviews);
		}
		else
		{
			holder.reviewCount.setText("");		
		}
		// The loop writes RatingBitmaps.starCount entries into the five-slot stars array; when no
		// bitmaps come back, the star views are left untouched.
		Bitmap[] bitmaps = RatingBitmaps.getRatingBitmaps(context, rating);
		if (bitmaps != null)
		{
			for (int i = 0; i < RatingBitmaps.starCount; i++)
			{
				holder.stars[i].setImageBitmap(bitmaps[i]);
			}
		}

		Bitmap bitmap = getCachedBitmap(venue.getVenueId());				
		if (bitmap != null)
		{
			holder.icon.setVisibility(View.VISIBLE);
			Utility.setViewBackgroundColor(holder.icon, DesignTheme.getActionIconColor());
			if (item.cropImage)
			{
				holder.icon.setScaleType(ScaleType.CENTER_CROP);
			}
			else
			{
				holder.icon.setScaleType(ScaleType.CENTER);
			}
			holder.icon.setImageBitmap(bitmap);
		}
		else
		{
			holder.icon.setVisibility(View.INVISIBLE);
			loadVenuePhoto(position, item);				
		}
		
		if (item.isAttached())
		{
			holder.attachedIcon.setVisibility(View.VISIBLE);
			holder.attachText.setText(removeLabel);
			holder.attachIcon.setImageBitmap(removeIcon);
		}
		else
		{
			holder.attachedIcon.setVisibility(View.GONE);
			holder.attachText.setText(attachLabel);
			holder.attachIcon.setImageBitmap(attachIcon);
		}
		
		return result;
	}

	private View getAppView(Context context, View view, ViewGroup parent, int position, VenueListItem item)
	{
		if (item == null || item.app == null)
			return null;

		View result = null;
		AppViewHolder holder;
		if (view == null)
		{
			holder = new AppViewHolder();
			result = inflater.inflate(R.layout.item_venuelist_app, parent, false);
			holder.title = (TextView) result.findViewById(R.id.app_title);
			holder.subTitle = (TextView) result.findViewById(R.id.app_subTitle);
			holder.distance = (TextView) result.findViewById(R.id.app_distance);
			holder.icon = (ImageView) result.findViewById(R.id.app_icon);
			holder.publisher = (TextView) result.findViewById(R.id.app_publisherName);
			ImageView imageView = (ImageView) result.findViewById(R.id.fsFooter_attachIcon);
			result.setTag(holder);
		}
		else
		{
			result = view;
			holder = (AppViewHolder) result.getTag();
		}

		Tech149App app = item.app;

		String name = app.getTeaser1();
		String category = app.getTeaser2();
		// The prefix is added in code, so the publisher line is never empty.
		String publisher = "Powered by " + app.getPublisherName();

		// Stored so isViewForVenue can match this recycled view against an app id.
		holder.appId = app.getServerId();
		holder.distance.setVisibility(View.GONE);
		holder.title.setText((name != null) ? name : "");
		holder.subTitle.setText((category != null) ? category : "");
		holder.publisher.setText((publisher != null) ? publisher : "");

		// Keyed by the server id, the same value getVenueId returns for type 3, so the task
		// started below fills exactly this cache slot.
		Bitmap bitmap = getCachedBitmap(app.getServerId());
		if (bitmap != null)
		{
			holder.icon.setVisibility(View.VISIBLE);
			if (item.cropImage)
			{
				holder.icon.setScaleType(ScaleType.CENTER_CROP);
			}
			else
			{
				holder.icon.setScaleType(ScaleType.CENTER);
			}
			holder.icon.setImageBitmap(bitmap);
		}
		else
		{
			holder.icon.setVisibility(View.INVISIBLE);
			loadVenuePhoto(position, item);				
		}

		return result;
	}

	/**
	 * Returns null when there is no event; setData adds the header only when an event was given.
	 */
	private View getHeaderView(Context context, View view, ViewGroup parent)
	{
		if (event == null || (event.getEvent() == null))
			return null;

		View result = null;
		HeaderViewHolder holder;
		if (view == null)
		{
			holder = new HeaderViewHolder();
			result = inflater.inflate(R.layout.item_venuelist_header, parent, false);
			holder.iconFrame = (FrameLayout) result.findViewById(R.id.eventHeader_iconFrame);
			holder.icon = (NetworkImageView) result.findViewById(R.id.eventHeader_icon);
			holder.dayIcon = (DayIconView) result.findViewById(R.id.eventHeader_dayOfMonth);
			holder.title = (TextView) result.findViewById(R.id.eventHeader_title);
			holder.bigText = (TextView) result.findViewById(R.id.eventHeader_bigText);
			holder.detailText1 = (TextView) result.findViewById(R.id.eventHeader_detailText1);
			holder.detailText2 = (TextView) result.findViewById(R.id.eventHeader_detailText2);
			holder.weatherTemp = (TextView) result.findViewById(R.id.eventHeader_weatherTemp);
			holder.weatherIcon = (ImageView) result.findViewById(R.id.eventHeader_weatherIcon);
			holder.categoryIcon = (ImageView) result.findViewById(R.id.fs_categoryIcon);
			holder.categoryHeader = (TextView) result.findViewById(R.id.fs_categoryHeader);
			holder.categorySubHeader = (TextView) result.findViewById(R.id.fs_categorySubHeader);
			
			Utility.setViewBackgroundDrawable(holder.categoryIcon, DesignTheme.getButtonDrawable(40));
			result.setTag(holder);
		}
		else
		{
			result = view;
			holder = (HeaderViewHolder) result.getTag();
		}

		final Tech149Event instance = event.getEvent();
		String title = instance.getTitle();
		String bigText = EventDateTimeText.eventDateRangeText(context, event,0);
		String detailText1 = EventDateTimeText.eventDateSummary(context, event);
		String location = instance.getLocationText();
		String sTemp = event.getTemperature();

		EventIcons2.bindInstanceIcon(context, event, 100, holder.iconFrame, holder.icon, holder.dayIcon);
		
		EventDateTimeText.setTextWithSmallAmPm(holder.bigText, bigText);
		holder.title.setText((title != null) ? title : "");
		holder.detailText1.setText((detailText1 != null) ? detailText1 : "");
		// An event without location text shows the current-location label instead.
		holder.detailText2.setText(Utility.isEmpty(location) ? currentLocationLabel : location);
		holder.weatherTemp.setText((sTemp != null) ? sTemp : "");

		WeatherIconHelper.bindWeatherIcon(context, event, 20, holder.weatherIcon);
		final String label = VenueCategoryLabels.getCategoryLabel(context, categoryId);
		holder.categoryHeader.setText((label != null) ? label : "");
		// A count above 1 means the list holds at least one row besides this header, so the
		// regular sub-header is used; otherwise the empty-state text is.
		holder.categorySubHeader.setText((getCount() > 1) ? subHeaderFormat : noSubHeader);
		
		// Foursquare top-level category ids
		if (Utility.stringEquals(categoryId, "4d4b7105d754a06374d81259"))
		{
			holder.categoryIcon.setImageResource(R.drawable.venues_food_44);
		}
		else if (Utility.stringEquals(categoryId, "4d4b7105d754a06376d81259"))
		{
			holder.categoryIcon.setImageResource(R.drawable.venues_nightlife_44);
		}
		else if (Utility.stringEquals(categoryId, "4d4b7105d754a06377d81259"))
		{
			holder.categoryIcon.setImageResource(R.drawable.venues_parks_outdoors_44);
		}
		else if (Utility.stringEquals(categoryId, "4d4b7105d754a06378d81259"))
		{
			holder.categoryIcon.setImageResource(R.drawable.venues_shops_44);
		}
		else if (Utility.stringEquals(categoryId, "4d4b7104d754a06370d81259"))
		{
			holder.categoryIcon.setImageResource(R.drawable.venues_arts_entertainment_44);
		}
		else if (Utility.stringEquals(categoryId, "4d4b7105d754a06379d81259"))
		{
			holder.categoryIcon.setImageResource(R.drawable.venues_travel_44);
		}
		return result;
	}

	/**
	 * Synchronized with onAttachClicked on the adapter instance. When a task for the same id is
	 * still running, the call only logs and returns. Example: getView for venue 42 twice in quick
	 * succession starts one task; once that task has finished, a later cache miss, such as after
	 * clearBitmapCache or a failed load, starts a new one.
	 */
	private synchronized void loadVenuePhoto(int position, VenueListItem item)
	{
		if (item == null)
			return;

		long venueId = item.getVenueId();
		PhotoLoadTask task = photoTasks.get(venueId);
		if (Utility.isTaskRunning(task)) {
			DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "VenueListAdapter", "showVenuePhotoAsync pending=true venueId=" + venueId);
		} else {
			// The position is captured now and reported unchanged when the task ends, so a
			// listener can confirm the row with isViewForVenue or findPositionByVenueId.
			task = new PhotoLoadTask(position, item);
			photoTasks.remove(venueId);
			photoTasks.put(venueId, task);
			DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "VenueListAdapter", "executing showVenuePhotoAsync for venueId" + venueId);
			task.execute();
		}
	}

	/**
	 * Works out the provider from which holder the row carries, then toggles the stored event
	 * property and refreshes just that row.
	 */
	private synchronized void onAttachClicked(View view)
	{
		View item = findItemView(view);
		if (item == null || event == null || listener == null)
			return;
	
		int propType = -1;
		VenueItemBase venue = null;
		
		Object tag = item.getTag();
		if (tag instanceof FoursquareViewHolder)
		{
			FoursquareViewHolder holder = (FoursquareViewHolder)tag;
			venue = holder.venue;
			propType = 1;
		}
		else if (tag instanceof YelpViewHolder)
		{
			YelpViewHolder holder = (YelpViewHolder)tag;
			venue = holder.venue;
			propType = 2;
		}

		if (venue == null)
		{
			return;
		}
	
		// The provider kind 1 or 2 matches the prop types that updateAttached compares against, so
		// a later setData reads back the same state.
		Tech149EventXProp.toggleAttached(getContext(), event.getEvent(), propType, venue.getSourceId());
		listener.onAttachmentChanged();

		// Update just the item in question:
		int position = findPositionByVenueId(venue.getVenueId());
		if (position >= 0 && position < getCount())
		{
			VenueListItem listItem = getItem(position);
			if (listItem != null)
			{
				// Flips the item's in-memory flag to match the stored change without re-querying;
				// the list is not re-sorted here.
				listItem.toggleAttached();
				listener.onPhotoLoaded(position, venue.getVenueId());
			}
		}
	}

	/**
	 * Clears only the bitmaps; entries in photoTasks stay in place.
	 */
	void clearBitmapCache()
	{
		bitmapCache.clear();
	}

	/**
	 * Linear scan that returns the first row whose getVenueId equals the id, or -1 when none does.
	 */
	int findPositionByVenueId(long venueId)
	{
		int itemCount = getCount();
		for (int i = 0; i < itemCount; i++)
		{
			if (getItem(i).getVenueId() == venueId)
				return i;
		}
		return -1;
	}

	/**
	 * Lets a caller check that a visible, possibly recycled view still shows the given id before
	 * redrawing it; the header and unknown types always give false.
	 */
	boolean isViewForVenue(View view, int position, long venueId)
	{
		if (view == null || view.getTag() == null)
			return false;
		
		Object tag = view.getTag();
		int type = getItemViewType(position);
		if (type == 1)
		{
			if (!(tag instanceof FoursquareViewHolder))
				return false;
			VenueItemBase venue = ((FoursquareViewHolder)tag).venue;
			return (venue != null && venue.getVenueId() == venueId); 
		}
		else if (type == 2)
		{
			if (!(tag instanceof YelpViewHolder))
				return false;
			VenueItemBase venue = ((YelpViewHolder)tag).venue;
			return (venue != null && venue.getVenueId() == venueId); 
		}
		else if (type == 3)
		{
			if (!(tag instanceof AppViewHolder))
				return false;
			AppViewHolder holder = (AppViewHolder)tag;
			return (holder.appId == venueId);
		}		
		return false;
	}

	/**
	 * Rebuilds the whole list: both clear calls run first, so no row or bitmap from the previous
	 * data set is shown with the new one.
	 */
	public void setData(List<VenueItemBase> venues, String categoryId, String type, String searchText, PaddedInstance event)
	{
		clear();
		clearBitmapCache();
		this.event = event;
		this.categoryId = categoryId;
		Tech149Session session = Tech149Session.getActiveSession();
		List<Tech149EventXProp> props = null;
		
		if (event != null && session != null)
		{
			// The header and the attachment props need both an event and an active session;
			// without either, every venue starts unattached.
			add(new VenueListItem(0));
			long eventId = event.getEventId();
			props = Tech149EventXProp.queryListForEvent(getContext(), session.getUserId(), eventId);
		}

		// add matching apps to the list before the venues
		int eventTypeId = getCategoryIndex(categoryId);
		if (eventTypeId != -1)
		{
			List<Tech149App> apps = Tech149App.getFilteredApps(getContext(), eventTypeId, type, searchText);
			if (apps != null && !apps.isEmpty())
			{
				for (Tech149App app : apps)
				{
					VenueListItem listItem = new VenueListItem(app);
					add(listItem);
				}
			}
		}

		// provider 4 = Yelp, 2 = Foursquare
		boolean yelpEnabled = VenueApi.isProviderEnabled(getContext(), 4);
		boolean foursqEnabled = VenueApi.isProviderEnabled(getContext(), 2);

		// populate list with venue list
		if (venues != null && !venues.isEmpty())
		{
			// Distances use the event's own location when it has one, otherwise the user's last
			// known place; when neither exists, every distance stays -1.
			Location lastLocation = null;
			if (event != null && event.getEvent() != null && event.getEvent().hasLocation())
			{
				lastLocation = event.getEvent().getLocation();
			}
			else if (session != null)
			{
				Tech149Place place = Tech149Place.findLastPlace(getContext(), session.getUserId(), false);
				if (place != null)
					lastLocation = place.getLocation();
			}
			for (VenueItemBase venue : venues)
			{
				boolean isFoursq =  (venue.getProviderId() == 2);
				boolean isYelp =  (venue.getProviderId() == 4);
				if ((!foursqEnabled && isFoursq) || (!yelpEnabled && isYelp)) {
					continue;
				}
				VenueListItem listItem = new VenueListItem(venue);
				listItem.updateAttached(props);
				listItem.updateDistance(lastLocation);
				// Rows farther than 5000 metres are only logged and dropped; rows with distance -1
				// are kept.
				if (listItem.getDistance() > 5000)
				{
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListAdapter", "setData venueId=" + listItem.getVenueId() + " distance=" + listItem.getDistance());
				}
				else
				{
					add(listItem);
				}
			}
			// Sorting runs only when venues were given, so a list with only a header and apps
			// keeps the order in which they were added.
			sort(itemComparator);
		}
		notifyDataSetChanged();

		Utility.logMemoryUsage("venueListAdapter setData");
	}

	/**
	 * Orders the header first, then attached items, then by ascending distance. Example:
	 * unattached items at 300 m and 120 m with one attached at 900 m sort as 900, 120, 300. App
	 * rows are unattached with distance -1, so they come before unattached venues.
	 */
	public final Comparator<VenueListItem> itemComparator = new Comparator<VenueListItem>()
	{

		@Override
		public int compare(VenueListItem item1, VenueListItem item2)
		{
			boolean isHeader1 = item1.isHeader();
			boolean isHeader2 = item2.isHeader();

			if (isHeader1 && !isHeader2)
				return -1;
			else if (!isHeader1 && isHeader2)
				return 1;

			boolean attached1 = item1.isAttached();
			boolean attached2 = item2.isAttached();

			if (attached1 && !attached2)
				return -1;
			else if (!attached1 && attached2)
				return 1;

			int distance1 = item1.getDistance();
			int distance2 = item2.getDistance();

			// Subtracting the two distances gives the sign for ascending order, for example 120 -
			// 300 = -180 puts 120 first.
			return distance1 - distance2;
		}
	};

	/**
	 * Loads one row's bitmap in the background and reports back on the UI thread; it holds the
	 * item, so the load reads that item's venue or app.
	 */
	private class PhotoLoadTask extends AsyncTask<Void, Void, Boolean>
	{
		int position;
		VenueListItem item;

		public PhotoLoadTask(int position, VenueListItem item)
		{
			this.position = position;
			this.item = item;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Bitmap bitmap = item.loadBitmap(context);
			if (bitmap == null)
				return false;

			long venueId = item.getVenueId();
			// The bitmap goes into the cache before onPostExecute runs, so the rebind that the
			// listener triggers finds it through getCachedBitmap.
			bitmapCache.remove(venueId);
			bitmapCache.put(venueId, bitmap);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// A failed load sends nothing, so the icon stays invisible until a later getView
			// starts a new attempt.
			if (success && listener != null)
			{
				listener.onPhotoLoaded(position, item.getVenueId());
			}
		}
	}

	// Maps a Foursquare category id to the app event type used to filter apps
	private int getCategoryIndex(String categoryId)
	{
		// Four of the category ids also used for header icons map to an event type; any other id,
		// including null, returns -1, and setData then adds no apps.
		int eventTypeId = -1;
		if (Utility.stringEquals(categoryId, "4d4b7105d754a06374d81259"))
		{
			eventTypeId = 8;
		}
		else if (Utility.stringEquals(categoryId, "4d4b7104d754a06370d81259"))
		{
			eventTypeId = 2;
		}
		else if (Utility.stringEquals(categoryId, "4d4b7105d754a06379d81259"))
		{
			eventTypeId = 1;
		}
		else if (Utility.stringEquals(categoryId, "4d4b7105d754a06378d81259"))
		{
			eventTypeId = 16;
		}
		return eventTypeId;
	}
}
