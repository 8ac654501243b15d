/*
 * Background bulk download. onPreRun must run first: it fills the issue list from explicit issue
 * ids, then from the latest issue of each given product group, and only if both add nothing, from
 * the catalog's first article. Each issue is replaced by the selected region's issue of the same
 * day when one exists, and both cover thumbs are requested. resolveDocuments opens every collected
 * issue and hands the list to the download service. Both notification builders show the first
 * issue's release date and return null when nothing was collected.
 */
package com.obnomex.epaper.access;

import androidx.core.app.NotificationCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;
import com.branetra.epaper.levz.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Custom Bulk Download im Hintergrund
 */
public class AutoDownloadAction extends AutoDownloadService.Action implements ThumbListener {

	//Argumente
	private int[] issueIds;
	private int[] regionIds;
	
	/**
	 * Filled by onPreRun and read by the later callbacks; it is never null after construction.
	 */
	private List<PdfDocument> issues;	
	
	/**
	 * Formats release dates as day.month.year for notification texts.
	 */
	private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	
	/**
	 * @param issueIds IDs der zu ladenden Ausgaben
	 * @param regionIds IDs der Produktgruppen, aus denen jeweils die letzte Ausgabe geladen wird
	 */
	 public AutoDownloadAction(int[] issueIds, int[] regionIds) {
        super("FAZAutoDownloadAction", true);

        this.issueIds = issueIds;
        this.regionIds = regionIds;

		this.issues = new ArrayList<PdfDocument>();
    }
	
	
	@Override
	public void onThumbLoaded(Thumb thumb) {
	}
	
	
	private void addIssue(PdfDocument doc) {
		if (doc == null) return;

		// findMatchingIssue returns null when the selected region has no issue of that day, and
		// the original issue is kept then.
		PdfDocument resolved = BaseApp.getInstance().getContentManager().findMatchingIssue(doc);

		if (resolved == null) {
			resolved = doc;
		}

		// No de-duplication: an issue reached both by id and through its group is added twice.
		issues.add(resolved);
	}
	
	
	@Override
	public void onPreRun(AppState state) {

		// Cleared so that a repeated run does not accumulate issues from earlier runs.
		issues.clear();

		//Execute Options
		//1. Execute via inplace IDs
		//2. Execute with Produkt Gruppen
		//3. Fallback auf erste Ausgabe

		//1. mit Ausgabe-IDs
		if (issueIds != null) {
			for (int pdfId : issueIds) {
				// Ids unknown to the catalog are skipped silently.
				final PdfDocument pdfDoc = state.getCatalog().getArticle(pdfId);

				if (pdfDoc != null) {
					addIssue(pdfDoc);
				}
			}
		}

		//2. Produktgruppen
		if (regionIds != null) {
			for (int counter = 0; counter < regionIds.length; counter++) {
				final ProductGroup group = state.getCatalog().getIssue(regionIds[counter]);

				if (group != null && group.getLatestDocument() != null) {
					addIssue(group.getLatestDocument());
				}
			}
		}
		
		//3. Fallback
		if (issues.size() == 0 && state.getCatalog().getArticles() != null && state.getCatalog().getArticles().size() > 0) {
			PdfDocument fallback = state.getCatalog().getArticles().get(0);
			
			addIssue(fallback);
		}

		// Requests both cover variants up front, with this action as listener, which ignores
		// the loaded thumbs.
		for (PdfDocument issue : issues) {
			ThumbsManager.getInstance().getThumb(issue.getCoverUrl(true), issue.getPdfUpdateTimestamp(), this);
			ThumbsManager.getInstance().getThumb(issue.getCoverUrl(false), issue.getPdfUpdateTimestamp(), this);
		}

	}
	
	
	@Override
	public PdfDocument[] resolveDocuments(AppState state) {
		
		if (issues != null && issues.size() > 0) {
			for (PdfDocument issue : issues) {
				// Opens each issue through the app before the array is returned to the download
				// service.
				App.getInstance().openIssue(issue);
			}

			PdfDocument[] result = new PdfDocument[issues.size()];

			return issues.toArray(result);
		}
		
		return new PdfDocument[0];
	}
	

	@Override
	public NotificationCompat.Builder buildProgressBuilder() {
		
		if (issues.size() == 0) return null;
		
		final NotificationCompat.Builder result = new NotificationCompat.Builder(App.getInstance(), BaseApp.getInstance().getNotificationChannelId());
		result.setSmallIcon(android.R.drawable.stat_sys_download);
		result.setContentTitle(App.getInstance().getString(R.string.app_name));

		// Only the first collected issue's date appears, even when several issues are downloaded.
		final String msg = App.getInstance().getString(R.string.autoDownloadNotifyDownloading, displayDateFormat.format(issues.get(0).getReleaseDate()));

		result.setTicker(msg);
		result.setContentText(msg);
		
		final NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(msg);
        result.setStyle(bigText);
		
		result.setContentIntent(App.getInstance().buildPendingIntent(null));
		
		return result;
	}


	@Override
	public NotificationCompat.Builder buildResultBuilder(boolean success) {

		if (issues.size() == 0) return null;
		
		final NotificationCompat.Builder result = new NotificationCompat.Builder(App.getInstance(), BaseApp.getInstance().getNotificationChannelId());
		result.setSmallIcon(R.drawable.ic_stat_name);
		result.setContentTitle(App.getInstance().getString(R.string.app_name));

		// The success flag selects the success or the failure text; both take the same date
		// argument.
		final String msg = App.getInstance().getString(success ? R.string.autoDownloadNotifyDownloadSuccess : R.string.autoDownloadNotifyDownloadFailed, displayDateFormat.format(issues.get(0).getReleaseDate()));

		result.setTicker(msg);
		result.setContentText(msg);
		
		final NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(msg);
		result.setStyle(bigText);

		result.setContentIntent(App.getInstance().buildPendingIntent(null));
		
		return result;
	}
	
}
