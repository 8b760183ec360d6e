/*
 * Binds a list of AirportItem labels to ListView rows for MainActivity. Each row shows the label
 * and a favorite checkbox whose clicks go to MainActivity.updateFavoriteCheckbox, and tapping the
 * row opens the airport details. The checkbox starts checked when the label appears in the
 * database's in-memory favorites list.
 */
package doug.nasc.aircode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class AirportAdapter extends BaseAdapter {

    Context context;
    /**
     * This is the same list MainActivity fills and clears before it calls notifyDataSetChanged.
     */
    ArrayList<AirportItem> items;
    MainActivity activity;

    public AirportAdapter(MainActivity activity, Context context, ArrayList<AirportItem> items) {
        this.context = context;
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position also serves as the id, because rows carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call, and convertView is not used.
        View viewItem = inflater.inflate(R.layout.items, null);

        TextView name = viewItem.findViewById(R.id.name);
        final CheckBox favoriteCheckBox = viewItem.findViewById(R.id.rm_btn);

        final AirportItem item = items.get(position);

        name.setText(item.getText());
        favoriteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.updateFavoriteCheckbox(item.text, favoriteCheckBox);
            }
        });

        // The match is on the full label text, such as "ABC - place", which is the same "code -
        // place" form that loadFavorites builds. Only the checked case is set, because a freshly
        // inflated row starts unchecked.
        if (activity.database.favorites.contains(item.text)) favoriteCheckBox.setChecked(true);

        viewItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showAirportDetails(item.text);
            }

        });

        return viewItem;
    }


}
