/*
 * Holds one mutable double score, given at construction and read or replaced through the getter
 * and setter.
 */
package com.zenletor.hack;

public class ReadabilityObject {
    private double contentScore = 0.0;

    public ReadabilityObject(double contentScore) {
        this.contentScore = contentScore;
    }

    public final double getContentScore() {
        return this.contentScore;
    }

    public final void setContentScore(double contentScore) {
        this.contentScore = contentScore;
    }
}
