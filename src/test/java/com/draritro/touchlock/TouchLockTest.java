package com.draritro.touchlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.draritro.touchlock.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives each job from where a user starts it, through the app as its manifest joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchLockTest {

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void openShowsSettingsWithFirstRunValues() {
        MainActivity activity = open();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppTouchLock);
        assertTrue(activity.showToastCheckBox.isChecked());
        assertTrue(activity.autoStartCheckBox.isChecked());
        assertFalse(activity.hideStatusIconCheckBox.isChecked());
        assertFalse(activity.stopNotifOnUnlockCheckBox.isChecked());
        assertEquals("Start Notification", activity.toggleServiceText.getText().toString());
        assertEquals(R.drawable.icn_start, shadowOf(activity.toggleIcon.getDrawable()).getCreatedFromResId());
    }
}
