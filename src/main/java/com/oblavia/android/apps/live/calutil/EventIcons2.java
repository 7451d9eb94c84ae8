/*
 * Produces the icon shown for an event, calendar or account: either a picture found for the event
 * or a colored round badge marking its account. resolveEventIcon looks for the picture, in order,
 * in the event's icon URL, its first secondary attendee and its organizer address. It wraps the
 * result in an EventIcon that holds either a bitmap or an http URL for NetworkImageView. When no
 * picture is wanted or found, buildDrawable picks an IconSpec by account type and dp size from
 * static maps that initIconMaps fills on first use, and BadgeDrawable paints the circle with a
 * label or small source bitmap on top. The size -2 stands for a 28 dp badge drawn at a fixed
 * corner offset, which is laid over a picture as a container foreground.
 */
package com.oblavia.android.apps.live.calutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.ImageCache;
import com.oblavia.android.apps.live.framework.ImageStorage;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AttendeeLookup;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.ImageLoaderKt;
import com.oblavia.android.apps.live.widget.ImageRequest;
import com.oblavia.android.apps.live.widget.NetworkImageTarget;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class EventIcons2 {
    /**
     * Icon specs for each source type, keyed by dp size (-2, 20, 24 and 28, plus 40 in nativeIcons
     * only). They are null until initIconMaps fills them on the first buildDrawable call and are
     * never cleared afterwards.
     */
    private static Map<Integer, IconSpec> nativeIcons = null;
    private static Map<Integer, IconSpec> nativeTransparentIcons = null;
    private static Map<Integer, IconSpec> androidIcons = null;
    private static Map<Integer, IconSpec> outlookIcons = null;
    private static Map<Integer, IconSpec> googleIcons = null;
    private static Map<Integer, IconSpec> facebookIcons = null;
    private static Map<Integer, IconSpec> telekomIcons = null;
    private static Map<Integer, IconSpec> microsoftIcons = null;
    private static Map<Integer, IconSpec> contactsIcons = null;


    /**
     * A size of -1 loads the image at its own size; any other value is passed on as a dp size.
     */
    protected static Bitmap loadBitmap(String url, int size) {
        if (Utility.isEmpty(url))
            return null;
        return size != -1 ? ImageLoaderKt.loadBitmapSized(url, size, ImageRequest.SizeUnit.UNIT_DP)
                : ImageLoaderKt.loadBitmap(url);
    }

    /**
     * Shows the event's picture if one is found. Otherwise it shows the birthday drawable, tinted
     * with the event's foreground color over its background color. A null event gets that drawable
     * on the default calendar color.
     */
    public static void bindEventIcon(Context context, Tech149Event event, int size, NetworkImageView icon) {
        if (event == null) {
            Utility.setViewBackgroundColor(icon, Tech149Calendar.COLOR_149);
            icon.setResourceImageTarget(R.drawable.user_birthday_64);
            return;
        }
        EventIcon eventIcon = resolveEventIcon(context, event, size);
        if (eventIcon != null) {
            // Clears any tint left by the fallback branch of an earlier bind, so the picture is
            // drawn untinted.
            icon.clearColorFilter();
            eventIcon.applyTo(icon);
        } else {
            int displayColors[] = event.getDisplayColors(context);
            Utility.setViewBackgroundColor(icon, displayColors[0]);
            icon.setColorFilter(displayColors[1]);
            icon.setResourceImageTarget(R.drawable.user_birthday_64);
        }
    }

    /**
     * With a matching category, draws the native badge in the event colors with the category's
     * foreground icon tinted on top. Without one, it draws the calendar's account badge with no
     * foreground image. When no badge can be built, for example for an unsupported size, the view
     * is made INVISIBLE and keeps its space.
     */
    public static void bindCategoryIcon(Context context, Tech149Event event, ImageView icon, int size) {
        if (event == null || icon == null)
            return;
        int colorFG = ThemeColors.defaultForeground;
        Tech149Category cat = Tech149Category.findByName(context, event.getUserId(), event.getEventCat());
        Drawable drawable;
        if (cat != null) {
            int displayColors[] = event.getDisplayColors(context);
            colorFG = displayColors[1];
            // The event type fills the calContent parameter, which the native branch of
            // buildDrawable does not read.
            drawable = buildDrawable(context, "com.149tech", event.getType(), displayColors, size, true);
        } else {
            drawable = fallbackDrawable(context, event, size);
        }
        if (drawable != null) {
            icon.setVisibility(View.VISIBLE);
            icon.setBackgroundDrawable(drawable);
            if (cat != null) {
                icon.setColorFilter(colorFG);
                // The foreground bitmap is tinted through the view's color filter, while the badge
                // stays the background.
                icon.setImageBitmap(cat.getForegroundIcon(context, size, 2));
            } else
                icon.setImageBitmap(null);
        } else
            icon.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the instance's adjusted start rather than the event's own start for the day and month
     * shown.
     */
    public static void bindInstanceIcon(Context context, PaddedInstance instance, int size, FrameLayout container, NetworkImageView imageIcon, DayIconView dayIconView) {
        if (instance == null) {
            return;
        }
        bindEventDayIcon(context, instance.getEvent(), instance.getAdjustedStart(), size, container, imageIcon, dayIconView);
    }

    /**
     * Shows either the event picture or a day-of-month tile; afterwards exactly one of the two
     * views is visible and the other is GONE.
     */
    public static void bindEventDayIcon(Context context, Tech149Event event, long start, int size, FrameLayout container, NetworkImageView imageIcon, DayIconView dayIconView) {
        if (event == null || imageIcon == null || dayIconView == null)
            return;
        EventIcon eventIcon = resolveEventIcon(context, event, size);
        if (eventIcon == null) { // no image
            // A start on 5 March gives day 5 and the short month name for the default locale, such
            // as "Mar" in English.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(start);
            int day = startTime.get(Calendar.DAY_OF_MONTH);
            String month = startTime.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            dayIconView.setVisibility(View.VISIBLE);
            imageIcon.setVisibility(View.GONE);
            int dayColors[] = event.getDisplayColors(context);
            Utility.setViewBackgroundColor(dayIconView, dayColors[0]);
            dayIconView.setForegroundColor(dayColors[1]);
            dayIconView.setIcon(day, month);
            if (container != null)
                container.setForeground(null);
        } else { // display image
            dayIconView.setVisibility(View.GONE);
            imageIcon.setVisibility(View.VISIBLE);
            eventIcon.applyTo(imageIcon);
            // Size -2 lays the account badge over the picture's corner. For native calendars
            // buildDrawable returns null at -2, so no badge is shown.
            if (container != null)
                container.setForeground(fallbackDrawable(context, event, -2));
        }
    }

    /**
     * Renders the calendar badge into a square bitmap of size dp converted to pixels: 24 dp at
     * density 3.0 gives 72 px. Returns null when no badge exists for this size or account.
     */
    public static Bitmap createCalendarBitmap(Context context, Tech149Calendar calendar, int size) {
        Drawable drawable = calendarDrawable(context, calendar, size);
        if (drawable == null)
            return null;
        int pixelSize = (int) (size * AppConfig.getDensity());
        Bitmap bitmap = Bitmap.createBitmap(pixelSize, pixelSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Passes false as useSparseArray, so native calendars use the transparent native specs.
     */
    public static Drawable calendarDrawable(Context context, Tech149Calendar calendar, int size) {
        if (calendar == null)
            return null;
        int colors[] = {calendar.getDisplayColor(), calendar.getFgColor()};

        return EventIcons2.buildDrawable(context, calendar.getAccountType(), calendar.getCalContent(),
                colors, size, false);
    }

    /**
     * Uses calContent 2 and no colors, so the badge takes the account's default color. An unknown
     * account type gets the generic Android label rather than the contacts icon.
     */
    public static Drawable accountDrawable(Context context, String accountType, int size) {
        if (Utility.isEmpty(accountType))
            return null;
        return EventIcons2.buildDrawable(context, accountType, 2,
                null, size, false);
    }

    /**
     * Returns the resolved picture as a bitmap, fetching a URL picture through loadBitmap at the
     * requested dp size.
     */
    public static Bitmap eventBitmap(Context context, Tech149Event event, int size) {
        if (event == null)
            return null;
        EventIcon icon = EventIcons2.resolveEventIcon(context, event, size);
        if (icon == null)
            return null;
        switch (icon.getType()) {
            case EventIcon.TYPE_BITMAP:
                return icon.getBitmap();
            case EventIcon.TYPE_URL:
                return EventIcons2.loadBitmap(icon.getUrl(), size);
        }
        return null;
    }

    /**
     * The lookup order decides the icon: the event's icon URL, then the first secondary attendee's
     * URL, then the organizer address. When a secondary attendee exists, its URL alone decides.
     * The organizer is tried only when there are attendees but no secondary one, so an event with
     * no URL and no attendees returns null.
     */
    public static EventIcon resolveEventIcon(Context context, Tech149Event event, int size) {
        if (event == null)
            return null;
        EventIcon eventIcon = new EventIcon();

        String source = event.getSource();
        String iconUrl = event.getIconUrl();

        // For contact events whose URL is not an image cache key, the icon is looked up again from
        // the contact by external id and replaces the stored URL.
        if (Utility.stringEquals(source, "android_contacts") &&
                !ImageCache.isCacheKey(iconUrl)) {
            String contactIcon = AttendeeLookup.findContactIcon(context, event.getExternalId());
            if (!Utility.stringEquals(contactIcon, iconUrl))
                iconUrl = contactIcon;
        }

        if (!Utility.isEmpty(iconUrl)) {
            eventIcon.load(context, iconUrl, size);
            return eventIcon;
        } else {
            List<Tech149Attendee> attendees = event.getAttendees();
            if (attendees == null || attendees.isEmpty())
                return null;
            Tech149Attendee secondaryAttendee = Tech149Attendee.findFirstSecondary(attendees);
            if (secondaryAttendee != null) {
                iconUrl = secondaryAttendee.getIconUrl();
                if (!Utility.isEmpty(iconUrl)) {
                    eventIcon.load(context, iconUrl, size);
                    return eventIcon;
                }
                return null;
            }
            // try organizer
            source = event.getOrganizer();
            if (!Utility.isEmpty(source)) {
                source = AttendeeUtil.getEntityAddress(source);
                if (!Utility.isEmpty(source)) {
                    // The organizer address is passed to load as the image key, so it goes through
                    // the same stored, cache, http and URI checks as an icon URL.
                    eventIcon.load(context, source, size);
                    return eventIcon;
                }
            }
        }
        return null;
    }

    /**
     * Makes the same choice as bindCategoryIcon but draws into a new bitmap: the badge first, then
     * the category foreground icon at the origin on top. Returns null when no badge exists for
     * this size.
     */
    public static Bitmap renderEventBitmap(Context context, Tech149Event event, int size) {
        int colorFG = ThemeColors.defaultForeground;
        Tech149Category cat = Tech149Category.findByName(context, event.getUserId(), event.getEventCat());
        Drawable drawable;
        if (cat != null) {
            int displayColors[] = event.getDisplayColors(context);
            colorFG = displayColors[1];
            drawable = buildDrawable(context, "com.149tech", event.getType(), displayColors, size, true);
        } else {
            drawable = fallbackDrawable(context, event, size);
        }

        if (drawable == null)
            return null;

        int pixelSize = (int) (size * AppConfig.getDensity());
        Bitmap bitmap = Bitmap.createBitmap(pixelSize, pixelSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        if (cat != null) {
            Bitmap foregroundIcon = cat.getForegroundIcon(context, size, 2);
            if (foregroundIcon != null) {
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setAntiAlias(true);
                // Default and untinted foregrounds keep the icon's own colors; any other color
                // replaces its opaque pixels through SRC_ATOP.
                if (colorFG != ThemeColors.defaultForeground && colorFG != ThemeColors.untintedForeground)
                    paint.setColorFilter(new PorterDuffColorFilter(colorFG, PorterDuff.Mode.SRC_ATOP));
                canvas.drawBitmap(foregroundIcon, 0, 0, paint);
            }
        }

        return bitmap;
    }

    /**
     * Builds the calendar's account badge in the event colors; returns null without an event or a
     * calendar.
     */
    private static Drawable fallbackDrawable(Context context, Tech149Event event, int size) {
        if (event == null)
            return null;
        Tech149Calendar calendar = event.getCalendar(context);
        if (calendar == null)
            return null;
        int displayColors[] = event.getDisplayColors(context);
        // When the background is the default color, the foreground color becomes the fill and the
        // default foreground becomes the text color.
        if(displayColors[0] == ThemeColors.DEFAULT_BG_COLOR) {
            displayColors[0] = displayColors[1];
            displayColors[1] = ThemeColors.defaultForeground;
        }
        return buildDrawable(context, calendar.getAccountType(), calendar.getCalContent(), displayColors, size, true);
    }

    /**
     * Picks the spec map by account type and the fill from colors[0], or the account's constant
     * when colors is null; colors[1] then sets the label or bitmap tint. useSparseArray matters
     * only for the native account type, where it chooses nativeIcons over nativeTransparentIcons.
     * Returns null when the map has no entry for the size, such as 40 in any map but nativeIcons,
     * or when the fill is -1.
     */
    private static Drawable buildDrawable(Context context, String accountType, int calContent, int colors[], int size, boolean useSparseArray) {
        Resources res = context.getResources();
        initIconMaps(res);

        IconSpec spec = null;
        int bgColor = 0;

        if (Utility.stringEquals(accountType, "com.149tech")) {
            // The native account type has no corner badge, so size -2 yields null.
            if (size == -2)
                return null;
            spec = useSparseArray ? nativeIcons.get(size) : nativeTransparentIcons.get(size);
            bgColor = colors != null ? colors[0] : Tech149Calendar.COLOR_149;
        } else if (Utility.stringEquals(accountType, "com.google")) {
            spec = googleIcons.get(size);
            bgColor = colors != null ? colors[0] : Tech149Calendar.COLOR_GOOGLE;
        } else if (Utility.stringEquals(accountType, "de.t-online")) {
            spec = telekomIcons.get(size);
            bgColor = colors != null ? colors[0] : Tech149Calendar.COLOR_TELEKOM;
        } else if (Utility.stringEquals(accountType, "com.microsoft")) {
            spec = microsoftIcons.get(size);
            bgColor = colors != null ? colors[0] : Tech149Calendar.COLOR_MICROSOFT;
        } else if (Utility.stringEquals(accountType, "com.facebook")) {
            spec = facebookIcons.get(size);
            bgColor = colors != null ? colors[0] : Tech149Calendar.COLOR_FACEBOOK;
        } else if (Utility.stringEquals(accountType, "com.microsoft.outlook")) {
            spec = outlookIcons.get(size);
            bgColor = colors != null ? colors[0] : Tech149Calendar.COLOR_OUTLOOK;
        } else {
            // Every account type not matched above falls here; calContent 1 picks the contacts
            // icon and any other value the generic Android label.
            bgColor = colors != null ? colors[0] : Tech149Calendar.COLOR_ANDROID;
            if (calContent == 1)
                spec = contactsIcons.get(size);
            else
                spec = androidIcons.get(size);
        }

        if (spec == null || bgColor == -1)
            return null;

        // The spec is shared by all badges of that size and account; only the fill and text colors
        // vary per drawable.
        BadgeDrawable badgeDrawable = new BadgeDrawable(spec, bgColor);
        if (colors != null)
            badgeDrawable.setTextColor(colors[1]);
        return new ShapeDrawable(badgeDrawable);
    }

    /**
     * Follows the lookup order of resolveEventIcon without loading anything. It skips the contact
     * re-lookup, so contact events are judged by their stored URL alone.
     */
    public static boolean hasEventIcon(Tech149Event event) {
        if (event == null)
            return false;
        String iconUrl = event.getIconUrl();
        if (!Utility.isEmpty(iconUrl))
            return true;
        List<Tech149Attendee> attendees = event.getAttendees();
        if (attendees == null || attendees.isEmpty())
            return false;
        Tech149Attendee secondaryAttendee = Tech149Attendee.findFirstSecondary(attendees);
        if (secondaryAttendee != null) {
            iconUrl = secondaryAttendee.getIconUrl();
            return !Utility.isEmpty(iconUrl);
        }
        String organizer = event.getOrganizer();
        if (!Utility.isEmpty(organizer)) {
            String address = AttendeeUtil.getEntityAddress(organizer);
            return !Utility.isEmpty(address);
        }
        return false;
    }

    /**
     * Each map is built once, on the first call that finds it null, and then reused.
     */
    private static void initIconMaps(Resources res) {
        if (nativeIcons == null) {
            nativeIcons = new HashMap<Integer, IconSpec>();
            fillIconMap(res, nativeIcons, IconSpec.TYPE_NATIVE);
        }
        if (nativeTransparentIcons == null) {
            nativeTransparentIcons = new HashMap<Integer, IconSpec>();
            fillIconMap(res, nativeTransparentIcons, IconSpec.TYPE_NATIVE_TRANSPARENT);
        }
        if (telekomIcons == null) {
            telekomIcons = new HashMap<Integer, IconSpec>();
            fillIconMap(res, telekomIcons, IconSpec.TYPE_TELEKOM);
        }
        if (microsoftIcons == null) {
            microsoftIcons = new HashMap<Integer, IconSpec>();
            fillIconMap(res, microsoftIcons, IconSpec.TYPE_MICROSOFT);
        }
        if (androidIcons == null) {
            androidIcons = new HashMap<Integer, IconSpec>();
            fillIconMap(res, androidIcons, IconSpec.TYPE_ANDROID);
        }
        if (contactsIcons == null) {
            contactsIcons = new HashMap<Integer, IconSpec>();
            fillIconMap(res, contactsIcons, IconSpec.TYPE_CONTACTS);
        }
        if (googleIcons == null) {
            googleIcons = new HashMap<Integer, IconSpec>();
            fillIconMap(res, googleIcons, IconSpec.TYPE_GOOGLE);
        }
        if (facebookIcons == null) {
            facebookIcons = new HashMap<Integer, IconSpec>();
            fillIconMap(res, facebookIcons, IconSpec.TYPE_FACEBOOK);
        }
        if (outlookIcons == null) {
            outlookIcons = new HashMap<Integer, IconSpec>();
            fillIconMap(res, outlookIcons, IconSpec.TYPE_OUTLOOK);
        }
    }

    /**
     * Every map gets specs for -2, 28, 24 and 20 dp; only the native type also gets 40.
     */
    private static void fillIconMap(Resources res, Map<Integer, IconSpec> map, int type) {
        if (map == null)
            return;
        IconSpec spec = new IconSpec(-2, type);
        spec.loadIcon(res);
        map.put(-2, spec);

        spec = new IconSpec(28, type);
        spec.loadIcon(res);
        map.put(28, spec);

        spec = new IconSpec(24, type);
        spec.loadIcon(res);
        map.put(24, spec);

        spec = new IconSpec(20, type);
        spec.loadIcon(res);
        map.put(20, spec);

        if (type == IconSpec.TYPE_NATIVE) {
            spec = new IconSpec(40, type);
            spec.loadIcon(res);
            map.put(40, spec);
        }
    }

    /**
     * Fixed metrics for one size and the overlay content for one source type: a text label, a
     * scaled source bitmap, or nothing.
     */
    private static class IconSpec {
        /* account adaptive or hardcoded icons */

        private static final int TYPE_NATIVE = 0;
        private static final int TYPE_ANDROID = 1;
        private static final int TYPE_TELEKOM = 6;
        private static final int TYPE_MICROSOFT = 7;
        private static final int TYPE_NATIVE_TRANSPARENT = 8;
        private static final int TYPE_OUTLOOK = 2;
        private static final int TYPE_GOOGLE = 3;
        private static final int TYPE_FACEBOOK = 4;
        private static final int TYPE_CONTACTS = 5;

        private final int iconSize;
        private final int sourceType;
        /**
         * Badge content size in dp, used for the bitmap scale and the content inset.
         */
        private int displaySize;
        private int textSize;
        private Bitmap bitmap;
        private String label;
        private final float scale;

        /**
         * First sets the content and text sizes from the dp size, then loads the overlay for the
         * source type. Bitmap types scale a 20 dp resource to displaySize times density: size 24
         * at density 2.0 gives 20 dp, or 40 px.
         */
        private void loadIcon(Resources res) {
            switch (iconSize) {
                case 20:
                    displaySize = 16;
                    textSize = 13;
                    break;
                case 24:
                    displaySize = 20;
                    textSize = 14;
                    break;
                case 28:
                    displaySize = 20;
                    textSize = 14;
                    break;
                case -2:
                    displaySize = 20;
                    textSize = 14;
                    break;
                // Leaves displaySize and textSize at 0; only native specs use 40, and they draw no
                // label or bitmap.
                case 40:
                    break;
            }
            switch (sourceType) {
                case TYPE_ANDROID:
                    bitmap = null;
                    label = "AP";
                    break;
                case TYPE_TELEKOM: {
                    int scaledIconSize = (int) (displaySize * scale);
                    Bitmap tmpBitmap = Utility.getResourceBitmap(res, R.drawable.event_source_telekom_transparent_20, 20, true);
                    bitmap = Utility.scaleBitmap(tmpBitmap, scaledIconSize, scaledIconSize);
                    break;
                }
                case TYPE_NATIVE_TRANSPARENT: {
                    int scaledIconSize = (int) (displaySize * scale);
                    Bitmap tmpBitmap = Utility.getResourceBitmap(res, R.drawable.event_source_native_transparent_20, 20, true);
                    bitmap = Utility.scaleBitmap(tmpBitmap, scaledIconSize, scaledIconSize);
                    break;
                }
                case TYPE_MICROSOFT: {
                    int scaledIconSize = (int) (displaySize * scale);
                    Bitmap tmpBitmap = Utility.getResourceBitmap(res, R.drawable.event_source_microsoft_transparent_20, 20, true);
                    bitmap = Utility.scaleBitmap(tmpBitmap, scaledIconSize, scaledIconSize);
                    break;
                }
                // Native badges are a plain colored circle with nothing drawn over it.
                case TYPE_NATIVE:
                    bitmap = null;
                    label = null;
                    break;
                case TYPE_OUTLOOK: {
                    bitmap = null;
                    label = "OL";
                    break;
                }
                case TYPE_GOOGLE: {
                    int scaledIconSize = (int) (displaySize * scale);
                    Bitmap tmpBitmap = Utility.getResourceBitmap(res, R.drawable.event_source_google_transparent_20, 20, true);
                    bitmap = Utility.scaleBitmap(tmpBitmap, scaledIconSize, scaledIconSize);
                    break;
                }
                case TYPE_FACEBOOK: {
                    int scaledIconSize = (int) (displaySize * scale);
                    Bitmap tmpBitmap = Utility.getResourceBitmap(res, R.drawable.event_source_facebook_transparent_20, 20, true);
                    bitmap = Utility.scaleBitmap(tmpBitmap, scaledIconSize, scaledIconSize);
                    break;
                }
                case TYPE_CONTACTS: {
                    int scaledIconSize = (int) (displaySize * scale);
                    Bitmap tmpBitmap = Utility.getResourceBitmap(res, R.drawable.event_source_contacts_transparent_20, 20, true);
                    bitmap = Utility.scaleBitmap(tmpBitmap, scaledIconSize, scaledIconSize);
                    break;
                }
            }
        }

        private IconSpec(int isize, int type) {
            iconSize = isize;
            scale = AppConfig.getDensity();
            sourceType = type;
            bitmap = null;
            label = null;
        }
    }

    /**
     * Draws one badge at fixed positions from the spec's dp metrics, converted by spec.scale,
     * whatever bounds the shape is given.
     */
    private static class BadgeDrawable extends RectShape {
        /* create and style icons for drawing in specific contexts */

        private final IconSpec spec;
        private final int color;
        private final RectF bounds = new RectF();
        private int textColor = ThemeColors.defaultForeground;

        private void setTextColor(int color) {
            textColor = color;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            if (spec == null)
                return;
            float scale = spec.scale; // convert to pixels
            int size = spec.iconSize;
            float imageOffset;
            // icon background
            if (size == -2) {
                // The corner badge is a 28 dp circle spanning 76 to 104 dp on both axes, drawn at
                // alpha 0xcc, with its content inset (28 - 20) / 2 = 4 dp.
                bounds.left = 76 * scale;
                bounds.top = 76 * scale;
                bounds.right = bounds.left + (28 * scale);
                bounds.bottom = bounds.top + (28 * scale);
                imageOffset = (28 - spec.displaySize) / 2.0F * scale;
                ThemeColors.applyAlpha(paint, 0xcc);
            } else {
                // The full badge fills size dp from the origin; at 24 dp the content inset is (24
                // - 20) / 2 = 2 dp.
                bounds.left = 0;
                bounds.top = 0;
                bounds.right = bounds.bottom = size * scale;
                imageOffset = (size - spec.displaySize) / 2.0F * scale;
            }
            paint.setColor(color);
            canvas.drawOval(bounds, paint);
            // overlay
            if (!Utility.isEmpty(spec.label)) {
                Paint labelPaint = new Paint();
                labelPaint.setColor(textColor);
                labelPaint.setAntiAlias(true);
                labelPaint.setTextAlign(Paint.Align.CENTER);
                labelPaint.setTextSize(spec.textSize * scale);
                float xPos = bounds.width() / 2;
                // ascent is negative, so subtracting half of descent plus ascent moves the
                // baseline down and centers the text vertically.
                float yPos = bounds.height() / 2 - ((labelPaint.descent() + labelPaint.ascent()) / 2);
                // shift the label on the small corner badge by one dp
                if (size == -2){
                    xPos -= 1 * scale;
                    yPos -= 1 * scale;
                }
                canvas.drawText(spec.label, bounds.left + xPos, bounds.top + yPos, labelPaint);
            } else if (spec.bitmap != null) {
                Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                // Tinting follows the same rule as the foreground icon in renderEventBitmap.
                if (textColor != ThemeColors.defaultForeground && textColor != ThemeColors.untintedForeground)
                    bitmapPaint.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP));
                canvas.drawBitmap(spec.bitmap, bounds.left + imageOffset, bounds.top + imageOffset, bitmapPaint);
            }
        }

        private BadgeDrawable(IconSpec spec, int color) {
            this.spec = spec;
            this.color = color;
        }
    }

    /**
     * Holds a picture either as a ready bitmap (TYPE_BITMAP) or as an http URL left for the view
     * to fetch (TYPE_URL); type stays -1 until load runs.
     */
    public static class EventIcon {
        /* make icon available as bitmap or url */
        /* applyTo() sets icon to NetworkImageView */

        private int type = -1;
        private Bitmap bitmap = null;
        private String url = null;

        private static final int TYPE_BITMAP = 0;
        private static final int TYPE_URL = 1;

        private int getType() {
            return type;
        }

        private String getUrl() {
            return url;
        }

        private void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Stored and cached keys are read from storage or the cache, strings starting with http
         * are kept as URLs, and anything else is read as a URI at size dp. Bitmaps are cut to a
         * square of size dp in pixels unless size is -1.
         */
        private void load(Context context, String url, int size) {
            int pixelSize = -1;
            if (size != -1)
                pixelSize = (int) (size * AppConfig.getDensity());

            if (ImageStorage.isStoredKey(url) || ImageCache.isCacheKey(url)) {
                setType(TYPE_BITMAP);
                Bitmap bitmap = ImageStorage.isStoredKey(url) ? ImageStorage.loadBitmap(url) : ImageCache.loadBitmap(url);
                if (pixelSize != -1)
                    setBitmap(Utility.resizeBitmapSquare(bitmap, pixelSize));
                else
                    setBitmap(bitmap);
            } else if (url.startsWith("http")) {
                setType(TYPE_URL);
                setUrl(url);
            } else {
                setType(TYPE_BITMAP);
                Bitmap bitmap = Utility.loadBitmapFromUriString(context, url, size, true);
                if (pixelSize != -1)
                    setBitmap(Utility.resizeBitmapSquare(bitmap, pixelSize));
                else
                    setBitmap(bitmap);
            }
        }

        private void setType(int type) {
            this.type = type;
        }

        private void setUrl(String url) {
            this.url = url;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Leaves the view unchanged when no bitmap or URL was obtained, so whatever it showed
         * before stays.
         */
        public void applyTo(NetworkImageView iconView) {
            if (iconView == null)
                return;
            if (type == TYPE_BITMAP && bitmap != null)
                iconView.setBitmapTarget(bitmap);
            else if (type == TYPE_URL && !Utility.isEmpty(url))
                iconView.setNetworkImageTarget(new NetworkImageTarget(url));
        }

        /**
         * Instances are created only through resolveEventIcon.
         */
        private EventIcon() {}
    }

}
