/*
 * Models a grid of crossword cells laid over a page region. It is built either from a cell array
 * with page coordinates or from JSON spec data, and written back out through buildSpecData,
 * getExtraJson and computeHash. Both constructors give each non-null cell a back-reference to its
 * crossword and link it to its four grid neighbours; those links drive word lookup, touch
 * hit-testing and direction choice in Cell. Cell bounds are stored unscaled and scaled on read by
 * the crossword's scaleX and scaleY. Cell content travels separately: getExtraJson writes it as
 * cellsContent, and isValidSpec reads the same shape back into the cells.
 */
package com.obnomex.pdf.crossword;

import java.util.zip.CRC32;

import com.obnomex.pdf.interactive.InteractiveObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Crossword extends InteractiveObject
{
	/**
	 * Takes cells indexed [row][column], with null for gaps. A grid of one row becomes a
	 * solution-word puzzle and any other grid a generic one. The column count comes from the first
	 * row, so cells must hold at least one row.
	 */
	public Crossword(int pageWidth, int pageHeight, Cell[][] cells)
    {
        super(ObjectType.CROSSWORD);

        this.columns = cells[0].length;
        this.rows = cells.length;
        this.puzzleType = rows == 1 ? PuzzleType.SOLUTION_WORD : PuzzleType.GENERIC;
        this.cells = cells;

        // The minimums start at the page size and the maximums at 0, so the maximums never go
        // below 0.
        int xMin = pageWidth;
        int yMin = pageHeight;
        int xMax = 0;
        int yMax = 0;

        // One pass sets each cell's back-reference, grows the bounding box and links neighbours.
        // Linking reads array slots directly, so a neighbour is linked before its own iteration,
        // and the link is null at an edge or beside a gap.
        for (int y = 0; y < cells.length; y++)
        {
            for (int x = 0; x < cells[y].length; x++)
            {
                Cell cell = cells[y][x];
                if (cell != null)
                {
                    cell.crossword = this;
                    // For cells spanning x 10 to 40 and 40 to 70, the box ends with xMin 10 and
                    // xMax 70; with no cells at all it stays at pageWidth and 0.
                    if (cell.getStartX() < xMin)
                    {
                        xMin = cell.getStartX();
                    }
                    if (cell.getStartY() < yMin)
                    {
                        yMin = cell.getStartY();
                    }
                    if (cell.getEndX() > xMax)
                    {
                        xMax = cell.getEndX();
                    }
                    if (cell.getEndY() > yMax)
                    {
                        yMax = cell.getEndY();
                    }
                    if (y > 0)
                    {
                        cell.up = this.cells[y - 1][x];
                    }
                    if (y < this.rows - 1)
                    {
                        cell.down = this.cells[y + 1][x];
                    }
                    if (x > 0)
                    {
                        cell.left = this.cells[y][x - 1];
                    }
                    if (x < this.columns - 1)
                    {
                        cell.right = this.cells[y][x + 1];
                    }

                }
            }
        }
        setDimensions(pageWidth, pageHeight, xMin, yMin, xMax, yMax);

    }

	/**
	 * Reads grid size and cells from the spec data. A cell given as an empty JSON object stays
	 * null, which is the form buildSpecData writes for gaps.
	 */
	public Crossword(JSONObject jo) throws JSONException
    {
        super(jo);

        JSONObject specData = parseSpecData(jo);

        this.puzzleType = parsePuzzleType(specData.getString("type"));
        this.rows = specData.getInt("verticalCellsCount");
        this.columns = specData.getInt("horizontalCellsCount");
        JSONArray ja = specData.getJSONArray("cells");

        this.cells = new Cell[rows][columns];
        for (int y = 0; y < this.rows; y++)
        {

            JSONArray rowCellsJS = ja.getJSONArray(y);
            for (int x = 0; x < this.columns; x++)
            {
                JSONObject cell = rowCellsJS.getJSONObject(x);

                if (cell.length() > 0)
                {
                    Cell c = new Cell(cell, x, y);
                    c.crossword = this;
                    cells[y][x] = c;
                }

            }
        }

        // Linking waits until all cells exist, since each cell needs the cells to its right and
        // below already in the array.
        linkCells();

    }

	/**
	 * Maps a cell type to the one-letter code stored under key t; INVALID gets an empty string,
	 * which parseCellType turns back into INVALID.
	 */
	public static String typeName(CellType type)
    {
        String name;
        switch (type)
        {
            case NON_EDITABLE:
                name = "n";
                break;
            case EDITABLE:
                name = "e";
                break;
            default:
                name = "";
                break;
        }

        return name;
    }

	/**
	 * Gives the names parsePuzzleType accepts, so each known type round-trips; INVALID becomes the
	 * string INVALID, which also parses back to INVALID.
	 */
	public static String puzzleTypeName(PuzzleType type)
    {
        String name;
        switch (type)
        {
            case GENERIC:
                name = "GENERIC";
                break;
            case SOLUTION_WORD:
                name = "SOLUTION_WORD";
                break;
            case SUDOKU:
                name = "SUDOKU";
                break;
            default:
                name = "INVALID";
                break;
        }

        return name;
    }

	/**
	 * Inverse of typeName; any other string, null included, yields INVALID.
	 */
	public static CellType parseCellType(String value)
    {
        if ("n".equals(value))
        {
            return CellType.NON_EDITABLE;
        }
        else if ("e".equals(value))
        {
            return CellType.EDITABLE;
        }

        return CellType.INVALID;
    }

	/**
	 * Exact, case-sensitive match on the names puzzleTypeName writes; anything else maps to
	 * INVALID.
	 */
	public static PuzzleType parsePuzzleType(String value)
    {
        if (value.equals("GENERIC"))
            return PuzzleType.GENERIC;
        else if (value.equals("SOLUTION_WORD"))
            return PuzzleType.SOLUTION_WORD;
        else if (value.equals("SUDOKU"))
            return PuzzleType.SUDOKU;
        else
            return PuzzleType.INVALID;
    }

	/**
	 * Sets up, down, left and right for every non-null cell from its array neighbours; edge cells
	 * and cells beside a gap get null on that side.
	 */
	private void linkCells()
    {
        for (int y = 0; y < this.rows; y++)
        {
            for (int x = 0; x < this.columns; x++)
            {
                Cell cell = this.cells[y][x];
                if (cell != null)
                {
                    if (y > 0)
                    {
                        cell.up = this.cells[y - 1][x];
                    }
                    if (y < this.rows - 1)
                    {
                        cell.down = this.cells[y + 1][x];
                    }
                    if (x > 0)
                    {
                        cell.left = this.cells[y][x - 1];
                    }
                    if (x < this.columns - 1)
                    {
                        cell.right = this.cells[y][x + 1];
                    }

                }
            }
        }
    }

	/**
	 * Hit-tests a point in scaled coordinates against cell bounds, with the bounds inclusive, and
	 * returns the first match in row order or null.
	 */
	public Cell findCellAt(float userTouchX, float userTouchY)
    {
        for (int y = 0; y < this.rows; y++)
        {
            for (int x = 0; x < this.columns; x++)
            {
                Cell cell = this.cells[y][x];
                if (cell != null)
                {
                    // A cell more than one cell height above or below the point ends the scan of
                    // its row, so the rest of that row is not tested. For a cell spanning scaled y
                    // 100 to 140, a touch at y 50 is below 60 and skips the row, while y 120 goes
                    // on to the bounds test.
                    if (userTouchY < (cell.getScaledStartY() - cell.getScaledHeight()) || ((userTouchY > (cell.getScaledEndY() + cell.getScaledHeight()))))
                    {
                        break;
                    }
                    else
                    {
                        if ((userTouchY >= (cell.getScaledStartY()) && userTouchY <= (cell.getScaledEndY())) && (userTouchX >= (cell.getScaledStartX()))
                                && (userTouchX <= (cell.getScaledEndX())))
                        {
                            return cell;
                        }
                    }
                }
            }
        }
        return null;
    }

	/**
	 * Here the spec data carries cell content in the cellsContent shape that getExtraJson writes.
	 * Each non-null cell takes the c value of its slot, and a missing c sets its content to null.
	 * Null spec data returns true and changes nothing.
	 */
	@Override
    public boolean isValidSpec(JSONObject specData)
    {
        if (specData == null)
        {
            return true;
        }

        try
        {
            JSONArray ja = specData.getJSONArray("cellsContent");

            for (int y = 0; y < this.cells.length; y++)
            {


                JSONArray currentRowJS = ja.getJSONArray(y);
                for (int x = 0; x < this.cells[y].length; x++)
                {
                    if (this.cells[y][x] != null)
                    {
                        String cellContentValue = currentRowJS.getJSONObject(x).optString("c", null);
                        this.cells[y][x].setContent(cellContentValue);

                    }
                }
            }
            return true;
        }
        catch (Throwable e2)
        {
            // Any failure, such as too few rows in the array, prints the trace and returns false;
            // cells handled before the failure keep their new content.
            e2.printStackTrace();
        }
        return false;
    }

	/**
	 * Writes type, sizes and one array per grid row, with an empty object for each gap so the JSON
	 * constructor restores the same null slots.
	 */
	@Override
    protected JSONObject buildSpecData() throws JSONException
    {
        JSONObject specDataJs = new JSONObject();
        specDataJs.put("type", this.puzzleType);
        specDataJs.put("horizontalCellsCount", this.columns);
        specDataJs.put("verticalCellsCount", this.rows);
        JSONArray rowsJs = new JSONArray();
        for (int i = 0; i < this.cells.length; i++)
        {
            JSONArray cellsJs = new JSONArray();

            for (int j = 0; j < this.cells[i].length; j++)
            {
                Cell cell = this.cells[i][j];
                cellsJs.put(cell == null ? new JSONObject() : cell.toJson());
            }
            rowsJs.put(cellsJs);
        }
        specDataJs.put("cells", rowsJs);
        return specDataJs;
    }

	/**
	 * Builds io_type_columns_rows_x1_y1_x2_y2_crc, so two crosswords give the same hash when they
	 * agree in type, grid size, coarse position and the pattern of editable cells.
	 */
	@Override
    public String computeHash()
    {
        // Shifting by 5 divides each coordinate by 32, so a corner at 100 and one at 127 both give
        // 3, while 128 gives 4; small moves leave the hash unchanged.
        final int key = 5;
        StringBuilder hash = new StringBuilder("io").append('_').append(InteractiveObject.typeName(getType())).
                append('_').append(this.columns).
                append('_').append(this.rows).
                append('_').append((getX1() >> key)).
                append('_').append((getY1() >> key)).
                append('_').append((getX2() >> key)).
                append('_').append((getY2() >> key));

        // the editable flags of the cells are shifted into an int and fed to the checksum every eight cells
        CRC32 crc = new CRC32();
        int cellIdx = 0;
        int cellsCrc32 = 0;
        for (int i = 0; i < this.cells.length; i++)
        {
            for (int j = 0; j < this.cells[i].length; j++)
            {
                if (cellIdx == 8)
                {
                    // CRC32.update(int) takes only the low eight bits, so each update sees the
                    // most recently shifted-in flags; the packed value itself is never cleared
                    // between updates.
                    crc.update(cellsCrc32);
                    cellIdx = 0;
                }
                Cell cell = this.cells[i][j];
                if (cell != null && cell.getType() == CellType.EDITABLE)
                {
                    // Each cell sets bit 0 when editable and then shifts left, so after editable,
                    // non-editable, editable the value is binary 1010.
                    cellsCrc32 |= 1;
                }
                cellsCrc32 = cellsCrc32 << 1;
                cellIdx++;
            }
        }
        // A group is fed only when a ninth cell starts a new one, so the final group of one to
        // eight cells is fed here.
        if (cellIdx > 0)
        {
            crc.update(cellsCrc32);
        }
        long crcValue = crc.getValue();
        return hash.append('_').append(Long.toHexString(crcValue)).toString();
    }
	
	/**
	 * Gives the current content as cellsContent, one object per slot that has key c only when
	 * content is set, plus ts in whole seconds; isValidSpec reads this shape back.
	 */
	@Override
    public JSONObject getExtraJson() throws JSONException
    {
        JSONObject jo = new JSONObject();
        jo.put("ts", System.currentTimeMillis() / 1000);
        JSONArray cellsContentJs = new JSONArray();

        for (int i = 0; i < this.cells.length; i++)
        {
            JSONArray rowJs = new JSONArray();

            for (int j = 0; j < this.cells[i].length; j++)
            {
                Cell cell = this.cells[i][j];
                String cellContent = (cell == null ? null : cell.getContent());
                JSONObject cellJsonObject = new JSONObject();
                if (cellContent != null)
                {
                    cellJsonObject.put("c", cellContent);
                }

                rowJs.put(cellJsonObject);
            }
            cellsContentJs.put(rowJs);
        }

        jo.put("cellsContent", cellsContentJs);
        return jo;
    }

	/**
	 * Returns the grid itself, not a copy, so changes to it reach this crossword.
	 */
	public Cell[][] getCells()
    {
        return cells;
    }

	public PuzzleType getPuzzleType()
    {
        return this.puzzleType;
    }

	
    /**
     * One grid cell with unscaled bounds, a type and optional content. Crossword fills in its
     * neighbours and back-reference, and both word arrays are cached on first use.
     */
    public static class Cell
    {
        public Cell(CellType type, int column, int row, int startX, int startY, int endX, int endY)
        {
            this.type = type;
            this.column = column;
            this.row = row;
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }

        /**
         * Reads t as a type letter, optional c as content and b as startX, startY, endX, endY;
         * these are the same keys toJson writes.
         */
        public Cell(JSONObject specData, int column, int row) throws JSONException
        {
            this.type = Crossword.parseCellType(specData.getString("t"));
            this.column = column;
            this.row = row;
            this.content = specData.optString("c", null);

            JSONArray boundsJs = specData.getJSONArray("b");
            this.startX = boundsJs.getInt(0);
            this.startY = boundsJs.getInt(1);
            this.endX = boundsJs.getInt(2);
            this.endY = boundsJs.getInt(3);
        }

        /**
         * The scaled getters multiply by the owning crossword's scale factors and round, so they
         * need crossword to be set, which both Crossword constructors do.
         */
        public int getScaledStartX()
        {
            return (int) Math.round(this.crossword.scaleX * this.startX);
        }

        public int getScaledEndX()
        {
            return (int) Math.round(this.crossword.scaleX * this.endX);
        }

        public int getScaledStartY()
        {
            return (int) Math.round(this.crossword.scaleY * this.startY);
        }

        public int getScaledWidth()
        {
            return getScaledEndX() - getScaledStartX();
        }

        /**
         * Returns null instead of throwing if building the object fails.
         */
        public JSONObject toJson()
        {
            JSONObject cellJs = null;
            try
            {
                cellJs = new JSONObject();
                cellJs.put("t", Crossword.typeName(type));
                if (this.content != null)
                {
                    cellJs.put("c", this.content);

                }

                JSONArray boundsJs = new JSONArray();
                boundsJs.put(this.startX);
                boundsJs.put(this.startY);
                boundsJs.put(this.endX);
                boundsJs.put(this.endY);
                cellJs.put("b", boundsJs);
            }
            catch (Throwable e)
            {
                cellJs = null;
            }
            return cellJs;
        }

        public int getStartY()
        {
            return startY;
        }

        public int getColumn()
        {
            return this.column;
        }

        public int getRow()
        {
            return this.row;
        }

        /**
         * Index of the given cell in the word for the current shared direction, or -1 when no
         * direction is set or the cell is not in that word.
         */
        public int indexInWord(Cell cell)
        {
            Cell[] word = getActiveWord();
            return indexOf(cell, word);
        }

        /**
         * Compares by identity, not equals, and returns -1 for a null word.
         */
        public int indexOf(Cell cell, Cell[] word)
        {
            if (word == null)
            {
                return -1;
            }
            for (int i = 0; i < word.length; i++)
            {
                if (word[i] == cell)
                {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Chooses vertical or horizontal from this cell's word lengths, its grid position and
         * which neighbours are editable and filled, then stores the result in the shared
         * lastDirection. Each getX().isFilled() or isEmpty() follows its matching free flag in a
         * short-circuit chain, so a null neighbour is never read.
         */
        public Crossword.Direction computeDirection()
        {
            Cell[] horizontalWord = getHorizontalWord();
            Cell[] verticalWord = getVerticalWord();

            boolean freeRight = isRightEditable();
            boolean freeLeft = isLeftEditable();
            boolean freeDown = isDownEditable();
            boolean freeUp = isUpEditable();

            // chooses the direction from the word lengths, the grid edges and which neighbours are editable and filled
            boolean vertical = horizontalWord.length <= 2 && verticalWord.length > 2 && (getRow() == 0 || getRow() == getCrossword().rows - 1)
                    || (horizontalWord.length <= 2 || verticalWord.length > 2
                            || verticalWord[0].getColumn() != 0 && verticalWord[verticalWord.length - 1].getRow() != getCrossword().rows - 1)
                    && (freeRight || !freeLeft || !getLeft().isFilled() || !freeDown || !getDown().isFilled())
                    && (freeDown && getDown().isEmpty() && freeUp && getUp().isFilled() && freeRight && getRight().isFilled()
                    || (!freeDown || !getDown().isEmpty() || !freeUp || !getUp().isEmpty() || !freeLeft || !getLeft().isFilled() || !freeRight)
                    && (freeRight && getRight().isEmpty() && freeLeft && getLeft().isEmpty() && freeUp && getUp().isFilled() && freeDown
                    || (!freeDown || !getDown().isFilled() || !freeUp || !freeLeft || !getLeft().isFilled() || !freeRight)
                    && (freeRight && getRight().isEmpty() && !freeLeft && freeUp && getUp().isFilled() && freeDown
                    || (getRow() != 0 || getColumn() != 0 || !freeRight)
                    && (getRow() == 0 && freeDown
                    || (getColumn() != 0 || !freeRight)
                    && (freeLeft || !freeRight)
                    && (!freeUp && freeDown
                    || (freeDown || !freeRight)
                    && (!freeRight && freeDown
                    || (freeRight || freeDown || !freeLeft || freeUp)
                    && (!freeRight && !freeDown && !freeLeft && freeUp
                    || (freeRight || freeDown || !freeUp || !getUp().isEmpty() || !freeLeft || !getLeft().isFilled())
                    && (!freeRight && !freeDown && freeUp && getUp().isFilled() && freeLeft && getLeft().isEmpty()
                    || (freeRight || freeDown || !freeUp || !getUp().isFilled() || !freeLeft || !getLeft().isFilled())
                    && !freeRight && freeDown))))))));

            // Traced through the chain: a cell with no editable neighbour fails every branch and
            // gets HORIZONTAL. A top-row cell whose only editable neighbour is below reaches the
            // getRow() == 0 && freeDown branch and gets VERTICAL.
            lastDirection = vertical ? Direction.VERTICAL : Direction.HORIZONTAL;

            return lastDirection;
        }

        /**
         * Sets the direction shared by all cells, since lastDirection is static.
         */
        public void setLastDirection(Direction direction)
        {
            lastDirection = direction;
        }

        /**
         * Null marks the cell as empty for isEmpty and isFilled.
         */
        public void setContent(String cellContentValue)
        {
            this.content = cellContentValue;
        }

        /**
         * Picks a direction from where typing already is. First comes the end of a horizontal word
         * whose left neighbour is editable and filled, then the end of a vertical word with a
         * filled cell above. Next is a cell whose predecessor in one word is filled while the
         * other word starts there or has an empty predecessor. Otherwise the result, and the
         * shared lastDirection, become null.
         */
        public Direction resolveDirection()
        {
            Cell[] horizontalWord = getHorizontalWord();
            Cell[] verticalWord = getVerticalWord();
            int indexInHorizontal = indexOf(this, horizontalWord);
            int indexInVertical = indexOf(this, verticalWord);

            Direction direction = null;

            // For a horizontal word A B C with B filled, calling this on C returns HORIZONTAL
            // before any vertical check.
            if (horizontalWord[horizontalWord.length - 1] == this && isLeftEditable() && getLeft().isFilled())
            {
                direction = Direction.HORIZONTAL;
            }
            else
            if (verticalWord[verticalWord.length - 1] == this && isUpEditable() && getUp().isFilled())
            {
                direction = Direction.VERTICAL;
            }
            else
            if (indexInHorizontal > 0 && horizontalWord[indexInHorizontal - 1].isFilled() && (indexInVertical == 0 || verticalWord[indexInVertical - 1].isEmpty()))
            {
                direction = Direction.HORIZONTAL;
            }
            else
            if (indexInVertical > 0 && verticalWord[indexInVertical - 1].isFilled() && (indexInHorizontal == 0 || horizontalWord[indexInHorizontal - 1].isEmpty()))
            {
                direction = Direction.VERTICAL;
            }
            else
            {
                direction = null;
            }

            lastDirection = direction;
            return lastDirection;
        }

        public int getEndY()
        {
            return this.endY;
        }

        public Cell getDown()
        {
            return this.down;
        }

        /**
         * False at an edge or beside a gap, because the neighbour is null there.
         */
        public boolean isDownEditable()
        {
            return this.down != null && this.down.type == CellType.EDITABLE;
        }

        public Cell getLeft()
        {
            return this.left;
        }

        public boolean isLeftEditable()
        {
            return this.left != null && this.left.type == CellType.EDITABLE;
        }

        public Cell getRight()
        {
            return this.right;
        }

        public boolean isRightEditable()
        {
            return this.right != null && this.right.type == CellType.EDITABLE;
        }

        public Cell getUp()
        {
            return this.up;
        }

        public boolean isUpEditable()
        {
            return this.up != null && this.up.type == Crossword.CellType.EDITABLE;
        }

        public String getContent()
        {
            return this.content;
        }

        /**
         * Returns the horizontal or vertical word for the shared lastDirection, or null when that
         * is unset.
         */
        public Cell[] getActiveWord()
        {
            Cell[] activeContentCells = null;
            if (lastDirection == Direction.HORIZONTAL)
            {
                activeContentCells = getHorizontalWord();
            }
            else
            if (lastDirection == Direction.VERTICAL)
            {
                activeContentCells = getVerticalWord();
            }

            return activeContentCells;
        }

        public Direction getDirection()
        {
            return lastDirection;
        }

        /**
         * Walks left over editable neighbours to the start of the word, then right to count its
         * length, and builds the array from that start. If any cell passed already holds a cached
         * word, that same array is returned and cached here, so the cells of one word share one
         * instance. The cache is never cleared once set.
         */
        public Cell[] getHorizontalWord()
        {
            if (this.horizontalWord != null)
            {
                return this.horizontalWord;
            }
            // The walk starts from this cell whatever its own type; only the neighbours must be
            // editable to extend the word.
            Cell first = this;
            while (first.getLeft() != null && first.getLeft().getType() == CellType.EDITABLE)
            {
                first = first.getLeft();
                if (first.horizontalWord != null)
                {
                    return this.horizontalWord = first.horizontalWord;
                }
            }
            Cell last = first;
            int length = 1;
            while (last.getRight() != null && last.getRight().getType() == CellType.EDITABLE)
            {
                last = last.getRight();
                length++;
                if (last.horizontalWord != null)
                {
                    return this.horizontalWord = last.horizontalWord;
                }

            }
            // For a row E E N, a call on the second E starts at the first E, stops before N and
            // builds a two-cell array. A later call on the first E finds that array cached on its
            // right neighbour and returns the same instance.
            this.horizontalWord = new Cell[length];
            for (int i = 0; i < this.horizontalWord.length; i++)
            {
                this.horizontalWord[i] = first;
                first = first.getRight();
            }
            return this.horizontalWord;
        }

        public Crossword getCrossword()
        {
            return this.crossword;
        }

        public Crossword.CellType getType()
        {
            return this.type;
        }

        /**
         * Same walk as getHorizontalWord, but along the up and down links, so the cells of a
         * column word share one cached array.
         */
        public Cell[] getVerticalWord()
        {
            if (this.verticalWord != null)
            {
                return this.verticalWord;
            }

            Cell first = this;
            while (first.getUp() != null && first.getUp().getType() == CellType.EDITABLE)
            {
                first = first.getUp();
                if (first.verticalWord != null)
                {
                    return this.verticalWord = first.verticalWord;
                }
            }

            Cell last = first;
            int length = 1;
            while (last.getDown() != null && last.getDown().getType() == CellType.EDITABLE)
            {
                last = last.getDown();
                length++;
                if (last.verticalWord != null)
                {
                    return this.verticalWord = last.verticalWord;
                }

            }

            this.verticalWord = new Cell[length];

            for (int i = 0; i < this.verticalWord.length; i++)
            {
                this.verticalWord[i] = first;
                first = first.getDown();
            }
            return this.verticalWord;
        }

        public boolean isEmpty()
        {
            return this.content == null;
        }

        public boolean isFilled()
        {
            return this.content != null;
        }

        public int getStartX()
        {
            return this.startX;
        }

        public int getEndX()
        {
            return this.endX;
        }

        public int getScaledEndY()
        {
            return (int) Math.round(this.crossword.scaleY * this.endY);
        }

        /**
         * Shift binds looser than addition, so this is (start + end) / 2 rounded down: 10 and 15
         * give 12.
         */
        public int getScaledCenterX()
        {
            return getScaledStartX() + getScaledEndX() >> 1;
        }

        public int getScaledCenterY()
        {
            return getScaledStartY() + getScaledEndY() >> 1;
        }

        public int getScaledHeight()
        {
            return getScaledEndY() - getScaledStartY();
        }

        /**
         * Static, so one direction is shared by every cell of every crossword; each direction
         * method overwrites it.
         */
        protected static Direction lastDirection;
        protected CellType type;
        protected int row;
        protected int column;
        protected int startX;
        protected int startY;
        protected int endX;
        protected int endY;
        /**
         * Back-reference set by Crossword's constructors; the scaled getters read its scale
         * factors.
         */
        protected Crossword crossword;
        /**
         * Neighbour links set by Crossword; null at an edge or beside a gap.
         */
        protected Cell up;
        protected Cell down;
        protected Cell left;
        protected Cell right;
        /**
         * Cached word arrays, shared by reference with the other cells of the same word.
         */
        protected Cell[] horizontalWord;
        protected Cell[] verticalWord;
        /**
         * Null means the cell is empty.
         */
        protected String content;
        
    }

    public static enum Direction
    {
        HORIZONTAL, VERTICAL;

    }

	public static enum PuzzleType
    {
        INVALID, GENERIC, SOLUTION_WORD, SUDOKU;

    }

	/**
	 * INVALID stands for any unrecognised t code.
	 */
	public static enum CellType
    {
        INVALID, NON_EDITABLE, EDITABLE;

    }

	/**
	 * Indexed [row][column]; null entries are gaps.
	 */
	protected Cell[][] cells;
    protected int columns;
    protected int rows;
    protected Crossword.PuzzleType puzzleType;
}
