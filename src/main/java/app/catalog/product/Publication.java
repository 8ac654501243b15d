/*
 * Data holder for one stored publication, built by parsePublication and written to and read from
 * index.json by Gson. Gson serialises private fields, so the stored entry holds id, html, indexUrl
 * and the page and resource lists, each page or resource with its url and fileName.
 */
package app.catalog.product;

import java.util.ArrayList;

public class Publication
{
    public void setOnlineFrom(String onlineFrom)
    {

    }

    public String getHtml()
    {
        return html;
    }

    /**
     * Static, so it can be created without a Publication instance, as parsePublication does.
     */
    public static class PublicationResource
    {
        private String fileName;

        public String getFileName()
        {
            return fileName;
        }

        public void setFileName(String fileName)
        {
            this.fileName = fileName;
        }

        public String getUrl()
        {
            return url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }

        private String url;

        public void setPath(String path)
        {

        }
    }

    /**
     * Starts empty, so getDownloadItems can iterate a fresh Publication without a null check.
     * setResources replaces the whole list.
     */
    private ArrayList<PublicationResource> resources = new ArrayList<>();

    public static class PublicationPage
    {
        private String fileName;

        public String getFileName()
        {
            return fileName;
        }

        public void setPage(int i)
        {
        }

        public void setFileName(String fileName)
        {
            this.fileName = fileName;
        }

        public String getUrl()
        {
            return url;
        }

        public void setPath(String path)
        {
        }

        public void setUrl(String url)
        {
            this.url = url;
        }

        private String url;
    }

    /**
     * Starts empty for the same reason as resources; setPages replaces it.
     */
    private ArrayList<PublicationPage> pages = new ArrayList<>();
    private int id;
    /**
     * Holds the markup only between parsing and writing index.html; createProduct then sets it to
     * an empty string.
     */
    private String html;
    /**
     * File URL of the stored index.html, set by parsePublication and loaded by PublicationOpener.
     */
    private String indexUrl;

    public void setOnlineTo(String onlineTo)
    {

    }

    public void setIndexUrl(String indexUrl)
    {
        this.indexUrl = indexUrl;
    }

    public void setCoverImageUrl(String coverImageUrl)
    {
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setPages(ArrayList<PublicationPage> pageArray)
    {
        this.pages = pageArray;
    }

    public ArrayList<PublicationResource> getResources()
    {
        return resources;
    }

    public void setHtml(String html)
    {
        this.html = html;
    }

    public void setTitle(String title)
    {
    }

    public ArrayList<PublicationPage> getPages()
    {
        return pages;
    }

    public void setNumberOfPages(int numberOfPages)
    {

    }

    public String getIndexUrl()
    {
        return indexUrl;
    }

    public void setResources(ArrayList<PublicationResource> resourcesArray)
    {
        resources = resourcesArray;
    }

    public int getId()
    {
        return id;
    }

}
