/*
 * Shows up to three camera settings side by side, each as a title plus a current-value view, above
 * a shared selector area that shows the picker for whichever setting was tapped.
 * setUseCaptureSettingContainer takes a list of two or three setting descriptions. For each slot
 * it builds a ParameterViewAccessor that owns the value view, and it hands a matching picker (an
 * image list, a string list or a seek bar) to the selector view. When the user stops a picker, its
 * callback first calls the caller's listener and then updates the slot's shown value from the same
 * resource list. currentClickArea records which slot's picker is open, so a second tap on that
 * slot closes it, and isEnabled decides whether taps are handled at all.
 */
package com.galvitro.view.shooting;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.view.shooting.container.SeekBarSettingContainer;
import com.galvitro.view.shooting.container.SettingValueImageContainer;
import com.galvitro.view.shooting.container.SettingValueStringContainer;
import com.galvitro.view.shooting.listener.OnStoppedListPositionListener;
import com.galvitro.view.shooting.parts.CaptureSettingViewContainer;
import com.galvitro.view.shooting.parts.ScrollImageView;
import com.galvitro.view.shooting.parts.ScrollTextView;
import com.galvitro.view.shooting.parts.SeekBarView;
import com.galvitro.view.shooting.parts.SettingValueSelectorView;

import java.util.List;

public class CaptureParameterView extends RelativeLayout {

    private Context context;
    private RelativeLayout mainLayout;

    private SettingValueSelectorView selectorContainer;

    private View itemsArea;

    /**
     * Which slot's picker is currently open; NO_SELECT means the selector area is hidden. It
     * changes only in openSelectorArea and closeSelectorArea.
     */
    private ClickAreaStatus currentClickArea = ClickAreaStatus.NO_SELECT;
    /**
     * Holds the last value given to setEnabled. The slot click listeners read it, so taps are
     * ignored while it is false, but a picker that is already open stays open.
     */
    private boolean isEnabled = true;

    /**
     * Each accessor stays null until setUseCaptureSettingContainer fills its slot, which is why
     * every public setter checks for null. A two-item list does not replace the center accessor,
     * so that field keeps whatever an earlier three-item call put there.
     */
    private ParameterViewAccessor leftItemAccessor;
    private ParameterViewAccessor centerItemAccessor;
    private ParameterViewAccessor rightItemAccessor;

    public CaptureParameterView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    public CaptureParameterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    public CaptureParameterView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context);
    }

    /**
     * Because the layout is inflated with this view as the root, inflate returns this view itself,
     * so mainLayout and this are the same RelativeLayout. All lookups by id therefore search this
     * view's own children.
     */
    private void init(Context context) {
        // インフレータの取得
        LayoutInflater inflater = LayoutInflater.from(context);
        // カスタムビューをインフレート
        mainLayout = (RelativeLayout) inflater
                .inflate(R.layout.capture_parameter_view, this);

        selectorContainer = (SettingValueSelectorView) mainLayout.findViewById(R.id.setting_selector_container);
        itemsArea = mainLayout.findViewById(R.id.setting_items_layout);

        // The touch listener only logs and returns false, so it never consumes the event and the
        // selector's normal touch handling still runs.
        selectorContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("THETA_LOG", "selectorContainer.onTouch");
                return false;
            }
        });
    }

    /**
     * Does not call super, so this view's own enabled flag is left unchanged. It records the flag
     * for the click listeners and passes it on to each slot accessor that exists, which toggles
     * only that slot's title and value views.
     */
    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
        if(leftItemAccessor != null) {
            leftItemAccessor.setEnabled(enabled);
        }
        if(centerItemAccessor != null) {
            centerItemAccessor.setEnabled(enabled);
        }
        if(rightItemAccessor!= null) {
            rightItemAccessor.setEnabled(enabled);
        }
    }

    /**
     * Has no effect until the slot is built. The slot must show a text value (scroll text or seek
     * bar), because the accessor writes the id into its text view.
     */
    public void setLeftTextValue(int resId){
        if(leftItemAccessor != null) {
            leftItemAccessor.setTextResourceId(resId);
        }
    }
    public void setCenterTextValue(int resId){
        if(centerItemAccessor != null) {
            centerItemAccessor.setTextResourceId(resId);
        }

    }
    public void setRightTextValue(int resId){
        if(rightItemAccessor != null) {
            rightItemAccessor.setTextResourceId(resId);
        }
    }


    /**
     * Any open picker is closed first, so currentClickArea can never point at a slot from the
     * previous list. The list size picks the layout: 2 fills left and right, 3 fills all three
     * slots, and 0 hides the items area. Sizes 1 and 4 or more only close the selector and leave
     * the slots as they were.
     */
    public void setUseCaptureSettingContainer(List<CaptureSettingViewContainer> settingList) {

        closeSelectorArea();

        TextView leftTitle = (TextView) mainLayout.findViewById(R.id.text_left_title);
        FrameLayout leftValue = (FrameLayout) mainLayout.findViewById(R.id.left_setting_item_container);
        TextView centerTitle = (TextView) mainLayout.findViewById(R.id.text_center_title);
        FrameLayout centerValue = (FrameLayout) mainLayout.findViewById(R.id.center_setting_item_container);
        TextView rightTitle = (TextView) mainLayout.findViewById(R.id.text_right_title);
        FrameLayout rightValue = (FrameLayout) mainLayout.findViewById(R.id.right_setting_item_container);

        // With two items, index 0 goes to the left slot and index 1 to the right slot. The center
        // views are hidden, and the two-part backgrounds are used for the open states.
        if (settingList.size() == 2) {
            centerTitle.setVisibility(GONE);
            centerValue.setVisibility(GONE);
            // The items area is made visible again here because an earlier empty list may have
            // hidden it.
            itemsArea.setVisibility(VISIBLE);

            setLeftItemClickListener(leftTitle, leftValue, R.drawable.bg_camera_setting_2_1);
            setRightItemClickListener(rightTitle, rightValue, R.drawable.bg_camera_setting_2_2);

            setLeftItem(settingList.get(0));
            setRightItem(settingList.get(1));
        } else if (settingList.size() == 3) {
            centerTitle.setVisibility(VISIBLE);
            centerValue.setVisibility(VISIBLE);
            itemsArea.setVisibility(VISIBLE);

            setLeftItemClickListener(leftTitle, leftValue, R.drawable.bg_camera_setting_3_1);
            setCenterItemClickListener(centerTitle, centerValue, R.drawable.bg_camera_setting_3_2);
            setRightItemClickListener(rightTitle, rightValue, R.drawable.bg_camera_setting_3_3);

            setLeftItem(settingList.get(0));
            setCenterItem(settingList.get(1));
            setRightItem(settingList.get(2));
        } else if(settingList.size() == 0){
            itemsArea.setVisibility(View.GONE);
        }


    }

    /**
     * A new accessor replaces the old one on every call. The initial list position is used both to
     * pick the value shown in the slot and to set where the picker starts, so it must be a valid
     * index into the container's resource list. For example, SCROLL_TEXT with position 2 shows
     * list.get(2) and opens the list at entry 2.
     */
    private void setLeftItem(CaptureSettingViewContainer viewContainer) {
        TextView titleText = (TextView) mainLayout.findViewById(R.id.text_left_title);
        FrameLayout container = (FrameLayout) mainLayout.findViewById(R.id.left_setting_item_container);

        leftItemAccessor = new ParameterViewAccessor(context, titleText, container);

        titleText.setText(viewContainer.getTitleResId());
        switch (viewContainer.getSelectorType()) {
            case SCROLL_IMAGE:
                // The casts depend on the selector type matching the container's actual subclass.
                // A SCROLL_IMAGE container that is not a ScrollImageView throws
                // ClassCastException.
                int resId = ((ScrollImageView) viewContainer).getIconSelectorResourceIdList().get(viewContainer.getInitialListPosition());
                leftItemAccessor.createImageView(resId);
                selectorContainer.setLeftSelector(makeImageScrollView(leftItemAccessor,
                        ((ScrollImageView) viewContainer).getIconSelectorResourceIdList(),
                        viewContainer.getInitialListPosition(),
                        viewContainer.getListener()));
                break;
            case SCROLL_TEXT:
                // The list element is cast to Integer and unboxed into the string resource id that
                // the value text view shows.
                int textResId =  (Integer) ((ScrollTextView) viewContainer).getStringResIdList().get(viewContainer.getInitialListPosition());
                leftItemAccessor.createTextView(textResId);
                selectorContainer.setLeftSelector(makeTextScrollView(leftItemAccessor,
                        ((ScrollTextView) viewContainer).getStringResIdList(),
                        viewContainer.getInitialListPosition(),
                        viewContainer.getListener()));
                break;
            case SEEK_BAR:
                // A seek-bar slot also shows its value as text, taken from the same string list
                // the seek bar indexes.
                int seekTextResId =  (Integer) ((SeekBarView) viewContainer).getStringResIdList().get(viewContainer.getInitialListPosition());
                leftItemAccessor.createTextView(seekTextResId);
                selectorContainer.setLeftSelector(makeSeekBar(leftItemAccessor,
                        ((SeekBarView) viewContainer).getStringResIdList(),
                        viewContainer.getInitialListPosition(),
                        viewContainer.getListener()));
                break;
        }
    }

    /**
     * Same as setLeftItem, but fills the center accessor and the selector's center picker.
     */
    private void setCenterItem(CaptureSettingViewContainer viewContainer) {
        TextView titleText = (TextView) mainLayout.findViewById(R.id.text_center_title);
        FrameLayout container = (FrameLayout) mainLayout.findViewById(R.id.center_setting_item_container);

        centerItemAccessor = new ParameterViewAccessor(context, titleText, container);

        titleText.setText(viewContainer.getTitleResId());
        switch (viewContainer.getSelectorType()) {
            case SCROLL_IMAGE:
                int resId = ((ScrollImageView) viewContainer).getIconSelectorResourceIdList().get(viewContainer.getInitialListPosition());
                centerItemAccessor.createImageView(resId);
                selectorContainer.setCenterSelector(makeImageScrollView(centerItemAccessor,
                        ((ScrollImageView) viewContainer).getIconSelectorResourceIdList(),
                        viewContainer.getInitialListPosition(),
                        viewContainer.getListener()));
                break;
            case SCROLL_TEXT:
                int textResId =  (Integer) ((ScrollTextView) viewContainer).getStringResIdList().get(viewContainer.getInitialListPosition());
                centerItemAccessor.createTextView(textResId);
                selectorContainer.setCenterSelector(makeTextScrollView(centerItemAccessor,
                        ((ScrollTextView) viewContainer).getStringResIdList(),
                        viewContainer.getInitialListPosition(),
                        viewContainer.getListener()));
                break;
            case SEEK_BAR:
                int seekTextResId =  (Integer) ((SeekBarView) viewContainer).getStringResIdList().get(viewContainer.getInitialListPosition());
                centerItemAccessor.createTextView(seekTextResId);

                selectorContainer.setCenterSelector(makeSeekBar(centerItemAccessor,
                        ((SeekBarView) viewContainer).getStringResIdList(),
                        viewContainer.getInitialListPosition(),
                        viewContainer.getListener()));
                break;
        }
    }

    /**
     * Same as setLeftItem, but fills the right accessor and the selector's right picker.
     */
    private void setRightItem(CaptureSettingViewContainer viewContainer) {
        TextView titleText = (TextView) mainLayout.findViewById(R.id.text_right_title);
        FrameLayout container = (FrameLayout) mainLayout.findViewById(R.id.right_setting_item_container);

        rightItemAccessor = new ParameterViewAccessor(context, titleText, container);

        titleText.setText(viewContainer.getTitleResId());
        switch (viewContainer.getSelectorType()) {
            case SCROLL_IMAGE:
                int resId = ((ScrollImageView) viewContainer).getIconSelectorResourceIdList().get(viewContainer.getInitialListPosition());
                rightItemAccessor.createImageView(resId);
                selectorContainer.setRightSelector(makeImageScrollView(rightItemAccessor,
                        ((ScrollImageView) viewContainer).getIconSelectorResourceIdList(),
                        viewContainer.getInitialListPosition(),
                        viewContainer.getListener()));
                break;
            case SCROLL_TEXT:
                int textResId =  (Integer) ((ScrollTextView) viewContainer).getStringResIdList().get(viewContainer.getInitialListPosition());
                rightItemAccessor.createTextView(textResId);
                selectorContainer.setRightSelector(makeTextScrollView(rightItemAccessor,
                        ((ScrollTextView) viewContainer).getStringResIdList(),
                        viewContainer.getInitialListPosition(),
                        viewContainer.getListener()));
                break;
            case SEEK_BAR:
                int seekTextResId =  (Integer) ((SeekBarView) viewContainer).getStringResIdList().get(viewContainer.getInitialListPosition());
                rightItemAccessor.createTextView(seekTextResId);
                selectorContainer.setRightSelector(makeSeekBar(rightItemAccessor,
                        ((SeekBarView) viewContainer).getStringResIdList(),
                        viewContainer.getInitialListPosition(),
                        viewContainer.getListener()));
                break;
        }
    }

    /**
     * Builds a scrolling string list that starts at position. When scrolling stops, the caller's
     * listener runs before the slot's text changes. The stopped position indexes stringIdList
     * directly, so stopping at 3 shows stringIdList.get(3).
     */
    private View makeTextScrollView(final ParameterViewAccessor accessor,
            final List<Integer> stringIdList, int position,final OnStoppedListPositionListener listener) {
        SettingValueStringContainer container = new SettingValueStringContainer(stringIdList, position);

        final SettingValueListView settingScrollView = new SettingValueListView(context);
        settingScrollView.makeValueList(container);

        settingScrollView.setOnStoppedListPositionListener(new OnStoppedListPositionListener() {

            @Override
            public void onStopped(int position) {
                if(listener != null) {
                    listener.onStopped(position);
                }
                accessor.setTextResourceId(stringIdList.get(position));
            }
        });

        return settingScrollView;
    }

    /**
     * The image version of makeTextScrollView. The stopped position picks the drawable id from
     * imageIdList, and the slot's image view is updated after the caller's listener runs.
     */
    private View makeImageScrollView(final ParameterViewAccessor accessor,
            final List<Integer> imageIdList, int position, final OnStoppedListPositionListener listener) {

        SettingValueImageContainer container = new SettingValueImageContainer(imageIdList, position);
        final SettingValueListView settingScrollView = new SettingValueListView(context);
        settingScrollView.makeValueList(container);

        settingScrollView.setOnStoppedListPositionListener(new OnStoppedListPositionListener() {
            @Override
            public void onStopped(int position) {
                if(listener != null) {
                    listener.onStopped(position);
                }
                accessor.setImageResourceId(imageIdList.get(position));
            }
        });
        return settingScrollView;
    }

    /**
     * The seek bar's maximum is the list size minus one, so each progress value from 0 to that
     * maximum is a valid list index. For example, five strings give a maximum of 4, and progress 3
     * shows stringIdList.get(3). Only onStopTrackingTouch acts, so the listener and the slot text
     * change when the finger is lifted, not during the drag.
     */
    private View makeSeekBar(final ParameterViewAccessor accessor, final List<Integer> stringIdList, int position, final OnStoppedListPositionListener listener) {

        SeekBarSettingContainer seekBarSettingContainer = new SeekBarSettingContainer(stringIdList.size() -1, position, R.layout.setting_value_seek_bar,
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if(listener != null) {
                            listener.onStopped(seekBar.getProgress());
                        }
                        accessor.setTextResourceId(stringIdList.get(seekBar.getProgress()));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                    }
                });

        SettingValueSeekBar settingValueSeekBar = new SettingValueSeekBar(context);
        settingValueSeekBar.makeValueSeekBar(seekBarSettingContainer);

        return settingValueSeekBar;
    }



    /**
     * The same listener is set on both the title and the value, so tapping either one toggles this
     * slot. If this slot's picker is already open, the tap closes it. Otherwise, whether nothing
     * is open or another slot is, the tap moves the selector to this slot. bgResId is the
     * background the caller chose for the two- or three-slot layout.
     */
    private void setLeftItemClickListener(TextView titleView, FrameLayout valueView, final int bgResId) {
        View.OnClickListener leftItemListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled) {
                    switch (currentClickArea) {
                        case SELECT_LEFT:
                            closeSelectorArea();
                            return;
                        default:
                            // The selector container is told about the left slot before it is made
                            // visible.
                            selectorContainer.viewLeftSettingValue();
                            openSelectorArea(ClickAreaStatus.SELECT_LEFT, bgResId);
                            break;
                    }
                }
            }
        };
        titleView.setOnClickListener(leftItemListener);
        valueView.setOnClickListener(leftItemListener);
    }

    /**
     * Same toggle as the left slot, keyed on SELECT_CENTER.
     */
    private void setCenterItemClickListener(TextView titleView, FrameLayout valueView, final int bgResId) {
        View.OnClickListener centerItemListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled) {
                    switch (currentClickArea) {
                        case SELECT_CENTER:
                            closeSelectorArea();
                            return;
                        default:
                            selectorContainer.viewCenterSettingValue();
                            openSelectorArea(ClickAreaStatus.SELECT_CENTER, bgResId);
                            break;
                    }
                }
            }
        };
        titleView.setOnClickListener(centerItemListener);
        valueView.setOnClickListener(centerItemListener);
    }
    /**
     * Same toggle as the left slot, keyed on SELECT_RIGHT.
     */
    private void setRightItemClickListener(TextView titleView, FrameLayout valueView, final int bgResId) {
        View.OnClickListener rightItemListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled) {
                    switch (currentClickArea) {
                        case SELECT_RIGHT:
                            closeSelectorArea();
                            return;
                        default:
                            selectorContainer.viewRightSettingValue();
                            openSelectorArea(ClickAreaStatus.SELECT_RIGHT, bgResId);
                            break;
                    }
                }
            }
        };
        titleView.setOnClickListener(rightItemListener);
        valueView.setOnClickListener(rightItemListener);
    }

    /**
     * Restores the unselected background, clears the open slot and hides the selector. It is
     * public so callers can dismiss the picker, and setUseCaptureSettingContainer calls it before
     * rebuilding the slots.
     */
    public void closeSelectorArea() {
        itemsArea.setBackgroundResource(R.drawable.bg_camera_setting_line_small);
        currentClickArea = ClickAreaStatus.NO_SELECT;
        selectorContainer.setVisibility(GONE);
    }

    /**
     * The background drawable shows which slot is open, and the selector is shown only after the
     * state is recorded.
     */
    private void openSelectorArea(ClickAreaStatus clickAreaPosition, int bgResId) {
        itemsArea.setBackgroundResource(bgResId);
        currentClickArea = clickAreaPosition;
        selectorContainer.setVisibility(VISIBLE);
    }

    /**
     * NO_SELECT is the initial state and the state after closeSelectorArea.
     */
    private enum ClickAreaStatus {
        SELECT_LEFT,
        SELECT_CENTER,
        SELECT_RIGHT,
        NO_SELECT;
    };

    /**
     * First sets the enabled flag on every descendant of mainLayout, including the selector area,
     * and then calls setEnabled to update isEnabled and the slot accessors. Calling setEnabled
     * alone would change only the accessor views.
     */
    public void changeEnabled(boolean isEnabled) {
        changeEnabled(mainLayout, isEnabled);
        setEnabled(isEnabled);
    }

    /**
     * Walks the tree depth-first, setting each child before its own children.
     */
    private void changeEnabled(ViewGroup parent, boolean isEnabled) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            child.setEnabled(isEnabled);
            if (child instanceof ViewGroup) {
                changeEnabled((ViewGroup) child, isEnabled);
            }
        }
    }

    /**
     * Wraps one slot's title and value container. Only one of imageValue and textValue is set,
     * depending on which create method was called on this instance; the other stays null, since
     * each setItem call makes a fresh accessor.
     */
    private class ParameterViewAccessor {
        Context context;

        TextView titleView;
        FrameLayout container;
        ImageView imageValue;
        TextView textValue;

        public ParameterViewAccessor(Context context, TextView titleView,
                FrameLayout container) {
            super();
            this.context = context;
            this.titleView = titleView;
            this.container = container;
        }

        /**
         * The container is emptied before the new image is added, so the slot holds one value
         * view. Layout params exist only after addView supplies the container's defaults, and then
         * only the height is replaced with the image size dimension.
         */
        public void createImageView(int resourceId){
            imageValue = new ImageView(context);
            imageValue.setImageResource(resourceId);
            imageValue.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.removeAllViewsInLayout();
            container.addView(imageValue);
            ViewGroup.LayoutParams layoutParams = imageValue.getLayoutParams();
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.capture_parameter_value_image_size);
            imageValue.setLayoutParams(layoutParams);
        }

        public void createTextView(int resourceId){
            textValue = new TextView(context);
            textValue.setText(resourceId);
            textValue.setTextColor(getResources().getColorStateList(R.color.selector_capture_parameter_text_color));
            // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being
            // scaled a second time.
            textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.capture_parameter_value_text_size));
            textValue.setGravity(Gravity.CENTER);
            textValue.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            // Replaces any previous value view so the container holds only this text view.
            container.removeAllViewsInLayout();
            container.addView(textValue);
        }

        public void setTitleResourceId(int resourceId){
            titleView.setText(resourceId);
        }
        /**
         * Requires an earlier createTextView call on this accessor, because textValue is otherwise
         * null.
         */
        public void setTextResourceId(int resourceId){
            textValue.setText(resourceId);
        }
        /**
         * Requires an earlier createImageView call on this accessor, because imageValue is
         * otherwise null.
         */
        public void setImageResourceId(int resourceId){
            imageValue.setImageResource(resourceId);
        }

        /**
         * The null checks are needed because only one value view exists for a slot.
         */
        public void setEnabled(boolean isEnabled) {
            if(titleView != null) {
                titleView.setEnabled(isEnabled);
            }
           if(textValue != null) {
               textValue.setEnabled(isEnabled);
           }
            if(imageValue != null) {
                imageValue.setEnabled(isEnabled);
            }
        }
    }
}
