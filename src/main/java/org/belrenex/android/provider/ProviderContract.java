/*
 * Groups the content URIs of the dictionary provider by table, all under one authority, so that
 * callers and the provider share the same constants. Each path here is also registered in
 * VocabUriMatcher, which turns it into a match code.
 */
package org.belrenex.android.provider;

import android.net.Uri;

/**
 * Content URIs of the dictionary provider.
 */
public interface ProviderContract {
	public static interface UserCredentialsUris {
        public static final Uri userCredentialsUri = Uri.parse("content://org.belrenex.android.dictionary_en_ar/user_credentials");
    }

	public static interface DictionaryUris {
        public static final Uri dictionaryUri = Uri.parse("content://org.belrenex.android.dictionary_en_ar/dictionary");
        public static final Uri wordUri = Uri.parse("content://org.belrenex.android.dictionary_en_ar/dictionary/word");
        public static final Uri translationsUri = Uri.parse("content://org.belrenex.android.dictionary_en_ar/dictionary/translations");
    }

	public static interface WordDetailsUris {
        public static final Uri wordDetailsUri = Uri.parse("content://org.belrenex.android.dictionary_en_ar/worddetails");
        /**
         * Matches only with a numeric id appended (dictionary/worddetails/#, code 1009).
         */
        public static final Uri dictionaryWordDetailsUri = Uri.parse("content://org.belrenex.android.dictionary_en_ar/dictionary/worddetails");
    }

    public static interface TsUris {
        public static final Uri tsUri = Uri.parse("content://org.belrenex.android.dictionary_en_ar/ts");
    }

    public static interface WebTransactionUris {
        public static final Uri webTransactionUri = Uri.parse("content://org.belrenex.android.dictionary_en_ar/web_transaction");
    }

    public static interface StatRequestUris {
        /**
         * stat_request is registered only without an id suffix, so an id appended to this URI does
         * not match.
         */
        public static final Uri statRequestUri = Uri.parse("content://org.belrenex.android.dictionary_en_ar/stat_request");
    }
}
