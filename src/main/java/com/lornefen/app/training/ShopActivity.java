/*
 * Lists the shop's products and opens a product page for the one tapped. The product list is
 * fetched asynchronously in onCreate, and only when it arrives does displayProducts fill the
 * ListView. If a start product id is found in the launching intent or in the model cache, that
 * product opens straight away. Both the tap and the automatic opening go through
 * showProductDetails, which logs analytics and launches the Shopify product details screen.
 */
package com.lornefen.app.training;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientFactory;
import com.shopify.buy.model.Product;
import com.shopify.buy.ui.ProductDetailsBuilder;
import com.shopify.buy.ui.ProductDetailsTheme;
import com.lornefen.app.training.adapters.ShopListAdapter;
import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.utils.LornefenLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShopActivity extends AppCompatActivity {

    private static final String TAG = "ShopActivity";

    LornefenAnalytics analytics;
    LornefenModelNew mModel;

    /**
     * Intent extra naming a product to open on arrival; it is checked before the cached
     * startPathId1.
     */
    public static final String EXTRA_PRODUCT_ID = "com.lornefen.app.training.PRODUCT_ID";

    BuyClient mBuyClient = null;
    /**
     * Null until the product request succeeds; displayProducts and the list click handler both
     * read it, and neither runs before that.
     */
    List<Product> mProducts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = LornefenAnalytics.getInstance(this.getApplicationContext(), this.getApplication());
        analytics.trackScreen("Viewed Shop");

        setContentView(R.layout.activity_shop);

        // Toolbar
        final Toolbar shopToolbar = (Toolbar) findViewById(R.id.shop_toolbar);
        setSupportActionBar(shopToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Client settings come from string resources; the shop resource is passed as both the
        // first and the last argument.
        mBuyClient = BuyClientFactory.getBuyClient(
                getString(R.string.shopify_buy_client_shop),
                getString(R.string.shopify_buy_client_api_key),
                getString(R.string.shopify_buy_client_channel),
                getString(R.string.shopify_buy_client_shop));

        mModel = LornefenModelNew.getInstance(getApplicationContext());

        // Only the first page is requested, so later products are not listed. On failure the error
        // body is logged and the list stays empty.
        mBuyClient.getProductPage(1, new Callback<List<Product>>() {
            @Override
            public void success(List<Product> productList, Response response) {
                mProducts = productList;

                displayProducts();
            }

            @Override
            public void failure(RetrofitError error) {
                LornefenLogger.log(TAG, BuyClient.getErrorBody(error));
            }
        });
    }

    public void displayProducts() {
        // One theme shared by list taps and by the automatic opening below.
        final ProductDetailsTheme theme = new ProductDetailsTheme(
                ProductDetailsTheme.Style.DARK,
                ContextCompat.getColor(this, R.color.gradient_blue_end),
                true);

        // The adapter gets a copy in the same order, so a clicked position indexes mProducts
        // directly.
        ArrayList<Product> arrayListProducts = new ArrayList<Product>(mProducts);

        ShopListAdapter adapter = new ShopListAdapter(this, R.layout.item_product, arrayListProducts);
        ListView list = (ListView)findViewById(R.id.shop_list);
        // Without the list view, no adapter is set, but the start-product lookup below still runs.
        if (list != null) {
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showProductDetails(mProducts.get(position), theme);
                }
            });
        }

        // Find the correct product to view first, if specified
        Product startProduct = null;
        String startProductId = null;

        // If this activity has been launched with an intent, use that product id first, otherwise
        // fallback on the one stored in the model, if any
        Intent intent = getIntent();
        startProductId = intent.getStringExtra(EXTRA_PRODUCT_ID);
        // An empty or missing extra falls back to the cache, which the splash screen fills from a
        // deep link or push.
        if (TextUtils.isEmpty(startProductId)) {
            startProductId = mModel.mModelCache.startPathId1;
        }

        if (!TextUtils.isEmpty(startProductId)) {
            for (Product product : mProducts) {
                // Ids are compared ignoring case and the first match wins; when none matches, the
                // cached id is left as it was.
                if (startProductId.equalsIgnoreCase(product.getProductId())) {
                    startProduct = product;

                    // Clear this product id so the automatic display only happens the first time
                    mModel.mModelCache.clearStartPathId1();

                    break;
                }
            }
        }

        if (startProduct != null) {
            showProductDetails(startProduct, theme);
        }
    }

    private void showProductDetails(Product product, ProductDetailsTheme theme) {
        // Each opened product, tapped or automatic, is tracked with its product id.
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("Product", product.getProductId());
        analytics.trackEventWithProperties("Browsed a product", properties, false);

        ProductDetailsBuilder productDetails = new ProductDetailsBuilder(this, mBuyClient);
        Intent intent = productDetails
                .setShopDomain(mBuyClient.getShopDomain())
                .setProduct(product)
                .setTheme(theme)
                .setWebReturnToUrl(getString(R.string.shop_web_return_to_url))
                .setWebReturnToLabel(getString(R.string.shop_web_return_to_label))
                .build();

        // The builder's intent carries the client's shop domain, the product and the theme; it is
        // started for a result with request code 1.
        startActivityForResult(intent, 1);
    }
}
