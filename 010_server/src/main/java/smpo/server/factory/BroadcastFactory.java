/*
 * Keeps every broadcast in one static copy-on-write list, reached through an eagerly created
 * singleton. load() fills the list in three passes: stored broadcasts from Broadcast.list(), then
 * an SMPP broadcast for each eligible watcher, then a customer-account broadcast for each
 * responsible user with an enabled push device. broadcast() and forceBroadcast() pass an envelope
 * to each active, non-terminated broadcast that accepts it. The other methods sum queue sizes or
 * traffic, or look broadcasts up by name, ID, watcher or transmitter name. getBroadcasts() first
 * repairs broadcasts that have no transmitter.
 */
package smpo.server.factory;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import smpo.common.exceptions.BroadcastNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.TransmitterNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPushDevice;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatcher;
import smpo.common.toolbox.Log;
import smpo.server.drivers.TRDumb;
import smpo.server.primitives.EventFilter;

public class BroadcastFactory {

  private static BroadcastFactory instance = new BroadcastFactory();
  /**
   * A copy-on-write list lets the routing loops iterate while load() or callers add broadcasts.
   */
  private static final List<Broadcast> broadcasts = new CopyOnWriteArrayList<>();

  public static BroadcastFactory getInstance() {
    return instance;
  }

  /**
   * Stored broadcasts are registered first, so the customer-account pass can find one that was
   * already loaded by its name and skip creating it.
   */
  public void load() throws SQLException {
    for (Broadcast p : Broadcast.list()) {
      if (p != null) {
        p.start();
        broadcasts.add(p);
        Log.log("server", "broadcast").debug("Started broadcast " + p.getTransmitter().getName() + ":" + p.getName());
      }
    }
    for (IWatcher w : GuardFactory.getInstance().getWatcherList()) {
      try {
        // Deleted and temporary watchers are skipped, and a watcher without the parameter is
        // skipped quietly through the ParameterNotFoundException catch.
        if ((!w.isDeleted()) && (!w.isTemporary()) && (Boolean) w.getParam("smppEnabled")) {
          // For example, watcher ID 42 gives the name "SMPP-42".
          String broadcastName = "SMPP-" + w.getId();
          Log.log("server", "broadcast").debug("Starting broadcast " + broadcastName + "...");
          Broadcast b = new Broadcast(w.getId(), broadcastName, "SmsSMPP");
          b.setContextValue("timeZone", w.getTimeZone());
          b.setContextValue("block", false);
          b.addFilter(new EventFilter().setWatcherId(w.getId()));
          // The second filter admits block-mode events for the same watcher.
          b.addFilter(new EventFilter().setBlockMode(true).setWatcherId(w.getId()));
          b.start();
          broadcasts.add(b);
        }
      } catch (ParameterNotFoundException ignored) {
      } catch (TransmitterNotFoundException | IOException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
        Log.log("server", "broadcast").warn(ex, ex);
      }
    }

    String logName = "rc-CustomerAccount";
    String logContext = "defaultBroadcast";

    // Any failure for one user is logged, and the loop goes on to the next user.
    for (IResponsible user : GuardFactory.getInstance().getResponsibleList()) {
      try {
        IContract c = GuardFactory.getInstance().getContract(user);
        // For example, login "op" with ID 7 gives "CUST-ACCOUNT-op-7".
        String broadcastName = "CUST-ACCOUNT-" + user.getLogin() + "-" + user.getId();

        // one broadcast per user, started on the first enabled push device
        for (IPushDevice pd : user.getPushDevices()) {
          if (pd.isEnabled()) {
            try {
              // The lookup serves as an existence test: a hit means the broadcast is already
              // running, and the exception path creates it.
              getInstance().getBroadcast(broadcastName);
              Log.log(logName, logContext).debug("Broadcast " + broadcastName + " already started");
              break;
            } catch (BroadcastNotFoundException ignoredBnf) {
              Log.log(logName, logContext).debug("Starting broadcast " + broadcastName + "...");
              Broadcast b = new Broadcast(c.getExecutorID(), broadcastName, "CustomerAccount");
              b.setContextValue("timeZone", user.getTimeZone());
              b.setContextValue("responsibleID", user.getId());
              b.setContextValue("block", false);

              Set<Long> obs = new HashSet<>();
              // Mobile objects are left out, so the normal filter covers only the user's
              // non-mobile objects.
              for (Long l : (Set<Long>) (Set) user.getObjects()) {
                long id = l;
                if (!GuardFactory.getInstance().getObject(id).isMobile()) {
                  obs.add(id);
                }
              }
              // normal
              b.addFilter(new EventFilter().setWatcherId(c.getExecutorID()).setTargetTable(user.getTableID()).setObjects(obs));
              // blocks
              b.addFilter(new EventFilter().setBlockMode(true).setWatcherId(c.getExecutorID()));

              b.start();
              // getBroadcasts() returns the shared list itself, so this adds to the registry.
              getInstance().getBroadcasts().add(b);
              Log.log(logName, logContext).debug("Started broadcast " + broadcastName);
              break;
            }
          }
        }
      } catch (Exception e) {
        Log.log(logName, logContext).error(e);
      }
    }
  }

  public void broadcast(Object envelope) throws SQLException {
    broadcast(envelope, null);
  }

  public void broadcast(Object envelope, Set<Broadcast> exclude) throws SQLException {
    // A null envelope is ignored, and a null exclude set excludes nothing. A non-IPackable
    // envelope fails at the cast.
    if (envelope != null) {
      for (Broadcast br : broadcasts) {

        if (br.isActive() && !br.isTerminated() && br.isAccepted((IPackable) envelope)) {

          if ((exclude == null) || !exclude.contains(br))
            br.hold(envelope);
        }
      }
    }
  }

  public void forceBroadcast(long watcherID, Object envelope) throws SQLException {
    // Only broadcasts of the given watcher are used, and the envelope goes through forceHold
    // rather than hold.
    for (Broadcast br : broadcasts) {
      if (br.isActive() && !br.isTerminated() && (br.getWatcherId() == watcherID) && br.isAccepted((IPackable) envelope))
        br.forceHold(envelope);
    }
  }

  public int getQueueSize(long watcherID) throws SQLException {
    int cnt = 0;
    for (Broadcast b : broadcasts) {
      // watcherID -1 means all watchers. For example, active queues of 3 and 5 give 8. Terminated
      // broadcasts are still counted here.
      if (b.isActive() && ((watcherID == -1) || (watcherID == b.getWatcherId())))
        cnt += b.getQueueSize();
    }
    return cnt;
  }

  public Broadcast getBroadcast(String name) throws BroadcastNotFoundException, SQLException {
    // Linear search that returns the first match, so name must not be null.
    for (Broadcast br : broadcasts) {
      if (name.equals(br.getName()))
        return br;
    }
    throw new BroadcastNotFoundException("name=" + name);
  }

  public Broadcast getBroadcast(long id) throws BroadcastNotFoundException {
    for (Broadcast br : broadcasts) {
      if (br.getBroadcastID() == id)
        return br;
    }
    throw new BroadcastNotFoundException("ID=" + id);
  }

  public int getTraffic(long watcherID) {
    int t = 0;
    for (Broadcast b : broadcasts) {
      // Uses the same -1 convention as getQueueSize.
      if (b.isActive() && ((watcherID == -1) || (watcherID == b.getWatcherId()))) {
        t += b.getTraffic();
      }
    }
    return t;
  }

  public List<Broadcast> getBroadcasts() {
    for (Broadcast b : broadcasts) {
      // A broadcast without a transmitter is deactivated, given a TRDumb and saved. An
      // SQLException is logged, and the loop goes on with the other broadcasts.
      if (b.getTransmitter() == null) {
        try {
          b.setActive(false);
          b.setTransmitter(new TRDumb());
          b.update();
        } catch (SQLException ex) {
          Log.log("server", "broadcast").warn(ex, ex);
        }
      }
    }
    // This is the live list, not a copy.
    return broadcasts;
  }

  public List<Broadcast> findMirrorsByWatcherId(Long watcherID) {
    return getBroadcasts().stream()
        .filter(broadcast ->
            broadcast.getWatcherId() == watcherID &&
                broadcast.isMirror()
        )
        .collect(Collectors.toList());
  }

  public Broadcast getWebArmBroadcast(IUser user) throws BroadcastNotFoundException {
    for (Broadcast br : BroadcastFactory.getInstance().getBroadcasts()) {
      // The user ID on the first filter identifies whose WebARM broadcast this is.
      if (br.isActive() && "WebARM".equals(br.getTransmitter().getName()) && br.getFilters().get(0).getUserID() == user.getId()) {
        return br;
      }
    }
    throw new BroadcastNotFoundException();
  }

  public List<Broadcast> findActiveArmBroadcasts() {
    // Both ARM transmitter names count, and getBroadcasts() ensures getTransmitter() is non-null
    // here.
    return BroadcastFactory.getInstance().getBroadcasts()
        .stream()
        .filter(br ->
            br.isActive() && (
                "WebARM".equals(br.getTransmitter().getName()) || "ArmSK".equals(br.getTransmitter().getName())
            )
        ).collect(Collectors.toList());
  }

  public List<Broadcast> findActiveArmBroadcasts(long watcherID) {
    return BroadcastFactory.getInstance().getBroadcasts()
        .stream()
        .filter(br ->
            br.isActive() &&
                br.getWatcherId() == watcherID &&
                ("WebARM".equals(br.getTransmitter().getName()) || "ArmSK".equals(br.getTransmitter().getName()))
        ).collect(Collectors.toList());
  }
}
