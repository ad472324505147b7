/*
 * Shows and edits two composite-shooting settings kept in shared preferences, the total shooting
 * time and the output interval, both stored in seconds. onCreateView loads the saved Options,
 * fills each settings row's status text, and opens one of the two nested dialogs when a row is
 * tapped. Each dialog reloads the Options through the static preferences handle that onCreateView
 * assigns and offers number pickers. On OK it saves a new Options holding just that one value and
 * rewrites the matching status view inside its target fragment, so onCreateView must have run
 * before either dialog is built.
 */
package com.galvitro.view;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.util.PrefSettingOptionsUtil;

import java.lang.reflect.Field;
import java.util.Locale;

public class CompositeCaptureSettingFragment extends Fragment {

  private static String TAG = CompositeCaptureSettingFragment.class.getSimpleName();

  /**
   * Request codes given to setTargetFragment so each dialog can reach this fragment again through
   * getTargetFragment.
   */
  private static final int TIME_DIALOG_REQUEST_CODE = 1;
  private static final int INTERVAL_DIALOG_REQUEST_CODE = 2;

  /**
   * Shared by the fragment and both static nested dialogs; only onCreateView assigns it, so the
   * dialogs read whatever handle the most recent view creation stored.
   */
  private static SharedPreferences sharedPreferences;
    

  public static CompositeCaptureSettingFragment getInstance() {
    CompositeCaptureSettingFragment fragment = new CompositeCaptureSettingFragment();
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View mainView = inflater.inflate(R.layout.fragment_composite_capture_setting, container, false);
    final View compositeShootingTimeView = mainView.findViewById(R.id.setting_row_composite_shooting_time);
    final View compositeShootingOutputIntervalView = mainView.findViewById(R.id.setting_row_composite_shooting_output_interval);

    // Reassigned on every view creation from the hosting activity, opened in private mode.
    sharedPreferences =
    getActivity().getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);

    Options options = PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences);

    Integer currentCompositeShootingTime =
        options.getCompositeShootingTime();

    // Captured because inside the anonymous click listeners this refers to the listener, while the
    // dialogs need this fragment as their target.
    final Fragment fragment = this;

    compositeShootingTimeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CompositeShootingTimeDialog dialog = new CompositeShootingTimeDialog();
        dialog.setTargetFragment(fragment, TIME_DIALOG_REQUEST_CODE);
        dialog.showAllowingStateLoss(getFragmentManager());
      }
    });

    FormattedTimeTextView compositeShootingTimeStatus =
        (FormattedTimeTextView)mainView.findViewById(R.id.setting_row_composite_shooting_time_status);

    // The stored time is in seconds; the view splits it into hours, minutes and seconds, so 5400
    // shows one hour and thirty minutes.
    compositeShootingTimeStatus.setValueWithSeconds(currentCompositeShootingTime);

    Integer currentCompositeShootingOutputInterval =
        options.getCompositeShootingOutputInterval();
    compositeShootingOutputIntervalView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CompositeShootingOutputIntervalDialog dialog =
            new CompositeShootingOutputIntervalDialog();
        dialog.setTargetFragment(fragment, INTERVAL_DIALOG_REQUEST_CODE);
        dialog.showAllowingStateLoss(getFragmentManager());
      }
    });

    TextView compositeShootingOutputIntervalStatus =
    (TextView) mainView.findViewById(R.id.setting_row_composite_shooting_output_interval_status);

    // Zero means the output interval is off; other values are shown as whole minutes, so 300
    // seconds reads 5 with the minutes unit, and integer division drops any leftover seconds.
    if(currentCompositeShootingOutputInterval == 0){
      compositeShootingOutputIntervalStatus.setText(getString(R.string.text_choice_off));
    } else {
      compositeShootingOutputIntervalStatus.setText(String.valueOf(
            currentCompositeShootingOutputInterval / 60
      ) + getString(R.string.timelapse_interval_minutes_unit));
    }

    return mainView;
  }

  /**
   * Dialog for the output interval in whole minutes from off to ten; the chosen minutes are saved
   * as seconds.
   */
  public static class CompositeShootingOutputIntervalDialog extends ThetaDialogFragment{

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      // Camera info is a static field on the controller; only its model name is used here, and it
      // is passed along when the new option is saved.
      InfoResponseBody info = ThetaController.info;
      // When no camera info has been received, this dialog, like the time dialog below, carries on
      // with a null model name.
      final String modelName;
      if (info == null) {
        modelName = null;
      } else {
        modelName = info.getModel();
      }

      final Options options =
          PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences);

      Integer currentCompositeShootingOutputInterval =
          options.getCompositeShootingOutputInterval();

      // With nothing stored, the picker starts at 60 seconds, which is one minute.
      if (currentCompositeShootingOutputInterval == null) {
        currentCompositeShootingOutputInterval = 60;
      }

      final LayoutInflater inflater = getActivity().getLayoutInflater();
      final AlertDialog.Builder builder = new AlertDialog.Builder(
          new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
      final View view = inflater.inflate(R.layout.dialog_composite_shooting_output_interval, null);

      final NumberPicker intervalPicker =
          (NumberPicker) view.findViewById(R.id.composite_shooting_output_interval_minutes_picker);

      // Picker indices 0 to 10 are minutes; index 0 is labelled as off and the rest with their own
      // digits, so from 1 up the index and the label agree.
      intervalPicker.setMaxValue(10);
      intervalPicker.setMinValue(0);
      final String[] displayedValues = new String[11];
      displayedValues[0] = getString(R.string.text_choice_off);
      for (int i = 1; i < displayedValues.length; i++) {
        displayedValues[i] = String.valueOf(i);
      }
      intervalPicker.setDisplayedValues(displayedValues);

      // The minutes unit beside the picker is hidden while off is selected and shown again as soon
      // as the selection leaves off.
      intervalPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
          if (newVal == 0) {
            view.findViewById(R.id.composite_shooting_output_interval_minutes_unit)
                .setVisibility(View.INVISIBLE);
          } else if (oldVal == 0) {
            view.findViewById(R.id.composite_shooting_output_interval_minutes_unit)
                .setVisibility(View.VISIBLE);
          }
        }
      });
      // Stored seconds become a picker index, so 180 becomes 3. Setting the value in code does not
      // fire the change listener, so the unit visibility for an initial off is handled just below.
      intervalPicker.setValue(currentCompositeShootingOutputInterval / 60);

      if (currentCompositeShootingOutputInterval == 0) {
        view.findViewById(R.id.composite_shooting_output_interval_minutes_unit)
            .setVisibility(View.INVISIBLE);
      }

      builder.setTitle(R.string.composite_shooting_output_interval_title);
      builder.setView(view);

      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Converts the chosen minutes back to seconds, so index 4 gives 240 and index 0 gives 0,
          // meaning off.
          int timoutTime = intervalPicker.getValue() * 60;
          // Looks up the status text inside the view of the target fragment, the one set by
          // setTargetFragment when the dialog was opened.
          TextView timelapseNumberStatus =
              (TextView) CompositeShootingOutputIntervalDialog.this.getTargetFragment()
                  .getView()
                  .findViewById(R.id.setting_row_composite_shooting_output_interval_status);

          // A fresh Options holding only the interval is passed to the update helper together with
          // the model name.
          Options newOptions = new Options();
          newOptions.setCompositeShootingOutputInterval(timoutTime);

          if (timoutTime == 0) {
            // Reuses the off label from the picker so the row and the picker read the same.
            timelapseNumberStatus.setText(displayedValues[0]);
          } else {
            timelapseNumberStatus.setText(
                timoutTime / 60 +
                    CompositeShootingOutputIntervalDialog.this.getString(R.string.timelapse_interval_minutes_unit));
          }
          PrefSettingOptionsUtil
              .updateShootingOptions(sharedPreferences, newOptions, modelName);
        }
      });
      builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // do nothing
        }
      });

      return builder.create();
    }
  }

  /**
   * Dialog for the total shooting time as hours from 0 to 24 plus tens of minutes; the result is
   * saved in seconds.
   */
  public static class CompositeShootingTimeDialog extends ThetaDialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      InfoResponseBody info = ThetaController.info;
      // Like the interval dialog, this one still opens and saves with a null model name.
      final String modelName;
      if (info == null) {
        modelName = null;
      } else {
        modelName = info.getModel();
      }

      final Options options =
          PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences);

      Integer currentCompositeShootingTime =
          options.getCompositeShootingTime();

      // Extract hours and minutes part.
      int currentHours = currentCompositeShootingTime / 3600;
      // For 5400 seconds, hours is 1 and the 1800 seconds left give 30 minutes, which the minutes
      // picker holds as 3.
      int currentMinutes = (currentCompositeShootingTime - (currentHours * 3600)) / 60;

      final LayoutInflater inflater = getActivity().getLayoutInflater();
      final AlertDialog.Builder builder = new AlertDialog.Builder(
          new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
      final View view = inflater.inflate(R.layout.dialog_composite_shooting_time, null);

      final NumberPicker hoursPicker =
          (NumberPicker) view.findViewById(R.id.composite_shooting_time_hours_picker);

      final NumberPicker minutesPicker =
          (NumberPicker) view.findViewById(R.id.composite_shooting_time_minutes_picker);

      // Hours go up to 24, so the total can reach 86400 seconds.
      hoursPicker.setMaxValue(24);
      hoursPicker.setMinValue(0);
      hoursPicker.setValue(currentHours);

      // The minutes picker counts in tens of minutes, so each value is displayed with a zero
      // appended: 2 shows as 20, and 0 stays 0.
      minutesPicker.setFormatter(new NumberPicker.Formatter() {
          @Override
          public String format(int value) {
              if (value == 0) {
                  return String.format(Locale.getDefault(), "%d", value);
              } else {
                  return String.format(Locale.getDefault(), "%d0", value);
              }
          }
        });

        // The allowed minutes depend on the hours, so the range is applied before the minutes
        // value below is set.
        setValidMinutesRange(currentHours, minutesPicker);

        // Remove the input filters of the picker's internal text field through reflection.
        minutesPicker.setValue(currentMinutes / 10);
        try {
          // Reaches the picker's private text field by reflection and clears its input filters; if
          // the field cannot be found or set, the exception is swallowed and the picker keeps its
          // default filters.
          Field f = NumberPicker.class.getDeclaredField("mInputText");
          f.setAccessible(true);
          EditText inputText = (EditText)f.get(minutesPicker);
          inputText.setFilters(new InputFilter[0]);
        } catch (Exception e) {
            // do nothing
        }

        // Each hours change re-applies the minutes range, so moving to 24 leaves only 0 minutes
        // and moving to 0 leaves 10 to 50 minutes.
        hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
          @Override
          public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            setValidMinutesRange(newVal, minutesPicker);
          }
        });

        builder.setTitle(R.string.composite_shooting_time_title);
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            int newMinutes = minutesPicker.getValue();
            int newHours = hoursPicker.getValue();
            // Each minutes step is 600 seconds, so hours 1 with minutes value 3 gives 3 * 600 +
            // 3600 = 5400.
            int newCompositeInterval = newMinutes * 600 + newHours * 3600;
            
            // As in the interval dialog, only the shooting time is set on a new Options before it
            // is saved with the model name.
            Options newOptions = new Options();
            newOptions.setCompositeShootingTime(newCompositeInterval);

            PrefSettingOptionsUtil
              .updateShootingOptions(sharedPreferences, newOptions, modelName);

            // Redraws the status row of the target fragment with the new value in seconds.
            FormattedTimeTextView timelapseIntervalStatus =
                (FormattedTimeTextView) CompositeShootingTimeDialog.this.getTargetFragment()
                    .getView()
                    .findViewById(R.id.setting_row_composite_shooting_time_status);

            timelapseIntervalStatus.setValueWithSeconds(newCompositeInterval);
          }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing.
          }
        });
        return builder.create();
    }

    /**
     * With 0 hours at least one step (10 minutes, 600 seconds) is required, at 24 hours nothing
     * can be added, and between those any of 0 to 50 minutes is allowed.
     */
    private void setValidMinutesRange(int currentHours, NumberPicker minutesPicker) {
        if (currentHours == 0) {
            minutesPicker.setMaxValue(5);
            minutesPicker.setMinValue(1);
        } else if (currentHours == 24) {
            minutesPicker.setMaxValue(0);
            minutesPicker.setMinValue(0);
        } else {
            minutesPicker.setMaxValue(5);
            minutesPicker.setMinValue(0);
        }
    }
  }
}
