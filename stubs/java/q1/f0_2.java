// Stand-in: an empty ExoPlayer type, named only by the unused interface
// com.google.android.exoplayer2.source.dash.a_2, so that it compiles.
package q1;

public interface f0_2 {
}
