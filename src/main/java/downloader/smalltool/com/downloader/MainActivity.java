/*
 * Sets up the toolbar, a DrawerToggle and the four drawer entries, then adds or recovers one
 * fragment per screen and keeps the index of the visible one in current. TAGS, NAV_IDS and
 * fragments are indexed by the same constants, so a screen's tag, drawer entry and fragment share
 * one index. Drawer events, back presses and the browser's activity result go to the fragment at
 * current. The toolbar and options menu are rebuilt when current changes. On start it also loads a
 * cached ad and shows the dialog ad.
 */
package downloader.smalltool.com.downloader;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.downloader.AdManager;
import com.downloader.BaseActivity;
import com.downloader.BaseFragment;
import com.downloader.BrowserFragment;
import com.downloader.DownloadsFragment;
import com.downloader.DrawerToggle;
import com.downloader.FilesFragment;
import com.downloader.SettingsFragment;

/**
 * Hosts the browser, downloads, files and settings screens in one container and switches between
 * them with show/hide from the drawer.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Screen indexes into TAGS, NAV_IDS and fragments; the three arrays must keep this order and
     * the same length.
     */
    private static final int BROWSER = 0;
    private static final int DOWNLOADS = 1;
    private static final int FILES = 2;
    private static final int SETTINGS = 3;
    private static final String[] TAGS = new String[]{"browser", "downloads", "files", "settings"};
    private static final int[] NAV_IDS = new int[]{R.id.nav_browser, R.id.nav_downloads, R.id.nav_files, R.id.nav_settings};

    public DrawerToggle drawerToggle;
    public View searchFileView;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private View searchEdit;
    private View closeIcon;
    private BaseFragment[] fragments = new BaseFragment[TAGS.length];
    /**
     * Index of the shown screen; on a restore it is set from whichever fragment is not hidden.
     */
    private int current = BROWSER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        searchEdit = findViewById(R.id.et_search);
        closeIcon = findViewById(R.id.ic_close);
        searchFileView = findViewById(R.id.search_file_view);
        searchFileView.setVisibility(View.GONE);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new DrawerToggle(this, drawerLayout, toolbar);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Forwarded to the screen shown when the event happens, not the one shown when the
                // listener was made.
                fragments[current].onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                fragments[current].onDrawerStateChanged(newState);
            }
        });
        // The activity handles every drawer entry click itself; onClick maps the view id back to a
        // screen index.
        for (int id : NAV_IDS) {
            findViewById(id).setOnClickListener(this);
        }

        // initFragments sets current, which updateToolbar reads, so this order matters.
        initFragments(savedInstanceState);
        updateToolbar();

        // Reads the ad cached on an earlier start and shows it as a dialog; AdManagerTest checks
        // that a first start with no cache shows none.
        AdManager ad = AdManager.getInstance(this);
        ad.loadCachedAd();
        ad.showDialogAd();
    }

    /**
     * The transaction is left to run when the fragment manager starts, so the fragments already
     * have their views when the hidden ones get onHiddenChanged.
     */
    private void initFragments(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();
        // A null state means a first start: all four fragments are made and added in one
        // transaction, and only the browser is left visible.
        if (savedInstanceState == null) {
            fragments[BROWSER] = new BrowserFragment();
            fragments[DOWNLOADS] = new DownloadsFragment();
            fragments[FILES] = new FilesFragment();
            fragments[SETTINGS] = new SettingsFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                transaction.add(R.id.content_frame, fragments[i], TAGS[i]);
                // Hidden rather than left out, so each fragment keeps its view and state when
                // switchTo swaps them.
                if (i != BROWSER) {
                    transaction.hide(fragments[i]);
                }
            }
            transaction.commit();
            current = BROWSER;
        } else {
            // After recreation the FragmentManager has already restored the fragments, so they are
            // looked up by tag. The one not hidden becomes current; if none is found, current
            // keeps its BROWSER default.
            for (int i = 0; i < fragments.length; i++) {
                fragments[i] = (BaseFragment) fm.findFragmentByTag(TAGS[i]);
                if (fragments[i] != null && !fragments[i].isHidden()) {
                    current = i;
                }
            }
        }
        // Only the current screen's entry is selected; for example, current 2 selects the files
        // entry and clears the other three.
        for (int i = 0; i < NAV_IDS.length; i++) {
            findViewById(NAV_IDS[i]).setSelected(i == current);
        }
    }

    private void switchTo(int index) {
        if (index != current) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().hide(fragments[current]).show(fragments[index]).commit();
            findViewById(NAV_IDS[current]).setSelected(false);
            findViewById(NAV_IDS[index]).setSelected(true);
            current = index;
            // Runs the transaction now rather than on a later loop, so the hidden states are
            // settled before the toolbar and menu are redone.
            fm.executePendingTransactions();
            updateToolbar();
        }
        // Called even when index equals current, so picking the screen already shown still
        // rebuilds the options menu.
        supportInvalidateOptionsMenu();
    }

    /**
     * The browser shows its address bar in place of the title; the other screens show the name of
     * their drawer entry.
     */
    private void updateToolbar() {
        boolean browser = current == BROWSER;
        searchEdit.setVisibility(browser ? View.VISIBLE : View.GONE);
        closeIcon.setVisibility(browser ? View.VISIBLE : View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(!browser);
            if (!browser) {
                // The title is the text of the drawer entry view, so every NAV_IDS entry must be a
                // TextView.
                actionBar.setTitle(((TextView) findViewById(NAV_IDS[current])).getText());
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void showSettings() {
        switchTo(SETTINGS);
    }

    @Override
    public void onClick(View v) {
        // An id that is not in NAV_IDS switches nothing, but the drawer still closes.
        for (int i = 0; i < NAV_IDS.length; i++) {
            if (v.getId() == NAV_IDS[i]) {
                switchTo(i);
                break;
            }
        }
        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Runs before the fragments prepare theirs: the downloads screen adds its own items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared each time so that items from the previous screen do not linger; only the files
        // screen adds an activity menu.
        menu.clear();
        if (current == FILES) {
            getMenuInflater().inflate(R.menu.files, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first. Otherwise the shown fragment may consume it,
        // and only when it returns false does the activity handle it as usual.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (!fragments[current].onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * BookmarksActivity answers request code 2 to the activity, not to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check covers a restore in which no browser fragment was found by tag.
        if (requestCode == 2 && fragments[BROWSER] != null) {
            fragments[BROWSER].onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator with the drawer's restored open or closed state, which is only known
        // after onCreate.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
}
