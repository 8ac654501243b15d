/*
 * Draws crossword overlays onto a canvas. Each non-null cell gets a translucent fill coloured by
 * its type, and then the crossword's scaled bounds get a cyan outline and a magenta label.
 * drawCrosswords numbers only crossword objects and skips all others, labelling each with that
 * running index and its puzzle type name. Both paints are reused across calls, so a colour set
 * earlier carries into later drawing.
 */
package com.obnomex.pdf.interactive.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.crossword.Crossword;

public class CrosswordPainter {
    /**
     * Shared by every draw; fillPaint also draws the label text.
     */
    protected Paint borderPaint,fillPaint;

    public CrosswordPainter()
    {
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    protected void drawCrossword(Canvas canvas, InteractiveObject cwObj, String label) {
        // Only CROSSWORD objects are allowed, because the object is then cast to Crossword.
        if (cwObj.getType() != InteractiveObject.ObjectType.CROSSWORD)
            throw new IllegalArgumentException();
        // save and restore leave the canvas state unchanged for the caller.
        canvas.save();
        Crossword crossword = (Crossword) cwObj;
        Crossword.Cell[][] cells = crossword.getCells();

        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] == null)
                    continue;
                Crossword.Cell cell = cells[r][c];
                // A cell type outside these three cases keeps whatever colour fillPaint already
                // had.
                switch(cell.getType())
                {
                    case EDITABLE:
                        // semi-transparent green fill
                        fillPaint.setColor(0x9900FF00);
                    break;
                    case INVALID:
                        // semi-transparent red fill
                        fillPaint.setColor(0x99FF0000);
                    break;
                    case NON_EDITABLE:
                        fillPaint.setColor(0x99FFFF00);
                    break;
                }
                // Cells use their scaled coordinates, the same view space as the crossword's
                // scaled bounds.
                canvas.drawRect(cell.getScaledStartX(), cell.getScaledStartY(), cell.getScaledEndX(), cell.getScaledEndY(), fillPaint);
            }
        }
        // draw the crossword box and label
        borderPaint.setColor(Color.CYAN);
        canvas.drawRect(crossword.getLeft(),crossword.getTop(),crossword.getRight(),crossword.getBottom(),borderPaint);


        fillPaint.setColor(Color.MAGENTA);
        fillPaint.setTextSize(40f);
        // The baseline sits 40 px below the top, equal to the text size, so the label starts
        // inside the box with a 20 px left inset.
        canvas.drawText(label,crossword.getLeft()+20,crossword.getTop()+40,fillPaint);
        canvas.restore();
    }

    public void drawCrosswords(Canvas canvas, List<InteractiveObject> objects)
    {
        // Counts crosswords only: objects [BOX, CROSSWORD, CROSSWORD] get labels starting "0-" and
        // "1-".
        int cri=0;
        for (InteractiveObject obj:objects)
        {
            switch(obj.getType())
            {
                case CROSSWORD:
                    drawCrossword(canvas,obj,Integer.toString(cri)+"-"+ Crossword.puzzleTypeName(((Crossword) obj).getPuzzleType() ));
                    cri++;
                    break;
            }
        }
    }

}
