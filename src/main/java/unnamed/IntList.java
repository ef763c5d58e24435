/*
 * A growable list of ints whose array is made only when first needed. add returns the index it
 * stored at, and ensureCapacity grows the array.
 */
package unnamed;

public final class IntList {
    public int[] data = null;
    public int size;
    public int growthStep;

    public IntList() {
        this.growthStep = 32;
    }

    public IntList(int initialCapacity, int growthStep) {
        this.growthStep = growthStep;
        if(initialCapacity != 0) {
            this.data = new int[initialCapacity];
        }

    }

    public final int add(int value) {
        int index = this.size;
        this.ensureCapacity(index + 1);
        this.data[index] = value;
        ++this.size;
        return index;
    }

    public final void ensureCapacity(int required) {
        int current = this.data == null?0:this.data.length;
        if(current < required) {
            // Grows by growthStep when the shortfall is smaller than that step, and otherwise to
            // exactly required. With length 32 and step 32, needing 33 gives 64.
            int[] grown = new int[required - current < this.growthStep ? current + this.growthStep : required];

            for(int i = 0; i < this.size; ++i) {
                grown[i] = this.data[i];
            }

            this.data = grown;
        }

    }
}
