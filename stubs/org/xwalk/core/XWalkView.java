// Stand-in for the web runtime: a view built on android.webkit.WebView.
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view of the runtime. Everything not listed here is WebView's own.
 */
public class XWalkView extends WebView {

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the url, or the given HTML content with the url as base. */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void reload(int mode) {
        reload();
    }

    public String getXWalkVersion() {
        return "webview-stand-in";
    }

    public void onDestroy() {
        destroy();
    }
}
