// Stand-in for ly.img.android.sdk.operator.export.SyncedOperators (PhotoEditor SDK, not served by any registry).
// Keeps the operators of the layers by id and renders a set of them together, reporting all results at once.
package ly.img.android.sdk.operator.export;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class SyncedOperators {

    private final SparseArray<Callable<?>> operators = new SparseArray<>();

    public synchronized void add(int identifier, Callable<?> operator) {
        operators.put(identifier, operator);
    }

    /** Renders the operators with the given ids, on the calling thread when blocking, else on a worker thread. */
    public void renderInSync(final Callback callback, boolean blocking, final Integer... identifiers) {
        Runnable render = new Runnable() {
            @Override
            public void run() {
                ArrayList<SyncResult> results = new ArrayList<>();
                for (int identifier : identifiers) {
                    Callable<?> operator;
                    synchronized (SyncedOperators.this) {
                        operator = operators.get(identifier);
                    }
                    try {
                        results.add(new SyncResult(identifier, operator.call()));
                    } catch (Exception e) {
                        throw new IllegalStateException("Operator " + identifier + " failed", e);
                    }
                }
                callback.onOperatorSyncedResult(results);
            }
        };
        if (blocking) {
            render.run();
        } else {
            new Thread(render, "SyncedOperators").start();
        }
    }

    public interface Callback {
        void onOperatorSyncedResult(ArrayList<SyncResult> results);
    }

    public static class SyncResult {
        private final int identifier;
        private final Object result;

        SyncResult(int identifier, Object result) {
            this.identifier = identifier;
            this.result = result;
        }

        public int getIdentifier() {
            return identifier;
        }

        public Object getResult() {
            return result;
        }
    }
}
