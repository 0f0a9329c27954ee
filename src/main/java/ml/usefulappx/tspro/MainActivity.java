/*
 * Hosts the torrent search screen: a toolbar SearchView takes a query, and a navigation drawer
 * picks the site, sort field and sort order that a TorrentListFragment searches with. Drawer
 * clicks go through onItemClick to setTorrentSite, setSortField or setSortOrder. These map drawer
 * identifiers to TorrentSite enums, save the identifier to default SharedPreferences and re-run
 * the current query through applyQuery. Submitted queries and picked suggestions arrive as
 * ACTION_SEARCH intents in onNewIntent, while the list fragment reports torrent clicks, the
 * floating button and failures through TorrentListListener. Layouts with a detail container show
 * details and placeholder messages beside the list; otherwise TorrentInfoActivity is started. The
 * shared searchQuery field marks search mode: exitSearchMode clears it and onSaveInstanceState
 * carries it across recreation.
 */
package ml.usefulappx.tspro;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.kobakei.ratethisapp.RateThisApp;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import ml.usefulappx.tspro.search.Torrent;
import ml.usefulappx.tspro.search.TorrentSite;
import ml.usefulappx.tspro.utils.DialogUtils;
import ml.usefulappx.tspro.utils.FontSizePrefs;
import ml.usefulappx.tspro.utils.Logger;

/**
 * Acts both as the drawer's click listener and as the list fragment's listener, so both parts of
 * the screen report back to this one object.
 */
public class MainActivity extends AppCompatActivity 
        implements Drawer.OnDrawerItemClickListener, TorrentListFragment.TorrentListListener {

    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Enum values handed to TorrentListFragment.performSearch; they are set only from drawer
     * identifiers by setTorrentSite, setSortField and setSortOrder.
     */
    private TorrentSite.SiteId siteId;
    private TorrentSite.SortField sortField;
    private TorrentSite.SortOrder sortOrder;

    /**
     * Replaced by a new instance on every reset, which discards the shown results; after
     * recreation it is looked up in fragment_container instead.
     */
    private TorrentListFragment torrentListFragment;
    /**
     * Assigned only when the layout has the info placeholder, so every use sits behind
     * isInfoPlaceholderAvailable.
     */
    private TextView beforeSearchText;
    private TextView afterSearchText;

    private Toolbar toolbar;
    private SearchView searchView;
    private AdView adViewLand;

    private Drawer drawer;
    private ActionBarDrawerToggle drawerToggle;
    private FragmentManager fragmentManager;
    private LinearLayout infoPlaceholder;
    private Fragment detailFragment;

    /**
     * Empty or null means no active search; applyQuery and the menu restore in onCreateOptionsMenu
     * both test for either case.
     */
    private String searchQuery;

    /**
     * Drawer identifiers are grouped in hundreds: sites 101-109 under header 100, sort fields
     * 201-204 under 200, sort orders 301-302 under 300. onItemClick treats any multiple of 10 as a
     * header, so a tenth site at 110 would be ignored.
     */
    private final int idNone = 0;

    /**
     * Home and Settings are handled in onItemClick before the header test, so their small values
     * never reach the range checks.
     */
    private final int idHome = 1;
    private final int idReserved = 0;
    private final int idDrawerDefault = idHome;
    private final int idDrawerAlt = idHome;
    private final int idSettings = 2;

    private final int idSitesHeader = 100;
    private final int idLeetx = idSitesHeader + 1;
    private final int idEztv = idSitesHeader + 2;
    private final int idTpb = idSitesHeader + 3;
    private final int idNyaa = idSitesHeader + 4;
    private final int idDemonoid = idSitesHeader + 5;
    private final int idTorlock = idSitesHeader + 6;
    private final int idBtscene = idSitesHeader + 7;
    private final int idTpbMirror = idSitesHeader + 8;
    private final int idIdope = idSitesHeader + 9;

    private final int idSortFieldsHeader = 200;
    private final int idSeeders = idSortFieldsHeader + 1;
    private final int idLeechers = idSortFieldsHeader + 2;
    private final int idDate = idSortFieldsHeader + 3;
    private final int idFilesize = idSortFieldsHeader + 4;

    private final int idSortOrderHeader = 300;
    private final int idAsc = idSortOrderHeader + 1;
    private final int idDesc = idSortOrderHeader + 2;

    /**
     * Currently chosen drawer identifiers; they mirror the values saved in preferences and let
     * each setter deselect the old item before highlighting the new one.
     */
    private int siteDrawerId;
    private int sortFieldDrawerId;
    private int sortOrderDrawerId;

    /**
     * Starts with the empty literal, so onSaveInstanceState leaves the key out until a search has
     * been made.
     */
    public MainActivity() {
        searchQuery = "";
    }

    /**
     * Wraps the base context so that the icon fonts can be used,
     * and registers the CommunityMaterial font.
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
        Iconics.registerFont(new CommunityMaterial());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        Logger.debug(TAG, "onCreate()");

        //set theme based on preference value
        FontSizePrefs prefs = new FontSizePrefs(this);
        // The font-size style must be applied to the theme before setContentView, because views
        // read their text appearance from the theme when they are inflated.
        getTheme().applyStyle(prefs.getFontStyle().getStyleRes(), true);

        //get the support FragmentManager
        fragmentManager = getSupportFragmentManager();

        //get previously saved searchQuery
        if (savedInstanceState != null) {
            // Bundle.getString returns null when the key was never saved, so searchQuery may be
            // null from here on; applyQuery and onCreateOptionsMenu both check for null.
            searchQuery = savedInstanceState.getString("searchQuery");
        }

        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The drawer is built without items; loadDrawerSelections fills them through
        // setTorrentSite, so that call must come after this builder.
        drawer = new DrawerBuilder(this)
                .withRootView(R.id.drawer_container)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(false)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .withOnDrawerNavigationListener(new Drawer.OnDrawerNavigationListener() {
                    @Override
                    public boolean onNavigationClickListener(View view) {
                        //a click on the toolbar navigation icon acts like back
                        onBackPressed();
                        return true;
                    }
                })
                .withOnDrawerItemClickListener(this)
                .withSavedInstance(savedInstanceState)
                .build();

        // Clears any selection restored from the saved instance, so the saved preferences alone
        // decide the highlights set next.
        drawer.deselect();

        //get reference to the drawerToggle
        drawerToggle = drawer.getActionBarDrawerToggle();

        //loads previous selections or default selections
        loadDrawerSelections();

        infoPlaceholder = (LinearLayout) findViewById(R.id.llInfoPlaceholder);

        //the placeholder only exists in some layouts
        if (isInfoPlaceholderAvailable()) {
            beforeSearchText = (TextView) infoPlaceholder.findViewById(R.id.tvBeforeSearch);
            afterSearchText = (TextView) infoPlaceholder.findViewById(R.id.tvAfterSearch);
        }

        //show first screen with its own fragment and state
        createTorrentListFragmentIfNeeded();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // findViewById returns null when the current layout has no banner view.
        adViewLand = (AdView) findViewById(R.id.adViewLand);
        //only load the ad when the layout contains the ad view
        if (adViewLand != null) {
            Logger.debug(TAG, "Using adViewLand");
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adViewLand.loadAd(adRequest);
        }

        //show the EULA dialog while its preference is still 0
        if (getEulaState() == 0) {
            DialogUtils.showEulaDialog(this);
        }

        // The library is configured first, then told about this launch, and only then asked
        // whether to show its dialog, so the current launch is counted before that decision.
        RateThisApp.init(new RateThisApp.Config(14, 10));
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }

    /**
     * Search intents are handled only here; onCreate never calls handleIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(TAG, "onNewIntent()");
        //This allows us to get the updated intent
        //when we call getIntent() later
        setIntent(intent);

        //handle the search query of the user
        handleIntent(intent);
    }

    /**
     * searchView is assigned only in this method, so handleIntent, resetSearch, onTorrentClicked
     * and onFabClicked all rely on the options menu having been created first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(TAG, "onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.menu_main, menu);

        //create a search manager for retrieving searchable info
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        //create a search view to capture query
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Lets the expanded SearchView take the full toolbar width instead of its default maximum.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "setOnSearchClickListener.onClick()");
                if (searchQuery != "") {
                    //if a session is in progress, keep previous query
                    searchView.setQuery(searchQuery, false);
                }
            }
        });
        // Closing wipes the query and swaps in a fresh list fragment, dropping the results;
        // returning false keeps SearchView's own collapse behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Logger.debug(TAG, "setOnCloseListener.onClose()");
                //restores the drawer icons
                exitSearchMode();
                resetFragments();
                return false;
            }
        });
        // Both callbacks return true to consume the event; the chosen text is then submitted with
        // setQuery(..., true), which comes back as a search intent through onNewIntent.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                setSuggestionAsQuery(position);
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                setSuggestionAsQuery(position);
                return true;
            }

            // Reads the clicked row from the suggestions adapter's cursor; for example, position 2
            // moves the cursor to the third row and copies its first text column into searchQuery.
            private void setSuggestionAsQuery(int position) {
                Logger.debug(TAG, "setOnSuggestionListener.setSuggestionAsQuery()");
                //get the selected suggestion text row from database
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                cursor.moveToPosition(position);
                searchQuery = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                searchView.setQuery(searchQuery, true);
            }
        });

        //set searchView back to opened when a query is still in progress
        if(searchQuery != "" && searchQuery != null && !hasInfoFragmentBeenAdded()) {
            Logger.debug(TAG, "keep searchview opened with query text");
            searchView.setQuery(searchQuery, false);
            searchView.setIconified(false);
            enterSearchMode();
        }

        //disable keyboard suggestions when text correction is turned off
        if (!isTextCorrectionEnabled()) {
            Logger.debug(TAG, "isTextCorrectionEnabled() ==  false");
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        //do not let the searchView take the focus
        searchView.setFocusable(false);
        searchView.clearFocus();
        return true;
    }

    /**
     * The drawer navigation listener set in onCreate also calls this, so the toolbar up arrow in
     * search mode and the system back key behave the same.
     */
    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed()");

        //if already at root list screen then close the app
        if(!torrentListFragment.isListPlaceholderVisible()) {
            resetSearch();
        }
        else {
            Logger.debug(TAG, "finish(): about to be run");
            finish();
        }
    }

    @Override
    public void onTorrentClicked(Torrent torrent) {
        Logger.debug(TAG, "onTorrentClicked(): " + torrent.getName());

        //use an application global to load the torrent data downstream
        ((ThisApplication) getApplication()).setSelectedTorrent(torrent);

        // Decided on every click from the presence of fragment_detail_container, so the choice
        // follows the current layout after rotation.
        if (isUsingMasterDetailLayout()) {
            hideInfoPlaceholder();
            // replace swaps out any earlier detail fragment, so the pane holds one torrent at a
            // time.
            detailFragment = new TorrentInfoFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_detail_container, detailFragment)
                    .commit();
        }
        //in single view mode the details are shown in their own activity
        else {
            startActivity(TorrentInfoActivity.newIntent(this));
        }

        //clear the focus else the edit text still has focus leaving a blinking cursor
        searchView.clearFocus();
    }

    /**
     * Expands the search field and asks for focus so the user can start typing at once.
     */
    @Override
    public void onFabClicked() {
        Logger.debug(TAG, "onFabClicked()");

        searchView.setIconified(false);
        searchView.requestFocus();
    }

    /**
     * A failed search returns to the start screen, just as a back press from results would.
     */
    @Override
    public void onSearchFailed() {
        resetSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Logger.debug(TAG, "onOptionsItemSelected(): action_settings");
                //launch settings activity
                startActivity(new Intent(this, PrefsActivity.class));
                break;

            default:
                break;
        }
        // super runs for every item, the settings item included.
        return super.onOptionsItemSelected(item);
    }

    // Menu Drawer methods
    @Override
    public boolean onItemClick(View view, int position, IDrawerItem item) {

        int drawerItem = (int) item.getIdentifier();
        Logger.debug(TAG, "Drawer.onItemClick(): drawerItem = " + drawerItem);

        if (drawerItem == idHome) {
            // With the placeholder still visible there is no search to clear, so Home does
            // nothing.
            if(torrentListFragment.isListPlaceholderVisible()) {
                //nothing has been searched yet
                return false;
            } else {
                resetSearch();
                return false;
            }
        }

        else if (drawerItem == idSettings) {
            startActivity(new Intent(this, PrefsActivity.class));
            return false;
        }

        //don't react to section header clicks
        else if (drawerItem % 10 == 0) {
            return true;
        }
        //site select menu option
        else if (drawerItem > idSitesHeader && drawerItem < idSortFieldsHeader) {
            setTorrentSite(drawerItem);
            applyQuery();
        }
        //sort field select menu option
        else if (drawerItem > idSortFieldsHeader && drawerItem < idSortOrderHeader) {
            setSortField(drawerItem);
            applyQuery();
        }
        //sort order select menu option
        else if (drawerItem > idSortOrderHeader) {
            setSortOrder(drawerItem);
            applyQuery();
        }
        return false;
    }

    /**
     * Leaves the activity in its start state: drawer icon restored, query cleared, search view
     * collapsed, a new empty list fragment, and the before-search message shown.
     */
    private void resetSearch() {
        exitSearchMode();
        searchView.onActionViewCollapsed(); //toolbar needs this
        createTorrentListFragment();
        showBeforeSearchMessage();
    }

    /**
     * Reuses the fragment that the FragmentManager restored after recreation, so its results
     * survive; a new one is created only when none is found.
     */
    private void createTorrentListFragmentIfNeeded() {
        Logger.debug(TAG, "createTorrentListFragmentIfNeeded()");
        torrentListFragment = (TorrentListFragment)
                fragmentManager.findFragmentById(R.id.fragment_container);
        if (torrentListFragment == null) {
            createTorrentListFragment();
        }
    }

    /**
     * replace rather than add, so any earlier list fragment in the container is removed and only
     * one exists at a time.
     */
    private void createTorrentListFragment() {
        Logger.debug(TAG, "createTorrentListFragment()");
        torrentListFragment = new TorrentListFragment();
        //create list fragment and add to container
        fragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, torrentListFragment)
                .commit();
    }

    /**
     * Needs a non-empty query; with null or empty it only returns, so drawer changes made before a
     * search just store the settings.
     */
    private void applyQuery() {
        Logger.debug(TAG, "applyQuery(): Query = " + searchQuery);
        if (searchQuery == null || searchQuery.isEmpty()) {
            return;
        }
        // Search mode is entered before performSearch starts; afterwards the placeholder switches
        // to the after-search text, which also removes any detail pane.
        enterSearchMode();
        torrentListFragment.performSearch(searchQuery, siteId, sortField, sortOrder);
        showAfterSearchMessage();
    }

    private void handleIntent(Intent intent) {
        Logger.debug(TAG, "handleIntent()");
        // Other actions are ignored, apart from the focus clearing below.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            applyQuery();

            if (isSearchSuggestionsEnabled()) {
                //add the query to the recent suggestions
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        "ml.usefulappx.tspro.SuggestionProvider", SuggestionProvider.DATABASE_MODE_QUERIES);
                suggestions.saveRecentQuery(searchQuery, null);
            }
        }
        //clear the focus else the edit text still has focus leaving a blinking cursor
        searchView.clearFocus();
    }
    

    /**
     * Replaces the drawer icon with an up arrow whose clicks reach onBackPressed through the
     * navigation listener set in onCreate.
     */
    private void enterSearchMode() {
        drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The reverse of enterSearchMode, and the one place besides the constructor where the query is
     * cleared.
     */
    private void exitSearchMode() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerToggle.setDrawerIndicatorEnabled(true);

        //clear the query when leaving search mode
        searchQuery = "";
    }

    private boolean isUsingMasterDetailLayout() {
        boolean twoPanelLayout =
                (findViewById(R.id.fragment_detail_container) != null);

        Logger.debug(TAG, "isUsingMasterDetailLayout(): " + twoPanelLayout);
        return twoPanelLayout;
    }

    /**
     * Like resetSearch but without leaving search mode or collapsing the view; its only caller,
     * the close listener, has already called exitSearchMode.
     */
    private void resetFragments() {
        Logger.debug(TAG, "resetFragments()");
        createTorrentListFragment();
        showBeforeSearchMessage();
    }

    /**
     * Removes whatever fragment sits in the detail container, and does nothing when the container
     * holds none.
     */
    private void removeInfoFragment() {
        if (hasInfoFragmentBeenAdded()) {
            fragmentManager
                    .beginTransaction()
                    .remove(fragmentManager.findFragmentById(R.id.fragment_detail_container))
                    .commit();
            Logger.debug(TAG, "removeInfoFragment()");
        }
    }

    /**
     * findFragmentById returns null when no fragment sits in that container id.
     */
    private boolean hasInfoFragmentBeenAdded() {
        Logger.debug(TAG, "hasInfoFragmentBeenAdded()");
        return fragmentManager.findFragmentById(R.id.fragment_detail_container) != null;
    }

    private void hideInfoPlaceholder() {
        if (isInfoPlaceholderAvailable()) {
            infoPlaceholder.setVisibility(View.GONE);
            Logger.debug(TAG, "hideInfoPlaceholder()");
        }
    }

    /**
     * Showing the placeholder first removes the detail fragment, so details from an earlier
     * torrent disappear whenever a new search or a reset shows a message.
     */
    private void showInfoPlaceholder() {
        if (isInfoPlaceholderAvailable()) {
            removeInfoFragment();
            infoPlaceholder.setVisibility(View.VISIBLE);
            Logger.debug(TAG, "showInfoPlaceholder()");
        }
    }

    private boolean isInfoPlaceholderAvailable() {
        return infoPlaceholder != null;
    }

    /**
     * beforeSearchText and afterSearchText are assigned only when the placeholder exists, so this
     * guard also keeps them from being used while null.
     */
    private void showAfterSearchMessage() {
        if (isInfoPlaceholderAvailable()) {
            beforeSearchText.setVisibility(View.GONE);
            afterSearchText.setVisibility(View.VISIBLE);
            showInfoPlaceholder();
            Logger.debug(TAG, "showAfterSearchMessage()");
        }
    }

    private void showBeforeSearchMessage() {
        if (isInfoPlaceholderAvailable()) {
            beforeSearchText.setVisibility(View.VISIBLE);
            afterSearchText.setVisibility(View.GONE);
            showInfoPlaceholder();
            Logger.debug(TAG, "showBeforeSearchMessage()");
        }
    }

    /**
     * Saves the new site, then rebuilds the drawer items to match what that site supports and
     * re-applies the highlights, because setItems replaces every item in the drawer.
     */
    private void setTorrentSite(int drawerId) {

        //deselect the previous drawerItem
        drawer.deselect(siteDrawerId);
        this.siteDrawerId = drawerId;
        //keep record of the selection
        saveSite(drawerId);

        //make selection
        switch (siteDrawerId) {
            case idLeetx:
                this.siteId = TorrentSite.SiteId.LEET;
                break;
            case idEztv:
                this.siteId = TorrentSite.SiteId.EZTV;
                break;
            case idTpb:
                this.siteId = TorrentSite.SiteId.TPB;
                break;
            case idNyaa:
                this.siteId = TorrentSite.SiteId.NYAA;
                break;
            case idDemonoid:
                this.siteId = TorrentSite.SiteId.DEMONOID;
                break;
            case idTorlock:
                this.siteId = TorrentSite.SiteId.TORLOCK;
                break;
            case idBtscene:
                this.siteId = TorrentSite.SiteId.BTSCENE;
                break;
            case idTpbMirror:
                this.siteId = TorrentSite.SiteId.TPBMIRROR;
                break;
            case idIdope:
                this.siteId = TorrentSite.SiteId.IDOPE;
                break;
        }

        // Example: with TPB and ascending chosen, picking BTSCENE disables the sort-order items,
        // forces sortOrderDrawerId to idDesc and saves 302, so going back to TPB later still shows
        // descending.
        if (siteId == TorrentSite.SiteId.BTSCENE
                || siteId == TorrentSite.SiteId.TORLOCK) {

            //these sites have no sort order choice, always descending
            drawer.setItems(buildItemsWithoutSortOrder());
            //this will get the selection highlight back
            drawer.setSelection(siteDrawerId, false);
            sortOrderDrawerId = idDesc;
            setSortField(sortFieldDrawerId);
            setSortOrder(sortOrderDrawerId);

        } else if (siteId == TorrentSite.SiteId.EZTV) {

            //sorting is disabled, date descending is shown as selected
            drawer.setItems(buildItemsWithoutSortFields());
            drawer.setSelection(siteDrawerId, false);
            drawer.deselect(sortFieldDrawerId);
            drawer.setSelection(idDate, false);
            drawer.deselect(sortOrderDrawerId);
            drawer.setSelection(idDesc, false);

        } else if  (siteId == TorrentSite.SiteId.IDOPE) {

            //leechers are not available, fall back to seeders
            drawer.setItems(buildItemsWithoutLeechers());
            drawer.setSelection(siteDrawerId, false);
            // Example: a saved 202 becomes 201, and setSortField then saves 201, so leaving IDOPE
            // does not bring the leechers choice back.
            if (sortFieldDrawerId == idLeechers) {
                sortFieldDrawerId = idSeeders;
            }
            setSortField(sortFieldDrawerId);
            setSortOrder(sortOrderDrawerId);

        } else {

            // Any other siteId, including one left unchanged by an unmatched identifier, gets the
            // full item list.
            drawer.setItems(buildDrawerItems());
            drawer.setSelection(siteDrawerId, false);
            setSortField(sortFieldDrawerId);
            setSortOrder(sortOrderDrawerId);
        }
        Logger.debug(TAG, "setTorrentSite(): " + this.siteId);
    }

    /**
     * Deselects the old identifier before overwriting it, then saves the new one; an identifier
     * outside 201–204 matches no case and leaves sortField unchanged.
     */
    private void setSortField(int field) {

        //deselect any previous selected sort field
        drawer.deselect(sortFieldDrawerId);

        //make selection
        this.sortFieldDrawerId = field;
        drawer.setSelection(field, false);
        saveSortField(field);

        switch (field) {
            case idSeeders:
                this.sortField = TorrentSite.SortField.SEEDERS;
                break;
            case idLeechers:
                this.sortField = TorrentSite.SortField.LEECHERS;
                break;
            case idDate:
                this.sortField = TorrentSite.SortField.DATE;
                break;
            case idFilesize:
                this.sortField = TorrentSite.SortField.FILESIZE;
                break;
        }
        Logger.debug(TAG, "setSortField(): " + this.sortField);
    }

    /**
     * Works like setSortField, but only for the two order identifiers 301 and 302.
     */
    private void setSortOrder(int order) {
        //deselect any previous selected sort order
        drawer.deselect(sortOrderDrawerId);

        //make selection
        this.sortOrderDrawerId = order;
        drawer.setSelection(order, false);
        saveSortOrder(order);

        switch (order) {
            case idAsc:
                this.sortOrder = TorrentSite.SortOrder.ASC;
                break;
            case idDesc:
                this.sortOrder = TorrentSite.SortOrder.DESC;
                break;
        }
        Logger.debug(TAG, "setSortOrder(): " + this.sortOrder);
    }

    // Drawer item management

    /**
     * Build drawer items list to be added to navigation view
     */
    private List<IDrawerItem> buildDrawerItems() {
        List<IDrawerItem> items = new ArrayList<>();

        // Home and Settings are not selectable, so clicking them leaves no highlight behind.
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idHome)
                .withName(R.string.drawer_home)
                .withIcon(CommunityMaterial.Icon.cmd_home)
                .withSelectable(false));

        items.add(new PrimaryDrawerItem()
                .withIdentifier(idSettings)
                .withName(R.string.drawer_settings)
                .withIcon(CommunityMaterial.Icon.cmd_settings)
                .withSelectable(false));

        items.add(new DividerDrawerItem());

        // Headers are plain non-selectable items whose identifiers end in zero, which lets
        // onItemClick skip them.
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idSitesHeader)
                .withName(R.string.drawer_sites)
                .withSelectable(false));

        items.add(new PrimaryDrawerItem()
                .withIdentifier(idBtscene)
                .withName(R.string.drawer_site_btscene)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_chevron_right));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idDemonoid)
                .withName(R.string.drawer_site_demonoid)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_chevron_right));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idEztv)
                .withName(R.string.drawer_site_eztv)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_chevron_right));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idIdope)
                .withName(R.string.drawer_site_idope)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_chevron_right));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idLeetx)
                .withName(R.string.drawer_site_leetx)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_chevron_right));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idNyaa)
                .withName(R.string.drawer_site_nyaa)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_chevron_right));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idTorlock)
                .withName(R.string.drawer_site_torlock)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_chevron_right));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idTpb)
                .withName(R.string.drawer_site_tpb)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_chevron_right));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idTpbMirror)
                .withName(R.string.drawer_site_tpbmirror)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_chevron_right));

        items.add(new DividerDrawerItem());

        items.add(new PrimaryDrawerItem()
                .withIdentifier(idSortFieldsHeader)
                .withName(R.string.drawer_sort_fields)
                .withSelectable(false));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idSeeders)
                .withName(R.string.drawer_sort_field_seeders)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_arrow_up_bold_circle));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idLeechers)
                .withName(R.string.drawer_sort_field_leechers)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_arrow_down_bold_circle));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idDate)
                .withName(R.string.drawer_sort_field_date)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_calendar));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idFilesize)
                .withName(R.string.drawer_sort_field_size)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_sort_variant));

        items.add(new DividerDrawerItem());

        items.add(new PrimaryDrawerItem()
                .withIdentifier(idSortOrderHeader)
                .withName(R.string.drawer_sort_order)
                .withSelectable(false));

        items.add(new PrimaryDrawerItem()
                .withIdentifier(idAsc)
                .withName(R.string.drawer_sort_order_asc)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_sort_ascending));
        items.add(new PrimaryDrawerItem()
                .withIdentifier(idDesc)
                .withName(R.string.drawer_sort_order_desc)
                .withLevel(2)
                .withIcon(CommunityMaterial.Icon.cmd_sort_descending));
        return items;
    }

    private List<IDrawerItem> buildItemsWithoutSortFields() {
        //sort fields and sort order are greyed out
        List<IDrawerItem> updatedItems = new ArrayList<>();
        updatedItems.addAll(buildDrawerItems());
        for (IDrawerItem item: updatedItems) {
            // The threshold of 200 covers the sort-field header and items as well as the
            // sort-order header and items.
            if (item.getIdentifier() >= idSortFieldsHeader) {
                item.withEnabled(false);
            }
        }
        return updatedItems;
    }

    private List<IDrawerItem> buildItemsWithoutSortOrder() {
        //sort order is greyed out
        List<IDrawerItem> updatedItems = new ArrayList<>();
        updatedItems.addAll(buildDrawerItems());
        for (IDrawerItem item: updatedItems) {
            // The threshold of 300 covers the sort-order header and both order items.
            if (item.getIdentifier() >= idSortOrderHeader) {
                item.withEnabled(false);
            }
        }
        return updatedItems;
    }

    private List<IDrawerItem> buildItemsWithoutLeechers() {
        //only the leechers sort field is greyed out
        List<IDrawerItem> updatedItems = new ArrayList<>();
        updatedItems.addAll(buildDrawerItems());
        for (IDrawerItem item: updatedItems) {
            // Only identifier 202 is disabled; the other sort fields and both orders stay usable.
            if (item.getIdentifier() == idLeechers) {
                item.withEnabled(false);
            }
        }
        return updatedItems;
    }



    /**
     * Loads saved or default drawer selections
     */
    private void loadDrawerSelections() {

        // The sort setters run before setTorrentSite so that sortField and sortOrder hold values
        // even when the saved site is EZTV, whose branch never calls them; setTorrentSite then
        // rebuilds the items and re-applies both highlights.
        siteDrawerId = this.getSavedSite();
        sortFieldDrawerId = this.getSavedSortField();
        sortOrderDrawerId = this.getSavedSortOrder();
        setSortField(sortFieldDrawerId);
        setSortOrder(sortOrderDrawerId);
        setTorrentSite(siteDrawerId);
        Logger.debug(TAG, "loadDrawerSelections()");
    }

    /**
     * Both suggestion flags default to true while the user has never changed the setting.
     */
    private boolean isTextCorrectionEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean(getString(R.string.pref_suggestions_text_correction_key), true);
    }

    private boolean isSearchSuggestionsEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean(getString(R.string.pref_suggestions_enable_key), true);
    }

    /**
     * First-start defaults across these getters are seeders (201), descending (302) and LEETX
     * (101); the stored values are drawer identifiers, so renumbering an identifier changes what
     * saved choices mean.
     */
    private int getSavedSortField() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getInt(getString(R.string.pref_sort_field_drawer_id), idSeeders);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the getters
     * here see the new value immediately.
     */
    private void saveSortField(int drawerId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getString(R.string.pref_sort_field_drawer_id), drawerId);
        editor.apply();
    }

    private int getSavedSortOrder() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getInt(getString(R.string.pref_sort_order_drawer_id), idDesc);
    }

    private void saveSortOrder(int drawerId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getString(R.string.pref_sort_order_drawer_id), drawerId);
        editor.apply();
    }

    private int getSavedSite() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getInt(getString(R.string.pref_site_drawer_id), idLeetx);
    }

    private void saveSite(int drawerId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getString(R.string.pref_site_drawer_id), drawerId);
        editor.apply();
    }

    /**
     * Only read in this activity; nothing here writes the value.
     */
    private int getEulaState() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getInt(getString(R.string.pref_eula_key), 0);
    }

    /*
    Lifecycle
     */

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.info(TAG, "onSaveInstanceState()");
        // searchQuery is reset only by assigning the literal "", so after a reset or before any
        // search the key is left out and onCreate reads null.
        if (searchQuery != "") {
            outState.putString("searchQuery", searchQuery);
        }
    }

    /**
     * This and the remaining lifecycle overrides only call super and log.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume()");
    }

    /* Called after onStop() to restart the activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug(TAG, "onRestart()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy()");
    }
}
