/*
 * Finds grids of cells in an image stored as rows of pixel ints and turns each into a Crossword
 * appended to a copy of the given object list. Scan points from scanPoints are visited row by row;
 * each runs a Scan, and scans with more than two valid cells become CellGrids that join the first
 * existing grid that accepts them or start a new one. Each grid's consensus then yields the cell
 * rectangles; grids whose consensus is null are dropped.
 */
package com.obnomex.pdf.cellscan;

import java.util.ArrayList;
import java.util.List;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.Settings2;
import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.crossword.Finder;

public class CellFinder extends Finder {

	public CellFinder(Settings2 settings) {
		super(settings);
	}
	

	@Override
	public List<InteractiveObject> findCells(int[][] img, List<InteractiveObject> otherObjects) {
		try {
			// Crosswords go into this copy; on any failure the outer catch returns otherObjects
			// itself, so none of them are kept.
			List<InteractiveObject> xobj = new ArrayList<InteractiveObject>(otherObjects);
			
			final int width = img[0].length;
			final int height = img.length;
			
			final int vScans = settings.getInt("numScanPointsVertical");
			final int hScans = settings.getInt("numScanPointsHorizontal");
			
			final double scanPointRadius = settings.getDouble("scanRadius");
			final double minBoxWidth = settings.getDouble("minBoxWidth");
			
			//
			// assemble the scan points
			//
			float [][][]scanPoints = scanPoints();
			
			
			//
			// loop over all scan points
			//

			
			List<CellGrid> grids = new ArrayList<CellGrid>();
			
			for (int y=0;y<vScans;y++) {
				for (int x=0;x<hScans;x++) {
					float [] scanPoint = scanPoints[y][x];
					float scanXF = scanPoint[0];
					float scanYF = scanPoint[1];
					Scan curScan = new Scan(settings, img, scanXF, scanYF, scanPointRadius, minBoxWidth);
					try {
						boolean pointInGrid=false;
						for (int i=0;i<grids.size();i++) {
							CellGrid se = grids.get(i);
							// containsScan is only true for grids that have already cached a
							// consensus, after more than 20 accepted scans.
							if (se.containsScan(curScan)) {
								pointInGrid=true;
								break;
							}
						}
						// a point inside a known grid ends the scan of this row
						if (pointInGrid) {
							break;
						}
						curScan.scan();
						if (curScan.getValidCount()>2) {
							CellGrid cw = CellGrid.fromScan(curScan);
							if (cw==null) {
								break;
							}
							boolean validCW=false;
							for (int i=0;i<grids.size();i++) {
								CellGrid cwg = grids.get(i);							
								// The first grid that accepts the scan keeps it, so a scan is
								// never added to two grids.
								if (cwg.merge(cw)) {
									validCW=true;
									break;
								}
							}
							if (!validCW) {
								grids.add(cw);
							}					
						}
					}
					catch(Throwable t) {
						// A failing scan point is printed and skipped; the remaining points are
						// still tried.
						System.out.println("EX: " + t.toString());
					}
				}
			}
			
			
			for (int i=0;i<grids.size();i++) {
				CellGrid grid = grids.get(i);
				CellGrid finalGrid = grid.consensus();
				if (finalGrid==null) {
					continue;
				}
				// Positions with no agreed cell stay null; valid cells become EDITABLE and any
				// others INVALID.
				Crossword.Cell cwCells[][] = new Crossword.Cell[finalGrid.rows][finalGrid.cols];
				for (int y=0;y<finalGrid.cells.length;y++) {
					for (int x=0;x<finalGrid.cells[y].length;x++) {
						Cell cl = finalGrid.cells[y][x];
						if (cl==null) {
							continue;
						}
						Crossword.CellType type = Crossword.CellType.INVALID;
						if (cl.isValid()) {
							type= Crossword.CellType.EDITABLE;
						}
						Crossword.Cell ncl = new Crossword.Cell(type, x,y, cl.getLeft(), cl.getTop(), cl.getRight(), cl.getBottom());						
						cwCells[y][x] = ncl;
					}
				}
				
				InteractiveObject cw = new Crossword(width,height, cwCells);
				cw.scaleTo(width, height);
				xobj.add(cw);
			}
			
			return xobj;
	
		} catch (Throwable t) {
			System.out.println("EX: " + t.toString());
			// Also reached when scanPoints returns null, since indexing it throws.
			return otherObjects;
		}					
		
	}

	
	
	/**
	 * Points are fractions of the image size: column x, row y sits at ((x+1)/h, (y+1)/v), nudged
	 * right by a tenth of a column on even rows and down by a quarter of a row on even columns.
	 * With 4 columns and 5 rows, point [0][0] is (0.275, 0.25) and [1][1] is (0.5, 0.4).
	 */
	public float[][][] scanPoints() {
		try {
			int vrticalPoints =  settings.getInt("numScanPointsVertical");
			int horizontalPoints =  settings.getInt("numScanPointsHorizontal");
			int divisions =  settings.getInt("divide");
			float []scanPoints[][] = new float[vrticalPoints][horizontalPoints][2];
			for (int y=0;y<vrticalPoints;y++) {
				for (int x=0;x<horizontalPoints;x++) {
					float freeXRange = 1.0f / ((float)horizontalPoints);
					float freeYRange = 1.0f / ((float)vrticalPoints);
					
					float hmod = freeXRange / 10.0f;
					float vmod = freeYRange / 4.0f;
					if ((y&1)!=0) {
						hmod=0;
					}
					if ((x&1)!=0) {
						vmod=0;
					}
					float xpos = freeXRange * (x+1) + hmod;
					float ypos = freeYRange * (y+1) + vmod;
					scanPoints[y][x][0]=xpos;
					scanPoints[y][x][1]=ypos;
				}
			}

			return spread(divisions,scanPoints);

		} catch (Throwable t) {
			return null;
		}		
	}
	
	
	/**
	 * Reorders whole rows so rows that are divisions apart are visited together: 7 rows with
	 * divisions 3 come out as 0,3,6,1,4,2,5. The list holds references to the original rows, so
	 * writing them back into the same array loses none; with divisions of 0 or less the list stays
	 * empty and get throws, which scanPoints turns into null.
	 */
	float[][][] spread(int divisions, float[][][] scanPoints) {
		List<float [][]> newScanPoints = new ArrayList<float[][]>();
		for (int div=0;div<divisions;div++) {
			for (int i=div;i<scanPoints.length;i+=divisions) {
				newScanPoints.add(scanPoints[i]);
			}
		}
		for (int i=0;i<scanPoints.length;i++) {
			scanPoints[i] = newScanPoints.get(i);
		}
		return scanPoints;
	}
}
