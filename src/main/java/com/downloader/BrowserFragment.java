/*
 * Runs an in-app browser screen: a WebView, an address bar owned by the host activity, a grid of
 * saved favorites used as a home list, a bottom navigation bar and a slide-up more menu. Text
 * typed in the bar goes through urlResolver.search to urlCallback and then loadUrl, and every
 * loaded or navigated URL is also handed to resourceSniffer, whose callback offers detected media
 * to downloadManager through a dialog. The homeShown and editMode flags, together with which views
 * are visible, decide what back presses, the close icon and the menus do. onCreateView must bind
 * views before initData and the listeners, because both use the bound views.
 */
package com.downloader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;
import downloader.smalltool.com.downloader.parger.BookmarksActivity;
import downloader.smalltool.com.downloader.weight.NestedWebView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserFragment extends BaseFragment implements View.OnClickListener {
    private View moreLayout;
    private LinearLayout moreMenu;
    private View moreItemOne;
    private View moreItemTwo;
    private Button doneButton;
    private EditText searchEdit;
    private ImageView closeIcon;
    private ProgressBar progressBar;
    private LinearLayout bottomMenu;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private ImageView shareIcon;
    private RecyclerView homeRecycler;
    private FavoritesAdapter homeAdapter;

    /**
     * Turns search-bar text into a URL and reports it asynchronously through urlCallback rather
     * than returning it.
     */
    private SearchEngineManager urlResolver;
    private FavoritesManager bookmarkManager;
    private FavoritesManager.FavoritesListener favoritesListener;
    private DownloadManager downloadManager;

    private NestedWebView webView;
    private GestureDetectorCompat gestureDetector;
    private RelativeLayout adContainer;
    private SiteParserManager resourceSniffer;

    /**
     * Becomes true on the first loadUrl and is never reset here, so it means "a page has been
     * loaded at least once"; many show/hide decisions branch on it.
     */
    private boolean homeShown;
    /**
     * Only assigned at its declaration, so initWebSettings always takes the caching branch.
     */
    private boolean cacheEnabled = true;
    /**
     * Guards enterEditMode and exitEditMode so each only acts on a real state change and reports
     * that through its return value.
     */
    private boolean editMode = false;

    /**
     * Receives the resolved address, loads it, and logs an analytics event keyed by the URL's
     * host.
     */
    private SearchEngineManager.ResultCallback urlCallback = new SearchEngineManager.ResultCallback() {
        @Override
        public void onResult(String url) {
            loadUrl(url);
            Analytics.getInstance().trackEvent("浏览器", "浏览网页", CommonUtils.getHost(url, ""), 1L);
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is reset to 0 so a finished page shows an empty bar instead of a full
            // one; for example, 40 then 100 ends at 0.
            if (newProgress == 100) {
                progressBar.setProgress(0);
            } else {
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    /**
     * Every request the page makes, including sub-resources, is passed to resourceSniffer before
     * normal loading, while top-level navigations are also routed by shouldOverrideUrlLoading.
     */
    private WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            updateNavButtons();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // API 21+ variant, which forwards to the same string-based base call as the older
            // overload so both paths behave alike.
            String url = request.getUrl().toString();
            resourceSniffer.handleUrl(url);
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // 拦截地址
            resourceSniffer.handleUrl(url);
            return super.shouldInterceptRequest(view, url);
        }

        // Starts with handled = true, so mailto and the two payment-app prefixes are always
        // reported as consumed, even when starting the external activity throws and nothing opens.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;
            // The length check skips a bare "mailto:" with no address, which falls through to the
            // generic handling below.
            if (url.startsWith("mailto:") && url.length() > "mailto:".length()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception ex) {
                }
            } else if (url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://platformapi/startApp?")) {
                // Launch failures, such as no installed app for the scheme, are swallowed and the
                // WebView still does not load the URL.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                }
            } else {
                // An intent-style URL is parsed into an Intent; on success the method returns
                // immediately, and if parsing or launching throws, execution falls through to the
                // generic handling after this chain.
                if (isPayUrl(url)) {
                    try {
                        Intent intent;
                        intent = Intent.parseUri(url,
                                Intent.URI_INTENT_SCHEME);
                        // Adding CATEGORY_BROWSABLE and clearing component and selector restricts
                        // the launch to activities that accept browsable links, instead of the
                        // specific target named inside the URL.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("scheme:") || url.startsWith("scheme:")) {
                    // Same pattern: return on a successful launch, otherwise fall through to the
                    // generic handling.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (!url.startsWith("http")) {
                    // Other non-http schemes update the bar and the sniffer but return true, so
                    // the WebView never tries to load them.
                    searchEdit.setText(url);
                    resourceSniffer.parseUrl(url);
                    return true;
                }
                // http and https links reach here, as do intent launches that failed above.
                searchEdit.setText(url);
                resourceSniffer.parseUrl(url);
                // The base WebViewClient implementation returns false, which lets the WebView load
                // the URL itself.
                handled = super.shouldOverrideUrlLoading(view, url);
            }

            return handled;
        }
    };

    /**
     * Drag is allowed in every direction and the swipe flags are 0, so items can be reordered but
     * never swiped away.
     */
    private ItemTouchHelper dragHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT |
            ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {
        // Track the first source and the latest target of one drag gesture, so the stored order is
        // changed once when the drag ends instead of at every step.
        private int fromPosition = -1;
        private int toPosition = -1;
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder src, RecyclerView.ViewHolder target) {
            int srcPos = src.getAdapterPosition();
            int targetPos = target.getAdapterPosition();

            // Only the adapter is told about each intermediate move, so the grid animates while
            // the manager's data stays unchanged until release.
            homeAdapter.notifyItemMoved(srcPos, targetPos);
            // Example: dragging item 0 over 1 and then 2 calls onMove(0,1) and onMove(1,2);
            // fromPosition stays 0 and toPosition ends at 2.
            if(fromPosition == -1) {
                fromPosition = srcPos;
            }
            toPosition = targetPos;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Picking up an item switches the home grid into edit mode, which shows the Done
            // button.
            if(ItemTouchHelper.ACTION_STATE_DRAG == actionState) {
                enterEditMode();
            } else if(actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                // On release the whole gesture is applied in one call, such as moveFavorite(0, 2)
                // from the example above; both positions are then reset to -1 for the next drag,
                // and if no move happened the call receives -1 for both.
                bookmarkManager.moveFavorite(fromPosition, toPosition);
                fromPosition = -1;
                toPosition = -1;
            }
            super.onSelectedChanged(viewHolder, actionState);
        }
    }
    );

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initData attaches a listener that uses homeRecycler, and
        // bindListeners needs moreMenu and the other views that bindViews assigns.
        View root = inflater.inflate(R.layout.fragment_browser, container, false);
        bindViews(root);
        initData();
        bindListeners(root);
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 with RESULT_OK is handled, and the result URL is read from the
        // "BookmarkUrl" extra; a missing extra is ignored.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            String url = data.getStringExtra("BookmarkUrl");
            if (url != null) {
                loadUrl(url);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onDestroy() {
        AdManager.getInstance(getActivity()).logEvent("YOUR_AD_PLACEMENT_ID");
        // Removes the same listener instance that initData stored, so the favorites manager stops
        // calling back into this destroyed fragment.
        bookmarkManager.removeListener(favoritesListener);
        super.onDestroy();
    }

    @Override
    public void onDrawerOpened(View drawer) {
        // Sends a single 100-pixel upward pre-scroll to the WebView's nested scrolling parent, as
        // if the content had been dragged down, and then ends the nested scroll.
        webView.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        webView.dispatchNestedPreScroll(0, -100, null, null);
        webView.stopNestedScroll();
    }

    @Override
    public void onStart() {
        // WebView pause and resume follow the fragment's start and stop; the null check covers
        // calls made before onCreateView has run.
        if (webView != null) {
            webView.onResume();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (webView != null) {
            webView.onPause();
        }
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (webView != null) {
            // Being hidden also pauses the WebView and, if the home list is open over a loaded
            // page, returns to the browser view so the page is showing when the fragment is shown
            // again.
            if (hidden) {
                webView.onPause();
                // The homeShown check keeps the home list in place when no page has been loaded
                // yet, because there would be nothing to go back to.
                if (homeShown && homeRecycler.getVisibility() == View.VISIBLE) {
                    showBrowser(true);
                }
            } else {
                webView.onResume();
            }
        }
    }

    private void bindListeners(View root) {
        leftIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        moreLayout.setOnClickListener(this);

        // Each more-menu child is tagged with its index; itemClickListener reads that tag to tell
        // bookmark (0), favorite (1) and the bookmarks screen (2) apart.
        for(int i = 0; i < moreMenu.getChildCount(); i++) {
            View child = moreMenu.getChildAt(i);
            child.setTag(i);
            child.setOnClickListener(itemClickListener);
        }

        root.findViewById(R.id.ic_more).setOnClickListener(this);
        doneButton.setOnClickListener(this);
        closeIcon.setOnClickListener(this);

        // Tapping the address bar brings up the home list and closes the more menu if it is open.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Reacting only on ACTION_UP makes one tap switch views once rather than on both
                // press and release.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (homeRecycler.getVisibility() == View.GONE) {
                        showHomeList();
                    }

                    if(moreLayout.getVisibility() == View.VISIBLE) {
                        moreLayout.setVisibility(View.GONE);
                        moreMenu.setVisibility(View.GONE);
                    }
                }

                // Returning false lets the EditText still handle the touch itself, so it gains
                // focus and places the cursor.
                return false;
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires for the IME send action or a hardware Enter key; for key events only
                // ACTION_UP searches, so one press does not search twice, while both down and up
                // are consumed by returning true.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A null event comes from the soft keyboard's action button and is treated
                    // like a key release.
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            String text = searchEdit.getText().toString();
                            urlResolver.search(text, urlCallback);
                            CommonUtils.hideKeyboard(getActivity(), searchEdit);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void checkDownloadFile(MediaInfo videoFile) {
        // addTask returning false is taken to mean the file already exists, and the user is told
        // so with a toast.
        if(!downloadManager.addTask(videoFile)) {
            CommonUtils.showToast(R.string.file_already_exists);
        }
    }

    /**
     * The single entry point for user-initiated loads from the address bar, favorites and the
     * bookmarks result; it syncs the bar, notifies the sniffer, loads, and leaves the home list.
     */
    private void loadUrl(String url) {
        searchEdit.setText(url);
        resourceSniffer.parseUrl(url);
        webView.loadUrl(url);

        if (homeRecycler.getVisibility() == View.VISIBLE) {
            showBrowser(true);
        }

        // Runs only on the first load: the first two more-menu items, dimmed and disabled in
        // bindViews, become usable once there is a page to bookmark.
        if(!homeShown) {
            moreItemOne.setAlpha(1.0f);
            moreItemTwo.setAlpha(1.0f);
            moreItemOne.setClickable(true);
            moreItemTwo.setClickable(true);
        }

        homeShown = true;
    }

    /**
     * The flag only controls whether the drawer toggle is told to leave home mode; the toggle's
     * own reload callback passes false, so the toggle is not called from inside its own callback.
     */
    private void showBrowser(boolean wait) {
        if (wait) {
            ((MainActivity)getActivity()).drawerToggle.exitHomeMode();
        }

        // Slides the bottom bar in, hides the grid and keyboard, and switches the close icon to
        // refresh, which changes what an ic_close click does in onClick.
        showWithAnimation(bottomMenu);
        homeRecycler.setVisibility(View.GONE);
        CommonUtils.hideKeyboard(getActivity(), searchEdit);

        closeIcon.setImageResource(R.drawable.ic_refresh_black_24dp);
    }

    private void initData() {
        // The download list is loaded here so that checkDownloadFile can detect existing tasks.
        downloadManager = DownloadManager.getInstance(getActivity());
        downloadManager.load();

        urlResolver = SearchEngineManager.getInstance();
        bookmarkManager = FavoritesManager.getInstance(getActivity());
        bookmarkManager.requestLoad();
        // The listener is kept in a field so onDestroy can remove exactly this instance.
        bookmarkManager.addListener(favoritesListener = new FavoritesManager.FavoritesListener() {
            @Override
            public void onChanged() {
                // Each change builds a fresh adapter and swaps it into the grid, so homeAdapter,
                // which the drag and edit code use, always points at the latest one.
                homeAdapter = new FavoritesAdapter(getActivity(), bookmarkManager);
                homeAdapter.setListener(new FavoritesAdapter.FavoriteListener() {
                    @Override
                    public void onFavoriteClick(TaskRecord item) {
                        loadUrl(item.getUrl());
                        Analytics.getInstance().trackEvent("浏览器", "点击主屏网址", item.getUrl(), 1L);
                    }
                });
                homeRecycler.setAdapter(homeAdapter);
            }
        });

        ((MainActivity)getActivity()).drawerToggle.setReloadListener(new DrawerToggle.ReloadListener() {
            @Override
            public void onReload() {
                // Reload from the drawer toggle only returns to the browser view; it does not
                // reload the page here.
                showBrowser(false);
            }
        });

        loadAd();
    }

    private void bindViews(View root) {
        adContainer = (RelativeLayout) root.findViewById(R.id.rl_ad);

        leftIcon = (ImageView) root.findViewById(R.id.ic_left);
        rightIcon = (ImageView) root.findViewById(R.id.ic_right);
        shareIcon = (ImageView) root.findViewById(R.id.ic_share);

        // The address bar and close icon belong to the host activity's layout, not to this
        // fragment's root, so they are found through getActivity().
        searchEdit = (EditText) getActivity().findViewById(R.id.et_search);
        closeIcon = (ImageView) getActivity().findViewById(R.id.ic_close);

        progressBar = (ProgressBar) root.findViewById(R.id.pbar);
        doneButton = (Button) root.findViewById(R.id.btn_done);
        bottomMenu = (LinearLayout) root.findViewById(R.id.ll_bottom_menu);

        homeRecycler = (RecyclerView) root.findViewById(R.id.recyclerview_home);
        homeRecycler.setHasFixedSize(true);
        // Favorites are laid out in a grid with 4 columns.
        homeRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        dragHelper.attachToRecyclerView(homeRecycler);

        moreLayout = root.findViewById(R.id.rl_more);
        moreMenu = (LinearLayout) root.findViewById(R.id.ll_more_menu);
        // The first two menu entries start dimmed to 0.6 alpha and unclickable until loadUrl
        // enables them after the first page.
        moreItemOne = moreMenu.getChildAt(0);
        moreItemTwo = moreMenu.getChildAt(1);
        moreItemOne.setAlpha(0.6f);
        moreItemTwo.setAlpha(0.6f);
        moreItemOne.setClickable(false);
        moreItemTwo.setClickable(false);

        webView = (NestedWebView) root.findViewById(R.id.web);
        initWebSettings();
        // The detector adds no behaviour beyond the default single-tap handling, and the touch
        // listener returns false, so the WebView still receives every touch.
        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return super.onSingleTapConfirmed(e);
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // 分析网页
        resourceSniffer = new SiteParserManager(new VideoParser.ParseCallback() {
            @Override
            public void onResult(boolean success, String msg, final MediaInfo mediaInfo) {
                // On success the user is asked to download the detected media; every dialog's
                // dismiss listener calls resetParsers, so any way of closing it, whether Download,
                // Later or back, ends the current analysis.
                if (success) {
                    final ArrayList<VideoFormat> formats = mediaInfo.getFormats();
                    int count = formats.size();
                    // With zero or one format there is nothing to choose, so a plain confirm
                    // dialog is shown.
                    if (count < 2) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(mediaInfo.getName())
                                .setMessage(R.string.download_file)
                                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkDownloadFile(mediaInfo);
                                    }
                                })
                                .setNegativeButton(R.string.later, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        resourceSniffer.resetParsers();
                                    }
                                })
                                .show();
                    } else {
                        // Each choice is labelled with quality then container; for example,
                        // quality "720p" and container "mp4" give "720p mp4".
                        String[] items = new String[count];
                        for (int i = 0; i < count; i++) {
                            VideoFormat format = formats.get(i);
                            items[i] = format.getQuality() + " " + format.getContainer();
                        }
                        // The list opens with index 0 checked, but selectFormat is only called
                        // when the user taps an entry.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(mediaInfo.getName())
                                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mediaInfo.selectFormat(which);
                                    }
                                })
                                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkDownloadFile(mediaInfo);
                                    }
                                })
                                .setNegativeButton(R.string.later, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        resourceSniffer.resetParsers();
                                    }
                                })
                                .show();
                    }
                } else {
                    // A failure with no message shows nothing and does not reset the parsers.
                    if (msg != null) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // 结束分析过程
                                        resourceSniffer.resetParsers();
                                    }
                                }).show();
                    }
                }
            }
        });
    }

    /**
     * Registered on the WebView as "local_obj", so page JavaScript can call these annotated
     * methods; such calls do not arrive on the main thread.
     */
    final class JsInterface {

        @JavascriptInterface
        public void clickSrc(String src) {
            Toast.makeText(getActivity(), "clickSrc:" + src, Toast.LENGTH_LONG).show();
            // Only sources containing "mp4" are handled, and only http or https URIs are opened in
            // an external viewer; other schemes are ignored.
            if(src.contains("mp4")) {
                Uri uri = Uri.parse(src);
                String scheme = uri.getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void showSource(String html) {
            final ArrayList<String> res  = new ArrayList<>();
            String pattern = "http{1}\\S+.mp4{1}";
            Matcher m = Pattern.compile(pattern).matcher(html);
            while (m.find()) {
                res.add(m.group());
            }

            // Toasts are posted to the UI thread because this bridge method runs off it; only the
            // first match is shown.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(res.size() > 0) {
                        Toast.makeText(getActivity(), res.get(0), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * A URL containing "platformapi/startapp" always matches; on API levels above M it also
     * matches when both words appear anywhere, for example "x/platformapi?startapp", and all
     * matches are case-sensitive.
     */
    private boolean isPayUrl(String url) {
        if(url.contains("platformapi/startapp")) {
            return true;
        } else if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M && url.contains("platformapi") && url.contains("startapp")) {
            return true;
        } else {
            return false;
        }
    }

    private void initWebSettings() {
        WebSettings webSettings = webView.getSettings();

        // Database, app cache and DOM storage are enabled or disabled together with the cache
        // mode, all driven by cacheEnabled.
        webSettings.setDatabaseEnabled(cacheEnabled);
        webSettings.setAppCacheEnabled(cacheEnabled);
        webSettings.setDomStorageEnabled(cacheEnabled);

        if(cacheEnabled) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setSupportZoom(false);
        // JavaScript is enabled and may open windows without a user gesture, which the JsInterface
        // bridge registered below depends on.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);

        // The page clients are installed here, so page progress, navigation routing and request
        // sniffing all flow into the objects defined at the top of the class.
        webView.addJavascriptInterface(new JsInterface(), "local_obj");
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(pageClient);
        // Downloads are not handled inside the WebView; the URL is handed to whichever app handles
        // ACTION_VIEW for it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    private void showWithAnimation(View v) {
        // Slides the view up from one full height of itself below to its normal place over 300 ms;
        // it is marked VISIBLE right away so it is drawn during the slide.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setFillAfter(true);
        animation.setDuration(300);
        v.startAnimation(animation);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Once a page has been loaded, the home list is shown as an overlay: the drawer enters home
     * mode and the bottom bar slides away; the close icon then clears the address text instead of
     * reloading.
     */
    private void showHomeList() {
        if(homeShown) {
            ((MainActivity)getActivity()).drawerToggle.enterHomeMode();
            hideWithAnimation(bottomMenu);
        }

        homeRecycler.setVisibility(View.VISIBLE);

        closeIcon.setImageResource(R.drawable.ic_close_black_24dp);
    }

    private void hideWithAnimation(View v) {
        // Reverse of showWithAnimation: slides from its place down by its own height, and
        // visibility switches to GONE as soon as the animation starts.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        animation.setFillAfter(true);
        animation.setDuration(300);
        v.startAnimation(animation);

        v.setVisibility(View.GONE);
    }

    /**
     * Returns true only when edit mode was actually entered; the bottom bar is hidden here only
     * before the first page load, since otherwise showHomeList has already hidden it.
     */
    private boolean enterEditMode() {
        if (!editMode) {
            editMode = true;

            homeAdapter.setSelectionMode(true);
            if (!homeShown) {
                hideWithAnimation(bottomMenu);
            }

            showWithAnimation(doneButton);
            doneButton.setClickable(true);
            return true;
        }

        return false;
    }

    /**
     * Returns true only if edit mode was active, which lets onBackPressed consume the press;
     * leaving edit mode saves the favorites, including any drag reordering.
     */
    private boolean exitEditMode() {
        if (editMode) {
            editMode = false;

            homeAdapter.setSelectionMode(false);
            hideWithAnimation(doneButton);

            // Mirrors enterEditMode, bringing back the bottom bar only in the case where it hid
            // it.
            if (!homeShown) {
                showWithAnimation(bottomMenu);
            }

            doneButton.setClickable(false);
            bookmarkManager.requestSaveFavorites();

            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.ic_left) {
            goBackPage();
        } else if(id == R.id.ic_right) {
            goForwardPage();
        } else if(id == R.id.ic_share) {
            Analytics.getInstance().trackEvent("浏览器", "分享网址", "", 1L);
            CommonUtils.shareText(getActivity(), webView.getUrl());
        } else if(id == R.id.ic_more) {
            toggleMoreMenu();
        } else if(id == R.id.btn_done) {
            exitEditMode();
        } else if(id == R.id.ic_close) {
            // The same icon clears the address text while the home list is open and reloads the
            // page otherwise, matching the drawable set by showHomeList or showBrowser.
            if(homeRecycler.getVisibility() == View.VISIBLE) {
                searchEdit.setText("");
            } else {
                webView.reload();
            }
        } else if(id == R.id.rl_more) {
            toggleMoreMenu();
        }
    }

    /**
     * The dim backdrop moreLayout fades while the menu itself slides; moreLayout's visibility is
     * the state that decides which way the toggle goes.
     */
    private void toggleMoreMenu() {
        if(moreLayout.getVisibility() == View.VISIBLE) {
            hideWithAnimation(moreMenu);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(300);
            moreLayout.startAnimation(alphaAnimation);
            moreLayout.setVisibility(View.GONE);
        } else {
            showWithAnimation(moreMenu);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(300);
            moreLayout.startAnimation(alphaAnimation);
            moreLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateNavButtons() {
        // Uses the enabled or the greyed "_ed" drawable according to the WebView's current
        // history; it is called after each back or forward and on every page finish.
        int backId = webView.canGoBack() ? R.drawable.ic_back : R.drawable.ic_back_ed;
        int forwardId = webView.canGoForward() ? R.drawable.ic_forward : R.drawable.ic_forward_ed;
        leftIcon.setImageResource(backId);
        rightIcon.setImageResource(forwardId);
    }

    private boolean goBackPage() {
        // Both navigation helpers return whether they moved, so onBackPressed can fall through
        // when there is no history.
        if (webView.canGoBack()) {
            webView.goBack();
            updateNavButtons();
            return true;
        }

        return false;
    }

    private boolean goForwardPage() {
        if (webView.canGoForward()) {
            webView.goForward();
            updateNavButtons();
            return true;
        }

        return false;
    }

    /**
     * Back is used for the first of these that applies: leave edit mode, close the more menu,
     * leave the home list over a loaded page, go back in web history; false lets the caller handle
     * it.
     */
    @Override
    public boolean onBackPressed() {
        if(exitEditMode()) {
            return true;
        }

        if(moreLayout.getVisibility() == View.VISIBLE) {
            toggleMoreMenu();
            return true;
        } else if(homeRecycler.getVisibility() == View.VISIBLE && homeShown) {
            // Passes true so the drawer toggle also leaves home mode.
            showBrowser(true);
            return true;
        }

        if(goBackPage()) {
            return true;
        }

        return false;
    }

    /**
     * Uses the index tag set in bindListeners: 2 hides the ad and opens the bookmarks screen, and
     * any other index asks for a title and saves the current page as a bookmark (0) or a favorite.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was stored as an Integer and is unboxed here; a child without a tag would
            // fail at this cast.
            final int type = (int) v.getTag();
            if (type == 2) {
                AdManager.getInstance(getActivity()).setVisible(false);
                BookmarksActivity.start(getActivity());
            } else {
                final String title = webView.getTitle();
                // Nothing happens when the page has no title yet, such as before any page has
                // finished loading.
                if (title != null && title.length() != 0) {
                    final EditText input = new EditText(getActivity());
                    input.setHint(R.string.set_title);
                    input.setText(title);
                    // The whole prefilled title is selected so typing replaces it.
                    input.setSelection(0, title.length());
                    // The delayed post runs after this click handler has returned and the dialog
                    // below has been shown, so the input can take focus and open the keyboard.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            input.requestFocus();
                            CommonUtils.showKeyboard(getActivity(), input);
                        }
                    }, 200);
                    new AlertDialog.Builder(getActivity())
                            .setView(input, 40, 0, 40, 20)
                            .setTitle(type == 0 ? R.string.add_to_bookmark : R.string.add_to_favorite)
                            .setMessage(R.string.set_title)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The title is trimmed, and the URL is read when OK is
                                    // pressed, not when the dialog opened.
                                    TaskRecord record = new TaskRecord(input.getText().toString().trim(), webView.getUrl());
                                    // Only favorites appear in the home grid, so only that branch
                                    // refreshes homeAdapter.
                                    if (type == 0) {
                                        bookmarkManager.addBookmark(record);
                                    } else {
                                        bookmarkManager.addFavorite(record);
                                        homeAdapter.notifyDataSetChanged();
                                    }
                                }
                            }).show();
                }
            }
        }
    };

    private void loadAd() {
        // Shows a banner into the ad container taken from the fragment layout in bindViews.
        AdManager.getInstance(getActivity()).showBanner(adContainer, "YOUR_AD_PLACEMENT_ID", -1);
    }
}
