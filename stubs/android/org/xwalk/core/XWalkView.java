/*
 * Stand-in for the Crosswalk web view (org.xwalk.core), a renderer that is not rebuilt here.
 * It renders nothing and runs no script: a load only tells the resource client that it started and ended.
 */
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class XWalkView extends View {
    private XWalkResourceClient resourceClient;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String url, String content) {
        if (resourceClient != null) {
            resourceClient.onLoadStarted(this, url);
            resourceClient.onLoadFinished(this, url);
        }
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }
}
