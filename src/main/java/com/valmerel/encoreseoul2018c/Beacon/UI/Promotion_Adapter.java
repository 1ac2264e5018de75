/*
 * Feeds a list of PromotionServer records into a list view, building one row per position from the
 * layout resource given to the constructor. Each row shows the company name and description and
 * loads the company logo through Picasso. Alternate rows get two different background colours, and
 * a badge is chosen from the record's reward and visit flags.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmerel.encoreseoul2018c.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Promotion_Adapter extends ArrayAdapter<PromotionServer> {
    private Context mContext;
    private int resourceId;
    /**
     * Keeps the same list reference that was passed to the constructor and to ArrayAdapter, so
     * changes made to that list show up in getView and getItems.
     */
    private ArrayList<PromotionServer> items;

    public Promotion_Adapter(Context context, int _resource, ArrayList<PromotionServer> _items) {
        super(context, _resource, _items);
        mContext = context;
        items = _items;
        resourceId = _resource;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View view = vi.inflate(resourceId, null);

        TextView title = (TextView) view.findViewById(R.id.tv_title);
        TextView subTitle = (TextView) view.findViewById(R.id.tv_subTitle);
        TextView done = (TextView) view.findViewById(R.id.tv_done);
        ImageView photo = (ImageView) view.findViewById(R.id.iv_photo);
        ImageView tabImg = (ImageView) view.findViewById(R.id.iv_isPromotion);
        RelativeLayout mainview = (RelativeLayout) view.findViewById(R.id.rl_main);


        // Even positions take the first colour and odd positions the second, so rows 0 and 2 share
        // one shade and rows 1 and 3 share the other.
        if(position%2==0){

            mainview.setBackgroundColor(Color.parseColor("#edeae5"));
        }else{
            mainview.setBackgroundColor(Color.parseColor("#f7f6f1"));
        }
        title.setText(items.get(position).companyName);
        subTitle.setText(items.get(position).description);
        done.setVisibility(View.GONE);

        // The logo URL is a fixed base address with companyLogo appended, so companyLogo is
        // treated as a path under that address.
        Picasso
                .with(mContext)
                .load("https://assets.example/".concat(items.get(position).companyLogo))
                .into(photo);
        tabImg.setImageResource(R.drawable.beacon_off);


        // A rewarded record shows the done label and hides the badge image.
        try {
            if (items.get(position).reward) {
                done.setVisibility(View.VISIBLE);
                tabImg.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Visit is checked after reward, so a visited record switches the badge to the on icon
        // even when the reward branch has already hidden it; otherwise the off icon set above
        // stays.
        if (items.get(position).visit) {
            tabImg.setImageResource(R.drawable.beacon_on);
        }
        return view;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<PromotionServer> getItems() {
        return items;
    }
}
