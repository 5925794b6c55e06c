/*
 * Turns a list of titled sections into one flat list. It walks the sections in order, taking each
 * one's size (its rows plus one header) off the position until the position falls inside a
 * section. getItem, getItemViewType and getView all use this same walk, so they agree on which
 * positions are headers. View types put the header at 0 and shift each section's own types past
 * those of the sections before it.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.res.BlockIds;
import app.res.LayoutIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list, each under a header row: header, its rows, next header,
 * and so on. Headers can't be clicked. Sections are added before the adapter is set on a list;
 * changes in a section show after notifyDataSetChanged here.
 */
public class SectionListAdapter extends BaseAdapter {

    /**
     * Section types are shifted to start at 1, so no section row can get this value.
     */
    private static final int TYPE_HEADER = 0;

    private final Context context;
    private final List<String> titles = new ArrayList<>();
    /**
     * Index i here belongs with index i of titles; addSection is the only place that appends, so
     * the two lists stay the same length.
     */
    private final List<Adapter> sections = new ArrayList<>();

    public SectionListAdapter(Context context) {
        this.context = context;
    }

    public void addSection(String title, Adapter adapter) {
        this.titles.add(title);
        this.sections.add(adapter);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty section still adds its header; sections with 3 and 0 rows give 4 + 1 = 5.
        int count = 0;
        for(Adapter adapter : this.sections) {
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Example with sections of 2 and 3 rows: position 4 is not inside the first section (size
        // 3), so it becomes 1. In the second section that is past the header, so the result is the
        // second adapter's item 0.
        for(int i = 0; i < this.sections.size(); i++) {
            Adapter adapter = this.sections.get(i);
            int size = adapter.getCount() + 1;
            if(position == 0) {
                return this.titles.get(i);
            }
            if(position < size) {
                return adapter.getItem(position - 1);
            }
            position -= size;
        }
        // Positions past the last row, and every position when no section was added, give null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The flat position serves as the id, so ids move when a section above gains or loses
        // rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The header type plus the types of every section, each section's types after the ones
        // before it.
        int total = 1;
        for(Adapter adapter : this.sections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = TYPE_HEADER + 1;
        for(Adapter adapter : this.sections) {
            int size = adapter.getCount() + 1;
            if(position == 0) {
                return TYPE_HEADER;
            }
            if(position < size) {
                int type = adapter.getItemViewType(position - 1);
                // Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted. If the
                // first section has 2 types, its type 1 becomes 2 and the second section's type 0
                // becomes 3.
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            typeOffset += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only headers are reported disabled; each section adapter's own isEnabled is not asked.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for(int i = 0; i < this.sections.size(); i++) {
            Adapter adapter = this.sections.get(i);
            int size = adapter.getCount() + 1;
            if(position == 0) {
                // ListView hands back only views of the same type, and type 0 belongs only to
                // headers, so a non-null convertView here is a header.
                View header = convertView;
                if(header == null) {
                    header = LayoutInflater.from(this.context).inflate(LayoutIds.sectionHeader, parent, false);
                }
                TextView title = header.findViewById(BlockIds.sectionTitle);
                title.setText(this.titles.get(i));
                return header;
            }
            if(position < size) {
                // The section adapter gets its local position; shifted types keep recycled views
                // within that section.
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
