/*
 * Shows one feature as a textured label, loaded lazily through the owning layer's TextureLoader.
 * Two flags govern it: active, from options.visible and setReady, gates any work in update, and
 * visible, set through setVisible, gates drawing. The first update while active and without a
 * texture starts the single load; the ContentListener then stores the texture, adds the label to
 * the scene and runs a layout and refresh, throttled to one per 50 ms across all labels. dispose
 * releases the texture and cuts the listener's link.
 */
package com.midaza.gl.render.feature;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.midaza.gl.GLContext;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.model.Feature;
import com.midaza.gl.layer.Label;
import com.midaza.gl.render.texture.BaseTexture;
import com.midaza.gl.render.texture.BitmapTexture;
import com.midaza.gl.render.texture.TextureLoader;
import com.midaza.gl.layer2.TextLayer;
import com.midaza.gl.shader.ShaderProgram;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.style.StyleProvider;
import com.midaza.gl.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class TextLabel extends Renderable implements Label {
    private final Feature feature;
    private final AtomicBoolean visible = new AtomicBoolean(false);
    private final AtomicBoolean active;
    /**
     * Set by the first load attempt and never cleared in this class, so after onError or a missing
     * icon, update does not try again.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private BitmapTexture content = null;
    private ContentListener callback;
    private final StyleData.TextStyleData options;
    private final TextLayer owner;
    private final String layerName;


    public TextLabel(TextLayer owner, StyleData.TextStyleData options, Feature feature) {
        this(owner, options, feature, false);
    }

    public TextLabel(TextLayer owner, StyleData.TextStyleData options, Feature feature,
                     boolean forceLoad) {
        this.owner = owner;
        this.feature = feature;
        // Read once; it picks the load path and the icon rules below.
        this.layerName = this.owner.getName();
        this.options = options;
        this.active = new AtomicBoolean(options.visible);
        if (callback == null) {
            // forceLoad goes to the listener, where it skips the 50 ms throttle.
            callback = new ContentListener(this, forceLoad);
        }
    }

    private void load() {
        // Only the layer named "areaText" loads text; every other layer loads an icon alone.
        if (layerName.equals("areaText")) {
            loadText();
        } else {
            loadIcon();
        }
    }

    private void loadIcon() {
        String iconValue = feature.getStringProperty(options.iconField);
        String url;
        // A local source always uses the bundled asset named by options.localIcon, ignoring the
        // feature's icon value.
        if (StringUtils.isSameString(options.type, StyleProvider.SourceType.LOCAL.toString())) {
            url = "file:///android_asset/" + options.localIcon;
        } else {
            // A remote icon needs a value other than the text "null" that is non-empty, except
            // outside the "facility" layer, where an empty value still builds a URL.
            if (!"null".equals(iconValue) && (!StringUtils.isEmpty(iconValue) || !StringUtils.isSameString(layerName, "facility"))) {
                url = options.baseUrl + iconValue;
            } else {
                // No icon to load: content stays null and this label never draws.
                content = null;
                return;
            }
        }
        owner.getTextureLoader().loadUrl(owner.getContext(),
                url,
                options.iconWidth,
                options.iconHeight,
                new Coordinate(feature.getGeometry().getCentroid().getX(), feature.getGeometry().getCentroid().getY()),
                callback,
                options.anchorX,
                options.anchorY);
    }

    private void loadText() {
        String textValue = feature.getStringProperty(options.textField);
        TextOption textOption = null;
        // textOption stays null when the feature has no text value.
        if (!layerName.equals("facility") && textValue != null) {
            textOption = new TextOption(textValue,
                    options.backgroundColor,
                    options.foregroundColor,
                    options.outLineEnabled,
                    options.outLineColor,
                    options.textSize,
                    options.outLineWidth,
                    null);
        }
        String iconValue = feature.getStringProperty(options.iconField);
        String url;
        if (StringUtils.isSameString(options.type, StyleProvider.SourceType.LOCAL.toString())) {
            url = "file:///android_asset/" + options.localIcon;
        } else {
            if (!"null".equals(iconValue) && (!StringUtils.isEmpty(iconValue) || !StringUtils.isSameString(layerName, "facility"))) {
                url = options.baseUrl + iconValue;
            } else {
                content = null;
                return;
            }
        }

        // An asset URL sends only the text to loadText, without the URL; any other URL goes to
        // loadIconText with the icon size.
        if (url.startsWith("file:///android_asset/")) {
            owner.getTextureLoader().loadText(owner.getContext(),
                    new Coordinate(feature.getGeometry().getCentroid().getX(), feature.getGeometry().getCentroid().getY()),
                    textOption, callback, options.anchorX, options.anchorY);
        } else {
            owner.getTextureLoader().loadIconText(owner.getContext(),
                    new Coordinate(feature.getGeometry().getCentroid().getX(), feature.getGeometry().getCentroid().getY()),
                    url,
                    options.iconWidth,
                    options.iconHeight,
                    false,
                    textOption,
                    callback, options.anchorX, options.anchorY);
        }
    }

    public void dispose() {
        if (content != null) {
            content.release();
            content = null;
        }
        // Clearing the weak reference makes a load that finishes later release its texture in
        // onSuccess instead of attaching it to a disposed label.
        callback.owner.clear();
        callback = null;
        owner.getContext().getScene().removeLabel(this);
    }

    public void setProgram(ShaderProgram program) {
        if (content != null) {
            content.setProgram(program);
        }
    }

    @Override
    public void update(GLContext gl) {
        if (!isVisible()) {
            return;
        }

        // Without a texture the label only starts loading and returns; drawing begins on a later
        // update after onSuccess.
        if (content == null) {
            if (loading.compareAndSet(false, true)) {
                load();
            }
            return;
        }

        if (isPinned()) {
            content.draw(gl);
        }
    }

    public Feature getFeature() {
        return feature;
    }

    @Override
    public boolean isPinned() {
        return visible.get();
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible.set(visible);
    }

    @Override
    public RectF getBounds() {
        if (content != null) {
            return content.getBounds(owner.getContext());
        }
        // Null until a texture has arrived.
        return null;
    }

    @Override
    public boolean isVisible() {
        return active.get();
    }

    public void setReady(boolean ready) {
        active.set(ready);
    }

    private static class ContentListener implements TextureLoader.TextureCallback {
        private final WeakReference<TextLabel> owner;
        private final boolean forceLoad;
        /**
         * Static, so the 50 ms throttle on scene flush and refresh is shared by all labels.
         * Successes at 0, 20 and 60 ms flush at 0 and 60, and the one at 20 gets a flush 50 ms
         * later. forceLoad bypasses the throttle.
         */
        private static volatile long lastUpdateTime = -1L;
        /** When the flush that follows a skipped one is due; a skip before then needs none. */
        private static volatile long delayedFlushTime = -1L;

        ContentListener(TextLabel owner, boolean forceLoad) {
            this.owner = new WeakReference<>(owner);
            this.forceLoad = forceLoad;
        }

        @Override
        public void onSuccess(BaseTexture texture) {
            TextLabel self = owner.get();
            // The label was collected or disposed, so the texture has no user and is released
            // here.
            if (null == self) {
                if (null != texture) {
                    texture.release();
                }
                return;
            }
            // The loader's texture must be a BitmapTexture, or this cast throws.
            self.content = (BitmapTexture) texture;
            self.owner.getContext().getScene().addLabel(self);

            long now = System.currentTimeMillis();
            if (forceLoad || -1 == lastUpdateTime || now - lastUpdateTime > 50) {
                self.owner.getContext().getScene().layout();
                self.owner.getContext().refresh();
                lastUpdateTime = now;
            } else if (now >= delayedFlushTime) {
                delayedFlushTime = now + 50;
                final GLContext context = self.owner.getContext();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        context.getScene().layout();
                        context.refresh();
                    }
                }, 50);
            }
        }

        @Override
        public void onError(Throwable ex) {
            if (null == owner.get()) {
                return;
            }
            // On failure the content is cleared; loading stays true, so no retry follows.
            owner.get().content = null;
        }
    }
}
