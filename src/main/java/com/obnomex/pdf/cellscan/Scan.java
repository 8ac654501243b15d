/*
 * Searches around one scan point for a regular lattice of similar cells. The constructor turns the
 * fractional start point, radius and minimum box width into pixels; scan() then grows a seed cell,
 * probes its eight neighbours to learn the typical cell size, floods outward from every valid cell
 * with that spacing, and crops the grid to the rows and columns holding valid cells. getCells and
 * getValidCount report results only after scan() has run.
 */
package com.obnomex.pdf.cellscan;

import java.util.ArrayList;
import java.util.List;
import com.obnomex.pdf.interactive.Settings2;

public class Scan {

		Cell[][] cells;
		int cellCounter = 0;
		final int [][]image;
		final int width, height;
		final double scanXFactor, scanYFactor, radius, minBoxWidthFactor;
		final int startX, startY, radiusPixels, minBoxPixels;
		final Settings2 settings;
		/**
		 * Seed plus every neighbour or flooded cell that passed validate; stays 0 when the seed
		 * fails.
		 */
		int validCount=0;

		public Scan(Settings2 settings, int [][]img, float xFactor, float yFactor, double radius, double minBoxWidthFactor) {
			this.settings = settings;
			this.image = img;
			this.height = image.length;
			this.width = image[0].length;
			this.scanXFactor = xFactor;
			this.scanYFactor = yFactor;
			this.radius = radius;
			this.minBoxWidthFactor = minBoxWidthFactor;

			this.startX = (int)Math.round(scanXFactor * width);
			this.startY = (int)Math.round(scanYFactor * height);
			if (this.width > this.height) {
				final int radius2 = this.width / 2;
			}
			
			// Both lengths are fractions of the image width, also for the vertical direction: 0.05
			// of 800 pixels gives 40.
			this.radiusPixels = (int)Math.round(this.radius * width);			
			this.minBoxPixels = (int)Math.round(this.minBoxWidthFactor * width);
		}

		public Cell[][] getCells() {
			return this.cells;
		}
		
		public int getValidCount() {
			return validCount;
		}
		
		public void scan() throws Exception {
			// The seed's sampler covers a square of side 2r centred on the start point, and the
			// seed may grow to that side at most.
			final int xx = startX - radiusPixels;
			final int yy = startY - radiusPixels;
			final int mcw = radiusPixels + radiusPixels;
			final int mch = radiusPixels + radiusPixels;
					
			CellSampler sampler = new CellSampler(image, xx,yy,mcw,mch,
							settings.getDouble("startCellMinBgMainColorCoverage"), 
							settings.getDouble("startCellMinBgColorTotalCoverage"),
							settings.getInt("startCellMainBgColorTolerance"));



			Cell seed = new Cell(cellCounter++, image, sampler, startX, startY, mcw, mch, 
					settings.getDouble("startCellMinStepBgCoverage"),
					settings.getDouble("startCellMinTotalBgCoverage"));
			
			// A seed below minBoxPixels ends the scan with cells null and validCount 0.
			if (!seed.checkMinSize(minBoxPixels)) {
				return;
			}
			
			validCount = 1;
			int sumBoxWidths=0;
			int sumBoxHeights=0;
			
			final int stepW = seed.getCellWidth();
			final int stepH = seed.getCellHeight();
			
			final int midx = seed.getCenterX();
			final int midy = seed.getCenterY();
			
			sumBoxWidths += stepW;
			sumBoxHeights += stepH;
			
			// Neighbours must reach three quarters of the seed's shorter side and may grow to one
			// eighth over its longer side: a 20x16 seed gives mcw2 = 16-4 = 12 and mcw3 = 20+2 =
			// 22.
			int mcw2 = Math.min(stepW, stepH);
			final int mcrw = (mcw2>>2);
			mcw2-=mcrw;
			int mcw3 = Math.max(stepW, stepH);
			final int mcrw2 = (mcw3>>3);
			mcw3+=mcrw2;
			
			// Index 0 is the seed; 1 to 8 walk the neighbours clockwise from top-left, with y
			// growing downward.
			final int[] px = { 0, -1, 0, 1, 1, 1, 0, -1, -1};
			final int[] py = { 0, -1, -1, -1, 0, 1, 1, 1, 0};
			
		
			// determine main axes x and y
			Cell[] cl = new Cell[9];
			cl[0] = seed;
			// attempt to grow all maincross cells at 0,45,90,...
			for (int i=1;i<px.length;i++) {
				final int cx = midx + px[i] * stepW;
				final int cy = midy + py[i] * stepH;
				
				// Each neighbour's sampler is an mcw2 square starting half a seed step up and left
				// of the predicted centre.
				CellSampler sampler2 = new CellSampler(image, 
							cx-(stepW>>1), cy-(stepH>>1), 
							mcw2, 
							mcw2,
							settings.getDouble("nextCellMinBgMainColorCoverage"), 
							settings.getDouble("nextCellMinBgColorTotalCoverage"),
							settings.getInt("nextCellMainBgColorTolerance")
							
						);
				
				Cell nextCell = new Cell(cellCounter++, image, sampler2, cx, cy, mcw3, mcw3, 
						settings.getDouble("nextCellMinStepBgCoverage"),
						settings.getDouble("nextCellMinTotalBgCoverage"));
				cl[i] = nextCell;
				
				boolean ok = nextCell.validate(mcw2);
				
				if (ok) {
					validCount++;
					sumBoxWidths += nextCell.getCellWidth();
					sumBoxHeights += nextCell.getCellHeight();
				}
			}
			// validCount is at least 1 here, so the averages never divide by zero; invalid
			// neighbours are left out of them.
			int avgBoxWidth=sumBoxWidths/validCount;
			int avgBoxHeight=sumBoxHeights/validCount;
			
			// Sized for twice the cells that fit across the image so cells can be placed in any
			// direction from the middle: width 600 and average 30 give 41 columns with the seed at
			// column 20.
			int maxNumCellsX = (width*2/avgBoxWidth) + 1;
			int maxNumCellsY = (height*2/avgBoxHeight) + 1;
			
			
			Cell[][] cellsArray = new Cell[maxNumCellsY][maxNumCellsX];
			
			int midCellX = maxNumCellsX >> 1;
			int midCellY = maxNumCellsY >> 1;
			
			int maxCellX=midCellX;int maxCellY=midCellY;
			int minCellX=midCellX;int minCellY=midCellY;
			
			List<Cell> mainCrossCells = new ArrayList<Cell>();
			
			
			
			for (int i=0;i<px.length;i++) {
				int gridY = midCellY;
				int gridX = midCellX;
				
				gridY += py[i]; gridX += px[i];
				
				// Invalid neighbours are stored too, so their slots are never sampled again by the
				// flood below.
				cl[i].setGridPosition(gridX, gridY);
				
				cellsArray[gridY][gridX] = cl[i];
				
				if (cl[i].isValid()) {
					
					if (gridY>maxCellY) {
						maxCellY=gridY;
					}
					if (gridY<minCellY) {
						minCellY=gridY;
					}
					if (gridX<minCellX) {
						minCellX=gridX;
					}
					if (gridX>maxCellX) {
						maxCellX=gridX;
					}
					// The seed is not queued; its neighbours already fill its surrounding slots.
					if (i>0) {
						mainCrossCells.add(cl[i]);
					}
				}
			}
			
			// Breadth-first flood: each pass probes the empty neighbouring slots of the cells
			// found valid in the previous pass, queues only newly valid cells, and stops when a
			// pass finds none.
			while (!mainCrossCells.isEmpty()) {
				Cell [] cl2 = new Cell[mainCrossCells.size()];
				mainCrossCells.toArray(cl2);
				mainCrossCells.clear();
				
				for (int j=0;j<cl2.length;j++) {
					Cell baseCell = cl2[j];
					int cellX = baseCell.getCenterX();
					int cellY = baseCell.getCenterY();
					for (int i=1;i<px.length;i++) { // skip starting xy
						int newGridX = baseCell.getGridX()+px[i];
						int newGridY = baseCell.getGridY()+py[i];
						
						Cell gridCell = cellsArray[newGridY][newGridX];
						if (gridCell==null) {
							// New centres step by the average box size from the base cell's
							// measured centre rather than from grid coordinates, so predictions
							// follow the cells actually found.
							int rcx = cellX + (px[i] * avgBoxWidth);
							int rcy = cellY + (py[i] * avgBoxHeight);
							sampler = new CellSampler(image, rcx-(avgBoxWidth>>1), rcy-(avgBoxHeight>>1),
									mcw2,
									mcw2,
									settings.getDouble("nextCellMinBgMainColorCoverage"), 
									settings.getDouble("nextCellMinBgColorTotalCoverage"),
									settings.getInt("nextCellMainBgColorTolerance")
							);
							Cell c8 = new Cell(cellCounter++, image, sampler, rcx,rcy, mcw3, mcw3, settings.getDouble("nextCellMinStepBgCoverage"), settings.getDouble("nextCellMinTotalBgCoverage"));
							cellsArray[newGridY][newGridX] = c8;
							c8.setGridPosition(newGridX, newGridY);
							if (c8.validate(mcw2)) {
								validCount++;
								if (newGridY>maxCellY) {
									maxCellY=newGridY;
								}
								if (newGridY<minCellY) {
									minCellY=newGridY;
								}
								if (newGridX<minCellX) {
									minCellX=newGridX;
								}
								if (newGridX>maxCellX) {
									maxCellX=newGridX;
								}
								mainCrossCells.add(c8);
							}
						}
					}
				}
			}
			//collapse the array to max columns and rows only
			
			int worldMaxNumCellsX = ((maxCellX+1) - minCellX);
			int worldMaxNumCellsY = ((maxCellY+1) - minCellY);
			
			
			// Keeps the bounding rows and columns of valid cells, invalid cells inside that box
			// included: valid columns 18 to 23 give 6 columns, shifted so column 18 becomes 0.
			Cell[][] resizedCells = new Cell[worldMaxNumCellsY][worldMaxNumCellsX];
			
			for (int y=0;y<worldMaxNumCellsY;y++) {
				for (int x=0;x<worldMaxNumCellsX;x++) {
					Cell cell = cellsArray[y+minCellY][x+minCellX];
					resizedCells[y][x] = cell;
				}
			}
			
			cells = resizedCells;
		}
		
		@Override
		public String toString() {
			return "CWScan [mImg=" + image[0].length + "x" + image.length + ", mScanXf=" + scanXFactor + ", mScanYf=" + scanYFactor
					+ ", mRadiusF=" + radius + ", mMinBoxWidthF=" + minBoxWidthFactor
					+ ", x=" + startX + ", y=" + startY + ", r=" + radiusPixels + ", minBoxW=" + minBoxPixels + "]";
		}
		
		
		
	}
