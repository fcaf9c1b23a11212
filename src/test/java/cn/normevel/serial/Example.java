/*
 * Keeps the server running under Robolectric so a browser or client can try it by hand, for the
 * seconds property, 300 by default.
 */
package cn.normevel.serial;

import android.app.Activity;

import cn.normevel.serial.utils.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part, as an app does it: mvn -B test -Dtest=Example -Dseconds=600 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void serve() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Control.open(activity, true);
        java.lang.System.out.println("Serving http://127.0.0.1:15923/ with files under " + Storage.getPath());
        // The wait is seconds × 1000 ms, so 600 gives 600000 ms.
        Thread.sleep(Long.getLong("seconds", 300) * 1000);
        Control.close();
    }
}
