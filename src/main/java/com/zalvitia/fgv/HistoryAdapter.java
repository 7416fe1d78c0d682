/*
 * Adapts a list of bookmark or history entries to rows showing title and URL. It keeps the list it
 * was given and edits that same list in remove, removeAll and update.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.icecream.R;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<HisBkBase> {

    private final Context context;
    private List<HisBkBase> values;

    public HistoryAdapter(Context context, List<HisBkBase> values) {
        super(context, R.layout.historyitem, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so layout params on the row's root element are not
            // applied.
            rowView = inflater.inflate(R.layout.historyitem, null);
        }
        TextView tvTitle = rowView.findViewById(R.id.title);
        TextView tvUrl = rowView.findViewById(R.id.url);
        tvTitle.setText(values.get(position).getTitle());
        tvUrl.setText(values.get(position).getUrl());
        return rowView;
    }

    @Override
    public void remove(HisBkBase obj) {
        // Edits the backing list directly and does not call notifyDataSetChanged.
        values.remove(obj);
    }

    public void removeAll() {
        values.clear();
    }

    /**
     * Matches by URL. An existing entry with the same URL only has its title replaced, so updating
     * URL X from title "Old" to "New" keeps one row. A URL not yet in the list is appended at the
     * end.
     */
    public void update(HisBkBase h) {
        String url = h.getUrl();
        for (HisBkBase it:values)
            if (url.equals(it.getUrl())) {
                it.setTitle(h.getTitle());
                return;
            }
        values.add(h);
    }
}
