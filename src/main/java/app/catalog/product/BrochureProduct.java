/*
 * Holds one brochure's metadata plus its page and resource entries, each page being a resource
 * with a page number. getImages turns the cover URL and the page URLs into Image values for
 * display. The getters hand out the stored lists themselves, so changes made through them change
 * the brochure.
 */
package app.catalog.product;

import java.util.ArrayList;
import java.util.List;

/**
 * A downloaded offline brochure, stored by Gson in the brochure index.json. The dates are the
 * "yyyy-MM-dd..." strings of the product data. The lists start empty, like Publication's.
 */
public class BrochureProduct
{
    /**
     * Adds only the page number to the URL, file name and path it inherits.
     */
    public static class BrochurePage extends BrochureResource
    {
        private int page;

        public void setPage(int page)
        {
            this.page = page;
        }
    }

    /**
     * A downloaded file: the URL it came from, its file name and its path; the path can be set but
     * has no getter here.
     */
    public static class BrochureResource
    {
        private String url;
        private String fileName;
        private String path;

        public String getUrl()
        {
            return url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }

        public String getFileName()
        {
            return fileName;
        }

        public void setFileName(String fileName)
        {
            this.fileName = fileName;
        }

        public void setPath(String path)
        {
            this.path = path;
        }
    }

    public static class Image
    {
        private final String url;

        /**
         * Package-private, so Image values are created only by code in this package, such as
         * getImages.
         */
        Image(String url)
        {
            this.url = url;
        }

        public String getUrl()
        {
            return url;
        }
    }

    private int id;
    private String title;
    private String validFrom;
    private String validTo;
    private String onlineTo;
    /**
     * Stored as given; nothing derives it from pages or keeps the two in step.
     */
    private int numberOfPages;
    private String distributorName;
    private String coverImageUrl;
    private String html;
    private String indexUrl;
    /**
     * Setting this to null through setPages would make getImages throw NullPointerException, so
     * keep it non-null.
     */
    private ArrayList<BrochurePage> pages = new ArrayList<>();
    private ArrayList<BrochureResource> resources = new ArrayList<>();

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getValidFrom()
    {
        return validFrom;
    }

    public void setValidFrom(String validFrom)
    {
        this.validFrom = validFrom;
    }

    public String getValidTo()
    {
        return validTo;
    }

    public void setValidTo(String validTo)
    {
        this.validTo = validTo;
    }

    public String getOnlineTo()
    {
        return onlineTo;
    }

    public void setOnlineTo(String onlineTo)
    {
        this.onlineTo = onlineTo;
    }

    public int getNumberOfPages()
    {
        return numberOfPages;
    }

    public void setNumberOfPages(int numberOfPages)
    {
        this.numberOfPages = numberOfPages;
    }

    public String getDistributorName()
    {
        return distributorName;
    }

    public void setDistributorName(String distributorName)
    {
        this.distributorName = distributorName;
    }

    public String getCoverImageUrl()
    {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl)
    {
        this.coverImageUrl = coverImageUrl;
    }

    public String getHtml()
    {
        return html;
    }

    public void setHtml(String html)
    {
        this.html = html;
    }

    public String getIndexUrl()
    {
        return indexUrl;
    }

    public void setIndexUrl(String indexUrl)
    {
        this.indexUrl = indexUrl;
    }

    public ArrayList<BrochurePage> getPages()
    {
        return pages;
    }

    public void setPages(ArrayList<BrochurePage> pages)
    {
        this.pages = pages;
    }

    public ArrayList<BrochureResource> getResources()
    {
        return resources;
    }

    public void setResources(ArrayList<BrochureResource> resources)
    {
        this.resources = resources;
    }

    /**
     * The brochure's images: the cover first, then the page images in page order.
     */
    public List<Image> getImages()
    {
        // The result has pages.size() + 1 entries: three pages give four images. The cover is
        // added even when coverImageUrl is null, and the order follows the pages list as stored,
        // not the page field.
        List<Image> images = new ArrayList<>();
        images.add(new Image(coverImageUrl));
        for (BrochurePage page : pages)
        {
            images.add(new Image(page.getUrl()));
        }
        return images;
    }
}
