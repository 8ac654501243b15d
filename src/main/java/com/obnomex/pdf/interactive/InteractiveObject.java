/*
 * Holds a region found on a rendered page: its type, the size of the source page, and its bounds
 * x1,y1,x2,y2 in that page's coordinates, which it maps to view pixels. The JSON constructor reads
 * the same "type", "page" {w,h} and "b" array layout that toJson writes, so objects round-trip
 * through files. Callers must run scaleTo first, because until then the scaled getters, the centre
 * and containsPoint all work on zero bounds. Subclasses supply computeHash and buildSpecData.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InteractiveObject {

    protected ObjectType type;
    protected int pageWidth,
            pageHeight;
    protected int x1, y1, x2, y2;
    /**
     * Ratio of view size to page size, set by scaleTo; stays 1.0 until then.
     */
    protected double scaleX = 1.0d, scaleY = 1.0d;
    protected boolean selected = false;
    protected String hash;
    protected Object data;
    /**
     * Bounds in view pixels, derived by scaleTo; all zero until it runs.
     */
    protected int left, right, top, bottom;


    public InteractiveObject(ObjectType type) {
        this.type = type;
    }

    public InteractiveObject(JSONObject obj) throws JSONException {
        JSONObject page = obj.getJSONObject("page");
        this.type = parseType(obj.getString("type"));
        this.pageWidth = page.getInt("w");
        this.pageHeight = page.getInt("h");
        JSONArray b = obj.getJSONArray("b");
        this.x1 = b.getInt(0);
        this.y1 = b.getInt(1);
        this.x2 = b.getInt(2);
        this.y2 = b.getInt(3);
    }

    /**
     * Any string other than "CROSSWORD", including an unknown one, yields BOX.
     */
    public static ObjectType parseType(String text) {
        if (text.equals("CROSSWORD"))
            return ObjectType.CROSSWORD;
        else
            return ObjectType.BOX;
    }

    /**
     * Returns null when "specData" is absent or is not an object.
     */
    protected final JSONObject parseSpecData(JSONObject obj) {
        return obj.optJSONObject("specData");
    }

    public ObjectType getType() {
        return type;
    }

    public void select() {
        selected = true;
    }

    public boolean isSelected() {
        return selected;
    }

    public void deselect() {
        selected = false;
    }

    /**
     * Example: a 1000x2000 page drawn at 500x1000 gives scaleX = scaleY = 0.5, so x1 = 101 maps to
     * left = Math.round(50.5) = 51.
     */
    public void scaleTo(int width, int height) {
        this.scaleX = (double) width / this.pageWidth;
        this.scaleY = (double) height / this.pageHeight;
        left = (int) Math.round(x1 * scaleX);
        top = (int) Math.round(y1 * scaleY);
        right = (int) Math.round(x2 * scaleX);
        bottom = (int) Math.round(y2 * scaleY);
        int scaledWidth = (int) Math.round(pageWidth * scaleX);
        int scaledHeight = (int) Math.round(pageHeight * scaleY);
    }

    /**
     * The fields are assigned before the check, so a rejected call still leaves the new values in
     * place. Equal corners are accepted.
     */
    protected void setDimensions(int pageWidth, int pageHeight, int x1, int y1, int x2, int y2) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        // check
        if (x1 > x2 || y1 > y2 || this.pageHeight < 1 || this.pageWidth < 1)
            throw new IllegalArgumentException();
    }

    public int getX1() {
        return x1;
    }

    public int getY1() {
        return y1;
    }

    public int getX2() {
        return x2;
    }

    public int getY2() {
        return y2;
    }

    public int getRight() {
        return right;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    /**
     * The shift halves the sum and rounds down; for example, left = 10 and right = 15 give 12.
     */
    public int getCenterX() {
        return (getLeft() + getRight()) >> 1;
    }

    public int getCenterY() {
        return (getTop() + getBottom()) >> 1;
    }

    public void setData(Object data) {
        this.data = data;
    }

    protected abstract JSONObject buildSpecData() throws JSONException;

    public boolean isValidSpec(JSONObject specData) {
        return true;
    }

    public abstract String computeHash();

    /**
     * Caches the first computeHash result; toJson calls computeHash afresh instead of using this
     * cache.
     */
    public String getHash() {
        if (hash == null)
            hash = computeHash();
        return hash;
    }

    public Object getData() {
        return data;
    }

    /**
     * Edges are inclusive and are compared with the scaled bounds, so x and y must be view
     * coordinates.
     */
    public boolean containsPoint(float x, float y) {
        return (y >= getTop() && y <= getBottom() && x >= getLeft() && x <= getRight());
    }

    public JSONObject getExtraJson() throws JSONException {
        return null;
    }

    /**
     * Any failure, including one thrown by a subclass's computeHash or buildSpecData, makes this
     * return null rather than throw. specData is left out when it is null.
     */
    public final JSONObject toJson() {
        // build the basic info and extras
        try {
            JSONObject thisJson = new JSONObject();
            thisJson.put("type", typeName(this.type));
            JSONObject pageJson = new JSONObject();
            pageJson.put("w", this.pageWidth);
            pageJson.put("h", this.pageHeight);
            thisJson.put("page", pageJson);
            JSONArray bounds = new JSONArray();
            bounds.put(x1);
            bounds.put(y1);
            bounds.put(x2);
            bounds.put(y2);
            thisJson.put("b", bounds);
            thisJson.put("hash", this.computeHash());
            JSONObject specData = this.buildSpecData();
            if (specData != null)
                thisJson.put("specData", specData);
            return thisJson;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Inverse of parseType; every type that is not CROSSWORD is written as "BOX".
     */
    public static String typeName(ObjectType type) {
        switch (type) {
            case CROSSWORD:
                return "CROSSWORD";
            default:
                return "BOX";
        }
    }

    public enum ObjectType {BOX, CROSSWORD};
}
