// Stand-in for br.tiagohm.markdownview.MarkdownView (not served): a web view that reads a markdown file
// from the app's assets and shows its text as it is written (no markdown rendering), wrapped so that
// long lines break.
package br.tiagohm.markdownview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the text of a markdown document taken from the assets.
 */
public class MarkdownView extends WebView {

    /**
     * Creates the view from code.
     *
     * @param context the context of the view
     */
    public MarkdownView(Context context) {
        super(context);
    }

    /**
     * Creates the view from a layout.
     *
     * @param context the context of the view
     * @param attrs   the layout attributes
     */
    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads a markdown file from the assets and shows its text. A file that can't be read shows
     * nothing.
     *
     * @param path the asset path, e.g. "release_notes/6_1_4/6_1_4.md"
     */
    public void loadMarkdownFromAsset(String path) {
        String markdown;
        try (InputStream in = getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            markdown = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            markdown = "";
        }
        // The text is escaped so that characters such as '<' show as written.
        String html = "<html><body><pre style=\"white-space: pre-wrap;\">"
                + TextUtils.htmlEncode(markdown) + "</pre></body></html>";
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
