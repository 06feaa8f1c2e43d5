/*
 * Contract for reporting ROM, internal and external storage details as DevMountInfo.DevInfo.
 */
package com.welbefen.dy.doorbell.util;

import android.content.Context;

interface IDev {
    DevMountInfo.DevInfo getRomInfo(Context context);
    DevMountInfo.DevInfo getInternalInfo();
    DevMountInfo.DevInfo getExternalInfo();
}
