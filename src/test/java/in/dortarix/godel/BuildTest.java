package in.dortarix.godel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void resourcesLoad() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertEquals("Payments", activity.getString(R.string.app_name));
    }
}
