/*
 * Lets the user write a text post with attached images and an optional location, then submits it
 * to the server. onResume checks location permission and starts the shared LocationHelper, and
 * each fix triggers a reverse-geocode query through WeMediaPostViewModel whose LiveData result
 * LocationObserver shows as the address. Submitting first uploads any images through logic
 * inherited from BaseActivity, which reports back through updateProgress and onUploadFinished;
 * postMediaPost then sends the form and submitObserver ends the flow. The submitting flag, the
 * location and address fields and the stored switch preference are shared by all these callbacks.
 */
package com.cyrofen.cams.main.wemedia;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrofen.cams.LocationSearchActivity;
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.location.LocationHelper;
import com.cyrofen.cams.main.common.BaseActivity;
import com.cyrofen.cams.main.common.ProgressDialog;
import com.cyrofen.cams.main.wemedia.viewmodels.WeMediaPostViewModel;
import com.cyrofen.cams.model.response.location.LocationSingleModel;
import com.cyrofen.cams.util.DialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WeMediaPostNewActivity extends BaseActivity implements BaseActivity.ProgressCallback {

    private String logTag = "WeMediaPostNewActivity";
    private Context context;
    private Button sendButton;
    private TextView titleText;
    private TextView locationText;
    private EditText mArticleContentEv;
    private TextView mLocationResultTv;
    private Switch locationSwitch;
    /**
     * Mirrors the "allowLocation" preference (default true); it decides whether address text is
     * shown and is sent as isShowAddress.
     */
    private boolean locationAllowed;
    private RecyclerView listRecyclerView;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private WeMediaPostViewModel viewModel;
    private String contents;
    /**
     * Comma-separated "longitude,latitude" text; it comes from the intent extra, the locator or
     * the location search result.
     */
    private String location;
    private String address;
    /**
     * Last location sent for reverse geocoding, so a repeated identical fix does not trigger
     * another query.
     */
    private String requestedLocation;
    private String addrPrefix;
    private String addrSuffix;
    /**
     * Starts true so the first onResume runs the permission check; it is set true again before
     * opening system settings so the return re-checks.
     */
    private boolean refreshOnResume = true;
    private boolean hasLocationPermission;
    private boolean submitting;
    SharedPreferences prefs;
    private LocationHelper locationHelper;
    /**
     * Receives the view model's post result; either way it clears submitting and re-enables the
     * button, and only success closes the screen with RESULT_OK.
     */
    private Observer<Boolean> submitObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean success) {
            submitting = false;
            sendButton.setEnabled(true);
            if (success) {
                progressDialog.setProgress(100);
                progressDialog.showSuccess();
                sendButton.setText("完成");
                finishWithResult();
            } else {
                progressDialog.setProgress(100);
                progressDialog.showFailure();
                sendButton.setText("提交");
            }
        }
    };

    @Override
    public void updateProgress(int progress, String msg) {
        progressDialog.updateProgress(progress, msg);
    }

    @Override
    public void onUploadFinished(ErrorInfo errorInfo, String msg) {
        // A non-empty message means the image upload failed, so the UI is reset as in the failure
        // branch of submitObserver; null or empty means the images are uploaded and the post
        // itself goes out.
        if (msg != null && msg.length() > 0) {
            DialogUtil.showAlert(context, msg, "温馨提示");
            progressDialog.updateProgress(100, "");
            progressDialog.showFailure();
            submitting = false;
            sendButton.setText("提交");
            sendButton.setEnabled(true);
        } else {
            postMediaPost();
        }
    }

    public void finishWithResult() {
        // RESULT_OK lets the launching screen tell a finished post from a cancelled edit.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_we_media_post);
        context = this;
        location = getIntent().getStringExtra("location");

        // The preference file is named after logTag and holds only the location switch state.
        prefs = getSharedPreferences(logTag, Context.MODE_PRIVATE);

        // Restored contents must be set before initViews, which copies it into the editor.
        if (savedInstanceState != null) {
            imageUris = (ArrayList) savedInstanceState.getSerializable("images");
            recyclerAdapter.notifyDataSetChanged();
            contents = savedInstanceState.getString("contents");
        }

        viewModel = ViewModelProviders.of(this).get(WeMediaPostViewModel.class);
        // The LocationObserver constructor registers itself as the view model's error listener, so
        // viewModel must already be assigned here.
        viewModel.getLocationResult().observe(this, new LocationObserver());
        // submit post observer
        viewModel.getPostResult().observe(this, submitObserver);
        initViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once after creation and again only after a trip to settings. If permission is
        // missing, checkLocationPermission asks for it and the grant is handled in
        // onRequestPermissionsResult instead.
        if (refreshOnResume) {
            refreshOnResume = false;
            hasLocationPermission = checkLocationPermission();
            if (hasLocationPermission) {
                locationSwitch.setEnabled(true);
                startLocating();
                if (locationAllowed) {
                    locationSwitch.setChecked(locationAllowed);
                    locationText.setText("位置获取中……");
                    // A location passed in the intent lets geocoding start before the first fix
                    // arrives.
                    if (location != null) {
                        requestedLocation = location;
                        requestCurrentRegeo();
                    }
                } else {
                    locationSwitch.setChecked(locationAllowed);
                    locationText.setText("你已主动关闭了位置信息，可点击图标开启");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void initViews() {
        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(null);
        toolbar.setSubtitle(null);
        setSupportActionBar(toolbar);

        ViewGroup actionBar = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_common_actionbar, null);
        Toolbar.LayoutParams titleLayout = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        titleLayout.setMargins(0, 0, 0, 0);
        actionBar.setLayoutParams(titleLayout);
        toolbar.addView(actionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setEnabled(true);
        titleText = findViewById(R.id.title_tv);
        titleText.setText("编辑随手拍");

        progressBar = findViewById(R.id.post_pb);
        mArticleContentEv = findViewById(R.id.content_ev);
        locationText = findViewById(R.id.location_tv);
        locationSwitch = findViewById(R.id.location_switch);
        locationAllowed = prefs.getBoolean("allowLocation", true);
        locationSwitch.setChecked(locationAllowed);
        if (!locationAllowed) {
            locationText.setText("不显示位置");
        } else {
            locationText.setText("正在获取位置…");
        }
        if (contents != null && contents.length() > 0) {
            mArticleContentEv.setText(contents);
        }
        mLocationResultTv = findViewById(R.id.LocationResult_tv);
        mLocationResultTv.setMovementMethod(ScrollingMovementMethod.getInstance());

        // list
        listRecyclerView = findViewById(R.id.list_rv);
        // Registering this activity as the progress callback routes image upload progress and
        // completion to updateProgress and onUploadFinished.
        initMediaList(listRecyclerView); setProgressCallback(this);
        startPage = 1;
        recyclerAdapter.setLayoutManager(layoutManager)
                .setPage(startPage)
                .notifyDataSetChanged();
    }

    public void setListeners() {
        // 选择是否暴露位置
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // commit writes synchronously, so the choice is stored before locating starts.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("allowLocation", checked);
                editor.commit();
                locationAllowed = checked;
                if (locationAllowed) {
                    locationText.setText("正在获取位置……");
                    startLocating();
                } else {
                    locationText.setText("不显示位置");
                }
            }
        });

        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the switch on, the search screen opens only once an address is known,
                // seeded with the last queried location; its answer comes back under request code
                // 101.
                if (locationSwitch.isChecked()) {
                    if (address != null) {
                        Intent intent = new Intent(context, LocationSearchActivity.class);
                        intent.putExtra("location", requestedLocation);
                        startActivityForResult(intent, 101);
                    }
                } else {
                    // With the switch off and no permission, tapping opens system settings;
                    // refreshOnResume makes the next onResume check permission again.
                    if (!hasLocationPermission) {
                        refreshOnResume = true;
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        context.startActivity(intent);
                    }
                }
            }
        });

        // send post
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The image list is saved as a Serializable and cast back to ArrayList in onCreate.
        outState.putSerializable("images", imageUris);
        outState.putString("contents", mArticleContentEv.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked place replaces both location and address, and these go out with the post; a
        // later fix from LocationHelper can still overwrite location.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            location = data.getStringExtra("location");
            address = data.getStringExtra("address");
            locationText.setText(address);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 30 matches the request code used in checkLocationPermission.
        if (requestCode == 30) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
                locationSwitch.setEnabled(true);
                startLocating();
            } else {
                showLocationDisabled();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Respond to ActionBar click places.
        if (item.getItemId() == android.R.id.home) {
            // The edit is dropped only when the first button is chosen; the second just closes the
            // dialog.
            DialogUtil.showConfirm(context, "确定要取消本次编辑吗？",
                    "温馨提示",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean checkLocationPermission() {
        int coarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Both coarse and fine location must be granted for true.
        if (coarse == PackageManager.PERMISSION_GRANTED &&  fine == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // When the system says a rationale should be shown, no new request is made and the
        // location controls are disabled instead. Both branches return false; a later grant
        // arrives through onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showLocationDisabled();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    30);
        }
        return false;
    }

    private void showLocationDisabled() {
        locationSwitch.setChecked(false);
        locationSwitch.setEnabled(false);
        hasLocationPermission = false;
        locationText.setText("您已禁用位置权限，无法共享位置，点击设置启用");
    }

    public void submitPost() {
        // This guards against double taps sending the post twice. The flag is cleared only in
        // submitObserver or in onUploadFinished with a message.
        if (submitting) {
            return;
        }
        // Kept in a field because postMediaPost reads it later, after any image upload has
        // finished.
        contents = mArticleContentEv.getText().toString();
        if (contents == null || contents.length() == 0) {
            DialogUtil.showAlert(context, "请填写此该你的心得", "温馨提示");
            return;
        }

        submitting = true;
        sendButton.setText("发布中⋯");
        sendButton.setEnabled(false);
        // A fresh dialog wraps the page's progress bar on each submit.
        progressDialog = new ProgressDialog(context, progressBar);
        progressDialog.show();
        progressDialog.updateProgress(0, "数据发布进度");

        // Images are uploaded first, and updateProgress and onUploadFinished report on that upload. With no
        // images, imageUrls is empty and progress jumps straight to 99 before posting.
        if (imageUris.size() > 0) {
            uploadImages();
        } else {
            imageUrls = "";
            progressDialog.updateProgress(99, "数据处理中……");
            postMediaPost();
        }
    }

    private void postMediaPost() {
        // baseUrl is inherited; the result arrives through getPostResult to submitObserver.
        String url = baseUrl + "/api/we-media/media-post";
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("contents", contents);
        postParams.put("imageUrls", imageUrls);
        postParams.put("address", address);
        postParams.put("isShowAddress", locationAllowed);
        postParams.put("csys", "GCJ02");
        // For example "116.40,39.90" gives longitude "116.40" and latitude "39.90". Without a
        // location no coordinates are sent, but address and isShowAddress still are.
        if (location != null && location.length() > 0) {
            String[] loc = location.split(",");
            postParams.put("longitude", loc[0]);
            postParams.put("latitude", loc[1]);
        }
        viewModel.submitPost(context, url, postParams);
    }

    private void requestCurrentRegeo() {
        // The reply reaches LocationObserver.onChanged through getLocationResult, or onError on
        // failure.
        String url = baseUrl + "/api/location/current-regeo";
        Map<String, Object> params = new HashMap<>();
        params.put("location", location);
        viewModel.queryLocation(context, url, params);
    }

    public void showLocationAddress(String addr) {
        try {
            // Does nothing while location is switched off, so the "not shown" text stays in place.
            if (locationText != null && locationAllowed) {
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // post runs the update on the view's UI thread, so the label and switch
                        // are changed only there.
                        locationText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (addr != null) {
                                    int len = addr.length();
                                }
                                locationText.setText(address);
                                locationSwitch.setChecked(true);
                            }
                        });
                    }
                });
                mThread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registered in onCreate for geocoding results; it also takes the view model's error callback
     * and turns both into the address shown.
     */
    private class LocationObserver implements Observer<LocationSingleModel>, WeMediaPostViewModel.ViewModelCallback {
        public LocationObserver() {
            viewModel.setErrorListener(this);
        }

        @Override
        public void onChanged(@Nullable LocationSingleModel locationSingleModel) {
            if (locationSingleModel != null) {
                addrPrefix = locationSingleModel.getAddrPrefix();
                addrSuffix = locationSingleModel.getAddrSuffix();
                // For example prefix "A" and suffix "B" give the address "A.B".
                address = addrPrefix + "." + addrSuffix;
                showLocationAddress(address);
            }
        }

        @Override
        public void onError(String msg) {
            if (msg != null) {
                // Clearing address blocks the location search tap and makes the next identical fix
                // query again instead of reusing it.
                address = null;
                if (locationAllowed) {
                    locationText.setText(msg);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Locating restarts only through startLocating, which onResume calls only while
        // refreshOnResume is set, or via the switch and permission callbacks.
        if (locationHelper != null) {
            locationHelper.stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void startLocating() {
        // Uses the locator held by the application; the listener set here sends its fixes to this
        // activity.
        locationHelper = ((MyApplication)getApplication()).locationHelper;
        locationHelper.setListener(new LocationHelper.LocationListener() {
            @Override
            public void onLocated(String location) {
                Logger.debug(logTag, location);
                WeMediaPostNewActivity.this.location = location;
                // A new position is queried; a repeated one reuses a known address, and is queried
                // again only if no address came back last time.
                if (!WeMediaPostNewActivity.this.location.equals(requestedLocation)) {
                    requestedLocation = WeMediaPostNewActivity.this.location;
                    requestCurrentRegeo();
                } else {
                    if (address != null && address.length() > 0) {
                        showLocationAddress(address);
                    } else {
                        requestCurrentRegeo();
                    }
                }
            }

            @Override
            public void onLocateFailed(String msg) {
                Logger.debug(logTag, msg);
                // With location cleared, postMediaPost sends no coordinates.
                WeMediaPostNewActivity.this.location = null;
            }
        });
        locationHelper.start();
    }

}
