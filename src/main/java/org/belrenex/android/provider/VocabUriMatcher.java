/*
 * Holds a single UriMatcher that maps the provider's URIs to integer codes; the constructor
 * registers every path once and callers match against getInstance(). Each collection path gets a
 * code between 99 and 120, and its "/#" item form gets that code plus 900, e.g. 99 to 999 and 120
 * to 1020. The nested dictionary paths use 1009, 1021 and 1022 instead, and any other URI gives
 * NO_MATCH.
 */
package org.belrenex.android.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class VocabUriMatcher extends UriMatcher {
	private static final VocabUriMatcher instance = new VocabUriMatcher();
	
	public static VocabUriMatcher getInstance() {
        return instance;
    }
	
	private VocabUriMatcher() {
		super(UriMatcher.NO_MATCH);
		registerUris();
	}

    public void registerUris() {
        addPathUri("user_credentials", 99);
        addURI("org.belrenex.android.dictionary_en_ar", "user_credentials/#", 999);
        addPathUri("dictionary", 120);
        addURI("org.belrenex.android.dictionary_en_ar", "dictionary/#", 1020);
        addPathUri("chapterText", 102);
        addURI("org.belrenex.android.dictionary_en_ar", "chapterText/#", 1002);
        addPathUri("section", 103);
        addURI("org.belrenex.android.dictionary_en_ar", "section/#", 1003);
        addPathUri("textChunk", 104);
        addURI("org.belrenex.android.dictionary_en_ar", "textChunk/#", 1004);
        addPathUri("item", 105);
        addURI("org.belrenex.android.dictionary_en_ar", "item/#", 1005);
        addPathUri("readerDictionary", 106);
        addURI("org.belrenex.android.dictionary_en_ar", "readerDictionary/#", 1006);
        addPathUri("worddetails", 108);
        addURI("org.belrenex.android.dictionary_en_ar", "worddetails/#", 1008);
        addURI("org.belrenex.android.dictionary_en_ar", "dictionary/worddetails/#", 1009);
        addURI("org.belrenex.android.dictionary_en_ar", "dictionary/word/*", 1021);
        addURI("org.belrenex.android.dictionary_en_ar", "dictionary/translations/*", 1022);
        addPathUri("ts", 110);
        addURI("org.belrenex.android.dictionary_en_ar", "ts/#", 1010);
        addPathUri("web_transaction", 111);
        addURI("org.belrenex.android.dictionary_en_ar", "web_transaction/#", 1011);
        addPathUri("bundle", 112);
        addURI("org.belrenex.android.dictionary_en_ar", "bundle/#", 1012);
        // stat_request has no "/#" form, so only the bare path matches.
        addPathUri("stat_request", 118);
        addPathUri("copyright", 119);
        addURI("org.belrenex.android.dictionary_en_ar", "copyright/#", 1019);
    }
	
	public void addPathUri(String path, int id) {
		super.addURI("org.belrenex.android.dictionary_en_ar", path, id);
	}
	
	/**
	 * Returns the second path segment as a one-element argument array: for ts/5 the segments are
	 * [ts, 5] and the result is {"5"}; a URI with fewer than two segments throws
	 * IndexOutOfBoundsException.
	 */
	public static final String[] getPathArgs(Uri uri) {
		return new String[] {uri.getPathSegments().get(1)};
	}
}
