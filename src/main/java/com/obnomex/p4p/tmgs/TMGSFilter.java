/*
 * Describes which issues a search shows: an availability option, a content type, a date range with
 * defaults to compare against, and a set of selected PDF product groups. Filters travel between
 * components as a Parcel and persist as JSON, and both formats store the enums by ordinal. They
 * are changed through the nested Builder, which edits a copy and compares it with the source to
 * detect changes. An empty group selection stands for every group in allPdfGroupIds.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMGSFilter implements Parcelable {

    /**
     * Rebuilds filters from the Parcel layout that writeToParcel writes.
     */
    public static final Parcelable.Creator<TMGSFilter> CREATOR = new Parcelable.Creator<TMGSFilter>() {
        @Override
        public TMGSFilter createFromParcel(Parcel source) {
            return new TMGSFilter(source);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };

    /**
     * Ordinals are stored in Parcels and JSON, so reordering or inserting constants changes the
     * meaning of saved filters.
     */
    public enum FilterOption {
        ALL_ISSUES,
        ACCESSIBLE_ISSUES,
        DOWNLOADED_ISSUES
    }

    public enum ContentType {
        ALL_ISSUES,
        PDF_ISSUES,
        HTML_ISSUES
    }

    protected FilterOption filterOption;
    protected ContentType contentType;
    protected Date startDate;
    protected Date endDate;
    /**
     * These are the reference dates for isDateChanged. Builder.resetDates replaces them with the
     * current range.
     */
    protected Date defaultStartDate;
    protected Date defaultEndDate;

    /**
     * Ids of all offered groups, used as the selection when selectedPdfGroups is empty.
     */
    protected ArrayList<Integer> allPdfGroupIds;

    /**
     * Maps each group id to a selected flag. Builder setters delete an id instead of storing
     * false, but JSON input can restore false entries, so readers check each value.
     */
    protected SparseBooleanArray selectedPdfGroups;
    protected boolean hideBoughtIssues;

    protected boolean showIssuesTypeOption;

    protected TMGSFilter(){
        filterOption = FilterOption.ALL_ISSUES;
        contentType = ContentType.ALL_ISSUES;
        // Without a TmgsManager, both dates fall back to the app's current date and no groups are
        // offered.
        startDate = TmgsManager.getInstance() == null ? App.getInstance().getCurrentDate() : TmgsManager.getInstance().getHost().getLatestDate();
        endDate = TmgsManager.getInstance() == null ? App.getInstance().getCurrentDate() : TmgsManager.getInstance().getHost().getStartDate();
        // The defaults start equal to the range, so a fresh filter reports no date change.
        defaultStartDate = startDate;
        defaultEndDate = endDate;
        selectedPdfGroups = new SparseBooleanArray();
        hideBoughtIssues = false;
        // Whether the content type choice is offered comes from the host; it is false without a
        // TmgsManager.
        showIssuesTypeOption = TmgsManager.getInstance() != null ? TmgsManager.getInstance().getHost().isShowIssuesTypeOption() : false;
        allPdfGroupIds = TmgsManager.getInstance() == null? new ArrayList<Integer>() : ProductGroup.toIds(TmgsManager.getInstance().getHost().getTopics());
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one needs the
     * same change to the other.
     */
    protected TMGSFilter(Parcel src){
        int idx = src.readInt();
        filterOption = FilterOption.values()[idx];
        idx = src.readInt();
        contentType = ContentType.values()[idx];
        startDate = new Date(src.readLong());
        defaultStartDate = new Date(src.readLong());
        endDate = new Date(src.readLong());
        defaultEndDate = new Date(src.readLong());
        selectedPdfGroups = src.readSparseBooleanArray();
        // Booleans go through readValue and are unboxed by the cast, matching the writeValue
        // calls.
        hideBoughtIssues = (boolean) src.readValue(TMGSFilter.class.getClassLoader());
        showIssuesTypeOption = (boolean) src.readValue(TMGSFilter.class.getClassLoader());
        allPdfGroupIds = (ArrayList<Integer>) src.readSerializable();
    }

    /**
     * Makes a deep copy: dates, the sparse array and the id list are duplicated, so a Builder can
     * edit the copy without touching the source.
     */
    protected TMGSFilter(TMGSFilter filter) {
        filterOption = filter.filterOption;
        contentType = filter.contentType;
        startDate = new Date(filter.startDate.getTime());
        defaultStartDate =  new Date(filter.defaultStartDate.getTime());
        endDate = new Date(filter.endDate.getTime());
        defaultEndDate = new Date(filter.defaultEndDate.getTime());
        selectedPdfGroups = filter.selectedPdfGroups.clone();
        hideBoughtIssues = filter.hideBoughtIssues;
        showIssuesTypeOption = filter.showIssuesTypeOption;
        allPdfGroupIds = new ArrayList<>(filter.allPdfGroupIds);
    }

    /**
     * Reads the layout that toJson writes. A missing option key gives ordinal 0 (the ALL_ISSUES
     * values), missing dates give the epoch, and an out-of-range ordinal throws.
     */
    public TMGSFilter(JSONObject json){
        int idx = json.optInt("option");
        filterOption = FilterOption.values()[idx];
        idx = json.optInt("contentTypeOption");
        contentType = ContentType.values()[idx];
        startDate = new Date(json.optLong("startDate"));
        defaultStartDate = new Date(json.optLong("defaultStartDate"));
        endDate = new Date(json.optLong("endDate"));
        defaultEndDate = new Date(json.optLong("defaultEndDate"));
        selectedPdfGroups = new SparseBooleanArray();

        try{
            // A missing array makes array.length() throw, which the catch turns into an empty
            // selection. A malformed entry stops the loop but keeps the entries read before it.
            JSONArray array = json.optJSONArray("selectedPdfGroupIds");
            for (int i=0; i<array.length(); i++){
                JSONObject obj = array.getJSONObject(i);
                selectedPdfGroups.put(obj.getInt("key"), obj.getBoolean("value"));
            }
        }catch (Throwable t){}

        hideBoughtIssues = json.optBoolean("hideBoughtIssues");
        // When the key is absent, the host's current setting is used, or false with no
        // TmgsManager.
        showIssuesTypeOption = json.optBoolean("showIssuesTypeOption", TmgsManager.getInstance() != null ? TmgsManager.getInstance().getHost().isShowIssuesTypeOption() : false);

        allPdfGroupIds = new ArrayList<>();
        try{
            JSONArray array = json.optJSONArray("allPdfGroupIds");
            for (int i=0; i<array.length(); i++){
                Integer id = array.optInt(i);
                allPdfGroupIds.add(id);
            }
        }catch (Throwable t){}
    }

    /**
     * Only tests whether entries exist, so an id mapped to false still counts.
     */
    public boolean hasSelectedPdfGroups(){
        return selectedPdfGroups.size() > 0;
    }

    public Builder newBuilder(){
        return new Builder(this);
    }

    public boolean isShowIssuesTypeOption() {
        return showIssuesTypeOption;
    }

    /**
     * Each selected group becomes an object: {5:true, 9:false} gives
     * [{"key":5,"value":true},{"key":9,"value":false}]. Returns null if anything fails.
     */
    public JSONObject toJson(){
        try{
            JSONObject json = new JSONObject();
            json.put("option", filterOption.ordinal());
            json.put("contentTypeOption", contentType.ordinal());
            json.put("startDate", startDate.getTime());
            json.put("defaultStartDate", defaultStartDate.getTime());
            json.put("endDate", endDate.getTime());
            json.put("defaultEndDate", defaultEndDate.getTime());

            JSONArray array = new JSONArray();
            for (int i=0; i<selectedPdfGroups.size(); i++){
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("key", selectedPdfGroups.keyAt(i));
                    obj.put("value", selectedPdfGroups.valueAt(i));
                    array.put(obj);
                }catch (Throwable t){}
            }
            json.put("selectedPdfGroupIds", array);
            json.put("hideBoughtIssues", hideBoughtIssues);
            json.put("showIssuesTypeOption", showIssuesTypeOption);

            array = new JSONArray();
            for (int i=0; i<allPdfGroupIds.size(); i++){
                array.put(allPdfGroupIds.get(i));
            }
            json.put("allPdfGroupIds", array);

            return json;
        }catch (Throwable t){}
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        if (obj == null || obj.getClass() != TMGSFilter.class){
            return false;
        }

        final TMGSFilter o = (TMGSFilter) obj;
        // Compares option, content type, dates and selected groups only. Default dates,
        // hideBoughtIssues, showIssuesTypeOption and allPdfGroupIds are ignored, so
        // Builder.hasChanges does not see changes to them.
        return filterOption != o.filterOption
                || contentType != o.contentType
                || !startDate.equals(o.startDate)
                || !endDate.equals(o.endDate)
                || !selectedPdfGroups.equals(o.selectedPdfGroups) ? false : true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals.
        return filterOption.hashCode() ^ contentType.hashCode() ^ startDate.hashCode() ^ endDate.hashCode() ^ selectedPdfGroups.hashCode();
    }

    /**
     * Resolves the stored ids to groups on each call.
     */
    public List<ProductGroup> getAllPdfGroups(){
        return ProductGroup.getByIds(allPdfGroupIds);
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isAccessibleOnly(){
        return filterOption == FilterOption.ACCESSIBLE_ISSUES;
    }

    public boolean isDownloadedOnly(){
        return filterOption == FilterOption.DOWNLOADED_ISSUES;
    }

    public ContentType getContentType() {
        return contentType;
    }

    /**
     * ALL_ISSUES has no key and yields null.
     */
    public String getContentTypeKey(){
        switch (contentType){
            case PDF_ISSUES:
                return "pdf";
            case HTML_ISSUES:
                return "html";
            default:
                return null;
        }
    }

    public FilterOption getFilterOption() {
        return filterOption;
    }

    /**
     * With no selection, this returns every offered group resolved through ProductGroup.getByIds.
     * Otherwise it returns only the ids whose flag is true, in ascending key order.
     */
    public List<Integer> getSelectedPdfGroupIds(){
        List<Integer> ids = new ArrayList<>();

        if (selectedPdfGroups.size() == 0){
            for (ProductGroup group : ProductGroup.getByIds(allPdfGroupIds)){
                ids.add(group.getGroupId());
            }
        } else{
            for (int i=0; i<selectedPdfGroups.size(); i++){
                if (selectedPdfGroups.valueAt(i)){
                    ids.add(selectedPdfGroups.keyAt(i));
                }
            }
        }
        return ids;
    }

    /**
     * Unlike getSelectedPdfGroupIds, there is no fallback to all groups: {3:true, 7:false,
     * 12:true} gives "3,12", and an empty selection gives an empty string.
     */
    public String getSelectedPdfGroupIdsString(){
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<selectedPdfGroups.size(); i++){
            if (selectedPdfGroups.valueAt(i)){
                sb.append(selectedPdfGroups.keyAt(i)).append(',');
            }
        }
        // Drops the comma appended after the last id.
        return sb.length() > 0 ? sb.substring(0, sb.length()-1) : "";
    }

    public Date getStartDate() {
        return startDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(filterOption.ordinal());
        dest.writeInt(contentType.ordinal());
        dest.writeLong(startDate.getTime());
        dest.writeLong(defaultStartDate.getTime());
        dest.writeLong(endDate.getTime());
        dest.writeLong(defaultEndDate.getTime());
        dest.writeSparseBooleanArray(selectedPdfGroups);
        dest.writeValue(hideBoughtIssues);
        dest.writeValue(showIssuesTypeOption);
        dest.writeSerializable(allPdfGroupIds);
    }

    public boolean isHideBoughtIssues() {
        return hideBoughtIssues;
    }

    /**
     * Compares against the default dates, not against the host's current range.
     */
    public boolean isDateChanged(){
        return !startDate.equals(defaultStartDate) || !endDate.equals(defaultEndDate);
    }

    /**
     * Dates and group selection do not count toward this.
     */
    public boolean isFiltered(){
        return filterOption != FilterOption.ALL_ISSUES || contentType != ContentType.ALL_ISSUES;
    }

    /**
     * Edits a working copy while keeping the filter it started from, so hasChanges can compare the
     * two.
     */
    public static class Builder{

        protected TMGSFilter originalFilter;
        protected TMGSFilter filter;
        protected boolean accessibleOnly;
        /**
         * These flags are applied by build only while the option is still ALL_ISSUES.
         */
        protected boolean downloadedOnly;
        /**
         * Reset to midnight once and reused by the Ymd setters, which change only year, month and
         * day.
         */
        protected Calendar calendar;

        public Builder(){
            // A separate default filter serves as the baseline, so hasChanges reports edits made
            // against the defaults.
            originalFilter = new TMGSFilter();
            filter = new TMGSFilter();
            calendar = Calendar.getInstance();
            DateUtils.resetTime(calendar);
        }

        /**
         * The given filter is kept by reference as the baseline and copied for editing.
         */
        public Builder(TMGSFilter filter){
            originalFilter = filter;
            this.filter = new TMGSFilter(filter);
            calendar = Calendar.getInstance();
            DateUtils.resetTime(calendar);
        }

        public boolean isPdfGroupSelected(ProductGroup group){
            return filter.selectedPdfGroups.get(group.getGroupId(), false);
        }

        public Date getStartDate() {
            return filter.startDate;
        }

        public Date getEndDate() {
            return filter.endDate;
        }

        public Builder setAccessibleOnly(boolean yes){
            accessibleOnly = yes;
            return this;
        }

        public Builder setDownloadedOnly(boolean yes){
            downloadedOnly = yes;
            return this;
        }

        public Builder setContentType(ContentType type){
            filter.contentType = type;
            return this;
        }

        /**
         * Any name other than "pdf" or "html" selects ALL_ISSUES, and a null name throws.
         */
        public Builder setContentTypeByName(String type){
            filter.contentType = type.equals("pdf")? ContentType.PDF_ISSUES : type.equals("html")? ContentType.HTML_ISSUES : ContentType.ALL_ISSUES;
            return this;
        }

        public Builder setFilterOption(FilterOption option){
            filter.filterOption = option;
            return this;
        }

        public Builder setStartDate(Date startDate) {
            filter.startDate = DateUtils.startOfDay(startDate);
            return this;
        }

        public Builder setEndDate(Date endDate) {
            filter.endDate = DateUtils.startOfDay(endDate);
            return this;
        }

        public Builder setStartDateFrom(DateRangeLimit range){
            if (range == null){
                return this;
            }

            Date maxStartDate = range.limitEndDate(getStartDate(), getEndDate());
            if (maxStartDate.before(getEndDate())){
                setEndDate(maxStartDate);
            }

            return this;
        }

        public Builder setEndDateFrom(DateRangeLimit range){
            if (range == null){
                return this;
            }

            Date maxEndDate = range.limitStartDate(getStartDate(), getEndDate());
            if (maxEndDate.after(getStartDate())){
                setStartDate(maxEndDate);
            }

            return this;
        }

        /**
         * The month follows Calendar.MONTH numbering, so January is 0.
         */
        public Builder setStartDateYmd(int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setEndDate(calendar.getTime());
            return this;
        }

        public Builder setEndDateYmd(int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setStartDate(calendar.getTime());
            return this;
        }

        /**
         * Replaces the selection with those given groups that the host accepts; rejected groups
         * are dropped.
         */
        public Builder setPdfGroups(List<ProductGroup> pdfGroups){
            filter.selectedPdfGroups.clear();
            for (ProductGroup group : pdfGroups){
                if (TmgsManager.getInstance().getHost().acceptsTopic(group)){
                    filter.selectedPdfGroups.put(group.getGroupId(), true);
                }
            }
            return this;
        }

        /**
         * Caution! this method does not check if the provided data are contained in the allowed list!
         */
        public Builder setPdfGroupById(int group, boolean enabled){
            // Deselecting deletes the id, so removing the last one leaves an empty selection,
            // which readers treat as all groups.
            if (enabled){
                filter.selectedPdfGroups.put(group, enabled);
            } else{
                filter.selectedPdfGroups.delete(group);
            }
            return this;
        }

        public Builder selectAllPdfGroups(){
            // Without a TmgsManager, the empty list clears the selection, which again means all
            // groups.
            setPdfGroups(TmgsManager.getInstance() == null? new ArrayList<ProductGroup>() : TmgsManager.getInstance().getHost().getTopics());
            return this;
        }

        public Builder clearPdfGroups(){
            filter.selectedPdfGroups.clear();
            return this;
        }

        /**
         * Like setPdfGroupById, but keyed by the group's id.
         */
        public Builder setPdfGroup(ProductGroup group, boolean enabled){
            if (enabled){
                filter.selectedPdfGroups.put(group.getGroupId(), enabled);
            } else{
                filter.selectedPdfGroups.delete(group.getGroupId());
            }
            return this;
        }

        /**
         * Downloaded-only wins over accessible-only, and neither overrides an option set
         * explicitly. Returns the working instance itself, so later builder calls still change it.
         */
        public TMGSFilter build(){
            if (filter.filterOption == FilterOption.ALL_ISSUES){
                if (downloadedOnly){
                    filter.filterOption = FilterOption.DOWNLOADED_ISSUES;
                } else if (accessibleOnly){
                    filter.filterOption = FilterOption.ACCESSIBLE_ISSUES;
                }
            }
            return filter;
        }

        /**
         * Makes the current range the new baseline for isDateChanged.
         */
        public Builder resetDates(){
            filter.defaultStartDate = filter.startDate;
            filter.defaultEndDate = filter.endDate;
            return this;
        }

        /**
         * Uses TMGSFilter.equals, so only the fields it compares count.
         */
        public boolean hasChanges(){
            return !filter.equals(originalFilter);
        }
    }
}
