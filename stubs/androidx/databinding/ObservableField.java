// Stand-in for androidx.databinding.ObservableField (library androidx.databinding:databinding-runtime),
// which no registry here serves. Only the members the app calls: it holds one value.
package androidx.databinding;

public class ObservableField<T> {
    private T value;

    public ObservableField() {
    }

    public T get() {
        return value;
    }

    /**
     * Unlike the library, set notifies no callbacks.
     */
    public void set(T value) {
        this.value = value;
    }
}
