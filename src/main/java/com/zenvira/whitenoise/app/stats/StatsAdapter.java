/*
 * Feeds a RecyclerView with listening-session records grouped under date headings. setItems turns
 * a list of WNStatsData records into one flat list that mixes header strings and records. It adds
 * a header whenever a record starts a new day or runs past midnight, and reports each change with
 * range notifications. getItemViewType tells the two kinds apart by runtime type, and
 * onCreateViewHolder picks the matching layout. onBindViewHolder fills either a header title or a
 * record card showing the name, a colour bar, coloured start and end times, a bold duration and a
 * share button.
 */
package com.zenvira.whitenoise.app.stats;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.stats.StatsEngine;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.PanelIds;

public class StatsAdapter extends BaseRecyclerAdapter {

    /**
     * Flat display list in which String entries are date headers and WNStatsData entries are
     * records; only setItems fills it.
     */
    private final List items;
    /**
     * Short locale time format used for the start and end of a session.
     */
    private final DateFormat timeFormat;
    /**
     * Formats header text; the pattern assigned last in the constructor is the one that applies.
     */
    private DateFormat dateFormat;

    StatsAdapter(Context context) {
        super(context);

        items = new ArrayList<>();
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        dateFormat = new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.getDefault());
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 comes from getItemViewType for String entries; every other type gets a
        // record card.
        if (viewType == 0) {
            View view = LayoutInflater.from(mContext).inflate(LayoutIds.statsHeader, parent, false);
            return new HeaderViewHolder(view);
        }

        View view = LayoutInflater.from(mContext).inflate(LayoutIds.statsItem, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder h = (HeaderViewHolder) holder;
            String title = (String) getItem(position);
            h.titleText.setText(title);
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder h = (ItemViewHolder) holder;
            WNStatsData data = (WNStatsData) getItem(position);

            h.nameText.setText(data.name);

            // A stored colour of 0 means none and shows white; any other value is made opaque by
            // setting the alpha byte, so 0x3366CC becomes 0xFF3366CC.
            int color = data.color;
            if (color != 0) {
                color = color | 0xFF000000;
            } else {
                color = 0xFFFFFFFF;
            }
            h.colorBar.setBackgroundColor(color);

            // The end time is the start plus the session minutes, so 10:30 pm plus 90 minutes
            // gives 12:00 am; a date that can't be parsed falls back to now, so the row still
            // shows a span.
            Date start = DBUtils.getDateFromSqlDate(data.date);
            if (start == null) {
                start = new Date();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            calendar.add(Calendar.MINUTE, (int) data.minutes);
            Date end = calendar.getTime();

            String formattedStart = timeFormat.format(start).toLowerCase();
            String formattedEnd = (timeFormat.format(end).toLowerCase()).toLowerCase();

            // Colours are applied by searching the joined text, with the start in green and the
            // end in red. indexOf returns the first match, so when both times format the same, as
            // with 0 minutes, both spans cover the first time.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(String.format("%s to %s", formattedStart, formattedEnd));
            int startIndex = spannableStringBuilder.toString().indexOf(formattedStart);
            if (startIndex >= 0) {
                int endIndex = startIndex + formattedStart.length();
                spannableStringBuilder.setSpan(new ForegroundColorSpan(ColorUtils.hexToColor("#009E00")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            startIndex = spannableStringBuilder.toString().indexOf(formattedEnd);
            if (startIndex >= 0) {
                int endIndex = startIndex + formattedEnd.length();
                spannableStringBuilder.setSpan(new ForegroundColorSpan(ColorUtils.hexToColor("#E94B4B")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            h.timeText.setText(spannableStringBuilder);

            // The lower-cased duration is bolded where it appears inside the localized format
            // string; if the formatted text doesn't contain it, no span is set.
            String description = Utils.getTimeFullDescription(mContext, data.minutes, false).toLowerCase();
            SpannableString spannableString = new SpannableString(String.format(mContext.getString(PanelIds.statsDurationFormat), description));
            startIndex = spannableString.toString().indexOf(description);
            if (startIndex >= 0) {
                int endIndex = startIndex + description.length();
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            h.durationText.setText(spannableString);
            // The listener is reset on every bind, so a recycled card shares the record it now
            // shows.
            h.shareButton.setOnClickListener(v1 -> StatsAdapter.this.shareStats(data, v1));
        }
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null, which getItemViewType treats as a record.
        if (position < 0 || position >= items.size())
            return null;

        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        if (obj instanceof String)
            return 0;

        return 1;
    }

    @Override
    public long getItemId(int position) {

        // Ids come from content, not position: a record hashes data.id + data.date and a header
        // hashes its text, so the same entry keeps its id across setItems calls. Any other item
        // falls back to its position.
        Object obj = getItem(position);
        if (obj instanceof WNStatsData) {
            WNStatsData data = (WNStatsData)obj;
            return (data.id + data.date).hashCode();
        } else if (obj instanceof String) {
            return ((String)obj).hashCode();
        }

        return position;
    }

    /**
     * Rebuilds the display list from records, each of which must be a WNStatsData or the cast
     * throws; a null or empty list just clears it.
     */
    public void setItems(List data) {

        int prevCount = items.size();
        items.clear();

        // Old rows are reported removed before any new ones are reported inserted.
        if (data == null || data.size() <= 0) {

            if (prevCount > 0) {
                notifyItemRangeRemoved(0, prevCount);
            }
        } else {

            if (prevCount > 0) {
                notifyItemRangeRemoved(0, prevCount);
            }

            // One Calendar is reused for every record: it is set to the start to read the start
            // day, then moved on by the minutes to read the end day.
            Calendar start = Calendar.getInstance();

            // Day of year on which the previous kept record ended; 0 means there is none yet,
            // since DAY_OF_YEAR starts at 1.
            int dayOfYearBefore = 0;

            for(int i = 0; i < data.size(); ++i) {
                WNStatsData item = (WNStatsData)data.get(i);
                Date date = DBUtils.getDateFromSqlDate(item.date);
                // A record whose date can't be parsed is skipped, with no header and no row.
                if (date != null) {
                    int firstRow = items.size();
                    start.setTime(date);

                    int startDay = start.get(Calendar.DAY_OF_YEAR);

                    start.add(Calendar.MINUTE, (int)item.minutes);
                    int endDay = start.get(Calendar.DAY_OF_YEAR);
                    Date endDate = start.getTime();

                    // A session that crosses midnight, such as one starting at 11:30 pm and
                    // lasting 60 minutes, always gets its own header in the form start date - end
                    // date.
                    if (endDay != startDay) {
                        // Date split
                        String startString = dateFormat.format(date);
                        String endString = dateFormat.format(endDate);
                        String newEntry = String.format(Locale.US, "%s - %s", startString, endString);

                        items.add(newEntry);
                    } else {
                        // Same day
                        if (dayOfYearBefore != 0 && dayOfYearBefore == startDay) {
                            // Do nothing
                        } else {
                            // A same-day record gets a date header only when the previous record
                            // ended on another day, so consecutive records from one day share a
                            // single header.
                            items.add(dateFormat.format(date));
                        }
                    }

                    items.add(item);
                    // The rows just added: a header, if one was needed, and the record.
                    notifyItemRangeInserted(firstRow, items.size() - firstRow);

                    // Keeping the end day means a record that starts on the day a previous session
                    // ran into sits under that session's range header.
                    dayOfYearBefore = endDay;
                }
            }
        }

    }

    private void shareStats(WNStatsData data, View v) {
        // Sharing is handed to StatsEngine with the adapter's context and the bound record.
        StatsEngine.shareListeningStats(this.mContext, data);
    }

    private static class HeaderViewHolder extends BaseRecyclerAdapter.ViewHolder {
        TextView titleText;

        HeaderViewHolder(View view) {
            super(view);

            titleText = view.findViewById(BlockIds.statsTitle);
        }
    }

    private static class ItemViewHolder extends BaseRecyclerAdapter.ViewHolder {

        CardView card;
        View colorBar;
        TextView timeText;
        TextView nameText;
        TextView durationText;
        ImageButton shareButton;

        ItemViewHolder(View view) {
            super(view);

            card = view.findViewById(BlockIds.statsCard);
            colorBar = view.findViewById(BlockIds.statsColor);
            // The time range is read from the view whose id is the same one the header uses for
            // its title.
            timeText = view.findViewById(BlockIds.statsTitle);
            nameText = view.findViewById(BlockIds.statsName);
            durationText = view.findViewById(BlockIds.statsDuration);
            shareButton = view.findViewById(BlockIds.statsShare);

        }
    }
}
