/*
 * Full-screen picker that lists countries with their dial codes. The list comes from the caller
 * or, when none is given, from a bundled JSON raw resource. Each search keystroke cancels and
 * reposts one shared Runnable 256 ms later, which runs the adapter's prefix filter on the country
 * name. The filter swaps the adapter's visible list when its results are published. Tapping a row
 * passes that LocaleData to the listener and dismisses the dialog. The master list is shared by
 * the adapter and getLocaleData, and it is filled in the constructor before the adapter is
 * notified.
 */
package com.it.securesystem.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.it.securesystem.R;
import com.it.securesystem.data.common.LocaleData;
import com.it.securesystem.support.Debug;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class CountryCodePickerDialog {

    private final static String TAG = CountryCodePickerDialog.class.getSimpleName();
    private final Dialog mDialog;
    private final SearchView mSearchView;
    private TextView mTvTitle;
    /**
     * Master list. The adapter holds the same object, so entries added here in the constructor
     * become its data without copying.
     */
    private final List<LocaleData> mLocaleData = new ArrayList<>();
    /**
     * The field initializer passes this before the constructor body runs; the adapter only stores
     * it and calls dismiss later.
     */
    private final Adapter mAdapter = new Adapter(mLocaleData, this);

    private final Handler mHandler = new Handler();
    /**
     * One reused Runnable lets removeCallbacks cancel the pending filter before a new query is
     * posted.
     */
    private final Runnable mRunnable = new Runnable(mAdapter);

    public CountryCodePickerDialog(Context context, OnCountryChooseListener listener, List<LocaleData> data) {

        // A null or empty list falls back to the countries in the raw resource.
        if (data == null || data.isEmpty())
            mLocaleData.addAll(readCountriesData(context));
        else
            mLocaleData.addAll(data);

        mDialog = new Dialog(context, R.style.full_screen_dialog);
        mDialog.setContentView(R.layout.dialog_country_code_picker);

        RecyclerView recyclerView = mDialog.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));


        mAdapter.setListener(listener);

        mTvTitle = mDialog.findViewById(R.id.tvTitle);

        mSearchView = mDialog.findViewById(R.id.searchView);
        mSearchView.setOnCloseListener(() -> {
            mTvTitle.setVisibility(View.VISIBLE);
            // Returning false keeps SearchView's default close handling, and the title is shown
            // again.
            return false;
        });

        mSearchView.setOnSearchClickListener((v) -> mTvTitle.setVisibility(View.INVISIBLE));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText != null) {
                    // Debounce. If a user types "f", "fr" and "fra" within 256 ms of each other,
                    // the earlier posts are removed and only "fra" is filtered, 256 ms after the
                    // last keystroke.
                    mHandler.removeCallbacks(mRunnable);
                    mRunnable.setSequence(newText);
                    mHandler.postDelayed(mRunnable, 256);
                }
                return false;
            }
        });

        // The window is stretched to fill the screen and its background made transparent, so the
        // layout supplies all of the visible styling.
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the whole resource as UTF-8 text in 1024-char chunks, then parses it with Gson as a
     * list of LocaleData. On an I/O error the exception is logged and whatever text was read is
     * still parsed. Gson returns null for empty text, and that result passes through
     * CollectionUtils.nonNull.
     */
    public static List<LocaleData> readCountriesData(Context context) {
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            try (InputStream is = context.getResources().openRawResource(R.raw.countrycodes)) {
                Reader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            }
        } catch (UnsupportedEncodingException ex) {
            Debug.LogE(TAG, ex);
        } catch (IOException ex) {
            Debug.LogE(TAG, ex);
        }
        String jsonStr = StringUtils.nonNull(writer.toString());
        return CollectionUtils.nonNull(new Gson().fromJson(jsonStr, new TypeToken<List<LocaleData>>() {
        }.getType()));
    }


    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Linear scan that returns the first entry whose dial code and country name both match through
     * StringUtils.trimEquals, or null when none matches.
     */
    public LocaleData getLocaleData(String dialCode, String name) {
        for (LocaleData data : mLocaleData) {
            if (StringUtils.trimEquals(data.getDialCode(), dialCode) &&
                    StringUtils.trimEquals(data.getCountryName(), name))
                return data;
        }
        return null;
    }

    public void show() {
        // After 128 ms the query is reset to "" and submitted, which fires onQueryTextChange and
        // so restores the full list. The search field is also collapsed if it was left expanded.
        mSearchView.postDelayed(() -> {
            mSearchView.setQuery("", true);
            if (!mSearchView.isIconified()) mSearchView.setIconified(true);
        }, 128);

        mTvTitle.setVisibility(View.VISIBLE);
        mDialog.show();
    }


    @FunctionalInterface
    public interface OnCountryChooseListener {
        void onClick(LocaleData data);
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTvName;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.tvName);
        }
    }

    /**
     * This inner class is named Runnable but implements java.lang.Runnable, which is why the
     * Handler accepts it. It filters with whatever text was set last.
     */
    private class Runnable implements java.lang.Runnable {

        private CharSequence sequence;
        private final Adapter adapter;

        Runnable(Adapter adapter) {
            this.adapter = adapter;
        }

        private void setSequence(CharSequence sequence) {
            this.sequence = sequence;
        }

        @Override
        public void run() {
            // Each run creates a new Filter from getFilter and filters asynchronously.
            adapter.getFilter().filter(sequence);
        }
    }

    private static class Adapter extends RecyclerView.Adapter<ViewHolder> implements Filterable {

        private final List<LocaleData> mData;
        private List<LocaleData> mFilteredData;
        private OnCountryChooseListener mListener;
        private final CountryCodePickerDialog mDialog;

        public Adapter(List<LocaleData> data, CountryCodePickerDialog dialog) {
            mData = data;
            // At first the visible list is the master list itself. It is swapped for a filtered
            // list only in publishResults.
            mFilteredData = mData;
            mDialog = dialog; // so that we can call dismiss method
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_country, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final LocaleData data = mFilteredData.get(position);
            // The row label is the capitalized country name followed by the dial code in
            // parentheses.
            String name = StringUtils.capitalize(data.getCountryName(), true, null)
                    .concat(" (")
                    .concat(data.getDialCode())
                    .concat(")");
            holder.mTvName.setText(name);
            // The listener is optional, but the dialog is dismissed either way.
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null)
                    mListener.onClick(data);
                mDialog.dismiss();
            });
        }

        @Override
        public int getItemCount() {
            return mFilteredData.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence searchText) {
                    // This runs on a worker thread, so the adapter's list is replaced only in
                    // publishResults. An empty query restores the full list.
                    final List<LocaleData> filteredData;
                    if (searchText.length() < 1) {
                        filteredData = mData;
                    } else {
                        final ArrayList<LocaleData> data = new ArrayList<>();
                        final String query = searchText.toString().toLowerCase().trim();
                        for (final LocaleData localeData : mData) {
                            // Case-insensitive prefix match on the trimmed name. A query of " Ge"
                            // becomes "ge", which matches "Germany" but not "Algeria".
                            if (localeData.getCountryName().toLowerCase().trim().startsWith(query)) {
                                data.add(localeData);
                            }
                        }
                        filteredData = data;
                    }
                    final FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredData;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // This cast holds in both branches: the empty-query branch returns the master
                    // list, which was created as an ArrayList.
                    mFilteredData = (ArrayList<LocaleData>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }


        public void setListener(OnCountryChooseListener listener) {
            mListener = listener;
        }
    }
}
