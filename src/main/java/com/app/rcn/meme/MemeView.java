/*
 * A FrameLayout that shows a search box above a three-column grid of memes: popular memes once
 * initializeView runs, search results while the user types or submits. initializeView creates the
 * helper, so it must be called before any query, clearing or scrolling. Tapping a grid item starts
 * a DownloadMeme task that reports to the MemeSelectedCallback given through setSelectedCallback.
 * Scrolling until the last item is fully visible raises the shared offset by one and appends the
 * next page to the current adapter list. Clearing or closing the search reloads popular memes into
 * a new adapter.
 */
package com.app.rcn.meme;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.rcn.R;

import java.util.List;

public class MemeView extends FrameLayout {

    private RecyclerView recycler;
    private MemeAdapter adapter;
    private MemeApiHelper helper;
    private SearchView searchView;
    private TextView txt_noresult;
    private MemeSelectedCallback callback = null;
    private View progressSpinner;
    /**
     * Set once a page request is started and cleared when that page is appended; stops the scroll
     * listener from asking for the same page again while one is pending.
     */
    boolean isLoading = false;
    /**
     * Page index; only loadMore increments it, and it is pushed into the helper before each page
     * request.
     */
    int offset = 0;
    public MemeView(@NonNull Context context) {
        super(context);
        init();
    }

    public MemeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MemeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated with attachToRoot false and then added explicitly, so the layout root becomes
        // this view's only child.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.meme_search_activity, this, false));

        recycler = (RecyclerView) findViewById(R.id.recycler_view);
        progressSpinner = findViewById(R.id.list_progress);
        txt_noresult = (TextView) findViewById(R.id.txt_noresult);
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setFocusable(false);

        // Returns the same SearchView after shrinking its text field, so the reassignment keeps
        // the same object.
        searchView = getSearchView();
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.color_grad_start));
        // The Done action plus a null editor listener leave submission to the SearchView's query
        // listener.
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchEditText.setOnEditorActionListener(null);

        // The same text field as above, cast to SearchView's own AutoCompleteTextView subclass to
        // set the hint color too.
        SearchView.SearchAutoComplete autoCompleteTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        autoCompleteTextView.setHintTextColor(getResources().getColor(R.color.color_grad_start));
        autoCompleteTextView.setTextColor(getResources().getColor(R.color.color_grad_start));
        ImageView closeImage = (ImageView) searchView.findViewById(R.id.search_close_btn);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_close_story);
        closeImage.setImageDrawable(drawable);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView do its default submit handling after the search
                // starts.
                executeQuery(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Searches run only at odd lengths: typing "c", "ca", "cat" sends requests for "c"
                // and "cat". Other even lengths do nothing, and an empty box resets the view.
                int length = newText.length();
                if (length%2 !=0)
                    executeQuery(newText);
                else if (length == 0) {
                    // Posted so the reset runs after the current text-change event finishes: drop
                    // focus, hide the keyboard, show the grid again and reload popular memes.
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            searchView.clearFocus();
                            dismissKeyboard();
                            if (recycler.getVisibility() == GONE) {
                                recycler.setVisibility(VISIBLE);
                                txt_noresult.setVisibility(GONE);
                            }
                            clearFilter();
                        }
                    });
                }

                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchView.clearFocus();
                dismissKeyboard();
                clearFilter();
                return false;
            }
        });

        initScrollListener();
    }

    /**
     * Does nothing until an adapter with a list exists; otherwise it empties the grid at once,
     * shows the spinner and replaces the adapter when trends arrive.
     */
    public void clearFilter()
    {
        if (adapter != null)
        {
            if (adapter != null && adapter.getList() != null)
            {
                adapter.getList().clear();
                adapter.notifyDataSetChanged();
                progressSpinner.setVisibility(VISIBLE);
                helper.trends(new MemeApiHelper.Callback() {
                    @Override
                    public void onResponse(List<MemeApiHelper.Meme> memeUrls) {
                        setAdapter(memeUrls);
                    }
                });
            }
        }
    }

    /**
     * Reaches the text field by fixed child positions (child 0, its child 2, that one's child 1,
     * then child 0); a different internal layout would throw ClassCastException at the casts.
     */
    public SearchView getSearchView() {
        //The SearchView's first child, a LinearLayout
        View view = searchView.getChildAt(0);
        LinearLayout ll = (LinearLayout) view;

        //The nested LinearLayout that holds the text field
        view = ((LinearLayout) ll.getChildAt(2)).getChildAt(1);
        ll = (LinearLayout) view;

        //The text field is its first child
        view = ll.getChildAt(0);
        if (view instanceof AutoCompleteTextView) {
            final AutoCompleteTextView searchText = (AutoCompleteTextView) view;
            searchText.setTextSize(14); //Modify the size to 14sp
        }
        return searchView;
    }

    public void initializeView(String key, long maxSize) {
        initializeView(key, maxSize, false);
    }

    public void initializeView(String key, long maxSize, boolean dismissSearchOnComplete) {
        // Requests use a limit of 100 and preview size 0, starting from page offset 0.
        this.helper = new MemeApiHelper(key, 100, 0, maxSize,0);
        this.helper.setOffset(this.offset);
        loadTrending();
    }

    public void setSelectedCallback(MemeSelectedCallback mCallback) {
        this.callback = mCallback;
    }

    private void loadTrending() {
        progressSpinner.setVisibility(VISIBLE);
        helper.trends(new MemeApiHelper.Callback() {
            @Override
            public void onResponse(List<MemeApiHelper.Meme> memeUrls) {
                setAdapter(memeUrls);
            }
        });
    }

    /**
     * The grid is hidden until results come; a non-empty list goes through setAdapter, which also
     * hides the spinner, and an empty one shows the no-result text instead.
     */
    private void executeQuery(String query) {
        recycler.setVisibility(GONE);
        progressSpinner.setVisibility(VISIBLE);
        helper.search(query, new MemeApiHelper.Callback() {
            @Override
            public void onResponse(List<MemeApiHelper.Meme> memeUrls) {
                if (memeUrls.size() > 0) {
                    txt_noresult.setVisibility(GONE);
                    recycler.setVisibility(VISIBLE);
                    setAdapter(memeUrls);
                } else {
                    progressSpinner.setVisibility(GONE);
                    txt_noresult.setVisibility(VISIBLE);
                    recycler.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Builds a new adapter for each result set; a tap downloads the meme's previewMeme URL into
     * the cache directory, and the cast requires this view to sit in an Activity context.
     */
    private void setAdapter(List<MemeApiHelper.Meme> memes) {
        progressSpinner.setVisibility(GONE);
        recycler.setVisibility(VISIBLE);
        adapter = new MemeAdapter(memes, new MemeAdapter.Callback() {
            @Override
            public void onClick(MemeApiHelper.Meme meme) {
                DownloadMeme downloadMeme = new DownloadMeme((Activity) getContext(),
                        meme.previewMeme,
                        meme.name,
                        getContext().getCacheDir().getAbsolutePath(),
                        callback);
                downloadMeme.execute();
            }
        }, true);

        // GridLayoutManager extends LinearLayoutManager, which keeps the cast in the scroll
        // listener valid.
        recycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recycler.setAdapter(adapter);
    }


    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // Uses the search view's window token, so the keyboard is hidden for the window holding
        // this view.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    private void initScrollListener() {
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Null until setAdapter has set a layout manager, hence the null check below.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                //Load the next page once the last item is fully visible
                if (adapter != null) {
                    if (!isLoading) {
                        // With 30 items the next page is requested once position 29 is fully
                        // visible; onScrolled keeps firing, and isLoading blocks repeat requests.
                        if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition()
                                == adapter.getList().size() - 1) {
                            loadMore();
                            // Setting the flag after loadMore returns still works, because the
                            // page arrives later through a callback on the main thread.
                            isLoading = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Appends the next page of the search in the box, or of popular results when it is empty.
     */
    private void loadMore(){
        if (adapter!=null) {
            // From 0 to 1, so the next request asks for pageIndex=1.
            offset = offset + 1;
            helper.setOffset(offset);
            MemeApiHelper.Callback onPage = new MemeApiHelper.Callback() {
                @Override
                public void onResponse(List<MemeApiHelper.Meme> memeUrls) {
                    // With 30 items and a page of 20, the insert covers positions 30 to 49; an
                    // empty page inserts nothing but still clears isLoading.
                    int oldsize = adapter.getList().size();
                    adapter.getList().addAll(memeUrls);
                    adapter.notifyItemRangeInserted(oldsize, memeUrls.size());
                    isLoading = false;
                }
            };
            // The current text in the box picks the source: paging continues the search, and an
            // empty box pages popular memes.
            if (searchView.getQuery().length() > 0)
                helper.search(searchView.getQuery().toString(), onPage);
            else
                helper.trends(onPage);
        }
    }
}
