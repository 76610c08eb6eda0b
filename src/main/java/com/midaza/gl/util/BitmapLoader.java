/*
 * Decodes bitmaps from a filesystem path or from the app's assets, returning null for a missing
 * path or an asset that fails to open instead of throwing.
 */
package com.midaza.gl.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Map view common resource bitmap loader.
 */
public class BitmapLoader {

  public static Bitmap decodeFile(String path) {
    if (path == null) return null;
    // The existence check returns null without calling the decoder; an existing but undecodable
    // file still gives null from BitmapFactory.
    if (!(new File(path)).exists()) return null;
    return BitmapFactory.decodeFile(path);
  }

  public static Bitmap decodeAsset(Context context, String name) {
    Bitmap bitmap = null;
    AssetManager assetManager = context.getResources().getAssets();
    try {
      InputStream inputStream = assetManager.open(name);
      bitmap = BitmapFactory.decodeStream(inputStream);
      inputStream.close();
    } catch (IOException e) {
      bitmap = null;
    }

    return bitmap;
  }

}
