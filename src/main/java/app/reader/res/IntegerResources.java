package app.reader.res;

import app.res.R;

/**
 * Re-exports R.integer ids used by the PDF reader. Resource ids can change between builds, so use
 * them only at runtime and never persist them.
 */
public final class IntegerResources {

	public static final int pdfTextSearchMinCharsInResult = R.integer.pdfTextSearchMinCharsInResult;
	public static final int pdfTextSearchMinPhraseLen = R.integer.pdfTextSearchMinPhraseLen;
}
