/*
 * Lets the user write a new place assessment or edit an existing one: choose a root category and
 * sub-categories, enter text, and attach up to nine images or one video, then upload the media and
 * post. onCreate fills the form from, in rising priority, the launching intent (edit mode), a
 * draft kept in SharedPreferences and saved instance state. It then asks the server for categories
 * and video limits. attemptPost picks a route: the image batch task, the video chain (signature,
 * TXUGCPublish upload, album registration), or a direct post; each route ends in
 * assessPostRequest. PROGRESS_VALUE and PROGRESS_MSG are shared targets written by upload
 * callbacks and read by ProgressThread, which feeds MyHandler; MyHandler closes the page once the
 * post reports 101. mCurAddMimeType (1 images, 2 video, 3 either) ties together picking, the grid
 * adapter and the post parameters.
 */
package com.cyrofen.cams.main.my.place;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.AssessCategorySelectActivity;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.main.common.PhotoViewActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.adapter.AddImageAdapter;
import com.cyrofen.cams.extended.OnRecyclerItemClickListener;
import com.cyrofen.cams.extended.ItemSpacingDecoration;
import com.cyrofen.cams.helper.FileUtils;
import com.cyrofen.cams.helper.ImageUtils;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.helper.MatisseGlideEngine;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.DensityUtils;
import com.cyrofen.cams.util.MediaUtil;
import com.cyrofen.cams.model.AssessCategoryModel;
import com.cyrofen.cams.model.ImageProfileModel;
import com.cyrofen.cams.model.ImageRespModel;
import com.cyrofen.cams.model.ImageUploadModels;
import com.cyrofen.cams.model.response.assess.PlacePartConfigModel;
import com.cyrofen.cams.model.video.TCVideoInfo;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.network.UploadFileUtils;
import com.cyrofen.cams.video.SuperVideoPlayerActivity;
import com.cyrofen.cams.video.SuperVideoPreviewActivity;
import com.cyrofen.cams.video.VideoManager;
import com.cyrofen.cams.video.VideoSdkChecker;
import com.cyrofen.cams.video.videoupload.TXUGCPublish;
import com.cyrofen.cams.video.videoupload.TXUGCPublishTypeDef;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.cos.xml.utils.StringUtils;
import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.demo.ugccommon.TCVideoEditUtil;
import com.tencent.liteav.demo.ugccommon.TCVideoFileInfo;
import com.tencent.liteav.demo.videoediter.ModuleCallback;
import com.tencent.liteav.demo.videoediter.TCVideoPreprocessActivity;
import com.tencent.liteav.demo.videorecord.RecordModuleCallback;
import com.tencent.liteav.demo.videorecord.ZgTCVideoRecordActivity;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoInfoReader;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the publish listener so that mVideoPublish reports upload progress and the final
 * result to onPublishProgress and onPublishComplete on this page.
 */
public class MyPlaceAssessPostActivity extends BaseActivity implements View.OnClickListener, TXUGCPublishTypeDef.ITXVideoPublishListener {
    /**
     * Request code for the Matisse picker; its result is handled in the first branch of
     * onActivityResult.
     */
    private static final int REQUEST_ADD_IMAGE = 2;
    private static final int REQUEST_RECORD_VIDEO = 3;

    /**
     * Permission request code, matched in onRequestPermissionsResult. It has the same value as
     * CHANGE_PROGRESSBAR, but that one is only used as a Message.what, so the two never meet.
     */
    private static final int MY_PERMISSIONS_REQUEST = 20;
    private static final int CHANGE_PROGRESSBAR = 20;
    /**
     * Request code for AssessCategorySelectActivity; its result carries the chosen sub-categories
     * as a JSON list.
     */
    private static final int GO_SELECT_REQUEST = 101;
    private static final int GO_PICTURE_VIEWER_REQUEST = 102;
    /**
     * Result for this code is only logged; the preprocess editor is started without a request code
     * and reports through ModuleCallback instead.
     */
    private static final int GO_VIDEO_EDITOR_REQUEST = 103;
    /**
     * Request code for SuperVideoPreviewActivity, opened after a recording completes; its actType
     * extra decides whether to record again or keep the clip.
     */
    private static final int GO_VIDEO_PREVIEW_REQUEST = 104;

    private static String TAG = MyPlaceAssessPostActivity.class.getSimpleName();

    /**
     * Place the assessment belongs to; sent with the category request, the post and, in fast mode,
     * to the list page.
     */
    private String mPlaceId;
    /**
     * Non-null only in edit mode; it switches the title, the source of the initial values, the
     * checkbox rules in setFrontCheckBox and adds an id to the post.
     */
    private String mAssessId;
    /**
     * Chooses how MyHandler leaves after a successful post: open MyPlaceAssessListActivity, or
     * return RESULT_OK to the caller.
     */
    private boolean mFast;
    private String mContents;
    /**
     * Comma-joined ids of the chosen sub-categories, such as "12,15"; empty means none, and
     * attemptPost refuses to send then.
     */
    private String mCatIds = "";
    /**
     * Id of the chosen root category; the sub-category picker will not open while it is empty.
     */
    private String mCatRootId = "";
    /**
     * Comma-joined addresses of images for the post, built by BatchUploadImagesTask from kept
     * server images and newly uploaded identities.
     */
    private String mImageUrls = "";
    /**
     * Server id of the video; set in edit mode, from a draft or saved state, or from a completed
     * publish, and sent as videoId.
     */
    private String mVideoId;
    /**
     * Everything known about the one video: local or remote path, thumbnail, name, duration and
     * file id. It is saved in the bundle, written to the draft and hashed for change detection.
     */
    private TCVideoFileInfo mVideoFileInfo;
    /**
     * Capture date read from the video's metadata (0 when there is none); sent as videoTime when
     * the video is registered in the album.
     */
    private long mVideoTime;
    private long mVideoFileTime;

    /**
     * Defaults only; rootCategoryRequest replaces both limits with the server profile values when
     * a profile is returned.
     */
    private long mVideoMaxDuration = 45 * 1000;  //视频最大时长，毫秒为单位
    private long mVideoMinDuration = 5 * 1000;   //视频最小时长，毫秒为单位
    private String mPlaceName;

    /**
     * Target value, not the shown value: upload callbacks raise it, ProgressThread walks the bar
     * toward it, and 101 means the post succeeded and the page may close.
     */
    private int PROGRESS_VALUE = 0;
    /**
     * Text shown under the bar, read by ProgressThread on each pass; replaced by a fixed
     * processing message once the shown value is above 90.
     */
    private String PROGRESS_MSG = "";
    //参与图片选择的图片列表地址
    private ArrayList<Uri> mImageList;
    //编辑模式时用于存放图片地址
    private ArrayList<String> mEditImageUrls;
    /**
     * Upper bound handed to the adapter: 9 in image mode and 1 in video mode.
     */
    private int mImageMaxCount = 9;

    /**
     * Initial state of the mark-news checkbox in edit mode or from a draft; setFrontCheckBox may
     * override it once a category is known.
     */
    private boolean mIsMarkNews;
    private boolean mIsSyncWeMedia;
    private CheckBox mMarkNewsCb;
    private CheckBox mSyncWeMediaCb;
    private TextView mProgressBarMsgTv;
    private ProgressBar mProgressBar;

    private ImageLoader mImageLoader;

    private Context mContext;
    private Button mBackBtn;
    private Button mSendBtn;
    private AlertDialog mUploadDialog;
    private TextView mSelectCatRootTv;
    private TextView mSelectCatTv;
    private TextView mNoteTv;
    private EditText mContentEt;
    private AddImageAdapter mImageAdapter;
    private String mUpImgFailureMsg;
    /**
     * The grid showing picked images or the video thumbnail; mManager is used by onShowImage to
     * find each cell's view.
     */
    private static RecyclerView mRecyclerView;
    private static GridLayoutManager mManager;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Baseline taken at the end of onCreate; the back button compares computeDraftHash against it
     * to decide whether to offer keeping a draft.
     */
    private int mInitialDraftHash;

    private Dialog mBottomRootMenuDialog;
    private RecyclerView mRootCatRecyclerView;
    private RootMenuAdapter rootCatAdapter;
    /**
     * Starts as the measured header height of the root menu; rootCategoryRequest adds 56 dp per
     * root category before sizing the dialog.
     */
    private int mDialogHeight;
    /**
     * Backing list of RootMenuAdapter; only level-0 categories from the server are added.
     */
    private List<PlacePartConfigModel.CategorysBean> mRootCats;
    /**
     * Guard set when a send starts and cleared when the post returns or an upload fails.
     */
    private boolean mIsPostRequest;
    private ProgressThread mProgressThread;

    /**
     * Created with the activity on the main thread, so progress messages are handled there and may
     * touch views.
     */
    private MyHandler myHandler = new MyHandler(this);
    /**
     * Upload signature from videoSignatureRequest, passed to TXUGCPublish as param.signature.
     */
    private String mCosSignature;

    /**
     * Also decides the picker's media types in selectAlbumImage and which of imageUrls or videoId
     * the post carries.
     */
    private int mCurAddMimeType = 3;//1-图片，2-视频，3-图片或视频

    /**
     * When not -1, the recorder gets this quality preset; at -1 it gets the resolution, bit rate,
     * fps and gop fields below. The server profile may replace it.
     */
    private int mRecommendQuality = 2;
    private int mAspectRatio = 0;
    private int mRecordResolution = 1;
    private int mBiteRate = 6500;
    private int mFps = 20;
    private int mGop = 3;
    /**
     * Used to run the publish setup on the main thread from the signature callback.
     */
    private Handler mHandler = new Handler();
    /**
     * Created on the first video send and reused for later ones.
     */
    private TXUGCPublish mVideoPublish = null;
    /**
     * Watches connectivity while a video upload runs; registered in startVideoPublish and
     * unregistered in onDestroy.
     */
    private NetchangeReceiver mNetchangeReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_place_assess_post);

        mContext = this;

        // The first-post flag is only cleared here; nothing else in this page reads it.
        boolean isFirstPost = sharedPrefs.getBoolean("ShareAssessFirstPost", true);
        if (isFirstPost) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("ShareAssessFirstPost", false);
            editor.commit();
        }

        //Init ImageLoader
        mImageLoader = ImageLoader.getInstance();
        mImageList = new ArrayList<>();
        mEditImageUrls = new ArrayList<>();
        mVideoFileInfo = new TCVideoFileInfo();

        Intent intent = getIntent();
        mPlaceId = intent.getStringExtra("placeId");
        mAssessId = intent.getStringExtra("assessId");
        mFast = intent.getBooleanExtra("fast", false);
        // Edit mode: initial values come from the intent. A video id takes precedence over images
        // for the media mode, and images alone select image mode.
        if (mAssessId != null) {
            mCatIds = intent.getStringExtra("catId");
            mContents = intent.getStringExtra("contents");
            mEditImageUrls = intent.getStringArrayListExtra("images");
            mVideoId = intent.getStringExtra("videoId");

            //编辑存在视频时，模拟将视频作为选择图片的第一个
            if(mVideoId!=null){
                mVideoFileInfo.setFileId(mVideoId);
                mCurAddMimeType=2;
            }else {
                if (mEditImageUrls != null && mEditImageUrls.size() > 0) {
                    mCurAddMimeType = 1;
                }
            }
            // Both checkbox extras default to true when the caller leaves them out.
            mIsMarkNews = intent.getBooleanExtra("isMarkNews", true);
            mIsSyncWeMedia = intent.getBooleanExtra("isSyncWeMedia", true);
        } else {
            // New post: restore the draft that the back button's "keep" choice writes, using the
            // same keys.
            String postDraftJson = sharedPrefs.getString("AssessPostDraft", null);
            if (postDraftJson != null) {
                try {
                    JSONObject postDraft = new JSONObject(postDraftJson);

                    // getString and getBoolean throw when a key is missing, which ends the restore
                    // at that point; fields already read keep their values.
                    mCatIds = postDraft.getString("catId");
                    mContents = postDraft.getString("contents");
                    mIsMarkNews = postDraft.getBoolean("isMarkNews");
                    mIsSyncWeMedia = postDraft.getBoolean("isSyncWeMedia");
                    if (postDraft.has("video")) {
                        JSONObject videoJson = postDraft.getJSONObject("video");
                        String fileId = null;
                        String filePath = null;
                        String fileName = null;
                        String thumbPath = null;
                        int duration = 0;
                        if (videoJson.has("fileId")) fileId = videoJson.getString("fileId");
                        if (videoJson.has("filePath")) filePath = videoJson.getString("filePath");
                        if (videoJson.has("fileName")) fileName = videoJson.getString("fileName");
                        if (videoJson.has("thumbPath")) thumbPath = videoJson.getString("thumbPath");
                        // Duration is the one video field required; without it the video is not
                        // restored and the rest of the draft is skipped.
                        duration = videoJson.getInt("duration");
                        mVideoFileInfo = new TCVideoFileInfo(fileId, filePath, fileName, thumbPath, duration);

                        if (mVideoFileInfo != null) {
                            mVideoId = mVideoFileInfo.getFileId();
                        }
                    }

                    // Mime type and images are read after the video, so a draft without a usable
                    // video block keeps the default mode 3 and no images.
                    mCurAddMimeType = postDraft.getInt("mimeType");
                    String imagesStr = postDraft.getString("images");

                    if (!StringUtils.isEmpty(imagesStr)) {
                        String[] images = imagesStr.split(",");
                        for (String imgUrl : images) {
                            Uri uri = Uri.parse(imgUrl);
                            mImageList.add(uri);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // After the process is recreated, the saved bundle overrides the intent and the draft.
        // mEditImageUrls is cleared because the restored list already holds them, and initLayout
        // would otherwise add the edit images again.
        if (savedInstanceState != null) {
            mEditImageUrls.clear();
            mImageList = (ArrayList<Uri>) savedInstanceState.getSerializable("images");
            mCatIds = savedInstanceState.getString("catId");
            mContents = savedInstanceState.getString("contents");
            mIsMarkNews = savedInstanceState.getBoolean("isMarkNews", true);
            mIsSyncWeMedia = savedInstanceState.getBoolean("isSyncWeMedia", true);
            mVideoFileInfo = (TCVideoFileInfo) savedInstanceState.getSerializable("video");
            if (mVideoFileInfo != null) {
                mVideoId = mVideoFileInfo.getFileId();
            }
            // getInt returns 0 when the key is missing, which matches none of the modes 1, 2 or 3.
            mCurAddMimeType = savedInstanceState.getInt("mimeType");

            Logger.debug(TAG, "" + mImageList.size());
        }

        // Mode 3 keeps the default of 9.
        if(mCurAddMimeType==1){
            mImageMaxCount=9;
        }else if(mCurAddMimeType==2){
            mImageMaxCount=1;
        }

        // With video off, the either-type mode becomes image mode. The loading dialog shown here
        // is dismissed by both callbacks of rootCategoryRequest.
        if (!serverConfig.isVideoEnable()) {
            if (mCurAddMimeType == 3) {
                mCurAddMimeType = 1;
            }
            LoadingUtil.show(mContext, "");
        } else {
            // When the video SDK is not valid, VideoSdkChecker checks it first and no loading
            // dialog is shown.
            if (!serverConfig.isVideoSdkValid()) {
                // The checker's result is not used here, and no loading dialog is shown on this
                // path.
                VideoSdkChecker.getInstance().check(mContext, new VideoSdkChecker.Callback() {
                    @Override
                    public void onResult(VideoSdkChecker.Status status, Object data) {

                    }
                });
            } else {
                LoadingUtil.show(mContext, "");
            }
        }

        // initLayout must run first: initEvent attaches listeners to the adapters and views it
        // creates. The hash is taken last, once the content field and image list hold their
        // starting values, so an unchanged form compares equal.
        initLayout();
        initEvent();
        rootCategoryRequest();
        mInitialDraftHash=computeDraftHash();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Widget state (text and checkbox states) is saved rather than the fields, under the keys
        // onCreate reads back.
        outState.putSerializable("images", mImageList);
        outState.putString("contents", mContentEt.getText().toString());
        outState.putString("catId", mCatIds);
        outState.putBoolean("isMarkNews", mMarkNewsCb.isChecked());
        outState.putBoolean("isSyncWeMedia", mSyncWeMediaCb.isChecked());
        outState.putSerializable("video", mVideoFileInfo);
        outState.putInt("mimeType", mCurAddMimeType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With RESULT_OK the picker is expected to return a data intent.
        if (requestCode == REQUEST_ADD_IMAGE && resultCode == RESULT_OK) {
            String resultStr = data.getStringExtra("action");
            // The picker can ask to switch to recording instead of returning a selection.
            if (resultStr != null && resultStr.equals("callback_record_video")){
                startVideoRecordActivity();
                return;
            }
            List<Uri> selected = Matisse.obtainResult(data);
            // Video mode: only the first path is used, since the picker allows at most one video.
            if (mCurAddMimeType == 2) {
                //视频选择模式

                List<String> videoPath = Matisse.obtainPathResult(data);
                String filePath=videoPath.get(0);
                TXVideoEditConstants.TXVideoInfo videoInfo = TXVideoInfoReader.getInstance().getVideoFileInfo(filePath);
                // The length check comes before the list is cleared, so a clip that is too short
                // leaves the current selection as it is. With a 5000 ms minimum, a 3000 ms clip is
                // refused with a message naming 5 seconds.
                if(videoInfo.duration < mVideoMinDuration) {
                    String minDurationMsg=String.format("视频时长不能少于%d秒", mVideoMinDuration/1000L);
                    DialogUtil.showAlert(mContext,minDurationMsg , "");
                    return;
                }

                // The video replaces anything already in the list.
                mImageList.clear();

                File fileInfo = new File(filePath);
                String fileName = fileInfo.getName();
                mVideoFileInfo.setFilePath(filePath);
                mVideoFileInfo.setFileName(fileName);
                mVideoFileInfo.setFileType(0);
                mVideoFileInfo.setDuration(videoInfo.duration);

                //获取视频的拍摄时间信息
                mVideoTime = getVideoTime(filePath);
                mVideoFileTime = FileUtils.getFileTime(filePath);
                // Clips over mVideoMaxDuration go to the preprocess editor. The editor listener
                // fills the list when it returns.
                if(videoInfo.duration > mVideoMaxDuration){
                    // Clips over the maximum go to the editor. The list stays empty and no
                    // thumbnail is made here; the editor listener fills both.
                    doVideoSelect();
                    return;
                }
                // The cover frame is written to one fixed file name, so each new video overwrites
                // the previous thumbnail file.
                String thumbPath=bitmapToFile(videoInfo.coverImage,"video_thumb.jpg");
                mVideoFileInfo.setThumbPath(thumbPath);

                mImageMaxCount = 1;
                // The picker's URI for the video becomes the single entry of the grid.
                mImageList.addAll(selected);
                mImageAdapter.setMimeType(mCurAddMimeType)
                        .setMaxCount(mImageMaxCount);
                mImageAdapter.notifyDataSetChanged();
            } else {
                //图片选择模式
                mImageMaxCount = 9;

                // Images are appended, and the picker was limited to 9 minus the current count, so
                // the total stays within 9.
                mImageList.addAll(selected);
                mImageAdapter.setMimeType(mCurAddMimeType)
                        .setMaxCount(mImageMaxCount);
                mImageAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == GO_SELECT_REQUEST && resultCode == RESULT_OK) {
            // The category picker returns the chosen categories as a JSON list of
            // AssessCategoryModel.
            String jsonStr = data.getStringExtra("result");
            List<AssessCategoryModel> assessCats = JsonUtil.parseList(jsonStr, AssessCategoryModel.class);
            int frontWeight=0;
            mCatIds = "";
            String catName = "";
            String catNotes = "";
            // Builds three joined strings in one pass. Ids 12 and 15 with names A and B give
            // "12,15," and "A|B|", and the trailing separators are cut below.
            for (int i = 0; assessCats != null && i < assessCats.size(); i++) {
                catName += assessCats.get(i).getName() + "|";
                mCatIds += assessCats.get(i).getId() + ",";
                catNotes += assessCats.get(i).getNotes() + "|";
            }
            // With an empty result nothing is cut and frontWeight stays 0, which in a new post
            // unchecks both boxes. Otherwise the first category's weight alone sets the boxes.
            if(mCatIds.length()>0){
                mCatIds = mCatIds.substring(0, mCatIds.length() - 1);
                catName = catName.substring(0, catName.length() - 1);
                catNotes = catNotes.substring(0, catNotes.length() - 1);
                frontWeight=assessCats.get(0).getFrontWeight();
            }

            mSelectCatTv.setText(catName);
            mSelectCatTv.setTextColor(getResources().getColor(R.color.editText));
            mNoteTv.setText("项目说明：" + catNotes);
            setFrontCheckBox(frontWeight);
        } else if (requestCode == GO_VIDEO_EDITOR_REQUEST && resultCode == RESULT_OK) {

            String fileId = data.getStringExtra("fileId");
            String filePath = data.getStringExtra("path");
            Logger.debug(TAG, "video editor ActivityResult -->> fileId:" + fileId + ",filePath:" + filePath);
        } else if (requestCode == GO_VIDEO_PREVIEW_REQUEST && resultCode == RESULT_OK) {
            // Any accepted preview result puts the page into single-video mode.
            mCurAddMimeType = 2;
            mImageMaxCount=1;

            int actionType=data.getIntExtra("actType", 0);
            // actType 0 starts recording again; 9 keeps the previewed clip.
            if(actionType== 0){
                startVideoRecordActivity();
            }else if(actionType==9){
                String videoPath=data.getStringExtra("videoPath");
                String thumbPath=data.getStringExtra("thumbPath");
                // Without a path, the earlier video info and its thumbnail are kept and only the
                // grid entry is rebuilt.
                if(videoPath!=null){
                    //获取视频的拍摄时间信息
                    mVideoTime = getVideoTime(videoPath);
                    mVideoFileTime = FileUtils.getFileTime(videoPath);
                    TXVideoEditConstants.TXVideoInfo videoInfo = TXVideoInfoReader.getInstance().getVideoFileInfo(videoPath);
                    if(thumbPath==null){
                        thumbPath=bitmapToFile(videoInfo.coverImage,"video_thumb.jpg");
                    }
                    mVideoFileInfo.setFilePath(videoPath);
                    mVideoFileInfo.setThumbPath(thumbPath);
                    mVideoFileInfo.setDuration(videoInfo.duration);
                }

                // The thumbnail is shown through its file URI. See getImageContentUri for
                // when this is null.
                Uri uri = getImageContentUri(mContext, mVideoFileInfo.getThumbPath());
                mImageList.clear();
                mImageList.add(uri);
                mImageAdapter.setMimeType(mCurAddMimeType)
                            .setMaxCount(mImageMaxCount);
                mImageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the capture date from the file's metadata in milliseconds, parsed by DateUtil with
     * the pattern shown, or 0 when the file has no date. The retriever is released before parsing.
     */
    private long getVideoTime(String videoPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(videoPath);
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // 播放时长单位为毫秒
        String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);        // 时间
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (time == null) return 0;
        return DateUtil.stringToLong(time,"yyyy:MM:dd HH:mm:ss");

    }

    /**
     * Opens the preprocess editor for an over-long clip. The editor listener is registered first,
     * because the editor reports through ModuleCallback and is not started for a result. A missing
     * info object, a damaged file or a missing path stops here with a message.
     */
    public void doVideoSelect() {
        doVideoEditorCompleteListener();
        Intent intent = new Intent(mContext, TCVideoPreprocessActivity.class);
        TCVideoFileInfo fileInfo = mVideoFileInfo;
        if (fileInfo == null) {
            TXCLog.d(TAG, "select file null");
            return;
        }
        if (TCVideoEditUtil.isVideoDamaged(fileInfo)) {
            TCVideoEditUtil.showErrorDialog(mContext, "该视频文件已经损坏");
            return;
        }
        File file = new File(fileInfo.getFilePath());
        if (!file.exists()) {
            TCVideoEditUtil.showErrorDialog(mContext, "选择的文件不存在");
            return;
        }
        // The editor receives the path of the file picked earlier, with the import flag off.
        intent.putExtra("key_video_editer_import", false);
        intent.putExtra("key_video_editer_path", fileInfo.getFilePath());
        startActivity(intent);
    }

    /**
     * Registers the record listener before starting the recorder, which reports through
     * RecordModuleCallback. The limits are passed as int milliseconds; 45000 fits easily.
     */
    private void startVideoRecordActivity() {
        doVideoRecordCompleteListener();
        Intent intent = new Intent(this, ZgTCVideoRecordActivity.class);
        intent.putExtra("record_config_min_duration", (int)mVideoMinDuration);
        intent.putExtra("record_config_max_duration", (int)mVideoMaxDuration);
        intent.putExtra("record_config_aspect_ratio", mAspectRatio);
        intent.putExtra("record_config_front", false);
        // A quality preset and the explicit encoding values are alternatives; -1 selects the
        // explicit ones.
        if (mRecommendQuality != -1) {
            intent.putExtra("record_config_recommend_quality", mRecommendQuality);
        } else {
            intent.putExtra("record_config_resolution", mRecordResolution);
            intent.putExtra("record_config_bite_rate", mBiteRate);
            intent.putExtra("record_config_fps", mFps);
            intent.putExtra("record_config_gop", mGop);
        }
        intent.putExtra("record_config_home_orientation", 1);
        intent.putExtra("record_config_touch_focus", false);
        intent.putExtra("record_config_go_editer", false);
        startActivity(intent);
    }
    /**
     * On completion, the new clip's path, cover and duration go to SuperVideoPreviewActivity,
     * whose answer comes back to onActivityResult under GO_VIDEO_PREVIEW_REQUEST. The limits are
     * handed to the callback registry with the listener.
     */
    private void doVideoRecordCompleteListener(){
        RecordModuleCallback.setOnRecordListener(new RecordModuleCallback.OnRecordListener() {
            @Override
            public void OnCompleteInteraction(String coverPath, String videoPath, long duration) {
                Logger.debug(TAG,"thumbPath:"+coverPath+"|videoPath:"+videoPath+"|duration:"+duration);

                TCVideoFileInfo fileInfo = new TCVideoFileInfo();
                fileInfo.setDuration(duration);
                fileInfo.setFilePath(videoPath);
                fileInfo.setThumbPath(coverPath);

                Intent intent=new Intent(mContext, SuperVideoPreviewActivity.class);
                intent.putExtra("video", fileInfo);
                startActivityForResult(intent,GO_VIDEO_PREVIEW_REQUEST);
            }
        },mVideoMinDuration,mVideoMaxDuration);
    }

    /**
     * After editing, the grid shows only the new thumbnail and mVideoFileInfo takes the edited
     * path. The mode is not changed, since this editor is only reached from video mode.
     */
    private void doVideoEditorCompleteListener(){
        ModuleCallback.setOnEditorListener(new ModuleCallback.OnEditorListener() {
            @Override
            public void OnCompleteInteraction(String thumbPath, String videoPath) {
                mImageList.clear();
                // With no new thumbnail, the earlier thumb path is reused and shown as a parsed
                // URI rather than a file URI.
                if(thumbPath==null){
                    thumbPath = mVideoFileInfo.getThumbPath();
                    mImageList.add(Uri.parse(thumbPath));
                }else{
                    Uri uri = getImageContentUri(mContext, thumbPath);
                    mImageList.add(uri);
                }

                mImageAdapter.setMaxCount(1)
                        .setMimeType(mCurAddMimeType);
                mImageAdapter.notifyDataSetChanged();
                mVideoFileInfo.setFilePath(videoPath);
                mVideoFileInfo.setThumbPath(thumbPath);
            }
        },mVideoMaxDuration);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_btn:
                // Only a changed form offers keep or discard; an unchanged one just asks to
                // confirm leaving.
                if (computeDraftHash() != mInitialDraftHash) {
                    DialogUtil.showConfirmWithButtons(mContext, "是否保留本次编辑？", "温馨提示", "保留", "不保留", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // The draft uses the keys onCreate reads back. Images are comma-joined
                            // and the leading comma removed, so two URIs give "u1,u2".
                            try {
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                JSONObject postDraft = new JSONObject();
                                String imagesStr = "";
                                if(mImageList.size()>0){
                                    for(Uri uri:mImageList) {
                                        imagesStr += "," + uri;
                                    }
                                    imagesStr=imagesStr.substring(1);
                                }
                                postDraft.put("images", imagesStr);
                                postDraft.put("contents", mContentEt.getText().toString());
                                postDraft.put("catId", mCatIds);
                                postDraft.put("isMarkNews", mMarkNewsCb.isChecked());
                                postDraft.put("isSyncWeMedia", mSyncWeMediaCb.isChecked());
                                // The video block is written only when a thumbnail path exists, so
                                // a video known only by its file id, as in edit mode, is not kept
                                // in the draft.
                                if (mVideoFileInfo.getThumbPath() != null) {
                                    JSONObject videoJson = new JSONObject();
                                    videoJson.put("fileId", mVideoFileInfo.getFileId());
                                    videoJson.put("filePath", mVideoFileInfo.getFilePath());
                                    videoJson.put("fileName", mVideoFileInfo.getFileName());
                                    videoJson.put("thumbPath", mVideoFileInfo.getThumbPath());
                                    videoJson.put("duration", mVideoFileInfo.getDuration());
                                    postDraft.put("video", videoJson);
                                }
                                postDraft.put("mimeType", mCurAddMimeType);
                                editor.putString("AssessPostDraft", postDraft.toString());
                                editor.commit();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The page closes even if the draft could not be built.
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Discarding also removes any earlier draft, so the next new post
                            // starts empty.
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.remove("AssessPostDraft");
                            editor.commit();
                            finish();
                        }
                    });
                } else {

                    DialogUtil.showConfirm(mContext, "确定要退出本次编辑吗？", "温馨提示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
                break;
            // The root category sheet is filled by rootCategoryRequest.
            case R.id.select_root_tv:
                mBottomRootMenuDialog.show();
                break;
            // Sending is guarded inside attemptPost against repeated taps.
            case R.id.send_btn:
                attemptPost();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is closed with the page.
        if (mUploadDialog != null) {
            mUploadDialog.cancel();
            mUploadDialog.dismiss();
        }
        // The network receiver, registered on the application context by a video send, holds this
        // page and would alert on it, so it goes with the page.
        if (mNetchangeReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(mNetchangeReceiver);
        }
    }

    private void initLayout() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(null);
        toolbar.setSubtitle(null);
        setSupportActionBar(toolbar);

        // A custom layout replaces the toolbar's own title area.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_assess_edit_actionbar, null);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        layoutParams.setMargins(0, 0, 0, 0);

        actionBarLayout.setLayoutParams(layoutParams);
        toolbar.addView(actionBarLayout);
        TextView titleTv = findViewById(R.id.title_tv);
        // Only edit mode changes the title; a new post keeps the layout's text.
        if (mAssessId != null) {
            titleTv.setText("编辑测评");
        }

        mSelectCatRootTv = findViewById(R.id.select_root_tv);
        mSelectCatTv = findViewById(R.id.select_cat_tv);
        mContentEt = findViewById(R.id.content_ev);
        mNoteTv = findViewById(R.id.notes_tv);

        mBackBtn = findViewById(R.id.back_btn);
        mMarkNewsCb = findViewById(R.id.mark_news_cb);
        mSyncWeMediaCb = findViewById(R.id.sync_wemedia_cb);
        // Edit mode: the server image addresses join the list as http URIs, which
        // BatchUploadImagesTask passes through without uploading again. Once sync is on, it cannot
        // be turned off here.
        if (mAssessId != null) {
            if (mEditImageUrls.size() > 0) {
                for (int i = 0; i < mEditImageUrls.size(); i++) {
                    String imgUrl = mEditImageUrls.get(i);
                    Uri uri = Uri.parse(imgUrl);
                    mImageList.add(uri);
                }
            }
            mMarkNewsCb.setChecked(mIsMarkNews);
            mSyncWeMediaCb.setChecked(mIsSyncWeMedia);
            if (mIsSyncWeMedia) {
                mSyncWeMediaCb.setEnabled(false);
            }
        }
        mContentEt.setText(mContents);

        mRecyclerView = findViewById(R.id.list_rv);

        // Three cells per row.
        mManager = new GridLayoutManager(mContext, 3);
        mRecyclerView.setLayoutManager(mManager);
        // The adapter works on mImageList itself, so each change made here is followed by a notify
        // call.
        mImageAdapter = new AddImageAdapter(mImageList)
                .setMaxCount(mImageMaxCount).setMimeType(mCurAddMimeType);
        mRecyclerView.addItemDecoration(new ItemSpacingDecoration(4));
        mRecyclerView.setAdapter(mImageAdapter);

        // Both need the dialog's layout, so the dialog is built before its list.
        initBottomRootMenuDialog();
        initRootCatRecyclerView();


    }

    private void initEvent() {
        int defaultSelectColor = getResources().getColor(R.color.editTextHint);
        mSelectCatRootTv.setOnClickListener(this);
        // The sub-category list depends on the root, so a root must be picked first.
        mSelectCatTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCatRootId == null || mCatRootId.isEmpty()) {
                    DialogUtil.showAlert(mContext, "请先选择测评领域", "温馨提示");
                } else {
                    Intent intent = new Intent(mContext, AssessCategorySelectActivity.class);
                    intent.putExtra("parId", mCatRootId);
                    startActivityForResult(intent, GO_SELECT_REQUEST);
                }
            }
        });

        // Choosing a different root clears the sub-categories, because they belong to the old
        // root.
        rootCatAdapter.setOnListListener(new OnListListener() {
            @Override
            public void onCategoryListInteraction(PlacePartConfigModel.CategorysBean item) {
                mSelectCatRootTv.setText(item.getName());
                mSelectCatRootTv.setTextColor(getResources().getColor(R.color.editText));
                if (item.getId() != mCatRootId) {
                    mCatIds = "";
                    mSelectCatTv.setText("请选择测评项目");
                    mSelectCatTv.setTextColor(getResources().getColor(R.color.editTextHint));
                }
                mCatRootId = item.getId();
                mBottomRootMenuDialog.cancel();
            }
        });

        mRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(mRecyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                // The position equal to the list size is the trailing add cell; taps on photos are
                // handled by the adapter's own listener.
                if (vh.getAdapterPosition() == mImageList.size()) return;
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
                // Drag starts from this long press by hand, since isLongPressDragEnabled returns
                // false; the add cell never drags.
                if (vh.getAdapterPosition() != mImageList.size()) {

                    mItemTouchHelper.startDrag(vh);
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                }
            }
        });
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            //item拖动的样式参数配置
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                } else {
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }
            }

            //拖动item时执行时回调
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Moves an item by swapping neighbours step by step. For a move from 0 to 2 in
                // [a,b,c], the swaps give [b,a,c] and then [b,c,a], so the others shift by one.
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                if (to == mImageList.size()) {
                    //如果下标等于图片添加到尾标则不行
                    return false;
                }

                //List集合处理
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(mImageList, i, i + 1);
                    }
                } else {
                    for (int i = from; i > to; i--) {
                        Collections.swap(mImageList, i, i - 1);
                    }
                }
                //item数据交换
                mImageAdapter.notifyItemMoved(from, to);
                return true;
            }

            //选中Item改变
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            //恢复Item样式
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                Log.d(TAG, "手指松开的时重新排序");
                // After a drop every cell is rebound so positions shown by the adapter match the
                // new order; change animations are turned off before that refresh.
                SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
                animator.setSupportsChangeAnimations(false);
                mImageAdapter.notifyItemRangeChanged(0, mImageList.size());

            }

            //滑动时执行
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            }

            /**
             * 设置是否开启长按拖动功能，点击拖动由mItemTouchHelper调用
             */
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

        });
        // Long press can only reach startDrag after this assignment, since both are set up in this
        // method.
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        //适配器具有点击事件，也可以在点击添加图按钮控制点击事件BINDER回调
        mImageAdapter.setOnListListener(new AddImageAdapter.OnItemClickListener() {
            @Override
            public void onDeleteImage(int index) {

                // When the last item goes, the video state resets, the mode returns to either-type
                // (or images when video is off) and the limit goes back to 9.
                mImageList.remove(index);
                if (mImageList.size() == 0) {
                    mVideoId = null;
                    mVideoFileInfo = new TCVideoFileInfo();

                    if(serverConfig.isVideoEnable()){
                        mCurAddMimeType = 3;
                    }else{
                        mCurAddMimeType = 1;
                    }
                    mImageAdapter.setMaxCount(9)
                            .setMimeType(mCurAddMimeType);
                    mImageAdapter.notifyDataSetChanged();
                } else {
                    mImageAdapter.notifyItemRemoved(index);
                    // The changed range runs one past the list to include the add cell.
                    mImageAdapter.notifyItemRangeChanged(index, mImageList.size() + 1);
                }
            }

            @Override
            public void onShowImage(View view, int position) {
                // Images open in the viewer with every URI, the tapped index and each cell's
                // screen position. The x and y lists only hold cells whose first child is an
                // ImageView, so they can be shorter than the URI list.
                if (mCurAddMimeType == 1) {
                    ArrayList<String> strList = new ArrayList<>();
                    for (int i = 0; i < mImageList.size(); i++) {
                        strList.add(mImageList.get(i).toString());
                    }
                    Intent intent = new Intent(mContext, PhotoViewActivity.class);
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    intent.putExtra("height", view.getHeight() );
                    intent.putExtra("width", view.getWidth() );
                    intent.putExtra("index", position);
                    intent.putStringArrayListExtra("uris", strList);
                    ArrayList<Integer> axisValusListX = new ArrayList<>();
                    ArrayList<Integer> axisValusListY = new ArrayList<>();
                    for (int i = 0; i < mImageList.size(); i++) {
                        ViewGroup scaleView = (ViewGroup) mManager.findViewByPosition(i);
                        View childAt = scaleView.getChildAt(0);
                        if (childAt instanceof ImageView) {
                            int[] axisValues = new int[2];
                            childAt.getLocationOnScreen(axisValues);
                            axisValusListX.add(axisValues[0]);
                            axisValusListY.add(axisValues[1]);
                        }
                    }
                    intent.putIntegerArrayListExtra("xs", axisValusListX);
                    intent.putIntegerArrayListExtra("ys", axisValusListY);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }else if (mCurAddMimeType == 2) {
                    TCVideoInfo videoInfo = new TCVideoInfo();
                    if(mVideoFileInfo.getFileId()!=null){
                        videoInfo.fileid = mVideoFileInfo.getFileId() ;
                    }else{
                        videoInfo.playurl = mVideoFileInfo.getFilePath() ;
                    }

                    videoInfo.review_status = 1 ;
                    Intent intent = new Intent(mContext, SuperVideoPlayerActivity.class);
                    intent.putExtra("video", videoInfo);
                    startActivity(intent);
                }
            }

            @Override
            public void onAddImage(int mimeTypes) {
                // The add cell reports which media kind to pick, and selectAlbumImage reads it.
                mCurAddMimeType = mimeTypes;
                selectAlbumImage();
            }

        });
        mSendBtn = findViewById(R.id.send_btn);
        mSendBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);

    }

    /**
     * Hashes the id, place, categories, text, list and video info together. Checkbox states are
     * not part of it, so toggling them alone does not trigger the keep dialog.
     */
    private int computeDraftHash() {
        String selCont=mAssessId+mPlaceId+mCatIds+mContentEt.getText()+mImageList.hashCode()+mVideoFileInfo.hashCode();
        Logger.debug(TAG,"PATH VER:"+selCont);
        return selCont.hashCode();
    }

    private boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Camera and storage write permission must both be granted before the picker opens. A refusal
     * with a rationale points to settings; otherwise the permissions are requested and
     * onRequestPermissionsResult calls back in.
     */
    private void selectAlbumImage() {

        int cameraPermission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        int writeExternalStorage = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED
                || writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogUtil.showConfirmWithButtons(mContext, "请授权调用摄像头等权限，否则无法使用拍照功能", "温馨提示", "请往设置", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        mContext.startActivity(intent);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , MY_PERMISSIONS_REQUEST);
            }

        } else {
            Set<MimeType> mimeTypes;
            int maxSelectable=0;
            // Room left in image mode: with 7 images, 2 more can be picked; the floor of 0 covers
            // a list already at or over the limit.
            if(mCurAddMimeType==1) {
                mimeTypes = MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF, MimeType.BMP);
                maxSelectable = 9 - mImageList.size();
                if (maxSelectable < 0) {
                    maxSelectable = 0;
                }
            }else{
                // Every mode other than 1 picks videos, with room for one only while the list is
                // empty.
                mimeTypes = MimeType.of(MimeType.AVI,MimeType.MP4,MimeType.MPEG);
                maxSelectable = 1 - mImageList.size();
                if (maxSelectable < 0) {
                    maxSelectable = 0;
                }
            }
            Matisse.from(this)
                    .choose(mimeTypes)
                    .showSingleMediaType(true)
                    .theme(R.style.CustomMatisseTheme)
                    .countable(true)//true:选中后显示数字;false:选中后显示对号
                    .capture(true) // 是否提供拍照功能
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR)
                    .captureStrategy(new CaptureStrategy(true, mContext.getPackageName() + ".provider")) // 存储到哪里
                    .maxSelectable(maxSelectable)
                    .thumbnailScale(0.85f) // 缩放比例
                    .imageEngine(new MatisseGlideEngine())
                    .forResult(REQUEST_ADD_IMAGE);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Asks before closing; the menu is only handled here and the event still goes on
                // to the superclass.
                DialogUtil.showAlert(mContext, "确定要取消发布吗？", "温馨提示", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                break;

            case R.id.assess_send:
                DialogUtil.showAlert(mContext, "您选择的是发布", "温馨提示");
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // An empty result, as when the request is cancelled, counts as refused.
            case MY_PERMISSIONS_REQUEST: {
                // Every permission asked for must be granted, as selectAlbumImage checks them all
                // again: with storage refused for good the request comes straight back, and asking
                // again from there would never end.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    selectAlbumImage();
                } else {
                    DialogUtil.showConfirmWithButtons(mContext, "请授权调用摄像头等权限，否则无法使用拍照功能", "温馨提示", "请往设置", "暂不使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            mContext.startActivity(intent);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
            }
        }

    }

    /**
     * Builds the bottom sheet for root categories. measure(0, 0) gives the header's natural height
     * before any rows exist.
     */
    private void initBottomRootMenuDialog() {
        mBottomRootMenuDialog = new Dialog(this, R.style.BottomMenuDialog);
        LinearLayout rootLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_bottom_data_menu_dialog, null);
        mRootCatRecyclerView = rootLayout.findViewById(R.id.list_rv);
        TextView dialogTitle = rootLayout.findViewById(R.id.dialog_title_tv);
        dialogTitle.setText("请选择测评领域");
        mBottomRootMenuDialog.setContentView(rootLayout);
        rootLayout.measure(0, 0);
        mDialogHeight = rootLayout.getMeasuredHeight();
    }

    /**
     * Pins the sheet to the bottom at full screen width. Its height is the header plus rows,
     * capped at screen height minus 100 px: at density 3, a 150 px header with 20 rows (3360 px)
     * on a 1920 px screen gets 1820.
     */
    private void setDataDialogHeight() {
        //获得窗体的大小 和坐标原点
        Window dialogWindow = mBottomRootMenuDialog.getWindow();
        //将屏幕从底部划起
        dialogWindow.setGravity(Gravity.BOTTOM);
        //获得对话框的布局参数
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        //获取对话框的坐标
        params.x = 0; //x坐标
        params.y = 0; //y坐标
        //对话框的宽度
        params.width = getResources().getDisplayMetrics().widthPixels;
        //对话框高度
        int hideScreenHeight = 100;
        if (mDialogHeight <= getResources().getDisplayMetrics().heightPixels - hideScreenHeight) {
            params.height = mDialogHeight;
        } else {
            params.height = getResources().getDisplayMetrics().heightPixels - hideScreenHeight;
        }
        //对话框透明度
        params.alpha = 9f;
        //填入坐标
        dialogWindow.setAttributes(params);
    }

    /**
     * The adapter holds the mRootCats list itself, so rows added by rootCategoryRequest appear
     * after notifyDataSetChanged.
     */
    private void initRootCatRecyclerView() {
        mRootCats = new ArrayList<>();
        mRootCatRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRootCatRecyclerView.addItemDecoration(new ItemSpacingDecoration(8));
        rootCatAdapter = new RootMenuAdapter(mRootCats);
        mRootCatRecyclerView.setAdapter(rootCatAdapter);
    }

    /**
     * Callback for a tap on a root category row.
     */
    public interface OnListListener {
        void onCategoryListInteraction(PlacePartConfigModel.CategorysBean item);
    }

    /**
     * Lists root categories with name and score; a tap passes the row's category to the listener
     * set in initEvent.
     */
    public class RootMenuAdapter extends RecyclerView.Adapter<RootMenuAdapter.RootMenuViewHolder> {
        private List<PlacePartConfigModel.CategorysBean> mValues;
        private OnListListener mListener;

        public RootMenuAdapter(List<PlacePartConfigModel.CategorysBean> items) {
            mValues = items;
        }

        public void setOnListListener(OnListListener listener) {
            this.mListener = listener;
        }

        @Override
        public RootMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_bottom_menu_data_item, parent, false);
            return new RootMenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RootMenuViewHolder holder, final int position) {
            holder.nameTv.setText(mValues.get(position).getName());
            holder.valueTv.setText(mValues.get(position).getScore() + "分");
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // The position captured at bind time selects the category passed on.
                        mListener.onCategoryListInteraction(mValues.get(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        class RootMenuViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final ImageView icIv;
            final TextView nameTv;
            final TextView valueTv;

            public RootMenuViewHolder(View view) {
                super(view);
                mView = view;
                icIv = view.findViewById(R.id.item_ic_iv);
                nameTv = view.findViewById(R.id.item_name_tv);
                valueTv = view.findViewById(R.id.item_value_tv);
            }
        }
    }

    /**
     * Loads the category tree and the video profile. The id is null for a new post, and the
     * current sub-categories are sent when known. Both callbacks dismiss the loading dialog from
     * onCreate.
     */
    private void rootCategoryRequest() {
        String partConfigUrl = baseUrl + "/api/assess/part-config";
        Map<String, Object> params = new HashMap<>();
        params.put("placeId", mPlaceId);
        params.put("id", mAssessId);
        if (mCatIds != null) {
            params.put("catId", mCatIds);
        }
        ApiClient.request(this, partConfigUrl, partConfigUrl, params,
                new ResponseCallback() {
                    public void onSuccess(JSONObject response) {

                        LoadingUtil.dismiss();
                        Log.i(TAG, response.toString());
                        try {
                            PlacePartConfigModel configData = JsonUtil.fromJson(response.getString("data"), PlacePartConfigModel.class);
                            PlacePartConfigModel.ProfileBean profile = configData.getProfile();
                            // The profile replaces the local limits, the recording quality and the
                            // place name used in video file names.
                            if(profile!=null){
                                mVideoMinDuration=profile.getVideoMinDuration();
                                mVideoMaxDuration=profile.getVideoMaxDuration();
                                mRecommendQuality=profile.getVideoQuality();
                                mPlaceName=profile.getPlaceName();
                            }
                            for (int i = 0; i < configData.getCategorys().size(); i++) {
                                PlacePartConfigModel.CategorysBean category = configData.getCategorys().get(i);
                                // Level 0 rows fill the root menu and the one marked selected
                                // becomes the current root. Every other row sets the sub-category
                                // label, notes and checkboxes, so with several the last one shown
                                // wins.
                                if (category.getLvl() == 0) {

                                    mRootCats.add(category);
                                    if (category.isSelected()) {
                                        mCatRootId = category.getId();
                                        mSelectCatRootTv.setText(category.getName());
                                        mSelectCatRootTv.setTextColor(getResources().getColor(R.color.editText));
                                    }
                                } else {
                                    mSelectCatTv.setText(category.getName());
                                    mSelectCatTv.setTextColor(getResources().getColor(R.color.editText));
                                    mNoteTv.setText(category.getNotes());
                                    setFrontCheckBox(category.getFrontWeight());
                                }
                            }

                            rootCatAdapter.notifyDataSetChanged();

                            // 56 dp per root row is added to the header height.
                            float dialogHeightF = mRootCats.size() * 56;
                            mDialogHeight = mDialogHeight + DensityUtils.dp2px(mContext, dialogHeightF);
                            setDataDialogHeight();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    public void onError(VolleyError error, ResponseError resErr) {
                        LoadingUtil.dismiss();
                    }
                });
    }

    /**
     * New post: weight 0 or 1 leaves both boxes unchecked and news editable, 2 checks both, 3
     * checks both and locks news, -1 clears both and locks news. Other values change nothing. Edit
     * mode only acts on 3, which checks and locks news.
     */
    private void setFrontCheckBox(int frontWeight){

        if(mAssessId==null) {
            if (frontWeight == 0 || frontWeight == 1) {
                mMarkNewsCb.setEnabled(true);
                mMarkNewsCb.setChecked(false);
                mSyncWeMediaCb.setChecked(false);
            } else if (frontWeight == 2) {
                mMarkNewsCb.setEnabled(true);
                mMarkNewsCb.setChecked(true);
                mSyncWeMediaCb.setChecked(true);

            } else if (frontWeight == 3) {
                mMarkNewsCb.setEnabled(true);
                mMarkNewsCb.setChecked(true);
                mMarkNewsCb.setEnabled(false);
                mSyncWeMediaCb.setChecked(true);
            } else if (frontWeight == -1) {
                mMarkNewsCb.setEnabled(true);
                mMarkNewsCb.setChecked(false);
                mMarkNewsCb.setEnabled(false);
                mSyncWeMediaCb.setChecked(false);
            }
        }else{
            if (frontWeight == 3) {
                mMarkNewsCb.setEnabled(true);
                mMarkNewsCb.setChecked(true);
                mMarkNewsCb.setEnabled(false);
            }
        }

    }

    public void attemptPost() {

        // Blocks a second send while uploads or the post are running. It is cleared when the post
        // returns or an image or video upload fails.
        if (mIsPostRequest) return;

        mContents = mContentEt.getText().toString();
        // A category is required before any upload starts.
        if (mCatIds == null || mCatIds.length() == 0) {
            DialogUtil.showAlert(mContext, "测评分类必需选择", "温馨提示");
            return;
        }

        // From here the guard is set and the progress dialog with its thread is running.
        mIsPostRequest = true;
        showUploadDialog();

        // Image mode with a picked image uploads first and posts from onPostExecute.
        if (mCurAddMimeType == 1 && mImageList.size() > 0) {

            new BatchUploadImagesTask(mImageList).execute();


        } else if(mCurAddMimeType == 2) {

            // A video with a path goes through upload; without one, as in edit mode, the post goes
            // out with the existing mVideoId. Setting the target to 99 lets the bar advance while
            // waiting.
            if(mVideoFileInfo.getFilePath()!=null) {
                StartUploadVideo();
            }else{
                PROGRESS_MSG = "数据处理中……";
                PROGRESS_VALUE = 99;
                assessPostRequest();
            }
        }else{
            // Any other case (image mode with no images, or the either-type mode) posts with no
            // media.
            mImageUrls="";
            PROGRESS_MSG = "数据处理中……";
            PROGRESS_VALUE = 99;
            assessPostRequest();
        }

    }

    private void showUploadDialog() {
        // Builds the send dialog. The progress views are reassigned on every send, and MyHandler
        // writes to whichever ones are current.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
        builder.setCancelable(true);
        builder.setTitle(null);
        View infoProgressLayout = LayoutInflater.from(mContext).inflate(R.layout.post_info_progress, null, false);
        mProgressBar = infoProgressLayout.findViewById(R.id.update_progress);
        mProgressBarMsgTv = infoProgressLayout.findViewById(R.id.msg_tv);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(true);
        alert.setTitle(null);
        Window window = alert.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        alert.show();
        // The content view is set after show so the custom progress layout replaces the default
        // body.
        alert.setContentView(infoProgressLayout);
        mUploadDialog = alert;
        // Each send starts its own ProgressThread, which runs until PROGRESS_VALUE reaches 101 or
        // the send fails.
        mProgressThread = new ProgressThread();
        mProgressThread.start();

    }


    /**
     * Moves the bar toward PROGRESS_VALUE, which the rest of the code treats as a target. Each
     * pass sleeps 50 ms. While the target is ahead, the shown value i gains 1 per pass, so going
     * from 0 to 40 takes about 2 s. When the target is not ahead, i gains 1 every 200 ms until it
     * passes 10, then the loop waits without sending. The thread ends once PROGRESS_VALUE is
     * 101 and i has reached 100, or when a failed send interrupts it (resetPostState).
     */
    class ProgressThread extends Thread {
        /**
         * The value last shown; PROGRESS_VALUE is only the target.
         */
        int i = 0;

        public void run() {

            while (!isInterrupted()) {
                Message msg = myHandler.obtainMessage();
                msg.what = CHANGE_PROGRESSBAR;
                SystemClock.sleep(50);
                if (PROGRESS_VALUE > i) {
                    i++;
                    if (i > PROGRESS_VALUE) {
                        i = PROGRESS_VALUE;
                    }
                } else if (i < 100) {
                    // 10%之后等待实际进度推进
                    if (i > 10) {
                        continue;
                    }
                    SystemClock.sleep(150);
                    i++;
                }
                msg.arg1 = i;
                msg.arg2 = PROGRESS_VALUE;
                msg.obj = PROGRESS_MSG;
                // Near the end the message switches to a processing text whatever the current
                // stage says.
                if (i > 90) {
                    msg.obj = "数据处理中……";
                }
                myHandler.sendMessage(msg);

                // Stops once the post has succeeded and the bar is full; MyHandler acts on the
                // same condition.
                if (PROGRESS_VALUE == 101 && i >= 100) {
                    break;
                }

            }
        }
    }

    /**
     * Holds the activity weakly, so queued progress messages do not keep a closed page alive. It
     * updates the bar and text, and on completion clears the draft and leaves the page.
     */
    static class MyHandler extends Handler {
        public final WeakReference<MyPlaceAssessPostActivity> mActivity;

        public MyHandler(MyPlaceAssessPostActivity activity) {
            mActivity = new WeakReference<MyPlaceAssessPostActivity>(activity);
        }

        public void handleMessage(Message msg) {
            MyPlaceAssessPostActivity activity = mActivity.get();
            if (msg.what == CHANGE_PROGRESSBAR) {
                activity.mProgressBar.setProgress(msg.arg1);
                activity.mProgressBarMsgTv.setText(msg.obj + "");
                // Completion needs both the success marker from assessPostRequest and a full bar.
                if (msg.arg2 >= 101 && msg.arg1 >= 100) {
                    SharedPreferences.Editor editor = activity.sharedPrefs.edit();
                    editor.remove("AssessPostDraft");
                    editor.commit();

                    Logger.debug(TAG, "开始跳转到列表页：" + "PROGRESS_VALUE:" + msg.arg2 + ",arg1:" + msg.arg1);
                    // Fast mode opens the place's assessment list; otherwise the caller receives
                    // RESULT_OK.
                    if(activity.mFast) {
                        Intent intent = new Intent(activity.mContext, MyPlaceAssessListActivity.class);
                        intent.putExtra("placeId", activity.mPlaceId);
                        activity.startActivity(intent);
                        activity.finish();
                    }else{
                        activity.setResult(RESULT_OK);
                        activity.finish();
                    }
                }
            }
        }
    }

    /**
     * 批量上传图片
     * 上传后的图片地址存入mImageUrls
     **/
    public class BatchUploadImagesTask extends AsyncTask<Void, Integer, Boolean> {
        int current = 0;

        /**
         * The constructor only clears mImageUrls; doInBackground reads mImageList directly.
         */
        BatchUploadImagesTask(ArrayList<Uri> images) {
            mImageUrls = "";
        }

        @Override
        protected Boolean doInBackground(final Void... voids) {
            current++;
            String uploadImageUrl = baseUrl + "/api/media/upload-multiple-image";
            Map<String, Object> params = new HashMap<>();
            // A millisecond timestamp is sent with each batch.
            params.put("param-token", System.currentTimeMillis());
            int imageSize = mImageList.size();

            List<byte[]> images=new ArrayList<>();
            List<ImageProfileModel> imagesProfiles=new ArrayList<>();
            if(imageSize>0) PROGRESS_MSG = "图片压缩中……(1/" + imageSize + ")";

            for (int i = 0; i < imageSize; i++) {
                Uri uri = mImageList.get(i);
                // Addresses already on the server are kept as they are and added to mImageUrls
                // now, while new identities are added after the upload. So kept images come first
                // in the result whatever their place in the grid.
                if (uri.toString().indexOf("http") == 0) {
                    mImageUrls = mImageUrls + "," + MediaUtil.getImageUrl(uri.toString(), 0, true);
                } else {
                    ImageProfileModel imageProfile=new ImageProfileModel();
                    String path = handleImage(uri);
                    // A picture without a file path fails the upload, as a picture that can't be
                    // read does.
                    if (path == null) return false;
                    File file = new File(path);
                    String name = new File(file.getName()).getName();
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        // The compressed bytes are what gets uploaded and hashed, not the original
                        // file.
                        byte[] imgBytes = ImageUtils.sizeCompress(bitmap,2048,256*1024);

                        String feature = FileUtils.bytesToMD5(imgBytes);
                        long photoTime = 0;
                        // EXIF time comes from the original file. Without it, only photos captured
                        // through the app's picture folder get the current time; others send 0.
                        ExifInterface exifInterface = new ExifInterface(path);
                        String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                        if (dateTime != null) {
                            photoTime = DateUtil.stringToLong(dateTime,"yyyy:MM:dd HH:mm:ss");
                        }else {
                            if (uri.getPath().indexOf("external_files/Pictures/")>-1) {
                                photoTime = Calendar.getInstance().getTimeInMillis();
                            }
                        }

                        imageProfile.setFeature(feature);
                        imageProfile.setName(name);
                        imageProfile.setPhotoTime(photoTime);
                        imageProfile.setPhotoFileTime(FileUtils.getFileTime(path));
                        imageProfile.setDeviceTime(System.currentTimeMillis());
                        imagesProfiles.add(imageProfile);
                        images.add(imgBytes);
                    } catch (Exception e) {
                        e.getStackTrace();
                        return false;
                    }
                }
                // Compression moves the target from 10 to 40. With 3 images the targets are 20, 30
                // and 40. onProgressUpdate is called directly, so it runs on this background
                // thread and sets the target at once.
                float percent = new Long(imageSize).longValue();
                onProgressUpdate(1, imageSize,i,10+(int)((i+1)/percent*100 *0.3f));
            }
            // One-element array so the listener can hand back a result. It is read as soon as
            // multipleUploadImage returns, and stays false unless onUploadComplete has set it by
            // then.
            final boolean[] uploadResult = new boolean[1];
            if(images.size()>0) {
                try {
                    params.put("profile", JsonUtil.toJson(imagesProfiles));
                    UploadFileUtils.multipleUploadImage(uploadImageUrl, params, images, new UploadFileUtils.MultipleImageUploadListener() {
                        @Override
                        public void onUploadProgress(int progressTime) {
                            MyPlaceAssessPostActivity.this.PROGRESS_MSG = "图片上传中……";
                            // Maps upload progress onto the target: 0 gives 20, 60 gives 50 and
                            // 100 gives 70. A target below the shown value just makes
                            // ProgressThread wait.
                            MyPlaceAssessPostActivity.this.PROGRESS_VALUE = (int)((40 + progressTime) * 0.5);
                        }

                        @Override
                        public void onUploadComplete(ImageUploadModels.MultipleImageRes images) {
                            // The target goes to 100 whether or not the server accepted the batch.
                            MyPlaceAssessPostActivity.this.PROGRESS_VALUE = 100;
                            if (images.getCode() != 0) {
                                mUpImgFailureMsg = images.getMsg();
                                uploadResult[0] = false;
                            } else {
                                for (ImageUploadModels.ImageRes image: images.getData() ) {
                                    // Identities are appended with a leading comma, so ",a,b" is
                                    // trimmed to "a,b" below.
                                    MyPlaceAssessPostActivity.this.mImageUrls = MyPlaceAssessPostActivity.this.mImageUrls + "," + image.getIdentity();
                                }
                                uploadResult[0] = true;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mImageUrls.indexOf(",") == 0) {
                    mImageUrls = mImageUrls.substring(1);
                }
                // An exception during upload leaves the result false.
                return uploadResult[0];
            }else{
                // Only addresses already on the server: their leading comma is cut off too.
                if (mImageUrls.indexOf(",") == 0) {
                    mImageUrls = mImageUrls.substring(1);
                }
                PROGRESS_VALUE = 100;
                return true;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("updateThread", "id:" + Thread.currentThread().getId() + " name:" + Thread.currentThread().getName() + "values:" + values[0]);

            if(values[0] == 1) {
                PROGRESS_VALUE = values[3];
                PROGRESS_MSG = "图片压缩中……(" + (values[2] + 1) + "/" + values[1] + ")";
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Success goes straight on to the post. Failure frees the send button and shows the
            // server message, or a generic one when there is none.
            if (success) {
                assessPostRequest();
            } else {
                mIsPostRequest = false;
                mUploadDialog.cancel();
                if (mUpImgFailureMsg == null) mUpImgFailureMsg = "图片上传失败，请再试一次";
                DialogUtil.showAlert(mContext, mUpImgFailureMsg, "温馨提示");
            }
        }

        @Override
        protected void onCancelled() {
            mUploadDialog.cancel();
        }
    }

    /**
     * Uploads images one request at a time to the single-image endpoint. Each response's code is
     * checked and its URL added to mImageUrls. The target after image i is (i+1)/(n+1) of 100, so
     * 3 images give 25, 50 and 75.
     */
    public class LoopUploadImagesTask extends AsyncTask<Void, Integer, Boolean> {
        int current = 0;
        private final ArrayList<Uri> mImages;

        LoopUploadImagesTask(ArrayList<Uri> images) {
            mImages = images;
        }

        @Override
        protected Boolean doInBackground(final Void... voids) {
            current++;
            String uploadImageUrl = baseUrl + "/api/media/upload-image";
            Map<String, Object> params = new HashMap<>();
            params.put("param-token", System.currentTimeMillis());
            int imageSize = mImageList.size();
            int i = 0;
            float percent = 1.0f / (imageSize + 1);
            try {
                for (i = 0; i < imageSize; i++) {
                    Uri uri = mImageList.get(i);
                    if (uri.toString().indexOf("http") == 0) {
                        mImageUrls = mImageUrls + "," + MediaUtil.getImageUrl(uri.toString(), 0, true);
                    } else {
                        String path = handleImage(uri);
                        File file = new File(path);
                        String name = new File(file.getName()).getName();
                        // The same parameter map is reused for every image, so each image's name
                        // and feature replace the previous ones.
                        params.put("name", name);
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            byte[] imgBytes = ImageUtils.sizeCompress(bitmap,128*1024);
                            String feature = FileUtils.bytesToMD5(imgBytes);
                            params.put("feature", feature);
                            ExifInterface exifInterface = new ExifInterface(path);
                            String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                            if (dateTime != null) {
                                JSONObject profileJson = new JSONObject();
                                profileJson.put("dateTime", dateTime);
                                params.put("profile", profileJson);
                                params.put("photoTime", dateTime);
                            }

                            // Progress here only logs; the bar is driven by PROGRESS_VALUE.
                            publishProgress(current);
                            String upResult = UploadFileUtils.uploadImage(uploadImageUrl, params, imgBytes);
                            // A missing response or a non-zero code ends the whole batch as
                            // failed.
                            if (upResult == null) {
                                return false;
                            }
                            JSONObject upResultJSON = new JSONObject(upResult);

                            if (upResultJSON.getInt("code") != 0) {
                                mUpImgFailureMsg = upResultJSON.getString("msg");
                                return false;
                            }
                            ImageRespModel upResultData = JsonUtil.fromJson(new JSONObject(upResult).getString("data"), ImageRespModel.class);
                            mImageUrls = mImageUrls + "," + upResultData.getUrl();
                            Logger.debug(TAG, "upResult:" + upResult);
                            PROGRESS_VALUE = (int) ((i + 1) * percent * 100);
                            Logger.debug(TAG, "进度条刻度：" + PROGRESS_VALUE);
                        } catch (Exception e) {
                            e.getStackTrace();
                            return false;
                        }
                    }
                }
                if (mImageUrls.indexOf(",") == 0) {
                    mImageUrls = mImageUrls.substring(1);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getStackTrace().toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("updateThread", "id:" + Thread.currentThread().getId() + " name:" + Thread.currentThread().getName());
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                assessPostRequest();
            } else {
                mIsPostRequest = false;
                mUploadDialog.cancel();
                if (mUpImgFailureMsg == null) mUpImgFailureMsg = "图片上传失败，请再试一次";
                DialogUtil.showAlert(mContext, mUpImgFailureMsg, "温馨提示");
            }
        }

        @Override
        protected void onCancelled() {
            mUploadDialog.cancel();
        }
    }

    /**
     * The video upload needs a signature first; the publish starts from its callback.
     */
    private void StartUploadVideo() {
        PROGRESS_MSG = "视频上传准备中……";
        videoSignatureRequest();
    }
    /**
     * 获取上传签名
     */
    private void videoSignatureRequest() {
        HashMap<String, Object> params = new HashMap<>();
        VideoManager.getInstance().getVideoUploadSignature(mContext, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // The signature is stored for startVideoPublish to read.
                    mCosSignature = data.getString("signature");
                    PROGRESS_MSG = "视频上传中……";
                    startVideoPublish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            public void onError(VolleyError error, ResponseError resErr) {
                // A refused signature ends the send; a message is shown only when the server sent
                // one.
                resetPostState();
                if (resErr != null) {
                    DialogUtil.showAlert(mContext, resErr.getMsg(), "温馨提示");
                }
            }
        });
    }

    /**
     * After a failed send: the send button works again, the progress dialog closes and its thread stops.
     */
    private void resetPostState() {
        mIsPostRequest = false;
        mUploadDialog.cancel();
        // SystemClock.sleep keeps the interrupt flag set, so ProgressThread stops at its next loop
        // check.
        mProgressThread.interrupt();
    }

    /**
     * Sets up the upload on the main thread. The file name gets the place prefix before the
     * parameters are filled. A refused start ends the send; an accepted one registers the
     * connectivity receiver on the application context.
     */
    private void startVideoPublish() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVideoPublish == null) {
                    // The publisher is bound to the application context and the current user id,
                    // and kept for later sends.
                    mVideoPublish = new TXUGCPublish(mContext.getApplicationContext(), currentUser.getUserId());
                }
                mVideoPublish.setListener(MyPlaceAssessPostActivity.this);
                TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();

                setVideoPublishFileName();
                param.signature = mCosSignature;
                param.videoPath = mVideoFileInfo.getFilePath();    // 必填
                param.coverPath = mVideoFileInfo.getThumbPath();   // 可选
                param.fileName = mVideoFileInfo.getFileName();             // 可选
                int result = mVideoPublish.publishVideo(param);
                if (result != TXUGCPublishTypeDef.PUBLISH_RESULT_OK) {
                    resetPostState();
                    DialogUtil.showAlert(mContext, "视频发布失败，错误码：" + result, "");
                } else {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    if (mNetchangeReceiver == null) {
                        mNetchangeReceiver = new NetchangeReceiver();
                    }
                    mContext.getApplicationContext().registerReceiver(mNetchangeReceiver, intentFilter);
                }
            }
        });

    }

    /**
     * Prefixes the file name with the place name: place "Park" and file "a.mp4" give "Park_a.mp4".
     * The same name is sent as the album title.
     */
    private void setVideoPublishFileName(){
        File file = new File(mVideoFileInfo.getFilePath());
        mVideoFileInfo.setFileName(mPlaceName + "_" + file.getName());
    }

    @Override
    public void onPublishProgress(long uploadBytes, long totalBytes) {
        // 上传进度映射到10%~90%
        double publishPercent = uploadBytes * 100 / (totalBytes * 1.0f);
        int progress = (int) (10 + publishPercent * 0.8);
        if(progress>PROGRESS_VALUE){
            PROGRESS_VALUE=progress;
        }
        Log.d(TAG, "onPublishProgress:"+PROGRESS_VALUE);
    }

    @Override
    public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
        Log.d(TAG, "onPublishComplete:" +result.retCode);
        // On success, the local path and thumbnail are replaced by the server's video and cover
        // URLs before the video is registered in the album. The post only goes out once that
        // registration succeeds.
        if (result.retCode == TXUGCPublishTypeDef.PUBLISH_RESULT_OK) {

            mVideoId=result.videoId;
            mVideoFileInfo.setFilePath(result.videoURL);
            mVideoFileInfo.setThumbPath(result.coverURL);
            mVideoFileInfo.setFileId(result.videoId);


            addAlbumVideo(new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONObject data=response.getJSONObject("data");
                        String videoId=data.getString("id");
                        Logger.debug(TAG, "视频已添加到相册系统："+videoId);
                        assessPostRequest();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error, ResponseError resErr) {
                    Logger.debug(TAG, "视频已添加到相册出错");
                    resetPostState();
                    DialogUtil.showAlert(mContext, "视频已添加到相册系统时出错！建议再试一次。", "温馨提示");
                }
            });
        } else {
            resetPostState();
            // Host and connection errors get a fixed network message; any other error shows the
            // publisher's own description.
            if (result.descMsg.contains("java.net.UnknownHostException")
                    || result.descMsg.contains("java.net.ConnectException")) {
                String networkDisconnected = getResources().getString(R.string.tc_video_publisher_activity_network_connection_is_disconnected_video_upload_failed);
                DialogUtil.showAlert(mContext, networkDisconnected, "温馨提示");
            } else {
                DialogUtil.showAlert(mContext, result.descMsg, "温馨提示");
            }
            Log.e(TAG, result.descMsg);
        }
    }

    /**
     * Registers the uploaded video with the server album. The capture and file times were read
     * when the video was picked, and the text is the one captured by attemptPost.
     */
    private void addAlbumVideo(ResponseCallback responseJsonCallback){
        String addAlbumVideoUrl = baseUrl + "/api/video/add-album-video" ;
        Map<String, Object> params = new HashMap<>() ;
        params.put("fileId", mVideoFileInfo.getFileId());
        params.put("videoTime", mVideoTime);
        params.put("videoFileTime", mVideoFileTime);
        params.put("deviceTime", System.currentTimeMillis());
        params.put("fileUrl", mVideoFileInfo.getFilePath());
        params.put("coverUrl", mVideoFileInfo.getThumbPath());
        params.put("title", mVideoFileInfo.getFileName());
        params.put("desc", mContents);
        ApiClient.request(mContext, addAlbumVideoUrl, addAlbumVideoUrl, params, responseJsonCallback);
    }

    /**
     * Turns a picked URI into a file path. Media documents are looked up by the number after the
     * colon ("image:42" gives _id=42), downloads by their numeric id, and app-provider URIs by
     * replacing "/external_files" with the external storage root. Other content URIs are queried
     * directly. On KitKat and above, a file URI or any other document authority gives null, which
     * the batch upload treats as a failure.
     */
    private String handleImage(Uri uri) {
        String imagePath = null;
        //判断系统版本号
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //4.4以上版本处理图片的方法
            if (DocumentsContract.isDocumentUri(mContext, uri)) {
                //如果是document类型的uri，则通过document id处理
                String docID = DocumentsContract.getDocumentId(uri);
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    //解析出数字格式的id
                    String id = docID.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docID));
                    imagePath = getImagePath(contentUri, null);
                }
            } else if ("content".equals(uri.getScheme())) {
                if ((mContext.getPackageName() + ".provider").equals(uri.getAuthority())) {
                    //应用内存储空间：external_files/xxxxxxx.jpg，external_files 即外部存储根目录（见 file_paths.xml）
                    imagePath= Environment.getExternalStorageDirectory() + uri.getPath().substring("/external_files".length());
                }else {
                    //非应用内存储空间：content://media/external/images/media/xxx
                    imagePath = getImagePath(uri, null);
                }
            }
        } else {
            //4.4以下版本处理图片的方法
            imagePath = getImagePath(uri,null);
        }
        return imagePath;
    }

    /**
     * Returns the DATA column of the first matching row, or null when the query gives no cursor or
     * no rows; the cursor is always closed.
     */
    private String getImagePath(Uri uri, String selection) {
        //通过Uri和selection来获取图片的真实路径
        String path = null;
        Cursor cursor = this.getContentResolver().query(uri, null, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
    /**
     * The file's own URI, as the media store may not take rows by file path. A missing file gives
     * null.
     */
    private static Uri getImageContentUri(Context context, String imageFilePath) {
        File imageFile = new File(imageFilePath);
        return imageFile.exists() ? Uri.fromFile(imageFile) : null;
    }
    /**
     * Writes the bitmap as quality-100 JPEG to app-specific external storage when it is mounted,
     * otherwise to internal files. Any old file of that name is deleted first. Returns the
     * absolute path, or null on a write error.
     */
    public static String bitmapToFile(Bitmap bitmap,String fileName){

        String storePath=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)? MyApplication.getInstance().getExternalFilesDir(null).getAbsolutePath() :MyApplication.getInstance().getFilesDir().getAbsolutePath();
        File path = new File(storePath);
        File file=new File(path,fileName);
        if(file.exists()){
            file.delete();
        }
        try {
            FileOutputStream out=new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();

    }


    /**
     * Sends the assessment. The id is only sent in edit mode; image mode sends mImageUrls, video
     * mode sends videoId when known, and the either-type mode sends neither. Checkbox states are
     * read at send time.
     */
    private void assessPostRequest() {
        String postUrl = baseUrl + "/api/my/place/assess-post";

        Map<String, Object> params = new HashMap<>();
        if (mAssessId != null) {
            params.put("id", mAssessId);
        }
        params.put("placeId", mPlaceId);
        params.put("catId", mCatIds);
        params.put("contents", mContents);
        if (mCurAddMimeType == 1) {
            params.put("imageUrls", mImageUrls);
        }else if(mCurAddMimeType == 2){
            if(mVideoId!=null) {
                params.put("videoId", mVideoId);
            }
        }
        params.put("markNews", mMarkNewsCb.isChecked());
        params.put("syncWeMedia", mSyncWeMediaCb.isChecked());

        ApiClient.request(this, postUrl, postUrl, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        LoadingUtil.dismiss();
                        mIsPostRequest = false;
                        Log.i(TAG, response.toString());
                        // 101 is the completion marker: ProgressThread fills the bar and MyHandler
                        // then clears the draft and closes the page.
                        PROGRESS_VALUE = 101;

                        Logger.debug(TAG, "任务全部处理完毕：" + PROGRESS_VALUE);
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError resErr) {

                        LoadingUtil.dismiss();
                        // The page stays open with its input (and the draft) so the user can send again.
                        resetPostState();
                        if (resErr != null) {
                            DialogUtil.showAlert(mContext, resErr.getMsg(), "温馨提示");
                        }

                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same keep, discard or confirm path as the on-screen back
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            mBackBtn.performClick();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Registered only while a video upload runs. When connectivity changes and no network is left,
     * it shows the upload-failed message on this page; the upload itself is left to the
     * publisher's own result.
     */
    public class NetchangeReceiver extends BroadcastReceiver {
        public NetchangeReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (!VideoManager.isNetworkAvailable(mContext)) {
                    String networkDisconnected = mContext.getResources().getString(R.string.tc_video_publisher_activity_network_connection_is_disconnected_video_upload_failed);

                    DialogUtil.showAlert(mContext, networkDisconnected, "温馨提示");

                }

            }
        }
    }

}
