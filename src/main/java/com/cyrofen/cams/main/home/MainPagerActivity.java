/*
 * Hosts the three main tabs in a ViewPager tied to a bottom tab bar, and routes launches and login
 * round trips between them. onCreate builds the pages and reads the launch intent to pick a start
 * tab and an optional deep link. It then asks the server how many media updates arrived since the
 * stored version, and the camera tab badge shows that count. SharedPreferences keeps the version
 * and the count across runs. Fragments call openIntent to start screens. A screen that needs a
 * logged-in user is parked in pendingIntent until LoginActivity returns to onActivityResult with
 * request code 1001.
 */
package com.cyrofen.cams.main.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.KeyEvent;

import com.android.volley.VolleyError;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.PlaceTopActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.main.free.FreeFragment;
import com.cyrofen.cams.main.my.MyFragment;
import com.cyrofen.cams.main.place.PlaceHomeActivity;
import com.cyrofen.cams.model.response.ResponseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.majiajie.pagerbottomtabstrip.NavigationController;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;
import me.majiajie.pagerbottomtabstrip.item.NormalItemView;

import org.json.JSONObject;

public class MainPagerActivity extends BaseActivity implements FreeFragment.FreeFragmentListener,
        HomeFragment.HomeFragmentListener,
        MyFragment.MyFragmentListener{

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    public static boolean isForeground = false;

    private HomeFragment homeFragment;
    private FreeFragment freeFragment;
    private MyFragment myFragment;
    private int pageIndex = 0;
    private List<Fragment> fragments;


    public ViewPager viewPager;
    private Context activityContext;
    /**
     * updateCount and weMediaVersion mirror the WeMediaVerUpdateCount and WeMediaVer preferences.
     * fetchUpdateCount loads them and adds the server's new count.
     */
    private int updateCount;
    private long weMediaVersion;
    private int currentTabIndex;
    private SharedPreferences prefs;

    private NavigationController tabNavigation;
    /**
     * Holds a screen requested by a fragment while no user was logged in. It is replayed from
     * onActivityResult once login returns QUESID 999.
     */
    private Intent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_pager);
        activityContext=this;
        isForeground = true;
        // Sets currentTabIndex, which is applied only after the tab bar is built, and may start a
        // deep-linked screen over this one.
        handleLaunchIntent();
        viewPager = findViewById(R.id.view_pager);

        homeFragment = new HomeFragment();
        homeFragment = HomeFragment.newInstance("", "");

        freeFragment = new FreeFragment();
        freeFragment = freeFragment.newInstance(1);

        myFragment = new MyFragment();
        myFragment = myFragment.newInstance(currentUser, "'");

        fragments = new ArrayList<Fragment>();
        fragments.add(homeFragment);
        fragments.add(freeFragment);
        fragments.add(myFragment);

        // With only three pages, a limit of 3 keeps every fragment alive, so switching tabs never
        // recreates one.
        viewPager.setOffscreenPageLimit(3);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(createPageListener());

        tabNavigation = ((PageNavigationView) findViewById(R.id.tab)).custom()
                .addItem(createTabItem(R.drawable.ic_tab_home_normal, R.drawable.ic_tab_home_selected, "首页"))
                .addItem(createTabItem(R.drawable.ic_tab_camera_normal, R.drawable.ic_tab_camera_selected, "随手拍"))
                .addItem(createTabItem(R.drawable.ic_tab_my_normal, R.drawable.ic_tab_my_select, "我的"))
                .build();
        tabNavigation.setupWithViewPager(viewPager);
        // 切换页面时 updateUnreadBadge 就要用到 prefs
        prefs = activityContext.getSharedPreferences("WeMedia", MODE_PRIVATE);
        // Also needs tabNavigation built, because selecting page 1 runs updateUnreadBadge, which
        // writes the badge as well as prefs.
        viewPager.setCurrentItem(currentTabIndex);

        fetchUpdateCount();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in handleLaunchIntent see this new intent rather than the one
        // that created the activity.
        setIntent(intent);

        handleLaunchIntent();
        viewPager.setCurrentItem(currentTabIndex);
    }

    private void handleLaunchIntent() {
        Intent intent = getIntent();
        currentTabIndex = intent.getIntExtra("tabIndex", 0);
        int action = intent.getIntExtra("QUESID",0);
        // onCreate 中调用时 myFragment 尚未创建
        if(action ==1000 && myFragment != null)
        {
            myFragment.refresh();
        }
        String launchOptions = intent.getStringExtra("launch_options");
        if (launchOptions != null && launchOptions.length() > 0) {
            if (launchOptions.indexOf("article") > -1) {
                intent = new Intent(activityContext, ArticleDetailActivity.class);
                // The id is everything after the first eight characters, which assumes the value
                // starts with article followed by one separator character, so article:42 yields
                // 42. Place ids likewise skip six characters.
                intent.putExtra("articleId", launchOptions.substring(8));
                startActivity(intent);
            } else if (launchOptions.indexOf("place") > -1) {
                intent = new Intent(activityContext, PlaceHomeActivity.class);
                intent.putExtra("placeId", launchOptions.substring(6));
                startActivity(intent);
            } else if (launchOptions.indexOf("ranking") > -1) {
                intent = new Intent(activityContext, PlaceTopActivity.class);
                startActivity(intent);
            }
        }
    }
    //获取更新信息
    private void fetchUpdateCount() {
        // The server counts updates since this stored version, so a first run sends 0.
        weMediaVersion = prefs.getLong("WeMediaVer", 0);
        updateCount = prefs.getInt("WeMediaVerUpdateCount", 0);
        // 调用API查询
        String url = baseUrl + "/api/we-media/update-count";
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("ver", weMediaVersion);

        ApiClient.request(activityContext, url, "MainPagerActivity_we-media/update-count", parameters, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();
                Log.i("MainPagerActivity",response.toString());
                try {
                    JSONObject data = response.getJSONObject("data");
                    // Server counts are added to the unseen count already stored, so 5 stored plus
                    // 3 new gives 8.
                    updateCount += data.getInt("updateCount");
                    weMediaVersion = data.getLong("version");

                    // If the camera tab is already showing, 0 is passed, so no badge appears and
                    // the stored count resets. The new version is saved either way when it is
                    // positive.
                    updateUnreadBadge(weMediaVersion, currentTabIndex == 1 ? 0 : updateCount);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError msg) {

            }
        });
    }
    private BaseTabItem createTabItem(int resIdNormal, int resIdSelected, String label) {
        NormalItemView item = new NormalItemView(this);
        item.initialize(resIdNormal, resIdSelected, label);
        item.setTextDefaultColor(getResources().getColor(R.color.tabText));
        item.setTextCheckedColor(getResources().getColor(R.color.tabTextAccent));
        return item;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays 0 when no result intent arrives, so an empty successful return lands on the home
        // tab.
        int index = 0;
        if(data!=null) {
            index = data.getIntExtra("QUESID", 0);
        }

        if (requestCode == 1001)//接收登录返回操作
        {
            if (resultCode == RESULT_OK) {
                // QUESID 2 marks the login started directly by openIntent, and 999 marks the one
                // started for a parked screen. Both follow a login, so the my tab refreshes.
                if (index == 2 || index == 999) {
                    myFragment.refresh();
                }
                if(index == 999)
                {
                    String role = pendingIntent.getStringExtra("role");
                    // The parked screen opens only if its role appears in roles and is not
                    // level_20. In every case the user ends on tab 2.
                    if(roles.indexOf(pendingIntent.getStringExtra("role"))>-1 && !"level_20".equals(role))
                        startActivity(pendingIntent);
                    viewPager.setCurrentItem(2);
                }
                else
                    viewPager.setCurrentItem(index);
            } else
                viewPager.setCurrentItem(0);
        }
    }

    private ViewPager.OnPageChangeListener createPageListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Logger.debug("MainPagerActivity", "onPageSelected " + position);

                // Kept in step with the pager so the back key and the badge logic know which tab
                // is visible.
                currentTabIndex = position;
                if (position == 1) {
                    // Opening the camera tab clears its badge and stores a count of 0. The stored
                    // version is left unchanged because a version of 0 is never saved.
                    updateUnreadBadge(0, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

   @Override
    public void openIntent(Intent intent) {
        String role = intent.getStringExtra("role");
        int qid = intent.getIntExtra("QUESID", -1);
        // QUESID 2 always goes through startActivityForResult so the login result reaches
        // onActivityResult. Other intents that carry a role need a user, so without one the intent
        // is parked and LoginActivity is started with QUESID 999 instead.
        if(qid==2) {
            startActivityForResult(intent, 1001);
        }else if(currentUser==null && role!=null)
        {
            pendingIntent=intent;
            intent = new Intent(activityContext, LoginActivity.class);
            intent.putExtra("QUESID", 999);
            startActivityForResult(intent,1001);
        }
        else
            startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back moves one tab to the left without animation and closes the activity only from
            // the home tab. The key is consumed in both cases.
            if (currentTabIndex > 0) {
                viewPager.setCurrentItem(currentTabIndex - 1, false);
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateUnreadBadge(long ver, int count) {
        // Counts above 99 show only a dot, counts from 1 to 99 show the number, and 0 or less
        // clears both.
        if (count > 0) {
            if (count > 99) {
                tabNavigation.setHasMessage(1, true);
            } else {
                tabNavigation.setMessageNumber(1, count);
            }
        } else {
            tabNavigation.setMessageNumber(1, 0);
            tabNavigation.setHasMessage(1, false);
        }

        SharedPreferences.Editor editor = prefs.edit();

        // A version of 0 means leave the stored version as it is, while the count is always
        // written, so the stored count matches the last value passed here.
        if (ver > 0) {
            editor.putLong("WeMediaVer", ver);
        }
        editor.putInt("WeMediaVerUpdateCount", count);
        // commit writes synchronously, so the values are saved before fetchUpdateCount next reads
        // them.
        editor.commit();
    }
}
