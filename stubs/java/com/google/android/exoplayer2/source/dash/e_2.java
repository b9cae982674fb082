// Stand-in: an empty ExoPlayer type, named only by the unused interface a_2, so that it compiles.
package com.google.android.exoplayer2.source.dash;

public interface e_2 {
    interface c_2 {
    }
}
