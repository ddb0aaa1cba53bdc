// Stand-in for Eterna (self.micromagic), which no registry serves: a producer/consumer list: add() fills the front buffer and tells the Listener; the consumer swaps it out with getObjects() until it returns null.
package self.micromagic.util.container;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DoubleBufferList<T> {

    /** Told about the list's state; action() is expected to start a consumer. */
    public interface Listener {

        /** Whether action() should be called after an add. */
        boolean needFire(DoubleBufferList<?> list);

        /** Starts consuming (calling getObjects() until it returns null). */
        void action(DoubleBufferList<?> list);

        /** Called when getObjects() found nothing left. */
        void afterEmpty(DoubleBufferList<?> list);
    }

    private final int capacity;
    private final Listener listener;
    private List<T> buffer;
    private boolean consuming;

    public DoubleBufferList(int capacity, Listener listener) {
        this.capacity = Math.max(capacity, 1);
        this.listener = listener;
        this.buffer = new ArrayList<T>(this.capacity);
    }

    public void add(T obj) {
        synchronized (this) {
            this.buffer.add(obj);
        }
        this.fire();
    }

    public void addAll(Collection<? extends T> objs) {
        synchronized (this) {
            this.buffer.addAll(objs);
        }
        this.fire();
    }

    private void fire() {
        boolean start = false;
        synchronized (this) {
            if (this.listener != null && this.listener.needFire(this)) {
                this.consuming = true;
                start = true;
            }
        }
        if (start) {
            this.listener.action(this);
        }
    }

    /** True when no consumer is running (so a new one should be started). */
    public synchronized boolean needFireAction() {
        return !this.consuming && !this.buffer.isEmpty();
    }

    /** Swaps out and returns the items added so far; null (ending the consumer) when there are none. */
    public Iterable<T> getObjects() {
        boolean empty;
        List<T> result = null;
        synchronized (this) {
            empty = this.buffer.isEmpty();
            if (empty) {
                this.consuming = false;
            } else {
                result = this.buffer;
                this.buffer = new ArrayList<T>(this.capacity);
            }
        }
        if (empty) {
            if (this.listener != null) {
                this.listener.afterEmpty(this);
            }
            return null;
        }
        return result;
    }

}
