// Stand-in for the Shopify Buy SDK's com.shopify.buy.ui.ProductDetailsBuilder: build() gives an
// ACTION_VIEW intent on the product's page, https://<shop domain>/products/<product id>.
package com.shopify.buy.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.model.Product;

public class ProductDetailsBuilder {

    private final BuyClient buyClient;
    private String shopDomain;
    private Product product;
    // Theme and web return settings configure the SDK's own product screen, which the view
    // intent does not open; they are kept only as given.
    private ProductDetailsTheme theme;
    private String webReturnToUrl;
    private String webReturnToLabel;

    public ProductDetailsBuilder(Context context, BuyClient buyClient) {
        this.buyClient = buyClient;
    }

    public ProductDetailsBuilder setShopDomain(String shopDomain) {
        this.shopDomain = shopDomain;
        return this;
    }

    public ProductDetailsBuilder setProduct(Product product) {
        this.product = product;
        return this;
    }

    public ProductDetailsBuilder setTheme(ProductDetailsTheme theme) {
        this.theme = theme;
        return this;
    }

    public ProductDetailsBuilder setWebReturnToUrl(String webReturnToUrl) {
        this.webReturnToUrl = webReturnToUrl;
        return this;
    }

    public ProductDetailsBuilder setWebReturnToLabel(String webReturnToLabel) {
        this.webReturnToLabel = webReturnToLabel;
        return this;
    }

    /** The shop domain set here, else the client's. */
    public Intent build() {
        String domain = shopDomain != null ? shopDomain : buyClient.getShopDomain();
        String productId = product == null ? "" : product.getProductId();
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://" + domain + "/products/" + Uri.encode(productId)));
    }
}
