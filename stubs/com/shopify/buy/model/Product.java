// Stand-in for the Shopify Buy SDK's com.shopify.buy.model.Product: id, title and images, as
// BuyClient reads them from the shop's products.json.
package com.shopify.buy.model;

import java.util.Collections;
import java.util.List;

public class Product {

    // Shopify sends the id as a JSON number; it is kept as its text.
    private String id;
    private String title;
    private List<Image> images;

    private Product() {
    }

    public String getProductId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** Never null: a product sent without images has an empty list. */
    public List<Image> getImages() {
        return images == null ? Collections.<Image>emptyList() : images;
    }
}
