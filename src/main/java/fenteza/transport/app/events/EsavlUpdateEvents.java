/*
 * Event carrying a single needsUpdate flag, written through its setter.
 */
package fenteza.transport.app.events;

public class EsavlUpdateEvents {

    private boolean needsUpdate;

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }
}
