/*
 * Binds timeline rows of three kinds (image, capture date, padding) into one shared row layout,
 * showing only the matching part of that layout. Image rows get an OpenGL texture view whose
 * renderer is created once per row view and then reused when the list recycles that view, with
 * only the texture swapped. Each image row also gets video info, share, delete and select-mode
 * check handling, and all clicks are reported through the listener. The hosting screen passes its
 * lifecycle to every GL view through onResume and onPause, and sets select mode and the checked
 * map before rows are redrawn.
 */
package com.galvitro.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eaglesakura.view.GLTextureView;
import com.galvitro.R;
import com.galvitro.db.DBAdapter;
import com.galvitro.dualfisheye.MovieConvertBlackList;
import com.galvitro.entity.Photo;
import com.galvitro.eventlistener.OnTimelineAdapterListener;
import com.galvitro.opengl.TextureViewRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

public class TimelineSphereAdapter extends ArrayAdapter<TimelineListRow> {
    /**
     * Maps each row class to the container that shows it. Matching in getView uses exact class
     * equality, so a subclass of a row type would hide all three containers.
     */
    private static final Map<Class, Integer> VIEWS =
            Collections.unmodifiableMap(
                    new HashMap<Class, Integer>() {
                        {
                            put(TimelineListRow.Image.class,
                                    R.id.view_container);
                            put(TimelineListRow.CaptureDate.class,
                                    R.id.timeline_file_date);
                            put(TimelineListRow.Padding.class,
                                    R.id.timeline_padding);
                        }
                    });

    /**
     * Used only to look up a video's stored object format, by file name.
     */
    private DBAdapter dbAdapter;
    private LayoutInflater layoutInflater;
    private OnTimelineAdapterListener listener;
    /**
     * Every GL view that has been given a renderer, collected so lifecycle calls reach them all.
     */
    private List<TimelineTextureView> timelineViews = new ArrayList<TimelineTextureView>();
    private boolean isSelectMode = false;
    /**
     * Keyed by file path; only whether a key is present is read, never the value.
     */
    private Map<String, Integer> checkedThumbMap;
    /**
     * Image file.
     */
    protected File file;

    /**
     * Pixel width of the last video file's bounds decode, used for the share check.
     */
    protected int imageWidth;

    /**
     * The DBAdapter is built here from the same context used for inflating.
     */
    public TimelineSphereAdapter(Context context, int resource, List<TimelineListRow> objects) {
        super(context, resource, objects);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dbAdapter = new DBAdapter(context);
    }

    /**
     * Inflates a fresh row with no parent, so the layout's root layout params are not applied.
     */
    public View getView() {
        return layoutInflater.inflate(R.layout.adapter_timeline_sphere, null);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final TimelineListRow item = getItem(position);
        View v = convertView;
        TextureViewRenderer renderer = null;
        if (v == null) {
            v = layoutInflater.inflate(R.layout.adapter_timeline_sphere, null);
        }
        // Example: a CaptureDate row shows timeline_file_date and hides view_container and
        // timeline_padding. This runs on every bind, because a recycled view may still show a
        // different row kind.
        for (Class clazz : VIEWS.keySet()) {
            View view = v.findViewById(VIEWS.get(clazz));
            view.setVisibility(item.getClass() == clazz ? View.VISIBLE : View.GONE);
        }
        TimelineTextureView timelineView;
        // A fresh view never has a renderer yet, so one is created for it. A recycled view keeps
        // its renderer through TimelineTextureView, so only the texture is swapped.
        if (convertView == null) {
            if (item instanceof TimelineListRow.Image) {
                TimelineListRow.Image image = (TimelineListRow.Image) item;
                timelineView = (TimelineTextureView) v.findViewById(R.id.glTimelineView);
                timelineView.setVersion(GLTextureView.GLESVersion.OpenGLES20);
                renderer = new TextureViewRenderer(image.getImageFile());
                timelineView.setRenderer(renderer);
                timelineViews.add(timelineView);
            } else if (item instanceof TimelineListRow.CaptureDate) {
                TimelineListRow.CaptureDate captureDate = (TimelineListRow.CaptureDate) item;
                TextView date = (TextView) v.findViewById(R.id.timeline_file_date);
                date.setText(captureDate.getCaptureDate());
            }
        } else {
            // Swapping the texture can throw. On failure the listener is told which position
            // failed, and the view is returned without the image controls set up below.
            try {
                if (item instanceof TimelineListRow.Image) {
                    TimelineListRow.Image image = (TimelineListRow.Image) item;
                    timelineView = (TimelineTextureView) v.findViewById(R.id.glTimelineView);
                    renderer = timelineView.getRenderer();
                    // A recycled view that last held a date or padding row has no renderer yet, so
                    // it is set up like a fresh one.
                    if (renderer == null) {
                        timelineView.setVersion(GLTextureView.GLESVersion.OpenGLES20);
                        renderer = new TextureViewRenderer(image.getImageFile());
                        timelineView.setRenderer(renderer);
                        timelineViews.add(timelineView);
                    } else {
                        // Reset the camera.
                        renderer.initCamera();
                        // texture change.
                        renderer.changeTexture(image.getImageFile());
                    }
                    TextView view = (TextView) v.findViewById(R.id.timeline_file_date);
                } else if (item instanceof TimelineListRow.CaptureDate) {
                    TimelineListRow.CaptureDate captureDate = (TimelineListRow.CaptureDate) item;
                    TextView date = (TextView) v.findViewById(R.id.timeline_file_date);
                    date.setText(captureDate.getCaptureDate());
                }
            } catch (IOException | DataFormatException e) {
                // The listener must already be set, or this call fails.
                listener.onException(position);
                return v;
            }
        }
        if (item instanceof TimelineListRow.Image) {
            final TimelineListRow.Image image = (TimelineListRow.Image) item;
            final ImageButton timelineSharehareButton = (ImageButton) v.findViewById(R.id.timeline_share);
            final ImageView videoIcon = (ImageView) v.findViewById(R.id.timeline_video);
            final TextView timelineVideoPlaytime = (TextView) v.findViewById(R.id.timeline_video_playtime);
            // The play time is in seconds.
            int videoPlayTime = image.getVideoPlayTime();
            if (!image.isVideo()) {
                videoIcon.setVisibility(View.GONE);
                timelineVideoPlaytime.setVisibility(View.GONE);
                timelineSharehareButton.setVisibility(View.VISIBLE);
            } else {
                file = image.getImageFile();
                // If no stored record is found, the format defaults to JPG, which keeps the share
                // button visible.
                Photo photo = dbAdapter.select(file.getName(), null, null);
                String objectFormat;
                if (photo == null) {
                    objectFormat = "JPG";
                } else {
                    objectFormat = photo.getObjectFormat();
                }
                BitmapFactory.Options option = new BitmapFactory.Options();
                // Reads only the dimensions without decoding pixels, filling option.outWidth.
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), option);
                imageWidth = option.outWidth;
                // Share is hidden only for MP4 files whose width the blacklist rejects. INVISIBLE
                // keeps the button's space, so the info bar layout does not shift.
                if ("MP4".equals(objectFormat) && MovieConvertBlackList.isUnavailable(imageWidth)) {
                    timelineSharehareButton.setVisibility(View.INVISIBLE);
                } else {
                    timelineSharehareButton.setVisibility(View.VISIBLE);
                }

                // Example: 125 seconds gives 2 minutes and 5 seconds, both passed to the format
                // resource.
                int videoPlayTimeMinutes = videoPlayTime / 60;
                int videoPlayTimeSeconds = videoPlayTime - videoPlayTimeMinutes * 60;
                String videoPlayTimeStr = String.format(getContext().getResources()
                        .getString(R.string.moviesphere_time_format), videoPlayTimeMinutes,
                        videoPlayTimeSeconds);
                videoIcon.setVisibility(View.VISIBLE);
                timelineVideoPlaytime.setVisibility(View.VISIBLE);
                timelineVideoPlaytime.setText(videoPlayTimeStr);
            }


            // Show the progress bar until the renderer is created.
            final ProgressBar progress = (ProgressBar) v.findViewById(R.id.load_progress);
            progress.setVisibility(View.VISIBLE);
            // The Handler is created while getView runs, so hiding the progress bar is posted to
            // that thread's looper, not run on whatever thread calls onCreate.
            renderer.setOnCreateListener(new TextureViewRenderer.onCreateListener() {
                Handler handler = new Handler();

                @Override
                public void onCreate() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });

            // Make the container square, as wide as the parent
            int viewSize = parent.getWidth();
            // parent.getWidth() is 0 before the parent has been laid out, which would give a
            // zero-size container.
            FrameLayout container = (FrameLayout) v.findViewById(R.id.view_container);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewSize, viewSize);
            container.setLayoutParams(params);

            ImageButton deleteButton = (ImageButton) v.findViewById(R.id.timeline_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored in select mode, in addition to the button being disabled
                    // further down.
                    if (!isSelectMode) {
                        listener.onClickDelete(image.getFilePath(), position);
                    }
                }
            });

            ImageButton shareButton = (ImageButton) v.findViewById(R.id.timeline_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isSelectMode) {
                        // Climbs exactly four levels from the share button to an ancestor that
                        // contains glTimelineView, so changing the nesting in the row layout
                        // breaks this lookup. The renderer is read at click time, so it is
                        // whichever one the recycled view holds now.
                        ViewGroup tmpParent = (ViewGroup) view.getParent().getParent().getParent().getParent();
                        TimelineTextureView textureView = (TimelineTextureView) tmpParent.findViewById(R.id.glTimelineView);
                        TextureViewRenderer renderer = textureView.getRenderer();
                        listener.onClickShare(image.getImageFile(), renderer, image.isVideo());
                    }
                }
            });

            final ImageView checkMark = (ImageView) v.findViewById(R.id.check_mark);
            if (isSelectMode) {
                checkMark.setVisibility(View.VISIBLE);
            } else {
                checkMark.setVisibility(View.INVISIBLE);
            }

            final View checkScreen = v.findViewById(R.id.check_screen);
            final View infoBar = v.findViewById(R.id.timeline_sphere_infobar);
            if (isSelectMode) {
                infoBar.setVisibility(View.INVISIBLE);
            } else {
                infoBar.setVisibility(View.VISIBLE);
            }
            View checkView = v.findViewById(R.id.check_view);
            // In select mode, the visibility of the check screen is the row's check state: each
            // click flips it and reports the new state. Outside select mode, the click reports
            // false as a plain tap on the file.
            checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In select mode, toggle the check; otherwise open the file
                    if (isSelectMode) {
                        if (checkScreen.getVisibility() == View.VISIBLE) {
                            checkMark.setImageResource(
                                    R.drawable.select_check_black_off);
                            checkScreen.setVisibility(View.INVISIBLE);
                            listener.onClickScreen(image.getFilePath(), position, false);
                        } else {
                            checkMark.setImageResource(R.drawable.select_check_on);
                            checkScreen.setVisibility(View.VISIBLE);
                            listener.onClickScreen(image.getFilePath(), position, true);
                        }
                    } else {
                        listener.onClickScreen(image.getFilePath(), position, false);
                    }
                }
            });

            if (isSelectMode) {
                deleteButton.setEnabled(false);
                shareButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
                shareButton.setEnabled(true);
            }

            // This restores the check state from the shared map, because a recycled view still
            // shows the previous row's check screen and mark.
            if (checkedThumbMap != null && checkedThumbMap.containsKey(image.getFilePath())) {
                checkScreen.setVisibility(View.VISIBLE);
                checkMark.setImageResource(R.drawable.select_check_on);
            } else {
                checkScreen.setVisibility(View.INVISIBLE);
                checkMark.setImageResource(R.drawable.select_check_black_off);
            }
        }
        return v;
    }


    /**
     * Stores the caller's map itself, so later changes to it are seen when rows are next bound.
     */
    public void setCheckedThumbMap(HashMap<String, Integer> checkedThumbMap) {
        this.checkedThumbMap = checkedThumbMap;
    }

    /**
     * Only affects rows bound after this call, because getView reads the flag while binding.
     */
    public void setSelectMode(boolean flag) {
        isSelectMode = flag;
    }

    /**
     * Forwards resume to every GL view that has been given a renderer.
     */
    public void onResume() {
        for (TimelineTextureView timelineView : timelineViews) {
            timelineView.onResume();
        }
    }

    /**
     * Forwards pause to every tracked GL view, matching onResume.
     */
    public void onPause() {
        for (TimelineTextureView timelineView : timelineViews) {
            timelineView.onPause();
        }
    }

    /**
     * Must be set before any row is bound or clicked, because getView and the click handlers call
     * it without a null check.
     */
    public void setOnTimelineAdapterListener(OnTimelineAdapterListener listener) {
        this.listener = listener;
    }
}
