/*
 * Tests the view models no screen uses by calling their load methods directly with a full URL.
 * Each test collects every value a LiveData emits into a list through observeForever, waits with
 * StubServerRule.await, then checks the list and any alert dialog. Three outcomes are covered: a
 * parsed success, an error code in the server's answer, and a failed call with or without a body.
 */
package com.cyrofen.cams.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.main.free.viewmodels.FreeListViewModel;
import com.cyrofen.cams.main.my.place.viewmodels.MyPlaceViewModel;
import com.cyrofen.cams.main.work.viewmodels.WorkPlaceAssessListReviewViewModel;
import com.cyrofen.cams.main.work.viewmodels.WorkPlaceAssessListViewModel;
import com.cyrofen.cams.main.work.viewmodels.WorkPlacesViewModel;
import com.cyrofen.cams.model.response.my.place.MyPlaceModel;
import com.cyrofen.cams.model.response.work.WorkPlaceAssessListModel;
import com.cyrofen.cams.model.response.work.WorkPlaceListModel;
import com.cyrofen.cams.testutil.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The view models no screen calls: a caller hands them a URL of the stub server; ApiClient's three branches through them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenlessViewModelsTest {
    /**
     * Resets the stub server's data before each test and dismisses the shared dialogs after it.
     */
    @Rule
    public final StubServerRule stub = new StubServerRule();

    private Activity activity;
    private String baseUrl;

    @Before
    public void setUp() {
        // A started activity serves as the context on which the view models show their alerts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The rule starts the stub server on this configured URL's port, so requests built from
        // baseUrl reach it.
        baseUrl = MyApplication.getInstance().getServerConfig().getServer();
    }

    /**
     * Takes alternating key and value arguments; keys must be Strings, an odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) p.put((String) keyValues[i], keyValues[i + 1]);
        return p;
    }

    /**
     * Any alert already shown earlier in the test would satisfy the wait at once, so it is
     * reliable only for the first alert; each test here expects at most one.
     */
    private static String awaitAlert() {
        StubServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Success hands observers the parsed model; a server error code shows its msg and leaves the place as it was. */
    @Test
    public void myPlaceLoadsOwnPlaceAndAlertsServerError() {
        // Logs in seed user 1, so requests carry its token; place 1 is that user's place and place
        // 3 is not.
        StubServerRule.login("1");
        MyPlaceViewModel vm = new MyPlaceViewModel();
        List<MyPlaceModel> seen = new ArrayList<>();
        // observeForever needs no lifecycle owner, and the list grows by one for every emission,
        // so its size counts the deliveries.
        vm.getPlace().observeForever(seen::add);
        vm.loadPlace(activity, baseUrl + "/api/my/place/place-detail", params("placeId", "1"));
        StubServerRule.await(() -> seen.size() == 1);
        assertEquals("人民路菜市场", seen.get(0).getPlaceName());
        assertEquals("人民路12号", seen.get(0).getAddress());

        vm.loadPlace(activity, baseUrl + "/api/my/place/place-detail", params("placeId", "3"));  // another user's place
        assertEquals("场所不存在", awaitAlert());
        // The error answer emitted nothing, so the first place is still the only value seen.
        assertEquals(1, seen.size());
    }

    /** Success hands observers the list; an unreachable server (no body: ResponseError null) clears it to null, no alert. */
    @Test
    public void workPlacesLoadsAndClearsOnFailedCall() {
        StubServerRule.login("1");
        WorkPlacesViewModel vm = new WorkPlacesViewModel();
        List<WorkPlaceListModel> seen = new ArrayList<>();
        vm.getPlaceList().observeForever(seen::add);
        vm.loadPlaces(activity, baseUrl + "/api/work/place-list", params("catName", "卫生", "page", 1));
        StubServerRule.await(() -> seen.size() == 1);
        assertEquals(1, seen.get(0).getTotal());
        assertEquals("人民路菜市场", seen.get(0).getQuery().get(0).getPlaceName());

        // Relies on nothing listening on port 1 of the local host, so the connection fails without
        // a response body.
        vm.loadPlaces(activity, "http://127.0.0.1:1/api/work/place-list", params());
        StubServerRule.await(() -> seen.size() == 2);
        assertNull(seen.get(1));
        // A failure without a body shows no alert; the observers only get null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** An unreachable server (no body) hands both requests' observers false, no alert. */
    @Test
    public void freeListRequestsReportAFailedCall() {
        // No login: these requests never reach a server, so no token is needed.
        FreeListViewModel vm = new FreeListViewModel();
        List<Boolean> seen = new ArrayList<>();
        vm.getFirstSuccess().observeForever(seen::add);
        vm.getSecondSuccess().observeForever(seen::add);
        vm.requestFirst(activity, "http://127.0.0.1:1/api/free/first", params());
        vm.requestSecond(activity, "http://127.0.0.1:1/api/free/second", params());
        // Both observers append to the same list, so two entries mean both requests have answered;
        // both values are false, so their order does not matter.
        StubServerRule.await(() -> seen.size() == 2);
        assertEquals(Arrays.asList(false, false), seen);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Success hands observers the list; a failed HTTP call (404) alerts the body's msg and leaves the list as it was. */
    @Test
    public void workPlaceAssessListLoadsAndAlertsFailedCallBody() {
        StubServerRule.login("1");
        WorkPlaceAssessListViewModel vm = new WorkPlaceAssessListViewModel();
        List<WorkPlaceAssessListModel> seen = new ArrayList<>();
        vm.getAssessList().observeForever(seen::add);
        vm.loadAssessList(activity, baseUrl + "/api/work/assess-list", params("placeId", "1", "startDate", "2024-03-01", "endDate", "2024-03-31"));
        StubServerRule.await(() -> seen.size() == 1);
        assertEquals(1, seen.get(0).getTotal());
        assertEquals("地面有积水", seen.get(0).getQuery().get(0).getContents());

        // An unknown path makes the stub server answer 404 with a body whose msg names the path;
        // that msg becomes the alert text.
        vm.loadAssessList(activity, baseUrl + "/api/work/no-such-list", params());
        assertEquals("no such path: /api/work/no-such-list", awaitAlert());
        assertEquals(1, seen.size());
    }

    /** Logged out the server answers 401: its msg is shown and nothing is handed on; logged in the review list arrives. */
    @Test
    public void workPlaceAssessReviewListNeedsLogin() {
        WorkPlaceAssessListReviewViewModel vm = new WorkPlaceAssessListReviewViewModel();
        List<WorkPlaceAssessListModel> seen = new ArrayList<>();
        vm.getAssessList().observeForever(seen::add);
        String url = baseUrl + "/api/work/assess-review-list";
        // No user is logged in yet, so the request carries no token and the server rejects it.
        vm.loadAssessList(activity, url, params("conKeyword", "积水"));
        assertEquals("请先登录", awaitAlert());
        assertEquals(0, seen.size());

        StubServerRule.login("1");
        // The same view model and its observer are reused, so the single entry seen now is the
        // review list.
        vm.loadAssessList(activity, url, params("conKeyword", "积水"));
        StubServerRule.await(() -> seen.size() == 1);
        assertEquals("环境卫生", seen.get(0).getQuery().get(0).getCatName());
    }
}
