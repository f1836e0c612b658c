/*
 * Gives publish screens a three-column grid of attached media backed by imageUris and
 * AddImageAdapter, with picking through Matisse, viewing, deleting, drag reordering and uploads
 * that report to a ProgressCallback. mediaType and maxSelect track what the grid holds and change
 * on pick and delete; a picked video becomes one cover thumbnail in imageUris while its path and
 * duration live in videoInfo. uploadImages runs on its own thread, posts results to the main
 * thread and fills imageUrls; uploadVideo stores videoId. The shared uploadCancelled flag silences
 * both paths after cancelUpload.
 */
package com.cyrofen.cams.main.common;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.adapter.AddImageAdapter;
import com.cyrofen.cams.extended.OnRecyclerItemClickListener;
import com.cyrofen.cams.helper.FileUtils;
import com.cyrofen.cams.helper.ImageUtils;
import com.cyrofen.cams.helper.MatisseGlideEngine;
import com.cyrofen.cams.model.ImageProfileModel;
import com.cyrofen.cams.model.ImageUploadModels;
import com.cyrofen.cams.model.video.TCVideoInfo;
import com.cyrofen.cams.network.UploadFileUtils;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.MediaUtil;
import com.cyrofen.cams.util.VideoUploader;
import com.cyrofen.cams.video.SuperVideoPlayerActivity;
import com.tencent.liteav.demo.ugccommon.TCVideoFileInfo;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoInfoReader;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 发布页基类：图片或视频的选择、显示、排序、删除，以及上传（带进度回调）。
 * mediaType：1 图片（最多 9 张），2 视频（1 个），3 图片或视频。
 */
public abstract class BaseActivity extends com.cyrofen.cams.BaseActivity {
    /**
     * These codes tell the Matisse result in onActivityResult apart from the permission result in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PICK_MEDIA = 2;
    private static final int REQUEST_PERMISSIONS = 20;

    /**
     * 上传进度与结果；msg 为空表示上传成功，可以提交
     */
    public interface ProgressCallback {
        void updateProgress(int value, String hint);

        void onUploadFinished(ErrorInfo errorInfo, String msg);
    }

    /**
     * 上传失败（原因见 onUploadFinished 的 msg）；成功时为 null
     */
    public static class ErrorInfo {
    }

    /**
     * The same list object is given to AddImageAdapter, so changes made here in place are what the
     * grid shows after a notify.
     */
    protected ArrayList<Uri> imageUris = new ArrayList<>();
    protected AddImageAdapter recyclerAdapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected int startPage;
    /**
     * Starts at 3 (either kind). It becomes 1 after images are picked and is set by the adapter's
     * add callback; emptying the grid resets it.
     */
    protected int mediaType = 3;
    /**
     * Given to the adapter as its limit: 9 for images and 1 once a video is attached.
     */
    protected int maxSelect = 9;
    protected TCVideoFileInfo videoInfo = new TCVideoFileInfo();
    protected String videoId;
    /**
     * Allows the either-kind choice; when false, mediaType 3 is shown to the adapter as images
     * only, and resets go to 1.
     */
    protected boolean videoEnable;
    // 毫秒；最大为 0 表示不限
    protected long videoMinDuration;
    /**
     * Worked: a minimum of 3000 and a maximum of 15000 accept 3 to 15 second clips; a 2 second
     * clip is rejected with a message using 3000 / 1000 = 3.
     */
    protected long videoMaxDuration;
    // -1 为自定义
    protected int videoQuality;
    // 上传后的图片地址，逗号分隔，与列表顺序一致
    protected String imageUrls;

    private ProgressCallback progressCallback;
    private ItemTouchHelper itemTouchHelper;
    private VideoUploader videoUploader;
    /**
     * Set by cancelUpload and cleared when an upload starts, and checked before every callback, so
     * a cancelled upload reports nothing more.
     */
    private volatile boolean uploadCancelled;
    /**
     * Carries progress and results from the image upload thread onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An adapter exists from creation onward; initMediaList later replaces it with a
        // configured one over the same list.
        recyclerAdapter = new AddImageAdapter(imageUris);
    }

    public void setProgressCallback(ProgressCallback callback) {
        progressCallback = callback;
    }

    /**
     * 三列网格：点添加选图片或视频，点图片查看，点 × 删除，长按拖动排序
     */
    public void initMediaList(final RecyclerView recyclerView) {
        // Kept in a field because showMedia looks up thumbnail cells through it.
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Replaces the adapter created in onCreate with one limited to maxSelect and to the
        // current mime type; it wraps the same imageUris list.
        recyclerAdapter = new AddImageAdapter(imageUris).setMaxCount(maxSelect).setMimeType(adapterMimeType());
        recyclerAdapter.setOnListListener(new AddImageAdapter.OnItemClickListener() {
            @Override
            public void onDeleteImage(int index) {
                deleteMedia(index);
            }

            @Override
            public void onShowImage(View view, int position) {
                showMedia(view, position);
            }

            @Override
            public void onAddImage(int mimeTypes) {
                // The adapter reports which kind was chosen, and pickMedia and onActivityResult
                // then read it from mediaType.
                mediaType = mimeTypes;
                pickMedia();
            }
        });
        recyclerView.setAdapter(recyclerAdapter);

        // Drag is started here by hand because isLongPressDragEnabled returns false, which lets
        // the add cell be left out.
        recyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
                // 添加按钮不能拖动
                if (vh.getAdapterPosition() < imageUris.size()) {
                    itemTouchHelper.startDrag(vh);
                }
            }
        });
        // The touch listener above uses itemTouchHelper only on a later long press, by which time
        // this assignment has run.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag is allowed in all four directions for the grid; the swipe flags are 0, so
                // swiping never removes an item.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                // Positions at or beyond imageUris.size() are the add cell, so media are never
                // moved behind it.
                if (to >= imageUris.size()) {
                    return false;
                }
                moveMedia(from, to);
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    // The dragged cell is greyed while active, and clearView restores a
                    // transparent background.
                    viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                // After a drop every media cell is rebound at its new position, with change
                // animations turned off.
                recyclerAdapter.notifyItemRangeChanged(0, imageUris.size());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * 把 from 处的图片移到 to 处，其间的依次挪一位
     */
    protected void moveMedia(int from, int to) {
        // Worked: from 0 to 2 swaps 0 with 1, then 1 with 2, so [A,B,C] becomes [B,C,A], which one
        // notifyItemMoved then describes.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(imageUris, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(imageUris, i, i - 1);
            }
        }
        recyclerAdapter.notifyItemMoved(from, to);
    }

    private void deleteMedia(int index) {
        // index comes from the adapter's delete callback and indexes imageUris directly.
        imageUris.remove(index);
        if (imageUris.size() == 0) {
            // 删空后重新选择图片或视频
            videoId = null;
            videoInfo = new TCVideoFileInfo();
            // Emptying the grid forgets the video and reopens the choice: either kind if video is
            // allowed, otherwise images, up to 9.
            mediaType = videoEnable ? 3 : 1;
            maxSelect = 9;
            recyclerAdapter.setMaxCount(maxSelect).setMimeType(adapterMimeType()).notifyDataSetChanged();
        } else {
            recyclerAdapter.notifyItemRemoved(index);
            // Rebinds the cells after the removed one so their positions are current.
            recyclerAdapter.notifyItemRangeChanged(index, imageUris.size() + 1);
        }
    }

    private void showMedia(View view, int position) {
        // In video mode the grid holds only the cover, so a tap plays the video instead of opening
        // the image viewer.
        if (mediaType == 2) {
            TCVideoInfo info = new TCVideoInfo();
            // 已上传的视频按文件 ID 播放，本机的按路径
            if (videoInfo.getFileId() != null) {
                info.fileid = videoInfo.getFileId();
            } else {
                info.playurl = videoInfo.getFilePath();
            }
            info.review_status = 1;
            Intent intent = new Intent(this, SuperVideoPlayerActivity.class);
            intent.putExtra("video", info);
            startActivity(intent);
            return;
        }
        ArrayList<String> uris = new ArrayList<>();
        ArrayList<Integer> xs = new ArrayList<>();
        ArrayList<Integer> ys = new ArrayList<>();
        // Collects every image's URI and on-screen position in list order, so the viewer can
        // animate from whichever thumbnail it shows.
        for (int i = 0; i < imageUris.size(); i++) {
            uris.add(imageUris.get(i).toString());
            // 缩略图在屏幕上的位置，查看页从那里展开
            View cell = layoutManager.findViewByPosition(i);
            int[] location = new int[2];
            // Cells off screen, for which findViewByPosition gives null, or laid out differently,
            // keep location 0,0.
            if (cell instanceof ViewGroup && ((ViewGroup) cell).getChildAt(0) instanceof ImageView) {
                ((ViewGroup) cell).getChildAt(0).getLocationOnScreen(location);
            }
            xs.add(location[0]);
            ys.add(location[1]);
        }
        Intent intent = new Intent(this, PhotoViewActivity.class);
        // The tapped cell's size and index go with the URI and position lists;
        // overridePendingTransition(0, 0) removes the system transition after the start.
        intent.putExtra("height", view.getHeight());
        intent.putExtra("width", view.getWidth());
        intent.putExtra("index", position);
        intent.putStringArrayListExtra("uris", uris);
        intent.putIntegerArrayListExtra("xs", xs);
        intent.putIntegerArrayListExtra("ys", ys);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void pickMedia() {
        // Camera and write storage are checked because the picker offers capture; read storage is
        // requested together with them.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS);
            // Picking resumes from onRequestPermissionsResult once every permission is granted.
            return;
        }
        Set<MimeType> mimeTypes;
        int maxSelectable;
        if (mediaType == 2) {
            mimeTypes = MimeType.of(MimeType.AVI, MimeType.MP4, MimeType.MPEG);
            // Worked: the remaining slots are the limit minus the items already present, never
            // below 0; 4 images leave 9 - 4 = 5, and an empty grid allows 1 - 0 = 1 video.
            maxSelectable = Math.max(0, 1 - imageUris.size());
        } else {
            mimeTypes = MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF, MimeType.BMP);
            maxSelectable = Math.max(0, 9 - imageUris.size());
        }
        // showSingleMediaType keeps the picker to the one kind chosen; captured photos are written
        // through the packageName.provider authority.
        Matisse.from(this)
                .choose(mimeTypes)
                .showSingleMediaType(true)
                .theme(R.style.CustomMatisseTheme)
                .countable(true)
                .capture(true)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR)
                .captureStrategy(new CaptureStrategy(true, getPackageName() + ".provider"))
                .maxSelectable(maxSelectable)
                .thumbnailScale(0.85f)
                .imageEngine(new MatisseGlideEngine())
                .forResult(REQUEST_PICK_MEDIA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 结果为空是请求被取消，什么也没有授予
        if (requestCode != REQUEST_PERMISSIONS || grantResults.length == 0) {
            return;
        }
        // Any denied permission stops here and offers the system settings screen; only a full
        // grant retries pickMedia.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                DialogUtil.showConfirmWithButtons(this, "请授权调用摄像头等权限，否则无法选择图片或视频", "温馨提示",
                        "请往设置", "暂不使用", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        }, null);
                return;
            }
        }
        pickMedia();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_MEDIA) {
            return;
        }
        // Picked images are appended and lock the grid to images; a video goes through addVideo,
        // which leaves the list unchanged if the clip is rejected.
        if (resultCode == RESULT_OK) {
            if (mediaType == 2) {
                addVideo(Matisse.obtainPathResult(data));
            } else {
                imageUris.addAll(Matisse.obtainResult(data));
                mediaType = 1;
                maxSelect = 9;
            }
        }
        if (imageUris.isEmpty()) {
            // 什么也没选：下次仍可选择图片或视频
            mediaType = videoEnable ? 3 : 1;
        }
        // The adapter is refreshed even after a cancelled pick so that it reflects any mediaType
        // reset.
        recyclerAdapter.setMaxCount(maxSelect).setMimeType(adapterMimeType()).notifyDataSetChanged();
    }

    /**
     * 检查时长，取封面，视频替换列表中原有的内容
     */
    private void addVideo(List<String> paths) {
        if (paths.isEmpty()) {
            return;
        }
        // Only the first returned path is used.
        String path = paths.get(0);
        TXVideoEditConstants.TXVideoInfo info = TXVideoInfoReader.getInstance().getVideoFileInfo(path);
        // Clips whose info can't be read, or that report no duration, are rejected before the
        // duration limits are checked.
        if (info == null || info.duration <= 0) {
            DialogUtil.showAlert(this, "无法读取该视频，请重新选择", "温馨提示");
            return;
        }
        if (info.duration < videoMinDuration) {
            DialogUtil.showAlert(this, String.format("视频时长不能少于%d秒", videoMinDuration / 1000), "温馨提示");
            return;
        }
        if (videoMaxDuration > 0 && info.duration > videoMaxDuration) {
            DialogUtil.showAlert(this, String.format("视频时长不能超过%d秒", videoMaxDuration / 1000), "温馨提示");
            return;
        }
        // All checks pass before this point, so a rejected clip leaves the previous media
        // untouched.
        File thumb = saveCover(info.coverImage);
        videoInfo = new TCVideoFileInfo();
        videoInfo.setFilePath(path);
        videoInfo.setFileName(new File(path).getName());
        videoInfo.setDuration(info.duration);
        videoInfo.setThumbPath(thumb == null ? null : thumb.getAbsolutePath());
        // videoId is cleared because the new local file is not uploaded yet; the cover becomes the
        // only grid item, and maxSelect 1 caps the grid at it.
        videoId = null;
        imageUris.clear();
        if (thumb != null) {
            imageUris.add(Uri.fromFile(thumb));
        }
        maxSelect = 1;
    }

    private File saveCover(Bitmap cover) {
        // Falls back to internal storage when external app storage is unavailable; the timestamp
        // keeps each cover's file name distinct.
        File dir = getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir();
        File file = new File(dir, "video_thumb_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Written as JPEG at quality 90; a write failure returns null, and the video is then
            // kept without a grid thumbnail.
            cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 不能发视频时，“图片或视频”只能选图片
     */
    private int adapterMimeType() {
        // Worked: mediaType 3 with videoEnable false gives 1, 3 with it true stays 3, and 1 or 2
        // pass through.
        return mediaType == 3 && !videoEnable ? 1 : mediaType;
    }

    /**
     * 在工作线程压缩并一次上传所有本机图片；已在服务器上的（http 开头）保留原图地址。
     * 完成后 imageUrls 按列表顺序存放地址，再回调 onUploadFinished。
     */
    public void uploadImages() {
        uploadCancelled = false;
        imageUrls = "";
        // A copy of the list is uploaded, so edits made on the main thread meanwhile don't change
        // the order being processed.
        final List<Uri> uris = new ArrayList<>(imageUris);
        final String url = baseUrl + "/api/media/upload-multiple-image";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One address per original position, so server-side and newly uploaded images end
                // up in list order.
                final String[] slots = new String[uris.size()];
                List<Integer> newSlots = new ArrayList<>();
                List<byte[]> files = new ArrayList<>();
                List<ImageProfileModel> profiles = new ArrayList<>();
                for (int i = 0; i < uris.size(); i++) {
                    Uri uri = uris.get(i);
                    // URIs starting with http are already on the server and keep their address
                    // from MediaUtil.getImageUrl; all others are compressed and queued, with their
                    // index kept in newSlots.
                    if (uri.toString().indexOf("http") == 0) {
                        slots[i] = MediaUtil.getImageUrl(uri.toString(), 0, true);
                    } else {
                        // Compression covers 10 to 40 percent: with 3 images, the second reports
                        // 10 + 2 * 30 / 3 = 30.
                        postProgress(10 + (i + 1) * 30 / uris.size(), "图片压缩中……(" + (i + 1) + "/" + uris.size() + ")");
                        byte[] bytes = compress(uri);
                        if (bytes == null) {
                            // One unreadable image stops the whole upload before anything is sent.
                            postFinished(new ErrorInfo(), "第" + (i + 1) + "张图片读取失败，请重新选择");
                            return;
                        }
                        files.add(bytes);
                        profiles.add(profileOf(uri, bytes));
                        newSlots.add(i);
                    }
                }
                if (!files.isEmpty()) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("param-token", System.currentTimeMillis());
                    // profiles are built in the same order as files, so the two lists correspond
                    // entry by entry.
                    params.put("profile", JsonUtil.toJson(profiles));
                    // The one-element array carries the listener's result out of the anonymous
                    // class; it is read as soon as multipleUploadImage returns, and an exception
                    // leaves it null.
                    final ImageUploadModels.MultipleImageRes[] answer = new ImageUploadModels.MultipleImageRes[1];
                    try {
                        UploadFileUtils.multipleUploadImage(url, params, files, new UploadFileUtils.MultipleImageUploadListener() {
                            @Override
                            public void onUploadProgress(int progress) {
                                // Upload progress maps 0 to 100 onto 40 to 90: 60 percent reports
                                // 40 + 30 = 70.
                                postProgress(40 + progress / 2, "图片上传中……");
                            }

                            @Override
                            public void onUploadComplete(ImageUploadModels.MultipleImageRes images) {
                                answer[0] = images;
                            }
                        });
                    } catch (IOException | RuntimeException e) {
                        answer[0] = null;
                    }
                    ImageUploadModels.MultipleImageRes res = answer[0];
                    // The reply must hold exactly one entry per file sent, because entries are
                    // matched to slots by order; a different count is treated as failure.
                    if (res == null || res.getCode() != 0 || res.getData() == null || res.getData().size() != files.size()) {
                        String msg = res != null && res.getCode() != 0 && res.getMsg() != null && res.getMsg().length() > 0
                                ? res.getMsg() : "图片上传失败，请再试一次";
                        // A server message is shown only for a non-zero code with text; any other
                        // failure gets the generic retry message.
                        postFinished(new ErrorInfo(), msg);
                        return;
                    }
                    for (int k = 0; k < newSlots.size(); k++) {
                        // Entry k of the reply fills the slot of the k-th compressed image;
                        // newSlots [1,3] put entry 0 into slot 1 and entry 1 into slot 3.
                        slots[newSlots.get(k)] = res.getData().get(k).getIdentity();
                    }
                }
                StringBuilder joined = new StringBuilder();
                for (String slot : slots) {
                    // Joined with commas and no leading comma; an empty list gives an empty
                    // string.
                    joined.append(joined.length() > 0 ? "," : "").append(slot);
                }
                // imageUrls is set before the finish is posted, so it is filled by the time
                // onUploadFinished runs.
                imageUrls = joined.toString();
                postProgress(90, "图片上传完成");
                postFinished(null, "");
            }
        }, "image-upload").start();
    }

    /**
     * 上传 videoInfo 的视频：成功后 videoId 为点播文件 ID
     */
    public void uploadVideo() {
        uploadCancelled = false;
        String path = videoInfo.getFilePath();
        // A new uploader is made on each call; cancelUpload acts on the most recent one.
        videoUploader = new VideoUploader(this);
        // The shooting time from the video's metadata and the file time are sent along with
        // videoInfo.
        videoUploader.upload(videoInfo, readVideoTime(path), FileUtils.getFileTime(path), "", new VideoUploader.UploadListener() {
            @Override
            public void onProgress(int progress) {
                // Progress goes straight to the callback here, not through mainHandler as image
                // progress does.
                if (progressCallback != null) {
                    progressCallback.updateProgress(progress, "视频上传中……");
                }
            }

            @Override
            public void onComplete(String id, String errorMsg) {
                // Once cancelled, completion is ignored, so videoId is never set from an upload
                // the user abandoned.
                if (uploadCancelled || progressCallback == null) {
                    return;
                }
                // A null errorMsg means success; only then does videoId change.
                if (errorMsg == null) {
                    videoId = id;
                    progressCallback.onUploadFinished(null, "");
                } else {
                    progressCallback.onUploadFinished(new ErrorInfo(), errorMsg);
                }
            }
        });
    }

    /**
     * 取消正在进行的上传，回调 onUploadFinished（已取消）
     */
    public void cancelUpload() {
        // The flag is set before the callback, so progress or results queued later are dropped and
        // the host sees only the cancellation.
        uploadCancelled = true;
        if (videoUploader != null) {
            videoUploader.cancel();
        }
        if (progressCallback != null) {
            progressCallback.onUploadFinished(new ErrorInfo(), "已取消上传");
        }
    }

    private void postProgress(final int value, final String hint) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and checks cancellation again on delivery, since the
                // post may have been queued before cancelUpload.
                if (!uploadCancelled && progressCallback != null) {
                    progressCallback.updateProgress(value, hint);
                }
            }
        });
    }

    private void postFinished(final ErrorInfo errorInfo, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!uploadCancelled && progressCallback != null) {
                    progressCallback.onUploadFinished(errorInfo, msg);
                }
            }
        });
    }

    /**
     * 解码并压缩到最长边 2048 像素、256 KB 以内；读不出时为 null
     */
    private byte[] compress(Uri uri) {
        // The content resolver opens both file and content URIs; any failure becomes null, which
        // uploadImages reports by image number.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            // Worked: the limits are 2048 pixels on the longest side and 256 * 1024 = 262144
            // bytes.
            return bitmap == null ? null : ImageUtils.sizeCompress(bitmap, 2048, 256 * 1024);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private ImageProfileModel profileOf(Uri uri, byte[] bytes) {
        ImageProfileModel profile = new ImageProfileModel();
        // The feature is the MD5 of the compressed bytes, not of the original file.
        profile.setFeature(FileUtils.bytesToMD5(bytes));
        profile.setName(uri.getLastPathSegment());
        long photoTime = 0;
        // A fresh stream is opened for EXIF; its date is parsed with the yyyy:MM:dd HH:mm:ss
        // pattern, and a missing or unreadable tag leaves 0.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            String dateTime = in == null ? null : new ExifInterface(in).getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTime != null) {
                photoTime = DateUtil.stringToLong(dateTime, "yyyy:MM:dd HH:mm:ss");
            }
        } catch (IOException | RuntimeException e) {
            photoTime = 0;
        }
        profile.setPhotoTime(photoTime);
        // A file time is read only for file URIs; other schemes report 0.
        profile.setPhotoFileTime("file".equals(uri.getScheme()) ? FileUtils.getFileTime(uri.getPath()) : 0);
        profile.setDeviceTime(System.currentTimeMillis());
        return profile;
    }

    /**
     * 视频的拍摄时间（毫秒），没有时为 0
     */
    private static long readVideoTime(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // The metadata date is parsed with the yyyyMMdd'T'HHmmss.SSS'Z' pattern; a missing
            // date or a runtime failure gives 0.
            return date == null ? 0 : DateUtil.stringToLong(date, "yyyyMMdd'T'HHmmss.SSS'Z'");
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // release runs in every case, and its own errors are ignored so they can't replace
                // the returned value.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
