/*
 * Re-exports array resource ids as plain constants, so other code names them through this class
 * instead of R. Each value is an id, not the array contents; the contents come from resolving the
 * id through the app's Resources.
 */
package app.res;

public final class ArrayResourceIds {

	/**
	 * Renaming or removing any referenced array resource breaks compilation here, so this class
	 * has to follow changes to the resource files.
	 */
	public static final int channel_names = R.array.channel_names;
	public static final int channel_names_for_title = R.array.channel_names_for_title;
	public static final int channel_urls = R.array.channel_urls;

	public static final int additionalLicencesName = R.array.additionalLicencesName;
	public static final int additionalLicencesFullText = R.array.additionalLicencesFullText;

	public static final int licencesName = R.array.licencesName;
	public static final int licencesFullText = R.array.licencesFullText;

	public static final int dummyLongStringsArray = R.array.dummyLongStringsArray;
	public static final int dummyShortStringsArray = R.array.dummyShortStringsArray;

	public static final int dsSourceDeviceDef = R.array.dsSourceDeviceDef;

	public static final int dsPredefDevice_iPhone5 = R.array.dsPredefDevice_iPhone5;
	public static final int dsPredefDevice_iPhone6 = R.array.dsPredefDevice_iPhone6;
	public static final int dsPredefDevice_iPadRetina = R.array.dsPredefDevice_iPadRetina;

	public static final int updateIssuePopupOptions = R.array.updateIssuePopupOptions;
}
