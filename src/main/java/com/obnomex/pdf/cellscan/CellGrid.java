/*
 * Holds one scan's cell lattice with the bounding box of its cell centres, and collects later
 * scans of the same lattice as members. merge decides whether another grid describes the same
 * lattice; consensus builds one grid from cells confirmed by enough members, with averaged bounds,
 * which containsScan then uses to skip scan points already covered.
 */
package com.obnomex.pdf.cellscan;

import java.util.ArrayList;
import java.util.List;

public class CellGrid {

	/**
	 * Largest centre offset in pixels, on each axis, for two valid cells to count as matching in
	 * merge.
	 */
	protected static int tolerance = 2;
	protected static float matchRatio = 0.8f;
	protected static float mergeFraction = 0.2f;
	
	protected Cell [][]cells;
	protected int originX, originY, cols, rows;
	
	protected int minX, maxX, minY, maxY;
	protected List<CellGrid> members = new ArrayList<CellGrid>();
	/**
	 * Consensus cached once members exceed 20; until then containsScan reports false.
	 */
	protected CellGrid merged = null;
	
	
	protected CellGrid() {
	}
	
	private boolean contains(int x, int y) {
		if (x<minX) {
			return false;
		}
		if (x>maxX) {
			return false;
		}
		if (y<minY) {
			return false;
		}
		return y<=maxY; 
	}
	
	public static CellGrid fromScan(Scan scan) {
		if (scan.getValidCount()<3) {
			return null;
		}
		
		// originX and originY receive the image width and height, which also start minX and minY,
		// while maxX and maxY start at 0; null cells are skipped but invalid ones still widen the
		// bounds.
		CellGrid cw = new CellGrid();
		cw.originX=scan.width; 
		cw.originY=scan.height;
		cw.cells = scan.getCells();
		cw.rows = cw.cells.length;
		cw.cols = cw.cells[0].length;
		
		cw.minX = cw.originX;		
		cw.minY = cw.originY;
		
		for (int y=0;y<cw.rows;y++) {
			for (int x=0;x<cw.cols;x++) {
				Cell cl = cw.cells[y][x];
				if (cl!=null) {
					if (cl.getCenterX() < cw.minX) cw.minX = cl.getCenterX();
					if (cl.getCenterX() > cw.maxX) cw.maxX = cl.getCenterX();
					if (cl.getCenterY() < cw.minY) cw.minY = cl.getCenterY();
					if (cl.getCenterY() > cw.maxY) cw.maxY = cl.getCenterY();
				}
			}
		}
		return cw;
	}
	

	public boolean containsScan(Scan scan) {
		if (this.merged==null) {
			return false; 
		}
		return merged.contains(scan.startX, scan.startY);
	}
	
	public boolean merge(CellGrid grid) {
	
		Cell otherCells[][] = grid.getCells();
		
		if (otherCells.length!=rows) {
			return false;
		}
		if (otherCells[0].length!=cols) {
			return false;
		}
		
		// total counts positions where both grids have a cell and at least one is valid; score
		// counts those where both are valid and centres lie within tolerance. Total 10 and score 8
		// give 0.8, which is accepted; total 0 gives NaN, which is refused.
		int score=0;
		int total=0;
		for (int y=0;y<rows;y++) {
			for (int x=0;x<cols;x++) {
				Cell c1 = cells[y][x];
				Cell c2 = otherCells[y][x];
				
				if (c1==null && c2==null) {
					continue;
				}
				
				if (c1==null || c2==null) {
					continue;
				}
				
				if (c1.isValid() || c2.isValid()) {
					total++;
				}
				
				int dx = Math.abs(c1.getCenterX()-c2.getCenterX());
				int dy = Math.abs(c1.getCenterY()-c2.getCenterY());
				
				if (c1.isValid() && c2.isValid()) {
					if (dx<=tolerance && dy <=tolerance) {
						score++;
					} 
				}
			}
		}
		
		float matches = score / (float)total;
		if (matches >= matchRatio) {
			members.add(grid);
			if (members.size() > 20 && merged==null) {
				merged=consensus();
			}
			return true;
		}
		
		return false;
	}
	
	public Cell [][] getCells() {
		return cells;
	}
	
	public CellGrid consensus() {
		
		List<CellGrid> parts = new ArrayList<CellGrid>();
		parts.add(this);
		parts.addAll(members);
		
		// Needs this grid plus at least four members; the threshold is 20% of the parts rounded,
		// at least 2: 12 parts need 2, 23 need 5.
		if (parts.size() < 5) {
			return null;
		}
		
		int consensus = Math.max(Math.round(mergeFraction * parts.size()), 2);
		
		CellGrid cw = new CellGrid();				
		cw.cells = new Cell[rows][cols];
		cw.minX=cw.minY=cw.maxX=cw.maxY=0;

		
		int cnt=0;
		
		for (int y=0;y<rows;y++) {
			for (int x=0;x<cols;x++) {
				int at=0;
				
				// Walks parts in order and keeps the valid cell that brings the count to the
				// threshold; positions that never reach it stay null.
				for (int i=0;i<parts.size();i++) {
					CellGrid cw2 = parts.get(i);
					Cell tstCell2 = cw2.cells[y][x];
					if (tstCell2!=null) {
						if (tstCell2.isValid()) {
							at++;
						}
						if (at>=consensus) {
							cw.cells[y][x] = tstCell2;
							cnt++;
							break;
						}
					}
				}
			}
		}
		
		if (cnt==0) {
			return null;
		}
		
		// Bounds are the integer mean over all parts, including ones whose cells were not chosen.
		for (int i=0;i<parts.size();i++) {
			CellGrid cw2 = parts.get(i);
			cw.minX += cw2.minX;
			cw.minY += cw2.minY;
			cw.maxX += cw2.maxX;
			cw.maxY += cw2.maxY;
		}
		
		cw.minX /= parts.size();
		cw.minY /= parts.size();
		cw.maxX /= parts.size();
		cw.maxY /= parts.size();
		
		cw.originX = this.originX;
		cw.originY = this.originY;
		cw.rows = this.rows;
		cw.cols = this.cols;
		return cw;
	}
	
	
	
}
