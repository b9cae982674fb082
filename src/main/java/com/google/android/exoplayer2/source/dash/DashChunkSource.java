/*
 * Declares a DASH chunk source. Its Factory builds one tied to a manifest, a period index, chosen
 * adaptation sets and a track selection, and its two methods let an existing source take a new
 * track selection, or a new manifest with its period index.
 */
package com.google.android.exoplayer2.source.dash;

import java.util.List;

import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.analytics.PlayerId;

import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Extends ChunkSource with two methods. Instances come from the nested Factory.
 */
public interface DashChunkSource extends ChunkSource {

  interface Factory {

      /**
       * Builds a new DashChunkSource from the thirteen given arguments.
       */
      DashChunkSource createDashChunkSource(
              LoaderErrorThrower manifestLoaderErrorThrower,
              DashManifest manifest,
              BaseUrlExclusionList baseUrlExclusionList,
              int periodIndex,
              int[] adaptationSetIndices,
              ExoTrackSelection trackSelection,
              int trackType,
              long elapsedRealtimeOffsetMs,
              boolean enableEventMessageTrack,
              List<Format> closedCaptionFormats,
              PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler,
              TransferListener transferListener,
              PlayerId playerId);
  }

  /**
   * Takes the same ExoTrackSelection type that the factory receives at creation.
   */
  void updateTrackSelection(ExoTrackSelection trackSelection);

  /**
   * Manifest and period index come as a pair, just as the factory takes them.
   */
  void updateManifest(DashManifest newManifest, int newPeriodIndex);
}
