/*
 * Lets a user write a new assessment of a place or edit an existing one: pick a root category and
 * its items, attach images or a video, and submit. onCreate takes its starting state from the
 * launching intent or from a JSON draft in shared preferences, and saved instance state overrides
 * both. It then asks the view model for the place's part config and keeps the main layout hidden
 * until that arrives. The config callback fills the pickers and media limits, wires the controls
 * and records a draft hash. Submitting uploads media first when needed, onUploadFinished then
 * sends the post, and postResultObserver either finishes the screen or re-enables sending.
 */
package com.cyrofen.cams.main.my.place;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrofen.cams.AssessCategorySelectActivity;
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.R;
import com.cyrofen.cams.util.DensityUtils;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.ToastUtils;
import com.cyrofen.cams.util.VideoUploader;
import com.cyrofen.cams.main.common.BaseActivity;
import com.cyrofen.cams.main.common.ProgressDialog;
import com.cyrofen.cams.main.my.place.viewmodels.MyPlaceAssessPostViewModel;
import com.cyrofen.cams.model.AssessCategoryModel;
import com.cyrofen.cams.model.response.assess.PlacePartConfigModel;
import com.cyrofen.cams.video.VideoSdkChecker;
import com.tencent.cos.xml.utils.StringUtils;
import com.tencent.liteav.demo.ugccommon.TCVideoFileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the ProgressCallback in onCreate, so upload progress and completion come
 * back through updateProgress and onUploadFinished.
 */
public class MyPlaceAssessPostNewActivity extends BaseActivity
		implements View.OnClickListener, BaseActivity.ProgressCallback {
	private static String LOG_TAG = "MyPlaceAssessPostActivity";

	private TextView selectRootTv, selectCatTv, notesTv;
	private EditText contentEv;
	private Button backBtn, sendBtn;
	private CheckBox markNewsCb, syncWeMediaCb;
	private RecyclerView recyclerView;

	private String placeId;
	private ArrayList<String> images;
	/**
	 * parentCatId is the chosen root category id. catId holds the chosen item ids joined by
	 * commas, and it is empty when nothing is chosen, which submitPost rejects.
	 */
	private String parentCatId = "", catId = "", assessId, contents, placeName;
	/**
	 * isFastPost comes from the "fast" extra and decides where finishPosting goes. isMarkNews and
	 * isSyncWeMedia only seed the checkboxes, which are read directly when saving or posting.
	 */
	private boolean isFastPost, isMarkNews, isSyncWeMedia;
	private Context context;

	private ProgressBar progressBar;
	private ProgressDialog progressHelper;
	private MyPlaceAssessPostViewModel viewModel;
	/**
	 * True from a valid submit until the post result or a failed upload arrives. It blocks a
	 * second submit and blocks leaving through the back button.
	 */
	private boolean isPosting;
	/**
	 * Hash of the draft taken once the part config is applied. The back button compares against it
	 * to decide whether to offer keeping a draft.
	 */
	private int initialDraftHash;
	private View mainLayout;

	/**
	 * Holds only the level 0 categories from the config, shown as the choices in the root picker.
	 */
	private ArrayList<PlacePartConfigModel.CategorysBean> categories;
	/**
	 * Built on first use and then reused, so its buttons reflect the categories as they were at
	 * that moment.
	 */
	private BottomSheetDialog categoryDialog;

	/**
	 * Observes the loaded part config
	 */
	private Observer<PlacePartConfigModel> partConfigObserver
			= new Observer<PlacePartConfigModel>() {
		@Override
		public void onChanged(PlacePartConfigModel result) {
			// Progress is completed even for a null result, but then the main layout stays hidden
			// because the callback is never reached.
			progressHelper.setProgress(100);
			if (result == null) {
				return;
			}
			partConfigCallback.onPartConfigLoaded(result);
		}
	};

	/**
	 * Assigned at the end of onCreate; the observer calls it once the config is delivered.
	 */
	private PartConfigCallback partConfigCallback;

	private interface PartConfigCallback {
		public void onPartConfigLoaded(PlacePartConfigModel result);
	}

	/**
	 * Observes the result of post
	 */
	private Observer<Boolean> postResultObserver
			= new Observer<Boolean>() {
		@Override
		public void onChanged(Boolean result) {
			// Sending is unlocked on either outcome. Only success clears the draft and leaves,
			// while failure just hides the progress so the user can retry.
			isPosting = false;
			sendBtn.setEnabled(true);
			if (result) {
				progressHelper.setProgress(100);
				progressHelper.dismiss();
				sendBtn.setText("完成");
				finishPosting();
			} else {
				progressHelper.setProgress(100);
				progressHelper.hide();
				sendBtn.setText("提交");
			}
		}
	};

	@Override
	public void updateProgress(int value, String hint) {
		progressHelper.updateProgress(value, hint);
	}

	@Override
	public void onUploadFinished(ErrorInfo errorInfo, String message) {
		// A non-empty message means the upload failed, so the user is told and the send button is
		// restored. A null or empty message means the media is in place, so the post itself is
		// sent with progress at 95.
		if (message != null && message.length() > 0) {
			DialogUtil.showAlert(
					context,
					message, "温馨提示");
			progressHelper.updateProgress(100, "");
			progressHelper.hide();
			isPosting = false;
			sendBtn.setText("提交");
			sendBtn.setEnabled(true);
		} else {
			progressHelper.updateProgress(95, "正在处理业务…");
			sendAssessPost();
		}
	}

	/**
	 * Removes the saved draft so a later new post starts blank. A fast post opens the place's
	 * assessment list with placeId and closes this screen; otherwise the caller gets RESULT_OK.
	 */
	public void finishPosting() {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove("AssessPostDraft");
		editor.commit();
		if (isFastPost) {
			Intent intent = new Intent(context,
					MyPlaceAssessListActivity.class);
			intent.putExtra("placeId", placeId);
			startActivity(intent);
			finish();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_place_assess_post);
		context = this;

		mainLayout = findViewById(R.id.main_layout);
		// Hidden until the part config is applied, so nothing can be edited before categories and
		// media limits are known.
		mainLayout.setVisibility(View.GONE);

		setProgressCallback(this);

		// Records that this screen has been opened at least once.
		boolean isFirstPost = sharedPrefs.getBoolean(
				"ShareAssessFirstPost", true);
		if (isFirstPost) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("ShareAssessFirstPost", false);
			editor.commit();
		}

		images = new ArrayList<String>();
		videoInfo = new TCVideoFileInfo();

		Intent intent = getIntent();
		placeId = intent.getStringExtra("placeId");
		assessId = intent.getStringExtra("assessId");
		isFastPost = intent.getBooleanExtra("fast", false);
		// A non-null assessId means an existing assessment is being edited, so its values come
		// from the intent. A videoId wins over images when mediaType is chosen.
		if (assessId != null) {
			catId = intent.getStringExtra("catId");
			contents = intent.getStringExtra("contents");
			// image
			images = intent.getStringArrayListExtra("images");
			// video
			videoId = intent.getStringExtra("videoId");
			if (videoId != null) {
				videoInfo.setFileId(videoId);
				mediaType = 2;
			} else if (images != null && images.size() > 0) {
				mediaType = 1;
			}
			isMarkNews = intent.getBooleanExtra("isMarkNews", true);
			isSyncWeMedia = intent.getBooleanExtra("isSyncWeMedia", true);
		} else { // check if there is draft saved
			// Draft keys match those written by the keep choice in onClick. A missing key throws
			// JSONException, which is only printed, leaving whatever fields were read before it.
			String draft = sharedPrefs.getString("AssessPostDraft", null);
			if (draft != null) {
				try {
					JSONObject obj = new JSONObject(draft);
					catId = obj.getString("catId");
					contents = obj.getString("contents");
					isMarkNews = obj.getBoolean("isMarkNews");
					isSyncWeMedia = obj.getBoolean("isSyncWeMedia");
					if (obj.has("video")) {
						JSONObject videoJson = obj.getJSONObject("video");
						String fileId = videoJson.has("fileId") ? videoJson.getString("fileId") : null;
						String sourcePath = videoJson.has("filePath") ? videoJson.getString("filePath") : null;
						String name = videoJson.has("fileName") ? videoJson.getString("fileName") : null;
						String coverPath = videoJson.has("thumbPath") ? videoJson.getString("thumbPath") : null;
						int duration = videoJson.getInt("duration");
						videoInfo = new TCVideoFileInfo(fileId, sourcePath, name, coverPath, duration);
						if (videoInfo != null) {
							videoId = videoInfo.getFileId();
						}
					}
					// Read after the video, so a draft lacking "mimeType" keeps the restored video
					// but loses its images.
					mediaType = obj.getInt("mimeType");
					String urls = obj.getString("images");
					if (!StringUtils.isEmpty(urls)) {
						// Images were stored as one comma-joined string of URIs, so "a,b" becomes
						// two Uris.
						String[] paths = urls.split(",");
						for (String path : paths) {
							Uri uri = Uri.parse(path);
							imageUris.add(uri);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Saved state overrides intent and draft values. images is cleared because initViews would
		// otherwise add the intent's image URLs again on top of the restored imageUris.
		if (savedInstanceState != null) {
			if (images != null) {
				images.clear();
			}
			imageUris = (ArrayList) savedInstanceState
					.getSerializable("images");
			catId = savedInstanceState.getString("catId");
			contents = savedInstanceState.getString("contents");
			isMarkNews = savedInstanceState
					.getBoolean("isMarkNews", true);
			isSyncWeMedia = savedInstanceState
					.getBoolean("isSyncWeMedia", true);
			// video
			videoInfo = (TCVideoFileInfo) savedInstanceState
					.getSerializable("video");
			if (videoInfo != null) {
				videoId = videoInfo.getFileId();
			}

			mediaType = savedInstanceState
					.getInt("mimeType");

			Logger.debug(LOG_TAG, "" + imageUris.size());
		}
		categories = new ArrayList<>();

		initViews();
		// Created after initViews because it needs the progressBar found there, and before
		// loadPartConfig, which shows it.
		progressHelper = new ProgressDialog(context, progressBar);

		// Both observers are tied to this activity's lifecycle, so results are delivered only
		// while it is started, after onCreate has returned.
		viewModel = ViewModelProviders.of(this).get(MyPlaceAssessPostViewModel.class);
		viewModel.getPlaceConfig().observe(this, partConfigObserver);
		viewModel.getPostResult().observe(this, postResultObserver);

		backBtn.setOnClickListener(this);

		loadPartConfig();

		// Assigned after the load starts, which works because LiveData delivers only once the
		// activity is started.
		partConfigCallback = new PartConfigCallback() {
			@Override
			public void onPartConfigLoaded(PlacePartConfigModel result) {
				applyPartConfig(result);
				// init send button
				initSendButton();
				// compute initial hash
				initialDraftHash = computeDraftHash();
				mainLayout.setVisibility(View.VISIBLE);
			}
		};
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Text and checkbox states are taken from the views, so edits survive recreation; onCreate
		// reads the same keys back.
		super.onSaveInstanceState(bundle);
		bundle.putSerializable("images", imageUris);
		bundle.putString("contents", contentEv.getText().toString());
		bundle.putString("catId", catId);
		bundle.putBoolean("isMarkNews", markNewsCb.isChecked());
		bundle.putBoolean("isSyncWeMedia", syncWeMediaCb.isChecked());
		// video
		bundle.putSerializable("video", videoInfo);

		bundle.putInt("mimeType", mediaType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 101 is the request code used when the item selector is opened from onClick.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			ArrayList<AssessCategoryModel> list = (ArrayList<AssessCategoryModel>) JsonUtil.parseList(
					data.getStringExtra("result"),
					AssessCategoryModel.class);
			catId = "";
			String name = "", notes = "";
			int frontWeight = 0;
			// Ids are joined with commas, and names and notes with "|", then each trailing
			// separator is cut. Picking items 5 and 8 gives catId "5,8". An empty or null list
			// leaves catId empty and frontWeight 0.
			for (int i = 0; list != null && i < list.size(); i++) {
				name += list.get(i).getName() + "|";
				catId += list.get(i).getId() + ",";
				notes += list.get(i).getNotes() + "|";
			}
			if (catId.length() > 0) {
				catId = catId.substring(0, catId.length() - 1);
				name = name.substring(0, name.length() - 1);
				notes = notes.substring(0, notes.length() - 1);
				frontWeight = list.get(0).getFrontWeight();
			}
			selectCatTv.setText(name);
			selectCatTv.setTextColor(getResources().getColor(
					R.color.editText));
			notesTv.setText("项目说明：" + notes);

			applyMarkOptions(frontWeight);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.select_root_tv:
				showCategoryPicker();
				break;
			case R.id.select_cat_tv:
				// Items belong to a root, so the selector can't be opened until parentCatId is
				// set.
				if (parentCatId == null || parentCatId.isEmpty()) {
					DialogUtil.showAlert(context,
							"请先选择测评领域", "温馨提示");
					return;
				}

				Intent intent = new Intent(context,
						AssessCategorySelectActivity.class);
				intent.putExtra("parId", parentCatId);
				startActivityForResult(intent, 101);
				break;
			case R.id.send_btn:
				submitPost();
				break;
			case R.id.back_btn:
				if (isPosting) {
					ToastUtils.show(context,
							"正在发布数据，请等待完成");
					return;
				}
				// Only the ids, text, image list and video feed the hash, so changing just the
				// checkboxes counts as no change.
				if (computeDraftHash() != initialDraftHash) {
					DialogUtil.showConfirmWithButtons(
							context,
							"是否保留本次编辑？",
							"温馨提示",
							"保留",
							"不保留",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// backup draft
									try {
										SharedPreferences.Editor editor = sharedPrefs.edit();
										JSONObject obj = new JSONObject();
										// Uris are joined with a leading comma that is then
										// dropped. Two Uris a and b give ",a,b" and then "a,b",
										// the form onCreate splits.
										String joinedUris = "";
										if (imageUris.size() > 0) {
											for (Uri uri : imageUris) {
												joinedUris += ("," + uri);
											}
											joinedUris = joinedUris.substring(1);
										}
										obj.put("images", joinedUris);
										obj.put("contents", contentEv.getText().toString());
										obj.put("catId", catId);
										obj.put("isMarkNews", markNewsCb.isChecked());
										obj.put("isSyncWeMedia", syncWeMediaCb.isChecked());
										// The video is stored only when it has a thumbnail path.
										// When "video" is present, onCreate also requires
										// "duration".
										if (videoInfo.getThumbPath() != null) {
											JSONObject videoJson = new JSONObject();
											videoJson.put("fileId", videoInfo.getFileId());
											videoJson.put("filePath", videoInfo.getFilePath());
											videoJson.put("fileName", videoInfo.getFileName());
											videoJson.put("thumbPath", videoInfo.getThumbPath());
											videoJson.put("duration", videoInfo.getDuration());
											obj.put("video", videoJson);
										}

										obj.put("mimeType", mediaType);
										editor.putString("AssessPostDraft",
												obj.toString());
										editor.commit();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									finish();
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									SharedPreferences.Editor editor = sharedPrefs
											.edit();
									editor.remove("AssessPostDraft");
									editor.commit();
									finish();
								}
							});
				} else {
					// With nothing changed, only a plain exit confirmation is shown, and any draft
					// already in preferences is left as it is.
					DialogUtil.showConfirm(
							context,
							"确定要退出本次编辑吗？",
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
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressHelper != null) {
			progressHelper.dismiss();
		}
	}

	/**
	 * Must run before the config arrives, because applyPartConfig and the listeners use the views
	 * found here.
	 */
	private void initViews() {
		// 初始化Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		toolbar.setNavigationIcon(null);
		toolbar.setSubtitle(null);
		setSupportActionBar(toolbar);
		// 自定义子View
		ViewGroup customView = (ViewGroup) getLayoutInflater()
				.inflate(R.layout.layout_assess_edit_actionbar, null);
		Toolbar.LayoutParams params = new Toolbar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		params.setMargins(0, 0, 0, 0);
		customView.setLayoutParams(params);
		toolbar.addView(customView);
		TextView titleTv = findViewById(R.id.title_tv);
		if (assessId != null) {
			titleTv.setText("编辑测评");
		}

		// init progress
		progressBar = findViewById(R.id.post_pb);

		selectRootTv = findViewById(R.id.select_root_tv);
		selectCatTv = findViewById(R.id.select_cat_tv);
		contentEv = findViewById(R.id.content_ev);
		notesTv = findViewById(R.id.notes_tv);
		backBtn = findViewById(R.id.back_btn);
		markNewsCb = findViewById(R.id.mark_news_cb);
		syncWeMediaCb = findViewById(R.id.sync_wemedia_cb);

		// editing test case
		if (assessId != null) {
			// When editing, image URLs from the intent become Uris for the media list, and the
			// sync checkbox is locked once the assessment is already synced.
			if (images != null && images.size() > 0) {
				for (int i = 0; i < images.size(); i++) {
					String url = images.get(i);
					imageUris.add(Uri.parse(url));
				}
			}
			markNewsCb.setChecked(isMarkNews);
			syncWeMediaCb.setChecked(isSyncWeMedia);
			if (isSyncWeMedia) {
				syncWeMediaCb.setEnabled(false);
			}
		}
		contentEv.setText(contents);

		recyclerView = findViewById(R.id.list_rv);
		initMediaList(recyclerView);
	}

	private void applyPartConfig(PlacePartConfigModel result) {
		PlacePartConfigModel.ProfileBean profile = result.getProfile();
		if (profile != null) {
			videoEnable = profile.isVideoEnable();
			videoMinDuration = profile.getVideoMinDuration();
			videoMaxDuration = profile.getVideoMaxDuration();
			videoQuality = profile.getVideoQuality();
			placeName = profile.getPlaceName();
		}
		// With video disabled, mediaType 3 becomes 1. When video is enabled but the server config
		// marks the SDK invalid, the checker runs with a callback that ignores its result.
		if (!videoEnable) {
			if (mediaType == 3) {
				mediaType = 1;
			}
		} else if (!serverConfig.isVideoSdkValid()) {
			// validate the video SDK
			VideoSdkChecker.getInstance().check(context, new VideoSdkChecker.Callback() {
				@Override
				public void onResult(
						VideoSdkChecker.Status status,
						Object data) {
				}
			});
		}
		PlacePartConfigModel.CategorysBean category;
		String ids = "", name = "", notes = "";
		int frontWeight = 0;
		// Level 0 entries become the choices in the root picker, and the selected one sets
		// parentCatId. The other entries are the chosen items, joined as onActivityResult joins a
		// fresh pick.
		for (int i = 0; i < result.getCategorys().size(); i++) {
			category = result.getCategorys().get(i);
			if (category.getLvl() == 0) {
				categories.add(category);
				if (category.isSelected()) {
					parentCatId = category.getId();
					selectRootTv.setText(category.getName());
					selectRootTv.setTextColor(getResources()
							.getColor(R.color.editText));
				}
			} else {
				// frontWeight comes from the first item only, matching onActivityResult, which
				// uses list.get(0).
				if (ids.isEmpty()) {
					frontWeight = category.getFrontWeight();
				}
				ids += category.getId() + ",";
				name += category.getName() + "|";
				notes += category.getNotes() + "|";
			}
		}
		if (ids.length() > 0) {
			catId = ids.substring(0, ids.length() - 1);
			selectCatTv.setText(name.substring(0, name.length() - 1));
			selectCatTv.setTextColor(getResources()
					.getColor(R.color.editText));
			notesTv.setText(notes.substring(0, notes.length() - 1));
			applyMarkOptions(frontWeight);
		}

		// Images allow up to 9 entries and video allows 1; any other type keeps the current
		// maxSelect.
		if (mediaType == 1) {
			maxSelect = 9;
		} else if (mediaType == 2) {
			maxSelect = 1;
		}
		recyclerAdapter.setMaxCount(maxSelect).setMimeType(mediaType).notifyDataSetChanged();
	}

	/**
	 * Wired only after the config is applied, so the root picker never opens with an empty
	 * category list and sending can't start early.
	 */
	private void initSendButton() {
		selectRootTv.setOnClickListener(this);
		selectCatTv.setOnClickListener(this);
		sendBtn = findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(this);
	}

	/**
	 * A null id concatenates as the text "null", which stays stable, so an unchanged draft yields
	 * the same hash.
	 */
	private int computeDraftHash() {
		String string = assessId + placeId + catId + contentEv.getText()
				+ imageUris.hashCode() + videoInfo.hashCode();
		Logger.debug(LOG_TAG, "PATH VER:" + string);
		return string.hashCode();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				DialogUtil.showConfirm(context,
						"确定要取消发布吗？", "温馨提示",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}, null);
				break;
			case R.id.assess_send:
				DialogUtil.showAlert(context,
						"您选择的是发布", "温馨提示");
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Validates the input and posts the assessment, uploading images or video first.
	 */
	public void submitPost() {
		// A second tap while a post is running does nothing.
		if (isPosting) {
			return;
		}
		contents = contentEv.getText().toString();
		if (catId == null || catId.length() == 0) {
			DialogUtil.showAlert(context,
					"测评分类必需选择", "温馨提示");
			return;
		}
		if (contents == null || contents.length() == 0) {
			DialogUtil.showAlert(context,
					"请输入测评内容", "温馨提示");
			return;
		}
		// From here until a result arrives, isPosting blocks both resubmitting and leaving.
		isPosting = true;
		sendBtn.setText("发布中⋯");
		sendBtn.setEnabled(false);
		// A fresh progress dialog is made for each submit. With mediaType 1 and images, they are
		// uploaded first and onUploadFinished sends the post. mediaType 1 with no images falls to
		// the last branch, which sends an empty imageUrls.
		progressHelper = new ProgressDialog(context, progressBar);
		// submit
		if (mediaType == 1 && imageUris.size() > 0) {
			progressHelper.show();
			progressHelper.updateProgress(0, "数据发布进度");
			uploadImages();
		} else if (mediaType == 2) {
			// A local file path means the video still has to be uploaded. Without one, the videoId
			// from editing or from a draft is sent as is.
			if (videoInfo.getFilePath() != null) {
				// upload video
				final VideoUploader uploader = new VideoUploader(context);
				uploader.setCancelCallback(new VideoUploader.CancelCallback() {
					@Override
					public void onCancel() {
						DialogUtil.showConfirmWithButtons(context,
								"视频正在上传，确定要取消发布？", "温馨提醒",
								"确定", "继续",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Only the confirm button cancels; the other button leaves
										// the upload running.
										cancelUpload();
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								});
					}
				});
				progressHelper = new ProgressDialog(
						context, uploader);
				progressHelper.show();
				progressHelper.updateProgress(0, "视频上传中……");
				uploadVideo();
			} else {
				progressHelper.show();
				progressHelper.updateProgress(99, "数据处理中……");
				sendAssessPost();
			}
		} else {
			imageUrls = "";
			progressHelper.show();
			progressHelper.updateProgress(99, "数据处理中……");
			sendAssessPost();
		}
	}

	/**
	 * Loads the place's assessment configuration and categories.
	 */
	private void loadPartConfig() {
		String url = baseUrl + "/api/assess/part-config";
		Map<String, Object> params = new HashMap<>();
		params.put("placeId", placeId);
		params.put("id", assessId);
		// catId is added only when non-null, while assessId is put even when null for a new post.
		if (catId != null) {
			params.put("catId", catId);
		}
		viewModel.loadPlaceConfig(context, url, params);
		progressHelper.show();
	}

	/**
	 * Sends the assessment with its uploaded media.
	 */
	private void sendAssessPost() {
		String url = baseUrl + "/api/my/place/assess-post";
		Map<String, Object> params = new HashMap<>();
		// When an assessment is edited, its id is sent too
		if (assessId != null) {
			params.put("id", assessId);
		}
		params.put("placeId", placeId);
		params.put("catId", catId);
		params.put("contents", contents);
		// Only the media field matching mediaType is sent. imageUrls is the inherited field that
		// submitPost empties when no images are posted.
		if (mediaType == 1) {
			params.put("imageUrls", imageUrls);
		} else if (mediaType == 2 && videoId != null) {
			params.put("videoId", videoId);
		}
		// Checkbox states are read from the views at send time, not from isMarkNews or
		// isSyncWeMedia.
		params.put("markNews", markNewsCb.isChecked());
		params.put("syncWeMedia", syncWeMediaCb.isChecked());
		viewModel.postAssess(context, url, params);
	}

	/**
	 * Apply mark news options
	 */
	private void applyMarkOptions(int flag) {
		// For a new post the flag sets both boxes: 0 or 1 unchecked, 2 checked, 3 mark-news
		// checked and locked, -1 unchecked and locked; other values change nothing. When editing,
		// only 3 has an effect, forcing mark-news on and locked.
		if (assessId == null) {
			if (flag == 0 || flag == 1) {
				markNewsCb.setEnabled(true);
				markNewsCb.setChecked(false);
				syncWeMediaCb.setChecked(false);
			} else if (flag == 2) {
				markNewsCb.setEnabled(true);
				markNewsCb.setChecked(true);
				syncWeMediaCb.setChecked(true);
			} else if (flag == 3) {
				markNewsCb.setEnabled(true);
				markNewsCb.setChecked(true);
				markNewsCb.setEnabled(false);
				syncWeMediaCb.setChecked(true);
			} else if (flag == -1) {
				markNewsCb.setEnabled(true);
				markNewsCb.setChecked(false);
				markNewsCb.setEnabled(false);
				syncWeMediaCb.setChecked(false);
			}
		} else {
			if (flag == 3) {
				markNewsCb.setEnabled(true);
				markNewsCb.setChecked(true);
				markNewsCb.setEnabled(false);
			}
		}
	}

	/**
	 * Shows category picker dialog
	 */
	private void showCategoryPicker() {
		if (categoryDialog == null) {
			categoryDialog = new BottomSheetDialog(context);
			View sheetView = LayoutInflater.from(context)
					.inflate(R.layout.content_common_bottom_sheet_dialog, null);
			LinearLayout menuLayout = sheetView
					.findViewById(R.id.menu_layout);
			menuLayout.removeAllViews();

			int size = categories.size();
			Button button;
			for (int i = 0; i < size; i++) {
				final PlacePartConfigModel.CategorysBean category = categories.get(i);
				button = new Button(context);
				button.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						DensityUtils.dp2px(context, 56.0F)));
				button.setText(category.getName());
				button.setTag(category.getId());
				// The shapes set the first, last and middle rows apart. A single category gets the
				// first-row shape because i == 0 is tested first.
				if (i == 0) {
					button.setBackgroundResource(
							R.drawable.shape_bottom_menu_first_bg);
				} else if (i == size - 1) {
					button.setBackgroundResource(
							R.drawable.shape_bottom_menu_last_bg);
				} else {
					button.setBackgroundResource(
							R.drawable.shape_bottom_menu_row_bg);
				}
				menuLayout.addView(button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectRootTv.setText(category.getName());
						selectRootTv.setTextColor(getResources()
								.getColor(R.color.editText));
						// Unless the id matches parentCatId, catId is cleared and the item label
						// reset, so items of the old root are not posted under the new one.
						if (category.getId() != parentCatId) {
							catId = "";
							selectCatTv.setText("请选择测评项目");
							selectCatTv.setTextColor(getResources()
									.getColor(R.color.editTextHint));
						}
						parentCatId = category.getId();
						categoryDialog.dismiss();
					}
				});

			}
			categoryDialog.setContentView(sheetView);
			// Remove default white color background
			View bottomSheet = categoryDialog
					.getWindow().findViewById(R.id.design_bottom_sheet);
			bottomSheet.setBackgroundResource(android.R.color.transparent);

			View cancelButton = categoryDialog
					.findViewById(R.id.cancel_btn);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					categoryDialog.dismiss();
				}
			});
		}
		categoryDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key presses go through the back button's confirm logic, and the event is not handed
		// to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backBtn.performClick();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
