/*
 * Holds a sorted copy of the import entries, newest "date" first, and binds each one to a row with
 * its name, a fixed icon and the date as MM/dd/yyyy. setItems clears, refills and sorts the copy
 * through ImportDateComparator, then notifies the list. getView reuses one Date and one formatter
 * for every row.
 */
package app.imports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.library.helpers.GsonHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonObject;
import app.res.BlockIds;
import app.res.DrawableIds;
import app.res.LayoutIds;

public class ImportListAdapter extends BaseAdapter {
    /**
     * Static, so every new adapter overwrites it, and all instances inflate with the inflater from
     * the most recent constructor's context.
     */
    private static LayoutInflater inflater;
    private final SimpleDateFormat dateFormat;
    private final Date date;
    private final List items;

    public ImportListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Locale.US keeps the pattern's digits the same whatever the device locale.
        this.dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        this.date = new Date();
        this.items = new ArrayList();
    }

    public static int compareImports(JsonObject importFile, JsonObject other) {
        return compareImportDates(importFile, other);
    }

    // Newest imports first
    private static int compareImportDates(JsonObject importFile, JsonObject other) {
        long firstTime = GsonHelper.getLongForKey(importFile, "date", 0L);
        // Arguments are swapped on purpose to sort descending. With dates 100 and 200,
        // compare(a=100, b=200) returns Date(200).compareTo(Date(100)), which is positive, so 200
        // comes first. A missing date counts as 0 and sorts last.
        return new Date(GsonHelper.getLongForKey(other, "date", 0L)).compareTo(new Date(firstTime));
    }

    /**
     * A null list leaves the adapter empty. addAll copies the references, so sorting does not
     * reorder the caller's list.
     */
    public void setItems(List list) {
        this.items.clear();
        if (list != null) {
            this.items.addAll(list);
            Collections.sort(this.items, new ImportDateComparator());
        }
        notifyDataSetChanged();
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override // android.widget.Adapter
    public Object getItem(int i) {
        return this.items == null ? null : this.items.get(i);
    }

    @Override // android.widget.Adapter
    public long getItemId(int i) {
        // The position serves as the id, so ids are not stable across setItems calls.
        return i;
    }

    @Override // android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        View viewInflate = view == null ? inflater.inflate(LayoutIds.importListItem, viewGroup, false) : view;
        JsonObject importFile = (JsonObject) this.items.get(i);
        String name = GsonHelper.getStringForKey(importFile, "name", "");
        TextView textView = viewInflate.findViewById(BlockIds.itemName);
        textView.setText(name);
        // Visibility is set on each bind so a recycled row always shows its
        // text, icon and date.
        textView.setVisibility(View.VISIBLE);
        ImageView imageView = viewInflate.findViewById(BlockIds.itemIcon);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(DrawableIds.importIcon);
        // One shared Date is reset for each row instead of allocating a new one. A missing date
        // formats time 0.
        this.date.setTime(GsonHelper.getLongForKey(importFile, "date", 0L));
        String formattedDate = this.dateFormat.format(this.date);
        TextView dateText = viewInflate.findViewById(BlockIds.itemDate);
        dateText.setText(formattedDate);
        dateText.setVisibility(View.VISIBLE);
        return viewInflate;
    }
}
