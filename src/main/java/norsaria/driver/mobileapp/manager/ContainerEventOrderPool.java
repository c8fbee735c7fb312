/*
 * Queues order events without locking as they arrive, and drains them first in, first out, into
 * the sync model when procEventOrder runs.
 */
package norsaria.driver.mobileapp.manager;

import java.util.concurrent.ConcurrentLinkedQueue;

import norsaria.driver.mobileapp.appmain.AppCore;
import norsaria.driver.mobileapp.object.ObjEventQueue;
import norsaria.driver.mobileapp.server.ModelSyncServer;

/**
 * Order packets that came from the sync server, kept until the order list is set and then handed,
 * in order, to the sync model.
 */
public class ContainerEventOrderPool {
    private final ConcurrentLinkedQueue<ObjEventQueue> m_queue = new ConcurrentLinkedQueue<>();

    public void pushEventOrder(ObjEventQueue _event) {
        m_queue.add(_event);
    }

    /**
     * Synchronized so two drains never interleave their events. With no core or no sync model it
     * returns at once, and the events stay queued for a later drain.
     */
    public synchronized void procEventOrder() {
        AppCore app_core = AppCore.getInstance();
        ModelSyncServer model = app_core == null ? null : app_core.getSyncServer();
        if (model == null) return;

        ObjEventQueue event;
        while ((event = m_queue.poll()) != null) {
            model.onEventRecvData(event);
        }
    }
}
