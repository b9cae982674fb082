package com.google.android.exoplayer2.source.dash;

import java.util.List;

import p1.r;

import q1.f0_2;
import q1.m0_2;

import u.j1_2;

import v.s1_2;

import y0.j_2;

/**
 * Extends j_2 with two methods. Instances come from the nested factory a_3.
 */
public interface a_2 extends j_2 {

  interface a_3 {

      /**
       * Builds a new a_2 from the thirteen given arguments.
       */
      a_2 a(
              f0_2 dataSourceFactory,
              a1.c_2 manifestLoaderErrorThrower,
              z0.b_2 trackSelection,
              int periodIndex,
              int[] adaptationSetIndices,
              r manifest,
              int elapsedRealtimeOffset,
              long availableRange,
              boolean adaptationSetType,
              List<j1_2> representationIndex,
              e_2.c_2 chunkExtractorWrappers,
              m0_2 playerEmsgHandler,
              s1_2 closedCaptionFormats);
  }

  void b(r newManifest);

  void f(a1.c_2 allocator, int elapsedRealtimeOffsetMs);
}
