/*
 * Feeds a RecyclerView with header rows and app rows in two modes chosen by screen. In mode 2
 * there are two headers, at position 0 and at the static secondHeaderPosition, and each app row
 * has a checkbox tied to the hibernation flag in PreferenceProfile. In other modes only position 0
 * is a header, and each row shows whether its app is running. An app row's contents index is its
 * adapter position minus the header rows above it. forcedSelection marks rows that must show as
 * checked; binding applies these marks and clicks clear them, and both bind and click report
 * through the listener, which must be set before rows appear in mode 2.
 */
package com.ixvono.dozebatterysaver.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvono.dozebatterysaver.R;
import com.ixvono.dozebatterysaver.util.Data;
import com.ixvono.dozebatterysaver.util.Header;
import com.ixvono.dozebatterysaver.util.PreferenceProfile;
import com.ixvono.dozebatterysaver.util.Util;

import java.util.HashMap;
import java.util.List;

public class CardViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so removeItem changes the caller's list too.
     */
    List<Data> contents;
    List<Header> headers;
    Context context;
    int screen;
    /**
     * Null until setListener is called; mode 2 clicks and forced binds call it.
     */
    private mClickListener listener;
    /**
     * Shared by all instances. The caller sets it to the position of the second header, which
     * only mode 2 shows.
     */
    public static int secondHeaderPosition = 0;

    public void setListener(mClickListener mListener){
        listener = mListener;
    }

    public interface mClickListener {
        void checkChanged(String packageName, int pos, boolean isChecked);
    }

    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on

    private static final int TYPE_ITEM = 1;

    /**
     * Position 0 is always a header; secondHeaderPosition is a header only in mode 2. With
     * secondHeaderPosition 4, position 4 is a header on screen 2 and an item otherwise.
     */
    @Override
    public int getItemViewType(int position) {
        return position == secondHeaderPosition && screen == 2 ? TYPE_HEADER :
            (position == 0 ? TYPE_HEADER :
                 TYPE_ITEM);
    }

    @Override
    public int getItemCount() {
        // One extra row for each header.
        return contents.size() + headers.size();
    }

    public CardViewAdapter(Context context, List<Data> contents, List<Header> header, int screen) {
        this.context = context;
        this.contents = contents;
        this.screen = screen;
        this.headers = header;
    }

    /**
     * Keyed by adapter position minus one; an entry forces that row's checkbox on at bind time.
     */
    private HashMap<Integer, Boolean> forcedSelection = new HashMap<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;
        // Header rows use header_item; item rows use the small checkbox card in mode 2 and the
        // doze card with an info line otherwise.
        if(viewType==TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false);
            vh = new VHHeader(v);
        }
        else {
            if (screen == 2) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_small, parent, false);
                vh = new RecyclerViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_doze, parent, false);
                vh = new RecyclerViewHolder(v);
            }

        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof VHHeader) {
            VHHeader VHheader= (VHHeader)holder;
            // Position 0 takes the first header; any other header row takes the second.
            if(position==0)
                VHheader.txtTitle.setText(headers.get(position).getHeader());
            else
                VHheader.txtTitle.setText(headers.get(1).getHeader());
            VHheader.txtTitle.setTextColor(Color.BLACK);
        } else if (holder instanceof RecyclerViewHolder) {

            // Shifted by the header rows above it.
            final Data currentItem = getItem(position - (screen == 2 && position > secondHeaderPosition ? 2 : 1));

            // With secondHeaderPosition 4, position 2 maps to contents index 1, and position 5
            // maps to index 3, the first app after three running ones.
            RecyclerViewHolder VHitem = (RecyclerViewHolder) holder;

            VHitem.title.setText(currentItem.appName);
            VHitem.packageName.setText(currentItem.packageName);

            VHitem.icon.setImageDrawable(currentItem.icon);

            if(screen==2) {
                // Set on every bind because holders are recycled. A pending entry in
                // forcedSelection then overrides the stored value.
                VHitem.toggle.setChecked(PreferenceProfile.getInstance(context).getApp(currentItem.packageName));
                // Only the presence of an entry is tested. A forced row is also reported as
                // checked, so the listener stores it on every bind.
                if (forcedSelection.get(position-1) != null) {
                    VHitem.toggle.setChecked(true);
                    listener.checkChanged(currentItem.packageName, position-1,true);
                }
            }
            else{
                // The running state is checked fresh on each bind, so a rebind can turn a label
                // from Running to Hibernated.
                if(Util.getInstance(context).isPackageRunning(currentItem.packageName))
                    VHitem.infoApp.setText("Running");
                else
                    VHitem.infoApp.setText("Hibernated");
            }

        }
    }

    class VHHeader extends RecyclerView.ViewHolder {
        TextView txtTitle;
        public VHHeader(View itemView) {
            super(itemView);
            this.txtTitle = itemView.findViewById(R.id.txtHeader);
        }
    }

    /**
     * Takes a contents index, not an adapter position, and refreshes every row.
     */
    public void removeItem(int position) {
        contents.remove(position);
        notifyDataSetChanged();
    }

    private Data getItem(int position) {
        return contents.get(position);
    }

    /**
     * The full refresh makes the new entry visible, because onBindViewHolder is where forced
     * entries are applied.
     */
    public void setNewForcedSelection(int position, boolean value) {
        forcedSelection.put(position, value);
        notifyDataSetChanged();
    }

    /**
     * A missing entry counts as not checked.
     */
    public boolean isForcedPositionChecked(int position) {
        Boolean result = forcedSelection.get(position);
        return result == null ? false : result;
    }

    /**
     * toggle is set only in mode 2 and infoApp only in other modes; the other one stays null.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView packageName;
        public TextView infoApp;
        public ImageView icon;
        public CheckBox toggle;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            packageName = itemView.findViewById(R.id.packageName);
            icon = itemView.findViewById(R.id.icon);
            if (screen == 2) {
                toggle = itemView.findViewById(R.id.switch1);
                toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reports the checkbox's new state, using the package name read from the
                        // row's text. It then drops any forced entry, so later binds use the
                        // stored value instead.
                        listener.checkChanged(packageName.getText().toString(), getAdapterPosition(),toggle.isChecked() );
                        if (isForcedPositionChecked(RecyclerViewHolder.this.getAdapterPosition()-1)) {
                            forcedSelection.remove(RecyclerViewHolder.this.getAdapterPosition()-1);
                        }
                    }
                });
            } else {
                infoApp = itemView.findViewById(R.id.infoText);
            }

            // Tapping the row in mode 2 flips the checkbox by hand and reports it; in other modes
            // the tap does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (screen == 2) {
                        // Unchecking also drops a forced entry; checking does not add one.
                        if(toggle.isChecked()) {
                            toggle.setChecked(false);
                            listener.checkChanged(packageName.getText().toString(), getAdapterPosition(),false );

                            if (isForcedPositionChecked(RecyclerViewHolder.this.getAdapterPosition()-1)) {
                                forcedSelection.remove(RecyclerViewHolder.this.getAdapterPosition()-1);
                            }
                        }
                        else {
                            toggle.setChecked(true);
                            listener.checkChanged(packageName.getText().toString(), getAdapterPosition(),true );
                        }

                    }
                }
            });
        }
    }

}
