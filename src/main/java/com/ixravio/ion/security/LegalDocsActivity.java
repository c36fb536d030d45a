/*
 * Opens a screen that shows one bundled legal text. The static helpers put the asset path and a
 * title resource id into an intent, and onCreate reads them back, sets the title and loads the
 * asset into the text view. If the path is missing or the asset cannot be read, a fallback string
 * is shown instead.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ixravio.ion.log.Logger;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows one legal document (license agreement, patents or acknowledgements) as plain text. The
 * documents ship as assets under legal/.
 */
public class LegalDocsActivity extends IonActivity {
    private static final String TAG = LegalDocsActivity.class.getSimpleName();

    /** String extra: asset path of the document to show. */
    public static final String DOCUMENT_EXTRA = "com.ixravio.ion.security.LegalDocsActivity.DOCUMENT";

    /** Int extra: string resource of the screen title. */
    public static final String TITLE_EXTRA = "com.ixravio.ion.security.LegalDocsActivity.TITLE";

    /**
     * Paths are relative to the app's assets root, as getAssets().open expects.
     */
    private static final String ACKNOWLEDGEMENTS_ASSET = "legal/acknowledgements.txt";
    private static final String LICENSE_ASSET = "legal/license.txt";
    private static final String PATENTS_ASSET = "legal/patents.txt";

    public static void showAcknowledgements(Activity activity) {
        show(activity, ACKNOWLEDGEMENTS_ASSET, R.string.legal_acknowledgements_title);
    }

    public static void showLicenseAgreement(Activity activity) {
        show(activity, LICENSE_ASSET, R.string.legal_license_title);
    }

    public static void showPatents(Activity activity) {
        show(activity, PATENTS_ASSET, R.string.legal_patents_title);
    }

    /**
     * The title travels as a resource id, not as text, and is resolved by setTitle in onCreate.
     */
    private static void show(Activity activity, String asset, int titleId) {
        Intent intent = new Intent(activity, LegalDocsActivity.class);
        intent.putExtra(DOCUMENT_EXTRA, asset);
        intent.putExtra(TITLE_EXTRA, titleId);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_docs);

        // 0 is the default when the extra is absent; since real resource ids are never 0, it means
        // keep the layout's default title.
        final int titleId = getIntent().getIntExtra(TITLE_EXTRA, 0);
        if (titleId != 0) {
            setTitle(titleId);
        }

        ((TextView) findViewById(R.id.legal_document_text)).setText(readDocument(getIntent().getStringExtra(DOCUMENT_EXTRA)));
    }

    /**
     * @return the text of the asset, or a "not available" text when it cannot be read
     */
    private String readDocument(String asset) {
        // A null path means the screen was started without DOCUMENT_EXTRA, not through show.
        if (asset == null) {
            Logger.w(TAG, "No document given");
            return getString(R.string.legal_document_missing);
        }
        // The stream is closed on both success and failure, and the whole asset is decoded as
        // UTF-8 into memory.
        try (InputStream in = getAssets().open(asset)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The error is logged, not rethrown, so the screen still opens with the fallback text.
            Logger.e(TAG, "Cannot read document " + asset, e);
            return getString(R.string.legal_document_missing);
        }
    }
}
