/*
 * Reassembles uploads that arrive as numbered byte blocks plus a head packet giving the block
 * count, grouped by ident in the units map. handlePacket sends packets with "data" to block
 * handling and all others to head handling. Head and blocks may come in any order, and the count
 * stays -1 until the head arrives. When the stored blocks reach the count, they are joined in
 * block order and zipped through Http, an import is started on a new thread, and the unit is
 * removed.
 */
package smpo.server.toolbox;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kros.common.toolbox.ByteBuffer;

import smpo.common.toolbox.Log;
import smpo.server.factory.Root;

public class StaticByteBuffer {

    /**
     * The constructor overwrites this, so getInstance returns the most recently constructed
     * object.
     */
    private static StaticByteBuffer instance = new StaticByteBuffer();

    private final Map<Long, Unit> units = new ConcurrentHashMap<>();

    public StaticByteBuffer() {
        instance = this;
    }

    public synchronized Map<Long, Unit> getUnits() {
        return units;
    }

    public static StaticByteBuffer getInstance() {
        return instance;
    }

    public boolean handlePacket(Map<String, Object> parameters) {
        if (parameters.containsKey("data")) {
            return handleByteArrayData(parameters);
        } else {
            return handleHead(parameters);
        }
    }

    private boolean handleByteArrayData(Map<String, Object> parameters) {

        // The casts need a boxed Long for ident and watcherId and an Integer for block. A missing
        // key fails with NullPointerException on unboxing, and a wrong type fails with
        // ClassCastException.
        long ident = (long) parameters.get("ident");
        int block = (int) parameters.get("block");
        long watcherId = (long) parameters.get("watcherId");
        byte[] bytearray = (byte[]) parameters.get("data");
        
        if (getUnits().containsKey(ident)) {
            Unit unit = getUnits().get(ident);
            // While the count is still unknown, blocks from a watcher other than the one that
            // opened the unit are refused.
            if (unit.getWatcherId() != watcherId && unit.countpieces == -1) {
                return false;
            }
            // Once the count is known, blocks beyond it are refused. For example, with a count of
            // 3, a fourth distinct block is refused if three are already stored.
            if ((unit.getPieces().size() >= unit.getCountpieces()) && (unit.getCountpieces() != -1) ) {
                return false;
            }
            // A repeated block number replaces the earlier bytes without raising the size, so
            // duplicates never count twice toward completion.
            unit.getPieces().put(block, bytearray);
            // This can only match once the head has set the count, because the size is at least 1
            // and never equals -1.
            if (unit.getPieces().size() == unit.getCountpieces()) {
                if (!unit.isProcessStart) {
                    unit.setProcessStart(true);
                    // pieces are kept sorted by block number
                    unit.getPieces().forEach((bloc, bytes) -> unit.getBuffer().append(bytes));
                    unit.getPieces().clear();
                    try {
                        // The ident, turned into a string, names the data for both the zip step
                        // and the import.
                        Http.zipBytes(unit.getBuffer().getBuffer(), watcherId, ident+"");
                        // The import runs detached. Its failures are only logged and do not change
                        // the result, which is true once zipping has succeeded.
                        new Thread(() -> {
                            try {
                                Http.importXmlFile(watcherId, ident+"");
                                Root.getInstance().setServerStatus("");
                            } catch (Exception e) {
                                Log.log("server", "import").error(e, e);
                            }
                        }).start();
                    } catch (Exception ex) {
                        // A zipping failure drops the unit together with every block received, so
                        // the sender must restart the whole upload.
                        getUnits().remove(ident);
                        return false;
                    }
                    unit.setProcessStart(false);
                    getUnits().remove(ident);
                }
                return true;
            }
            return true;
        }
        // The first block of an unknown ident opens a unit owned by this watcher, with the count
        // still unknown.
        Unit unit = new Unit();
        unit.setWatcherId(watcherId);
        unit.getPieces().put(block, bytearray);
        getUnits().put(ident, unit);
        return true;
    }

    private boolean handleHead(Map<String, Object> parameters) {

        long ident = (long) parameters.get("ident");
        int count = (int) parameters.get("count");
        long watcherId = (long) parameters.get("watcherId");
        if (getUnits().containsKey(ident)) {
            Unit unit = getUnits().get(ident);
            // A repeated head with the same count is accepted unchanged. A different count after
            // the count is known is refused at the else branch.
            if (unit.getCountpieces() == count) {
                return true;
            }
            if (unit.getCountpieces() == -1) {
                unit.setCountpieces(count);
                // If every block arrived before the head, the last block is taken out and replayed
                // through handleByteArrayData so its completion path runs. For example, with a
                // count of 3 and blocks 0, 1 and 2 stored, block 2 is removed (size 2) and
                // re-added (size 3), which triggers assembly.
                if (unit.getPieces().size() == count) {
                    Map.Entry<Integer, byte[]> last = ((TreeMap<Integer, byte[]>) unit.getPieces()).pollLastEntry();
                    Map<String, Object> data = new HashMap<>(parameters);
                    data.put("block", last.getKey());
                    data.put("data", last.getValue());
                    // The replay uses the watcher that opened the unit, not the one in the head,
                    // so the watcher check in handleByteArrayData passes.
                    data.put("watcherId", unit.getWatcherId());
                    return handleByteArrayData(data);
                }
                return true;
            } else {
                return false;
            }
        }
        // A head that arrives first opens a unit with a known count and no blocks.
        Unit unit = new Unit();
        unit.setWatcherId(watcherId);
        unit.setCountpieces(count);
        getUnits().put(ident, unit);
        return true;
    }

    public class Unit {

        private final ByteBuffer buffer = new ByteBuffer();

        private boolean isProcessStart = false;

        private int countpieces = -1;
        private long watcherId = -1;
        /**
         * Must stay a TreeMap: handleHead casts it to call pollLastEntry, and the assembly relies
         * on its key order.
         */
        private final Map<Integer, byte[]> pieces = new TreeMap<>();

        public int getCountpieces() {
            return countpieces;
        }

        public void setCountpieces(int countpieces) {
            this.countpieces = countpieces;
        }

        public long getWatcherId() {
            return watcherId;
        }

        public void setWatcherId(long watcherId) {
            this.watcherId = watcherId;
        }

        public Map<Integer, byte[]> getPieces() {
            return pieces;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public boolean isIsProcessStart() {
            return isProcessStart;
        }

        public void setProcessStart(boolean isProcessStart) {
            this.isProcessStart = isProcessStart;
        }

    }

}
