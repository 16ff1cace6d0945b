/*
 * Names the three colour-similarity measures a caller can choose between.
 */
package com.pelsavex;

public enum ColorSimilarityAlgorithm {
    Default,
    Manhattan,
    Euclidean
}
