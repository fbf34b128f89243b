package org.drarira.warning;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void boots() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("儿童走失预警", a.getString(R.string.app_name));
    }
}
