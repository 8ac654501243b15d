/*
 * Models a plain rectangular region read from JSON. It adds no specData, and its hash joins the
 * type name with the four unscaled page bounds.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxObject extends InteractiveObject
{

    public BoxObject(JSONObject obj) throws JSONException
    {
        super(obj);
    }

    @Override
    protected JSONObject buildSpecData()
    {
        return null;
    }

    @Override
    public String computeHash()
    {
        return "io_" + InteractiveObject.typeName(getType()) + "_" + getX1() + "_" + getY1() + "_" + getX2() + "_" + getY2();
    }

}
