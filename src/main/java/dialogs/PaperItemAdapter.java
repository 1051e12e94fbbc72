/*
 * Feeds a spinner or list with FontItem rows, each drawn in that item's own typeface. setItems
 * must supply the array before the view asks for a count, because getCount and getItem read only
 * that array, not ArrayAdapter's own list. A flag chosen at construction decides whether rows show
 * the font family name or the item name.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.editor.FontItem;
import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;

public class PaperItemAdapter extends ArrayAdapter {

    /**
     * Backing array for every row; getCount reads its length, so it must be non-null before the
     * adapter is used.
     */
    private FontItem[] items;
    private AppController activity;
    private boolean useDetailedLabel;
    private Context context;
    private TextView headerView;


    /**
     * The context must be the activity, because getView casts it to Activity for loading
     * typefaces.
     */
    public PaperItemAdapter(AppController applicationController, int resource, int textViewResourceId,
                            boolean useDetailedLabel,
                            MainAndroidActivity context) {
        super(context, resource, textViewResourceId);
        activity = applicationController;
        headerView = (TextView) context.findViewById(textViewResourceId);
        this.context = context;
        this.useDetailedLabel = useDetailedLabel;
    }

    @Override
    public FontItem getItem(int i) {
        // No range check: a position outside the array throws ArrayIndexOutOfBoundsException.
        return items[i];
    }


    public void setItems(FontItem[] items) {
        this.items = items;

    }

    @Override
    public int getCount() {
        return items.length;
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * The open drop-down uses the same row layout as the closed view.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    /**
     * Recycled rows keep their label in a ViewHolder tag, so findViewById runs only when a row is
     * first inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.paper_item, null);

            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.item_text);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the typeface; only the label text differs, family name versus item
        // name.
        if (useDetailedLabel) {
            holder.label.setTypeface(items[position].loadTypeface((Activity) context));
            holder.label.setText(items[position].getFamily().getName());
        } else {
            holder.label.setTypeface(items[position].loadTypeface((Activity) context));
            holder.label.setText(items[position].getName());
        }

        return convertView;
    }


    /**
     * Cached per row view to avoid repeated lookups.
     */
    private class ViewHolder {
        TextView label;
    }
}
