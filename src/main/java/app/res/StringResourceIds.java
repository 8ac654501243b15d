/*
 * Copies each string id into a public static final int of the same name, so other code can name
 * strings through this one class. Values are ints assigned once when the class initializes; the
 * class has no methods or instance state.
 */
package app.res;

/**
 * Re-exports R.string ids under one class. Resource ids can change between builds, so use them
 * only at runtime and never persist them.
 */
public final class StringResourceIds {

	/**
	 * Each value is an id, not text; the words come from a Resources lookup such as
	 * Context.getString(id), which picks the translation for the device locale.
	 */
	public static final int app_loading = R.string.app_loading;
	/**
	 * Because each initializer names its R.string field directly, renaming or deleting a string
	 * resource breaks compilation of this class rather than a lookup at runtime.
	 */
	public static final int app_name = R.string.app_name;
	/**
	 * Entries are kept in name order ignoring case, so appLoadedFromCache sorts after app_name and
	 * a new id goes in its alphabetical place.
	 */
	public static final int appLoadedFromCache = R.string.appLoadedFromCache;
	public static final int appLoadingError = R.string.appLoadingError;
	public static final int appLoadingErrorNoAmazonEnv = R.string.appLoadingErrorNoAmazonEnv;
	public static final int autoDownloadNotificationChannelDescription = R.string.autoDownloadNotificationChannelDescription;
	public static final int autoDownloadNotificationChannelName = R.string.autoDownloadNotificationChannelName;
	/**
	 * browser_error and unknown_browser_error are distinct entries that sit far apart, since the
	 * order goes by the full name.
	 */
	public static final int browser_error = R.string.browser_error;
	public static final int buyProductDeeplinkPurchaseSuccessMsgText = R.string.buyProductDeeplinkPurchaseSuccessMsgText;
	public static final int buyProductDeeplinkPurchaseSuccessMsgTitle = R.string.buyProductDeeplinkPurchaseSuccessMsgTitle;
	public static final int couponDeeplinkRedeemSuccessMsgText = R.string.couponDeeplinkRedeemSuccessMsgText;
	public static final int couponDeeplinkRedeemSuccessMsgTitle = R.string.couponDeeplinkRedeemSuccessMsgTitle;
	/**
	 * Several names end in Format; the id alone carries no arguments, so any placeholders in those
	 * strings are filled by the caller, for example through getString(id, args).
	 */
	public static final int couponInappMsgDateFormat = R.string.couponInappMsgDateFormat;
	public static final int couponInappMsgFirstPdfPlaceFormat = R.string.couponInappMsgFirstPdfPlaceFormat;
	public static final int couponInappMsgFirstSingleIssueFormat = R.string.couponInappMsgFirstSingleIssueFormat;
	public static final int couponInappMsgPdfPlaceFormat = R.string.couponInappMsgPdfPlaceFormat;
	public static final int couponInappMsgSingleIssueFormat = R.string.couponInappMsgSingleIssueFormat;
	public static final int errorLoadingAppNoNetwork = R.string.errorLoadingAppNoNetwork;
	public static final int networkErrorTryAgain = R.string.networkErrorTryAgain;
	public static final int no = R.string.no;
	public static final int NoEmail = R.string.NoEmail;
	/**
	 * OK and ok differ only in case, which Java treats as two fields bound to two separate string
	 * resources, so swapping them can change the shown text.
	 */
	public static final int OK = R.string.OK;
	public static final int ok = R.string.ok;
	/**
	 * The p4p_tmgs_ and p4pstorage entries keep their names exactly as the resources have them,
	 * prefixes and upper-case parts included, since each must match its R.string field.
	 */
	public static final int p4p_tmgs_bm_delete_confirm_msg = R.string.p4p_tmgs_bm_delete_confirm_msg;
	public static final int p4p_tmgs_bm_pagenumber_prefix = R.string.p4p_tmgs_bm_pagenumber_prefix;
	public static final int p4p_tmgs_item_date_format = R.string.p4p_tmgs_item_date_format;
	public static final int p4p_tmgs_select_all_issues = R.string.p4p_tmgs_select_all_issues;
	public static final int p4p_tmgs_separator_date_format = R.string.p4p_tmgs_separator_date_format;
	public static final int p4p_tmgs_unselect_all_issues = R.string.p4p_tmgs_unselect_all_issues;
	public static final int p4pstorageCanceledDialogTitle = R.string.p4pstorageCanceledDialogTitle;
	public static final int p4pstorageChooseMigrationMode = R.string.p4pstorageChooseMigrationMode;
	public static final int p4pstorageChooseMigrationModeDescription = R.string.p4pstorageChooseMigrationModeDescription;
	public static final int p4pstorageChooseOptionScreenApply = R.string.p4pstorageChooseOptionScreenApply;
	public static final int p4pstorageChooseOptionScreenCancel = R.string.p4pstorageChooseOptionScreenCancel;
	public static final int p4pstorageChooseOptionScreenTitle = R.string.p4pstorageChooseOptionScreenTitle;
	public static final int p4pstorageExternalSdcardName = R.string.p4pstorageExternalSdcardName;
	public static final int p4pstorageInternalSdcardName = R.string.p4pstorageInternalSdcardName;
	public static final int p4pstorageMainStorageUnmountedCannotUseTheApp = R.string.p4pstorageMainStorageUnmountedCannotUseTheApp;
	/**
	 * CANCELED_CLEAN and CANCELED_DIRTY are separate resources, as is each upper-case result name
	 * and its mixed-case Opt neighbour, such as MOVE_OK and MoveDataOpt.
	 */
	public static final int p4pstorageMigrationCANCELED_CLEAN = R.string.p4pstorageMigrationCANCELED_CLEAN;
	public static final int p4pstorageMigrationCANCELED_DIRTY = R.string.p4pstorageMigrationCANCELED_DIRTY;
	public static final int p4pstorageMigrationCancelOpt = R.string.p4pstorageMigrationCancelOpt;
	public static final int p4pstorageMigrationDELETE_OK = R.string.p4pstorageMigrationDELETE_OK;
	public static final int p4pstorageMigrationDeleteDataOpt = R.string.p4pstorageMigrationDeleteDataOpt;
	public static final int p4pstorageMigrationFailedDialogTitle = R.string.p4pstorageMigrationFailedDialogTitle;
	public static final int p4pstorageMigrationLEAVE_OK = R.string.p4pstorageMigrationLEAVE_OK;
	public static final int p4pstorageMigrationLeaveDataOpt = R.string.p4pstorageMigrationLeaveDataOpt;
	public static final int p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET = R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
	public static final int p4pstorageMigrationMOVE_OK = R.string.p4pstorageMigrationMOVE_OK;
	public static final int p4pstorageMigrationMoveDataOpt = R.string.p4pstorageMigrationMoveDataOpt;
	public static final int p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED = R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED;
	public static final int p4pstorageMigrationProgressFile = R.string.p4pstorageMigrationProgressFile;
	public static final int p4pstorageMigrationScreenTitle = R.string.p4pstorageMigrationScreenTitle;
	public static final int p4pstorageMigrationStepCopyingFiles = R.string.p4pstorageMigrationStepCopyingFiles;
	public static final int p4pstorageMigrationStepDelete = R.string.p4pstorageMigrationStepDelete;
	public static final int p4pstorageMigrationStepPrepare = R.string.p4pstorageMigrationStepPrepare;
	public static final int p4pstoragePrimaryStorageUnmountedCannotUseTheApp = R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp;
	public static final int p4pstorageSuccessDialogTitle = R.string.p4pstorageSuccessDialogTitle;
	public static final int p4pstorageUnmountedChangeStorage = R.string.p4pstorageUnmountedChangeStorage;
	public static final int p4pstorageUnmountedCloseTheApp = R.string.p4pstorageUnmountedCloseTheApp;
	public static final int pdf_doublePageFormat = R.string.pdf_doublePageFormat;
	public static final int pdf_firstPage = R.string.pdf_firstPage;
	public static final int pdf_generating_page_to_share = R.string.pdf_generating_page_to_share;
	public static final int pdf_share_document_name = R.string.pdf_share_document_name;
	public static final int pdf_share_page_email_subject = R.string.pdf_share_page_email_subject;
	public static final int pdf_singlePageFormat = R.string.pdf_singlePageFormat;
	public static final int pdf_text_search_item_scanning = R.string.pdf_text_search_item_scanning;
	public static final int pdf_text_search_scanning_completed = R.string.pdf_text_search_scanning_completed;
	public static final int pdfPreviewModeBuyOpt = R.string.pdfPreviewModeBuyOpt;
	public static final int pdfPreviewModeNoThanksOpt = R.string.pdfPreviewModeNoThanksOpt;
	public static final int pdfPreviewModePopupMsg = R.string.pdfPreviewModePopupMsg;
	public static final int pdfPreviewModePopupTitle = R.string.pdfPreviewModePopupTitle;
	public static final int share_mail_choose_app = R.string.share_mail_choose_app;
	public static final int unknown_browser_error = R.string.unknown_browser_error;
	public static final int updateIssuePopupMessage = R.string.updateIssuePopupMessage;
	/**
	 * yes comes last because sorting ignores case and y follows every other first letter used
	 * here.
	 */
	public static final int yes = R.string.yes;
}
