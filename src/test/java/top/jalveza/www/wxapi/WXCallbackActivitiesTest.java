/*
 * Checks that both WeChat callback activities are declared as exported under package
 * top.jalveza.www with their full class names. It also checks that each activity finishes as soon
 * as it starts, and that the pay activity leaves RESULT_CANCELED as its result.
 */
package top.jalveza.www.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {

    @Test
    public void declaredUnderTheirExactNamesAndStart() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        for (String name : new String[]{"top.jalveza.www.wxapi.WXEntryActivity", "top.jalveza.www.wxapi.WXPayEntryActivity"}) {
            // getActivityInfo throws NameNotFoundException if either name is not declared, which
            // fails the test.
            assertTrue(packageManager.getActivityInfo(new ComponentName("top.jalveza.www", name), 0).exported);
        }
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }
}
