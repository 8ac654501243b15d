/*
 * Stores brochures and publications under the app's private files directory and keeps an index of
 * them. getProductDirectory gives each product type its own folder. That folder holds one
 * subfolder per product id, with Pages, Resources and index.html inside, plus an index.json that
 * maps ids to product objects through Gson. createProduct parses incoming JSON, creates the
 * folders, writes index.html and then rewrites index.json. loadProducts reads that index, and
 * deleteProduct, getProductJson and getProductList go through it, so index.json is the state they
 * share. getDownloadItems turns a stored product into download requests, and the open helpers hand
 * a URL to a viewer, browser or Custom Tab.
 */
package app.catalog.product;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.download.DownloadRequest;
import de.sollazo.weekliwebwidgets.download.Downloader;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProductManager class can be used for creating, deleting products for
 * <b>WISProductTypeBrochure</b> type,
 * <b>WISProductTypePublication</b> type,
 */
public class ProductManager
{
    protected WebView webView;
    protected Activity activity;
    protected ProductType productType;
    protected String baseUrl;
    protected String title;

    /**
     * Create download items for product. Items will not be downloaded yet.
     */
    public static ArrayList<DownloadRequest> getDownloadItems(Object product, ProductType productType, Context activity)
    {
        // An empty list, not null, is returned for a null product. The cast below must match
        // productType or a ClassCastException is thrown, and any other type also yields an empty
        // list.
        ArrayList<DownloadRequest> downloadItems = new ArrayList<>();
        if (product == null)
        {
            return downloadItems;
        }

        String productDirectory = getProductDirectory(activity, productType);

        switch (productType)
        {
            case WISProductTypeBrochure:
                BrochureProduct brochureProduct = (BrochureProduct) product;

                // Example: for brochure id 42 the target is the brochure directory plus "/42/", so
                // pages go to ".../42/Pages/" and resources to ".../42/Resources/". These are the
                // folders createProduct creates and that parseBrochure uses for each file's path.
                productDirectory = productDirectory + "/" + brochureProduct.getId() + "/";

                // One request per page in list order, then one per resource. Each request carries
                // only the source URL and the target folder.
                for (BrochureProduct.BrochurePage page : brochureProduct.getPages())
                {
                    DownloadRequest downloadItem = new DownloadRequest();
                    downloadItem.setUrl(page.getUrl());
                    downloadItem.setPath(productDirectory + "Pages/");
                    downloadItems.add(downloadItem);
                }

                for (BrochureProduct.BrochureResource resource : brochureProduct.getResources())
                {
                    DownloadRequest downloadItem = new DownloadRequest();
                    downloadItem.setUrl(resource.getUrl());
                    downloadItem.setPath(productDirectory + "Resources/");
                    downloadItems.add(downloadItem);
                }
                break;
            case WISProductTypePublication:
                Publication publicationProduct = (Publication) product;

                // Same layout as brochures, under the publication directory.
                productDirectory = productDirectory + "/" + publicationProduct.getId() + "/";

                for (Publication.PublicationPage page : publicationProduct.getPages())
                {
                    DownloadRequest downloadItem = new DownloadRequest();
                    downloadItem.setUrl(page.getUrl());
                    downloadItem.setPath(productDirectory + "Pages/");
                    downloadItems.add(downloadItem);
                }

                for (Publication.PublicationResource resource : publicationProduct.getResources())
                {
                    DownloadRequest downloadItem = new DownloadRequest();
                    downloadItem.setUrl(resource.getUrl());
                    downloadItem.setPath(productDirectory + "Resources/");
                    downloadItems.add(downloadItem);
                }
                break;

        }

        return downloadItems;
    }

    /**
     * Order follows HashMap iteration, which is neither id order nor insertion order.
     */
    private static ArrayList<Object> listValues (HashMap<Integer,Object> map) {
        ArrayList<Object> list = new ArrayList<>();

        for( Map.Entry<Integer,Object> entry : map.entrySet() )
            list.add(entry.getValue());

        return list;
    }

    /**
     * Only brochures are converted. For publications, or a null product, the result is an empty
     * JSONObject. Pages are run through Gson and parsed again so they sit as a nested JSONArray,
     * not as a string.
     */
    private static JSONObject toJson(Object product, ProductType productType) throws JSONException
    {
        JSONObject result = new JSONObject();
        switch (productType)
        {
            case WISProductTypeBrochure:
                BrochureProduct brochureProduct = (BrochureProduct) product;
                if (brochureProduct != null)
                {
                    result.put("id", brochureProduct.getId());
                    result.put("title", brochureProduct.getTitle());
                    result.put("validFrom", brochureProduct.getValidFrom());
                    result.put("validTo", brochureProduct.getValidTo());
                    result.put("onlineTo", brochureProduct.getOnlineTo());
                    result.put("numberOfPages", brochureProduct.getNumberOfPages());
                    result.put("distributorName", brochureProduct.getDistributorName());
                    result.put("coverImageURL", brochureProduct.getCoverImageUrl());
                    result.put("pages", new JSONArray(new Gson().toJson(brochureProduct.getPages())));
                }
                break;
        }
        return result;
    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for the URL,
     * and that exception reaches the caller.
     */
    public static void openInBrowser(Activity activity, String setUrl)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(setUrl));
        activity.startActivity(browserIntent);
    }

    /**
     * The extra keys are the names the receiving activity reads. productType is passed as an int,
     * not as the enum. documentBrowserConf must be Serializable or Parcelable for putExtra to
     * accept it.
     */
    public static void openDocumentBrowser(Activity activity, String url, int productId, int productType, WISDocumentBrowserConf documentBrowserConf)
    {
        Intent intent = new Intent(activity, WISWebDocumentActivity.class);
        intent.putExtra("brochureUrlTag", url);
        intent.putExtra("identifierTag", productId);
        intent.putExtra("productTypeTag", productType);
        intent.putExtra("documentBrowserConf", documentBrowserConf);
        activity.startActivity(intent);
    }

    /**
     * Deletes the product folder first, then removes the id from the index and rewrites
     * index.json. For an unknown id, the folder step is skipped but the index is still written
     * back unchanged.
     */
    public static void deleteProduct(Context applicationContext, ProductType productType, int productId)
    {
        HashMap<Integer, Object> productList = loadProducts(applicationContext, productType);

        switch (productType)
        {
            case WISProductTypeBrochure:
                BrochureProduct productToDelete = (BrochureProduct) productList.get(productId);
                if (productToDelete != null)
                {
                    Downloader.deleteRecursive(ProductManager.getProductDirectory(applicationContext, productType) + "/" + productToDelete.getId());
                }
                break;
            case WISProductTypePublication:
                Publication productToDelete2 = (Publication) productList.get(productId);
                if (productToDelete2 != null)
                {
                    Downloader.deleteRecursive(ProductManager.getProductDirectory(applicationContext, productType) + "/" + productToDelete2.getId());
                }
                break;
        }

        // Removing an absent key is a no-op on HashMap.
        productList.remove(productId);
        Gson gson = new Gson();
        TextFiles.writeFile(gson.toJson(productList), ProductManager.getProductDirectory(applicationContext, productType) + "/index.json");
    }

    /**
     * Creates the directory along with any missing parents. A failure is only logged, so callers
     * go on and a later write into that folder fails instead. Product types other than the two
     * handled ones return without logging.
     */
    private static void ensureDirectory(String dirPath, ProductType productType)
    {
        File dir = new File(dirPath);

        if (!dir.exists())
        {
            if (!dir.mkdirs())
            {
                String type = "";

                switch (productType)
                {
                    case WISProductTypeBrochure:
                        type = "WISBrochureProduct";
                        // dirPath is reused to hold the log message.
                        dirPath = "Directory: " + dirPath + " was not created.";
                        break;
                    case WISProductTypePublication:
                        type = "WISPublicationProduct";
                        dirPath = "Directory: " + dirPath + " was not created.";
                        break;
                    default:
                        return;
                }
                Log.e(type, dirPath);
            }
        }
    }

    public static boolean isValidUrl(String str)
    {
        return URLUtil.isValidUrl(str);
    }

    /**
     * Writes the text in the platform default charset and replaces any existing file. It returns
     * false, after printing the trace, when the folder is missing (FileNotFoundException) or the
     * write fails. The inner finally closes the stream even if write throws.
     */
    private static boolean writeTextFile(String dirName, String filename, String text)
    {
        File target = new File(dirName, filename);
        try
        {
            FileOutputStream stream = new FileOutputStream(target);
            try
            {
                stream.write(text.getBytes());
            } finally
            {
                stream.close();
            }
            return true;

        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Every key read here is required; a missing or mistyped key prints the trace and returns
     * null. Local paths are derived, not read. Example: id 7 with page fileName "p1.jpg" gives the
     * brochure directory plus "/7/Pages/p1.jpg", matching the folder getDownloadItems targets.
     */
    private static BrochureProduct parseBrochure(Context applicationContext, ProductType productType, String brochureJsonString)
    {
        try
        {
            JSONObject data = new JSONObject(brochureJsonString);
            BrochureProduct brochureProduct = new BrochureProduct();

            brochureProduct.setId(data.getInt("id"));
            brochureProduct.setTitle(data.getString("title"));
            brochureProduct.setValidFrom(data.getString("validFrom"));
            brochureProduct.setValidTo(data.getString("validTo"));
            brochureProduct.setOnlineTo(data.getString("onlineTo"));
            brochureProduct.setNumberOfPages(data.getInt("numberOfPages"));
            brochureProduct.setDistributorName(data.getString("distributorName"));
            brochureProduct.setCoverImageUrl(data.getString("coverImageURL"));
            brochureProduct.setHtml(data.getString("html"));

            String productDir = ProductManager.getProductDirectory(applicationContext, productType) + "/" + brochureProduct.getId() + "/";
            // Points at the index.html that createProduct writes into the same product folder.
            brochureProduct.setIndexUrl("file:///" + productDir + "index.html");

            JSONArray jsonPages = data.getJSONArray("pages");
            ArrayList<BrochureProduct.BrochurePage> pageArray = new ArrayList<>();
            // Each element must be an object with "page", "url" and "fileName". Resources below
            // need only "url" and "fileName".
            for (int i = 0; i < jsonPages.length(); i++)
            {
                BrochureProduct.BrochurePage page = new BrochureProduct.BrochurePage();
                page.setPage(jsonPages.getJSONObject(i).getInt("page"));
                page.setUrl(jsonPages.getJSONObject(i).getString("url"));
                page.setFileName(jsonPages.getJSONObject(i).getString("fileName"));
                page.setPath(productDir + "Pages/" + page.getFileName());
                pageArray.add(page);
            }
            brochureProduct.setPages(pageArray);

            JSONArray jsonResources = data.getJSONArray("resources");
            ArrayList<BrochureProduct.BrochureResource> resourcesArray = new ArrayList<>();
            for (int i = 0; i < jsonResources.length(); i++)
            {
                BrochureProduct.BrochureResource resource = new BrochureProduct.BrochureResource();
                resource.setUrl(jsonResources.getJSONObject(i).getString("url"));
                resource.setFileName(jsonResources.getJSONObject(i).getString("fileName"));
                resource.setPath(productDir + "Resources/" + resource.getFileName());
                resourcesArray.add(resource);
            }
            brochureProduct.setResources(resourcesArray);
            return brochureProduct;
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the stored product on success and a bare Object otherwise, so callers must check the
     * type. index.json is rewritten in every case, even when parsing failed and the list is
     * unchanged. An existing entry with the same id is replaced.
     */
    public static Object createProduct(Context applicationContext, ProductType productType, String jsonDataString)
    {
        Gson gson = new Gson();
        HashMap<Integer, Object> productList = ProductManager.loadProducts(applicationContext, productType);
        // A bare Object is returned when no product was created
        Object result = new Object();

        switch (productType)
        {
            case WISProductTypeBrochure:
                BrochureProduct brochureProduct = ProductManager.parseBrochure(applicationContext, productType, jsonDataString);
                if (brochureProduct == null)
                {
                    break;
                }
                String productDirPath = ProductManager.getProductDirectory(applicationContext, productType) + "/" + brochureProduct.getId();

                // mkdirs also creates the id folder. writeTextFile below needs that folder to
                // exist, so these calls must run first.
                ProductManager.ensureDirectory(productDirPath + "/Pages", productType);
                ProductManager.ensureDirectory(productDirPath + "/Resources", productType);

                if (ProductManager.writeTextFile(productDirPath, "index.html", brochureProduct.getHtml()))
                {
                    Log.i("WISBrochureProduct", "index.html was successfully created.");
                    // The markup is cleared before the product goes into the index, so index.json
                    // does not carry it; it lives only in index.html.
                    brochureProduct.setHtml("");
                    productList.put(brochureProduct.getId(), brochureProduct);
                    result = brochureProduct;
                }
                else
                {
                    Log.e("WISBrochureProduct", "index.html was not created.");
                }
                break;
            case WISProductTypePublication:
                Publication publicationProduct = ProductManager.parsePublication(applicationContext, productType, jsonDataString);
                if (publicationProduct == null)
                {
                    break;
                }
                // Reuses the variable declared in the brochure case, since all cases of a switch
                // share one scope.
                productDirPath = ProductManager.getProductDirectory(applicationContext, productType) + "/" + publicationProduct.getId();

                ProductManager.ensureDirectory(productDirPath + "/Pages", productType);
                ProductManager.ensureDirectory(productDirPath + "/Resources", productType);

                if (ProductManager.writeTextFile(productDirPath, "index.html", publicationProduct.getHtml()))
                {
                    Log.i("WISBrochureProduct", "index.html was successfully created.");
                    publicationProduct.setHtml("");
                    productList.put(publicationProduct.getId(), publicationProduct);
                    result = publicationProduct;
                }
                else
                {
                    Log.e("WISBrochureProduct", "index.html was not created.");
                }

                break;

        }
        TextFiles.writeFile(gson.toJson(productList), ProductManager.getProductDirectory(applicationContext, productType) + "/index.json");

        return result;
    }

    /**
     * Gson rebuilds the map values as the concrete class for the type, so callers can cast them
     * directly. Whenever Gson yields null, as it does for null or empty input, an empty map is
     * returned instead.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, Object> loadProducts(Context applicationContext, ProductType productType)
    {
        Gson gson = new Gson();
        Type type = null;
        switch (productType)
        {
            case WISProductTypeBrochure:
                // The anonymous TypeToken subclass keeps the generic parameters at runtime, so
                // Gson turns the JSON object's string keys back into Integer ids.
                type = new TypeToken<HashMap<Integer, BrochureProduct>>()
                {
                }.getType();
                break;
            case WISProductTypePublication:
                type = new TypeToken<HashMap<Integer, Publication>>()
                {
                }.getType();
                break;
        }

        HashMap<Integer, Object> products = gson.fromJson(TextFiles.readFile(ProductManager.getProductDirectory(applicationContext, productType) + "/index.json"), type);

        if (products == null)
        {
            products = new HashMap<>();
        }

        return products;
    }

    /**
     * Returns an empty JSONObject for an unknown id or for any publication, and null only when
     * building the JSON throws.
     */
    public static JSONObject getProductJson(Context applicationContext, ProductType productType, int identifier)
    {
        HashMap<Integer, Object> productList = ProductManager.loadProducts(applicationContext, productType);
        Object product = productList.get(identifier);

        try
        {
            return ProductManager.toJson(product, productType);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses default Custom Tab styling. When no activity can handle the URL, the failure is logged
     * as a warning and nothing else happens.
     */
    public static void openCustomTab(Activity activity, String url)
    {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();

        try
        {
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        } catch (ActivityNotFoundException e)
        {
            Log.w("WISBrochureProduct", "No activity to open " + url, e);
        }
    }

    /**
     * Follows parseBrochure but reads onlineFrom and onlineTo instead of validFrom and validTo,
     * and has no distributorName. All keys are still required, and any JSONException yields null.
     */
    private static Publication parsePublication(Context applicationContext, ProductType productType, String publicationJsonString)
    {
        try
        {
            JSONObject data = new JSONObject(publicationJsonString);
            Publication publication = new Publication();

            publication.setId(data.getInt("id"));
            publication.setTitle(data.getString("title"));
            publication.setOnlineFrom(data.getString("onlineFrom"));
            publication.setOnlineTo(data.getString("onlineTo"));
            publication.setNumberOfPages(data.getInt("numberOfPages"));
            publication.setCoverImageUrl(data.getString("coverImageURL"));
            publication.setHtml(data.getString("html"));

            String productDir = ProductManager.getProductDirectory(applicationContext, productType) + "/" + publication.getId() + "/";
            publication.setIndexUrl("file:///" + productDir + "index.html");

            JSONArray jsonPages = data.getJSONArray("pages");
            ArrayList<Publication.PublicationPage> pageArray = new ArrayList<>();
            for (int i = 0; i < jsonPages.length(); i++)
            {
                Publication.PublicationPage page = new Publication.PublicationPage();
                page.setPage(jsonPages.getJSONObject(i).getInt("page"));
                page.setUrl(jsonPages.getJSONObject(i).getString("url"));
                page.setFileName(jsonPages.getJSONObject(i).getString("fileName"));
                page.setPath(productDir + "Pages/" + page.getFileName());
                pageArray.add(page);
            }
            publication.setPages(pageArray);

            JSONArray jsonResources = data.getJSONArray("resources");
            ArrayList<Publication.PublicationResource> resourcesArray = new ArrayList<>();
            for (int i = 0; i < jsonResources.length(); i++)
            {
                Publication.PublicationResource resource = new Publication.PublicationResource();
                resource.setUrl(jsonResources.getJSONObject(i).getString("url"));
                resource.setFileName(jsonResources.getJSONObject(i).getString("fileName"));
                resource.setPath(productDir + "Resources/" + resource.getFileName());
                resourcesArray.add(resource);
            }
            publication.setResources(resourcesArray);
            return publication;
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *
     * @param productType WISProductTypeBrochure |
     *                    WISProductTypePublication
     * @return Product List (BrochureProduct[] | Publication[])
     */
    protected static ArrayList<Object> getProductList(Context applicationContext, ProductType productType)
    {
        // The list carries HashMap order, so it is not sorted by id.
        return listValues(ProductManager.loadProducts(applicationContext, productType));
    }

    /**
     * The result is the app files directory, then a fixed middle folder, then "brochure" or
     * "publication". Any other type leaves the last part as the text "null". No directory is
     * created here.
     */
    public static String getProductDirectory(Context context, ProductType productType)
    {
        String manageDirectoryPart = null;
        String resultPath;
        switch (productType)
        {
            case WISProductTypeBrochure:
                manageDirectoryPart = "brochure";
                break;
            case WISProductTypePublication:
                manageDirectoryPart = "publication";
                break;
        }
        resultPath = context.getFilesDir().getPath() + "/sollazo/" + manageDirectoryPart;
        return resultPath;
    }



    /**
     * urlType 1 picks the widget URL and 2 picks the kiosk URL; any other value leaves baseUrl
     * null, which is concatenated as "null". Example: base W, region R, key K and host H give
     * "W?region=R&apiKey=K&H". productConfig must be the matching class returned by load(); a bare
     * Object fails the cast. Other product types return an empty string.
     */
    public static String buildServiceUrl(ProductType productType, Object productConfig, int urlType)
    {
        String url = "";
        String baseUrl = null;

        switch (productType)
        {
            case WISProductTypeBrochure:
                ProductConfigLoader.BrochureConfig brochureConfig = (ProductConfigLoader.BrochureConfig) productConfig;

                switch (urlType)
                {
                    case 1:
                        baseUrl = brochureConfig.getWidgetUrl();

                        break;
                    case 2:
                        baseUrl = brochureConfig.getKioskUrl();

                        break;
                }
                url = baseUrl + "?region="+ brochureConfig.getRegion() + "&apiKey=" + brochureConfig.getApiKey() + "&" + brochureConfig.getHostName();
                break;
            case WISProductTypePublication:
                ProductConfigLoader.PublicationConfig publicationConfig = (ProductConfigLoader.PublicationConfig) productConfig;

                switch (urlType)
                {
                    case 1:
                        baseUrl = publicationConfig.getWidgetUrl();

                        break;
                    case 2:
                        baseUrl = publicationConfig.getKioskUrl();

                        break;
                }
                url = baseUrl + "?region="+ publicationConfig.getRegion() + "&apiKey=" + publicationConfig.getApiKey() + "&" + publicationConfig.getHostName();
                break;
        }
        return url;
    }
}
