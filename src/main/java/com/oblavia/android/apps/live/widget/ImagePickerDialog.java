/*
 * Shows nine thumbnails for choosing a background image and publishes the choice on the event bus.
 * Slot 0 shows a fixed action icon, slots 1 and 2 are decoded from bundled drawables, and slots 3
 * to 8 are fetched from URLs. The fetching is done by an AsyncTask started in onResume, which
 * fills bitmaps in the background and pushes each one into its thumbnail through progress updates.
 * onStop cancels the task and onDismiss recycles the bitmaps. Each thumbnail is tagged with its
 * index, and onImagePicked maps that index to an image type with a resource id or a URL.
 */
package com.oblavia.android.apps.live.widget;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.Locale;

public class ImagePickerDialog extends BaseDialog {


    /**
     * Runs one task at a time: if the previous task still counts as running, for example on a
     * quick second onResume, nothing starts. Slots loaded earlier are skipped inside the task.
     */
    private void loadImagesAsync() {

        if (Utility.isTaskRunning(this.loadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149ImagePickerDialog", "loadImagesAsync did not execute, pending.");
            return;
        }

        loadTask = new LoadImagesTask();
        loadTask.execute();
    }

    /**
     * thumbnails and bitmaps are parallel arrays indexed by slot. bitmaps[0] is never loaded
     * because slot 0 shows a fixed icon.
     */
    private ImageView[] thumbnails = new ImageView[9];
    private Bitmap[] bitmaps = new Bitmap[9];
    private int pickerId = -1;
    private LoadImagesTask loadTask = null;
    private TextView loadingText;

    private class LoadImagesTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            Resources res = getResources();

            if (bitmaps[1] == null) {
                bitmaps[1] = Utility.getResourceBitmap(res, R.drawable.dailyquote_bgimage1_1024x1024, 84, true);
            }
            if (bitmaps[2] == null) {
                bitmaps[2] = Utility.getResourceBitmap(res, R.drawable.dailyquote_bgimage2_1024x1024, 84, true);
            }

            publishProgress(1);
            publishProgress(2);

            // Cancellation is checked only after each load, so one load can still finish after
            // cancel. Only slots that loaded are published.
            for (int i = 3; i<9; i++) {
                if (bitmaps[i] == null) {
                    String url = String.format(Locale.US, "http://images.example/dq_images/bgimage%d_1024x1024.jpg", i);
                    bitmaps[i] = ImageLoaderKt.loadBitmapSized(url, 84, ImageRequest.SizeUnit.UNIT_DP);
                }
                if (isCancelled()) return null;
                if (bitmaps[i] != null) {
                    publishProgress(i);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask skips this after a cancel, so the loading text stays visible after a
            // cancel.
            loadingText.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Integer ... progress) {

            // Published positions are 1 to 8; the guard keeps slot 0's fixed icon from being
            // overwritten.
            int pos = progress[0];
            if (pos > 0 && pos < 9) {
                thumbnails[pos].setImageBitmap(bitmaps[pos]);
            }
        }

        @Override
        protected void onPreExecute() {
            loadingText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts with every bitmap slot empty so the first task loads all of them.
     */
    public static ImagePickerDialog newInstance() {
        ImagePickerDialog dialog = new ImagePickerDialog();
        for (int i=0; i<9; i++) {
            dialog.bitmaps[i] = null;
        }
        return dialog;
    }

    private void bindItemClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImagePicked(v);
            }
        });
    }

    /**
     * The tag is the slot index. Index 0 gives type 1 with no extra data. Indexes 1 and 2 give
     * type 2 with the drawable id. Indexes 3 to 8 give type 3 with the URL built in the same
     * format the loader uses; shadow is true only for 5 and 8. Example: tapping slot 5 publishes
     * type 3, that slot's URL and shadow true.
     */
    protected void onImagePicked(View imgView) {
        if (imgView == null) return;
        Object tag = imgView.getTag();
        if (tag == null || !(tag instanceof Integer)) return;
        Integer selectedId  = (Integer) tag;

        Bundle args = new Bundle();
        args.putInt("Tech149ListPicker_fickerId", this.pickerId);

        if (selectedId == 0) {
            args.putInt("Tech149ImagePickerDialog_imageType", 1);
        } else if (selectedId == 1) {
            args.putInt("Tech149ImagePickerDialog_imageType", 2);
            args.putInt("Tech149ImagePickerDialog_imageResId", R.drawable.dailyquote_bgimage1_1024x1024);
        } else if (selectedId == 2) {
            args.putInt("Tech149ImagePickerDialog_imageType", 2);
            args.putInt("Tech149ImagePickerDialog_imageResId", R.drawable.dailyquote_bgimage2_1024x1024);
        } else if (selectedId < 9) {
            args.putInt("Tech149ImagePickerDialog_imageType", 3);
            String url = String.format(Locale.US, "http://images.example/dq_images/bgimage%d_1024x1024.jpg", selectedId);
            args.putString("Tech149ImagePickerDialog_imageUrl", url);
            args.putBoolean("Tech149ImagePickerDialog_shadow", selectedId == 5 || selectedId == 8);
        }

        EventBus.publish("event_dialog", args);
        dismiss();
    }

    public void setPickerId(int pickerId) {
        this.pickerId = pickerId;
    }

    /**
     * Only pickerId is restored; bitmaps are not saved and are loaded again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.pickerId = savedInstanceState.getInt("Tech149ImagePickerDialog_fickerId", -1);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        super.onCreateView(inflater, vg, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149ImagePickerDialog", "onCreateView");

        int layoutId = getLayoutRes();
        View view = inflater.inflate(layoutId, vg, false);


        bindRootLayout(view);

        loadingText = (TextView) view.findViewById(R.id.imagePicker_loading);

        thumbnails[0] = (ImageView) view.findViewById(R.id.image_item1);
        thumbnails[1] = (ImageView) view.findViewById(R.id.image_item2);
        thumbnails[2] = (ImageView) view.findViewById(R.id.image_item3);
        thumbnails[3] = (ImageView) view.findViewById(R.id.image_item4);
        thumbnails[4] = (ImageView) view.findViewById(R.id.image_item5);
        thumbnails[5] = (ImageView) view.findViewById(R.id.image_item6);
        thumbnails[6] = (ImageView) view.findViewById(R.id.image_item7);
        thumbnails[7] = (ImageView) view.findViewById(R.id.image_item8);
        thumbnails[8] = (ImageView) view.findViewById(R.id.image_item9);
        for (int i=0;i<9;i++) {
            thumbnails[i].setTag(i);
            bindItemClick(thumbnails[i]);
        }

        Button btn = (Button) view.findViewById(R.id.imagePicker_close);
        btn.setBackgroundResource(getButtonBackground());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setCancelable(false);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        try {
            // release the thumbnail bitmaps

            for (int i=0;i<9;i++) {
                if (bitmaps[i] != null) {
                    thumbnails[i].setImageBitmap(null);
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }


        } catch (Exception ex) {
            // ignored, stop releasing
        }
    }

    @Override
    public void onResume() {
        super.onStart();

        Utility.setViewBackgroundColor(thumbnails[0], getAccentColor());
        thumbnails[0].setScaleType(ImageView.ScaleType.CENTER);
        thumbnails[0].setImageResource(R.drawable.action_photo_show);

        loadImagesAsync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Tech149ImagePickerDialog_fickerId", this.pickerId);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Utility.isTaskRunning(loadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149ImagePickerDialog", "onStop: cancelling LoadImagesAsyncTask.");
            loadTask.cancel(false);
        }
    }

    /**
     * Subclasses can override this, but the layout must still contain every view id looked up in
     * onCreateView.
     */
    protected int getLayoutRes() {
        return R.layout.dialog_imagepicker;
    }
}
