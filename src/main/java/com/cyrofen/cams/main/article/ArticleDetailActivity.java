/*
 * Shows one article in a web view, either an article fetched by id and rendered into a local HTML
 * template or a web link opened directly. onCreate first reads its settings from a URL-scheme URI
 * or from intent extras, then builds the views, then either asks ArticleDetailViewModel for the
 * detail (delivered to detailObserver) or loads the link. The observer fills the like and comment
 * counts and the share data, then either loads the model's web link with a cached or freshly
 * downloaded JS extension script, or renders buildHtml's output. The footer handles likes,
 * comments and the more menu, and a JS bridge lets the page open articles, read the user's account
 * and start a login whose result goes back through loginCallback in onActivityResult. Back, close
 * and quit all end in exitPage, which returns to the home screen when the page was entered by URL
 * scheme.
 */
package com.cyrofen.cams.main.article;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.article.viewmodels.ArticleDetailViewModel;
import com.cyrofen.cams.main.my.comment.CommentListActivity;
import com.cyrofen.cams.main.common.PhotoViewActivity;
import com.cyrofen.cams.main.home.MainPagerActivity;
import com.cyrofen.cams.model.GUserModel;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.article.ArticleDetailModel;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.share.CurrentShare;
import com.cyrofen.cams.share.ShareContent;
import com.cyrofen.cams.util.ActivityHelper;
import com.cyrofen.cams.util.CryptoUtil;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.MenuDialogManager;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.util.StringResponseCallback;
import com.cyrofen.cams.web.DomainResourceInterceptor;
import com.cyrofen.cams.web.WebJsBridge;
import com.cyrofen.cams.web.WebJsHelper;
import com.ralnedex.jsbridge.CallBackFunction;
import com.ralnedex.jsbridge.DefaultHandler;
import com.ralnedex.sdk.ZGleJsApi;
import com.ralnedex.sdk.ZGleWebView;
import com.ralnedex.sdk.callback.WebViewCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 关当详情
 * <p>
 */
public class ArticleDetailActivity extends BaseActivity implements View.OnClickListener, ArticleCommentListFragment.CommentFragmentListener {

    /**
     * Log tag shared by the Log and Logger calls in this class.
     */
    private final static String Tag = "ArticleDetailActivity";


    /**
     * Set to this activity in onCreate; used for intents, preferences, requests and dialogs.
     */
    private Context context;
    /**
     * Private "WebPreferences" file; holds the last downloaded JS extension script under the key
     * "WebJsExContent".
     */
    private SharedPreferences prefs;

    /**
     * When non-null the detail is loaded from the server and the footer can show; when null only
     * webLink is opened and onCreate forces footerHidden.
     */
    private String articleId;
    /**
     * Title passed in by the caller; shown in the toolbar at start and again when the page is
     * scrolled back near the top.
     */
    private String pageTitle;
    /**
     * Filled from the model title, or from the web page title when webTitleEnabled; shown once the
     * page is scrolled past 130 and passed as the quote to the comment list.
     */
    private String articleTitle;
    /**
     * Opened only when articleId is null; a URL-scheme value that does not start with baseUrl +
     * "/" is dropped in parseIntent.
     */
    private String webLink;
    /**
     * 是否显示评论
     */
    private boolean commentEnabled;
    /**
     * 页面顶部右上角更多菜单按钮，默认显示
     */
    private boolean menuEnabled = true;
    /**
     * 页面底部工具栏，默认显示
     */
    private boolean footerHidden;
    /**
     * Web页面上标题
     */
    private boolean webTitleEnabled;
    /**
     * 页面左上角退出按钮
     */
    private boolean quitEnabled;
    /**
     * 跳转页面是否使用Url Scheme进入
     */
    private boolean fromUrlScheme;

    /**
     * Stored by the bridge's login() and answered in onActivityResult for request 5005.
     */
    private CallBackFunction loginCallback;
    /**
     * Current like state; toggled locally on tap before the server request, and read by
     * updateLikeIcon for the icon.
     */
    private boolean liked;
    /**
     * 0 selects ArticleAppTheme with a white app bar; any other value, which only the "theme"
     * extra can set, uses the primary colour with white title and icons.
     */
    private int theme = 0;
    /**
     * Written by the scroll listener with the previous scroll offset.
     */
    private int scrollY;
    /**
     * Read from assets only when articleId is non-null; buildHtml replaces its tags in place and
     * reassigns this field.
     */
    private String htmlTemplate;
    /**
     * Built anew by prepareShare for each detail; thumbnail bytes are added whenever the thumbnail
     * callback runs.
     */
    private ShareContent shareInfo;
    private ActivityHelper activityHelper;
    private ClipboardManager clipboard;
    private Animation likeAnimation;
    private FragmentManager fragmentManager;
    private CommentDialogFragment commentFragment;
    private View bodyLayout;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageButton moreBtn;
    private View closeBtn, quitBtn;
    private ZGleWebView webView;
    private ProgressBar progressBar;
    private View footerLayout;

    public Button commentWriteBtn, commentMessageBtn;
    private TextView likeCountTv;
    private TextView showBtnTv;
    private TextView plusOneTv;
    private ImageView popupImage;

    /**
     * Keyed by the comment type as a string ("" + type); holds the quote text the dialog reports
     * through onQuoteSaved and hands it back to newInstance for the same type.
     */
    private Map<String, String> quoteMap = new ArrayMap<>();

    private ArticleDetailViewModel viewModel;
    /**
     * Receives the loaded detail; a null model stands for a failed load.
     */
    private Observer<ArticleDetailModel> detailObserver = new Observer<ArticleDetailModel>() {

        @Override
        public void onChanged(ArticleDetailModel model) {
            // Reveals the body that onCreate made INVISIBLE, on both the error and the success
            // path.
            if (bodyLayout != null) {
                bodyLayout.setVisibility(View.VISIBLE);
            }
            // On failure the progress is forced to 100 to end the indicator and the web view's
            // error view is shown; tapping it starts the load again and hides the error view.
            if (model == null) {
                webView.progressHelper.setProgress(100);
                View errorView = webView.showErrorView();
                errorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadArticleDetail();
                        v.setVisibility(View.GONE);
                    }
                });

                return;
            }
            // Fields are copied before refreshViews, which reads commentEnabled and liked.
            commentEnabled = model.isCommentEnable();
            articleTitle = model.getTitle();
            liked = model.isLiked();
            // The like handler in onClick parses this text back with Integer.valueOf, so it must
            // stay a plain number.
            likeCountTv.setText("" + model.getLikeCount());
            commentMessageBtn.setText("" + model.getCommentCount());
            refreshViews();

            // The share fields are read without a null check, so model.getShare() must be non-null
            // here.
            prepareShare(
                    model.getShare().getUrl(),
                    model.getShare().getTitle(),
                    model.getShare().getContent(),
                    model.getShare().getThumbUrl());

            // A non-empty web link means the article is a web page rather than templated content.
            final String webLinkUrl = model.getWebLink();
            if (webLinkUrl != null && webLinkUrl.length() > 0) {
                // With a cached script the page loads at once and the download only refreshes the
                // cache for later opens; with no cache the page waits and loads once, after the
                // download succeeds or fails.
                final String cachedContent = prefs.getString("WebJsExContent", "");
                if (cachedContent.length() > 0) {
                    webView.extensionScript = cachedContent;
                    webView.loadUrl(webLinkUrl);
                }
                loadJsExtension(model.getJsExUrl(), new JsExtensionCallback() {
                    @Override
                    public void onResult(String script) {
                        // Download failed: if nothing was cached the page still opens, just
                        // without an extension script.
                        if (script == null) {
                            if (cachedContent.length() == 0) {
                                webView.loadUrl(webLinkUrl);
                            }
                            return;
                        }
                        // The new script replaces extensionScript even when the page was already
                        // loaded with the cached one; it is not reloaded here.
                        webView.extensionScript = script;
                        if (cachedContent.length() == 0) {
                            webView.loadUrl(webLinkUrl);
                        }

                        // commit writes synchronously, so the next open finds this script in the
                        // cache.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("WebJsExContent", script);
                        editor.commit();
                    }
                });
            } else {
                // Renders the template locally; the asset base URL lets relative paths in the
                // template resolve from assets/html.
                String html = buildHtml(model);
                webView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null);
            }
            if (bodyLayout != null) {
                bodyLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseIntent();
        // The theme must be applied before setContentView, which is why parseIntent runs first.
        if (theme == 0) {
            setTheme(R.style.ArticleAppTheme);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PhotoViewActivity.setStatusBarStyle(this, false, true, R.color.translucent);
            }
        }
        setContentView(R.layout.activity_article_detail);
        bodyLayout = findViewById(R.id.body_layout);
        // Kept hidden until the detail arrives or the web link starts loading.
        bodyLayout.setVisibility(View.INVISIBLE);

        context = this;
        prefs = context.getSharedPreferences("WebPreferences", Context.MODE_PRIVATE);
        activityHelper = new ActivityHelper(this);
        fragmentManager = getSupportFragmentManager();
        likeAnimation = AnimationUtils.loadAnimation(this, R.anim.like_puls_one);

        // Without an id there is nothing to like or comment on, so the footer is hidden whatever
        // the extras said.
        if (articleId == null) {
            footerHidden = true;
        }
        // The ViewModel is scoped to this activity and the LiveData is observed with its
        // lifecycle.
        viewModel = ViewModelProviders.of(this).get(ArticleDetailViewModel.class);
        viewModel.getDetailLiveData().observe(this, detailObserver);
        initViews();
        bindListeners();
        // Loading must come after initViews, which assigns webView and the footer views the
        // observer writes to.
        if (articleId != null) {
            loadArticleDetail();
        } else if (webLink != null) {
            webView.loadUrl(webLink);
            bodyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 解析页面跳转参数
     */
    private void parseIntent() {
        // Two entry routes: a URI with query parameters (URL scheme) or string extras (in-app
        // start).
        Intent intent = getIntent();
        intent.getAction();

        Uri uri = intent.getData();
        if (uri != null) {
            //通过Url Scheme进入
            fromUrlScheme = true;
            Log.d(Tag, uri.toString());

            // Each flag below becomes true for any value other than "0" and keeps its default when
            // absent; for example menuEnable=0 hides the menu and menuEnable=1 shows it.
            articleId = uri.getQueryParameter("articleId");
            pageTitle = uri.getQueryParameter("title");
            webLink = uri.getQueryParameter("webLink");
            //外部链接只打开本应用服务器的页面，其他网址不加载
            if (webLink != null && !webLink.startsWith(baseUrl + "/")) {
                webLink = null;
            }

            //是否隐藏评论区
            if (uri.getQueryParameter("footerHide") != null) {
                footerHidden = !"0".equals(uri.getQueryParameter("footerHide"));
            }
            //Web页面是否显示标题
            if (uri.getQueryParameter("webTitleEnable") != null) {
                webTitleEnabled = !"0".equals(uri.getQueryParameter("webTitleEnable"));
            }
            //页面左上角退出按钮
            if (uri.getQueryParameter("quitEnable") != null) {
                quitEnabled = !"0".equals(uri.getQueryParameter("quitEnable"));
            }
            //页面右上角是否显示更多按钮
            if (uri.getQueryParameter("menuEnable") != null) {
                menuEnabled = !"0".equals(uri.getQueryParameter("menuEnable"));
            }
        } else {
            //内部跳转，通过intent参数传递
            articleId = intent.getStringExtra("articleId");
            pageTitle = intent.getStringExtra("title");
            webLink = intent.getStringExtra("webLink");

            //是否隐藏评论区
            if (intent.hasExtra("footerHide")) {
                footerHidden = Integer.valueOf(intent.getStringExtra("footerHide")) == 0 ? false : true;
            }
            //主样式
            if (intent.hasExtra("theme")) {
                // Only this route can set a non-zero theme; URL-scheme entries always use theme 0.
                theme = Integer.valueOf(intent.getStringExtra("theme"));
            }
            //Web页面是否显示标题
            if (intent.hasExtra("webTitleEnable")) {
                webTitleEnabled = Integer.valueOf(intent.getStringExtra("webTitleEnable")) == 0 ? false : true;
            }
            //是否显示退出按钮
            if (intent.hasExtra("quitEnable")) {
                quitEnabled = Integer.valueOf(intent.getStringExtra("quitEnable")) == 0 ? false : true;
            }
            //页面右上角是否显示更多按钮
            if (intent.hasExtra("menuEnable")) {
                menuEnabled = Integer.valueOf(intent.getStringExtra("menuEnable")) == 0 ? false : true;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar arrow first tries to go back in the web history and exits the page only when
        // the web view cannot go back.
        if (menuItem.getItemId() == android.R.id.home) {
            if (!webView.onKeyDown(KeyEvent.KEYCODE_BACK, null)) {
                exitPage();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new orientation to the web view's chrome client.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            webView.getmZGleWebChromeClient().setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            webView.getmZGleWebChromeClient().setOrientation(Configuration.ORIENTATION_PORTRAIT);
            //竖屏
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5005 is the bridge login: the page's callback gets token, secret and state with result
        // code 0. 1001 is the footer login: the detail is reloaded so the like state matches the
        // user.
        if (requestCode == 5005 && resultCode == RESULT_OK) {
            String token = data.getStringExtra("token");
            String secret = data.getStringExtra("secret");
            String loginState = data.getStringExtra("loginState");
            JsonObject rs = new JsonObject();
            rs.addProperty("token", token);
            rs.addProperty("secret", secret);
            rs.addProperty("state", loginState);
            // loginCallback is set by login() in initWebView, which is the only caller using
            // request code 5005.
            loginCallback.onCallBack(ZGleJsApi.buildResult(0, rs, null));
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            // 登录后重新读取点赞状态
            loadArticleDetail();
        }
    }


    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // The built-in title is hidden; toolbarTitle is the view that shows titles.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setTitle("");
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null outline provider removes the app bar's elevation shadow.
            appBarLayout.setOutlineProvider(null);
        }

        toolbarTitle = findViewById(R.id.toolbar_title_tv);
        if (pageTitle != null) {
            toolbarTitle.setText(pageTitle);
        } else {
            toolbarTitle.setText("");
        }
        moreBtn = findViewById(R.id.headerMore_iv);
        closeBtn = findViewById(R.id.headerClose_iv);
        quitBtn = findViewById(R.id.headerQuit_iv);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.web_pb);
        footerLayout = findViewById(R.id.footer_layout);

        //主题样式设置
        if (theme == 0) {
            appBarLayout.setBackgroundColor(Color.WHITE);
        } else {
            appBarLayout.setBackgroundColor(context.getResources().getColor(R.color.primary));

            toolbar.setTitleTextColor(Color.WHITE);
            toolbarTitle.setTextColor(Color.WHITE);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            ImageButton imageButton = (ImageButton) quitBtn;
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_web_quit_white));
        }

        // The template is read from the classpath path under /assets and is needed only for
        // rendered articles.
        if (articleId != null) {
            //html样式模板
            InputStream in = this.getClass().getResourceAsStream("/assets/html/article-detail-template.html");
            htmlTemplate = new String(readStream(in));
        }

        commentWriteBtn = findViewById(R.id.article_comment_write_btn);
        commentMessageBtn = findViewById(R.id.article_comment_message_btn);
        likeCountTv = findViewById(R.id.article_like_btn_tv);
        showBtnTv = findViewById(R.id.article_show_btn_tv);
        plusOneTv = findViewById(R.id.plus_one_tv);
        popupImage = findViewById(R.id.popup_iv);

        // Runs with the flags from parseIntent; the observer calls refreshViews again once the
        // detail arrives.
        refreshViews();
        initWebView();
    }


    /**
     * ZGleWebView配置
     */
    public void initWebView() {
        // The web view drives progressBar itself and uses closeBtn as its close view;
        // setCanBackPreviousPage allows history navigation.
        webView.setProgressBar(progressBar).setCloseView(closeBtn).setCanBackPreviousPage(true);
        webView.setClientConfig(new DomainResourceInterceptor(context), new String[]{"zeusgle.com/style/sdk/"});
        webView.setDefaultHandler(new DefaultHandler());
        //注册插件
        WebJsBridge jsbridge = new WebJsBridge(this, webView);

        // WebJsHelper is given the web view and popupImage before the bridge callbacks can call
        // handleConfig.
        WebJsHelper.init(context, webView, popupImage);

        jsbridge.setCallback(new ZGleJsApi.Callback() {
            @Override
            public void handleConfig(JsonObject config, JsonArray quesParam) {
                WebJsHelper.handleConfig(config, quesParam);
            }

            @Override
            public void openArticle(String code, String title) {
                Logger.debug(Tag, code);
                Intent intent = new Intent(ArticleDetailActivity.this.context, ArticleDetailActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("articleId", code);
                ArticleDetailActivity.this.startActivity(intent);
            }

            @Override
            public void getUserInfo(boolean object, CallBackFunction callback) {
                //用户名直接从登录结果中获取，不需要重新请求
                JsonObject rs = new JsonObject();
                JsonObject account = new JsonObject();
                JsonObject userInfo = new JsonObject();
                GUserModel u = MyApplication.getInstance().getUserInfo();
                userInfo.addProperty("userName", u.getUserName());
                userInfo.addProperty("userId", u.getUserId());
                userInfo.addProperty("nickName", u.getNickName());
                String encodedSecret = CryptoUtil.encode(u.getSecret(), true);
                account.addProperty("token", u.getToken());
                account.addProperty("secret", encodedSecret);
                rs.add("account", account);
                rs.add("userInfo", userInfo);
                callback.onCallBack(ZGleJsApi.buildResult(0, rs, null));
            }

            @Override
            public void login(String loginState, CallBackFunction callback) {
                loginCallback = callback;
                Intent intent = new Intent(ArticleDetailActivity.this.context, LoginActivity.class);
                intent.putExtra("QUESID", 5005);
                intent.putExtra("loginState", loginState);
                ArticleDetailActivity.this.startActivityForResult(intent, 5005);
            }

            @Override
            public void openQues(String batchId, String surveyId, String appId, String entId, String userId, CallBackFunction callback) {
            }
        });

        // Only in this mode does the page's own title replace articleTitle; the toolbar changes at
        // once only for pages opened without an article id.
        if (webTitleEnabled) {
            webView.setWebViewCallback(new WebViewCallback() {
                @Override
                public void onReceivedTitle(String url, String title) {
                    articleTitle = title;
                    Logger.debug(Tag, "获取了Web标题:" + articleTitle);
                    if (articleId == null) {
                        toolbarTitle.setText(articleTitle);
                    }
                }
            });
        }
    }

    private void bindListeners() {
        // The scroll listener needs API 23; below that the toolbar title never changes with
        // scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The field takes the previous offset, not the new one.
                    ArticleDetailActivity.this.scrollY = oldScrollY;
                    Logger.debug(Tag, "========scrollY:" + scrollY + "|oldScrollY:" + oldScrollY);
                    // A rising offset past 130 shows the article title; a falling offset below 130
                    // shows pageTitle, else the web title, else hides the title. For example, 100
                    // to 150 shows articleTitle, and 150 to 120 brings back pageTitle.
                    if (scrollY > oldScrollY) {
                        //向上滑动
                        Logger.debug(Tag, "向上滑动，scrollY:" + scrollY + "|oldScrollY:" + oldScrollY);
                        if (scrollY > 130) {
                            if (articleTitle != null) {
                                toolbarTitle.setText(articleTitle);
                                toolbarTitle.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {//向下滑动
                        if (scrollY < 130) {
                            if (pageTitle != null) {
                                toolbarTitle.setText(pageTitle);
                                toolbarTitle.setVisibility(View.VISIBLE);
                            } else if (webTitleEnabled && articleTitle != null) {
                                //Web页面没有标题，使用网页Title
                                toolbarTitle.setText(articleTitle);
                                toolbarTitle.setVisibility(View.VISIBLE);
                            } else {
                                toolbarTitle.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (articleTitle != null) {
                                toolbarTitle.setText(articleTitle);
                            }
                        }
                    }
                }
            });
        }

        moreBtn.setOnClickListener(this);
        // closeBtn is null when refreshViews has set it so because quitEnabled is on.
        if (closeBtn != null) {
            closeBtn.setOnClickListener(this);
        }

        likeCountTv.setOnClickListener(this);
        commentWriteBtn.setOnClickListener(this);
        commentMessageBtn.setOnClickListener(this);
        showBtnTv.setOnClickListener(this);
        quitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.article_comment_write_btn: //打开发表评论窗口
                // When comments are closed the tap does nothing.
                if (!commentEnabled) {
                    return;
                }
                // A null currentUser means nobody is signed in; login uses request 1001 so the
                // detail reloads afterwards.
                if (currentUser == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("QUESID", 999);
                    startActivityForResult(intent, 1001);
                } else {
                    openCommentDialog(0, null, null);
                }
                break;
            case R.id.article_like_btn_tv://点赞
                // The count is parsed from the displayed text, for example "12" becomes 12 and
                // then 11 or 13 below.
                int count = Integer.valueOf(likeCountTv.getText().toString());
                if (currentUser == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("QUESID", 999);
                    startActivityForResult(intent, 1001);
                    return;
                }

                // The label, count and icon change before requestLike's result is known.
                if (liked) { //取消点赞
                    liked = false;
                    plusOneTv.setText("-1");
                    likeCountTv.setText(String.valueOf(--count));
                } else {//点赞
                    liked = true;
                    plusOneTv.setText("+1");
                    likeCountTv.setText(String.valueOf(++count));
                }

                updateLikeIcon();
                plusOneTv.setVisibility(View.VISIBLE);
                plusOneTv.startAnimation(likeAnimation);
                requestLike();
                // The +1/-1 label is hidden 1000 ms after its animation starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        plusOneTv.setVisibility(View.GONE);
                    }
                }, 1000);
                break;
            case R.id.article_comment_message_btn: //查看评论列表
                if (!commentEnabled) {
                    return;
                }
                openCommentList(articleId, articleTitle);
                break;
            case R.id.headerQuit_iv:
            case R.id.headerClose_iv: //退出页面
                exitPage();
                break;
            case R.id.headerMore_iv:
                // The current share content is set before any action; menu id 1 calls share(0), id
                // 2 calls share(1), and id 9 copies the share URL.
                MenuDialogManager.getInstance().show(this, new MenuDialogManager.MoreMenuListener() {
                    @Override
                    public void onMenuClick(int menuId) {
                        // 分享和复制本页的链接
                        CurrentShare.setShareContent(shareInfo);
                        switch (menuId) {
                            case 1:
                                activityHelper.share(0);
                                break;
                            case 2:
                                activityHelper.share(1);
                                break;
                            case 9:
                                copyToClipboard(CurrentShare.getInstance().getShareUrl());
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            default:
                break;
        }
    }


    @Override
    protected void onPause() {
        Logger.debug(Tag, "onPause");
        // API 11 and later pause the web view; older versions reload it instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {
            webView.reload();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(Tag, "onDestroy");
        super.onDestroy();
        // The menu dialog manager is a singleton, so its dialog is dismissed here before the web
        // view is destroyed.
        MenuDialogManager.getInstance().dismiss();
        releaseWebView();
    }

    /**
     * 释放WebView
     */
    private void releaseWebView() {
        // Loading is stopped before destroy so no load is still running when the view is torn
        // down.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
    }


    /**
     * 获取关当详情
     */
    private void loadArticleDetail() {
        // The detail uses serverConfig's server, while requestLike builds its URL from baseUrl.
        String url = serverConfig.getServer() + "/api/article/article-detail";
        Map<String, Object> params = new HashMap<>();
        params.put("id", articleId);
        viewModel.loadDetail(this.context, url, params);
    }

    private String buildHtml(ArticleDetailModel article) {
        // Title, other and contents fall back to "" when null, while author, readText, style and
        // script tags stay in place when their values are empty.
        htmlTemplate = htmlTemplate.replace("<!--tag:title-->", article.getTitle() == null ? "" : article.getTitle());
        if (article.getAuthor() != null && article.getAuthor().length() > 0) {
            htmlTemplate = htmlTemplate.replace("<!--tag:author-->", "" + article.getAuthor());
        }
        if (article.getReadText() != null && article.getReadText().length() > 0) {
            htmlTemplate = htmlTemplate.replace("<!--tag:readText-->", "" + article.getReadText());
        }

        //日期处理
        if (article.getCreatedText() != null && article.getCreatedText().length() > 0) {
            // The server's text date wins; otherwise the created value is formatted as yyyy-MM-dd.
            htmlTemplate = htmlTemplate.replace("<!--tag:created-->", "" + article.getCreatedText());
        } else {
            htmlTemplate = htmlTemplate.replace("<!--tag:created-->", "" + DateUtil.format(article.getCreated(), "yyyy-MM-dd"));
        }

        htmlTemplate = htmlTemplate.replace("<!--tag:copyright-->", "" + article.getCopyright());

        //自定义样式
        if (article.getCssUrls() != null && article.getCssUrls().size() > 0) {
            // Each CSS URL becomes its own link element, so ["a.css", "b.css"] yields two
            // stylesheet links placed at the style tag.
            StringBuilder builder = new StringBuilder();
            for (String s : article.getCssUrls()) {
                builder.append("<link rel=\"stylesheet\" href=\"");
                builder.append(s);
                builder.append("\">");
            }
            htmlTemplate = htmlTemplate.replace("<!--tag:style-->", builder.toString());
        }

        //JS脚本
        if (article.getJsUrls() != null && article.getJsUrls().size() > 0) {
            // Each JS URL becomes a script element, placed at the script tag in list order.
            StringBuilder builder = new StringBuilder();
            for (String s : article.getJsUrls()) {
                builder.append("<script type=\"text/javascript\" src=\"");
                builder.append(s);
                builder.append("\"></script>");
            }
            htmlTemplate = htmlTemplate.replace("<!--tag:script-->", builder.toString());
        }

        htmlTemplate = htmlTemplate.replace("<!--tag:other-->", article.getOther() == null ? "" : article.getOther());
        htmlTemplate = htmlTemplate.replace("<!--tag:contents-->", article.getContents() == null ? "" : article.getContents());

        return htmlTemplate;
    }

    /**
     * 根据最新的参数刷新界面
     */
    private void refreshViews() {
        // Applies the current flags to the menu button, footer, quit button, comment buttons and
        // like icon.
        if (menuEnabled) {
            moreBtn.setVisibility(View.VISIBLE);
        } else {
            moreBtn.setVisibility(View.GONE);
        }

        if (footerHidden) {
            footerLayout.setVisibility(View.GONE);
            //如果隐藏底部菜单栏，则需要扩大WebView显示区域
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.bottomMargin = 0;
            webView.setLayoutParams(layoutParams);
        }

        if (quitEnabled) {
            quitBtn.setVisibility(View.VISIBLE);
            // initViews calls this before initWebView and bindListeners, so a null here leaves the
            // web view without a close view and the close button without a listener.
            closeBtn = null; //使用了退出按钮，禁止使用关闭按钮
        } else {
            quitBtn.setVisibility(View.GONE);
        }

        // Closed comments relabel the write button and disable both comment buttons.
        if (commentEnabled) {
            commentEnabled = true;
            commentWriteBtn.setText("写评论");
            commentWriteBtn.setEnabled(true);
            commentMessageBtn.setEnabled(true);
        } else {
            commentEnabled = false;
            commentWriteBtn.setText("评论已关闭");
            commentWriteBtn.setEnabled(false);
            commentMessageBtn.setEnabled(false);
        }

        updateLikeIcon();
    }

    /**
     * Any exception while building the share content is caught here.
     */
    private void prepareShare(String url, String title, String content, String thumbUrl) {
        try {
            shareInfo = new ShareContent();
            shareInfo.setUrl(url);
            shareInfo.setTitle(title);
            shareInfo.setContent(content);

            // A thumbnail is fetched only for a non-empty URL; its bytes are stored when the
            // helper's callback runs.
            if (thumbUrl != null && thumbUrl.length() > 0) {
                //获取关当缩略图
                activityHelper.loadThumbnail(thumbUrl, new ActivityHelper.ThumbnailCallback() {
                    @Override
                    public void onLoaded(byte[] thumbData) {
                        shareInfo.setThumbData(thumbData);
                    }
                });
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    private void updateLikeIcon() {
        if (liked) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_like_full);
            // setCompoundDrawables uses the drawable's bounds, so they are set to its minimum size
            // first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            likeCountTv.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_like_line);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            likeCountTv.setCompoundDrawables(drawable, null, null, null);
        }
    }

    private void requestLike() {
        // topicType 1 is the same value openCommentList passes to the comment list.
        String url = baseUrl + "/api/my/common/like-post";
        Map<String, Object> params = new HashMap<>();
        params.put("topicId", articleId);
        params.put("topicType", 1);
        // Success only logs the response; an error shows the server's message when a ResponseError
        // is present.
        ApiClient.request(context, url, "ArticleDetailActivity_like", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();
                Logger.debug(Tag, response.toString());
            }

            @Override
            public void onError(VolleyError error, ResponseError response) {
                LoadingUtil.dismiss();
                if (response != null) {
                    DialogUtil.showAlert(ArticleDetailActivity.this.context, response.getMsg(), "温馨提示");
                }
            }
        });
    }

    /**
     * 打开评论窗口
     *
     * @param type    主题类型
     * @param itemId  关联评论id
     * @param subItem 关联副标题
     */
    public void openCommentDialog(int type, String itemId, String subItem) {
        // The fragment is added without a container view and is handed the quote saved earlier for
        // this type.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        commentFragment = CommentDialogFragment
                .newInstance(type, articleId, itemId, subItem, quoteMap.get("" + type));
        commentFragment.setListener(new CommentDialogFragment.CommentFragmentListener() {
            @Override
            public void onPosted(int pageType, String quoteId, String quote, String commentId) {
                ArticleDetailActivity.this.onCommentPosted(pageType, quoteId, quote, commentId);
            }

            @Override
            public void onQuoteSaved(int pageType, String quote) {
                ArticleDetailActivity.this.saveCommentQuote(pageType, quote);
            }
        });
        transaction.add(commentFragment, "commentFragment").commit();
    }

    /**
     * The arguments are not used; a posted comment always leads to the comment list.
     */
    public void onCommentPosted(int type, String itemId, String subItem, String commentId) {
        //评论发表成功，跳转到评论列表
        openCommentList(articleId, articleTitle);
    }

    public void saveCommentQuote(int type, String quote) {
        quoteMap.put("" + type, quote);
    }

    /**
     * Requests from ArticleCommentListFragment always open the dialog with type 0.
     */
    @Override
    public void onCommentRequested(String itemId, String subItem) {
        openCommentDialog(0, itemId, subItem);
    }

    /**
     * Reads one byte at a time until -1; on any exception it returns null.
     */
    private byte[] readStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int i;
            while ((i = inputStream.read()) != -1) {
                bout.write(i);
            }
            byte[] data = bout.toByteArray();
            bout.close();
            inputStream.close();
            return data;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return null;
    }

    private void copyToClipboard(String content) {
        // The clipboard service is fetched on first use and kept in the field.
        if (clipboard == null) {
            clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
        ClipData clipData = ClipData.newPlainText("mUrl", content);
        clipboard.setPrimaryClip(clipData);
        Toast.makeText(this, "已复制成功", Toast.LENGTH_LONG).show();
    }

    private void openCommentList(String topicId, String quote) {
        Intent intent = new Intent(context, CommentListActivity.class);
        intent.putExtra("topicType", 1);
        intent.putExtra("topicId", topicId);
        intent.putExtra("quote", quote);
        intent.putExtra("quoteTag", "文章");
        startActivity(intent);
    }

    /**
     * 点击系统返回时，WebView无法后退则退出页面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The web view sees every key first; a back key it does not consume exits the page, and
        // the result is true if either the web view or the superclass handled the key.
        boolean state = webView.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.debug(Tag, "state=============" + state);
            if (!state) {
                //返回键对当前页无作用，退出关当页
                exitPage();
            }
        }
        return state || super.onKeyDown(keyCode, event);
    }

    /**
     * 退出关当页面。<br/>
     * <font color="red">fromUrlScheme=true:</font>表示由Url Scheme唤醒，此时需要跳转回到首页<br/>
     * fromUrlScheme=false:普通的Activity关闭操作
     */
    private void exitPage() {
        // URL-scheme entries start the home screen: a new cleared task when it is not in the
        // foreground, otherwise SINGLE_TOP so the existing one is reused.
        if (fromUrlScheme) {
            Logger.debug(Tag, "从Url Scheme 进来，退出时回到首页");
            Intent intent = new Intent(this, MainPagerActivity.class);
            //如果应用在前台，使用SingleTop启动模式，直接复用首页
            if (!MainPagerActivity.isForeground) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivity(intent);
            finish();
        } else {
            Logger.debug(Tag, "关闭关当页");
            finish();
        }
    }


    /**
     * Fetches the script as text, using the URL as the request tag; success passes the body and
     * any error passes null, so callers must handle null.
     */
    public void loadJsExtension(String url, final JsExtensionCallback httpCallback) {
        ApiClient.getString(context, url, url, new StringResponseCallback() {
            @Override
            public void onSuccess(String response) {
                httpCallback.onResult(response);
            }

            @Override
            public void onError(VolleyError error) {
                httpCallback.onResult(null);
            }
        });
    }

    public interface JsExtensionCallback {
        void onResult(String script);
    }
}
