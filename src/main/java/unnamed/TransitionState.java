/*
 * Abstract state for a transition, with a fixed type code tested by the isType helpers plus a
 * mutable index and count that subclasses clear in reset.
 */
package unnamed;

public abstract class TransitionState {
    public int index;
    public final int type;
    public int count;

    public TransitionState(int type) {
        // Index starts at -1 so no position is selected until one is assigned; count starts at 0.
        this.index = -1;
        this.type = type;
    }

    public abstract void reset();

    public final boolean isTypeFive() {
        return this.type == 5;
    }

    public final boolean isTypeFour() {
        return this.type == 4;
    }

    public final boolean isTypeOne() {
        return this.type == 1;
    }

    public final boolean isTypeSeven() {
        return this.type == 7;
    }

    public final boolean isTypeThree() {
        return this.type == 3;
    }

    public final boolean isTypeTwo() {
        return this.type == 2;
    }
}
