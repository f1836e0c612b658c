/*
 * Starts the app the way the launcher does. It resolves the launch intent from the manifest,
 * checks that the intent names MainPagerActivity, and builds that activity with it. It then waits
 * for server content on the home tab and checks that the pager is on its first page with all three
 * tab labels present.
 */
package com.cyrofen.cams.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.cyrofen.cams.R;
import com.cyrofen.cams.main.home.MainPagerActivity;
import com.cyrofen.cams.testutil.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start command: the launcher activity as a tap on the app icon starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public final StubServerRule stub = new StubServerRule();

    @Test
    public void launcherShowsHomeTabWithServerContent() {
        // the launcher's intent for the app, resolved from the manifest as the home screen does
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager resolves this from the manifest's launcher entry; it would
        // be null if no launcher activity were declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainPagerActivity.class.getName(), launch.getComponent().getClassName());
        MainPagerActivity activity = Robolectric.buildActivity(MainPagerActivity.class, launch).setup().get();
        // the newest home article and the banner, as the server has them
        HomeTests.await(activity, "场馆开放时间调整");
        HomeTests.await(activity, "欢迎使用文化礼堂");
        // Index 0 is the home tab, the page that shows the two texts awaited above.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        for (String tab : new String[]{"首页", "随手拍", "我的"}) {
            assertNotNull(tab, HomeTests.find(activity.findViewById(R.id.tab), tab));
        }
    }
}
