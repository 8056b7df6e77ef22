package com.brarenia.Utils;

import com.brarenia.neoforge.OmniRootStorage;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.composite.CompositeStorageImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite storage that charges the root storage a drain for extractions of a printed resource.
 */
public class OmniCompositeStorage extends CompositeStorageImpl {
    public static final Logger LOGGER = LoggerFactory.getLogger(OmniCompositeStorage.class);
    public OmniRootStorage rootStorage;

    public OmniCompositeStorage(final MutableResourceList list, OmniRootStorage storage) {
        super(list);
        this.rootStorage = storage;
    }

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        long extracted = super.extract(resource, amount, action, actor);

        // The drain is charged only on EXECUTE, never on a simulated extract.
        if (extracted > 0 && action == Action.EXECUTE) {
            // Find which storage had the resource and if it's a printer
            for (Storage source : getSources()) {
                if (source instanceof ResourcePrinter printer) {
                    // The printer is matched by equality with the requested key. The
                    // whole extracted amount is charged to the first match, whichever sources
                    // supplied it.
                    if (printer.getPrintedResource().equals(resource)) {
                        // The float cost is truncated toward zero, e.g. 2.7 becomes 2.
                        long cost = ((long) (printer).getDrainForExtraction(extracted));
                        rootStorage.addPrinterDrain(cost);
                        break;
                    }
                }
            }

        }

        return extracted;
    }

}
