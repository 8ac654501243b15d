/*
 * Lays an invisible text field over the selected crossword cell, turns each typed key into that
 * cell's letter and then moves on. focusCell records the cell, settles a direction, finds the next
 * empty cell along it, and places the field using the cell's scaled bounds plus the view offset;
 * it shows the keyboard after a short delay. onTextChanged stores the last typed character in
 * upper case, or on delete clears the cell and steps back to the left or upper cell. The class
 * also listens for page-load events and redraws the parent when the page passes the filter.
 */
package com.obnomex.pdf.interactive.widget;

import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.crossword.Crossword;

public class ObjectEditor implements TextWatcher, EventReceiver {
    private TransparentEditText editor;
    private ViewGroup parentView;
    private FrameLayout.LayoutParams layoutParams;
    private Crossword.Cell selectedCell;
    /**
     * orientation decides where nextCell is searched. activeOrientation is the crossing direction
     * offered at the last focus, and it is checked to swap between perpendicular words.
     */
    private Crossword.Direction orientation,
            activeOrientation = null;
    /**
     * Cell to focus once a letter is typed; null means typing ends editing.
     */
    private Crossword.Cell nextCell;
    /**
     * Added to the cell's scaled coordinates to place the field in parent coordinates.
     */
    private float offsetX, offsetY;
    /**
     * Up to two page indices whose loads trigger a redraw; null redraws for every page.
     */
    private int[] pageFilter;
    private ReaderSessionManager.LoadedPage loadedPage;

    public ObjectEditor(ViewGroup parent) {
        this.parentView = parent;
        layoutParams = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);
        editor = new TransparentEditText(parent.getContext());
        editor.setGravity(Gravity.BOTTOM);
        // Asks the keyboard for capitals and no suggestions, which suits one-letter entries.
        editor.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editor.setLayoutParams(layoutParams);

        editor.setFocusable(true);
        editor.setFocusableInTouchMode(true);
        // The field is added once here and afterwards only moved through its margins.
        parent.addView(editor);
        // Text changes come back to this object; focusCell detaches it while it loads the cell's
        // existing content.
        editor.addTextChangedListener(this);
        EventBus.register("interactiveObjsLoadedForPage", this);
    }

    /**
     * Clears the selection state and the session's active cell; the field stays attached to the
     * parent.
     */
    public void hideEditor() {
        PdfReaderActivity.getInstance().hideKeyboard(editor);
        selectedCell = null;
        orientation = null;
        nextCell = null;
        ReaderSessionManager.getInstance().setActiveCell(null,null);

    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    public void setPageFilter(int[] pages) {
        pageFilter = pages;
    }

    /**
     * Typing-driven calls pass resolveOrientation = false, which keeps the current orientation and
     * offers no crossing direction.
     */
    public void focusCell(Crossword.Cell cell, boolean resolveOrientation, Crossword.Direction newOrientation)
    {
        Crossword.Direction cellOrientation=null;
        // interchange mutually perpendicular cells
        if (resolveOrientation)
        {
            // Tapping the cell just below or right of the selected one while that crossing
            // direction is offered refocuses the selected cell in that direction instead of
            // moving. Example: selection at (r,c) with VERTICAL offered, and a tap on (r+1,c),
            // refocuses (r,c) vertically.
            if (selectedCell!=null && cell==selectedCell.getDown() && activeOrientation== Crossword.Direction.VERTICAL)
            {
                focusCell(selectedCell,resolveOrientation,Crossword.Direction.VERTICAL);
                return;
            }
            if (selectedCell!=null && cell==selectedCell.getRight() && activeOrientation== Crossword.Direction.HORIZONTAL)
            {
                focusCell(selectedCell,resolveOrientation,Crossword.Direction.HORIZONTAL);
                return;
            }
        }
        selectedCell = cell;
        if (resolveOrientation)
        {
            // A null newOrientation lets the cell choose its own direction through
            // computeDirection.
            if (newOrientation == null)
                this.orientation = this.selectedCell.computeDirection();
            else
                this.orientation = newOrientation;

            if (this.orientation== Crossword.Direction.HORIZONTAL)
            {
                this.selectedCell.getHorizontalWord();
                this.selectedCell.setLastDirection(this.orientation);
            }
            else if (this.orientation== Crossword.Direction.VERTICAL)
            {
                this.selectedCell.getVerticalWord();
                this.selectedCell.setLastDirection(this.orientation);
            }
            else
                this.selectedCell.setLastDirection(null);
            // A crossing direction is offered only when three things hold. The cell either starts
            // both words or has both preceding neighbours alike (both empty or both filled). Both
            // following neighbours are empty editable cells. Both words are longer than two cells.
            // The offered direction is the perpendicular of the chosen orientation.
            if ((!selectedCell.isUpEditable() && !selectedCell.isLeftEditable()) ||
                    (selectedCell.isLeftEditable() && selectedCell.getLeft().isEmpty() && selectedCell.isUpEditable() && selectedCell.getUp().isEmpty()) ||
                    (selectedCell.isLeftEditable() && selectedCell.getLeft().isFilled() && selectedCell.isUpEditable() && selectedCell.getUp().isFilled())
                    )
                if (selectedCell.isRightEditable() && selectedCell.getRight().isEmpty() && selectedCell.isDownEditable() && selectedCell.getDown().isEmpty())
                    if (selectedCell.getHorizontalWord().length > 2 && selectedCell.getVerticalWord().length>2)
                        if (this.orientation== Crossword.Direction.HORIZONTAL)
                            cellOrientation= Crossword.Direction.VERTICAL;
                        else if (this.orientation== Crossword.Direction.VERTICAL)
                            cellOrientation= Crossword.Direction.HORIZONTAL;
                        else
                            cellOrientation= null;
        }
        if (selectedCell!=null)
        {
            if (this.orientation== Crossword.Direction.HORIZONTAL)
            {
                // When the word ends at this cell there is nothing to advance to, and nextCell
                // ends up null.
                if (!selectedCell.isRightEditable())
                    do
                    {
                        nextCell = null;
                        if (nextCell==null || nextCell.getType()!= Crossword.CellType.EDITABLE || !nextCell.isFilled())
                            break;

                    }while (!nextCell.isRightEditable());
                else
                {
                    // Walks right past filled cells. Example: in the row [sel][A][B][ ] the walk
                    // passes A and B and stops on the empty fourth cell; if B's right were not
                    // editable, nextCell would become null.
                    nextCell = selectedCell;
                    // skip over filled cells while the word continues to the right
                    do
                    {
                        nextCell = nextCell.getRight();
                        if (nextCell==null || nextCell.getType()!= Crossword.CellType.EDITABLE || !nextCell.isFilled())
                            break;
                        if (!nextCell.isRightEditable())
                            nextCell = null;

                    }while (nextCell != null);
                }
            }
            else if (this.orientation== Crossword.Direction.VERTICAL)
            {
                // When the word ends at this cell there is nothing to advance to, and nextCell
                // ends up null.
                if (!selectedCell.isDownEditable())
                    do
                    {
                        nextCell = null;
                        if (nextCell==null || nextCell.getType()!= Crossword.CellType.EDITABLE || !nextCell.isFilled())
                            break;

                    }while (!nextCell.isDownEditable());
                else
                {
                    // Same walk as the horizontal case, going downwards.
                    nextCell = selectedCell;
                    // skip over filled cells while the word continues downwards
                    do
                    {
                        nextCell = nextCell.getDown();
                        if (nextCell==null || nextCell.getType()!= Crossword.CellType.EDITABLE || !nextCell.isFilled())
                            break;
                        if (!nextCell.isDownEditable())
                            nextCell = null;

                    }while (nextCell != null);
                }
            }
        }


        // Publishes the offered crossing direction together with the cell; a typing-driven call
        // resets it to null.
        activeOrientation=cellOrientation;
        ReaderSessionManager.getInstance().setActiveCell(selectedCell,cellOrientation);
        // The listener is detached so that inserting the cell's existing content is not treated as
        // typing.
        editor.removeTextChangedListener(this);
        if (cell.getContent() != null)
            editor.append(cell.getContent());
        editor.addTextChangedListener(this);
        // Placement and focus happen only on HONEYCOMB or later; on older versions the field is
        // not moved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            layoutParams.setMargins(Math.round(cell.getScaledStartX()+offsetX),
                    Math.round(cell.getScaledStartY()+offsetY),
                    0, (int) 0);
            layoutParams.width = cell.getScaledWidth();
            int availableHeight = parentView.getHeight()-layoutParams.topMargin;
            // The height is twice the cell height, capped at the space left below the top margin:
            // a 40 px cell with 60 px remaining gets 60.
            layoutParams.height = Math.min(cell.getScaledHeight() * 2,availableHeight);
            editor.setLayoutParams(layoutParams);

            // Focus and keyboard are requested 200 ms later through the view's queue, after the
            // new layout parameters are applied.
            editor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editor.requestFocus();
                    editor.performClick();
                    PdfReaderActivity.getInstance().showKeyboard(editor);
                }
            }, 200);
        }

   }

    @Override
    public boolean onEvent(String event, Object data) {
        if (event.equals("interactiveObjsLoadedForPage")) {
            loadedPage = (ReaderSessionManager.LoadedPage)data;
            // Skips the redraw when a filter is set and the page matches neither entry: the filter
            // {4,5} ignores page 6 but redraws for page 5. The event counts as handled either way.
            if (pageFilter!=null && !(loadedPage.pageIndex == pageFilter[0]) && (pageFilter.length==1 || !(loadedPage.pageIndex == pageFilter[1]))) {
                return true;
            }
            parentView.postInvalidate();
            return true;
        }
        return false;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Input is ignored when no cell is focused, for example after hideEditor.
        if (selectedCell == null)
            return;
        if (count > 0) {
            // Only the field's last character, upper-cased, becomes the cell's letter.
            String letter = String.valueOf(s.charAt(s.length() - 1)).toUpperCase();
            selectedCell.setContent(letter);
            // Moves to the next cell found in advance, or closes the editor when there is none.
            if (nextCell != null)
                focusCell(nextCell,false,null);
            else
                hideEditor();
            parentView.postInvalidate();
        } else {
            // it was a delete
            if (selectedCell.isEmpty()) {
                Crossword.Cell cell = null;
                if (selectedCell.getDirection() == Crossword.Direction.HORIZONTAL)
                    cell = selectedCell.getLeft();
                else if (selectedCell.getDirection() == Crossword.Direction.VERTICAL)
                    cell = selectedCell.getUp();
                // if the up or left is of the wrong type then
                // simply hide the editor
                if (cell==null)
                    if (selectedCell.resolveDirection()!=null)
                    {
                        if (selectedCell.getDirection() == Crossword.Direction.HORIZONTAL)
                            cell = selectedCell.getLeft();
                        else if (selectedCell.getDirection() == Crossword.Direction.VERTICAL)
                            cell = selectedCell.getUp();
                        if (cell!=null && cell.getType() == Crossword.CellType.EDITABLE)
                        {
                            cell.setContent((String) null);
                            focusCell(cell,false,null);
                        }
                        else
                            hideEditor();
                    }
                    else
                        hideEditor();
                else if (cell.getType() != Crossword.CellType.EDITABLE)
                    hideEditor();
                else {
                    cell.setContent((String) null);
                    focusCell(cell, false, null);
                }
            } else {
                // Deleting in a filled cell only clears it and keeps focus on it.
                selectedCell.resolveDirection();
                selectedCell.setContent((String) null);
            }
        }
        parentView.postInvalidate();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
