/*
 * Reads a JSON asset bundled with the app and turns the section for the chosen product type into a
 * config holder. load() drives the flow: readServicesFile returns the asset as one string, the
 * root object is parsed, and the productType given to the constructor picks either the "brochure"
 * or the "publication" object. That object goes to the matching parse method, which fills a fresh
 * inner-class instance through its setters. The result is typed as Object, so callers cast it to
 * BrochureConfig or PublicationConfig for the same product type, as buildServiceUrl in
 * ProductManager does.
 */
package app.catalog.product;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductConfigLoader
{

    /**
     * Fixed at construction; it decides which JSON section load() reads and which config class it
     * returns.
     */
    private ProductType productType;
    /**
     * Used only to reach the app's assets in readServicesFile, so it must be non-null by the time
     * load() runs.
     */
    Activity activity;

    /**
     @param productType Can be WISProductTypeBrochure | WISProductTypePublication
     */
    public ProductConfigLoader(Activity activity, ProductType productType)
    {
        this.activity = activity;
        this.productType = productType;
    }

    /**
     * Non-static inner class, so an instance needs an enclosing loader; the parse methods below
     * create it that way.
     */
    public class BrochureConfig
    {
        private String apiKey;

        public String getRegion()
        {
            return region;
        }

        private String region;
        private String widgetUrl;
        private String kioskUrl;
        private String hostName;

        public void setApiKey(String value)
        {
            this.apiKey = value;
        }

        public String getApiKey()
        {
            return this.apiKey;
        }

        public void setHostUrl(String value)
        {
        }

        public void setHostName(String value)
        {
            this.hostName = value;
        }

        public String getHostName()
        {
            return this.hostName;
        }

        public void setWidgetUrl(String value)
        {
            this.widgetUrl = value;
        }

        public String getWidgetUrl()
        {
            return this.widgetUrl;
        }

        public void setKioskUrl(String value)
        {
            this.kioskUrl = value;
        }

        public String getKioskUrl()
        {
            return this.kioskUrl;
        }

        public void setRegion(String value)
        {
            this.region = value;
        }
    }

    /**
     * Publication counterpart of BrochureConfig with the same fields, read by buildServiceUrl when
     * the product type is a publication.
     */
    public class PublicationConfig
    {
        private String apiKey;
        private String region;
        private String widgetUrl;

        public String getKioskUrl()
        {
            return kioskUrl;
        }

        private String kioskUrl;
        private String hostName;

        public void setApiKey(String value)
        {
            this.apiKey = value;
        }

        public String getApiKey()
        {
            return this.apiKey;
        }

        public void setHostUrl(String value)
        {
        }

        public String getHostName()
        {
            return this.hostName;
        }

        public String getRegion()
        {
            return region;
        }

        public void setWidgetUrl(String value)
        {
            this.widgetUrl = value;
        }

        public String getWidgetUrl()
        {
            return this.widgetUrl;
        }

        public void setKioskUrl(String value)
        {
            this.kioskUrl = value;
        }


    }

    /**
     * Every key is read with getString, which throws JSONException when a key is missing or null.
     * load() catches that exception, so a half-filled config is never returned.
     */
    private BrochureConfig parseBrochureConfig(JSONObject brochureData) throws JSONException
    {
        BrochureConfig config = new BrochureConfig();
        config.setApiKey(brochureData.getString("apiKey"));
        config.setHostUrl(brochureData.getString("hostName"));
        config.setWidgetUrl(brochureData.getString("widgetUrl"));
        config.setKioskUrl(brochureData.getString("kioskUrl"));
        return config;
    }

    /**
     * Same keys and same failure behaviour as parseBrochureConfig, applied to the "publication"
     * object.
     */
    private PublicationConfig parsePublicationConfig(JSONObject publicationData) throws JSONException
    {
        PublicationConfig config = new PublicationConfig();
        config.setApiKey(publicationData.getString("apiKey"));
        config.setHostUrl(publicationData.getString("hostName"));
        config.setWidgetUrl(publicationData.getString("widgetUrl"));
        config.setKioskUrl(publicationData.getString("kioskUrl"));
        return config;
    }

    /**
     * Returns the whole asset decoded as UTF-8. If opening or reading throws IOException, it
     * prints the stack trace and returns null, which load() treats as "no config".
     */
    private String readServicesFile()
    {
        try
        {
            InputStream is = activity.getAssets().open("sollazoServices.json");
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            return new String(buffer, "UTF-8");

        } catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Never throws. A missing asset, bad JSON, a missing section or key, or a product type with no
     * case all leave the bare Object in place, so callers must check the type before casting.
     */
    public Object load()
    {
        // Default result; it is replaced only when a parse method completes.
        Object config = new Object();

        try
        {
            String servicesFile = this.readServicesFile();

            if (servicesFile == null)
            {
                return config;
            }

            JSONObject services = new JSONObject(servicesFile);

            switch (this.productType)
            {
                case WISProductTypeBrochure:
                    config = this.parseBrochureConfig(services.getJSONObject("brochure"));
                    break;

                case WISProductTypePublication:
                    config = this.parsePublicationConfig(services.getJSONObject("publication"));
                    break;
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return config;
    }
}
