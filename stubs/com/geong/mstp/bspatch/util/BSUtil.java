// Stand-in for the native bspatch library (com.geong.mstp.bspatch.util.BSUtil): applies a bsdiff
// patch to the old APK by handing on to jbsdiff (io.sigpipe.jbsdiff.Patch).
package com.geong.mstp.bspatch.util;

import android.util.Log;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BSUtil {
    /** Writes newApk from oldApk and patch; 0 on success, -1 on failure. */
    public int applyPatchToOldApk(String oldApk, String newApk, String patch) {
        try (OutputStream out = new FileOutputStream(newApk)) {
            Patch.patch(Files.readAllBytes(Paths.get(oldApk)), Files.readAllBytes(Paths.get(patch)), out);
            return 0;
        } catch (Exception e) {
            Log.e("BSUtil", "patch failed: " + e);
            return -1;
        }
    }
}
