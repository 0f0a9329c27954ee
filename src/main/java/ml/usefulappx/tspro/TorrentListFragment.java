/*
 * Runs torrent searches against a TorrentSite and shows the results in a RecyclerView that loads
 * further pages as the user scrolls. performSearch builds the site object, resets the view state
 * and starts a SearchTask on the thread pool. The task updates the fragment through its getters,
 * and the adapter's scroll listener starts another SearchTask when the end of the list comes near.
 * The torrents list is shared by the fragment, the adapter and the task; a null entry at its end
 * stands for the loading row of a page still to come, and results outlive recreation by being
 * parked on the application object.
 */
package ml.usefulappx.tspro;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

import ml.usefulappx.tspro.search.ParseResult;
import ml.usefulappx.tspro.search.Torrent;
import ml.usefulappx.tspro.search.TorrentList;
import ml.usefulappx.tspro.search.TorrentSite;
import ml.usefulappx.tspro.utils.DialogUtils;
import ml.usefulappx.tspro.utils.EmailUtils;
import ml.usefulappx.tspro.utils.Logger;

public class TorrentListFragment extends Fragment {

    private static final String TAG = TorrentListFragment.class.getSimpleName();

    /**
     * The latest search task; resetFragmentState cancels it so an older search cannot deliver
     * results into a fresh list.
     */
    private SearchTask task;
    /**
     * The current site with its query and sort settings. Each SearchTask copies it when created,
     * and its hasMoreResults decides whether scrolling starts another task.
     */
    private TorrentSite page;

    /**
     * Created and replaced by each new TorrentAdapter, so it always belongs to the adapter in use;
     * it may end in a null entry that renders as the loading row.
     */
    private TorrentList torrents;
    private RecyclerView recyclerView;
    private View container;
    private View rootView;
    private FloatingActionButton searchFab;

    private View progressBarView, noResultsView;
    private LinearLayout listPlaceholder;
    private TorrentListListener listener;
    private TorrentAdapter adapter;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView(): " + page);

        // Without a container no view is built, and the view fields below stay unset.
        if (container == null) {
            return null;
        }

        this.container = container;

        rootView = inflater.inflate(R.layout.fragment_torrent_list, container,
                false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_torrents);
        // The layout manager must be set before setupAdapter runs, since the adapter's constructor
        // casts it to LinearLayoutManager for its scroll listener.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressBarView = rootView.findViewById(R.id.progress_bar);
        noResultsView = rootView.findViewById(R.id.tvNoResults);

        listPlaceholder =
                (LinearLayout) rootView.findViewById(R.id.llListPlaceholder);

        searchFab = (FloatingActionButton) rootView.findViewById(R.id.fabSearch);
        searchFab.setImageDrawable(new IconicsDrawable(getActivity(),
                CommunityMaterial.Icon.cmd_magnify).colorRes(R.color.white));
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on onAttach having stored the host as listener.
                listener.onFabClicked();
            }
        });

        setupAdapter();

        // On recreation the list comes from the application object, where onSaveInstanceState
        // parked it. The site is taken from its first entry, so paging continues with the same
        // search.
        if (savedInstanceState != null) {
            Logger.debug(TAG, "savedInstanceState != null");
            TorrentList list =
                    ((ThisApplication) getActivity().getApplication())
                            .getTorrentList();
            if (list != null) {
                Logger.debug(TAG, "list != null");
                page = list.get(0).getSite();
                // addTorrents appends to the empty list that setupAdapter just created and clears
                // the adapter's loading flag.
                adapter.addTorrents(list);
                adapter.notifyDataSetChanged();

                recyclerView.setVisibility(View.VISIBLE);
                listPlaceholder.setVisibility(View.GONE);
            }
        }

        adView = (AdView) rootView.findViewById(R.id.adView);
        // Ads load only when the inflated layout contains an ad view.
        if (adView != null) {
            Logger.debug(TAG, "Using adView");
            AdRequest adRequest =
                    new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        Logger.debug(TAG, "onAttach()");
        super.onAttach(context);
        // The host must implement TorrentListListener, or this cast throws ClassCastException.
        listener = (TorrentListListener) context;
    }

    @Override
    public void onDetach() {
        Logger.debug(TAG, "onDetach()");
        super.onDetach();
        // Cleared so a SearchTask finishing after detach sees a null listener and skips its screen
        // updates.
        listener = null;
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list is kept on the application object, not in the Bundle. An empty list is stored
        // as null, which the restore in onCreateView depends on.
        if (torrents.size() > 0) {
            Logger.debug(TAG, "onSaveInstanceState(): setTorrentList()");
            ((ThisApplication) getActivity().getApplication()).setTorrentList(torrents);
        } else {
            ((ThisApplication) getActivity().getApplication()).setTorrentList(null);
        }
    }

    public void performSearch(String searchQuery, TorrentSite.SiteId siteId,
                              TorrentSite.SortField sortField,
                              TorrentSite.SortOrder order) {
        Logger.debug(TAG, "performSearch()");
        page = TorrentSite.createSite(siteId, sortField,
                order, searchQuery);

        // Must run before the task starts: it cancels the previous task and gives the adapter a
        // new empty list for this search to fill.
        resetFragmentState();
        // Built after page is assigned, because the task copies the page in its constructor.
        task = new SearchTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void resetFragmentState() {
        Logger.debug(TAG, "resetFragmentState()");

        if (task != null) {
            Logger.debug(TAG, "task != null");
            // A cancelled AsyncTask does not run onPostExecute, so a superseded search never
            // appends into the new list; true also interrupts its background thread.
            task.cancel(true);
        }

        recyclerView.setVisibility(View.GONE);
        recyclerView.scrollToPosition(0);
        // The old list is emptied before setupAdapter swaps in a new one.
        torrents.clear();
        // A new adapter also means a new torrents list and a fresh scroll listener with its
        // loading flag cleared.
        setupAdapter();

        // The placeholder stays until the next task's onPreExecute replaces it with the progress
        // bar.
        listPlaceholder.setVisibility(View.VISIBLE);

        noResultsView.setVisibility(View.GONE);
        searchFab.show();
    }

    private void setupAdapter() {
        adapter = new TorrentAdapter();
        adapter.setLoadMoreListener(new LoadMoreListener() {
            @Override
            public void onLoadMore() {
                Logger.debug(TAG, "adapter.onLoadMore()");

                // When the page has no more results nothing starts, but the adapter still sets its
                // loading flag, so later scrolls do not call here again until addTorrents clears
                // it.
                if (page.hasMoreResults()) {
                    Logger.debug(TAG, "page.hasMoreResults()");
                    // The new task reuses the current page object, so it fetches more of the same
                    // search.
                    task = new SearchTask(TorrentListFragment.this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Logger.debug(TAG, "!page.hasMoreResults()");
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public boolean isListPlaceholderVisible() {
        return listPlaceholder.getVisibility() == View.VISIBLE;
    }

    public TorrentSite getPage() {
        return page;
    }

    public TorrentList getTorrents() {
        return torrents;
    }

    public View getProgressBarView() {
        return progressBarView;
    }

    public View getNoResultsView() {
        return noResultsView;
    }

    public TorrentAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public LinearLayout getListPlaceholder() {
        return listPlaceholder;
    }

    public TorrentListListener getListener() {
        return listener;
    }

    /**
     * Callbacks the host activity must provide; onSearchFailed is called only when the first page
     * of a search fails.
     */
    public interface TorrentListListener {
        void onTorrentClicked(Torrent t);
        void onFabClicked();
        void onSearchFailed();
    }

    /**
     * Static with a weak reference, so the task does not keep a destroyed fragment alive while the
     * search runs.
     */
    private static class SearchTask extends AsyncTask<Void, Void, ParseResult> {
        private final String tag = SearchTask.class.getSimpleName();
        private WeakReference<TorrentListFragment> fragmentRef;
        /**
         * Copied at construction, so the background thread uses the site that was current when the
         * task was made, even if performSearch later replaces it.
         */
        private final TorrentSite page;

        public SearchTask(TorrentListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.page = fragment.getPage();
        }

        @Override
        protected ParseResult doInBackground(Void... params) {
            Logger.debug(tag, "doInBackground()");
            // Runs off the main thread; a failure is reported through the result's getException,
            // which onPostExecute checks first.
            return page.getResultList();
        }

        @Override
        protected void onPreExecute() {
            Logger.debug(tag, "onPreExecute()");
            super.onPreExecute();

            View progressBarView = null;
            LinearLayout listPlaceholder = null;
            TorrentList torrents = null;

            if (fragmentRef.get() != null) {
                progressBarView = fragmentRef.get().getProgressBarView();
                listPlaceholder = fragmentRef.get().getListPlaceholder();
                torrents = fragmentRef.get().getTorrents();
            }

            // Only the first page shows the full-screen progress bar; later pages already show the
            // loading row at the list's end.
            if (torrents.size() == 0) {
                Logger.debug(tag, "onPreExecute(): show circular progressbar and hide torrent list");
                progressBarView.setVisibility(View.VISIBLE);
                listPlaceholder.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(ParseResult parseResult) {
            Logger.debug(tag, String.format("onPostExecute(): %d torrents",
                    parseResult.getResults().size()));
            super.onPostExecute(parseResult);

            // A fragment collected or detached while the search ran has no screen to update.
            if (fragmentRef.get() == null || fragmentRef.get().getListener() == null) {
                return;
            }

            TorrentList torrents = fragmentRef.get().getTorrents();
            View progressBarView = fragmentRef.get().getProgressBarView();
            TorrentAdapter adapter = fragmentRef.get().getAdapter();
            RecyclerView recyclerView = fragmentRef.get().getRecyclerView();
            View noResultsView = fragmentRef.get().getNoResultsView();

            if (parseResult.getException() != null) {
                Logger.debug(tag, "onPostExecute(): Exception occurred");

                // handle it only if it's the initial search, otherwise
                // just skip exception and show results of current page
                if (torrents.size() == 0) {
                    fragmentRef.get().getListener().onSearchFailed();
                } else {
                    // The last item is the loading row added with the previous page, so removing
                    // it leaves only the results already loaded.
                    torrents.remove(torrents.size() - 1);
                    adapter.notifyDataSetChanged();
                }

                Exception e = parseResult.getException();
                // A host name that could not be resolved gets the connectivity dialog; every other
                // error gets the generic one.
                if (e instanceof UnknownHostException) {
                    DialogUtils.showConnectivityDialog(fragmentRef.get().getActivity());
                } else {
                    DialogUtils.showExceptionDialog(fragmentRef.get().getActivity());
                }
                return;
            }

            TorrentList newTorrents = parseResult.getResults();
            // Both empty means the first page returned nothing, so the progress bar gives way to
            // the no-results text and the list stays hidden.
            if (torrents.size() == 0 && newTorrents.size() == 0) {
                Logger.debug(tag, "onPostExecute(): Search produced no result at all");

                progressBarView.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
                return;
            }

            if (torrents.size() > 0) {
                Logger.debug(tag, "onPostExecute(): remove loading item from TL");
                // remove loading item from torrent list
                torrents.remove(torrents.size() - 1);
                adapter.notifyDataSetChanged();
            }

            // Example: a first page of 25 with more to come leaves 26 items, the last null; a
            // second page of 25 first drops that null, then adds 25 plus a new null, giving 51.
            if (parseResult.hasMore()) {
                Logger.debug(tag, "onPostExecute(): add progress item");
                // The null becomes a TYPE_LOADING row through getItemViewType, and scrolling close
                // to it asks for the next page.
                newTorrents.add(null);
            }

            // Appends at the end, notifies the inserted range and clears the loading flag so the
            // scroll listener can request the next page.
            adapter.addTorrents(newTorrents);

            // Holds only after the first page of a search, since resetFragmentState hides the
            // list.
            if (recyclerView.getVisibility() == View.GONE) {
                Logger.debug(tag, "onPostExecute(): hide circular progressbar and show torrent list");
                progressBarView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An inner class because it reads and replaces the fragment's torrents and recyclerView
     * fields.
     */
    private class TorrentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final String tag = TorrentAdapter.class.getSimpleName();
        private final int TYPE_TORRENT = 0;
        private final int TYPE_LOADING = 1;

        private LoadMoreListener loadMoreListener;
        private int loadThreshold = 5;
        /**
         * Set once a load is requested and cleared only by addTorrents, so a burst of scroll
         * events asks for a single page.
         */
        private boolean loading;
        private int totalItemCount, firstVisibleItem;

        public TorrentAdapter() {
            // Each adapter owns a new list, and the fragment field now points to it; the task and
            // the view holders reach it through that field.
            torrents = new TorrentList();

            final LinearLayoutManager layoutManager =
                    (LinearLayoutManager) recyclerView.getLayoutManager();

            // Only this adapter's listener may load more; one left from an earlier adapter would
            // load the same page again.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView,
                                       int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // Example: with 30 items, scrolling until item 25 is first visible gives 30 <=
                    // 25 + 5, so the next page is requested.
                    if (!loading && totalItemCount <= firstVisibleItem + loadThreshold) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is attached, so an adapter without one stops
                        // checking after the first trigger.
                        loading = true;
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // The holder stays null for any type other than the two below; getItemViewType returns
            // only those two.
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            if (type == TYPE_TORRENT) {
                View view = inflater.inflate(R.layout.list_item_torrent,
                        parent, false);
                holder = new TorrentViewHolder(view);
            } else if (type == TYPE_LOADING) {
                View view = inflater.inflate(R.layout.list_item_loading,
                        parent, false);
                holder = new LoadingViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Loading rows carry no torrent, so only torrent rows are bound.
            if (holder instanceof TorrentViewHolder) {
                Torrent torrent = torrents.get(position);
                ((TorrentViewHolder) holder).bind(torrent);
            }
        }

        @Override
        public int getItemCount() {
            return torrents.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the loading sentinel added by SearchTask when more results exist.
            return torrents.get(position) == null ? TYPE_LOADING : TYPE_TORRENT;
        }

        public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
            this.loadMoreListener = loadMoreListener;
        }

        public void resetLoading() {
            this.loading = false;
        }

        public void addTorrents(TorrentList list) {
            Logger.debug(tag, String.format("addTorrents(): %d torrents", list.size()));

            // Example: with 26 items present, adding 26 notifies positions 26 through 51.
            int positionStart = torrents.size();
            torrents.addAll(list);
            notifyItemRangeInserted(positionStart, list.size());
            resetLoading();

            Logger.debug(tag, String.format("addTorrents(): " +
                            "positionStart = %d, list.size() = %d",
                    positionStart, list.size()));
        }
    }

    private class TorrentViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView nameView, dateView,
                userView, seedersView, leechersView, sizeView;
        private ImageView categoryView;
        private ImageView userIconView;

        /**
         * The torrent last bound to this holder and reported on click; it changes with each bind
         * as holders are recycled.
         */
        private Torrent torrent;

        public TorrentViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            nameView = (TextView) itemView.findViewById(R.id.tvName);
            dateView = (TextView) itemView.findViewById(R.id.tvDate);
            userView = (TextView) itemView.findViewById(R.id.tvUser);
            seedersView = (TextView) itemView.findViewById(R.id.tvSeeders);
            leechersView = (TextView) itemView.findViewById(R.id.tvLeechers);
            sizeView = (TextView) itemView.findViewById(R.id.tvSize);
            categoryView = (ImageView) itemView.findViewById(R.id.ivCategory);
            userIconView = (ImageView) itemView.findViewById(R.id.ivUser);
        }

        public void bind(Torrent torrent) {
            this.torrent = torrent;

            // The name is parsed as HTML, so entities and markup in the site's text render as
            // formatted text.
            nameView.setText(Html.fromHtml(torrent.getName()));

            if (torrent.hasDate()) { // if a date is available for this torrent
                dateView.setText(torrent.getDate());
                dateView.setVisibility(View.VISIBLE);
            } else {
                // Hidden rather than left with old text, since a recycled row may have shown
                // another torrent's date.
                dateView.setVisibility(View.GONE);
            }

            if (torrent.hasCategory()) {
                categoryView.setImageDrawable(EmailUtils.getCategoryIcon(
                        torrent.getCategory(), getActivity()));
            } else {
                // Cleared so a recycled row does not keep the previous torrent's category icon.
                categoryView.setImageDrawable(null);
            }

            // if no uploader is available for this torrent
            if (!torrent.hasUploader()) {
                userIconView.setVisibility(View.GONE);
                userView.setVisibility(View.GONE);
            } else {
                userIconView.setVisibility(View.VISIBLE);
                userView.setVisibility(View.VISIBLE);
            }

            // Set even when the uploader views are hidden, so a recycled row never keeps an older
            // uploader.
            userView.setText(torrent.getUploader());
            seedersView.setText(String.valueOf(torrent.getSeeders()));
            leechersView.setText(String.valueOf(torrent.getLeechers()));
            sizeView.setText(torrent.getSize());
        }

        @Override
        public void onClick(View view) {
            // Goes to the fragment's listener, which is null after onDetach.
            listener.onTorrentClicked(torrent);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    private interface LoadMoreListener {
        /**
         * Called by the adapter's scroll listener when the list nears its end; the implementation
         * in setupAdapter decides whether a task starts.
         */
        void onLoadMore();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart Called");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop Called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume Called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause Called");
    }

}
