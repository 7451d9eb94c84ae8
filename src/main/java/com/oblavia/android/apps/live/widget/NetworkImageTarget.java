package com.oblavia.android.apps.live.widget;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * Describes how to construct a NetworkImage.
 * The target may vary over time depending on the view size used by the NetworkImageView.
 */
public class NetworkImageTarget implements Parcelable {
    /**
     * null means no source; buildUrl and getUrl then return null.
     */
    protected String url = null;

    public NetworkImageTarget() {
    }

    public static final Parcelable.Creator<NetworkImageTarget> CREATOR
            = new Parcelable.Creator<NetworkImageTarget>() {
        @Override
        public NetworkImageTarget createFromParcel(Parcel in) {
            NetworkImageTarget target = new NetworkImageTarget(in.readString());
            return target;
        }

        @Override
        public NetworkImageTarget[] newArray(int size) {
            return new NetworkImageTarget[size];
        }
    };

    /**
     * Replaces the value of one query parameter, keeping the others.
     */
    private static Uri replaceQueryParam(Uri uri, String name, String value) {
        // Only replaces a parameter that already exists. A name not already in the query is not
        // added, and a uri without a query comes back unchanged.
        if (uri == null || Utility.isEmpty(name)) {
            return uri;
        }

        final Set<String> queryNames = uri.getQueryParameterNames();
        if (queryNames == null || queryNames.isEmpty()) {
            return uri;
        }

        // Copy over all the parameters using the same order, replacing the option param.
        // Use the fallback uri on any error.
        try {
            // getQueryParameter returns the first value for a name, so repeated keys end up as a
            // single entry.
            final Uri.Builder uriBuilder = uri.buildUpon().clearQuery();
            for (String name2 : queryNames) {
                final String finalValue;
                if (name2.equals(name)) {
                    finalValue = value;
                } else {
                    finalValue = uri.getQueryParameter(name2);
                }
                if (finalValue != null) {
                    uriBuilder.appendQueryParameter(name2, finalValue);
                }
            }
            return uriBuilder.build();
        } catch (Exception ex) {
        }
        return uri;
    }

    /**
     * Build a dynamic URL
     *
     * @return Url
     */
    public URL getUrl(final int targetHeight, final int targetWidth) {
        // null when there is no url or when the built string is not a valid URL.
        final String urlString = buildUrl(targetHeight, targetWidth);
        if (urlString == null) {
            return null;
        }
        try {
            URL generatedUrl = new URL(urlString);
            return generatedUrl;
        } catch (MalformedURLException ex) {
            return null;
        }
    }
    /**
     * Height comes first and width second. A 0 leaves that dimension out of the request.
     */
    public String buildUrl(final int targetHeight, final int targetWidth) {
        if (url == null) {
            return null;
        }
        // If FB, put the target size into the image request.
        if (url.startsWith("https://graph.facebook.com/")) {
            try {
                Uri uri = Uri.parse(url);
                // e.g. a targetHeight of 200 turns an existing height=50 into height=200.
                if (targetHeight != 0) {
                    uri = replaceQueryParam(uri, "height",
                            String.valueOf(targetHeight));
                }
                if (targetWidth != 0) {
                    uri = replaceQueryParam(uri, "width",
                            String.valueOf(targetWidth));
                }
                final String finalUri = uri.toString();
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NetworkImageTarget",
                        "Updated FB Url source=" + url + " target=" + finalUri);
                return finalUri;
            } catch (Exception e) {
                return null;
            }

            // Scaled images: request the target size over SSL.
        } else if (url.startsWith("http://images.example/i_scaled")) {
            try {
                Uri uri = Uri.parse(url);
                final Uri.Builder uriBuilder = uri.buildUpon();

                // Only the scheme changes to https; host, path and query are kept.
                uriBuilder.scheme("https");

                if (targetHeight != 0) {
                    // Appended, not replaced, so an existing height parameter stays alongside the
                    // new one.
                    uriBuilder.appendQueryParameter("height",
                            String.valueOf(targetHeight));
                }
                if (targetWidth != 0) {
                    uriBuilder.appendQueryParameter("width",
                            String.valueOf(targetWidth));
                }
                return uriBuilder.toString();

            } catch (Exception e) {
                return null;
            }

            // Update all other requests to the same host to use SSL
        } else if (url.startsWith("http://images.example")) {
            try {
                Uri uri = Uri.parse(url);
                final Uri.Builder builder = uri.buildUpon();
                builder.scheme("https");
                return builder.toString();
            } catch (Exception e) {
                return null;
            }
        }
        // Any other url is returned as is, and the target size is not applied.
        return url;
    }

    /**
     * Check if the image is the same source URL.
     *
     * @param image test image
     * @return same source URL
     */
    boolean isSameSource(NetworkImageTarget image) {
        if (image == null) {
            return false;
        }

        // Compares only the raw url, so the same source at different target sizes counts as the
        // same.
        return Utility.stringEquals(url, image.url);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null url is written as an empty string and reads back as null.
        String tmp = url;
        if (tmp == null) {
            tmp = "";
        }
        out.writeString(tmp);
    }

    /**
     * Use for a fixed image source; an empty url is ignored.
     */
    public NetworkImageTarget(String url) {
        // A null or empty url leaves the field null.
        if (!Utility.isEmpty(url)) {
            this.url = url;
        }
    }
}
