/*
 * Base for a detector of one fixed object type that scans a 2-D int grid and returns an updated
 * object list.
 */
package com.obnomex.pdf.interactive;

import java.util.List;

public abstract class ObjectDetector
{

    public final InteractiveObject.ObjectType type;

    protected ObjectDetector(InteractiveObject.ObjectType type)
    {
        this.type = type;
    }

    public abstract List<InteractiveObject> detect(int[][] input, List<InteractiveObject> previousResults);

}
