/*
 * Shows phone contacts by name in a list widget and adds a fixed letter index and text filtering.
 * data holds the full list, and filteredData holds the list that getCount, getItem and getView
 * read. Both start as the same list. ContactFilter builds case-insensitive substring matches
 * against data, and publishResults swaps filteredData and asks the list to redraw.
 */
package com.app.rcn.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.app.rcn.dataModel.PhoneContact;
import com.app.rcn.views.customview.CustomBoldTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimpleAdapter extends BaseAdapter implements SectionIndexer, Filterable {

    /**
     * Each character is one section. getSections returns the characters as one-letter strings, and
     * getPositionForSection looks them up by index.
     */
    private static String sections = "abcdefghilmnopqrstuvz";
    private Context context;
    private List<PhoneContact> data;
    private List<PhoneContact> filteredData;
    private ContactFilter contactFilter;

    public SimpleAdapter(List<PhoneContact> data, Context ctx) {
        this.data = data;
        this.context = ctx;
        this.filteredData = data;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public PhoneContact getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the contact's hashCode, so ids are only as stable and distinct as
        // PhoneContact's hashCode.
        return filteredData.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // simple_list_item_1 supplies the TextView with id text1 that is filled below. A
            // recycled convertView skips inflation.
            v = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }
        PhoneContact item = getItem(position);
        TextView text = (TextView) v.findViewById(android.R.id.text1);
        text.setText(item.getName());
        return v;
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            // Scans the filtered list for the first name whose lowercased first character equals
            // the section letter. Section 2 is 'c', so it returns the first contact starting with
            // C or c. If nothing matches, it returns 0.
            if (getItem(i).getName().toLowerCase().charAt(0) == sections.charAt(section)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int arg0) {
        // Every position reports section 0, whatever its name.
        return 0;
    }

    @Override
    public Object[] getSections() {
        String[] sectionsArr = new String[sections.length()];
        for (int i = 0; i < sections.length(); i++)
            sectionsArr[i] = "" + sections.charAt(i);

        return sectionsArr;
    }

    @Override
    public Filter getFilter() {
        if (contactFilter == null) {
            contactFilter = new ContactFilter();
        }
        return contactFilter;
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint restores the full list, and results.values is the same
            // data reference.
            if (constraint != null && constraint.length() > 0) {
                // Both sides are lowercased with the default locale, so "an" matches "Daniel" and
                // "ANNA".
                constraint = constraint.toString().toLowerCase(Locale.getDefault());
                List<PhoneContact> mItems = new ArrayList<PhoneContact>();
                for (PhoneContact contact : data) {
                    if (contact.getName().toLowerCase(Locale.getDefault()).contains(constraint)) {
                        mItems.add(contact);
                    }
                }
                results.count = mItems.size();
                results.values = mItems;
            } else {
                results.count = data.size();
                results.values = data;

            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after filtering, so replacing the list here does not race with
            // getView.
            filteredData = (List<PhoneContact>) results.values;
            notifyDataSetChanged();
        }

    }


}
