/*
 * Lists and deletes the stored brochures through the ProductManager methods it inherits, always
 * with the brochure product type, behind one shared instance.
 */
package app.brochures.catalog.product;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.catalog.product.BrochureProduct;
import app.catalog.product.ProductManager;
import app.catalog.product.ProductType;

/**
 * The downloaded Sollazo brochures, as stored by ProductManager.
 */
public class ProductCatalog extends ProductManager
{
    private static ProductCatalog instance;

    /**
     * Synchronized, so threads calling at once still share a single lazily created catalog.
     */
    public static synchronized ProductCatalog getInstance()
    {
        if (instance == null)
        {
            instance = new ProductCatalog();
        }
        return instance;
    }

    public List<BrochureProduct> getBrochures(Activity activity)
    {
        // A fresh list each call; removing entries from it leaves the stored products alone.
        List<BrochureProduct> brochures = new ArrayList<>();
        for (Object product : getProductList(activity, ProductType.WISProductTypeBrochure))
        {
            // Every entry of the brochure list must be a BrochureProduct, or this cast throws
            // ClassCastException.
            brochures.add((BrochureProduct) product);
        }
        return brochures;
    }

    public void deleteBrochure(Context context, int brochureId)
    {
        deleteProduct(context, ProductType.WISProductTypeBrochure, brochureId);
    }
}
