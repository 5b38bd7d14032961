/*
 * Provides a root core for isolated operation, serving driver objects and tariff data from local
 * sources rather than from remote calls. The constructor creates driver instances by reflection
 * and stores them in a cache keyed "class@library". requestObject and requestObjectsList read that
 * cache, or fall back to Root's stored data. init reads the license tariff either from an .opt
 * file next to the key or from the remote_cache table. When the table has a matching row, init
 * replaces the cache contents and switches the object list to the stored data. Most network-style
 * operations throw UnsupportedOperationException or return empty strings.
 */
package smpo.server.core;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kros.common.interfaces.IRootCore;
import kros.common.tariff.interfaces.ITariff;
import kros.common.tariff.interfaces.ITariffOption;
import kros.common.tariff.primitives.Tariff;
import kros.common.tariff.primitives.TariffOption;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Interval;
import kros.common.toolbox.Key;

import smpo.common.exceptions.LicenseErrorException;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.ITransmitter;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.Root;
import smpo.server.toolbox.DB;

public class RootCoreServer implements IRootCore {

    private long serverVersion;        
    private int serverRevision;
    private String serverStatus = "";
    private boolean testKey = false;
    private Key validKey = null;
    /**
     * Holds one ready instance per driver. init can clear it or add to it, so its contents depend
     * on whether init has run.
     */
    private final Map<String, Object> cache = new ConcurrentHashMap<>();
    /**
     * Only upgradeServerVersion adds packets here; the queue is handed out through getOutQueue.
     */
    private final Queue<byte[]> outQueue = new LinkedBlockingQueue<>(); 
    /**
     * This field, partsCount and upgradeSize are only stored and returned here and are never read
     * inside this class.
     */
    private final ByteBuffer upgradeData = new ByteBuffer();
    private int partsCount = 0;
    private long upgradeSize = 0;
    
    /**
     * Set to true only by init when a remote_cache tariff row matches. It decides where
     * requestObjectsList takes its names from.
     */
    private boolean isRemoteCached = false;
    
    /**
     * Each Class.forName call must succeed for the first two groups, or the constructor throws.
     * getConstructors()[0].newInstance() passes no arguments, so it works only when that first
     * public constructor takes none.
     */
    public RootCoreServer() throws Exception {
        // Cache keys have the form "<class name>@<library>"
        Class driverClass = Class.forName("RCTcpPK4Jupiter");
        cache.put("RCTcpPK4Jupiter@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());

        driverClass = Class.forName("RCUdpPK4Jupiter");
        cache.put("RCUdpPK4Jupiter@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());
        
        // The Surgard drivers are loaded only when the version extension is not "EP". The Uarm
        // drivers below are loaded only when it is.
        if (!"EP".equals(Root.getInstance().getVersionExt())) {
            driverClass = Class.forName("RCTcpSurgard");
            cache.put("RCTcpSurgard@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());

            driverClass = Class.forName("TRTcpSurgard");
            cache.put("TRTcpSurgard@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());

            driverClass = Class.forName("TRTcpSurgardV4");
            cache.put("TRTcpSurgardV4@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());
        }

        // A failure in this block is only printed. It still skips every later class in the block:
        // if TRUarm is missing, the GSM and Torla drivers are not cached either.
        try {
            if ("EP".equals(Root.getInstance().getVersionExt())) {
                driverClass = Class.forName("TRUarm");
                cache.put("TRUarm@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());
                driverClass = Class.forName("RCUarm");
                cache.put("RCUarm@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());
            }
            driverClass = Class.forName("RCGsmModem");
            cache.put("RCGsmModem@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());
    
            driverClass = Class.forName("RCDeltaGSMModem");
            cache.put("RCDeltaGSMModem@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());

            driverClass = Class.forName("RCTorlaRia");
            cache.put("RCTorlaRia@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
    
    @Override
    public void setServerVersion(long version, int revision) {
        this.serverVersion = version;
        this.serverRevision = revision;
    }
    
    @Override
    public String[] requestObjectsList(String libName) throws Exception {
        List<String> res = new ArrayList<>();
        
        if (!isRemoteCached) {
            for (String s : cache.keySet()) {
                res.add(s.split("\\@")[0]);
            }
        } else {
            if (!Root.getInstance().isTestKey()) {
                byte[] data = Root.getInstance().load("objects", libName);
                
                if (data != null) {
                    for (String s : new String(data).split(",")) {
                        res.add(s.trim());
                    }
                }
            }
        }
        
        return res.toArray(new String[0]);
    }

    @Override
    public Object requestObject(String name, String library) throws Exception {
        Object res = null;
        Object cac = null;
        Object rem = null;
        
        if (cache.containsKey(name+"@"+library)) {
            cac = cache.get(name+"@"+library);
        } else {
            if (!Root.getInstance().isTestKey()) {
                byte[] data = Root.getInstance().load(name, library);
        
                if (data != null) {
                    rem = Toolbox.createObject(name, data);
                }
            }
        }
        
        if (cac == null) {
            res = rem;
        } else if (rem == null) {
            res = cac;
        } else {
            if (cac instanceof IReceiver) {
                if (Interval.compareVersions(((IReceiver) cac).getVersion(), ((IReceiver) rem).getVersion(), 3) > 0) {
                    res = cac;
                } else {
                    res = rem;
                }
            } else if (cac instanceof ITransmitter) {
                if (Interval.compareVersions(((ITransmitter) cac).getVersion(), ((ITransmitter) rem).getVersion(), 3) > 0) {
                    res = cac;
                } else {
                    res = rem;
                }
            } else {
                res = rem;
            }
        }
        
        // Both sources came back empty, so the object counts as unavailable under the license and
        // a LicenseErrorException is raised.
        if (res == null)
            throw new LicenseErrorException("Объект "+name+"@"+library+" недоступен");

        return res;
    }

    @Override
    public String[] requestLastServerRelease(String nest, String version) throws Exception {
        byte[] data = Root.getInstance().load(nest, "versions");

        if (data == null)
            return new String[]{getCurrentServerRelease()};
        
        return new String(data).split(",");
    }

    @Override
    public String requestServerNews(String nest, String version) throws Exception {
        // News is looked up under the key "version@nest" in the "news" library. When nothing is
        // stored, a fixed isolated-mode message is returned instead.
        byte[] data = Root.getInstance().load(version + "@" + nest, "news");

        if (data == null)
            return "Информация недоступна в изолированном режиме";
        
        return new String(data);
    }
    
    @Override
    public String requestDeviceExist(String id) throws Exception {
        throw new UnsupportedOperationException("Операция недоступна в изолированном режиме");
    }
    
    @Override
    public String getCurrentServerRelease() {
        long version = (serverVersion >> 24) & 0xFF;
        long subVersion = (serverVersion >> 16) & 0xFF;
        long release = serverVersion & 0xFFFF;

        return version+"."+subVersion+((release==0 && serverRevision==0)?"":("."+release+(serverRevision==0?"":("."+serverRevision))));
    }
    
    @Override
    public void upgradeServerVersion(String nest, String version) throws Exception {
        Root.getInstance().setServerStatus("Запрос на установку версии "+version+"...");

        ByteBuffer packet = new ByteBuffer()
                .putWord(112)
                .putString((version.isEmpty()?nest:(version+"@"+nest)));

        outQueue.add(packet.getBuffer());
    }
    
    @Override
    public String getServerStatus() {
        return this.serverStatus;
    }
    
    @Override
    public void setServerStatus(String status) {
        this.serverStatus = status;
    }
    
    @Override
    public boolean isTestKey() {
        return testKey;
    }
    
    @Override
    public void setTestKey(boolean testkey) {
        this.testKey = testkey;
    }
    
    @Override
    public int sendInfoAboutSaleDevice(Map<String, String> info) throws Exception {
        throw new UnsupportedOperationException("Операция недоступна в изолированном режиме");
    }
    
    @Override
    public int sendInfoAboutCreatePrivateAccount(Map<String, String> info) throws Exception {
        throw new UnsupportedOperationException("Операция недоступна в изолированном режиме");
    }
    
    @Override
    public byte[] sendNewProducesDevices(byte[] devices) throws Exception {
        throw new UnsupportedOperationException("Операция недоступна в изолированном режиме");
    }

    @Override
    public Key getValidKey() {
        return validKey;
    }
    
    @Override
    public void setValidKey(Key validKey) {
        this.validKey = validKey;
    }

    @Override
    public Queue<byte[]> getOutQueue() {
        return outQueue;
    }
    
    @Override
    public int getPartsCount() {
        return partsCount;
    }

    @Override
    public void setPartsCount(int partsCount) {
        this.partsCount = partsCount;
    }

    @Override
    public void setUpgradeSize(long size) {
        this.upgradeSize = size;
    }
    
    @Override
    public long getUpgradeSize() {
        return upgradeSize;
    }
    
    @Override
    public ByteBuffer getUpgradeData() {
        return this.upgradeData;
    }

    @Override
    public String requestDeviceUntie(String devId) throws Exception {
        return "";
    }

    @Override
    public String requestAdditionalInfo(Map<String, String> array) throws Exception {
        return "";
    }

    @Override
    public void init(Key key) throws Exception {
        this.validKey = key;
        isRemoteCached = false;

        // The option file is the key's file name in the working directory, with a trailing ".key"
        // swapped for ".opt". For example, "a.key" becomes "a.opt". A name without that ending is
        // left unchanged, so the key file itself is tested.
        String opt = Toolbox.getWorkingDir()+File.separatorChar+key.getFileName();
        opt = opt.replaceAll("\\.key$", ".opt");

        // The tariff comes from the .opt file next to the key, otherwise from the remote cache in the DB
        if (new File(opt).exists()) {
            // The .opt path adds tariff drivers to the existing cache without clearing it. The
            // drivers from the constructor therefore stay available. Options 6 and 7 set the PK4
            // and PK5 flags.
            Root.getInstance().applyDeltaTariff(key, opt);
            Root.getInstance().setPk4Enable(Root.getInstance().isTariffOptionIncluded(6));
            Root.getInstance().setPk5Enable(Root.getInstance().isTariffOptionIncluded(7));

            loadFromOptToCache();

        } else {
            // The tariff row must match the key's owner address, file name and expiry timestamp
            // exactly. If nothing matches, the tariff, options and cache are all left as they
            // were.
            try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM remote_cache WHERE name=? AND library=? AND license_address=? AND license_file=? AND license_expired=?")) {
                ps.setString(1, "tariff");
                ps.setString(2, "tariff");
                ps.setString(3, key.getOwnerAddress());
                ps.setString(4, key.getFileName());
                ps.setTimestamp(5, new Timestamp(key.getExpired().getTime()));

                ResultSet rs = ps.executeQuery();

                if (rs.next()) {
                    // The constructor's drivers are dropped here. Objects then come only from
                    // Root's stored data through requestObject's fallback.
                    cache.clear();

                    isRemoteCached = true;
                    
                    ByteBuffer packet = new ByteBuffer(rs.getBytes("data"));

                    Root.getInstance().setIsolated(true);
                    boolean isPK4 = false;
                    boolean isPK5 = false;

                    ITariff tariff = (new Tariff()).apply(packet);
                    Root.getInstance().setTariff(tariff);
                    Root.getInstance().getTariffOptions().clear();

                    // Options are read from every row in the "tariff-options" library, with no
                    // filter on the license. Options 6 and 7 set the PK4 and PK5 flags.
                    try (PreparedStatement px = DB.connect("data").prepareStatement("SELECT * FROM remote_cache WHERE library=?")) {
                        px.setString(1, "tariff-options");
                        rs = px.executeQuery();

                            while (rs.next()) {
                                packet = new ByteBuffer(rs.getBytes("data"));

                                ITariffOption option = (new TariffOption()).apply(packet);
                                Root.getInstance().getTariffOptions().add(option);

                                if (option.getId() == 6)
                                    isPK4 = true;
                                if (option.getId() == 7)
                                    isPK5 = true;
                            }
                            // NoSuchMethodError is caught as well, for the case where the Root
                            // class at runtime lacks these setters. Only a warning is printed
                            // then. If setPk5Enable fails, setPk4Enable is skipped.
                            try {
                                Root.getInstance().setPk5Enable(isPK5);
                                Root.getInstance().setPk4Enable(isPK4);
                            } catch (NoSuchMethodError | Exception ex) {
                                System.err.println();
                                System.err.println();
                                System.err.println("ВНИМАНИЕ! Для корректной работы сервера СРОЧНО обновите версию!");
                                System.err.println();
                            }
                    }
                }
            }
        }
    }

    @Override
    public void release() {
    }
    
    /**
     * Creates one instance for each driver named by the tariff and by each tariff option. Any
     * class that cannot be found or built is skipped silently. A driver named twice replaces the
     * earlier instance under the same key.
     */
    private void loadFromOptToCache() {
        Root.getInstance().getTariff().getDrivers().forEach((driverName) -> {
            try {
                Class driverClass = Class.forName(driverName);
                cache.put(driverName + "@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());
            } catch (Exception e) {}
        });
        Root.getInstance().getTariffOptions().forEach((tariffOption) -> {
            for (String driverName : tariffOption.getDrivers()) {
                try {
                    Class driverClass = Class.forName(driverName);
                    cache.put(driverName + "@smpo-drivers.jar", driverClass.getConstructors()[0].newInstance());
                } catch (Exception e) {}
            }
        });
    }

    @Override
    public int getSynchronizePeriod() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void synchronizeGoods(byte[] data) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void synchronizeRepairHistory(byte[] data) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void synchronizeStorageHistory(byte[] data) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void synchronizeDevices(byte[] data) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
