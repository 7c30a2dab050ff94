package gg.quavitia.graphite.compatibility;

/**
 * Gives a model box its precomputed UV data: twelve packed UVs, two opposite corners for each of
 * the six faces, and the inflate amount as raw float bits at index 12.
 */
public interface ModelBoxUvAccess {

    int[] graphite$uvData();

    void graphite$setUvData(int[] data);
}
