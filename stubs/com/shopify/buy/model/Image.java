// Stand-in for the Shopify Buy SDK's com.shopify.buy.model.Image: one product image's URL.
package com.shopify.buy.model;

public class Image {

    private String src;

    private Image() {
    }

    public String getSrc() {
        return src;
    }
}
