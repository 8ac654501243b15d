/*
 * Runs a chain of detectors over a 2-D int grid and rebuilds objects from JSON. detectAll starts
 * from an empty list and hands each detector's returned list to the next, so detector order
 * matters and a later detector can keep, extend or replace earlier results. Parsing picks
 * Crossword or BoxObject from the "type" field.
 */
package com.obnomex.pdf.interactive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obnomex.pdf.crossword.Crossword;

public class ObjectDetectorSet
{
    protected ObjectDetector[] detectors;

    public ObjectDetectorSet(ObjectDetector... detectors)
    {
        this.detectors = detectors;
    }

    public InteractiveObject parseObject(JSONObject json) throws JSONException
    {
        // A missing type becomes "", which parseType maps to BOX.
        String typeName = json.optString("type","");
        switch (InteractiveObject.parseType(typeName))
        {
            case CROSSWORD:
                return new Crossword(json);
            case BOX:
            default:
                return new BoxObject(json);
        }
    }

    public List<InteractiveObject> parseArray(JSONArray jarray)
    {
        try
        {

            List<InteractiveObject> result = new ArrayList<>();
            for (int oi = 0; oi < jarray.length(); oi++)
            {
                JSONObject jobj = jarray.getJSONObject(oi);
                InteractiveObject obj = parseObject(jobj);
                result.add(obj);
            }
            return result;

        } catch (Throwable t)
        {
            // One bad element discards the whole array: the trace is printed and an empty list is
            // returned, never null.
            t.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<InteractiveObject> detectAll(int[][] input)
    {
        // An empty detector set is an error here rather than a reason to return an empty list.
        if (detectors == null || detectors.length==0)
            throw new IllegalStateException("Not configured for InteractiveObject detection");
        List<InteractiveObject> result;
        result = new ArrayList<>();
        for(int i=0;i < detectors.length;i++)
            result = detectors[i].detect(input,result);
        return result;
    }



}
