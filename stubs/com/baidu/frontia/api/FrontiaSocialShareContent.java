// Stand-in for the Baidu Frontia SDK (com.baidu.frontia.api.FrontiaSocialShareContent): what is shared.
package com.baidu.frontia.api;

import android.graphics.Bitmap;
import android.net.Uri;

public class FrontiaSocialShareContent {
    String title;
    String content;
    Uri imageUri;
    Bitmap imageData;
    String linkUrl;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setImageData(Bitmap imageData) {
        this.imageData = imageData;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
