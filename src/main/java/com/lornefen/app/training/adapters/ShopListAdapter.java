/*
 * Binds a list of Shopify Product objects to rows that show each product's title and its first
 * image, loaded through the shared ImageLoader. Rows are inflated once and then recycled. Each row
 * keeps its title view in a ViewHolder stored in the row's tag.
 */
package com.lornefen.app.training.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.shopify.buy.model.Product;
import com.lornefen.app.training.R;

import java.util.ArrayList;
import java.util.List;

public class ShopListAdapter extends ArrayAdapter<Product> {
    @SuppressWarnings("unused")
    private static final String TAG = "ShopListAdapter";

    Context context;
    int resource;
    List<Product> data = null;

    /**
     * The items are read from the same list that is passed to the base class, so both see the same
     * contents.
     */
    public ShopListAdapter(Context context, int resource, ArrayList<Product> objects) {
        super(context, resource, objects);
        this.context = context;
        this.data = objects;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // This fresh holder is kept only for a newly inflated row; for a recycled row it is
        // replaced by the one stored in the tag.
        ViewHolder holder = new ViewHolder();

        Product product = data.get(position);

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is always item_product, whatever resource id was passed to the
            // constructor.
            row = inflater.inflate(R.layout.item_product, parent, false);

            holder.title = (TextView)row.findViewById(R.id.item_product_title);
            row.setTag(holder);
        }
        else {
            holder = (ViewHolder)row.getTag();
        }


        holder.title.setText(product.getTitle());

        // Only the first image is loaded. Products without images clear the image view, which a
        // recycled row would otherwise keep.
        if (product.getImages().size() > 0) {
            ImageView image = (ImageView) row.findViewById(R.id.item_product_img);
            String imageUrl = product.getImages().get(0).getSrc();
            ImageLoader.getInstance().displayImage(imageUrl, image);
        } else {
            ImageLoader.getInstance().displayImage(null, (ImageView) row.findViewById(R.id.item_product_img));
        }

        return row;
    }



    static class ViewHolder
    {
        public TextView title;
        public ImageView image;
    }
}
