/*
 * Tests the we-media post screen's location handling and posting, with every test logged in as
 * user 1. allowLocation grants both location permissions and enables GPS on the shadow
 * LocationManager, and the reading helper pushes a simulated GPS position, which the screen turns
 * into an address from the server's stored places. The tests cover the shown address, the
 * show-location switch remembered across screens, replacing the address with a place picked in
 * LocationSearchActivity, posting with two images, and posting with location denied.
 */
package com.cyrofen.cams.search;

import static com.cyrofen.cams.search.SearchFiltersTest.alertMessage;
import static com.cyrofen.cams.search.SearchFiltersTest.text;
import static com.cyrofen.cams.testutil.StubServerRule.await;
import static com.cyrofen.cams.testutil.StubServerRule.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrofen.cams.LocationSearchActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.assess.AssessTestKit;
import com.cyrofen.cams.main.wemedia.WeMediaPostNewActivity;
import com.cyrofen.cams.testutil.StubServerRule;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The we-media post: location (LocationHelper on the platform's LocationManager), its address, the switch, the pick, the post. */
@RunWith(RobolectricTestRunner.class)
public class WeMediaPostTest {
    /**
     * The two permissions the screen requests, in the order that matches the grant results passed
     * to onRequestPermissionsResult.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    @Rule public final StubServerRule stub = new StubServerRule();

    @Before
    public void login() {
        StubServerRule.login("1");
    }

    @Test
    public void theFixShowsItsAddressAndTheSwitchIsRemembered() {
        allowLocation();
        Activity a = Robolectric.buildActivity(WeMediaPostNewActivity.class).setup().get();
        assertEquals("位置获取中……", text(a, R.id.location_tv));
        fix(120.1253, 30.2804);  // GPS (WGS-84) by 文三路; its GCJ-02 point is the stored place's
        // The address, filled in asynchronously, is the province, city and district text joined to
        // the street by a dot.
        await(() -> text(a, R.id.location_tv).equals("浙江省杭州市西湖区.文三路100号"));

        Switch toggle = a.findViewById(R.id.location_switch);
        toggle.performClick();
        assertEquals("不显示位置", text(a, R.id.location_tv));
        // A new screen starts with the switch off and shows the message for a location the user
        // turned off, so the choice outlives the first activity.
        Activity again = Robolectric.buildActivity(WeMediaPostNewActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.location_switch)).isChecked());
        assertEquals("你已主动关闭了位置信息，可点击图标开启", text(again, R.id.location_tv));
    }

    @Test
    public void aPickedPlaceReplacesTheAddressAndThePostIsStored() throws Exception {
        allowLocation();
        // This time the reading is pushed before the screen is built, so the screen must use a
        // position that is already present when it starts.
        fix(120.1253, 30.2804);
        Activity a = Robolectric.buildActivity(WeMediaPostNewActivity.class).setup().get();
        await(() -> text(a, R.id.location_tv).endsWith("文三路100号"));

        a.findViewById(R.id.location_tv).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(LocationSearchActivity.class.getName(), search.getComponent().getClassName());
        Activity s = Robolectric.buildActivity(LocationSearchActivity.class, search).setup().get();
        ListView list = s.findViewById(R.id.list_lv);
        // Two nearby places come back for the current point, ordered by distance.
        await(() -> list.getCount() == 2);
        TextView nearest = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("文三路100号", nearest.getText().toString());  // nearest first
        ((EditText) s.findViewById(R.id.keyword_et)).setText("湖滨");
        s.findViewById(R.id.search_btn).performClick();
        // The keyword narrows the list to one place, which is picked; its result is then handed to
        // the post screen as if the search screen had returned.
        await(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        shadowOf(a).receiveResult(search, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("浙江省杭州市上城区.湖滨公园", text(a, R.id.location_tv));

        ((EditText) a.findViewById(R.id.content_ev)).setText("湖边的垃圾桶满了");
        AssessTestKit.login();  // also grants the camera and storage the picker asks for
        ((RecyclerView) a.findViewById(R.id.list_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        File red = AssessTestKit.jpeg("red.jpg", Color.RED);
        AssessTestKit.pick(a, red, AssessTestKit.jpeg("blue.jpg", Color.BLUE));
        a.findViewById(R.id.send_btn).performClick();
        await(a::isFinishing);
        // media-list hands back each uploaded image as an address that answers with its bytes
        JsonObject answer = JsonParser.parseReader(new InputStreamReader(AssessTestKit.get(server().url()
                + "/api/we-media/media-list").getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        // The first listed post's imageUrls is one comma-separated string. Its first address must
        // serve the red image's exact bytes, so images keep their pick order.
        String[] images = answer.getAsJsonObject("data").getAsJsonArray("query").get(0).getAsJsonObject()
                .get("imageUrls").getAsString().split(",");
        assertEquals(2, images.length);
        assertArrayEquals(Files.readAllBytes(red.toPath()), AssessTestKit.get(images[0]).getInputStream().readAllBytes());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonObject post = server().store().first("weMediaPosts", "contents", "湖边的垃圾桶满了");
        assertEquals("浙江省杭州市上城区.湖滨公园", post.get("address").getAsString());
        // The stored coordinates are the picked place's, as four-decimal strings marked GCJ02, not
        // the raw GPS reading.
        assertEquals("120.1650", post.get("longitude").getAsString());
        assertEquals("30.2580", post.get("latitude").getAsString());
        assertTrue(post.get("isShowAddress").getAsBoolean());
        assertEquals("GCJ02", post.get("csys").getAsString());
        assertTrue(post.get("version").getAsLong() > 0);
    }

    @Test
    public void withLocationDeniedItStillPostsWithoutAPlaceButNotEmptyText() {
        Activity a = Robolectric.buildActivity(WeMediaPostNewActivity.class).setup().get();
        // The screen requests location at creation with request code 30, and the denial is
        // delivered by hand with that code.
        assertEquals(30, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(30, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("您已禁用位置权限，无法共享位置，点击设置启用", text(a, R.id.location_tv));
        // With permission denied the switch is disabled, so the post must carry no address.
        assertFalse(a.findViewById(R.id.location_switch).isEnabled());

        a.findViewById(R.id.send_btn).performClick();
        // Sending with empty content raises an alert instead of posting.
        assertEquals("请填写此该你的心得", alertMessage());
        ((EditText) a.findViewById(R.id.content_ev)).setText("今天天气不错");
        a.findViewById(R.id.send_btn).performClick();
        await(a::isFinishing);
        JsonObject post = server().store().first("weMediaPosts", "contents", "今天天气不错");
        assertFalse(post.get("isShowAddress").getAsBoolean());
        // The address and longitude are stored as JSON null, not as empty strings.
        assertTrue(post.get("address").isJsonNull() && post.get("longitude").isJsonNull());
    }

    private static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Turns on location overall and the GPS provider that the simulated readings use.
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void fix(double lng, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lng);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(l);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
