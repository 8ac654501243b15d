/*
 * Grows one rectangular cell outward from a seed pixel: starting from a 3x3 box, it adds one-pixel
 * strips on the right, bottom, left and top in turn while the CellSampler reports enough coverage
 * for each strip, then scores the whole box. The constructor does all the measuring; validate or
 * checkMinSize must be called afterwards to set the flag that isValid reports, and setGridPosition
 * records where a Scan placed the cell.
 */
package com.obnomex.pdf.cellscan;

public class Cell	{
		protected int gridX;
		protected int gridY;

		protected int serial;
		protected int seedX, seedY;
		protected int maxCellsX, maxCellsY;
		protected int left, top;
		protected int cellWidth, cellHeight;
		protected float minCoverage;
		protected float coverage=0;
		protected boolean valid;

		Cell(int serial_,
				final int data[][],
				final CellSampler sampler,
				int seedX_, int seedY_,
				int maxCellsX_, int maxCellsY_,
				double minStepCoverage,	double minTotalCoverage) {

			this.serial = serial_;
			
			if (this.serial == 43) {				
				seedX=-1;
			}
			
			this.seedX=seedX_; this.seedY=seedY_;
			this.minCoverage = (float) minTotalCoverage;
			this.maxCellsX=maxCellsX_; this.maxCellsY=maxCellsY_;

			this.left = seedX - 1;
			this.top = seedY - 1;
			this.cellWidth = 3;
			this.cellHeight = 3;

			this.coverage = sampler.getCoverage(data, left, top, cellWidth, cellHeight);
			// A seed box that is not fully covered is not grown; it stays 3x3 and coverage keeps
			// the sampled value.
			if (this.coverage < 1.0f) {
				return;
			}

			//
			// attempt to grow the seed boxid in all four directions
			//
			int fails=0;
			float cov;
			// fails counts refusals in a row and resets on any growth, so reaching 8 means two
			// full rounds of four sides grew nothing.
			final int maxIter = (maxCellsX+maxCellsY)*2;

			for (int iter=0; iter<maxIter ; iter++) {
				if (fails>=8) {
					break;
				}
				switch (iter % 4) {
				case 0:
					//
					// check right column
					//
					cov = sampler.getCoverage(data, left+cellWidth, top, 1, cellHeight);
					// A NaN coverage also counts as a refusal, because !(cov >= minStepCoverage)
					// is true for NaN.
					if (cov==Float.NaN || !(cov >= minStepCoverage)) {
						fails++;
					} else {
						cellWidth++;
						fails=0;
					}
					break;
				case 1:
					//
					// check bottom row
					//
					cov = sampler.getCoverage(data, left, top+cellHeight, cellWidth, 1);
					if (cov==Float.NaN || !(cov >= minStepCoverage)) {
						fails++;
					} else {
						cellHeight++;
						fails=0;
					}
					break;
				case 2:
					//
					// check left column
					//
					cov = sampler.getCoverage(data, left-1, top, 1, cellHeight);
					if (cov==Float.NaN || !(cov >= minStepCoverage)) {
						fails++;
					} else {
						// Growing left moves the left edge and widens the box, so the right edge
						// stays put: left 9, width 3 becomes left 8, width 4.
						cellWidth++;
						left--;
						fails=0;
					}
					break;
				case 3:
					//
					// check upper row
					//
					cov = sampler.getCoverage(data, left, top-1, cellWidth, 1);
					if (cov==Float.NaN || !(cov >= minStepCoverage)) {
						fails++;
					} else {
						cellHeight++;
						top--;
						fails=0;
					}
					break;
				}
				// A box that passes its limit is kept as it is; validate and checkMinSize then
				// reject it, since they require width <= maxCellsX and height <= maxCellsY.
				if (cellWidth>maxCellsX || cellHeight>maxCellsY) {
					break; // limit the max size of the box
				}
			}
			this.coverage = sampler.getCoverage(data, left, top, cellWidth, cellHeight);

			// With width 20 and height 16, bw=5 and bh=4, so a 2x2 patch starting 5 pixels left of
			// and 4 above the centre must be at least 99% covered, or coverage drops to 0.
			final int bw = cellWidth / 4;
			final int bh = cellHeight / 4;
			if (this.coverage >= minCoverage) {
				float inner = sampler.getCoverage(data, this.getCenterX()-bw, this.getCenterY()-bh, 
						bw>>1, bh>>1);
				if (inner < 0.99f) {
					this.coverage = 0;
				}
			}
		}

		public int getBottom() {
			return top + cellHeight;
		}
		
		public void setGridPosition(int x, int y) {
			this.gridX=x; this.gridY=y;
		}
		
		/**
		 * Same tests as checkMinSize plus a drift test: on each axis the grown centre may lie at
		 * most 15% of the box size from the seed.
		 */
		public boolean validate(int minCellSize) {
			this.valid = (cellWidth >= minCellSize) && 
					(cellHeight >= minCellSize) &&
					(coverage >= minCoverage) &&
					(cellWidth <= maxCellsX) &&
					(cellHeight <= maxCellsY);
										
			if (this.valid) {
				// Seed x 10, width 20 and centre x 14 give drift 4/20 = 0.2, which rejects the
				// cell.
				if (getDriftX()>0.15f || getDriftY()>0.15f) {
					this.valid=false;
					return false;
				}
			}
			return this.valid;
		}
		
		public int getCenterX() {
			// Rounds down: left 9 and width 3 give 10, the seed itself.
			return left + ( cellWidth >> 1);
		}
			
		public boolean checkMinSize(int minCellSize) {
			this.valid = (cellWidth >= minCellSize) && 
					(cellHeight >= minCellSize) &&
					(coverage >= minCoverage) &&
					(cellWidth <= maxCellsX) &&
					(cellHeight <= maxCellsY);
			return this.valid;
		}
		
		public int getCenterY() {
			return top + (cellHeight >> 1);
		}

		public int getCellHeight() {
			return cellHeight;
		}

		public int getCellWidth() {
			return cellWidth;
		}

		public float getDriftX() {
			return Math.abs(seedX-getCenterX()) / (float)this.getCellWidth();
		}
		
		
		public float getDriftY() {
			return Math.abs(seedY-getCenterY()) / (float)getCellHeight();
		}


		public int getGridX() {
			return this.gridX;
		}
		
		public int getGridY() {
			return this.gridY;
		}

		public boolean isValid() {
			return this.valid;
		}
		
		
		public int getLeft() {
			return left;
		}

		public int getRight() {
			return left + cellWidth;
		}

		public int getTop() {
			return top ;
		}

		@Override
		public String toString() {
			return " CWCell [CenterX=" + getCenterX() + ", CenterY="
					+ getCenterY() + ", getCellWidth()=" + getCellWidth()
					+ ", getCellHeight()=" + getCellHeight()
					+ "]";
		}
	}
