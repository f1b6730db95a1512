package standin;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Part of the DownloadManager stand-in: a request's destination as a device the app targets
 * (API 25) takes it, any folder under external storage, where Robolectric's own takes only the
 * standard folders.
 */
@Implements(DownloadManager.Request.class)
public class DeviceDownloadRequest extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File folder = new File(Environment.getExternalStorageDirectory(), dirType);
        // Unlike the platform, a folder that can't be made, or a file already in its place, throws
        // no IllegalStateException here.
        folder.mkdirs();
        ReflectionHelpers.setField(request, "mDestinationUri", Uri.withAppendedPath(Uri.fromFile(folder), subPath));
        return request;
    }
}
