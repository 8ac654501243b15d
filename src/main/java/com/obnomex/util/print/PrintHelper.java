package com.obnomex.util.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

public final class PrintHelper {

	/**
	 * Returns the result of PrintManager.print, or null when activity or view is null, the API
	 * level is below 19, or any step throws.
	 */
	@SuppressLint("NewApi")
	public static Object printWebView(String documentName, Activity activity, WebView view){
		
		
		try{
			if(activity == null || view == null)
				return null; //not supported
			if(!isSupported())
				return null; //not supported!
			
			//start watcher service (makes it simple to track all print jobs in one place)
			activity.startService(new Intent(activity, PrintJobMonitorService.class));
			
			PrintManager printManager = (PrintManager) activity.getSystemService(android.content.Context.PRINT_SERVICE);
			
			// No attributes are set, so the builder's defaults are passed to print.
			PrintAttributes.Builder builder = new PrintAttributes.Builder(); 
			
			return printManager.print(documentName, view.createPrintDocumentAdapter(),builder.build());
		}catch (Exception e) {
			// ignored
		}
		
		
		return null;
	}
	
	/**
	 * Does nothing when activity or bmp is null or any step throws; orientation values other than
	 * 1 or 2 become 2.
	 */
	public static void printBitmap(String documentName, Bitmap bmp, Activity activity , int orientation){
		
		try{
			if(activity == null )
				return; //not supported
			if(bmp == null)
				return;
			
			androidx.print.PrintHelper exp = new androidx.print.PrintHelper(activity); 
			// only landscape and portrait are accepted, anything else falls back to portrait
			if(androidx.print.PrintHelper.ORIENTATION_PORTRAIT == orientation ||  androidx.print.PrintHelper.ORIENTATION_LANDSCAPE == orientation)
				exp.setOrientation(orientation);
			else
				exp.setOrientation(androidx.print.PrintHelper.ORIENTATION_PORTRAIT); 
			
			exp.printBitmap(documentName, bmp);
		
		}catch (Exception e) {
			// ignored
		}
		
		
		return;
	}
	
	
	/**
	 * This is not the most accurate way of testing print service availability..
	 * @return true on API level 19 and later
	 */
	public static final boolean isSupported(){
		
		// PrintManager exists from API 19 on; this does not check whether a print service is
		// installed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			return true;
			
		} else {
			return false;
		}
	}
	
	
	
}
