/*
 * Base for contributors that act on the deployeds of chosen types. The types are given to the
 * constructor and matched with their subtypes. filterDeltas sorts the matching deltas into four
 * lists by operation, and subclasses read those lists afterwards. Created and removed deltas are
 * kept as deployeds. Modified and unchanged deltas are wrapped in TypedDelta so both sides are
 * available, cast to T.
 */
package com.torrotro.deployit.plugin.was.contributor;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Base of the contributors that act on the deployeds of some types (or their subtypes), sorted by the operation of their deltas. */
public abstract class CollectDeployedsOfTypesContributor<T extends Deployed<?, ?>> {
    private final List<Type> types;
    /**
     * Filled by filterDeltas only; each call appends, so calling it twice on the same deltas lists
     * them twice.
     */
    protected final List<T> deployedsCreated = new ArrayList<>();
    protected final List<T> deployedsRemoved = new ArrayList<>();
    protected final List<TypedDelta> deployedsModified = new ArrayList<>();
    protected final List<TypedDelta> deployedsNoop = new ArrayList<>();

    protected CollectDeployedsOfTypesContributor(Type... types) {
        this.types = Arrays.asList(types);
    }

    /**
     * A delta is kept when its current deployed, or else its previous one, is an instance of any
     * of the types.
     */
    public void filterDeltas(List<Delta> deltas) {
        for (Delta delta : deltas) {
            Deployed<?, ?> deployed = delta.getDeployed() != null ? delta.getDeployed() : delta.getPrevious();
            // instanceOf matches subtypes too, so a type list holding a supertype collects all its
            // subtypes.
            if (types.stream().noneMatch(t -> deployed.getType().instanceOf(t))) {
                continue;
            }
            // A delta of any other operation is skipped.
            switch (delta.getOperation()) {
                // A created delta is listed by its new deployed, and a destroyed one by its
                // previous deployed.
                case CREATE -> deployedsCreated.add(cast(delta.getDeployed()));
                case DESTROY -> deployedsRemoved.add(cast(delta.getPrevious()));
                case MODIFY -> deployedsModified.add(new TypedDelta(delta));
                case NOOP -> deployedsNoop.add(new TypedDelta(delta));
            }
        }
    }

    /**
     * Unchecked: the caller's type list must match T, or a ClassCastException appears only where
     * the element is used.
     */
    @SuppressWarnings("unchecked")
    private T cast(Deployed<?, ?> deployed) {
        return (T) deployed;
    }

    /** A delta of a deployed of the types. */
    public class TypedDelta {
        /**
         * Kept whole, so both sides can be read later with the same cast.
         */
        private final Delta delta;

        TypedDelta(Delta delta) {
            this.delta = delta;
        }

        public T getPrevious() {
            return cast(delta.getPrevious());
        }

        public T getDeployed() {
            return cast(delta.getDeployed());
        }
    }
}
