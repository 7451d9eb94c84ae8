/*
 * Decides which icon an event row shows, and turns an event's title, location text and description
 * into clickable text. A constructor takes the event, loads the shared static icon cache and
 * reduces the event's location flags and category to a bit mask in iconFlags. getIconFor matches
 * that mask against exact values to pick a bitmap, and setIconView applies that choice to an
 * ImageView. The link lists are filled only by parseLinks, so the build*Text methods return plain
 * text until it has run. The static helpers at the top apply the map icon or a category icon
 * without building an instance.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.ImageView;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.PackageHelper;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.ContactLinkSpan;
import com.oblavia.android.apps.live.widget.PhoneLinkSpan;
import com.oblavia.android.apps.live.widget.WebLinkSpan;

import java.util.List;
import java.util.Locale;

public class EventIcons {

    private static Drawable skypeIcon;

    private static Drawable facebookIcon;

    /**
     * The result of getIconFor, as setIconView reads it: kind bit 2 asks for a circular background
     * and kind bit 1 asks for a color filter. tinted then chooses between the active and the
     * inactive look for whichever of these applies. Kind 0 leaves the bitmap with its own colors.
     */
    public static class IconResult {
        public Bitmap bitmap;
        boolean tinted;
        public int kind;

        private IconResult(Bitmap bitmap, boolean tinted, int kind) {
            this.bitmap = bitmap;
            this.tinted = tinted;
            this.kind = kind;
        }
    }

    /**
     * Filled by computeFlags. getIconFor compares it with ==, so only a mask with exactly one
     * recognised bit selects a specific icon.
     */
    private int iconFlags = 0;

    /**
     * parseLinks sets bit 1 when any text holds a clickable link and bit 2 when phones or image
     * contacts were found. Here only bit 1 is read, and it gates the web-link spans.
     */
    private int linkFlags = 0;


    /**
     * These stay null until parseLinks assigns them, and hasLinkData uses that null state as its
     * "not parsed yet" marker.
     */
    private List<DetectedLink> titleLinks = null;
    private List<DetectedLink> descriptionLinks = null;
    private List<DetectedLink> notesLinks = null;

    private List<TextEntityPhoneNumber> titlePhones = null;
    private List<TextEntityPhoneNumber> descriptionPhones = null;
    private List<TextEntityPhoneNumber> notesPhones = null;

    private List<TextEntityContact> titleAddresses = null;
    private List<TextEntityContact> descriptionAddresses = null;


    private Tech149Event event;
    /**
     * Always shows the map icon. It is colored with the action color only when the event has both
     * a location and non-empty location text, and with the inactive color otherwise.
     */
    public static void setEventIcon(Context context, ImageView ivIcon, Tech149Event event) {
        if (ivIcon == null || event == null)
            return;

        loadIcons(context);

        Utility.clearViewBackground(ivIcon);

        ivIcon.clearColorFilter();

        if (Utility.isEmpty(event.getLocationText()) || !event.hasLocation()) {
            ivIcon.setColorFilter(ThemeColors.inactiveColor);
        }
        else {
            if (event.hasLocation())
                ivIcon.setColorFilter(DesignTheme.getActionIconColor());
        }
        ivIcon.setImageBitmap(mapIcon);
    }

    public static void setMapIcon(Context context, ImageView ivIcon, boolean nonGray) {
        if (ivIcon == null)
            return;

        loadIcons(context);

        Utility.clearViewBackground(ivIcon);
        ivIcon.setColorFilter(nonGray ? DesignTheme.getActionIconColor() : ThemeColors.inactiveColor);
        ivIcon.setImageBitmap(mapIcon);
    }

    /**
     * Shows a category's own icon; the bitmap keeps its colors, so no filter or background is set.
     */
    public static void setCategoryIcon(Context context, ImageView ivIcon, Bitmap icon) {
        if (ivIcon == null)
            return;

        Utility.clearViewBackground(ivIcon);
        ivIcon.clearColorFilter();
        ivIcon.setImageBitmap(icon);
    }

    /**
     * Loads the icons first, because webIcon40 is created lazily and would still be null on a
     * first call.
     */
    public static Bitmap getWebBitmap(Context context) {
        loadIcons(context);
        return Utility.applyLightingFilter(webIcon40, DesignTheme.getActionIconColor());
    }

    /**
     * True only after parseLinks has assigned all three link lists. A later null from any one of
     * them makes callers treat the links as unparsed.
     */
    private boolean hasLinkData() {
        return (null != titleLinks && null != descriptionLinks && null != notesLinks);
    }

    public EventIcons(Context context, Tech149Event event) {
        this.event = event;
        initIcons (context);
    }

    /**
     * With a null instance the event stays null. The static icons are still loaded, but
     * computeFlags is skipped, so iconFlags stays 0 and getIconFor can only end in its null
     * result.
     */
    public EventIcons(Context context, PaddedInstance padded) {

        if (padded != null)
            this.event = padded.getEvent();
        else
            this.event = null;

        initIcons(context);
    }

    /**
     * loadIcons must run before getIconFor, because the work, home, map and web24 bitmaps are
     * returned from it without a null check.
     */
    private void initIcons(Context context) {

        loadIcons(context);

        if (event == null)
            return;

        computeFlags();
    }

    /**
     * These caches are static and are shared by every instance. They are created on first need and
     * are then kept for the rest of the process.
     */
    private static Bitmap workIcon;
    private static Bitmap homeIcon;

    private static Bitmap mapIcon;

    private static Bitmap personIcon;
    private static Bitmap webIcon24;
    private static Bitmap webIcon40;

    private static Bitmap cafeIcon;
    private static Bitmap barIcon;
    private static Bitmap lodgingIcon;
    private static Bitmap foodIcon;
    private static Bitmap medicalIcon;
    private static Bitmap airportIcon;
    private static Bitmap tvIcon;
    private static Bitmap birthdayIcon;


    private static Drawable whatsappIcon;


    /**
     * Each icon is loaded only while its field is null, so repeated calls cost little once the
     * cache is full.
     */
    private static void loadIcons(Context context) {

        Resources res = context.getResources();
        if (null == webIcon40) {
            webIcon40 = Utility.getResourceBitmap(res, R.drawable.action_web_40, 40, true);
        }
        if (null == mapIcon) {
            mapIcon = Utility.getResourceBitmap(res, R.drawable.action_map_40, 40, true);
        }
        if (null == homeIcon) {
            homeIcon = Utility.getResourceBitmap(res, R.drawable.action_home_24, 24, true);
        }
        if (null == workIcon) {
            workIcon = Utility.getResourceBitmap(res, R.drawable.action_work_24, 24, true);
        }
        if (null == webIcon24) {
            webIcon24 = Utility.getResourceBitmap(res, R.drawable.action_web_24, 24, true);
        }

        // When PackageHelper returns no icon, the field stays null and every later loadIcons call
        // asks again.
        if (null == whatsappIcon) {
            whatsappIcon = PackageHelper.getAppIcon(context, "com.whatsapp");
        }
        if (null == skypeIcon) {
            skypeIcon = PackageHelper.getAppIcon(context, "com.skype.raider");
        }
        if (null == facebookIcon) {
            facebookIcon = PackageHelper.getAppIcon(context, "com.facebook.katana");
            // Only Facebook gets a fallback: a bundled 40-pixel bitmap wrapped in a drawable, so
            // this field is not left null.
            if (facebookIcon == null) {
                Bitmap iconFacebook = Utility.getResourceBitmap(res, R.drawable.sn_facebook_40, 40, true);
                facebookIcon = new BitmapDrawable(res, iconFacebook);
            }
        }
    }

    private boolean isFacebookEvent() {
        return isFacebookText(event != null ? event.getLocationText() : null);
    }

    /**
     * Lowercases the trimmed text with the default locale. It matches a "facebook" prefix or one
     * of three fixed phrases, so " On Facebook " counts as a match.
     */
    private static boolean isFacebookText(String locationText) {

        if (Utility.isEmpty(locationText))
            return false;

        locationText = locationText.trim().toLowerCase(Locale.getDefault());
        return locationText.startsWith("facebook") ||
                Utility.stringEquals(locationText, "right here on facebook!") ||
                Utility.stringEquals(locationText, "auf facebook, weltweit") ||
                Utility.stringEquals(locationText, "on facebook");
    }

    private boolean isSkypeEvent() {
        return isSkypeText(event != null ? event.getLocationText() : null);
    }

    private static boolean isSkypeText(String locationText) {
        if (Utility.isEmpty(locationText))
            return false;

        locationText = locationText.trim().toLowerCase(Locale.getDefault());
        return locationText.startsWith("skype");
    }

    private boolean isWhatsappEvent() {
        return isWhatsappText(event != null ? event.getLocationText() : null);
    }

    private static boolean isWhatsappText(String locationText) {
        if (Utility.isEmpty(locationText))
            return false;
        locationText = locationText.trim().toLowerCase(Locale.getDefault());
        return locationText.startsWith("whatsapp");
    }

    // Icon flags: 0x1 facebook, 0x2 whatsapp, 0x4 skype, 0x8 home, 0x10 work, 0x40 person,
    // 0x80 bar, 0x100 food, 0x200 lodging, 0x400 medical, 0x800 cafe, 0x1000 airport,
    // 0x2000 birthday, 0x4000 tv
    private void computeFlags() {

        if (event == null)
            return;

        // Each source bit is mapped to one icon bit. For example, location flag bit 16 or location
        // text starting with "facebook" sets 0x1, and bit 4 sets 0x10.
        int locationFlags = event.getLocationFlags();

        String locationCat = event.getLocationCat();

        // The mask is reset first so that a second run cannot keep bits from an earlier result.
        iconFlags = 0;

        if (Utility.hasFlag(locationFlags, 16) || isFacebookEvent())
            iconFlags |= 0x0001;

        if (Utility.hasFlag(locationFlags, 64) || isWhatsappEvent())
            iconFlags |= 0x0002;

        if (Utility.hasFlag(locationFlags, 128) || isSkypeEvent())
            iconFlags |= 0x0004;

        if (Utility.hasFlag(locationFlags, 2))
            iconFlags |= 0x0008;

        if (Utility.hasFlag(locationFlags, 4096))
            iconFlags |= 0x0040;

        if (Utility.hasFlag(locationFlags, 4))
            iconFlags |= 0x0010;

        // Categories are compared as exact strings. "restaurant" maps to the food bit 0x100, and a
        // category may add its bit next to the location-flag bits.
        if (Utility.stringEquals(locationCat, "bar"))
            iconFlags |= 0x0080;

        if (Utility.stringEquals(locationCat, "cafe"))
            iconFlags |= 0x0800;

        if (Utility.stringEquals(locationCat, "restaurant"))
            iconFlags |= 0x0100;

        if (Utility.stringEquals(locationCat, "lodging"))
            iconFlags |= 0x0200;

        if (Utility.stringEquals(locationCat, "medical"))
            iconFlags |= 0x0400;

        if (Utility.stringEquals(locationCat, "airport"))
            iconFlags |= 0x1000;

        if (Utility.stringEquals(locationCat, "birthday"))
            iconFlags |= 0x2000;

        if (Utility.stringEquals(locationCat, "tv"))
            iconFlags |= 0x4000;
    }

    /**
     * Resets the background and the filter first, because a recycled view may still carry the
     * previous event's styling.
     */
    public void setIconView(Context context, ImageView ivIcon) {

        if (ivIcon == null)
            return;

        Utility.clearViewBackground(ivIcon);
        ivIcon.clearColorFilter();

        IconResult iconResult = getIconFor(context);

        // When no icon is chosen, the view falls back to the map icon in the inactive color.
        if (iconResult == null || iconResult.bitmap == null) {
            ivIcon.setColorFilter(ThemeColors.inactiveColor);
            ivIcon.setImageBitmap(mapIcon);
            return;
        }

        // For example, a food result with a location has kind 2 and tinted true, so the view gets
        // the themed button background and no filter.
        if (Utility.hasFlag(iconResult.kind, 2)) {
            if (iconResult.tinted)
                Utility.setViewBackgroundDrawable(ivIcon, DesignTheme.createButtonDrawable(40, 6));
            else
                ivIcon.setBackgroundResource(R.drawable.background_circle_location_off);
        }
        if (Utility.hasFlag(iconResult.kind, 1))
            ivIcon.setColorFilter(iconResult.tinted ? DesignTheme.getActionIconColor() : ThemeColors.inactiveColor);

        ivIcon.setImageBitmap(iconResult.bitmap);
    }

    /**
     * The branches run in a fixed order: categories first, then work, then the map icon for events
     * with a location, then home, person and the web icon. For example, iconFlags 0x180 (bar plus
     * restaurant) matches no category branch. It yields the map icon when a location exists, and
     * null otherwise.
     */
    public IconResult getIconFor(Context context) {

        Resources res = context.getResources();

        Tech149Event event = this.event;

        boolean hasLocation = event != null && event.hasLocation();

        if (iconFlags == 0x0080) {
            if (barIcon == null)
                barIcon = Utility.getResourceBitmap(res, R.drawable.action_bar_24, 24, true);
            return new IconResult(barIcon, hasLocation, 2);
        }

        if (iconFlags == 0x0100) {
            if (foodIcon == null)
                foodIcon = Utility.getResourceBitmap(res, R.drawable.action_food_24, 24, true);
            return new IconResult(foodIcon, hasLocation, 2);
        }

        if (iconFlags == 0x0200) {
            if (lodgingIcon == null)
                lodgingIcon = Utility.getResourceBitmap(res, R.drawable.action_lodging_24, 24, true);
            return new IconResult(lodgingIcon, hasLocation, 2);
        }

        if (iconFlags == 0x0400) {
            if (medicalIcon == null)
                medicalIcon = Utility.getResourceBitmap(res, R.drawable.action_medical_24, 24, true);
            return new IconResult(medicalIcon, hasLocation, 2);
        }

        if (iconFlags == 0x0800) {
            if (cafeIcon == null)
                cafeIcon = Utility.getResourceBitmap(res, R.drawable.action_cafe_24, 24, true);
            return new IconResult(cafeIcon, hasLocation, 2);
        }

        if (iconFlags == 0x1000) {
            if (airportIcon == null)
                airportIcon = Utility.getResourceBitmap(res, R.drawable.action_airport_24, 24, true);
            return new IconResult(airportIcon, hasLocation, 2);
        }

        if (iconFlags == 0x2000) {
            if (birthdayIcon == null)
                birthdayIcon = Utility.getResourceBitmap(res, R.drawable.action_birthday_24, 24, true);
            // Birthday and tv icons are always untinted, whether or not the event has a location.
            return new IconResult(birthdayIcon, false, 2);
        }

        if (iconFlags == 0x4000) {
            if (tvIcon == null)
                tvIcon = Utility.getResourceBitmap(res, R.drawable.action_tv_24, 24, true);
            return new IconResult(tvIcon, false, 2);
        }

        // Work is checked before the location test, while home and person are reached only for
        // events without a location.
        if (iconFlags == 0x0010) {
            return new IconResult(workIcon, hasLocation, 2);
        }

        if (event != null && event.hasLocation()) {
            return new IconResult(mapIcon, hasLocation, 1);
        }
        if (iconFlags == 0x0008) {
            return new IconResult(homeIcon, false, 2);
        }
        if (iconFlags == 0x0040) {
            if (personIcon == null) {
                personIcon = Utility.getResourceBitmap(res, R.drawable.action_person_24, 24, true);
            }
            return new IconResult(personIcon, false, 2);
        }

        // url icon
        if (iconFlags == 0x0001) {
            return new IconResult(webIcon24, true, 1);
        }

        Drawable icon = null;

        if (iconFlags == 0x0001)
            icon = facebookIcon;
        else if (iconFlags == 0x0002)
            icon = whatsappIcon;
        else if (iconFlags == 0x0004)
            icon = skypeIcon;

        // A null result sends setIconView to its inactive map-icon fallback.
        if (icon == null)
            return null;

        // App icons are drawn into a 30 by 30 bitmap. Kind 0 keeps them free of any background or
        // filter.
        Bitmap bmp = Utility.drawableToBitmap(icon, 30, 30);
        return new IconResult(bmp, true, 0);
    }

    /**
     * Builds the description text with phone and web spans only, since parseLinks searches for no
     * contact entities in this text.
     */
    public SpannableString buildNotesText(MainActivity mainActivity) {

        if (event == null || event.getDescription() == null)
            return null;

        SpannableString spannableString = new SpannableString(event.getDescription() != null ? event.getDescription() : "");

        // Before parseLinks has run, the text is returned without any spans.
        if (!hasLinkData())
            return spannableString;

        if (null != notesPhones) {
            for (TextEntityPhoneNumber phoneEntity : notesPhones) {
                // Adding 1 to getEnd() makes the span include the character at that index, because
                // setSpan treats its end as exclusive.
                spannableString.setSpan(new PhoneLinkSpan(mainActivity, phoneEntity), phoneEntity.getStart(), phoneEntity.getEnd() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Web spans are added only when linkFlags bit 1 is set, and links that are not clickable
        // are skipped.
        if (null != notesLinks && Utility.hasFlag(linkFlags, 1)) {
            for (DetectedLink link : notesLinks) {
                if (!link.isClickable())
                    continue;

                spannableString.setSpan(new WebLinkSpan(mainActivity, link), link.getStart(), link.getEnd() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * The "description" built here comes from the event's location text. It gets phone, contact
     * and web spans, in that order.
     */
    public SpannableString buildDescriptionText(MainActivity mainActivity) {

        if (event == null || event.getLocationText() == null)
            return null;
        SpannableString spannableString = new SpannableString(event.getLocationText() != null ? event.getLocationText() : "");

        if (!hasLinkData())
            return spannableString;

        if (null != descriptionPhones) {
            for (TextEntityPhoneNumber phoneEntity : descriptionPhones) {
                spannableString.setSpan(new PhoneLinkSpan(mainActivity, phoneEntity), phoneEntity.getStart(), phoneEntity.getEnd() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (null != descriptionAddresses) {
            for (TextEntityContact contactEntity : descriptionAddresses) {
                spannableString.setSpan(new ContactLinkSpan(mainActivity, contactEntity), contactEntity.getStart(), contactEntity.getEnd() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (null != descriptionLinks && Utility.hasFlag(linkFlags, 1)) {
            for (DetectedLink link : descriptionLinks) {
                if (!link.isClickable())
                    continue;

                spannableString.setSpan(new WebLinkSpan(mainActivity, link), link.getStart(), link.getEnd() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }


    /**
     * Builds the title with the same three kinds of span as the location text.
     */
    public SpannableString buildTitleText(MainActivity mainActivity) {
        if (event == null || event.getTitle() == null)
            return null;

        SpannableString spannableString = new SpannableString(event.getTitle() != null ? event.getTitle() : "");

        if (!hasLinkData())
            return spannableString;

        if (null != titlePhones) {
            for (TextEntityPhoneNumber phoneEntity : titlePhones) {
                spannableString.setSpan(new PhoneLinkSpan(mainActivity, phoneEntity), phoneEntity.getStart(), phoneEntity.getEnd() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (null != titleAddresses) {
            for (TextEntityContact contactEntity : titleAddresses) {
                spannableString.setSpan(new ContactLinkSpan(mainActivity, contactEntity), contactEntity.getStart(), contactEntity.getEnd() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (null != titleLinks && Utility.hasFlag(linkFlags, 1)) {
            for (DetectedLink link : titleLinks) {
                if (!link.isClickable())
                    continue;

                spannableString.setSpan(new WebLinkSpan(mainActivity, link), link.getStart(), link.getEnd() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * Resets linkFlags and refills every list from the three texts. The contact search receives
     * the links already found in the same text.
     */
    public void parseLinks(Context context) {

        linkFlags = 0;

        if (event == null)
            return;

        String title = event.getTitle();
        titleLinks = DetectedLink.findLinks(title);
        titlePhones = TextEntityPhoneNumber.extractPhoneNumbers(title);
        titleAddresses = TextEntityContact.findEntities(context, title, titleLinks);

        String description = event.getLocationText();
        descriptionLinks = DetectedLink.findLinks(description);
        descriptionPhones = TextEntityPhoneNumber.extractPhoneNumbers(description);
        descriptionAddresses = TextEntityContact.findEntities(context, description, descriptionLinks);

        String notes = event.getDescription();
        notesLinks = DetectedLink.findLinks(notes);
        notesPhones = TextEntityPhoneNumber.extractPhoneNumbers(notes);

        // Bit 2 counts only phones in the title and location text, not those in the description.
        if (!descriptionPhones.isEmpty() || !titlePhones.isEmpty())
            linkFlags |= 2;

        if (TextEntityContact.hasImageEntity(descriptionAddresses)
                || TextEntityContact.hasImageEntity(titleAddresses))
            linkFlags |= 2;

        // Bit 1 counts clickable links in all three texts, so a link in the description also
        // enables web spans in the title.
        if (DetectedLink.containsClickable(descriptionLinks) ||
                DetectedLink.containsClickable(titleLinks) ||
                DetectedLink.containsClickable(notesLinks))
            linkFlags |= 1;
    }

    /**
     * Counts letters after trimming the location text. For example, " ab1 " trims to "ab1", which
     * has length 3 but only 2 letters, so the result is false.
     */
    public boolean hasEnoughLetters() {

        String description = event != null ? event.getLocationText() : null;
        if (Utility.isEmpty(description))
            return false;
        description = description.trim();
        if (description.length() < 3)
            return false;

        int numLetters = 0;
        for (char character : description.toCharArray()) {
            if (Character.isLetter(character))
                numLetters++;
        }
        return numLetters >= 3;
    }

    /**
     * Parses the links on demand, so this method can be called on a fresh instance.
     */
    public boolean hasPhoneNumber(Context context) {

        if (!hasLinkData())
            parseLinks(context);

        if (descriptionPhones != null && !descriptionPhones.isEmpty()) {
            return true;
        }

        if (titlePhones != null && !titlePhones.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The first title phone wins over the location-text phones. The result is an empty string when
     * parseLinks has not run or when no phone was found.
     */
    public String getPhoneUri() {

        if (titlePhones != null && titlePhones.size() > 0) {
            TextEntityPhoneNumber phoneNumber = titlePhones.get(0);
            return "tel:" + phoneNumber.getDialableNumber();
        }
        if (descriptionPhones != null && descriptionPhones.size() > 0) {
            TextEntityPhoneNumber phoneNumber = descriptionPhones.get(0);
            return "tel:" + phoneNumber.getDialableNumber();
        }
        return "";
    }

    /**
     * Uses the same title-first priority as getPhoneUri, and does nothing when no phone is known.
     */
    public void dialPhone(Context context) {

        if (titlePhones != null && titlePhones.size() > 0) {
            TextEntityPhoneNumber phoneNumber = titlePhones.get(0);
            CalendarIntents.dialNumber(context, phoneNumber.getDialableNumber());
        }
        else if (descriptionPhones != null && descriptionPhones.size() > 0) {
            TextEntityPhoneNumber phoneLinkData = descriptionPhones.get(0);
            CalendarIntents.dialNumber(context, phoneLinkData.getDialableNumber());
        }

    }
}
