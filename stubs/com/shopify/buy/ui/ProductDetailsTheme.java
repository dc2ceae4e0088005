// Stand-in for the Shopify Buy SDK's com.shopify.buy.ui.ProductDetailsTheme: the style, accent
// colour and image-background choice for the product screen.
package com.shopify.buy.ui;

public class ProductDetailsTheme {

    public enum Style {
        DARK
    }

    private final Style style;
    private final int accentColor;
    private final boolean showProductImageBackground;

    public ProductDetailsTheme(Style style, int accentColor, boolean showProductImageBackground) {
        this.style = style;
        this.accentColor = accentColor;
        this.showProductImageBackground = showProductImageBackground;
    }

    @Override
    public String toString() {
        return "ProductDetailsTheme{" + style + ", accent=#" + Integer.toHexString(accentColor)
                + ", imageBackground=" + showProductImageBackground + "}";
    }
}
