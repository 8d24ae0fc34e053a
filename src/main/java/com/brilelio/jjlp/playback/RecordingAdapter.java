/*
 * Shows recordings or images as a RecyclerView list, each row with a name, a meta line, a silent
 * badge and a lazily loaded thumbnail. Callers hand a full list to submit, which replaces the
 * contents and rebinds every row, and row taps go back through ItemListener. Thumbnails are
 * produced on one background thread, kept in a byte-sized LruCache shared by all rows, and posted
 * to the main thread only if the row still shows the same item. release stops that thread and
 * empties the cache, so it belongs at the end of the list's life.
 */
package com.brilelio.jjlp.playback;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brilelio.jjlp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.Holder> {

    /**
     * Receives row taps: onPlay for a tap on the whole row, and onMore for the overflow button,
     * which is passed along as the anchor for a menu.
     */
    public interface ItemListener {
        void onPlay(RecordingItem item);

        void onMore(RecordingItem item, View anchor);
    }

    private final List<RecordingItem> items = new ArrayList<>();
    private final ItemListener listener;
    /**
     * One thread, so thumbnail decodes run one at a time, in the order the rows were bound.
     */
    private final ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> thumbnailCache;
    /**
     * When true, path-only items are decoded as still images instead of asking for a video frame;
     * items with a content URI ignore it.
     */
    private final boolean imageMode;

    public RecordingAdapter(ItemListener listener, boolean imageMode) {
        this.listener = listener;
        this.imageMode = imageMode;
        // The cache is measured in bytes (see sizeOf) and capped at an eighth of the heap or 16
        // MiB, whichever is smaller; a 256 MiB heap gives 32 MiB, so the 16 MiB cap applies.
        int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8L, 16 * 1024 * 1024L);
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public RecordingAdapter(ItemListener listener) {
        this(listener, false);
    }

    /**
     * Returns a copy, so callers cannot change the adapter's list behind its notifications.
     */
    public List<RecordingItem> currentItems() {
        return new ArrayList<>(items);
    }

    /**
     * Replaces the whole list and rebinds every row, with no per-item change tracking; the
     * elements of newItems are copied in, so later changes to that list do not reach the adapter.
     */
    public void submit(List<RecordingItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Cancels queued and running thumbnail loads and drops cached bitmaps; the executor accepts no
     * new work after this.
     */
    public void release() {
        thumbnailExecutor.shutdownNow();
        thumbnailCache.evictAll();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recording, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        RecordingItem item = items.get(position);
        holder.name.setText(item.displayName);
        holder.meta.setText(buildMeta(item));
        holder.silentBadge.setVisibility(item.silent ? View.VISIBLE : View.GONE);
        // Listeners are set again on every bind so that a recycled holder always reports the item
        // it currently shows.
        holder.itemView.setOnClickListener(v -> listener.onPlay(item));
        holder.more.setOnClickListener(v -> listener.onMore(item, v));
        bindThumbnail(holder, item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Produces "duration · size · month-day hour:minute"; the duration part is left out when
     * durationMs is 0 or less.
     */
    private String buildMeta(RecordingItem item) {
        StringBuilder sb = new StringBuilder();
        if (item.durationMs > 0) {
            sb.append(formatDuration(item.durationMs)).append(" · ");
        }
        sb.append(formatSize(item.sizeBytes)).append(" · ");
        sb.append(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                .format(new Date(item.dateMillis)));
        return sb.toString();
    }

    private void bindThumbnail(final Holder holder, final RecordingItem item) {
        // An item with a URI is keyed by that URI, otherwise by its path; with neither, the key is
        // the string "null", the loader returns nothing, and the row stays blank.
        final String cacheKey = item.uri != null ? item.uri.toString() : String.valueOf(item.path);
        // Set before any early return, so the check on the main thread below can tell whether this
        // holder was rebound to another item while the load ran.
        holder.thumbnailKey = cacheKey;
        Bitmap cached = thumbnailCache.get(cacheKey);
        if (cached != null) {
            holder.thumbnail.setImageBitmap(cached);
            return;
        }
        // Clears the image that a recycled holder may still show from its previous item.
        holder.thumbnail.setImageDrawable(null);
        // Failed loads are not cached, so the next bind of the same item tries again.
        thumbnailExecutor.execute(() -> {
            Bitmap bitmap = loadThumbnail(holder, item);
            if (bitmap == null) {
                return;
            }
            // LruCache synchronizes internally, so this put from the worker thread can run while
            // the main thread reads.
            thumbnailCache.put(cacheKey, bitmap);
            mainHandler.post(() -> {
                // The bitmap is cached either way, but it is painted only if the holder still
                // wants this key; otherwise a slow load would show one item's thumbnail on another
                // item's recycled row.
                if (cacheKey.equals(holder.thumbnailKey)) {
                    holder.thumbnail.setImageBitmap(bitmap);
                }
            });
        });
    }

    /**
     * Picks the source from what the item carries. A content URI goes through
     * ContentResolver.loadThumbnail at 320x180, a path in image mode is decoded downscaled, and
     * any other path gets a video-frame thumbnail. Any exception yields null, and so does an item
     * with neither a URI nor a path.
     */
    private Bitmap loadThumbnail(Holder holder, RecordingItem item) {
        try {
            if (item.uri != null) {
                ContentResolver resolver = holder.itemView.getContext().getContentResolver();
                return resolver.loadThumbnail(item.uri, new Size(320, 180), null);
            } else if (item.path != null) {
                if (imageMode) {
                    return decodeScaledImage(item.path);
                }
                return ThumbnailUtils.createVideoThumbnail(item.path,
                        MediaStore.Images.Thumbnails.MINI_KIND);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The first pass reads only the bounds. The sample size then doubles while halving the width
     * once more still leaves at least 320 pixels. For a 1080-wide image, 1080/2 = 540 continues
     * (size 2) and 1080/4 = 270 stops, so the image decodes at 540 wide. If the bounds cannot be
     * read, outWidth is not positive and the sample size stays 1.
     */
    private static Bitmap decodeScaledImage(String path) {
        final int reqWidth = 320;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        int width = options.outWidth;
        while (width / (sampleSize * 2) >= reqWidth) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Uses h:mm:ss once there is a full hour, else mm:ss, and drops leftover milliseconds: 3725000
     * ms gives "1:02:05" and 65000 ms gives "01:05".
     */
    static String formatDuration(long durationMs) {
        long sec = durationMs / 1000;
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        if (h > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }

    /**
     * Uses binary units, with one decimal place for MB and GB and whole KB below that, never
     * showing less than 1KB: 1572864 bytes gives "1.5MB", and 500 or 0 bytes give "1KB".
     */
    static String formatSize(long sizeBytes) {
        if (sizeBytes >= 1024 * 1024 * 1024L) {
            return String.format(Locale.getDefault(), "%.1fGB", sizeBytes / (1024f * 1024 * 1024));
        }
        if (sizeBytes >= 1024 * 1024L) {
            return String.format(Locale.getDefault(), "%.1fMB", sizeBytes / (1024f * 1024));
        }
        return String.format(Locale.getDefault(), "%dKB", Math.max(1, sizeBytes / 1024));
    }

    /**
     * Looks up a row's child views once when the row is inflated, and holds the key of the
     * thumbnail that row currently wants.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;
        final TextView meta;
        final TextView silentBadge;
        final View more;
        /**
         * Written in bind and read in the posted task, both on the main thread.
         */
        String thumbnailKey;

        Holder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_thumbnail);
            name = itemView.findViewById(R.id.tv_name);
            meta = itemView.findViewById(R.id.tv_meta);
            silentBadge = itemView.findViewById(R.id.tv_silent_badge);
            more = itemView.findViewById(R.id.btn_more);
        }
    }
}
