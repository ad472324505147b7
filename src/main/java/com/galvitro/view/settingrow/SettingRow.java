/*
 * Builds a settings row by inflating the setting_row layout into this LinearLayout and configuring
 * a title, status text, status image, optional icon, a checkbox or switch, and top and bottom
 * border lines from styled attributes. create reads the attributes once, looks up the child views,
 * then applies a SwitchType and a BorderStyle. Later setters reuse those child references and the
 * isEnable and isClickable flags. changeTextColor recolours title and status whenever enablement
 * or status text changes. Tapping the row flips both compound buttons, which are themselves set
 * non-clickable so that taps reach them only through the row.
 */
package com.galvitro.view.settingrow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galvitro.R;

/**
 * Setting Row{@link LinearLayout}
 * its styled attributes select
 * -{@link SwitchType}
 * -{@link BorderStyle}
 */
public class SettingRow extends LinearLayout {
    /**
     * Kept so changeTextColor can resolve colour resources.
     */
    private Context context;
    private LinearLayout layout;
    private TextView title;
    private TextView status;
    private ImageView statusImage;
    private ImageView icon;
    private CheckBox checkbox;
    private Switch toggle;
    /**
     * isEnable starts equal to the clickable attribute and changes only in setSettingEnabled;
     * isClickable keeps the attribute value for the life of the row.
     */
    private boolean isEnable;
    /**
     * Written only by create and setChecked; the row click handler flips the widgets without
     * updating it.
     */
    private boolean isChecked;
    private boolean isClickable;
    private View borderUp;
    private View borderBottom;

    public SettingRow(Context context) {
        super(context, null);
        create(context, null, 0);
    }

    public SettingRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context, attrs, 0);
    }

    public SettingRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        create(context, attrs, defStyle);
    }

    /**
     * Must run before any setter, since every setter dereferences the child views found here.
     */
    public void create(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        // Attributes are read by index into R.styleable.SettingRow: 0 title, 1 title gravity, 2
        // status, 3 clickable, 4 switch type, 5 checked, 6 icon, 7 border style.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingRow, defStyle, 0);
        final String titleText = (String) array.getText(0);
        final String statusText = (String) array.getText(2);
        int gravity;
        // Only value 1 centres the title; 0 or 2, for example, both give NO_GRAVITY.
        final int titleGravityValue = array.getInt(1, 0);
        switch (titleGravityValue) {
            case 1:
                gravity = Gravity.CENTER;
                break;
            default:
                gravity = Gravity.NO_GRAVITY;
                break;
        }
        isClickable = array.getBoolean(3, false);
        // A row declared non-clickable therefore also starts disabled.
        isEnable = isClickable;
        isChecked = array.getBoolean(5, false);
        final Drawable iconImage = array.getDrawable(6);

        // Inflating with this as the root attaches the layout's children here and returns this
        // view, so layout is the row itself.
        layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.setting_row, this);
        layout.setEnabled(isEnable);
        layout.setClickable(isClickable);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both widgets are flipped even though at most one is shown, and any listener
                // registered on them sees the change.
                checkbox.setChecked(!checkbox.isChecked());
                toggle.setChecked(!toggle.isChecked());
            }
        });

        title = (TextView) layout.findViewById(R.id.setting_list_text);
        title.setText(titleText);
        title.setGravity(gravity);
        status = (TextView) layout.findViewById(R.id.setting_list_status);
        status.setText(statusText);

        // Must follow setting the status text, because the colour choice depends on whether status
        // is empty.
        changeTextColor(this.isEnable, this.isClickable);

        statusImage = (ImageView) layout.findViewById(R.id.setting_list_image_status);


        icon = (ImageView) layout.findViewById(R.id.setting_list_icon);
        // The drawable is applied as the background; without one the icon is GONE and takes no
        // space.
        if (iconImage != null) {
            icon.setBackground(iconImage);
            icon.setVisibility(VISIBLE);
        } else {
            icon.setVisibility(GONE);
        }

        checkbox = (CheckBox) layout.findViewById(R.id.setting_list_checkbox);
        // With the widgets non-clickable, the row's click handler is the only way touch toggles
        // them.
        checkbox.setClickable(false);

        toggle = (Switch) layout.findViewById(R.id.setting_list_switch);
        toggle.setClickable(false);

        final int switchValue = array.getInt(4, 0);
        final SwitchType switchType = SwitchType.getValue(switchValue);
        setSwitch(switchType, isChecked);

        borderUp = layout.findViewById(R.id.border_up);
        borderBottom = layout.findViewById(R.id.border_bottom);

        final int borderStyleValue = array.getInt(7, 0);
        // Recycled after the last read at index 7; the array must not be used after this.
        array.recycle();
        final BorderStyle borderStyle = BorderStyle.getValue(borderStyleValue);
        setBorder(borderStyle);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Only the widget that setSwitch enabled gets the listener, so call this once the switch
        // type is final; a later setSwitch does not move it, and after setSettingEnabled(false)
        // neither widget receives it.
        if (checkbox.isEnabled()) {
            checkbox.setOnCheckedChangeListener(listener);
        }
        if (toggle.isEnabled()) {
            toggle.setOnCheckedChangeListener(listener);
        }
    }

    public void setTitle(String value) {
        title.setText(value);
    }

    public void setTitleGravity(int value) {
        title.setGravity(value);
    }

    public void setStatus(String value) {
        // A null value keeps the current text, but colours are still recomputed.
        if (value != null) {
            status.setText(value);
            status.setVisibility(VISIBLE);
        }
        changeTextColor(this.isEnable, this.isClickable);
    }

    /**
     * Sets the separate status image; status text and its colour are untouched.
     */
    public void setStatus(int value) {
        statusImage.setImageResource(value);
    }

    public void setIcon(int value) {
        icon.setImageResource(value);
        icon.setVisibility(VISIBLE);
    }

    public boolean isChecked() {
        return this.isChecked;
    }

    /**
     * The field is stored in every case, but only enabled widgets follow it; with NOT_USE, or
     * after setSettingEnabled(false), only isChecked changes.
     */
    public void setChecked(boolean value) {
        this.isChecked = value;
        if (checkbox.isEnabled()) {
            checkbox.setChecked(value);
        }
        if (toggle.isEnabled()) {
            toggle.setChecked(value);
        }
    }

    /**
     * isClickable keeps its attribute value, so enabling a row declared non-clickable makes it
     * clickable yet leaves plain text colours. Enabling also turns on the hidden widget, so later
     * setChecked and setOnCheckedChangeListener reach both.
     */
    public void setSettingEnabled(boolean value) {
        layout.setEnabled(value);
        layout.setClickable(value);
        this.isEnable = value;
        changeTextColor(value, this.isClickable);
        checkbox.setEnabled(value);
        toggle.setEnabled(value);
    }

    /**
     * Shows and enables exactly one widget, or neither for NOT_USE; the value is applied only to
     * the widget that becomes visible.
     */
    public void setSwitch(SwitchType type, boolean value) {
        switch (type) {
            case NOT_USE:
                checkbox.setVisibility(GONE);
                checkbox.setEnabled(false);

                toggle.setVisibility(GONE);
                toggle.setEnabled(false);
                break;
            case CHECK_BOX:
                checkbox.setChecked(value);
                checkbox.setVisibility(VISIBLE);
                checkbox.setEnabled(true);

                toggle.setVisibility(GONE);
                toggle.setEnabled(false);
                break;
            case TOGGLE:
                toggle.setChecked(value);
                toggle.setVisibility(VISIBLE);
                toggle.setEnabled(true);

                checkbox.setVisibility(GONE);
                checkbox.setEnabled(false);
                break;
        }
    }

    public void setBorder(BorderStyle type) {
        switch (type) {
            case NO_BORDER:
                borderUp.setVisibility(GONE);
                borderBottom.setVisibility(GONE);
                break;
            case UP:
                borderUp.setVisibility(VISIBLE);
                borderBottom.setVisibility(GONE);
                break;
            case BOTTOM:
                borderUp.setVisibility(GONE);
                borderBottom.setVisibility(VISIBLE);
                break;
            case BOTH:
                borderUp.setVisibility(VISIBLE);
                borderBottom.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * When enabled and clickable, an empty status puts the clickable colour on the title,
     * otherwise on the status with a normal title; any other combination gives both the normal
     * colour. In the empty-status case the status keeps whatever colour it had.
     */
    private void changeTextColor(boolean isEnable, boolean isClickable) {
        if (isEnable && isClickable) {
            if (status.getText().toString().isEmpty()) {
                title.setTextColor(ContextCompat.getColor(context, R.color.clickable_text_color));
            } else {
                title.setTextColor(ContextCompat.getColor(context, R.color.text_color_enabled));
                status.setTextColor(ContextCompat.getColor(context, R.color.clickable_text_color));
            }
        } else {
            title.setTextColor(ContextCompat.getColor(context, R.color.text_color_enabled));
            status.setTextColor(ContextCompat.getColor(context, R.color.text_color_enabled));
        }
    }

    /**
     * connection must be non-null, since a String switch dereferences it. Only the four exact
     * names get their own strings; any other value, including a different letter case, shows the
     * online text. The result goes through setStatus, which also recolours.
     */
    public void setConnectionText(String connection) {
        String connectionStatus;
        switch (connection) {
            case "OFFLINE":
                connectionStatus = getResources().getString(R.string.text_connection_status_offline);
                break;
            case "WIFI":
                connectionStatus = getResources().getString(R.string.text_wifi);
                break;
            case "BLUETOOTH":
                connectionStatus = getResources().getString(R.string.text_bluetooth);
                break;
            case "WIFI_BLUETOOTH":
                connectionStatus = getResources().getString(R.string.text_wifi_ble);
                break;
            default:
                connectionStatus = getResources().getString(R.string.text_connection_status_online);
                break;
        }
        setStatus(connectionStatus);
    }

    /**
     * Switch style
     */
    public enum SwitchType {
        NOT_USE(0), CHECK_BOX(1), TOGGLE(2);

        private int value;

        SwitchType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear search over the constants; returns null when none carries the number, for example
         * 3.
         */
        public static SwitchType getValue(int value) {
            for (SwitchType type : SwitchType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Style for Border
     */
    public enum BorderStyle {
        NO_BORDER(0), UP(1), BOTTOM(2), BOTH(3);

        private int value;

        BorderStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear search over the constants; returns null when none carries the number, for example
         * 4.
         */
        public static BorderStyle getValue(int value) {
            for (BorderStyle type : BorderStyle.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
