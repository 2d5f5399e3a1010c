/*
 * Builds the settings screen, whose controls write display mode, colour scheme, measure mode, the
 * torch flag, age and measurement duration into static fields of HeartRateActivity and call
 * saveProfile after each change. Two text rows act instead of storing a value: one swaps a
 * ZoneChartFragment into R.id.container, the other calls exportCsv with the activity instance.
 * Typed values that fail to parse or fall out of range are not kept; the age and duration watchers
 * store fixed defaults and save those instead.
 */
package com.rendarel.heart_rate_monitor;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

//Create the Settings UI
//Event: open rate zones, reset, update variables and save them
public class SettingsFragment extends Fragment {

    /**
     * Every control writes straight to the HeartRateActivity static fields and saves at once. Each
     * control's current value is set before its listener is attached, so filling the form does not
     * trigger a save.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.mxf02, container, false);

        //Open RateZones
        TextView tRZ = (TextView) v.findViewById(R.id.l200);
        tRZ.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No addToBackStack call is made, so the settings fragment is replaced outright
                // rather than kept on the back stack.
                getFragmentManager().beginTransaction().replace(R.id.container, new ZoneChartFragment()).commit();
            }
        });

        //Export the records to CSV
        TextView tReset = (TextView) v.findViewById(R.id.l218);
        // Although held in tReset, this row runs exportCsv on the activity instance returned by
        // getInstance.
        tReset.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeartRateActivity.getInstance();
                HeartRateActivity.exportCsv(HeartRateActivity.getInstance());
            }
        });

        // set monitoringMode (0, 1, 2)
        final RadioButton rbModeH = (RadioButton) v.findViewById(R.id.l202);
        final RadioButton rbModeM = (RadioButton) v.findViewById(R.id.l203);
        final RadioButton rbModeL = (RadioButton) v.findViewById(R.id.l204);
        // A displayMode outside 0 to 2 leaves no button checked.
        if (HeartRateActivity.displayMode == 0) rbModeH.setChecked(true);
        else if (HeartRateActivity.displayMode == 1) rbModeM.setChecked(true);
        else if (HeartRateActivity.displayMode == 2) rbModeL.setChecked(true);
        RadioGroup rgMonitoringMode = (RadioGroup) v.findViewById(R.id.l201);
        // An unknown checkedId, such as -1 after the group is cleared, leaves displayMode
        // unchanged but still calls saveProfile.
        rgMonitoringMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.l202) {
                    HeartRateActivity.displayMode = 0;
                } else if (checkedId == R.id.l203) {
                    HeartRateActivity.displayMode = 1;
                } else if (checkedId == R.id.l204) {
                    HeartRateActivity.displayMode = 2;
                }
                HeartRateActivity.saveProfile();
            }
        });

        // set themeColor (blue, cyan, green, orange, pink, red)
        final RadioButton rbColor1 = (RadioButton) v.findViewById(R.id.l206);
        final RadioButton rbColor2 = (RadioButton) v.findViewById(R.id.l207);
        final RadioButton rbColor3 = (RadioButton) v.findViewById(R.id.l208);
        final RadioButton rbColor4 = (RadioButton) v.findViewById(R.id.l209);
        final RadioButton rbColor5 = (RadioButton) v.findViewById(R.id.l210);
        final RadioButton rbColor6 = (RadioButton) v.findViewById(R.id.l211);
        // Buttons 1 to 6 map to colorScheme 0 to 5 in the order MeasureFragment uses for its
        // colours: blue, cyan, green, orange, pink, red.
        if (HeartRateActivity.colorScheme == 0) rbColor1.setChecked(true);
        else if (HeartRateActivity.colorScheme == 1) rbColor2.setChecked(true);
        else if (HeartRateActivity.colorScheme == 2) rbColor3.setChecked(true);
        else if (HeartRateActivity.colorScheme == 3) rbColor4.setChecked(true);
        else if (HeartRateActivity.colorScheme == 4) rbColor5.setChecked(true);
        else if (HeartRateActivity.colorScheme == 5) rbColor6.setChecked(true);
        RadioGroup rgColor = (RadioGroup) v.findViewById(R.id.l205);
        rgColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.l206) {
                    HeartRateActivity.colorScheme = 0;
                } else if (checkedId == R.id.l207) {
                    HeartRateActivity.colorScheme = 1;
                } else if (checkedId == R.id.l208) {
                    HeartRateActivity.colorScheme = 2;
                } else if (checkedId == R.id.l209) {
                    HeartRateActivity.colorScheme = 3;
                } else if (checkedId == R.id.l210) {
                    HeartRateActivity.colorScheme = 4;
                } else if (checkedId == R.id.l211) {
                    HeartRateActivity.colorScheme = 5;
                }
                HeartRateActivity.saveProfile();
            }
        });

        // set measureUnit (0, 1)
        final RadioButton rbUnit1 = (RadioButton) v.findViewById(R.id.l213);
        final RadioButton rbUnit2 = (RadioButton) v.findViewById(R.id.l214);
        // Only 0 and 1 are handled; any other stored measureMode shows neither button checked.
        if (HeartRateActivity.measureMode == 0) rbUnit1.setChecked(true);
        else if (HeartRateActivity.measureMode == 1) rbUnit2.setChecked(true);
        RadioGroup rgUnit = (RadioGroup) v.findViewById(R.id.l212);
        rgUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.l213) {
                    HeartRateActivity.measureMode = 0;
                } else if (checkedId == R.id.l214) {
                    HeartRateActivity.measureMode = 1;
                }
                HeartRateActivity.saveProfile();
            }
        });

        // set targetZoneGuide
        CheckBox cbActiveTGZ = (CheckBox) v.findViewById(R.id.l217);
        // The click handler toggles the stored flag, then shows it on the box.
        cbActiveTGZ.setChecked(HeartRateActivity.torchOn);
        // A CheckBox click has already toggled the box before onClick runs; the handler sets it
        // again from torchOn, so when the torch is unsupported the box springs back to unchecked.
        cbActiveTGZ.setOnClickListener(new CheckBox.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After this block the torch is on only if it was toggled on and isTorchSupported()
                // is true; torchThreshold is 170 when on and 0 when off.
                HeartRateActivity.torchOn = !(HeartRateActivity.torchOn);
                //if alarms can't be set or the guide is off, then targetZoneGuide=false
                if (!(HeartRateActivity.isTorchSupported()) || !(HeartRateActivity.torchOn)) {
                    HeartRateActivity.torchOn = false;
                    HeartRateActivity.torchThreshold = 0;
                }
                if (HeartRateActivity.torchOn) HeartRateActivity.torchThreshold = 170;
                ((CheckBox) v).setChecked(HeartRateActivity.torchOn);
                HeartRateActivity.saveProfile();
            }
        });

        // set age
        EditText etAge = (EditText) v.findViewById(R.id.l215);
        // The current age is put into the field before the watcher is added, so this initial text
        // triggers no save.
        etAge.setText(Integer.toString(HeartRateActivity.age));
        etAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that fails to parse, including an empty field, or a number outside 0 to
                // 149, stores 35 instead of keeping the old age. The watcher fires on every edit,
                // so typing 45 first saves 4 and then 45.
                boolean b = false;
                int age = 32;
                try {
                    age = Integer.parseInt(s.toString());
                    if (age >= 0 && age < 150) {
                        b = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (b) HeartRateActivity.age = age;
                else HeartRateActivity.age = 35;

                HeartRateActivity.saveProfile();
            }
        });

        // set SaveData Every How Many seconds
        EditText saveIVSec = (EditText) v.findViewById(R.id.l216);
        // The field shows the duration in whole seconds, so 15000 ms shows as 15.
        saveIVSec.setText(Integer.toString((int) Math.round(HeartRateActivity.measureDurationMs / 1000.0)));
        saveIVSec.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Accepted values are 5 to 20 seconds, stored in milliseconds; anything else, such
                // as 25, an empty field or a number too large for an int, stores 15000. Each
                // keystroke saves, so clearing the field to retype briefly stores 15000.
                boolean b = false;
                int saveIVSec = 15;
                try {
                    saveIVSec = Integer.parseInt(s.toString());
                    if (saveIVSec >= 5 && saveIVSec < 21) {
                        b = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (b) HeartRateActivity.measureDurationMs = saveIVSec * 1000;
                else HeartRateActivity.measureDurationMs = 15000;

                HeartRateActivity.saveProfile();
            }
        });

        return v;
    }
}
