/*
 * Settings screen that shows the stored player name, sound, vibration and multitouch choices, and
 * writes each checkbox change straight to PTSettings as it happens. The player name is saved only
 * when the activity stops, and only if it is not blank after trimming. A button opens the tutorial
 * and closes this screen.
 */
package se.evtaro.tanks.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import se.evtaro.tanks.R;
import se.evtaro.tanks.tutorial.TutorialActivity;
import se.evtaro.tanks.util.FontLoader;

public class PTSettingsActivity extends Activity {      
    
    private PTSettings mSettings;
    
    private EditText mPlayername;
    private CheckBox mSoundEnabled;
    private CheckBox mVibrationEnabled;
    private CheckBox mMultitouchEnabled;
    private Typeface thf, charis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // The application context is passed, so the settings object does not hold on to this
        // activity.
        mSettings = new PTSettings(this.getApplicationContext());

        thf = FontLoader.getTitleFont(this);
        charis = FontLoader.getInfoTextFont(this);

        TextView playerTitle = (TextView) findViewById(R.id.settings_playername_title);
        playerTitle.setTypeface(charis);
        mPlayername = (EditText) findViewById(R.id.settings_playername);
        mPlayername.setTypeface(charis);

        TextView soundTitle = (TextView) findViewById(R.id.settings_sound_title);
        soundTitle.setTypeface(charis);
        TextView vibrationTitle = (TextView) findViewById(R.id.settings_vibration_title);
        vibrationTitle.setTypeface(charis);
        
        TextView email = (TextView) findViewById(R.id.settings_email);
        email.setTypeface(charis);

        mSoundEnabled = (CheckBox) findViewById(R.id.settings_sound_enabled);
        mVibrationEnabled = (CheckBox) findViewById(R.id.settings_vibration_enabled);
        mMultitouchEnabled = (CheckBox) findViewById(R.id.settings_new_touch_enabled);

        // Below Froyo the box is greyed out and shows the stored value, which setMultitouchEnabled
        // always keeps false there.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
            mMultitouchEnabled.setEnabled(false);
        }

        // load stored values
        mPlayername.setText(mSettings.getPlayerName());
        // The boxes are filled before their listeners are attached, so loading the screen writes
        // nothing back.
        mSoundEnabled.setChecked(mSettings.soundIsEnabled());
        mVibrationEnabled.setChecked(mSettings.vibrationIsEnabled());
        mMultitouchEnabled.setChecked(mSettings.multitouchIsEnabled());

        mSoundEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.setSoundIsEnabled(isChecked);
            }
        });
        
        mVibrationEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.setVibrationOn(isChecked);
            }
        });

        mMultitouchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.setMultitouchEnabled(isChecked);
            }
        });

        TextView tutorialTitle = (TextView) findViewById(R.id.settings_start_tutorial_title);
        tutorialTitle.setTypeface(charis); 

        Button startTutorial = (Button) findViewById(R.id.settings_start_tutorial);
        startTutorial.setTypeface(thf);
        startTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PTSettingsActivity.this, TutorialActivity.class);
                PTSettingsActivity.this.startActivity(intent);
                // Called right after startActivity so the slide animation applies to this switch.
                PTSettingsActivity.this.overridePendingTransition(
                        R.anim.transinleft,
                        R.anim.transoutleft);
                // Finishing means Back from the tutorial skips this screen. onStop still runs, so
                // the name is saved.
                PTSettingsActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // For example, "  Tank  " is saved as "Tank". An empty or all-space entry leaves the
        // previously stored name, or the random default, in place.
        String name = mPlayername.getText().toString().trim();
        if (!name.equals("")) {
            mSettings.setPlayerName(name);
            // Writes sound again from the checkbox, but only when the name is non-blank; the
            // listener has normally saved it already.
            mSettings.setSoundIsEnabled(mSoundEnabled.isChecked());
        }
    }
}
