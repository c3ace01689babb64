/*
 * Serves as one adapter for many single-method callback interfaces: each instance holds an int
 * kind and a target, and each callback casts target to the type it expects. Which interface the
 * caller invokes decides that cast. kind only picks branches inside consume and invoke.
 * Constructors that take an event time discard it and store the target with kind 24 or 25. A
 * target of the wrong type for the callback in use throws ClassCastException at the cast.
 */
package app.player;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.container.ReorderingBufferQueue;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.CeaUtil;
import androidx.media3.extractor.FlacStreamMetadata;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import y2.c0_2;

public final class TaggedDispatcher implements u0.g, com.getcapacitor.p_2, OnApplyWindowInsetsListener, l1.l_2,
        Function, InputConnectionCompat.OnCommitContentListener, ListenerSet.Event, Consumer, r1.f_2,
        ReorderingBufferQueue.OutputConsumer {
    /**
     * Of the methods shown, only consume and invoke read this. Every other callback ignores it.
     */
    public final int kind;
    /**
     * Its expected type depends on the callback in use, for example a list builder for accept, a
     * permission request for d, or FLAC metadata for e.
     */
    public final Object target;

    public TaggedDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void consume(long timeUs, ParsableByteArray data) {
        // Kind 27 reads a SEI buffer and every other kind bare caption data, so an unlisted kind
        // never fails here.
        switch (kind) {
            case 27:
                CeaUtil.consume(timeUs, data, ((c0_2) target).c);
                break;
            default:
                CeaUtil.consumeCcData(timeUs, data, ((c0_2) target).c);
                break;
        }
    }

    /**
     * target must be an ImmutableList.Builder, and each value must be an o2.a_2. Elements are
     * appended in the order accept is called.
     */
    @Override
    public void accept(Object value) {
        ((ImmutableList.Builder) target).add((o2.a_2) value);
    }

    /**
     * A non-null entry is returned unchanged unless bit 1024 of filter.b is set and
     * s0.d_2.e(entry.g) returns true, in which case the result is null.
     */
    @Override
    public Object apply(Object value) {
        l2.s_2 filter = (l2.s_2)this.target;
        l2.y_2 entry = (l2.y_2)value;
        // The null check only makes a null filter throw, so a null entry gives null only when a
        // filter is present.
        if (entry == null) {
            Objects.requireNonNull(filter);
            return null;
        } else if ((filter.b & 1024) != 0 && s0.d_2.e(entry.g)) {
            return null;
        } else {
            return entry;
        }
    }

    @Override
    public ImmutableCollection b(int rendererIndex, TrackGroup trackGroup, int[] support) {
        DefaultTrackSelector.Parameters selector = (DefaultTrackSelector.Parameters)this.target;
        ImmutableList.Builder<l1.g> listBuilder = ImmutableList.builder();

        // Builds one l1.g per track in the group, so support must hold at least trackGroup.length
        // entries.
        for (int trackIndex = 0; trackIndex < trackGroup.length; ++trackIndex) {
            listBuilder.add(
                    new l1.g(rendererIndex, trackGroup, trackIndex, selector, support[trackIndex]));
        }

        // Elements come out in track index order, all sharing the same renderer index and
        // selector.
        return listBuilder.build();
    }

    /**
     * Kind 17 reads the metadata from target.e.Q rather than from target itself. Kind 23 adds to
     * running totals, so droppedFrames 3 plus a droppedBufferCount of 2 gives 5. Every other kind,
     * such as 0 or 25, only checks that the listener is non-null.
     */
    @Override
    public void invoke(Object eventListener) {
        // Kinds 13 to 19 forward target to a player listener, and kinds 22 to 24 write into x0.j_2
        // fields.
        switch (kind) {
            case 13:
                ((Player.Listener) eventListener).onMediaMetadataChanged((MediaMetadata) target);
                break;
            case 14:
                ((Player.Listener) eventListener).onAudioAttributesChanged((AudioAttributes) target);
                break;
            case 15:
                ((Player.Listener) eventListener)
                        .onTrackSelectionParametersChanged((TrackSelectionParameters) target);
                break;
            case 16:
                ((Player.Listener) eventListener).onCues((CueGroup) target);
                break;
            case 17:
                ((Player.Listener) eventListener).onMediaMetadataChanged(((w0.w_2) target).e.Q);
                break;
            case 18:
                ((Player.Listener) eventListener).onMetadata((Metadata) target);
                break;
            case 19:
                ((Player.Listener) eventListener).onCues((List) target);
                break;
            case 22:
                ((x0.j_2) eventListener).playerError = (PlaybackException) target;
                break;
            case 23:
                DecoderCounters counters = (DecoderCounters)this.target;
                x0.j_2 countersListener = (x0.j_2)eventListener;
                countersListener.droppedFrames =
                        countersListener.droppedFrames + counters.droppedBufferCount;
                countersListener.playedFrames =
                        countersListener.playedFrames + counters.renderedOutputBufferCount;
                break;
            case 24:
                ((x0.j_2) eventListener).ioErrorType = ((MediaLoadData) target).dataType;
                break;
            default:
                Objects.requireNonNull((x0.j_2) eventListener);
                break;
        }
    }

    /**
     * Granting passes all the resources the request asked for. A null Boolean throws
     * NullPointerException when it is unboxed.
     */
    @Override
    public void d(Boolean granted) {
        PermissionRequest request = (PermissionRequest)this.target;

        if (granted) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    /**
     * Converts a time in microseconds to a sample index clamped to the stream's range, so a
     * negative timeUs gives 0.
     */
    @Override
    public long e(long timeUs) {
        FlacStreamMetadata samples = (FlacStreamMetadata)this.target;
        // With timeUs 2,500,000 and a sample rate of 48000 the product over 1,000,000 is 120000,
        // which is passed with 0 and totalSamples - 1 as bounds.
        return Util.constrainValue(
                timeUs * samples.sampleRate / C.MICROS_PER_SECOND, 0L, samples.totalSamples - 1L);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // The SystemBars plugin handles insets in the listener it installs on the activity's decor
        // view, so the insets are dispatched to v to reach it.
        return ViewCompat.dispatchApplyWindowInsets(v, insets);
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat contentInfo, int flags, Bundle bundle) {
        j.w_2 target = (j.w_2)this.target;

        // When the grant-read flag is set on API 25 and later, permission is requested first, and a
        // failure returns false without committing anything.
        if (Build.VERSION.SDK_INT >= 25
                && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                contentInfo.requestPermission();
            } catch (Exception exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", exception);
                return false;
            }

            // The unwrapped platform object is stored under a fixed extras key so the receiving
            // view can reach it. The caller's bundle is copied rather than changed.
            Parcelable parcelable = (Parcelable)contentInfo.unwrap();

            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }

            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }

        // target is passed to performReceiveContent, so it must be a View. The content is wrapped
        // as a single-item clip from the IME source, carrying the link URI and the extras.
        ClipData clip =
                new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        ContentInfoCompat.Builder builder =
                new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);

        builder.setLinkUri(contentInfo.getLinkUri());
        builder.setExtras(bundle);
        // True only when the view took all of the content.
        return ViewCompat.performReceiveContent(target, builder.build()) == null;
    }

    /**
     * Delegates to the u0.g stored in the f field of the l3.i_2 target.
     */
    @Override
    public u0.h_2 s() {
        return ((u0.g)((l3.i_2)this.target).f).s();
    }

    public TaggedDispatcher(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // loadEventInfo, error and wasCanceled are not kept; only mediaLoadData is stored, as kind 24.
        this(eventTime, mediaLoadData, 24);
    }

    /**
     * eventTime is not stored. Only target and kind are kept.
     */
    public TaggedDispatcher(AnalyticsListener.EventTime eventTime, Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * reason is not stored. Kind 25 reaches only the default branch of invoke, which checks the
     * listener for null.
     */
    public TaggedDispatcher(AnalyticsListener.EventTime eventTime, Object target, long reason) {
        this(eventTime, target, 25);
    }
}
